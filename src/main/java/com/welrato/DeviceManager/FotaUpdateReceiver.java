/*
 * Tracks whether an update is ready and tells registered callbacks when one is. The ready flag
 * lives in a private SharedPreferences file, so it outlives the process. The update-ready
 * broadcast sets it to true and then calls each callback with true, while the boot-complete
 * broadcast resets it to false without calling any callback. getNewVersion reads the stored flag,
 * not the in-memory field. getNewVersion and registerReceiver need mContext set, either by the
 * one-argument constructor or by an earlier onReceive.
 */
package com.welrato.DeviceManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FotaUpdateReceiver extends BroadcastReceiver {
    private static final String TAG = "FotaUpdateReceiver";

    /**
     * Supplies the SharedPreferences and the application Context used for registration; onReceive
     * fills it from its argument when it is still null.
     */
    private Context mContext;
    private static final String ACTION_FOTA_BOOTCOMPLETE = "action.deepoon.fota.bootcomplete";
    private static final String ACTION_FOTA_UPDATEABLE = "action.deepoon.fota.downloadupdate";
    private static final String FOTA_UPDATE_KEY = "key_fota_update";
    private static final String DPVR_FOTA_UPDATE = "dpvr_fota_update";

    /**
     * In-memory copy of the flag: getNewVersion refreshes it from storage, and the update-ready
     * action sets it to true.
     */
    private boolean newVersion = false;
    /**
     * Keeps registerReceiver from registering this receiver a second time with the application
     * Context.
     */
    private boolean registered = false;

    /**
     * Called in insertion order when the update-ready action arrives.
     */
    private List<PluginCallback.FotaUpdateCallback> callbackList;

    public FotaUpdateReceiver(){
        callbackList = new ArrayList<>();
    }

    public FotaUpdateReceiver(Context mContext){
        this.mContext = mContext;
        callbackList = new ArrayList<>();
    }

    public boolean getNewVersion(){
        // Defaults to false when nothing has been stored yet.
        SharedPreferences shared= mContext.getSharedPreferences(DPVR_FOTA_UPDATE,
                Context.MODE_PRIVATE);
        newVersion = shared.getBoolean(FOTA_UPDATE_KEY, false);
        return newVersion;
    }

    /**
     * Null callbacks are dropped. A callback added twice is called twice. The first call registers
     * this receiver with the application of mContext for the update-ready and boot-complete
     * actions.
     */
    public void registerReceiver(PluginCallback.FotaUpdateCallback callback){
        if(callback != null){
            callbackList.add(callback);
        }
        if(!registered) {
            IntentFilter filter = new IntentFilter(ACTION_FOTA_UPDATEABLE);
            filter.addAction(ACTION_FOTA_BOOTCOMPLETE);
            mContext.getApplicationContext().registerReceiver(this, filter);
            registered = true;
        }
    }

    /**
     * Unregisters this receiver and drops every callback, so the next registerReceiver registers
     * again.
     */
    public void unregisterReceiver(){
        callbackList.clear();
        if(registered) {
            mContext.getApplicationContext().unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent == null || TextUtils.isEmpty(intent.getAction())) {
            return;
        }
        Log.i(TAG,"onReceived : " + intent.getAction());

        if(this.mContext == null) {
            this.mContext = context;
        }
        SharedPreferences shared= null;
        if(intent.getAction().equals(ACTION_FOTA_BOOTCOMPLETE)) {
            shared= this.mContext.getSharedPreferences(DPVR_FOTA_UPDATE,
                    Context.MODE_PRIVATE);
            // commit writes synchronously, so the reset is on storage before onReceive returns.
            shared.edit().putBoolean(FOTA_UPDATE_KEY, false)
                    .commit();
            Log.i(TAG,"Received  reset update bool state to false");
        }else if(intent.getAction().equals(ACTION_FOTA_UPDATEABLE)) {
            Log.i(TAG,"Received  there is new version ready to update");

            newVersion = true;
            shared= this.mContext.getSharedPreferences(DPVR_FOTA_UPDATE,
                    Context.MODE_PRIVATE);
            shared.edit().putBoolean(FOTA_UPDATE_KEY, newVersion)
                    .commit();
            // The flag is stored before the callbacks run, so a callback that calls getNewVersion
            // already sees true.
            int sz = callbackList.size();
            if(sz <= 0){
                return;
            }
            for (int i=0; i<sz; i++) {
                callbackList.get(i).OnQueryUpdate(newVersion);
            }
        }
    }
}
