/*
 * Each call reads the static flag, so switching it takes effect on the next message; while it is
 * off, every message is dropped, errors included.
 */
package com.welrato.Utils;

import android.util.Log;

import com.welrato.DeviceManager.DpvrDeviceManager;

/**
 * Writes to android.util.Log while DpvrDeviceManager.DEBUG_ENABLE is on, which SetDebugEnable
 * switches.
 */
public class LogUtil {

    public static void i(String tag, String msg) {
        if (DpvrDeviceManager.DEBUG_ENABLE) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (DpvrDeviceManager.DEBUG_ENABLE) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (DpvrDeviceManager.DEBUG_ENABLE) {
            Log.e(tag, msg);
        }
    }
}
