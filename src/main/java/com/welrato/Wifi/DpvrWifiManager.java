/*
 * Lets callers manage the device's Wi-Fi through one shared instance: switching the radio,
 * scanning, listing saved networks, and saving and joining a network by security type, with an
 * optional static IPv4 address. Scan results and saved networks come back as JSON strings built by
 * fastjson. A single broadcast receiver, registered once by registerWifiReceiver and dropped by
 * unRegisterConnectionChangeReceiver, passes each system event to the callback list in the order
 * the callbacks were added, on the thread of the handler made in the constructor. Connecting
 * builds a WifiConfiguration, may set static addressing on it by reflection, and then adds and
 * enables it.
 */
package com.welrato.Wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.welrato.DeviceManager.PluginCallback;
import com.welrato.Utils.LogUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps WifiManager and ConnectivityManager, and passes the system's Wi-Fi state, network state
 * and RSSI broadcasts on to every registered callback. SSIDs are given without the quotes Android
 * puts around them.
 */
public class DpvrWifiManager {

    private final static String TAG = "DpvrManager_Wifi:";

    /**
     * Security types that connectWifi and connectStaticIpWifi take.
     */
    public final static int WIFI_TYPE_OPEN = 1;
    public final static int WIFI_TYPE_WEP = 2;
    public final static int WIFI_TYPE_WPA = 3;

    /**
     * Holds the instance getInstance hands out; the public constructor can still make others, each
     * with its own receiver state and callback list.
     */
    private static DpvrWifiManager wifiManager = null;
    /**
     * Set by the first registration and cleared on unregister; it also tells
     * unRegisterConnectionChangeReceiver whether there is anything to remove.
     */
    private WifiReceiver wifiReceiver;
    /**
     * Read by the receiver on every broadcast; callbacks keep the order they were added in and are
     * only removed all at once, by unregistering.
     */
    private List<PluginCallback.WifiCallback> callbackList = new ArrayList<>();
    /**
     * Keeps the receiver from being registered twice, while later callers can still add their
     * callbacks.
     */
    private boolean isRegistered = false;

    /**
     * Lazily created singleton. Its WifiManager comes from the context of the first call, and later
     * contexts are ignored.
     */
    public static DpvrWifiManager getInstance(Context context) {
        if (null == wifiManager) {
            wifiManager = new DpvrWifiManager(context);
        }
        return wifiManager;
    }

    /**
     * The context the receiver was registered on; unregistering has to use that same context, so
     * it is kept here rather than taken as an argument.
     */
    private Context receiverContext;
    private WifiManager mWifiManager;
    private Handler mHandler;

    public DpvrWifiManager(Context ctx) {
        // The service is taken from the application context, so that it doesn't hold on to the
        // caller's context, such as an activity.
        mWifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Broadcasts go to the handler built here, so callbacks run on the constructing thread if
        // it has a looper, and on the main thread otherwise.
        Looper looper = Looper.myLooper();
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        mHandler = new Handler(looper);
    }

    /**
     * Whether the active network is connected.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null and so false; a network that is still connecting also
        // counts as false.
        return info != null && info.isConnected();
    }

    /**
     * 0 to 4, 4 the strongest, from the connection's RSSI.
     */
    public int getWifiStrength(Context context) {
        // calculateSignalLevel spreads the RSSI over 5 levels, so the result always lies between 0
        // and 4.
        return WifiManager.calculateSignalLevel(mWifiManager.getConnectionInfo().getRssi(), 5);
    }

    public String getMacAddress() {
        return mWifiManager.getConnectionInfo().getMacAddress();
    }

    /**
     * A non-null callback is added on every call. Only the first call registers the receiver, on
     * the context given then.
     */
    public void registerWifiReceiver(Context context, PluginCallback.WifiCallback callback) {
        // The callback is added before the registered check, so callers after the first still get
        // events through the one receiver; null is skipped, so the dispatch loops never call
        // through a null entry.
        if (null != callback) {
            callbackList.add(callback);
        }
        if (isRegistered) return;

        wifiReceiver = new WifiReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        // With a null permission, nothing is asked of the sender; mHandler decides which thread
        // onReceive runs on.
        context.registerReceiver(wifiReceiver, filter, null, mHandler);
        // These are set only after registerReceiver returns, so a registration that throws leaves
        // isRegistered false and the next call tries again.
        receiverContext = context;
        isRegistered = true;
    }

    /**
     * The flag is reset and callbacks are dropped even if unregistering throws, so the next
     * registerWifiReceiver registers again.
     */
    public void unRegisterConnectionChangeReceiver() {
        try {
            if (null != wifiReceiver) {
                // Unregistering a receiver that the context doesn't hold throws
                // IllegalArgumentException, which the catch absorbs.
                receiverContext.unregisterReceiver(wifiReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            wifiReceiver = null;
            isRegistered = false;
            callbackList.clear();
        }
    }

    class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A switch on a null string throws NullPointerException, so an intent with no action
            // is dropped here, before the switch.
            if (null == intent || TextUtils.isEmpty(intent.getAction())) {
                return;
            }
            Log("action:" + intent.getAction());

            switch (intent.getAction()) {
                case WifiManager.WIFI_STATE_CHANGED_ACTION:
                    // The raw WifiManager WIFI_STATE_* value is passed on, or WIFI_STATE_UNKNOWN
                    // when the extra is missing.
                    int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                    for (int i = 0; i < callbackList.size(); i++) {
                        callbackList.get(i).onWifiStateChange(wifiState);
                    }
                    break;
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    // Callbacks get the state's position in NetworkInfo.State: CONNECTED gives 1,
                    // and UNKNOWN, also used when the intent carries no NetworkInfo, gives 5, so
                    // listeners decode the value by that enum's order.
                    NetworkInfo.State state = info == null ? NetworkInfo.State.UNKNOWN : info.getState();
                    // getStringExtra gives null when the intent carries no BSSID, and that null
                    // reaches the callbacks unchanged.
                    String bssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);
                    // The SSID comes from the current connection at the moment the broadcast is
                    // handled, not from the intent, and is passed without its quotes.
                    String ssid = getConnectedWifiSSID(context);
                    for (int i = 0; i < callbackList.size(); i++) {
                        callbackList.get(i).onNetworkStateChange(ssid, bssid, state.ordinal());
                    }
                    break;
                case WifiManager.RSSI_CHANGED_ACTION:
                    WifiInfo connection = mWifiManager.getConnectionInfo();
                    // The intent's new RSSI is used, and the current connection's RSSI is the
                    // default when that extra is absent; the BSSID sent with it always comes from
                    // the current connection.
                    int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, connection.getRssi());
                    String mac = connection.getBSSID();
                    for (int i = 0; i < callbackList.size(); i++) {
                        callbackList.get(i).onRssi(mac, rssi);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Goes through LogUtil, so these messages appear only while debugging is switched on.
     */
    private void Log(String msg) {
        LogUtil.i(TAG, msg);
    }

    public boolean setWifiEnabled(boolean enabled) {
        Log("setWifiEnabled : " + enabled);
        // The result tells whether WifiManager accepted the request, not whether the radio has
        // reached the new state; WIFI_STATE_CHANGED_ACTION reports that later.
        return mWifiManager.setWifiEnabled(enabled);
    }

    /**
     * One of WifiManager's WIFI_STATE_* values.
     */
    public int getWifiState() {
        return mWifiManager.getWifiState();
    }

    public boolean isWifiEnabled() {
        return mWifiManager.isWifiEnabled();
    }

    /**
     * The saved networks as a JSON array of DpvrWifiConfiguration.
     */
    public String getConfiguredWifi() {
        List<DpvrWifiConfiguration> configurations = new ArrayList<>();
        List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();
        // When WifiManager returns no list, the result stays empty and serializes to an empty JSON
        // array.
        if (null != configuredNetworks) {
            for (WifiConfiguration config : configuredNetworks) {
                DpvrWifiConfiguration configuration = new DpvrWifiConfiguration();
                // Only the SSID is unquoted; the other fields, key fields included, are copied as
                // WifiManager returns them.
                configuration.SSID = unquote(config.SSID);
                configuration.BSSID = config.BSSID;
                configuration.networkId = config.networkId;
                configuration.preSharedKey = config.preSharedKey;
                configuration.hiddenSSID = config.hiddenSSID;
                configuration.status = config.status;
                configuration.wepKeys = config.wepKeys;
                configurations.add(configuration);
            }
        }
        return JSON.toJSONString(configurations);
    }

    public String getConnectedWifiSSID(Context context) {
        // Without a connection, Android reports a placeholder name that has no quotes, and unquote
        // returns it unchanged.
        return unquote(mWifiManager.getConnectionInfo().getSSID());
    }

    public boolean startScan() {
        // This only asks for a scan, and false means the request was refused; the results are read
        // later through getScanResults.
        return mWifiManager.startScan();
    }

    /**
     * The last scan's results as a JSON array of DpvrWifiScanResult.
     */
    public String getScanResults() {
        List<DpvrWifiScanResult> results = new ArrayList<>();
        List<ScanResult> scanResults = mWifiManager.getScanResults();
        if (null != scanResults) {
            for (ScanResult scanResult : scanResults) {
                DpvrWifiScanResult result = new DpvrWifiScanResult();
                // Scan SSIDs are normally bare; unquote strips only a pair of quotes at both ends,
                // so bare names pass through unchanged.
                result.SSID = unquote(scanResult.SSID);
                result.BSSID = scanResult.BSSID;
                result.capabilities = scanResult.capabilities;
                result.level = scanResult.level;
                result.timestamp = scanResult.timestamp;
                result.frequency = scanResult.frequency;
                results.add(result);
            }
        }
        return JSON.toJSONString(results);
    }

    /**
     * Saves the network and connects to it.
     *
     * @param Type WIFI_TYPE_OPEN (1), WIFI_TYPE_WEP (2) or WIFI_TYPE_WPA (3, WPA/WPA2 personal)
     * @return false for an empty SSID, another Type, or a network that WifiManager refuses
     */
    public boolean connectWifi(String SSID, String Password, int Type) {
        WifiConfiguration config = createWifiConfig(SSID, Password, Type);
        // A null config, from an empty SSID or an unknown Type, returns false before anything is
        // added to WifiManager.
        return config != null && connect(config);
    }

    /**
     * Like connectWifi, with the static address ipAddress/ipLength, gateway gate and DNS server
     * dns, each a numeric IPv4 address. A malformed address returns false.
     */
    public boolean connectStaticIpWifi(String SSID, String Password, int Type, int ipLength, String ipAddress, String gate, String dns) {
        WifiConfiguration config = createWifiConfig(SSID, Password, Type);
        // The static address is set before connect, so that addNetwork saves it with the network;
        // when setStaticIp fails, the && stops and no network is added.
        return config != null && setStaticIp(config, ipLength, ipAddress, gate, dns) && connect(config);
    }

    public boolean disconnectWifi() {
        return mWifiManager.disconnect();
    }

    /**
     * Removes every saved network with this SSID.
     */
    public void removeWifiBySsid(String Ssid) {
        List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();
        if (null == configuredNetworks) return;
        for (WifiConfiguration config : configuredNetworks) {
            // Each saved SSID is unquoted before the comparison, so callers pass the bare name;
            // TextUtils.equals also lets a null Ssid match a saved null SSID.
            if (TextUtils.equals(Ssid, unquote(config.SSID))) {
                Log("remove wifi:" + Ssid);
                mWifiManager.removeNetwork(config.networkId);
            }
        }
    }

    private WifiConfiguration createWifiConfig(String SSID, String Password, int Type) {
        if (TextUtils.isEmpty(SSID)) {
            return null;
        }
        WifiConfiguration config = new WifiConfiguration();
        // Android keeps a text SSID inside double quotes, so Home is stored as "Home", and unquote
        // strips the quotes again when it is read back.
        config.SSID = "\"" + SSID + "\"";
        switch (Type) {
            case WIFI_TYPE_OPEN:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            case WIFI_TYPE_WEP:
                // The quoted password goes into key slot 0, the slot wepTxKeyIndex selects, and
                // both open and shared-key authentication are allowed.
                config.wepKeys[0] = "\"" + Password + "\"";
                config.wepTxKeyIndex = 0;
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                break;
            case WIFI_TYPE_WPA:
                // A quoted preSharedKey marks the password as a text passphrase under WPA_PSK key
                // management.
                config.preSharedKey = "\"" + Password + "\"";
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                break;
            // Any other Type yields null, which connectWifi and connectStaticIpWifi turn into
            // false.
            default:
                Log("unknown wifi type: " + Type);
                return null;
        }
        return config;
    }

    private boolean connect(WifiConfiguration config) {
        // addNetwork returns -1 when it refuses the configuration, and the && keeps enableNetwork
        // from being called with that id; the true argument asks to connect to this network while
        // the others are disabled.
        int networkId = mWifiManager.addNetwork(config);
        Log("connect wifi:" + config.SSID + " networkId = " + networkId);
        return networkId != -1 && mWifiManager.enableNetwork(networkId, true);
    }

    /**
     * The static-IP members of WifiConfiguration are hidden, so they are reached through
     * reflection. Returns false when an address is malformed or a member is missing.
     */
    private boolean setStaticIp(WifiConfiguration config, int ipLength, String ipAddress, String gate, String dns) {
        try {
            Object linkAddress = Class.forName("android.net.LinkAddress")
                    .getConstructor(InetAddress.class, int.class).newInstance(parseIpv4(ipAddress), ipLength);
            Class<?> staticCls = Class.forName("android.net.StaticIpConfiguration");
            Object staticConfig = staticCls.newInstance();
            staticCls.getField("ipAddress").set(staticConfig, linkAddress);
            // The gateway and the single DNS server are parsed the same way; the DNS server is
            // added to the list that the new object returns for dnsServers, not assigned.
            staticCls.getField("gateway").set(staticConfig, parseIpv4(gate));
            ((List<InetAddress>) staticCls.getField("dnsServers").get(staticConfig)).add(parseIpv4(dns));

            // IpAssignment is looked up by name and set to STATIC before the static configuration
            // is attached.
            Class<? extends Enum> assignCls = (Class<? extends Enum>) Class.forName("android.net.IpConfiguration$IpAssignment");
            WifiConfiguration.class.getMethod("setIpAssignment", assignCls).invoke(config, Enum.valueOf(assignCls, "STATIC"));
            WifiConfiguration.class.getMethod("setStaticIpConfiguration", staticCls).invoke(config, staticConfig);
            return true;
        } catch (Exception e) {
            // Every failure ends here and becomes false, whether a hidden class or method is
            // missing or parseIpv4 rejects an address.
            LogUtil.e(TAG, "static ip: " + e);
        }
        return false;
    }

    /**
     * Parses a dotted IPv4 address as numbers, with no DNS look-up.
     */
    private static InetAddress parseIpv4(String address) throws Exception {
        // The -1 limit keeps trailing empty parts, so 10.0.0.1. splits into five parts and is
        // rejected, where a plain split would drop the empty part and accept it.
        String[] parts = address.split("\\.", -1);
        byte[] bytes = new byte[4];
        if (parts.length != bytes.length) {
            throw new IllegalArgumentException("malformed address: " + address);
        }
        for (int i = 0; i < bytes.length; i++) {
            // A non-numeric or empty part makes parseInt throw NumberFormatException, and a null
            // address throws on split; setStaticIp catches both.
            int value = Integer.parseInt(parts[i]);
            if (value < 0 || value > 255) {
                throw new IllegalArgumentException("malformed address: " + address);
            }
            // Values above 127 wrap to negative bytes, so 200 becomes -56, which getByAddress
            // reads back as 200.
            bytes[i] = (byte) value;
        }
        // getByAddress only wraps the four bytes, so no name look-up takes place.
        return InetAddress.getByAddress(bytes);
    }

    private static String unquote(String ssid) {
        // The length check keeps a lone quote character from being cut, which would call
        // substring(1, 0) and throw; null is returned as null.
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
