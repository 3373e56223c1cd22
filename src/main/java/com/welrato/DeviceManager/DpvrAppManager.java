/*
 * Launches, closes, installs and uninstalls apps, and force-stops background processes to free
 * memory. Install, uninstall and close are requested by broadcasting PACKAGE_CONTROL to another
 * component. Install and uninstall callbacks are kept in two maps keyed by package name. They are
 * completed with success when the system's package-added or package-removed broadcasts arrive, or
 * with an error when a PACKAGE_CONTROL_RESULT broadcast brings a code other than 1.
 * registerReceiver runs once per instance, and both receivers are dispatched on mHandler's looper.
 * The launch helpers catch exceptions and return false.
 */
package com.welrato.DeviceManager;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.welrato.Utils.LogUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DpvrAppManager {

    private static final String TAG = "DpvrManager_App:";
    private PackageReceiver packageReceiver;
    private DpnPackageReceiver dpnPackageReceiver;
    private Handler mHandler;
    /**
     * Becomes true once both receivers are registered, and nothing here sets it back, so later
     * install or uninstall requests skip registration.
     */
    private boolean registered = false;
    /**
     * Maps the package name read from the archive to {apk path, install callback}. Only a
     * package-added broadcast removes an entry.
     */
    private Map<String, Object[]> installingApkList = new HashMap<>();
    /**
     * A second uninstall request for the same package replaces the earlier callback, so only the
     * latest one is told the result.
     */
    private Map<String, PluginCallback.PackageUninstallCallback> uninstallingApkList = new HashMap<>();
    private static final String PACKAGE_CONTROL = "com.deepoon.dpnController.PACKAGE_CONTROL";
    private static final String PACKAGE_CONTROL_RESULT = "com.deepoon.dpnController.RESULT";

    private void Log(String msg) {
        LogUtil.i(TAG, msg);
    }

    private static DpvrAppManager appManager;

    public static DpvrAppManager Instance() {
        if (appManager == null) {
            appManager = new DpvrAppManager();
        }
        return appManager;
    }

    /**
     * Receivers run on the looper of the constructing thread, or on the main looper when that
     * thread has none.
     */
    public DpvrAppManager() {
        Looper looper;
        if ((looper = Looper.myLooper()) == null) {
            looper = Looper.getMainLooper();
        }
        mHandler = new Handler(looper);
        packageReceiver = new PackageReceiver();
        dpnPackageReceiver = new DpnPackageReceiver();
    }

    /**
     * Tries the normal launcher intent first, then on API 21 and later the leanback (TV) launcher
     * intent. It returns false when neither exists or when starting the activity throws.
     */
    public boolean goToApp(Context mContext, String packageName) {
        try {
            Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent = mContext.getPackageManager().getLeanbackLaunchIntentForPackage(packageName);
            }
            if (intent == null)
                return false;
            mContext.startActivity(intent);
            return true;
        } catch (Exception ex) {
            LogUtil.e(TAG, ex.toString());
        }
        return false;
    }

    public boolean startAppWithExtra(Context context, String packageName, String activityName, String[] extraKey, String[] extraValue) {
        // Keys and values are paired by index. For example, two keys with one value return false
        // and launch nothing.
        if (extraKey.length != extraValue.length) {
            Log("key length must same with value length");
            return false;
        }
        Intent intent = new Intent();
        intent.setClassName(packageName, activityName);
        for (int i = 0, l = extraKey.length; i < l; i++) {
            intent.putExtra(extraKey[i], extraValue[i]);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Measures available memory, force-stops every package of each running process less important
     * than visible, and measures again. The gain in MB is returned as a string and clamped at
     * zero: 812 MB before and 950 MB after gives "138", while 950 before and 900 after gives "0".
     */
    public String cleanMemory(Context context) {
        long sizeOld = getAvailMemory(context);
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // forceStopPackage is a hidden API, so it is reached through reflection
            Method forceStopPackage = ActivityManager.class.getMethod("forceStopPackage", String.class);
            final List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
            if (procList != null) {
                ActivityManager.RunningAppProcessInfo procInfo;
                for (int i = 0; i < procList.size(); i++) {
                    procInfo = procList.get(i);
                    if (procInfo != null) {
                        // Larger importance values mean less important processes, so foreground
                        // and visible processes are never stopped.
                        if(procInfo.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                            for (int k = 0; k < procInfo.pkgList.length; k++) {
                                // One process can host several packages, and each of them is
                                // stopped.
                                forceStopPackage.invoke(am, procInfo.pkgList[k]);
                                Log.d(TAG, "It will be killed, package name : " + procInfo.pkgList[k]);
                            }
                        }
                    }
                }
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        long sizeNew = getAvailMemory(context);
        long sizeClearing = sizeNew - sizeOld;
        if (sizeClearing <= 0) sizeClearing = 0;
        Log.d(TAG, "One-click removal finished, cleaned memory size: " + sizeClearing + "MB");
        return String.valueOf(sizeClearing);
    }

    private long getAvailMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(outInfo);
        // Integer division truncates to whole megabytes. For example, 1,610,612,736 bytes gives
        // 1536.
        return outInfo.availMem / (1024 * 1024);
    }

    public boolean startAppWithAction(Context context, String action) {
        try {
            Intent intent = new Intent(action);
            context.startActivity(intent);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Reuses the package's own launch intent, replacing its action and attaching the file path as
     * data with an empty MIME type. Any exception yields false.
     */
    public boolean startAppWithPackageAction(Context context, String packageName, String action, String filePath) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            intent.setAction(action);
            intent.setDataAndType(Uri.parse(filePath), "");
            context.startActivity(intent);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Only sends the request, so no result or callback is tracked for a close.
     */
    public void closeApp(Context mContext, String packageName) {
        Intent intent = new Intent(PACKAGE_CONTROL);
        // Lets the broadcast reach receivers in packages that are in the stopped state.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("controlType", "package");
        intent.putExtra("operation", "closeApk");
        intent.putExtra("packageName", packageName);
        mContext.sendBroadcast(intent);
    }

    /**
     * Kills the given pid directly, without any broadcast to another component.
     */
    public void closeApp(int pid) {
        Process.killProcess(pid);
    }

    /**
     * Registers the receivers first, so that the package-removed broadcast for this package can be
     * caught.
     */
    public void uninstallApk(Context context, String packageName, PluginCallback.PackageUninstallCallback callback) {
        registerReceiver(context);

        Intent intent = new Intent(PACKAGE_CONTROL);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("controlType", "package");
        intent.putExtra("operation", "uninstallApk");
        intent.putExtra("packageName", packageName);
        context.sendBroadcast(intent);
        Log("uninstall apk: " + packageName);
        uninstallingApkList.put(packageName, callback);
    }

    /**
     * Reads the archive's package name before sending anything, because that name is what the
     * later package-added broadcast carries. An unreadable archive reports -10 to the callback
     * without sending a request.
     */
    public void installApk(Context context, String path, PluginCallback.PackageInstallCallback callback) {
        registerReceiver(context);

        // The package name keys the callback, so an archive that can't be read is refused before
        // anything is sent.
        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(path, PackageManager.GET_META_DATA);
        if (packageInfo == null) {
            if (callback != null)
                callback.OnError(path, -10);
            return;
        }

        Intent intent = new Intent(PACKAGE_CONTROL);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("controlType", "package");
        intent.putExtra("operation", "installApk");
        intent.putExtra("apkPath", path);
        context.sendBroadcast(intent);

        String packageName = packageInfo.packageName;
        installingApkList.put(packageName, new Object[]{path, callback});
        Log("install apk: " + path);
    }

    /**
     * Both receivers are registered once, on the application context and on mHandler's looper.
     */
    public void registerReceiver(Context context) {
        if (registered)
            return;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        // Package broadcasts carry a package:<name> data URI, and without this scheme the filter
        // would not match them.
        intentFilter.addDataScheme("package");
        // Held by the application, so the receivers outlive the caller's Activity.
        context.getApplicationContext().registerReceiver(packageReceiver, intentFilter, null, mHandler);

        intentFilter = new IntentFilter(PACKAGE_CONTROL_RESULT);
        // The result receiver is registered with no permission, so any sender's
        // PACKAGE_CONTROL_RESULT reaches handleApkError.
        context.getApplicationContext().registerReceiver(dpnPackageReceiver, intentFilter, null, mHandler);
        registered = true;
    }

    /**
     * Fire-and-forget notice that a package is being opened. Nothing waits for a reply.
     */
    public void SendOpenApkBroadCast(Context context,String packageName){
        Log.e(TAG,"SendOpenApkBroadCast packageName is ="+packageName);
        Intent intent = new Intent();
        intent.setAction("com.deepoon.OpenApk.Notification");
        intent.putExtra("packageName", packageName);
        context.sendBroadcast(intent);
    }

    class PackageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            if (intent == null || TextUtils.isEmpty(action = intent.getAction())) {
                return;
            }

            String pkgname = "";
            try {
                // For package:<name> the scheme-specific part is the package name. An intent
                // without data throws here, which leaves the name empty, and the method then
                // returns.
                pkgname = intent.getData().getEncodedSchemeSpecificPart();
            } catch (NullPointerException nex) {
                nex.printStackTrace();
            }
            if (TextUtils.isEmpty(pkgname)) {
                return;
            }
            // REMOVED and FULLY_REMOVED can both arrive for one package. The first one takes the
            // callback out of the map, so the callback is told only once.
            switch (action) {
                case Intent.ACTION_PACKAGE_ADDED:
                handleApkInstallSucceeded(pkgname);
                break;
                case Intent.ACTION_PACKAGE_REMOVED:
                case Intent.ACTION_PACKAGE_FULLY_REMOVED:
                    handleApkUninstallSucceeded(pkgname);
                    break;
            }
        }

        /**
         * A package installed by other means finds no entry, so no callback runs and the remove
         * call changes nothing.
         */
        private void handleApkInstallSucceeded(String pkgname) {
            Log("pkgname:" + pkgname + "install succeed");
            Object[] infos = installingApkList.get(pkgname);
            if (infos != null && infos[1] != null) {
                ((PluginCallback.PackageInstallCallback)infos[1]).OnSuccess(pkgname, (String)infos[0]);
            }
            installingApkList.remove(pkgname);
        }

        private void handleApkUninstallSucceeded(String pkgname) {
            Log("pkgname:" + pkgname + "uninstall succeed");

            PluginCallback.PackageUninstallCallback callback = uninstallingApkList.get(pkgname);
            if (callback != null) {
                callback.OnSuccess(pkgname);
            }
            uninstallingApkList.remove(pkgname);
        }
    }

    /**
     * Handles the controlling component's reply to PACKAGE_CONTROL requests. Only failures are
     * acted on, because successes come through PackageReceiver.
     */
    class DpnPackageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            if (intent == null || TextUtils.isEmpty(action = intent.getAction())) {
                return;
            }
            if (action.equals(PACKAGE_CONTROL_RESULT)) {
                Log("package control result received, return code = " + intent.getIntExtra("errorCode", 1));
                handleApkError(intent);
            }
        }

        private void handleApkError(Intent intent) {
            if (intent == null) {
                return;
            }
            String pkgname = intent.getStringExtra("packageName");
            String operation = intent.getStringExtra("operation");
            int apkErrorCode = intent.getIntExtra("errorCode", 1);
            Log.e(TAG,"apkErrorCode = "+apkErrorCode);
            // Code 1, which is also the default when the extra is missing, is taken as no error
            // and is left for the package broadcasts to report.
            if (apkErrorCode != 1) {
                if (operation.equals("installApk")) {
                    Object[] infos = installingApkList.get(pkgname);
                    if (infos != null && infos[1] != null) {
                        ((PluginCallback.PackageInstallCallback)infos[1]).OnError(pkgname, apkErrorCode);
                    }
                }
                else if (operation.equals("uninstallApk")) {
                    PluginCallback.PackageUninstallCallback callback = uninstallingApkList.get(pkgname);
                    if (callback != null) {
                        callback.OnError(pkgname, apkErrorCode);
                    }
                }
                else {
                    LogUtil.e(TAG, "unknown operation : " + operation);
                }
            }
        }
    }
}
