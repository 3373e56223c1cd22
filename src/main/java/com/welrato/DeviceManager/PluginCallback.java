/*
 * Groups the callback interfaces that other code implements to receive events: home-key double
 * clicks, update availability, battery level, media player state, package install and uninstall
 * results, Bluetooth state and Wi-Fi state.
 */
package com.welrato.DeviceManager;

public class PluginCallback {
    public interface KeyCodeEvent {
        void OnDoubleClickHomeKey();
    }
    public interface FotaUpdateCallback{
        /**
         * FotaUpdateReceiver calls this with true when an update-ready broadcast arrives.
         */
        void OnQueryUpdate(boolean isUpdating);
    }
    public interface BatteryCallback{
        void OnBatteryLevel(int level,int status);
    }
    public interface MediaPlayerCallback{
        void OnMediaPlayerState(String status,String errmsg);
    }
    public interface PackageUninstallCallback{
        void OnSuccess(String packageName);
        void OnError(String pkg, int err);
    }
    public interface PackageInstallCallback{
	    void OnSuccess(String pkgName, String apkPath);
        void OnError(String pkgName, int err);
    }
    public interface BluetoothCallback{
        void OnBtLocalStateCallback(int state);
        void OnBtLocalScanCallback(boolean start,String scanResult);
        void OnBtDeviceConnectionStateCallback(String name,String mac,int preState,int state);
        void OnBtDeviceBondCallback(String name,String mac,int bondstate);
    }
    public interface WifiCallback{
        void onRssi(String mac,int rssi);
        void onWifiStateChange(int state);
        void onNetworkStateChange(String name,String mac,int state);
    }
}
