/*
 * Runs the facade end to end under Robolectric, reading device facts after a faked battery
 * broadcast, then checks what the Wi-Fi and 4K jobs started or sent through Robolectric's shadows.
 */
package com.welrato.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;

import com.welrato.DeviceManager.DpvrDeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The headset app's part, under Robolectric: an Activity creates the library's facade, calls a few
 * jobs and prints what came back or what was sent. The README's start command runs it; the test
 * run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerExample {

    @Test
    public void run() {
        // setup() takes the Activity through its create, start and resume steps, so the facade
        // receives a live Context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The system's sticky battery broadcast, which Robolectric's host does not send by itself.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));

        DpvrDeviceManager manager = new DpvrDeviceManager(activity);
        System.out.println("Product model:   " + manager.getProductModel());
        System.out.println("Android version: " + manager.getAndroidVersion());
        System.out.println("Resolution:      " + manager.getResolution());
        System.out.println("Battery level:   " + manager.getBatteryLevel());
        System.out.println("Wi-Fi enabled:   " + manager.isWifiEnabled() + " (state " + manager.getWifiState() + ")");
        // Java evaluates the concatenation left to right, so openWifiSetting runs before the
        // shadow is asked for its next started Intent; if nothing was started, that Intent prints
        // as null.
        System.out.println("Wi-Fi settings opened: " + manager.openWifiSetting()
                + ", started " + shadowOf(activity).getNextStartedActivity());
        manager.setScreenResolution4K();
        // The list also holds earlier broadcasts, so the last entry is the 4K intent only if
        // setScreenResolution4K sent one.
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        System.out.println("4K resolution sent: " + last.getAction() + " " + last.getExtras());
    }
}
