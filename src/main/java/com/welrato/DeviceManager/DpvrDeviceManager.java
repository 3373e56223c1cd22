/*
 * Wraps device-level operations for an Android device behind one object built from a Context:
 * storage queries, power and key control, screen settings, Wi-Fi, Bluetooth, language and time,
 * installed-app listing, media playback and settings navigation. Most methods either delegate to a
 * singleton manager (DpvrAppManager, DpvrWifiManager, DpvrBluetoothManager,
 * DpvrMediaPlayerManager, DpvrSettingsManager and others) or build an Intent and broadcast it.
 * Most broadcasts use PACKAGE_CONTROL_ACTION, whose "operation" extra tells the system-side
 * receiver what to do. The constructor must run first: it caches the PackageManager and
 * DisplayManager, seeds the list of apps closed after a language change, and creates the
 * DpvrSecurityManager instance that the ADB and install toggles fetch later. Shared state is
 * small: the key-event callback list and its registration flag, the last onlyLauncher filter
 * reused by the uninstall check, and the static DEBUG_ENABLE switch.
 */
package com.welrato.DeviceManager;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.welrato.Bluetooth.DpvrBluetoothManager;
import com.welrato.Utils.LogUtil;
import com.welrato.Wifi.DpvrWifiManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DpvrDeviceManager {
    private final static String TAG = "DpvrDeviceManager";

    private Context mContext;
    private PackageManager packageManager;
    private static final String FILENAME_PROC_VERSION = "/proc/version";// 内核版本文件

    /**
     * Action for most power, home-key, screen, controller and double-click requests. The receiver
     * tells these requests apart only by the "operation" extra and the keys set beside it, so
     * those strings have to stay in step with what it reads.
     */
    private final static String PACKAGE_CONTROL_ACTION = "com.deepoon.dpnController.PACKAGE_CONTROL";
    /**
     * Used only by blockKeyFunctions, which also pins the broadcast to an explicit package and
     * receiver class instead of leaving it implicit.
     */
    private final static String BLOCK_KEY_ACTION = "com.deepoon.dpnController.BLOCK_KEYS";
    /**
     * Together with APPLICATION_ACTIVITY, forms the explicit component that showControllerBindPage
     * starts.
     */
    private final static String PACKAGE_NAME = "com.deepoon.DpnLauncher";//包名
    private final static String APPLICATION_ACTIVITY = "com.deepoon.DpnLauncher.Main";

    /**
     * Serves both as the IntentFilter action when KeyCodeEventReceiver is registered and as the
     * action that onReceive checks again before dispatching.
     */
    private final static String ACTION_SPECIAL_INPUT_KEY = "deepoon.intent.action.SPECIAL_INPUT_KEY";

    /**
     * Static, so it is shared by every instance, and SetDebugEnable changes it for all of them.
     * Within this class only the two resolution switchers read it; the private Log helper logs
     * regardless.
     */
    public static boolean DEBUG_ENABLE = true;
    /**
     * Holds the filter passed to the most recent getInstalledPkgNameList call. containPkg reuses
     * it, so uninstallApk's existence check depends on whatever the caller last listed. It starts
     * as true, which means launcher entries only.
     */
    private boolean onlyLauncher = true;

    /**
     * Callbacks told about a double press of the home key. add does no duplicate check, so a
     * callback registered twice is called twice per event.
     */
    private List<PluginCallback.KeyCodeEvent> keyCodeEvents = new ArrayList<>();
    private KeyCodeEventReceiver keyCodeEventReceiver;
    /**
     * Ensures addKeyCodeEventCallback registers at most one receiver per cycle.
     * unregisterKeyCodeEventCallback resets it so a later add registers again.
     */
    private boolean keyClickEventRegistered = false;

    /**
     * Package names closed by closeBlackList after a language change. The constructor leaves
     * exactly one entry, the system settings package.
     */
    private List<String> toCloseApps = new ArrayList<>();

    /**
     * Turns ACTION_SPECIAL_INPUT_KEY broadcasts into calls on every registered KeyCodeEvent,
     * reading the "keyValue" string extra to decide which callback method fires.
     */
    class KeyCodeEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver stays registered even when the callback list is empty. This check makes
            // such broadcasts do nothing, instead of logging and switching on a key value that no
            // one would hear about.
            if (intent == null || intent.getAction() == null ||
                    intent.getAction().equals("") || keyCodeEvents.isEmpty())
                return;

            Log("onReceiver:" + ACTION_SPECIAL_INPUT_KEY);

            if (intent.getAction().equals(ACTION_SPECIAL_INPUT_KEY)) {
                // The size is read once before the loop, so the loop covers exactly the callbacks
                // present when the broadcast arrived.
                int count = keyCodeEvents.size();
                String keyValue = intent.getStringExtra("keyValue");
                Log("keyValue = " + keyValue);

                // Only "doubleHome" is dispatched. Any other key value matches no case and is
                // ignored without a log.
                switch (keyValue) {
                    case "doubleHome":
                        for (int i = 0; i < count; i++) {
                            keyCodeEvents.get(i).OnDoubleClickHomeKey();
                        }
                        break;
                }
            }
        }
    }

    /**
     * Needs a Context that stays valid for the object's lifetime, because every later broadcast,
     * settings write and manager call goes through mContext.
     */
    public DpvrDeviceManager(Context context) {
        Log("Create DpvrDeviceManager");
        mContext = context;
        packageManager = mContext.getPackageManager();
        // The list is cleared before the single entry is added, so it always ends up holding
        // exactly one package after construction.
        toCloseApps.clear();
        toCloseApps.add("com.android.settings");
        // Creates the security singleton that enableADB and enableInstallAPK later obtain through
        // getInstance. Those calls rely on the constructor having run first.
        DpvrSecurityManager.CreateInstance(context);
        // IsMiracastOn reads this field. It is set here because the field is declared further down
        // and has no value until then.
        dm = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
    }

    /**
     * 设置屏幕亮度
     */
    public void SetSystemBrightness(int brightness) {
        // Init is repeated on every call before setBackBrightness, so the controller is prepared
        // even if no earlier call did so.
        BrightnessController.Instance().Init(mContext);
        BrightnessController.Instance().setBackBrightness(mContext, brightness);
        // After the controller applies the level, the same value is also broadcast under
        // "brightnessValues", so any listener for this action learns the new brightness.
        Intent intent = new Intent("com.my.setBrightness");// 发送系统广播 发送数据
        /**
         * 将最新屏幕亮度%数写入参数传递给接受广播函数
         */
        intent.putExtra("brightnessValues", brightness);
        mContext.sendBroadcast(intent);
    }

    /**
     * 内存操作方法
     */
    public boolean externalMemoryAvailable() {
        /**
         * 判断是否有外置存储卡,如果有，返回true
         */
        return android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }

    /**
     * Free space is the count of available blocks times the block size. For example, 1,000,000
     * free blocks of 4096 bytes give 4,096,000,000 bytes. Both values are long, so the product
     * does not overflow for real volumes.
     */
    public long getAvailableInternalMemorySize() {
        /**
         * 获取内部存储器储存容量
         */
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();//小磁盘块的大小
        long availableBlocks = stat.getAvailableBlocksLong();// 剩余的磁盘块数量
        return availableBlocks * blockSize;//剩余的磁盘块数量乘以每个磁盘块的大小
    }

    /**
     * Same calculation as the available-space query, but it uses the total block count, so
     * reserved and used blocks are included.
     */
    public long getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCountLong();// 磁盘总块数
        return totalBlocks * blockSize;
    }

    /**
     * Returns -1 as a sentinel when external storage is not in the MEDIA_MOUNTED state. Callers
     * must check for it before treating the result as a byte count.
     */
    public long getAvailableExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            return availableBlocks * blockSize;
        } else {
            return -1;
        }
    }

    /**
     * Total external capacity in bytes, computed as block count times block size. It returns -1
     * under the same not-mounted rule as the available-space query.
     */
    public long getTotalExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long totalBlocks = stat.getBlockCountLong();
            return totalBlocks * blockSize;
        } else {
            return -1;
        }
    }

    /**
     * Overload that closes by process id. The overload below closes by package name and also
     * passes the context.
     */
    public void closeApp(int pid) {
        DpvrAppManager.Instance().closeApp(pid);
        Log("Close app pid : " + pid);
    }



    /**
     * Writes go to the global settings table through DpvrSettingsManager. Nothing is read back, so
     * a failed write is not reported here.
     */
    public void putSettingsString(String key, String value) {
        DpvrSettingsManager.putSettingGlobalString(mContext, key, value);
    }

    public void putSettingsInt(String key, int value) {
        DpvrSettingsManager.putSettingGlobalInt(mContext, key, value);
    }

    public void SetDebugEnable(boolean enable) {
        DEBUG_ENABLE = enable;
    }

    /**
     * Reboot, shutdown and the wake-lock requests differ only in the "operation" extra of the
     * intent that createPowerManagerIntent builds. The "controlType" extra is always "package".
     */
    public void androidShutDown() {
        Log("request android shutdown");
        mContext.sendBroadcast(createPowerManagerIntent("package","shutdown"));
    }

    /**
     * Anything other than exactly "allow" (sent as 0) or "block" (sent as 1) goes out as action
     * -1. For example, "Block" with a capital letter sends -1. The functions value is passed
     * through unchanged as the "key" extra.
     */
    public void blockKeyFunctions(int functions, String blockOrAllow)
    {
        Intent intent = new Intent(BLOCK_KEY_ACTION);
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the receiver even if its app has
        // never been launched or was force-stopped.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setPackage("com.deepoon.dpnapkcontroller");
        ComponentName cm = new ComponentName("com.deepoon.dpnapkcontroller", "com.deepoon.dpnapkcontroller.ApkCommandReceiver");
        intent.setComponent(cm);
        int block = -1;
        if (blockOrAllow.equals("allow"))
        {
            block = 0;
        }
        else if (blockOrAllow.equals("block"))
        {
            block = 1;
        }
        intent.putExtra("action", block);
        intent.putExtra("key", functions);
        mContext.sendBroadcast(intent);
        Log.d(TAG,"block system fucntions : " + functions +"block"+block);
    }

    public void androidReboot()
    {
        Log("request android reboot");
        mContext.sendBroadcast(createPowerManagerIntent("package","reboot"));
    }

    public void acquireWakeLock()
    {
        mContext.sendBroadcast(createPowerManagerIntent("package","acquireWakeLock"));
        Log("acquireWakeLock");
    }

    public void releaseWakeLock()
    {
        mContext.sendBroadcast(createPowerManagerIntent("package","releaseWakeLock"));
        Log("releaseWakeLock");
    }

    /**
     * Shared builder for the power requests. Because no package or component is set, every
     * receiver registered for PACKAGE_CONTROL_ACTION gets the intent, including receivers in
     * stopped apps.
     */
    private Intent createPowerManagerIntent(String controlType,String operation)
    {
        Intent intent = new Intent(PACKAGE_CONTROL_ACTION);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("controlType",controlType);
        intent.putExtra("operation",operation);
        return intent;
    }

    /**
     * 跳转到应用
     */
    public boolean goToApp(String pkgname) {
        Log("go to app: " + pkgname);
        // Returns whatever DpvrAppManager reports, so false means the manager could not start the
        // package. This class makes no check of its own.
        return DpvrAppManager.Instance().goToApp(mContext, pkgname);
    }

    public void closeApp(String pkgname) {
        DpvrAppManager.Instance().closeApp(mContext, pkgname);
        Log("Close app: " + pkgname);
    }

    public boolean startAppWithExtra(String pkgname, String clsname, String[] key, String[] value) {
        return DpvrAppManager.Instance().startAppWithExtra(mContext, pkgname, clsname, key, value);
    }

    /**
     * Single-argument form, which starts whatever handles the action. The three-argument overload
     * further down also names a package and a url.
     */
    public boolean startAppWithAction(String action) {
        return DpvrAppManager.Instance().startAppWithAction(mContext, action);
    }

    /****************************************        Settings             *************************************** */
    public String SettingPage = "dpui.settings.SETTINGS";//跳转设置界面，参数为Settings设置界面跳转至的页面名
    public String WifiSetting = "dpui.settings.WIFI_SETTINGS";//跳转Wifi页面
    public String BluetoothSetting = "dpui.settings.BLUETOOTH_SETTINGS";//跳转至蓝牙页面
    public String ControllerSetting = "dpui.settings.CONTROLLER_SETTINGS";//跳转至控制器页面
    public String BrightnessSetting = "dpui.settings.BRIGHTNESS_SETTINGS";//跳转至亮度调节页面
    public String SoundSetting = "dpui.settings.SOUND_SETTINGS";//跳转至声音调节页面
    public String GeneralSettings = "dpui.settings.GENERAL_SETTINGS";//跳转至通用设置页面
    public String DeviceInfoSetting = "dpui.settings.DEVICE_INFO_SETTINGS";//跳转至设备信息页面
    public String LanguageSetting = "dpui.settings.LANGUAGE_SETTINGS";//跳转至语言调节页面
    public String ScreenSetting = "dpui.settings.SCREEN_SETTINGS";//跳转到显示页面屏幕设置
    public String ApplicationSetting = "dpui.settings.APP_SETTINGS";//跳转到显示页面应用程序设置
    public String AboutTheMachine = "dpui.settings.ABOUTTHEMACHINE";//跳转到关于本机

    /**
     * Each openXxx method here passes one of the action fields above to
     * DpvrAppManager.startAppWithAction and returns its success flag unchanged.
     */
    public boolean openSettings() {
        return DpvrAppManager.Instance().startAppWithAction(mContext,SettingPage);
    }

    public boolean openWifiSetting() {
        return DpvrAppManager.Instance().startAppWithAction(mContext,WifiSetting);
    }

    public boolean openBluetoothSetting() {
        return DpvrAppManager.Instance().startAppWithAction(mContext,BluetoothSetting);
    }

    public boolean openControllerSetting() {
        return DpvrAppManager.Instance().startAppWithAction(mContext,ControllerSetting);
    }

    public boolean openBrightnessSetting(){
        return DpvrAppManager.Instance().startAppWithAction(mContext,BrightnessSetting);
    }

    public boolean openSoundSetting(){
        return DpvrAppManager.Instance().startAppWithAction(mContext,SoundSetting);
    }

    public boolean openGeneralSettings(){
        return DpvrAppManager.Instance().startAppWithAction(mContext,GeneralSettings);
    }

    public boolean openDeviceInfoSetting() {
        return DpvrAppManager.Instance().startAppWithAction(mContext,DeviceInfoSetting);
    }

    public boolean openLanguageSetting() {
        return DpvrAppManager.Instance().startAppWithAction(mContext,LanguageSetting);
    }

    /**
     * The argument is in seconds and is stored in milliseconds. For example, 30 becomes 30000. The
     * product is an int, so inputs above 2,147,483 seconds wrap around before they are stored. The
     * boolean comes straight from Settings.Global.putInt.
     */
    public boolean setPsensorSleepTimeout(int time) {
        return android.provider.Settings.Global.putInt(mContext.getContentResolver(),
                "psensor_sleep_timeout",time*1000);
    }

    /**
     * Uses the same seconds-to-milliseconds conversion as setPsensorSleepTimeout, but writes the
     * "screen_off_timeout" key in the global table.
     */
    public boolean setScreenSleepTimeout(int time) {
        return android.provider.Settings.Global.putInt(mContext.getContentResolver(),
                "screen_off_timeout",time*1000);
    }

    /**
     * 修改自动化小眼睛休息时间
     */
    public void changeAutomaticScreenRestTime(int value) {
        // Unlike the two timeout setters above, this one writes to the System table, stores the
        // value unscaled, and ignores the success flag.
        Log("changeAutomaticScreenRestTime " + mContext.getContentResolver());
        android.provider.Settings.System.putInt(mContext.getContentResolver(),
                "psensor_screen_off_timeout", value);
    }

    public boolean openScreenSetting(){
        return DpvrAppManager.Instance().startAppWithAction(mContext,ScreenSetting);
    }

    private DisplayManager dm = null;
    /**
     * Reports true as soon as any display other than Display.DEFAULT_DISPLAY is present, so any
     * extra display counts, not only a wireless one. With only the built-in screen the loop
     * finishes and the method returns false.
     */
    public boolean IsMiracastOn() {
        Display[] displayList = dm.getDisplays();
        for (Display display : displayList) {
            // 判断动作：判断除了内置屏幕外有没有其他任何的一个屏幕
            if (display.getDisplayId() != Display.DEFAULT_DISPLAY) {
                return true;
            }
        }
        return false;
    }

    public boolean openApplicationSetting(){
        return DpvrAppManager.Instance().startAppWithAction(mContext,ApplicationSetting);
    }

    public boolean openAboutTheMachine(){
        return DpvrAppManager.Instance().startAppWithAction(mContext,AboutTheMachine);
    }

    /**
     * Passes back the string that DpvrAppManager.cleanMemory produces; this class does not
     * interpret it.
     */
    public String cleanMemory(){
        return DpvrAppManager.Instance().cleanMemory(mContext);
    }

    /**
     * Three-argument overload of startAppWithAction. It goes to startAppWithPackageAction, so the
     * action is aimed at a named package and carries a url.
     */
    public boolean startAppWithAction(String pkgname, String action, String url) {
        return DpvrAppManager.Instance().startAppWithPackageAction(mContext, pkgname, action, url);
    }

    public void installApk(String pluginPath, PluginCallback.PackageInstallCallback callback) {
        DpvrAppManager.Instance().installApk(mContext, pluginPath, callback);
    }

    /**
     * Checks against the installed list first. If the package is missing, only callback.OnError
     * runs, with code -10, and DpvrAppManager is never called. The callback must therefore be
     * non-null whenever the package might be absent.
     */
    public void uninstallApk(final String pkgName, final PluginCallback.PackageUninstallCallback callback) {
        // containPkg uses the onlyLauncher filter from the last listing call. With the default
        // true, a package that has no launcher activity counts as absent here.
        if (!containPkg(pkgName)) {
            callback.OnError(pkgName, -10);
            return;
        }
        DpvrAppManager.Instance().uninstallApk(mContext, pkgName, callback);
    }

    /**
     * 跳转到重新绑定手柄页面
     */
    public void showControllerBindPage() {
        // Opens the controller rebind screen by starting an explicit activity, PACKAGE_NAME with
        // APPLICATION_ACTIVITY, and uses the rebind action to tell that activity which page to
        // show.
        Intent intent = new Intent(
                "com.deepoon.dpnlauncher.CONTROLLER_REBIND", null);
        ComponentName className = new ComponentName(PACKAGE_NAME,
                APPLICATION_ACTIVITY);
        intent.setComponent(className);
        // FLAG_ACTIVITY_NEW_TASK is needed when startActivity is called from a Context that is not
        // an Activity, such as an application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        mContext.startActivity(intent);
    }



    /**
     * Queries the package manager again on every call instead of caching a list. Calling
     * getInstalledPkgNameList this way also writes onlyLauncher back to its current value, so the
     * filter is unchanged.
     */
    private boolean containPkg(String pkgName) {
        String[] pkgArr = getInstalledPkgNameList(onlyLauncher);
        if (pkgArr == null || pkgArr.length <= 0) {
            return false;
        }

        for (int i = 0; i < pkgArr.length; i++) {
            // String.equals returns false for a null argument, so a null pkgName never matches and
            // the method reports false.
            if (pkgArr[i].equals(pkgName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 发送打开apk广播
     *
     * @param pkgName String 包名
     */
    public void SendOpenApkBroadCast(String pkgName) {
        // Logs the request here, then leaves building and sending the open-apk broadcast to
        // DpvrAppManager.
        Log("SendOpenApkBroadCast in DpvrDeviceManager" + pkgName);
        DpvrAppManager.Instance().SendOpenApkBroadCast(mContext, pkgName);
    }

    /**
     * 设置home应用
     */
    public void setHomeKeyApp(String pkgname,String clsname) {
        // Sends "blockhomekey" with command 1 and the package and activity to launch.
        // restoreHomeKeyApp sends the same operation with command 0 and no target.
        Intent intent = new Intent(PACKAGE_CONTROL_ACTION);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("operation", "blockhomekey");
        intent.putExtra("command", 1);
        intent.putExtra("packageName", pkgname);
        intent.putExtra("className", clsname);
        mContext.sendBroadcast(intent);
        Log("Set Home Key app to : package: " + pkgname + ", activity name: " + clsname);
    }

    /**
     * 恢复handle应用，恢复的时候执行
     */
    public void restoreHomeKeyApp() {
        Intent intent = new Intent(PACKAGE_CONTROL_ACTION);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("operation", "blockhomekey");
        // Only the command changes for a restore. No package or class extras are added, so the
        // receiver has to know the default target on its own.
        intent.putExtra("command", 0);
        mContext.sendBroadcast(intent);
        Log("Restore home key app to Launcher");
    }

    /**
     * 设置当前的Launcher应用
     *
     * @param pkgname 新Launcher的包名
     */
    public void setNewLauncher(String pkgname) {
        // Asks the control receiver to switch the home launcher to the given package. The matching
        // undo is restoreDpnLauncher, which sends no package.
        Intent intent = new Intent(PACKAGE_CONTROL_ACTION);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("operation", "setnewlauncher");
        intent.putExtra("launcherPkg", pkgname);
        mContext.sendBroadcast(intent);
        Log("Set new home launcher: " + pkgname);
    }

    /**
     * 恢复DpnLauncher为Launcher
     */
    public void restoreDpnLauncher() {
        Intent intent = new Intent(PACKAGE_CONTROL_ACTION);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("operation", "restoredpnlauncher");
        mContext.sendBroadcast(intent);
        Log("Restore home to DpnLauncher");
    }

    /**
     * 清除或设置全部block状态
     */
    public void clearOrSetAllBlockState(boolean clear) {
        // This log goes through LogUtil.w, while most methods use the private info-level Log
        // helper.
        LogUtil.w(TAG, "clearOrSetAllBlockState = " + clear);
        Intent intent = new Intent(PACKAGE_CONTROL_ACTION);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("operation", "blockgotosleep");
        // Travels on the same "blockgotosleep" operation and "command" key that blockFunctions,
        // setScreenOn and setScreenOff use. Here 0 clears and -1 sets all, so the receiver tells
        // these requests apart by the number alone.
        intent.putExtra("command", clear ? 0 : -1);// 0---clear; -1---set all
        mContext.sendBroadcast(intent);
    }

    /**
     * 防止应用进入休眠模式
     *
     * @param functions 需要block的系统功能，参照通用键值定义
     */
    public void blockFunctions(int functions, String blockOrAllow) {
        // The functions value is sent unchanged as "command". Values 0, -1, 256 and 512 are also
        // sent on this same operation by other methods in this class.
        Intent intent = new Intent(PACKAGE_CONTROL_ACTION);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("operation", "blockgotosleep");
        intent.putExtra("command", functions);
        // The extra is only attached when a value is given. A null blockOrAllow leaves the key out
        // entirely, rather than storing a null string.
        if (blockOrAllow != null) {
            intent.putExtra("blockOrAllow", blockOrAllow);
        }
        mContext.sendBroadcast(intent);
        Log("block system fucntions : " + functions);
    }

    /**
     * 设置当前屏幕亮屏功能
     */
    public void setScreenOn() {
        Log("Screen:::setScreenOn by android");
        Intent intent = new Intent(PACKAGE_CONTROL_ACTION);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("operation", "blockgotosleep");
        // Screen-on is command 512 on the "blockgotosleep" channel. setScreenOff uses 256 on the
        // same channel.
        intent.putExtra("command", 512);
        mContext.sendBroadcast(intent);
    }

    /**
     * 设置当前屏幕熄屏功能
     */
    public void setScreenOff() {
        Log("Screen:::setScreenOff by android");
        Intent intent = new Intent(PACKAGE_CONTROL_ACTION);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("operation", "blockgotosleep");
        intent.putExtra("command", 256);
        mContext.sendBroadcast(intent);
    }

    /**
     * The V2 pair uses a separate "setScreen" operation with a boolean "screenOn" extra, instead
     * of numeric commands on "blockgotosleep".
     */
    public void setScreenOnV2() {
        Log("Screen:::setScreenOn by android");
        Intent intent = new Intent(PACKAGE_CONTROL_ACTION);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("operation", "setScreen");
        intent.putExtra("screenOn", true);
        mContext.sendBroadcast(intent);
    }

    public void setScreenOffV2() {
        Log("Screen:::setScreenOff by android");
        Intent intent = new Intent(PACKAGE_CONTROL_ACTION);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("operation", "setScreen");
        intent.putExtra("screenOn", false);
        mContext.sendBroadcast(intent);
    }

    /**
     * 清除或设置全部controller状态
     *
     * @param clear true：清空controller的block状态（指之前block有设置的controller key键值）
     *              false：将所有key的状态都设为block
     */
    public void clearOrSetAllControllerState(boolean clear) {
        Intent intent = new Intent(PACKAGE_CONTROL_ACTION);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("operation", "blockController");
        // Works like clearOrSetAllBlockState (0 clears, -1 sets all), but uses the
        // "blockController" operation and the "controllerCommand" key.
        intent.putExtra("controllerCommand", clear ? 0 : -1);// 0---clear; -1---set all
        mContext.sendBroadcast(intent);
        Log("clearOrSetAllControllerState : " + clear);
    }

    /**
     * 防止Controller以命令key的形式发送按键消息给应用
     *
     * @param functions 需要block的系统功能，参照通用键值定义
     */
    public void blockController(int functions, String blockOrAllow) {
        Intent intent = new Intent(PACKAGE_CONTROL_ACTION);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("operation", "blockController");
        // Same pattern as blockFunctions, but the bitmask goes under "controllerCommand" and the
        // operation is "blockController". A null blockOrAllow again leaves its extra out.
        intent.putExtra("controllerCommand", functions);
        if (blockOrAllow != null) {
            intent.putExtra("blockOrAllow", blockOrAllow);
        }
        mContext.sendBroadcast(intent);
        Log("block controller fucntions : " + functions);
    }

    /**
     * 设置打开一个应用（全局生效）
     *
     * @param behavior  是否发送；SEND:发送 ; BLOCK:Controller不响应当次事件
     *                  NOTBLOCK:Controller会响应当次事件
     * @param functions 需要发送命令的系统功能，参照通用键值定义
     * @param pkgname   需要启动应用的包名
     * @param clz       需要启动的应用的activity名
     * @param dcTimer   双击的有效的时间间隔，单位MS，如200MS
     */
    public void enableDoubleClickBackKey(int behavior, int functions, String pkgname, String clz, int dcTimer, String blockOrAllow) {
        // The back-key and home-key variants differ only in the opt string passed to
        // createDoubleClickIntent, which picks the operation and the names of the package and
        // class extras.
        mContext.sendBroadcast(createDoubleClickIntent(behavior, functions, pkgname, clz, "dcBackKey", dcTimer, blockOrAllow));
        Log("block controller fucntions : " + functions);
    }

    public void enableDoubleClickHomeKey(int behavior, int functions, String pkgname, String clz, int dcTimer, String blockOrAllow) {
        mContext.sendBroadcast(createDoubleClickIntent(behavior, functions, pkgname, clz, "dcHomeKey", dcTimer, blockOrAllow));
        Log("block controller functions : " + functions);
    }

    /**
     * 创建双击设置Intent
     */
    private Intent createDoubleClickIntent(int behavior, int functions, String pkgname, String clz, String opt, int dcTimer, String blockOrAllow) {
        // Builds the double-click request shared by both key variants. An opt other than
        // "dcBackKey" or "dcHomeKey" still produces an intent, just without a package or class
        // extra.
        Intent intent = new Intent(PACKAGE_CONTROL_ACTION);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("command", functions);
        intent.putExtra("behavior", behavior);
        intent.putExtra("operation", opt);
        // The target package and class go under opt-specific keys. For example, "dcBackKey" writes
        // "dcBackPkg" and "dcBackCls", and "dcHomeKey" writes "dcHomePkg" and "dcHomeCls".
        if (opt.equals("dcBackKey")) {
            intent.putExtra("dcBackPkg", pkgname);
            intent.putExtra("dcBackCls", clz);
        } else if (opt.equals("dcHomeKey")) {
            intent.putExtra("dcHomePkg", pkgname);
            intent.putExtra("dcHomeCls", clz);
        }
        // The interval is always stored under "dcHomeTimer", whichever key opt names. So a
        // back-key request sent with 200 also carries dcHomeTimer = 200.
        intent.putExtra("dcHomeTimer", dcTimer);
        if (blockOrAllow != null)
            intent.putExtra("blockOrAllow", blockOrAllow);
        return intent;
    }

    /**
     * Registers the broadcast receiver on the first call of each cycle, even when callback is
     * null. A null callback is simply not added to the list.
     */
    public void addKeyCodeEventCallback(PluginCallback.KeyCodeEvent callback){
        Log("addKeyCodeEventCallback" + "   keyClickEventRegistered = " + keyClickEventRegistered);
        if (callback != null)
            keyCodeEvents.add(callback);

        if (!keyClickEventRegistered) {
            registerKeyCodeEventCallback();
            keyClickEventRegistered = true;
        }
    }

    private void registerKeyCodeEventCallback(){
        Log("registerDoubleClickCallback");
        keyCodeEventReceiver = new KeyCodeEventReceiver();
        // A dynamic registration, tied to mContext. It stays active until
        // unregisterKeyCodeEventCallback runs or the context goes away.
        mContext.registerReceiver(keyCodeEventReceiver, new IntentFilter(ACTION_SPECIAL_INPUT_KEY));
    }

    /**
     * If this is called twice, the second unregisterReceiver call fails because the receiver is
     * already unregistered. The catch only prints the stack trace, and the callback list is left
     * as it was.
     */
    public void unregisterKeyCodeEventCallback() {
        if (keyCodeEventReceiver != null) {
            try {
                mContext.unregisterReceiver(keyCodeEventReceiver);
                // The callbacks are cleared only after the receiver has been removed successfully.
                // On failure the list keeps its entries.
                keyCodeEvents.clear();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The flag is reset even on failure, so the next addKeyCodeEventCallback creates
                // and registers a new receiver.
                keyClickEventRegistered = false;
            }
        }
    }


    /**
     * set Screen resolution to 4k
     */
    public void setScreenResolution4K() {
        try {
            if (DEBUG_ENABLE) {
                Log.e(TAG, "set screen resolution to 4k");
            }
            // Both resolution switchers send the same action and differ only in the "resolution"
            // extra. Any exception during the send is caught and printed, so the caller never sees
            // it.
            Intent intent = new Intent("dpvr.intent.action.DISPLAY_SWITCH");
            intent.putExtra("resolution", "4k");
            mContext.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * set Screen resolution to 2.5K
     */
    public void setScreenResolution2_5K() {
        try {
            if (DEBUG_ENABLE) {
                Log.e(TAG, "set screen resolution to 2.5k");
            }
            Intent intent = new Intent("dpvr.intent.action.DISPLAY_SWITCH");
            // The 2.5K switch sends the string "2k", not "2.5k".
            intent.putExtra("resolution", "2k");
            mContext.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * @return 获取产品名称，类似“D10”
     */
    public String getProductModel() {
        // These getters return android.os.Build fields directly, with no formatting or caching.
        return android.os.Build.MODEL;
    }

    /**
     * @return 获取系统版本号，类似“6.0.1”
     */
    public String getAndroidVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Reads only the first line, through a 256-character buffer. The finally block closes the
     * reader even when readLine throws. If the file is empty, readLine returns null.
     */
    private static String readLine(String filename) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(filename),
                256);
        try {
            return reader.readLine();
        } finally {
            reader.close();
        }
    }

    /**
     * Turns an IOException from reading FILENAME_PROC_VERSION into the string "Unavailable" and
     * logs it. Parse failures are handled inside formatKernelVersion.
     */
    private static String getFormattedKernelVersion() {
        try {
            return formatKernelVersion(readLine(FILENAME_PROC_VERSION));
        } catch (IOException e) {
            Log.e(TAG,
                    "IO Exception when getting kernel version for Device Info screen",
                    e);

            return "Unavailable";
        }
    }

    private static String formatKernelVersion(String rawKernelVersion) {
        // Example:
        // Linux version 3.0.31-g6fb96c9 (builder@build.example) \
        // (gcc version 4.6.x-xxx 20120106 (prerelease) (GCC) ) #1 SMP PREEMPT \
        // Thu Jun 28 11:02:39 PDT 2012

        final String PROC_VERSION_REGEX ="Linux version (\\S+) \\((\\S+?)\\) (?:\\(gcc.+? \\)) (#\\d+) "+ //
        "(?:.*?)?((Sun|Mon|Tue|Wed|Thu|Fri|Sat).+)"; // Fri Jun 22 19:43:01PDT 2012
        // 1: KERNEL_VERSION
        // 2: BUILDER
        // 3: BUILD_NUMBER
        // 4: BUILD_DATE
        Matcher m = Pattern.compile(PROC_VERSION_REGEX).matcher(rawKernelVersion);

        // matches() needs the whole line to fit the pattern. In order, it expects the version
        // token, a parenthesised builder, a parenthesised compiler section ending in a space and
        // ")", a "#number" build count, optional text, and finally a weekday name that starts the
        // build date.
        if (!m.matches()) {
            Log.e(TAG, "Regex did not match on /proc/version: " + rawKernelVersion);
            return "Unavailable";
        } else if (m.groupCount() < 4) {
            Log.e(TAG, "Regex match on /proc/version only returned " + m.groupCount()
                    + " groups");
            return "Unavailable";
        } else {
            // Joins groups 1 to 4 with single spaces. On the sample line above, the result is the
            // version token, then the builder, then "#1", then everything from "Thu" to the end.
            // The "SMP PREEMPT" text between them is dropped by the non-capturing part.
            return (new StringBuilder(m.group(1)).append(" ") // KERNEL_VERSION
                    .append(m.group(2)).append(" ") // BUILDER
                    .append(m.group(3)).append(" ") // BUILD_NUMBER
                    .append(m.group(4))).toString(); // BUILD_DATE
        }
    }

    /**
     * @return android内核版本号
     */

    public String getLinuxVersion() {
        // Rereads and reparses FILENAME_PROC_VERSION on every call, and logs the result. It
        // returns "Unavailable" if either the read or the parse fails.
        String version = getFormattedKernelVersion();
        Log("version  = " + version);
        return version;
    }

    /**
     * @return android设备的build显示号
     */
    public String getBuildNumber() {
        return android.os.Build.DISPLAY;
    }

    /**
     * @return 获取设备的序列号
     */
    public String getSerialNo() {
        // Build.SERIAL is a static platform field, so every call returns the same value and logs
        // it.
        String serial = android.os.Build.SERIAL;
        Log("serial = " + serial);
        return serial;
    }

    /**
     * @return 获取设备CPU型号
     */
    public String getCPUModel() {
        // CPU_ABI is the primary instruction-set name, such as "arm64-v8a", not a chip model
        // string.
        return android.os.Build.CPU_ABI;
    }

    /**
     * @return 获取设备分辨率
     */
    public String getResolution() {
        // Formats the default display's size as "width x height", for example "2560 x 1440".
        WindowManager wm = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        Point point = new android.graphics.Point();
        // getRealSize reports the full physical size of the display, without subtracting space
        // taken by system decorations.
        wm.getDefaultDisplay().getRealSize(point);
        int width = point.x;
        int height = point.y;
        return width + " x " + height;
    }

    /**
     * @return 获取设备品牌
     */
    public String getBrand() {
        return android.os.Build.MANUFACTURER;
    }

/* ---------- 7. 电量信息 --------------*/

    /**
     * @return 获取设备当前电量百分比（0-100）
     */
    public int getBatteryLevel() {
        // Battery queries and listener registration all pass through to the DpvrBatteryManager
        // singleton with this object's context.
        return DpvrBatteryManager.Instance().getBatteryLevel(mContext);
    }

    /**
     * 注册电池监听广播
     */
    public void registerBatteryReceiver(PluginCallback.BatteryCallback callback) {
        DpvrBatteryManager.Instance().registerBatteryReceiver(mContext, callback);
    }

    /**
     * 注销电池监听广播，并清除所有回调
     */
    public void unregisterBatteryReceiver() {
        // Delegates to DpvrBatteryManager.unregisterCallback, which both removes the listener and
        // drops the stored callbacks.
        DpvrBatteryManager.Instance().unregisterCallback(mContext);
    }

/* --------------- 2. Wifi ----------------*/


    public void openAndroidWifiSetting() {
        // Opens the platform Wi-Fi settings screen directly, bypassing both DpvrAppManager and the
        // custom action strings above.
        Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
        mContext.startActivity(intent);
    }

    public boolean isNetworkAvailable() {
        // Every Wi-Fi method below fetches DpvrWifiManager.getInstance(mContext) on each call and
        // returns its result unchanged. Some calls pass the context again as an argument; others
        // do not.
        return DpvrWifiManager.getInstance(mContext).isNetworkAvailable(mContext);
    }

    /**
     * 获取Wifi信号强度，0到4，4为信号最强
     * @return Wifi信号强度
     */
    public int getWifiStrength() {
        return DpvrWifiManager.getInstance(mContext).getWifiStrength(mContext);
    }

    /**
     * 获取wifi的mac地址
     *
     * @return Mac地址
     */
    public String getMacAddress() {
        return DpvrWifiManager.getInstance(mContext).getMacAddress();
    }


    /**
     * 注册wifi监听广播
     */
    public void registerWifiReceiver(PluginCallback.WifiCallback callback) {
        DpvrWifiManager.getInstance(mContext).registerWifiReceiver(mContext, callback);
    }

    /**
     * 取消注册
     */
    public void unRegisterConnectionChangeReceiver() {
        // The name differs from registerWifiReceiver's, but this is the call that undoes it in
        // DpvrWifiManager.
        DpvrWifiManager.getInstance(mContext).unRegisterConnectionChangeReceiver();
    }

    /**
     * 设置wifi是否打开
     *
     * @param enabled true，返回成功，false，返回失败
     * @return enabled为true, 返回true，enabled为false返回false
     */
    public boolean setWifiEnabled(boolean enabled) {
        // Returns the Wi-Fi manager's result as is. This method adds no check of its own.
        return DpvrWifiManager.getInstance(mContext).setWifiEnabled(enabled);
    }

    /**
     * 返回当前的状态
     *
     * @return [WIFI_STATE_DISABLING, WIFI_STATE_DISABLED, WIFI_STATE_ENABLING, WIFI_STATE_ENABLED, WIFI_STATE_UNKNOWN]
     */
    public int getWifiState() {
        return DpvrWifiManager.getInstance(mContext).getWifiState();
    }

    /**
     * 判断当前的Wifi是否打开
     *
     * @return 返回wifi是否打开
     */
    public boolean isWifiEnabled() {
        return DpvrWifiManager.getInstance(mContext).isWifiEnabled();
    }

    /**
     * 返回已经配置的wifi信息
     *
     * @return wifi信息
     */
    public String getConfiguredWifi() {
        return DpvrWifiManager.getInstance(mContext).getConfiguredWifi();
    }

    public String getConnectedWifiSSID() {
        return DpvrWifiManager.getInstance(mContext).getConnectedWifiSSID(mContext);
    }

    /**
     * 启动wifi扫描
     *
     * @return 返回扫描是否启动
     */
    public boolean startScan() {
        return DpvrWifiManager.getInstance(mContext).startScan();
    }

    /**
     * 获取收集到的wifi
     *
     * @return wifi结果列表
     */
    public String getScanResults() {
        return DpvrWifiManager.getInstance(mContext).getScanResults();
    }

    /**
     * 连接Wifi
     * @param SSID 名称
     * @param Password 密码
     * @param Type 类型
     * @return 是否连接成功
     */
    public boolean connectWifi(String SSID, String Password, int Type) {
        // SSID, password and type go straight to DpvrWifiManager. The boolean is whatever that
        // manager reports for the request.
        return DpvrWifiManager.getInstance(mContext).connectWifi(SSID, Password, Type);
    }

    /**
     * 静态连接Wifi
     * @param SSID 名称
     * @param Password 密码
     * @param Type 类型
     * @param ipLength ip地址长度
     * @param ipAddress ip地址
     * @param gate 网关
     * @param dns dns地址
     * @return 是否连接成功
     */
    public boolean connectStaticIpWifi(String SSID, String Password, int Type, int ipLength, String ipAddress, String gate, String dns) {
        // ipLength, ipAddress, gate and dns are passed along untouched. Any validation or parsing
        // happens in DpvrWifiManager, not here.
        return DpvrWifiManager.getInstance(mContext).connectStaticIpWifi(SSID, Password, Type, ipLength, ipAddress, gate, dns);
    }

    //断开连接
    public boolean disconnectWifi() {
        return DpvrWifiManager.getInstance(mContext).disconnectWifi();
    }

    //移除wifi
    public void removeWifiBySsid(String Ssid) {
        DpvrWifiManager.getInstance(mContext).removeWifiBySsid(Ssid);
    }

/* ------------- 3. 语言设置 --------------*/

    /**
     * 设置系统语言
     * @param language 语种：“zh”中文；“en”English；“ko”韩文；“ja”日文；“fr”法语：
     */
    public void setLanguage(String language,String country) {
        // TextUtils.isEmpty catches both null and "". Either one logs an error and returns before
        // the language manager or closeBlackList runs.
        if(TextUtils.isEmpty(language)){
            LogUtil.e(TAG, "language cannot be null");
            return;
        }
        // An empty or null country is not checked here and goes straight to DpvrLanguageManager.
        DpvrLanguageManager.Instance(mContext).setLanguage(mContext, language, country);

        //需要关闭当前图层界面
        closeBlackList();

    }

    /**
     * Closes every package in toCloseApps by name, which means only the system settings app given
     * the constructor's setup. The catch sits outside the loop, so one failing close skips any
     * entries after it.
     */
    private void closeBlackList() {
        try {
            int size = toCloseApps.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    closeApp(toCloseApps.get(i));
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
        }
    }

    /**
     * 得到支持的语言语种列表
     * @return 语言语种列表
     */
    public String[] getSupportLanguageList() {
        // Language, time zone and date queries and setters all go to the DpvrLanguageManager
        // singleton, created with this context.
        return DpvrLanguageManager.Instance(mContext).getSupportLanguageList();
    }

    /**
     * 获取当前语言语种
     * @return 当前语种
     */
    public String getCurrentLanguage() {
        return DpvrLanguageManager.Instance(mContext).getCurrentLanguage();
    }

    /**
     * 获取当前国家国别
     * @return 当前国家国别
     */
    public String getCurrentCountry() {
        return DpvrLanguageManager.Instance(mContext).getCurrentCountry();
    }

    /**
     * 根据选定的语言语种取得可以设定的国家列表
     * @param language 语言
     * @return 国家列表
     */
    public String[] getCountriesByLanguage(String language) {
        return DpvrLanguageManager.Instance(mContext).getCountriesByLanguage(language);
    }

    /***** 4. 时区设置 **************/

    /**
     * 设置系统时区
     * @param TimeZoneID 时区ID
     */
    public void setSystemTimeZone(String TimeZoneID) {
        DpvrLanguageManager.Instance(mContext).setSystemTimeZone(mContext,TimeZoneID);
    }


    /******* 5. 日期时间设置 ********/

    /**
     * 设置系统日期,参数使用阳历日期
     *
     * @param year   年
     * @param month  月，0~11
     * @param day    日 1~31
     */
    public void setSystemDate(int year, int month, int day) {
        // Per the parameter note, month counts from zero. A December date therefore passes 11, not
        // 12.
        DpvrLanguageManager.Instance(mContext).setSystemDate(mContext,year,month,day);
    }

    /**
     * 设置系统时间
     * @param hour      时
     * @param minute    分
     */
    public void setSystemTime(int hour, int minute) {
        DpvrLanguageManager.Instance(mContext).setSystemTime(mContext,hour,minute);
    }

    /**
     * 重置系统时间
     */
    public void resetSystemTime() {
        DpvrLanguageManager.Instance(mContext).resetSystemTime();
    }

    /**
     * 输出当前系统时间
     */
    public void printCurSystemTime() {
        DpvrLanguageManager.Instance(mContext).printCurSystemTime();
    }


    /******* 6. Bluetooth 设置 ********/

    public void openAndroidBluetoothSetting() {
        // Opens the platform Bluetooth settings screen directly. openBluetoothSetting and
        // openBluetoothSettings take different routes to Bluetooth settings.
        Intent intent = new Intent(
                android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
        mContext.startActivity(intent);
    }


    public void registerBluetoothReceiver(PluginCallback.BluetoothCallback callback) {
        // Every Bluetooth method below fetches DpvrBluetoothManager.getInstance(mContext) on each
        // call and returns its result unchanged.
        DpvrBluetoothManager.getInstance(mContext).registerBluetoothReceiver(mContext, callback);
    }


    /**
     * 取消注册
     */
    public void unregisterReceiver() {
        // The name is generic, but this only unregisters the Bluetooth receiver held by
        // DpvrBluetoothManager. The key-event receiver has its own unregister method.
        DpvrBluetoothManager.getInstance(mContext).unregisterReceiver(mContext);
    }


    /**
     * 获得连接的设备名列表
     * @return 设备列表
     */
    public String[] getConnectedDeviceNameList() {
        return DpvrBluetoothManager.getInstance(mContext).getConnectedDeviceNameList();
    }


    /**
     * 打开/关闭Bluetooth
     * @param enable  打开or关闭
     * @return 打开或者关闭的返回值
     */
    public boolean setBluetoothEnabled(boolean enable) {
        return DpvrBluetoothManager.getInstance(mContext).setBluetoothEnabled(enable);
    }


    public String getConnectedDevices() {
        return DpvrBluetoothManager.getInstance(mContext).getConnectedDevices();
    }

    /**
     * Bluetooth当前打开or关闭
     * @return 返回当前状态
     */
    public boolean isBluetoothEnabled() {
        return DpvrBluetoothManager.getInstance(mContext).isBluetoothEnabled();
    }

    /**
     * 获取当前Bluetooth的状态，
     * @return 当前状态
     */
    public int getBluetoothState() {
        return DpvrBluetoothManager.getInstance(mContext).getBluetoothState();
    }

    /**
     * 获取Bluetooth的名称
     * @return Bluetooth的名称
     */
    public String getLocalName() {
        return DpvrBluetoothManager.getInstance(mContext).getLocalName();
    }

    /**
     * 更改Bluetooth名称
     * @param LocalName 名字
     * @return 是否更改成功
     */
    public boolean setLocalName(String LocalName) {
        return DpvrBluetoothManager.getInstance(mContext).setLocalName(LocalName);
    }

    /**
     * Bluetooth 设备是否处在扫描中
     * @return 是否处在扫描中
     */
    public boolean isDiscovering() {
        return DpvrBluetoothManager.getInstance(mContext).isDiscovering();
    }

    /**
     * 开始扫描Bluetooth设备
     * @return 是否扫描成功
     */
    public boolean startDiscovery() {
        return DpvrBluetoothManager.getInstance(mContext).startDiscovery();
    }

    /**
     * 取消扫描Bluetooth设备
     * @return 是否成功
     */
    public boolean cancelDiscovery() {
        return DpvrBluetoothManager.getInstance(mContext).cancelDiscovery();
    }

    /**
     * 获取Bluetooth设备遍历列表
     * @return Bluetooth设备遍历列表
     */
    public String getBluetoothBondedDevices() {
        return DpvrBluetoothManager.getInstance(mContext).getBluetoothBondedDevices();
    }

    /**
     * 连接Bluetooth
     * @param address Bluetooth地址
     * @return 是否连接成功
     */
    public boolean connectBluetoothDevice(String address) {
        // The address string is passed through unchanged; any format checking happens in
        // DpvrBluetoothManager.
        return DpvrBluetoothManager.getInstance(mContext).connectBluetoothDevice(address);
    }

    /**
     * 移除Bluetooth设备
     * @param address Bluetooth地址
     * @return 是否成功
     */
    public boolean removeBluetoothDevice(String address) {
        return DpvrBluetoothManager.getInstance(mContext).removeBluetoothDevice(address);
    }

/* --------------- 8. 获取设备应用信息 ----------------*/

    /**
     * 安装应用列表
     *
     * @return 应用列表
     */
    public String[] getInstalledPkgNameList(boolean onlyLauncher) {
        // Records the filter in the onlyLauncher field as a side effect, which affects later
        // uninstallApk checks. It then maps the sorted ResolveInfo list to unique package names,
        // keeping their sorted order.
        this.onlyLauncher = onlyLauncher;
        List<ResolveInfo> resolveInfos = getPkgList(onlyLauncher);
        List<String> infos = new ArrayList<String>();
        for (int i = 0; i < resolveInfos.size(); i++) {
            try {
                String packageName = resolveInfos.get(i).activityInfo.packageName;
                // An app with several matching activities appears once, at the position of its
                // first entry. For example, an app with both a leanback and a normal launcher
                // activity yields one name. contains makes each step a linear scan.
                if (!infos.contains(packageName)) {
                    infos.add(packageName);
                }
            } catch (NullPointerException e) {

            } catch (Throwable e) {

            }
        }

        Log.i(TAG, "appNum = " + infos.size());
        int appNum = infos.size();
        // The array is sized exactly to the list, so it has no trailing nulls. With nothing
        // resolved, it is empty rather than null.
        return infos.toArray(new String[appNum]);
    }

    private List<ResolveInfo> getPkgList(boolean onlyLauncher) {
        // With onlyLauncher set, this first intent is narrowed to leanback launchers. Otherwise it
        // matches every activity that declares ACTION_MAIN.
        Intent intent = new Intent(Intent.ACTION_MAIN);

        List<ResolveInfo> resolveInfos = new ArrayList<ResolveInfo>();
        if (onlyLauncher) {
            intent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
            resolveInfos.addAll(packageManager.queryIntentActivities(intent, 0));

            // A new intent is created here because addCategory on the first one would require both
            // categories at once, and would match only activities that declare both.
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            resolveInfos.addAll(packageManager.queryIntentActivities(intent, 0));
        } else {
            resolveInfos.addAll(packageManager.queryIntentActivities(intent, 0));
        }

        // Both query results are merged and then sorted together by display label, so leanback and
        // normal launcher entries end up interleaved alphabetically.
        Collections.sort(resolveInfos, new ResolveInfo.DisplayNameComparator(packageManager));

        return resolveInfos;
    }


    /**
     * 根据包名得到应用的图标名称
     *
     * @return 应用图标
     */
    public byte[] getApkIconByPkgname(String pkgname) {
        // Returns PNG bytes for the package's icon, or null when anything fails. An unknown
        // package, for example, makes getApplicationIcon throw NameNotFoundException, which is
        // caught here.
        try {
            Drawable drawable = packageManager.getApplicationIcon(pkgname);
            Bitmap bmp = null;
            if (drawable == null) {
                // Falls back to the library's own launcher icon, decoded from resources, when no
                // drawable is returned.
                bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher);
            } else {
                bmp = drawableToBitmap(drawable);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                // Setting the alpha flag keeps transparent icon corners transparent when the
                // bitmap is encoded as PNG.
                bmp.setHasAlpha(true);
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect on the output bytes.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
            return stream.toByteArray();
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
        }

        return null;
    }

    // Drawable转bitmap函数
    private static Bitmap drawableToBitmap(Drawable drawable) {
        // Renders any Drawable into a new ARGB_8888 bitmap at the drawable's intrinsic size. A
        // drawable with no intrinsic size reports -1, which createBitmap rejects by throwing.
        // getApkIconByPkgname catches that and returns null.
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        // 因为得到的Drawable的是图片的话其PixelFormat是不透明的，所以我们在这里设置其格式
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = Bitmap.createBitmap(w, h, config);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            bitmap.setHasAlpha(true);
        }

        // setBounds has to cover the whole bitmap before draw. Otherwise the drawable paints at
        // its old bounds, which may be empty or offset.
        Canvas canvas = new Canvas(bitmap);
        // 这里把Drawable通过Canvas画到一个Bitmap上
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * 获取应用的名字
     *
     * @return 应用名称
     */
    public String getAppNameByPkgname(String pkgname) {
        // Returns the application label as a String, or "" for a package that is not installed. A
        // caller cannot tell a missing package from an app whose label is empty.
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(pkgname, PackageManager.MATCH_DEFAULT_ONLY);
            CharSequence label = packageManager.getApplicationLabel(applicationInfo);
            return label.toString();
        } catch (PackageManager.NameNotFoundException e) {
        }

        return "";
    }

    /**
     * 检测是否在线更新状态
     *
     * @return [true：有检测到更新；false：未检测到更新]
     */
    public boolean queryFotaUpdate() {
        // Update checks and update-listener registration go to the DpvrFotaUpdateManager
        // singleton. registerUpdateReceiver returns its success flag.
        return DpvrFotaUpdateManager.Instance(mContext).queryFotaUpdate();
    }

    /**
     * 注册管理master的广播接收器
     */
    public boolean registerUpdateReceiver(PluginCallback.FotaUpdateCallback callback) {
        return DpvrFotaUpdateManager.Instance(mContext).registerFotaUpdate(callback);
    }

    public void unregisterUpdateReceiver() {
        DpvrFotaUpdateManager.Instance(mContext).unregisterFotaUpdate();
    }

    /**
     * 播放一张图片的接口
     *
     * @param picturePath [图片的SD卡绝对路径,如果路径以http://开头，则表示网络链接
     *                    ]
     * @param playMode    参数：
     *                    名称	值	描述
     *                    DEFAULT_MODE	0	//媒体中心
     *                    LEFT_EYE_MODE	1	//左眼模式
     *                    RIGHT_EYE_MODE	2	//右眼模式
     *                    TWO_EYES_MODE	3	//两眼模式（暂不支持）
     */

    public void playPicture(String picturePath, int playMode, String pkgname) {
        // The path, mode and package name go to DpvrPicturePlayerManager unchanged. Mode numbers
        // follow the table above.
        DpvrPicturePlayerManager.Instance().playPicture(picturePath, playMode, mContext, pkgname);
    }

    /**
     * 注册单例接收器
     *
     * @param callback [callback函数虚方法参考如下：]
     *                 MediaPlayerStateChanged(int PlayState)	媒体播放状态改变	//媒体有效
     *                 删除动作：	PlayState	参数，播放状态，详细参照如下表
     *                 名称	值	描述
     *                 PLAY_START	0	//媒体开始播放
     *                 PLAY_STOP	1	//媒体停止播放
     *                 PLAY_FINISH	2	//媒体播放完毕
     *                 PLAY_PROGRESS	3	//媒体播放进度，进度默认在1-100
     *                 PLAY_FAIL	6	//播放失败（播放过程中发生无法处理的错误则返回该值）
     *                 PLAY_AUTOPAUSE	7	//播放自动暂停
     *                 MovieSizeChanged(int trigger , byte video_width, byte        video_height )
     *                 当nav插件播放电影时，
     *                 当影片播放一段时间后，影片的分辨率发生了变化
     *                 <p>
     *                 参数：	video_width : 视频宽度        video_height : 视频高度
     *                 调用时机：当一部影片播放的时候，    首次会进行Active，后续播放过程中，分辨率发生变化时，也会再次进行Active。
     *                 <p>
     *                 ％提供该接口是为了方便外部应用进行适配，以便对图像进行缩放处理。（合理缩放能够清晰显示视频文件，而不做缩放就无法清晰显示视频文件）
     *                 MovieSizeChanged(int trigger , byte video_width, byte        video_height )
     *                 对视频的资源播放状态，如播放进度拖动；
     *                 （当前进度获取，时长获取见下面相关接口）
     *                 GetCurPlaySourceInfo(VideoSourceState videoStateInfo)
     *                 参数说明：    videoStateInfo	视频信息结构体
     *                 struct   	VideoSourceState
     *                 {
     *                 bool     canplay;                          	///表示当前是否处于可拖动状态
     *                 int      totalSecond;                      		///表示当前播放视频的时长
     *                 int      curplaypos;                       		///表示当前播放视频到某位置
     *                 int      curplayStatus;                    		///表示当前视频的状态，预留
     *                 };
     *                 视频的播放快进快退；
     *                 PlayControl(int     way)
     *                 参数：    way	用来描述影片应该快进还是快退
     *                 0      快退10%    1      快进10%
     *                 Volume();//设置音量
     *                 ChangeDisplayMode(int           displayMode);
     *                 参数：    displayMode	屏幕处于哪一个眼屏
     *                 0      无模式    1      左眼模式
     *                 2      右眼模式    3      双眼模式
     *                 ChangeScreenFreezeStatus(int           freeze);
     *                 参数：    freeze
     *                 0      释放屏幕
     *                 1      冰冻屏幕
     *                 ChangeTouchBlockStatus(int            block);
     *                 参数：    block
     *                 0      释放触摸
     *                 1      阻塞触摸屏幕
     *                 InputShortMessageRequiredByActivePlugin();
     *                 DestroyPicturePlayView();//销毁图片插件
     */

    /********* 1.	视频、图片 ***********/

    public void registerMediaPlayerStateCallback(PluginCallback.MediaPlayerCallback callback) {
        // Playback commands below all go to the DpvrMediaPlayerManager singleton. Several of them
        // take string arguments, such as pause state, seek time and mute, which are passed along
        // as is.
        DpvrMediaPlayerManager.Instance().registerPlayStateCallback(mContext, callback);
    }

    public void unregisterMediaPlayerStateCallback() {
        DpvrMediaPlayerManager.Instance().unregisterPlayStateCallback(mContext);
    }

    /**
     * 播放视频的接口
     *
     * @param videoPath   [视频的SD卡绝对路径]
     * @param playMode    参数：
     *                    名称	值	描述
     *                    DEFAULT_MODE	0	//媒体中心
     *                    LEFT_EYE_MODE	1	//左眼模式
     *                    RIGHT_EYE_MODE	2	//右眼模式
     *                    TWO_EYES_MODE	3	//两眼模式（暂不支持）
     * @param time        传给播放器的时间参数
     */
    public void playVideo(String videoPath, int playMode, int time, String pkgname) {
        DpvrMediaPlayerManager.Instance().playVideo(videoPath, playMode, mContext, time, pkgname);
    }

    /**
     * @param pauseOrNot PAUSE_VIDEO	//影片停止播放一段时间后，paraParams	参数等于该值，两个插件都会自动进入暂停状态
     *                   RESUME_VIDEO	//影片进入自动暂停后，外部应用发送该消息，插件会恢复播放
     *                   WAVE_LEFT	//当相位调低时（也就是右眼图向左平移时），外部应用发送该消息，插件会做相应的UI显示效果
     *                   WAVE_RIGHT	//当相位提高时（也就是右眼图向右平移时），外部应用发送该消息，插件会做相应的UI显示效果
     *                   WAVE_RESET	//当相位恢复为0时（部分视频会自动恢复，部分视频自动回恢复的时候，外部通过该消息通知插件做相应的UI显示效果），外部应用发送该消息，插件会做相应的UI显示效果
     */
    public void pauseVideo(String pauseOrNot) {
        DpvrMediaPlayerManager.Instance().pauseVideo(mContext, pauseOrNot);
    }

    /**
     * 需要切换播放模式时进行调用(同切换播放模式消息)
     *
     * @param playMode 蓝光类型
     */
    public void switchPlayMode(int playMode) {
        DpvrMediaPlayerManager.Instance().switchPlayMode(mContext, playMode);
    }

    /**
     * 影片播放过程中，拖动到某一个位置继续播(该消息同时在更新进度的时候也会调用)
     *
     * @param seekTime_s 需要跳转到的时间与总时长的秒数，单位为秒(如跳转到第20秒 seekTime_s = 20，时间根据进度条实时计算得到)
     *                   //返回异常	== 0 unknown(状态未知)
     *                   //返回异常	== -1 (m_isPlayer == 0) no player(没有播放器实例)
     *                   //返回异常	== -2 (m_isFling) no finish fling (快速滑动完毕)
     */

    public void seekPlayer(String seekTime_s) {
        // The seek time arrives as a string of seconds, for example "20", and is not parsed here.
        DpvrMediaPlayerManager.Instance().seekPlayer(mContext, seekTime_s);
    }

    /**
     * 停止视频回调
     */
    public void stopPlay() {
        DpvrMediaPlayerManager.Instance().stopPlay(mContext);
    }

    public void mutePlayer(String mute) {
        DpvrMediaPlayerManager.Instance().mutePlayer(mContext, mute);
    }

    /**
     * 以左眼模式进行1:1循环
     */
    public void playWithLeftEye() {
        DpvrMediaPlayerManager.Instance().playWithLeftEye(mContext);
    }

    /**
     * 以右眼模式进行1:1循环播放
     */
    public void playWithRightEye() {
        DpvrMediaPlayerManager.Instance().playWithRightEye(mContext);
    }

    /**
     * 以两眼模式进行1:1循环播放
     */
    public void playWithTwoEye() {
        DpvrMediaPlayerManager.Instance().playWithTwoEyes(mContext);
    }

    public void setVolume(int volume) {
        DpvrMediaPlayerManager.Instance().setVolume(mContext, volume);
    }

    /**
     * @param frozen 0表示解冻，1表示冰冻
     */
    public void freezeScreen(int frozen) {
        DpvrMediaPlayerManager.Instance().freezeScreen(mContext, frozen);
    }

    /**
     * @param block int    0      释放触摸1      阻塞触摸屏幕
     */
    public void blockTouch(int block) {
        DpvrMediaPlayerManager.Instance().blockTouch(mContext, block);
    }

    /**
     * @param msg 消息串
     */
    public void popNotification(String msg) {
        DpvrMediaPlayerManager.Instance().popNotification(mContext, msg);
    }

    public void setCurrentPkgname(String msg) {
        DpvrMediaPlayerManager.Instance().setCurrentPkgname(mContext, msg);
    }

    /********* 2.	系统设置界面跳转 ***********/

    /**
     * 系统设置，名称"com.android.settings"
     */
    public void openAndroidSettings() {

        // Opens the settings package through goToApp, so the request is logged and DpvrAppManager
        // performs the launch.
        goToApp("com.android.settings");
    }

    /**
     * 跳转到添加帐户设置界面,该项设置部分设备可用
     */
    public void openAccountSettings() {
        // Each open…Settings method in this group delegates to the DpvrSettingsManager singleton
        // with this context. What happens on devices without a given screen is decided there.
        DpvrSettingsManager.Instance().openAccountSettings(mContext);
    }

    /**
     * 打开飞行模式
     */
    public void openAirplaneModeSettings() {
        DpvrSettingsManager.Instance().openAirplaneModeSettings(mContext);
    }

    /**
     * 跳转到接入点名称(APN)设置界面,该项设置部分设备可用
     */
    public void openApnSettings() {
        DpvrSettingsManager.Instance().openApnSettings(mContext);
    }

    /**
     * @param pkgName 跳转到特定应用详情界面
     */
    public void openApplicationDetail(String pkgName) {
        DpvrSettingsManager.Instance().openApplicationDetail(mContext, pkgName);
    }

    /**
     * 跳转开发者选项设置界面。如果开发者选项不可用，则跳转到关于手机界面
     * 某些机型按返回键不会跳回播放界面
     */
    public void openDevelopmentSettings() {
        DpvrSettingsManager.Instance().openDevelopmentSettings(mContext);
    }

    /**
     * 跳转到应用设置界面
     */
    public void openApplicationsSettings() {
        DpvrSettingsManager.Instance().openApplicationsSettings(mContext);
    }


    /**
     * 省电助手设置界面
     */
    public void openBatterySaverSettings() {
        DpvrSettingsManager.Instance().openBatterySaverSettings(mContext);
    }

    /**
     * 跳转到蓝牙连接界面
     */
    public void openBluetoothSettings() {
        DpvrSettingsManager.Instance().openBluetoothSettings(mContext);
    }

    /**
     * 数据流量
     */
    public void openDataRoamingSettings() {
        DpvrSettingsManager.Instance().openDataRoamingSettings(mContext);
    }

    /**
     * 日期时间
     */
    public void openDateSettings() {
        DpvrSettingsManager.Instance().openDateSettings(mContext);
    }

    /**
     * 关于
     */
    public void openDeviceInfoSettings() {
        DpvrSettingsManager.Instance().openDeviceInfoSettings(mContext);
    }

    /**
     * 存储设置
     */
    public void openInternalStorageSettings() {
        DpvrSettingsManager.Instance().openInternalStorageSettings(mContext);
    }

    /**
     * 语言设置界面
     */
    public void openLocaleSettings() {
        DpvrSettingsManager.Instance().openLocaleSettings(mContext);
    }

    /**
     * 位置
     */
    public void openLocationSourceSettings() {
        DpvrSettingsManager.Instance().openLocationSourceSettings(mContext);
    }

    /**
     * 应用程序
     */
    public void openManageAllAppsSettings() {
        DpvrSettingsManager.Instance().openManageAllAppsSettings(mContext);
    }

    /**
     * 应用程序
     */
    public void openManageAllInstalledAppsSettings() {
        DpvrSettingsManager.Instance().openManageAllInstalledAppsSettings(mContext);
    }

    /**
     * 跳转到设置about->应用信息中默认启动的app相关界面 ： MANAGE_DEFAULT_APPS_SETTINGS
     * 对于没有相关功能的设备，应该跳转到 application Manage
     */
    public void openManageDefaultAppsSettings() {
        DpvrSettingsManager.Instance().openManageDefaultAppsSettings(mContext);
    }

    /**
     * 允许系统修改 app
     *
     * @param pkgName 要去允许修改configure的包名
     */
    public void openManageWriteSettings(String pkgName) {
        DpvrSettingsManager.Instance().openManageWriteSettings(mContext, pkgName);
    }

    /**
     * 网络运营商设置
     */
    public void openNetworkOperatorSettings() {
        DpvrSettingsManager.Instance().openNetworkOperatorSettings(mContext);
    }

    /**
     * 护眼模式设置
     */
    public void openNightDisplaySettings() {
        DpvrSettingsManager.Instance().openNightDisplaySettings(mContext);
    }

    /**
     * 信息安全
     */
    public void openSecuritySettings() {
        DpvrSettingsManager.Instance().openSecuritySettings(mContext);
    }

    /**
     * 系统
     */
    public void openSystemSettings() {
        DpvrSettingsManager.Instance().openSystemSettings(mContext);
    }

    /**
     * 跳转到设置about->法规信息
     */
    public void openRegulatoryInfoSettings() {
        DpvrSettingsManager.Instance().openRegulatoryInfoSettings(mContext);
    }

    /**
     * 跳转到设置界面的声音设置界面
     */
    public void openSoundSettings() {
        DpvrSettingsManager.Instance().openSoundSettings(mContext);
    }

    /**
     * VPN
     */
    public void openVPNSettings() {
        DpvrSettingsManager.Instance().openVPNSettings(mContext);
    }

    /**
     * WEB VIEW
     */
    public void openWebviewSettings() {
        DpvrSettingsManager.Instance().openWebviewSettings(mContext);
    }

    /**
     * WiFi
     */
    public void openWifiSettings() {
        DpvrSettingsManager.Instance().openWifiSettings(mContext);
    }

    /**
     * 显示
     */
    public void openDisplaySettings() {
        DpvrSettingsManager.Instance().openDisplaySettings(mContext);
    }

    // 获取System系统属性
    private String getSystemProperties(String property, String defaultvalue) {
        // Calls the hidden android.os.SystemProperties.get(String, String) through reflection. Any
        // failure, whether the class is missing, the method is missing or the call is refused,
        // logs the error and returns defaultvalue.
        try {
            Class<?> sysclz = Class.forName("android.os.SystemProperties");
            Method method = sysclz.getMethod("get", new Class<?>[]{
                    String.class, String.class});
            String value = (String) method.invoke(null, new Object[]{
                    property, defaultvalue});
            return value;
        } catch (Exception e) {
            LogUtil.e(TAG, "Exception: " + e);
        }
        return defaultvalue;
    }

    /**
     * 输出is old image
     *
     * @return false:表示已经是新的，true：表示是老的
     */
    public boolean isDpvrDeviceManagerOnOldImage() {
        // Starts as "old" and switches to "new" only when the build's UTC property parses and
        // exceeds the fixed threshold below.
        boolean result = true;
        //使用反射来获取utc的时间
        String utcTime = getSystemProperties("ro.build.date.utc", "0");
        long utcTimeLong = 0;
        try {
            // A missing property yields the default "0", which parses to 0 and leaves the result
            // as old. A non-numeric value, or one beyond the int range, throws
            // NumberFormatException, which is printed and also leaves 0.
            utcTimeLong = Integer.parseInt(utcTime);
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
        }


        // The comparison is strict, so a value exactly equal to the threshold still counts as old.
        if(utcTimeLong > 1560933638)
        {
            //新的
            result = false;
        }

        Log("is on old image = " + result);
        return result;
    }

    /**
     * Every message goes to LogUtil at info level under TAG, whatever DEBUG_ENABLE is set to.
     */
    private void Log(String strInfo) {
        LogUtil.i(TAG, strInfo);
    }

    /**
     * Delivers the code to an explicitly named service with startService, rather than a broadcast.
     * The code travels as the "security_code" extra of the SECURITY_CODE action.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void SetSecurityCode(String securityCode) {
        Intent intent = new Intent("deepoon.intent.action.SECURITY_CODE");
        intent.putExtra("security_code", securityCode);
        intent.setComponent(new ComponentName("com.deepoon.tools",
                "com.deepoon.tools.Service.SecurityService"));
        mContext.startService(intent);
    }

    /**
     * 打开或关闭adb
     */
    public void enableADB(boolean enable) {
        // Relies on the DpvrSecurityManager instance created in the constructor. Both toggles only
        // forward the flag to that instance.
        DpvrSecurityManager.getInstance().enableADB(enable);
    }

    /**
     * The parameter is a boxed Boolean and is passed on as is, so null handling depends on
     * DpvrSecurityManager.enableInstallApk.
     */
    public void enableInstallAPK(Boolean enable) {
        DpvrSecurityManager.getInstance().enableInstallApk(enable);
    }

    /**
     * Stores "24" or "12" in the System table's TIME_12_24 setting; true selects the 24-hour
     * clock. The success flag from putString is ignored.
     */
    public void setTime24(boolean is24) {
        ContentResolver cr = mContext.getContentResolver();
        String value = is24 ? "24" : "12";
        android.provider.Settings.System.putString(cr, android.provider.Settings.System.TIME_12_24, value);
    }
}
