/*
 * Gives each manager test a fresh activity and manager. It reads the broadcasts and activity
 * starts that Robolectric's shadows record, installs fake launcher apps, turns extras into sorted
 * key=value strings for compact comparison, and replays system broadcasts through the main looper.
 */
package com.welrato;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.welrato.Bluetooth.DpvrBluetoothManager;
import com.welrato.DeviceManager.BrightnessController;
import com.welrato.DeviceManager.DpvrAppManager;
import com.welrato.DeviceManager.DpvrBatteryManager;
import com.welrato.DeviceManager.DpvrDeviceManager;
import com.welrato.DeviceManager.DpvrFotaUpdateManager;
import com.welrato.DeviceManager.DpvrLanguageManager;
import com.welrato.DeviceManager.DpvrMediaPlayerManager;
import com.welrato.DeviceManager.DpvrPicturePlayerManager;
import com.welrato.DeviceManager.DpvrSecurityManager;
import com.welrato.DeviceManager.DpvrSettingsManager;
import com.welrato.Wifi.DpvrWifiManager;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Starts each test as the headset app does: an Activity and a new DpvrDeviceManager on it. The
 * managers are static singletons that keep their first context and registered flags, so they are
 * dropped first and built again on this test's application.
 */
public abstract class DeviceManagerTestBase {
    /**
     * Only classes listed here are reset between tests; a singleton left out would keep the
     * previous test's context and state.
     */
    private static final Class<?>[] SINGLETONS = {DpvrAppManager.class, DpvrBatteryManager.class,
            DpvrFotaUpdateManager.class, DpvrLanguageManager.class, DpvrMediaPlayerManager.class,
            DpvrPicturePlayerManager.class, DpvrSecurityManager.class, DpvrSettingsManager.class,
            BrightnessController.class, DpvrBluetoothManager.class, DpvrWifiManager.class};

    protected Activity activity;
    protected DpvrDeviceManager manager;

    @Before
    public void createManager() throws Exception {
        for (Class<?> cls : SINGLETONS) {
            for (Field field : cls.getDeclaredFields()) {
                // Only static fields typed as the class itself, the singleton instances, are set
                // to null; other static fields keep their values.
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == cls) {
                    // Needed because singleton fields are normally private.
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        DpvrDeviceManager.DEBUG_ENABLE = true;
        // setup() takes the activity through create, start and resume, so it can start activities
        // as a running screen.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new DpvrDeviceManager(activity);
    }

    protected List<Intent> broadcasts() {
        // Every broadcast sent on the application since the test began, oldest first.
        return shadowOf(activity.getApplication()).getBroadcastIntents();
    }

    protected Intent lastBroadcast() {
        List<Intent> sent = broadcasts();
        // Throws if nothing has been broadcast yet.
        return sent.get(sent.size() - 1);
    }

    protected Intent nextStartedActivity() {
        // Removes and returns the newest recorded activity start, or null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Installs pkg with a launcher activity pkg.Main. */
    protected void installLauncherApp(String pkg, String label) {
        // Package and application info both carry the package name, so the package manager lists
        // the app under it.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(activity.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // The activity and its MAIN/LAUNCHER filter let queries for launcher activities resolve to
        // pkg.Main.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** The intent's extras as key=value, sorted by key. */
    protected static String extras(Intent intent) {
        return extras(intent.getExtras());
    }

    protected static String extras(Bundle bundle) {
        // TreeSet orders keys so the result does not depend on Bundle order; values use toString,
        // e.g. keys b=2 and a="x" give "a=x,b=2". A null bundle throws here.
        return new TreeSet<>(bundle.keySet()).stream().map(key -> key + "=" + bundle.get(key))
                .collect(Collectors.joining(","));
    }

    /** Plays a system app's broadcast back and lets the main looper deliver it. */
    protected void play(Intent intent) {
        // sendBroadcast only queues the intent; idling the main looper delivers it to registered
        // and manifest receivers before play returns.
        activity.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
