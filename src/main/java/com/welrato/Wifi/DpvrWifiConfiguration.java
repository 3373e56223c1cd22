/*
 * Serializable holder for Wi-Fi network configuration fields; it has only public fields and no
 * behavior.
 */
package com.welrato.Wifi;

import java.io.Serializable;

public class DpvrWifiConfiguration implements Serializable {
    public String SSID;
    public String BSSID;
    public int    networkId;
    public String preSharedKey;
    public boolean hiddenSSID;
    public int    status;
    public String wepKeys[];
}
