/*
 * Serializable scan record the receiver fills for each found device.
 */
package com.welrato.Bluetooth;

import java.io.Serializable;

public class DpvrBluetoothScanResult implements Serializable
{
    public String name;
    public String address;
    public int DeviceClass;
    public int rssi;
}
