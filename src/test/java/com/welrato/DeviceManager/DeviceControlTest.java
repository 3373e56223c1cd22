/*
 * Checks the system-control side of the device manager. Most requests leave as broadcasts or
 * service intents, whose action and extras are compared exactly. Settings, storage figures,
 * displays, build properties and device details are read back from Robolectric's shadows. Extras
 * are compared as comma-separated key=value pairs, listed in alphabetical key order in every
 * expected string, so each string fixes both the keys sent and their values. A few tests also
 * cover receiving: brightness from another sender, the double-home key event and the debug switch.
 */
package com.welrato.DeviceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.welrato.DeviceManagerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest extends DeviceManagerTestBase {
    /**
     * The action that all four power requests share.
     */
    private static final String CONTROL = "com.deepoon.dpnController.PACKAGE_CONTROL";
    private static final String GAME = "com.example.game";

    /**
     * Extras of the most recent broadcast, in the key=value form that the assertions compare.
     */
    private String lastExtras() {
        return extras(lastBroadcast());
    }

    @Test
    public void brightnessIsBroadcastAndSaved() throws Exception {
        // The value is broadcast and also written to screen_brightness, with no extra permission
        // granted.
        manager.SetSystemBrightness(120);
        assertEquals("com.my.setBrightness", lastBroadcast().getAction());
        assertEquals("brightnessValues=120", lastExtras());
        assertEquals(120, Settings.System.getInt(activity.getContentResolver(), "screen_brightness"));

        Intent fromOtherSender = new Intent("com.my.setBrightness").putExtra("brightnessValues", 5);
        // The same broadcast from elsewhere changes nothing until the app holds
        // WRITE_SECURE_SETTINGS; after the grant, its 5 replaces the saved 120.
        play(fromOtherSender);
        assertEquals(120, Settings.System.getInt(activity.getContentResolver(), "screen_brightness"));
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_SECURE_SETTINGS);
        play(fromOtherSender);
        assertEquals(5, Settings.System.getInt(activity.getContentResolver(), "screen_brightness"));
    }

    @Test
    public void storageFiguresAndMissingExternalStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // registerStats takes the block count, free blocks and available blocks, so totals come
        // from 100 and 200 and available space from 10 and 40; the free counts play no part in the
        // results.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 20, 10);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200, 50, 40);
        assertTrue(manager.externalMemoryAvailable());
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, manager.getAvailableInternalMemorySize());
        assertEquals(100L * ShadowStatFs.BLOCK_SIZE, manager.getTotalInternalMemorySize());
        assertEquals(40L * ShadowStatFs.BLOCK_SIZE, manager.getAvailableExternalMemorySize());
        assertEquals(200L * ShadowStatFs.BLOCK_SIZE, manager.getTotalExternalMemorySize());

        // With external storage removed, both external figures are -1 instead of sizes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(manager.externalMemoryAvailable());
        assertEquals(-1, manager.getAvailableExternalMemorySize());
        assertEquals(-1, manager.getTotalExternalMemorySize());
    }

    @Test
    public void powerRequestsGoToPackageController() {
        // Each call adds one broadcast; the loop checks that each has the shared action and
        // collects their extras in the order sent.
        manager.androidShutDown();
        manager.androidReboot();
        manager.acquireWakeLock();
        manager.releaseWakeLock();
        List<String> sent = new ArrayList<>();
        for (Intent intent : broadcasts()) {
            assertEquals(CONTROL, intent.getAction());
            sent.add(extras(intent));
        }
        assertEquals(List.of("controlType=package,operation=shutdown", "controlType=package,operation=reboot",
                "controlType=package,operation=acquireWakeLock", "controlType=package,operation=releaseWakeLock"), sent);
    }

    @Test
    public void keyBlockingAllowsBlocksAndMarksOtherWords() {
        // The word sets the action extra: allow gives 0, block gives 1 and any other word -1,
        // while the key code goes through unchanged.
        manager.blockKeyFunctions(8, "allow");
        assertEquals("com.deepoon.dpnController.BLOCK_KEYS", lastBroadcast().getAction());
        // This broadcast names an explicit receiver class.
        assertEquals("com.deepoon.dpnapkcontroller.ApkCommandReceiver", lastBroadcast().getComponent().getClassName());
        assertEquals("action=0,key=8", lastExtras());
        manager.blockKeyFunctions(8, "block");
        assertEquals("action=1,key=8", lastExtras());
        manager.blockKeyFunctions(8, "later");
        assertEquals("action=-1,key=8", lastExtras());
    }

    @Test
    public void homeKeyAndLauncher() {
        manager.setHomeKeyApp(GAME, GAME + ".Main");
        // Setting the home-key app sends command 1 with the package and class, and restoring sends
        // command 0 with neither.
        assertEquals("className=" + GAME + ".Main,command=1,operation=blockhomekey,packageName=" + GAME, lastExtras());
        manager.restoreHomeKeyApp();
        assertEquals("command=0,operation=blockhomekey", lastExtras());
        manager.setNewLauncher(GAME);
        assertEquals("launcherPkg=" + GAME + ",operation=setnewlauncher", lastExtras());
        manager.restoreDpnLauncher();
        assertEquals("operation=restoredpnlauncher", lastExtras());
    }

    @Test
    public void sleepBlockingClearsSetsAndBlocksFunctions() {
        // true clears to command 0 and false gives -1; blockFunctions passes its code as the
        // command and adds blockOrAllow only when the word isn't null.
        manager.clearOrSetAllBlockState(true);
        assertEquals("command=0,operation=blockgotosleep", lastExtras());
        manager.clearOrSetAllBlockState(false);
        assertEquals("command=-1,operation=blockgotosleep", lastExtras());
        manager.blockFunctions(4, "block");
        assertEquals("blockOrAllow=block,command=4,operation=blockgotosleep", lastExtras());
        manager.blockFunctions(4, null);
        assertEquals("command=4,operation=blockgotosleep", lastExtras());
    }

    @Test
    public void screenOnAndOff() {
        // The first pair reuses the sleep-blocking operation with fixed commands, while the V2
        // pair sends its own setScreen operation with a boolean.
        manager.setScreenOn();
        assertEquals("command=512,operation=blockgotosleep", lastExtras());
        manager.setScreenOff();
        assertEquals("command=256,operation=blockgotosleep", lastExtras());
        manager.setScreenOnV2();
        assertEquals("operation=setScreen,screenOn=true", lastExtras());
        manager.setScreenOffV2();
        assertEquals("operation=setScreen,screenOn=false", lastExtras());
    }

    @Test
    public void controllerBlockingClearsSetsAndBlocksKeys() {
        // Follows the same pattern as the sleep flags, under controllerCommand and the
        // blockController operation.
        manager.clearOrSetAllControllerState(true);
        assertEquals("controllerCommand=0,operation=blockController", lastExtras());
        manager.clearOrSetAllControllerState(false);
        assertEquals("controllerCommand=-1,operation=blockController", lastExtras());
        manager.blockController(16, "allow");
        assertEquals("blockOrAllow=allow,controllerCommand=16,operation=blockController", lastExtras());
    }

    @Test
    public void doubleClickKeys() {
        // Each double-click call sends behavior, command, target package and class, timer and the
        // optional word; when the word is null, as in the home-key call, blockOrAllow is left out.
        manager.enableDoubleClickBackKey(1, 2, GAME, GAME + ".Main", 300, "block");
        assertEquals("behavior=1,blockOrAllow=block,command=2,dcBackCls=" + GAME + ".Main,dcBackPkg=" + GAME
                + ",dcHomeTimer=300,operation=dcBackKey", lastExtras());
        manager.enableDoubleClickHomeKey(0, 2, GAME, GAME + ".Main", 200, null);
        assertEquals("behavior=0,command=2,dcHomeCls=" + GAME + ".Main,dcHomePkg=" + GAME
                + ",dcHomeTimer=200,operation=dcHomeKey", lastExtras());
    }

    @Test
    public void doubleHomeReachesCallbacksAddedAfterUnregistering() {
        List<String> calls = new ArrayList<>();
        Intent doubleHome = new Intent("deepoon.intent.action.SPECIAL_INPUT_KEY").putExtra("keyValue", "doubleHome");
        // The lambda stands for the key-code callback, which is called on each doubleHome key
        // broadcast.
        manager.addKeyCodeEventCallback(() -> calls.add("a"));
        play(doubleHome);
        // After unregistering, a receives nothing more, yet b, added afterwards, still gets the
        // next broadcast, so each callback sees exactly one of them.
        manager.unregisterKeyCodeEventCallback();
        play(doubleHome);
        manager.addKeyCodeEventCallback(() -> calls.add("b"));
        play(doubleHome);
        assertEquals(List.of("a", "b"), calls);
    }

    @Test
    public void displayResolution() {
        manager.setScreenResolution4K();
        assertEquals("dpvr.intent.action.DISPLAY_SWITCH", lastBroadcast().getAction());
        assertEquals("resolution=4k", lastExtras());
        // The 2.5K call sends resolution=2k.
        manager.setScreenResolution2_5K();
        assertEquals("resolution=2k", lastExtras());
    }

    @Test
    public void systemSettingsAreWritten() throws Exception {
        ContentResolver cr = activity.getContentResolver();
        // The given string and int go into Global settings as they are; the two sleep timeouts are
        // given in seconds and stored in milliseconds, so 30 becomes 30000, while the rest time
        // goes into System settings unscaled.
        manager.putSettingsString("dpvr_mode", "cinema");
        manager.putSettingsInt("dpvr_level", 3);
        assertTrue(manager.setPsensorSleepTimeout(30));
        assertTrue(manager.setScreenSleepTimeout(60));
        manager.changeAutomaticScreenRestTime(15);
        // true writes the string 24 and false writes 12.
        manager.setTime24(true);
        assertEquals("cinema", Settings.Global.getString(cr, "dpvr_mode"));
        assertEquals(3, Settings.Global.getInt(cr, "dpvr_level"));
        assertEquals(30000, Settings.Global.getInt(cr, "psensor_sleep_timeout"));
        assertEquals(60000, Settings.Global.getInt(cr, "screen_off_timeout"));
        assertEquals(15, Settings.System.getInt(cr, "psensor_screen_off_timeout"));
        assertEquals("24", Settings.System.getString(cr, Settings.System.TIME_12_24));
        manager.setTime24(false);
        assertEquals("12", Settings.System.getString(cr, Settings.System.TIME_12_24));
    }

    @Test
    public void securitySettingsAndCode() throws Exception {
        // enableInstallAPK(false) writes 1 to the lock setting and true writes 0, so the stored
        // value records the lock, not the permission.
        manager.enableADB(true);
        manager.enableInstallAPK(false);
        assertEquals(1, Settings.Global.getInt(activity.getContentResolver(), Settings.Global.ADB_ENABLED));
        assertEquals(1, Settings.Secure.getInt(activity.getContentResolver(), "dpvr_app_install_lock"));
        manager.enableInstallAPK(true);
        assertEquals(0, Settings.Secure.getInt(activity.getContentResolver(), "dpvr_app_install_lock"));

        // The code goes to a service rather than a broadcast, so it is read with
        // getNextStartedService.
        manager.SetSecurityCode("1234");
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals("deepoon.intent.action.SECURITY_CODE", service.getAction());
        assertEquals("com.deepoon.tools.Service.SecurityService", service.getComponent().getClassName());
        assertEquals("security_code=1234", extras(service));
    }

    @Test
    public void debugSwitchSilencesLogUtil() {
        // DEBUG_ENABLE is static and outlives the test, which is why the test ends with logging
        // switched back on; the log buffer is cleared first, so that only this test's messages
        // count.
        ShadowLog.clear();
        manager.SetDebugEnable(false);
        manager.goToApp(GAME);
        assertTrue(ShadowLog.getLogsForTag("DpvrDeviceManager").isEmpty());
        manager.SetDebugEnable(true);
        manager.goToApp(GAME);
        assertEquals("go to app: " + GAME, ShadowLog.getLogsForTag("DpvrDeviceManager").get(0).msg);
    }

    @Test
    public void miracastCountsOnlyScreensBesidesTheBuiltInOne() {
        // With only the built-in display the result is false, and one added display is enough to
        // make it true.
        assertFalse(manager.IsMiracastOn());
        ShadowDisplayManager.addDisplay("w100dp-h200dp");
        assertTrue(manager.IsMiracastOn());
    }

    @Test
    public void oldImageIsToldByBuildDate() {
        // The earlier build time counts as an old image and the later one doesn't, so the cut-off
        // lies between the two values.
        ShadowSystemProperties.override("ro.build.date.utc", "1500000000");
        assertTrue(manager.isDpvrDeviceManagerOnOldImage());
        ShadowSystemProperties.override("ro.build.date.utc", "1700000000");
        assertFalse(manager.isDpvrDeviceManagerOnOldImage());
    }

    @Test
    public void deviceInfo() {
        // Model and brand are overridden through ShadowBuild, and the other getters must match the
        // Build fields as they are.
        ShadowBuild.setModel("D10");
        ShadowBuild.setManufacturer("Welrato");
        assertEquals("D10", manager.getProductModel());
        assertEquals("Welrato", manager.getBrand());
        assertEquals(Build.VERSION.RELEASE, manager.getAndroidVersion());
        assertEquals(Build.DISPLAY, manager.getBuildNumber());
        assertEquals(Build.SERIAL, manager.getSerialNo());
        assertEquals(Build.CPU_ABI, manager.getCPUModel());
        assertNotNull(manager.getLinuxVersion());
        // The resolution string is the default display's real width, then " x ", then its height.
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        assertEquals(size.x + " x " + size.y, manager.getResolution());
    }
}
