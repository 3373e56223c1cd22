/*
 * Serializable record of a bonded or connected device, filled and sent as JSON by the manager.
 */
package com.welrato.Bluetooth;

import java.io.Serializable;

public class DpvrBluetoothBondDevice implements Serializable
{
    public String name;
    public String address;
    public int type;
}
