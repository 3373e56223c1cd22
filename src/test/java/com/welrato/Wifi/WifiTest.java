/*
 * Checks Wi-Fi radio state, link details, scan and saved-network listings as JSON, WPA, WEP and
 * static-IP connections, refused inputs, and the Wi-Fi broadcast callbacks, all against
 * Robolectric's shadow WifiManager and ConnectivityManager. connectedTo sets the shadow's current
 * connection, and lastEnabled reads back the configuration most recently enabled, so tests can see
 * what a connect call saved.
 */
package com.welrato.Wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.IpConfiguration;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.welrato.DeviceManager.PluginCallback;
import com.welrato.DeviceManagerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiTest extends DeviceManagerTestBase {
    /**
     * One BSSID is shared by the scan result, the connection info and the broadcasts, so the
     * events can be matched against it.
     */
    private static final String BSSID = "02:00:00:00:00:0a";

    private WifiManager wifi() {
        return (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private void connectedTo(String ssid, int rssi) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(BSSID);
        shadowOf(info).setRssi(rssi);
        shadowOf(info).setMacAddress("02:00:00:00:00:01");
        shadowOf(wifi()).setConnectionInfo(info);
    }

    private WifiConfiguration lastEnabled() {
        // getLastEnabledNetwork pairs the enabled network id with a flag; the id is looked up
        // among the saved configurations.
        return shadowOf(wifi()).getWifiConfiguration(shadowOf(wifi()).getLastEnabledNetwork().first);
    }

    @Test
    public void radioAndLink() {
        // Turning the radio off is reported as success and shows in both the enabled flag and the
        // state.
        assertTrue(manager.setWifiEnabled(false));
        assertFalse(manager.isWifiEnabled());
        assertEquals(WifiManager.WIFI_STATE_DISABLED, manager.getWifiState());

        connectedTo("Home", -55);
        // A signal of -55 dBm is expected to map to strength 4.
        assertEquals(4, manager.getWifiStrength());
        assertEquals("02:00:00:00:00:01", manager.getMacAddress());

        // Robolectric starts with an active network; clearing it must make the network
        // unavailable.
        assertTrue(manager.isNetworkAvailable());
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(manager.isNetworkAvailable());
    }

    @Test
    public void networksAreListedWithoutQuotes() {
        ScanResult scan = new ScanResult();
        scan.SSID = "Cafe";
        scan.BSSID = BSSID;
        scan.capabilities = "[WPA2-PSK-CCMP]";
        scan.level = -60;
        scan.frequency = 2412;
        shadowOf(wifi()).setScanResults(List.of(scan));
        // startScan must succeed, and getScanResults turns the shadow's results into a JSON array.
        assertTrue(manager.startScan());
        JSONObject found = JSON.parseArray(manager.getScanResults()).getJSONObject(0);
        assertEquals("Cafe", found.getString("SSID"));
        assertEquals(-60, found.getIntValue("level"));
        DpvrWifiScanResult band = found.toJavaObject(DpvrWifiScanResult.class);
        // 2412 MHz lies in the 2.4 GHz band; after changing the frequency to 5180 MHz the same
        // object reports 5 GHz.
        assertTrue(band.is24GHz());
        assertFalse(band.is5GHz());
        band.frequency = 5180;
        assertTrue(band.is5GHz());

        manager.connectWifi("Home", "secret", DpvrWifiManager.WIFI_TYPE_WPA);
        JSONObject saved = JSON.parseArray(manager.getConfiguredWifi()).getJSONObject(0);
        assertEquals("Home", saved.getString("SSID"));
        // The listing shows the SSID without quotes, while the passphrase keeps the quotes
        // WifiConfiguration needs for a text key.
        assertEquals("\"secret\"", saved.getString("preSharedKey"));

        connectedTo("Home", -70);
        assertEquals("Home", manager.getConnectedWifiSSID());
    }

    @Test
    public void connectSavesEnablesAndRemoves() throws Exception {
        assertTrue(manager.connectWifi("Home", "secret", DpvrWifiManager.WIFI_TYPE_WPA));
        // The enabled configuration itself keeps Android's quoted SSID form.
        assertEquals("\"Home\"", lastEnabled().SSID);
        assertTrue(lastEnabled().allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));

        // Static IP with a 24-bit prefix, address, gateway and one DNS server; the WEP key is
        // stored quoted in slot 0.
        assertTrue(manager.connectStaticIpWifi("Lab", "wep-key", DpvrWifiManager.WIFI_TYPE_WEP,
                24, "192.0.2.10", "192.0.2.1", "192.0.2.53"));
        WifiConfiguration lab = lastEnabled();
        assertEquals("\"wep-key\"", lab.wepKeys[0]);
        assertEquals(IpConfiguration.IpAssignment.STATIC, lab.getIpAssignment());
        // The address is printed with its prefix length, as address/prefix.
        assertEquals("192.0.2.10/24", lab.getStaticIpConfiguration().ipAddress.toString());
        assertEquals("192.0.2.1", lab.getStaticIpConfiguration().gateway.getHostAddress());
        assertEquals("192.0.2.53", lab.getStaticIpConfiguration().dnsServers.get(0).getHostAddress());

        // Disconnecting leaves saved networks in place; only the removal by SSID drops "Home".
        manager.disconnectWifi();
        manager.removeWifiBySsid("Home");
        assertEquals(List.of("Lab"), savedSsids());
    }

    @Test
    public void refusalsSaveNothingAndUnknownSsidRemovesNothing() {
        // An empty SSID, the unknown type 9, a three-part address and a gateway part of 300 are
        // all refused, and none of them saves anything.
        assertFalse(manager.connectWifi("", "secret", DpvrWifiManager.WIFI_TYPE_WPA));
        assertFalse(manager.connectWifi("Home", "secret", 9));
        assertFalse(manager.connectStaticIpWifi("Lab", "", DpvrWifiManager.WIFI_TYPE_OPEN,
                24, "192.0.2", "192.0.2.1", "192.0.2.53"));
        assertFalse(manager.connectStaticIpWifi("Lab", "", DpvrWifiManager.WIFI_TYPE_OPEN,
                24, "192.0.2.10", "192.0.2.300", "192.0.2.53"));
        assertEquals("[]", manager.getConfiguredWifi());

        // An open network with a null password is saved, while removing an SSID that is not saved
        // leaves the list unchanged.
        manager.connectWifi("Home", null, DpvrWifiManager.WIFI_TYPE_OPEN);
        manager.removeWifiBySsid("Other");
        assertEquals(List.of("Home"), savedSsids());
    }

    private List<String> savedSsids() {
        List<String> ssids = new ArrayList<>();
        // SSIDs are collected in the order the listing gives them.
        for (Object saved : JSON.parseArray(manager.getConfiguredWifi())) {
            ssids.add(((JSONObject) saved).getString("SSID"));
        }
        return ssids;
    }

    @Test
    public void eventsReachCallbacksUntilUnregistered() {
        List<String> events = new ArrayList<>();
        PluginCallback.WifiCallback callback = new PluginCallback.WifiCallback() {
            public void onRssi(String mac, int rssi) { events.add("rssi " + mac + " " + rssi); }
            public void onWifiStateChange(int state) { events.add("state " + state); }
            public void onNetworkStateChange(String name, String mac, int state) {
                events.add("network " + name + " " + mac + " " + state);
            }
        };
        // The connection is set before registering, so the network event can report the current
        // SSID, "Home".
        connectedTo("Home", -60);
        manager.registerWifiReceiver(callback);
        Intent stateChanged = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED);
        play(stateChanged);
        play(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_BSSID, BSSID)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
        play(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -70));
        // State 3 is WIFI_STATE_ENABLED; the connected wifi network is reported as Home, the BSSID
        // and state 1, and the RSSI event carries the BSSID with the new level.
        assertEquals(List.of("state 3", "network Home " + BSSID + " 1", "rssi " + BSSID + " -70"), events);

        // After unregistering, a replayed broadcast adds no event; registering the same callback
        // again resumes delivery.
        manager.unRegisterConnectionChangeReceiver();
        play(stateChanged);
        assertEquals(3, events.size());
        manager.registerWifiReceiver(callback);
        play(stateChanged);
        assertEquals(4, events.size());
    }
}
