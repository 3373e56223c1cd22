/*
 * Checks the app-management side of the device manager. It covers launching apps by package,
 * class, action or data URI; closing and killing them; clearing background processes; installing
 * and uninstalling through broadcasts to a controller package; and reading app names and icons. A
 * pending install or uninstall is completed either by the system's package-added or
 * package-removed broadcast or by the controller's RESULT broadcast, and the callbacks record each
 * outcome in events. The activities and broadcasts the manager sends are read back through the
 * inherited test-base helpers.
 */
package com.welrato.DeviceManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.welrato.DeviceManagerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class AppTest extends DeviceManagerTestBase {
    private static final String GAME = "com.example.game";
    /**
     * The action that the close request is checked against.
     */
    private static final String CONTROL = "com.deepoon.dpnController.PACKAGE_CONTROL";

    /**
     * One line per callback, in order, fresh for each test.
     */
    private final List<String> events = new ArrayList<>();
    private final PluginCallback.PackageInstallCallback installCallback = new PluginCallback.PackageInstallCallback() {
        public void OnSuccess(String pkgName, String apkPath) { events.add("installed " + pkgName + " " + apkPath); }
        public void OnError(String pkgName, int err) { events.add("install error " + pkgName + " " + err); }
    };
    private final PluginCallback.PackageUninstallCallback uninstallCallback = new PluginCallback.PackageUninstallCallback() {
        public void OnSuccess(String packageName) { events.add("uninstalled " + packageName); }
        public void OnError(String pkg, int err) { events.add("uninstall error " + pkg + " " + err); }
    };

    /**
     * Builds the controller's reply, with the operation, package and error code that the manager
     * reports to the pending callback.
     */
    private Intent controllerResult(String operation, String pkg, int errorCode) {
        return new Intent("com.deepoon.dpnController.RESULT").putExtra("operation", operation)
                .putExtra("packageName", pkg).putExtra("errorCode", errorCode);
    }

    @Test
    public void launchStartsAppsAndRefusesUnknownOnes() {
        installLauncherApp(GAME, "Game");
        assertTrue(manager.goToApp(GAME));
        assertEquals(GAME, nextStartedActivity().getComponent().getPackageName());
        // An uninstalled package can't be started, so goToApp returns false.
        assertFalse(manager.goToApp("com.example.missing"));

        // Two keys against one value are refused with false and start nothing; matched arrays
        // become string extras on the started intent.
        assertFalse(manager.startAppWithExtra(GAME, GAME + ".Main", new String[]{"a", "b"}, new String[]{"1"}));
        assertTrue(manager.startAppWithExtra(GAME, GAME + ".Main", new String[]{"level"}, new String[]{"3"}));
        Intent withExtra = nextStartedActivity();
        assertEquals(GAME + ".Main", withExtra.getComponent().getClassName());
        assertEquals("3", withExtra.getStringExtra("level"));

        assertTrue(manager.startAppWithAction("com.example.PLAY"));
        assertEquals("com.example.PLAY", nextStartedActivity().getAction());
        // The three-argument form sets the data URI as well as the action, which getDataString
        // reads back.
        assertTrue(manager.startAppWithAction(GAME, Intent.ACTION_VIEW, "file:///sdcard/movie.mp4"));
        Intent view = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("file:///sdcard/movie.mp4", view.getDataString());

        manager.SendOpenApkBroadCast(GAME);
        assertEquals("com.deepoon.OpenApk.Notification", lastBroadcast().getAction());
        assertEquals(GAME, lastBroadcast().getStringExtra("packageName"));

        // The bind page opens as an activity, with an explicit launcher class and the rebind
        // action.
        manager.showControllerBindPage();
        Intent bind = nextStartedActivity();
        assertEquals("com.deepoon.dpnlauncher.CONTROLLER_REBIND", bind.getAction());
        assertEquals("com.deepoon.DpnLauncher.Main", bind.getComponent().getClassName());
    }

    @Test
    public void closeSendsControllerBroadcastKillsAndForceStopsBackgroundApps() {
        // Closing by name only sends a request to the controller package, carried by the operation
        // and packageName extras.
        manager.closeApp(GAME);
        assertEquals(CONTROL, lastBroadcast().getAction());
        assertEquals("closeApk", lastBroadcast().getStringExtra("operation"));
        assertEquals(GAME, lastBroadcast().getStringExtra("packageName"));

        // Closing by number kills that process id directly, which ShadowProcess records.
        manager.closeApp(4242);
        assertTrue(ShadowProcess.wasKilled(4242));

        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // One cached background process and one foreground process; cleanMemory force-stops the
        // first one's packages only and returns the string 0.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo("bg", 11, new String[]{"com.example.bg"});
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager.RunningAppProcessInfo visible = new ActivityManager.RunningAppProcessInfo("fg", 12, new String[]{GAME});
        visible.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(am).setProcesses(List.of(background, visible));
        assertEquals("0", manager.cleanMemory());
        assertTrue(shadowOf(am).isPackageForceStopped("com.example.bg"));
        assertFalse(shadowOf(am).isPackageForceStopped(GAME));
    }

    @Test
    public void installReportsPackageThenPathOnSuccessAndPackageOnError() throws Exception {
        Properties config = new Properties();
        // A real APK file is needed, because the manager refuses a path with no file behind it, as
        // the last step of this test shows; the test configuration names the resource APK built
        // for unit tests.
        try (InputStream in = getClass().getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        String apk = config.getProperty("android_resource_apk");
        // The package name that every callback in this test expects for that APK.
        String pkg = "com.welrato.DeviceManager";

        manager.installApk(apk, installCallback);
        assertEquals("installApk", lastBroadcast().getStringExtra("operation"));
        assertEquals(apk, lastBroadcast().getStringExtra("apkPath"));
        // The system's package-added broadcast naming the package reports success, with the path
        // that was passed in.
        play(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));

        manager.installApk(apk, installCallback);
        // An error result from the controller reaches OnError with the package and the
        // controller's code unchanged, here -3.
        play(controllerResult("installApk", pkg, -3));
        assertEquals(List.of("installed " + pkg + " " + apk, "install error " + pkg + " -3"), events);

        int sent = broadcasts().size();
        // A path with no file fails at once: no broadcast is sent, and OnError gets the path in
        // place of a package name, with -10.
        manager.installApk("/sdcard/missing.apk", installCallback);
        assertEquals(sent, broadcasts().size());
        assertEquals("install error /sdcard/missing.apk -10", events.get(2));
    }

    @Test
    public void uninstallRefusesUnlistedPackagesAndReportsResults() {
        // A package that isn't installed is refused with -10, and nothing is broadcast.
        manager.uninstallApk("com.example.missing", uninstallCallback);
        assertEquals(List.of("uninstall error com.example.missing -10"), events);
        assertTrue(broadcasts().isEmpty());

        installLauncherApp(GAME, "Game");
        manager.uninstallApk(GAME, uninstallCallback);
        assertEquals("uninstallApk", lastBroadcast().getStringExtra("operation"));
        assertEquals(GAME, lastBroadcast().getStringExtra("packageName"));
        // The package-removed broadcast for the package completes the pending uninstall with
        // OnSuccess.
        play(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + GAME)));

        manager.uninstallApk(GAME, uninstallCallback);
        // GAME is still installed in the shadow package manager, so the second request is
        // accepted, and the controller's code reaches OnError unchanged.
        play(controllerResult("uninstallApk", GAME, -2));
        assertEquals(List.of("uninstall error com.example.missing -10", "uninstalled " + GAME,
                "uninstall error " + GAME + " -2"), events);
    }

    @Test
    public void listIconAndLabelOfInstalledApps() {
        installLauncherApp(GAME, "Game");
        installLauncherApp("com.example.plain", "Plain");
        // The launcher app just installed appears in the list returned for true.
        assertTrue(Arrays.asList(manager.getInstalledPkgNameList(true)).contains(GAME));
        assertEquals("Game", manager.getAppNameByPkgname(GAME));
        // An unknown package gives an empty name, not null or an exception.
        assertEquals("", manager.getAppNameByPkgname("com.example.missing"));

        Bitmap square = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        shadowOf(activity.getPackageManager()).setApplicationIcon(GAME, new BitmapDrawable(activity.getResources(), square));
        byte[] png = manager.getApkIconByPkgname(GAME);
        // The first four bytes are the PNG signature, so the icon comes back PNG-encoded, and
        // decoding it gives the 8-pixel width of the bitmap set for GAME.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        assertEquals(8, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());

        // A package without an icon of its own gets the library's ic_launcher.
        System.setProperty("robolectric.useValidGetApplicationIcon", "false");
        // The property is global to the JVM, so finally clears it even when an assertion fails,
        // and later tests keep the default icon behaviour.
        try {
            byte[] fallback = manager.getApkIconByPkgname("com.example.plain");
            // A width of 48 rather than the test bitmap's 8 shows that the icon came from the
            // library's drawable.
            assertEquals(48, BitmapFactory.decodeByteArray(fallback, 0, fallback.length).getWidth());
        } finally {
            System.clearProperty("robolectric.useValidGetApplicationIcon");
        }
    }
}
