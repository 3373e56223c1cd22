/*
 * Opens Android system settings screens and writes global settings values. Each instance method
 * builds an Intent for one Settings action and starts it from the caller's Context. Two of them
 * also carry a package: URI that names an app. When no activity on the device handles the action,
 * the ActivityNotFoundException is printed and the call returns normally. The two static put
 * methods write key/value pairs into Settings.Global through the Context's ContentResolver. No
 * method keeps state between calls, so they can be called in any order.
 */
package com.welrato.DeviceManager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class DpvrSettingsManager {

    private static final String TAG = "DpvrManager_settings";
    /**
     * Created lazily by Instance on its first call and null until then.
     */
    private static DpvrSettingsManager dpvrSettings = null;

    /**
     * Returns the shared instance, creating it on the first call; later calls return that same
     * object.
     */
    public static DpvrSettingsManager Instance(){
        if (dpvrSettings == null){
            dpvrSettings = new DpvrSettingsManager();
        }
        return dpvrSettings;
    }

    /**
     * The action used is the add-account action, so the screen shown is the flow for adding an
     * account. Only ActivityNotFoundException is caught; any other exception from startActivity
     * reaches the caller.
     */
    public void openAccountSettings(Context context){
        try {
            Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
            context.startActivity(intent);
        }catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    public void openAirplaneModeSettings(Context context){
        try {
            Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
            context.startActivity(intent);
        }catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    public void openApnSettings(Context context){
        try {
            Intent intent = new Intent(Settings.ACTION_APN_SETTINGS);
            context.startActivity(intent);
        }catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    /**
     * Targets one app's detail screen. The package name is appended to the package: scheme and
     * carried as the Intent's data, so pkgname com.example.app gives the URI
     * package:com.example.app.
     */
    public void openApplicationDetail(Context context, String pkgname){
        try
        {
            Uri packageURI = Uri.parse("package:"+pkgname);
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {  e.printStackTrace(); }
    }
    public void openDevelopmentSettings(Context context){
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
            context.startActivity(intent);
        }catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    public void openApplicationsSettings(Context context){
        try {
            // ACTION_APPLICATION_SETTINGS opens the general applications screen; the screen for a
            // single app is opened by openApplicationDetail instead.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
            context.startActivity(intent);
        }catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    public void openBatterySaverSettings(Context context){
        try {
            Intent intent = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
            context.startActivity(intent);
        }catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    public void openBluetoothSettings(Context context){
        try {
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            context.startActivity(intent);
        }catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    public void openDataRoamingSettings(Context context){
        try {
            Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
            context.startActivity(intent);
        }catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    public void openDateSettings(Context context){
        try {
            Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
            context.startActivity(intent);
        }catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    public void openDisplaySettings(Context context){
        try {
            Intent intent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
            context.startActivity(intent);
        }catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    public void openDeviceInfoSettings(Context context){
        try {
            Intent intent = new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS);
            context.startActivity(intent);
        }catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    public void openInternalStorageSettings(Context context){
        try {
            Intent intent = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
            context.startActivity(intent);
        }catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    public void openLocaleSettings(Context context){
        try {
            Intent intent = new Intent(Settings.ACTION_LOCALE_SETTINGS);
            context.startActivity(intent);
        }catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    public void openLocationSourceSettings(Context context){
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            context.startActivity(intent);
        }catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    /**
     * Uses the all-applications action, which is a different action from the manage-applications
     * action used by openManageAllInstalledAppsSettings below.
     */
    public void openManageAllAppsSettings(Context context){
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS);
            context.startActivity(intent);
        }catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    public void openManageAllInstalledAppsSettings(Context context){
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            context.startActivity(intent);
        }catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    public void openManageDefaultAppsSettings(Context context){
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
            context.startActivity(intent);
        }catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like openApplicationDetail, this carries a package: URI built from pkgname. Here it goes
     * with the manage-write-settings action, the screen where the user can let that app modify
     * system settings.
     */
    public void openManageWriteSettings(Context context, String pkgname){
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,Uri.parse("package:" + pkgname));
            context.startActivity(intent);
        }catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    public void openNetworkOperatorSettings(Context context){
        try {
            Intent intent = new Intent(Settings.ACTION_NETWORK_OPERATOR_SETTINGS);
            context.startActivity(intent);
        }catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    public void openNightDisplaySettings(Context context){
        try {
            // The action is written as a literal string rather than a Settings constant. On a
            // device with no activity for it, the call ends in the caught
            // ActivityNotFoundException.
            Intent intent = new Intent("android.settings.NIGHT_DISPLAY_SETTINGS");
            context.startActivity(intent);
        }catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    public void openSecuritySettings(Context context){
        try {
            Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
            context.startActivity(intent);
        }catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    public void openSystemSettings(Context context){
        try {
            // ACTION_SETTINGS opens the top-level Settings screen rather than one sub-page.
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            context.startActivity(intent);
        }catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    public void openRegulatoryInfoSettings(Context context){
        try {
            Intent intent = new Intent(Settings.ACTION_SHOW_REGULATORY_INFO);
            context.startActivity(intent);
        }catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    public void openSoundSettings(Context context){
        try {
            Intent intent = new Intent(Settings.ACTION_SOUND_SETTINGS);
            context.startActivity(intent);
        }catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    public void openVPNSettings(Context context){
        try {
            Intent intent = new Intent(Settings.ACTION_VPN_SETTINGS);
            context.startActivity(intent);
        }catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    public void openWebviewSettings(Context context){
        try {
            Intent intent = new Intent(Settings.ACTION_WEBVIEW_SETTINGS);
            context.startActivity(intent);
        }catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    /**
     * Like every open method here, this returns nothing to the caller, so a failure to open shows
     * only as the printed stack trace.
     */
    public void openWifiSettings(Context context){
        try {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            context.startActivity(intent);
        }catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, unlike the open methods, so it needs no instance, and a null context makes it do
     * nothing. Writing to Settings.Global requires the WRITE_SECURE_SETTINGS permission. When the
     * write throws, for example a SecurityException without that permission, the exception is
     * printed and the method returns, so the caller is not told whether the value was stored.
     */
    public static void putSettingGlobalString(Context context,String key,String value) {
        if(context != null) {
            try {
                Settings.Global.putString(context.getContentResolver(), key, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Follows the same path as putSettingGlobalString but takes an int. Settings.Global stores it
     * as text, so 5 is stored as the string 5 and can be read back with either getInt or
     * getString.
     */
    public static void putSettingGlobalInt(Context context,String key,int value) {
        if(context != null) {
            try {
                Settings.Global.putInt(context.getContentResolver(), key, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
