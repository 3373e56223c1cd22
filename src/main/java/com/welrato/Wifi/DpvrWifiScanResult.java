/*
 * Serializable copy of a Wi-Fi scan result's fields that can also report which band its frequency
 * lies in. Both band checks build a temporary android.net.wifi.ScanResult, copy this object's
 * frequency into it, and invoke ScanResult's own non-public check by reflection. The band limits
 * therefore come from the platform's code rather than from this class.
 */
package com.welrato.Wifi;

import android.net.wifi.ScanResult;
import android.util.Log;

import java.io.Serializable;
import java.lang.reflect.Method;

public class DpvrWifiScanResult implements Serializable  {
    public String SSID;
    public String BSSID;
    public String capabilities;
    public int level;
    public long timestamp;
    public int frequency;

    /**
     * Calls the non-public ScanResult method by reflection on a ScanResult given this result's
     * frequency, and setAccessible lets it be invoked. Any failure, such as the method being
     * absent, returns false.
     */
    public boolean is24GHz()
    {
        try{
            Class<?> scanResCls = ScanResult.class;
            // newInstance needs an accessible no-argument ScanResult constructor; if there is
            // none, the exception is caught below and false is returned.
            Object scanResObj = scanResCls.newInstance();
            scanResCls.getField("frequency").setInt(scanResObj, frequency);
            Method method = scanResCls.getDeclaredMethod("is24GHz");
            method.setAccessible(true);
            boolean retVal= (boolean) method.invoke(scanResObj);
            Log.d("DpvrWifiScanResult", "is24GHz" + retVal);
            return retVal;
        }catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Takes the same reflective path as is24GHz, using ScanResult's is5GHz. A false result can
     * mean either that the frequency is outside that band or that the reflective call failed.
     */
    public boolean is5GHz()
    {
        try{
            Class<?> scanResCls = ScanResult.class;
            Object scanResObj = scanResCls.newInstance();
            scanResCls.getField("frequency").setInt(scanResObj, frequency);
            Method method = scanResCls.getDeclaredMethod("is5GHz");
            method.setAccessible(true);
            boolean retVal= (boolean) method.invoke(scanResObj);
            Log.d("DpvrWifiScanResult", "is5GHz" + retVal);
            return retVal;
        }catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }
}
