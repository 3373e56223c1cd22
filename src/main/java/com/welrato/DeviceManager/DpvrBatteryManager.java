/*
 * Tracks battery level and status from the system battery-changed broadcast for one shared
 * manager. The first registration returns the current level at once from the sticky intent, and
 * each later broadcast updates the fields and is pushed to every registered callback.
 * unregisterCallback unregisters, zeroes the level and drops all callbacks, and the next request
 * registers again.
 */
package com.welrato.DeviceManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.welrato.Utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class DpvrBatteryManager {

    private static final String TAG = "DpvrManager_Battery:";

    /**
     * Stays -1 until the first reading, and becomes 0 after unregisterCallback or an unexpected
     * intent.
     */
    private int batteryLevel = -1;
    private int batteryStatus = BATTERY_STATUS_UNKNOWN;
    private boolean batteryReceiverRegistered = false;
    private BatteryReceiver batteryReceiver;
    private List<PluginCallback.BatteryCallback> mBatteryCallbackList = new ArrayList<>();
    private Handler mHandler;

    public static final int BATTERY_STATUS_UNKNOWN = BatteryManager.BATTERY_STATUS_UNKNOWN;
    public static final int BATTERY_STATUS_CHARGING = BatteryManager.BATTERY_STATUS_CHARGING;
    public static final int BATTERY_STATUS_DISCHARGING = BatteryManager.BATTERY_STATUS_DISCHARGING;
    public static final int BATTERY_STATUS_NOT_CHARGING = BatteryManager.BATTERY_STATUS_NOT_CHARGING;
    public static final int BATTERY_STATUS_FULL = BatteryManager.BATTERY_STATUS_FULL;

    private static final String ACTION_BATTERY = Intent.ACTION_BATTERY_CHANGED;
    private static DpvrBatteryManager batteryManager;

    public static DpvrBatteryManager Instance() {
        if (batteryManager == null) {
            batteryManager = new DpvrBatteryManager();
        }
        return batteryManager;
    }

    /**
     * Callbacks run on the looper of the thread that first calls Instance, or on the main looper
     * if that thread has none.
     */
    private DpvrBatteryManager() {
        Looper looper;
        if ((looper = Looper.myLooper()) == null) {
            looper = Looper.getMainLooper();
        }
        mHandler = new Handler(looper);
    }

    /**
     * Each non-null callback is appended even when it is already present, so the same callback
     * added twice is told every update twice. The current level is returned either way.
     */
    public int registerBatteryReceiver(Context context, PluginCallback.BatteryCallback callback) {
        if (callback != null)
            mBatteryCallbackList.add(callback);

        if (batteryReceiverRegistered) {
            Log("battery receiver registered");
            return batteryLevel;
        } else {
            batteryReceiver = new BatteryReceiver();
            // Held by the application, so unregisterCallback works from any caller's context.
            Intent intent = context.getApplicationContext().registerReceiver(batteryReceiver,
                    new IntentFilter(ACTION_BATTERY), null, mHandler);
            if (intent != null) {
                // This is the raw EXTRA_LEVEL value, not scaled by EXTRA_SCALE. For example, level
                // 45 on a scale of 100 returns 45.
                batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            }
            batteryReceiverRegistered = true;
            return batteryLevel;
        }
    }

    /**
     * The first call without a callback registers the receiver only to get a level.
     */
    public int getBatteryLevel(Context context) {
        if (!batteryReceiverRegistered) {
            return registerBatteryReceiver(context, null);
        }
        return batteryLevel;
    }

    /**
     * The finally block clears the flags even if unregistering throws, so a later registration
     * always starts fresh.
     */
    public void unregisterCallback(Context context) {
        try {
            if (batteryReceiver != null)
                context.getApplicationContext().unregisterReceiver(batteryReceiver);
            batteryLevel = 0;
            mBatteryCallbackList.clear();
        } catch (Exception ex) {
            Log("ERROR:" + ex.toString());
        } finally {
            batteryReceiver = null;
            batteryReceiverRegistered = false;
        }
    }

    class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && !TextUtils.isEmpty(intent.getAction()) && intent.getAction().equals(ACTION_BATTERY)) {
                // A missing status falls back to unknown and a missing level falls back to 0
                // before the callbacks are told.
                batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BATTERY_STATUS_UNKNOWN);
                batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                for (int index = 0; index < mBatteryCallbackList.size(); ++index) {
                    mBatteryCallbackList.get(index).OnBatteryLevel(batteryLevel, batteryStatus);
                }
                Log("receive battery level = " + batteryLevel);
            } else {
                // Any other intent resets both values, and no callback is told.
                batteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
                batteryLevel = 0;
                Log("unknown action received");
            }
        }
    }


    private void Log(String msg) {
        LogUtil.i(TAG, msg);
    }

}
