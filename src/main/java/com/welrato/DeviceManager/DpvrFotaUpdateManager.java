/*
 * Holds one FotaUpdateReceiver made for a context and passes queries and registrations to it. Both
 * query and register create the receiver again if the field is null, and both return its
 * getNewVersion result.
 */
package com.welrato.DeviceManager;

import android.content.Context;

public class DpvrFotaUpdateManager {

    private static final String TAG = "DpvrManager_fotaUpdate";

    private Context context;
    private FotaUpdateReceiver fotaUpdateReceiver;

    private static DpvrFotaUpdateManager updateManager;

    /**
     * Only the context from the first call is kept, and contexts passed later are ignored.
     */
    public static DpvrFotaUpdateManager Instance(Context context) {
        if (updateManager == null) {
            updateManager = new DpvrFotaUpdateManager(context);
        }
        return updateManager;
    }

    public DpvrFotaUpdateManager(Context context) {
        this.context = context;
        fotaUpdateReceiver = new FotaUpdateReceiver(context);
    }

    public boolean queryFotaUpdate() {
        if (fotaUpdateReceiver == null) {
            fotaUpdateReceiver = new FotaUpdateReceiver(context);
        }
       return fotaUpdateReceiver.getNewVersion();
    }

    /**
     * Hands the callback to the receiver first, then returns the current getNewVersion result.
     */
    public boolean registerFotaUpdate(PluginCallback.FotaUpdateCallback callback) {
        if (fotaUpdateReceiver == null) {
            fotaUpdateReceiver = new FotaUpdateReceiver(context);
        }
        fotaUpdateReceiver.registerReceiver(callback);
        return fotaUpdateReceiver.getNewVersion();
    }

    /**
     * The receiver object stays in the field after unregistering, so registerFotaUpdate reuses it.
     */
    public void unregisterFotaUpdate() {
        if (fotaUpdateReceiver != null) {
            fotaUpdateReceiver.unregisterReceiver();
        }
    }

}
