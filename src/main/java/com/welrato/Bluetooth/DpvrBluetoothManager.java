/*
 * Wraps the default Bluetooth adapter in a shared instance that turns adapter queries and actions
 * into booleans, ints and JSON strings, and passes system Bluetooth broadcasts on to every
 * registered PluginCallback.BluetoothCallback. The constructor asks for the A2DP and HID host
 * profile proxies. When a proxy connects, its already connected devices seed connectedDeviceList,
 * and the broadcast receiver then keeps that list current as connection states change. The
 * receiver runs on mHandler's looper once registerBluetoothReceiver has been called, and
 * unregisterReceiver drops both the receiver and all callbacks. For a device that is already
 * bonded or bonding, connectBluetoothDevice removes the bond and relies on the receiver to bond it
 * again when BOND_NONE arrives.
 */
package com.welrato.Bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.welrato.DeviceManager.PluginCallback;
import com.welrato.Utils.LogUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DpvrBluetoothManager {

    private final static String TAG = "DpvrManager_Bluetooth:";

    /**
     * Set lazily by getInstance. The constructor is public, so other instances can still be
     * created directly.
     */
    private static DpvrBluetoothManager bluetoothManager = null;
    private BluetoothReceiver bluetoothReceiver;
    /**
     * Listeners told about every relayed event. Null is never added, and a callback added twice is
     * called twice.
     */
    private List<PluginCallback.BluetoothCallback> callbackList = new ArrayList<>();
    /**
     * Guards against registering the receiver twice; only unregisterReceiver clears it.
     */
    private boolean isRegistered = false;
    /**
     * Devices seen as connected. Profile proxies append their devices, and connection broadcasts
     * insert at index 0, so broadcast-added devices are ordered most recent first.
     */
    private List<BluetoothDevice> connectedDeviceList = new ArrayList<>();

    /**
     * Sent in place of a bond state through OnBtDeviceBondCallback when connectBluetoothDevice
     * refuses a device's class.
     */
    private int BLUETOOTH_NOT_SUPPORT = 13;

    /**
     * The device whose bond connectBluetoothDevice is removing, to be bonded again on BOND_NONE.
     */
    private String rebondAddress;

    /**
     * The first call builds the instance with that call's context, and later calls ignore their
     * context argument.
     */
    public static DpvrBluetoothManager getInstance(Context context) {
        if(null == bluetoothManager) {
            bluetoothManager = new DpvrBluetoothManager(context);
        }
        return bluetoothManager;
    }

    private BluetoothAdapter mBluetoothAdapter;
    private Context mContext;
    private BluetoothProfile.ServiceListener listener = new RemoteDeviceServiceListener();
    /**
     * Both profile requests report here, so this holds whichever proxy connected last.
     */
    private BluetoothProfile mProxy;

    /**
     * Delivers the broadcast receiver's onReceive on the looper chosen in the constructor.
     */
    private Handler mHandler;

    public DpvrBluetoothManager(Context ctx) {
        mContext = ctx;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (null != mBluetoothAdapter) {
            // Proxies arrive asynchronously through listener, so connectedDeviceList stays empty
            // until the first onServiceConnected.
            mBluetoothAdapter.getProfileProxy(mContext, listener, BluetoothProfile.A2DP);
            // 4 = HID host profile
            mBluetoothAdapter.getProfileProxy(mContext, listener, 4);
        }

        // Uses the calling thread's looper when it has one and the main looper otherwise, so
        // broadcasts arrive on that thread.
        Looper looper = Looper.myLooper();
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        mHandler = new Handler(looper);
    }

    /**
     * One listener serves both profile requests, so onServiceConnected runs once per profile and
     * each run adds that profile's connected devices.
     */
    private final class RemoteDeviceServiceListener implements BluetoothProfile.ServiceListener {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            mProxy = proxy;
            Log("onServiceConnected");
            List<BluetoothDevice> devices = proxy.getConnectedDevices();
            if (!devices.isEmpty()) {
                for (BluetoothDevice device : devices) {
                    Log("connectedDevice getName:" + device.getName() + ";connectedDevice getAddress:" + device.getAddress());

                    connectedDeviceList.add(device);

                    // No earlier state is known here, so each device already connected is reported
                    // with CONNECTED as both the previous and the current state. Only callbacks
                    // registered before the proxy connects hear this.
                    for (int i = 0; i < callbackList.size(); i++) {
                        callbackList.get(i).OnBtDeviceConnectionStateCallback(device.getName(), device.getAddress(), BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_CONNECTED);
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            // Clears every device, not only those of the profile that went away.
            connectedDeviceList.clear();
        }
    }

    /**
     * The callback is added even when the receiver is already registered, but only the first call
     * registers the receiver. Passing null, as connectBluetoothDevice does, just makes sure the
     * receiver is listening.
     */
    public void registerBluetoothReceiver(Context context, PluginCallback.BluetoothCallback bluetoothCallback) {
        if(null != bluetoothCallback) {
            callbackList.add(bluetoothCallback);
        }
        if (isRegistered) return;

        bluetoothReceiver = new BluetoothReceiver();
        IntentFilter filter=new IntentFilter();

        //蓝牙开启状态,过滤动作
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        //蓝牙连接状态
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);

        //开始查找设备,
        //结束查找的action
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        //查找设备到设备的action
        filter.addAction(BluetoothDevice.ACTION_FOUND);

        // Passing mHandler makes onReceive run on its looper, and the null permission accepts
        // these broadcasts from any sender.
        context.registerReceiver(bluetoothReceiver, filter, null, mHandler);
        isRegistered = true;
    }

    /**
     * A failure to unregister, for example a second call or a context different from the one that
     * registered, is printed and swallowed. The finally block still resets the flag and drops
     * every callback, so callers must register again to hear events.
     */
    public void unregisterReceiver(Context ctx) {
        try {
            if (null != bluetoothReceiver) {
                ctx.unregisterReceiver(bluetoothReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            isRegistered = false;

            callbackList.clear();
        }
    }

    /**
     * Reads the cached list rather than the adapter, and an empty list gives an empty array.
     */
    public String[] getConnectedDeviceNameList() {
        String[] str = {};

        if (connectedDeviceList.isEmpty()) return str;

        int size = connectedDeviceList.size();
        Log("connectedDeviceList size = " + size);
        String[] connectedDeviceNames = new String[size];

        for (int i = 0; i < size; i++) {
            connectedDeviceNames[i] = connectedDeviceList.get(i).getName();
        }
        return connectedDeviceNames;
    }

    class BluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action are ignored.
            if (null == intent || TextUtils.isEmpty(intent.getAction())) {
                return;
            }
            Log("action:" + intent.getAction());

            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                    Log("start discovery devices");
                    for (int i = 0; i < callbackList.size(); i++) {
                        // A null payload marks the start of a scan, while ACTION_FOUND below sends
                        // true together with each device's JSON.
                        callbackList.get(i).OnBtLocalScanCallback(true, null);
                    }
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    Log("finish discovery devices");

                    for (int i = 0; i < callbackList.size(); i++) {
                        callbackList.get(i).OnBtLocalScanCallback(false, null);
                    }

                    break;
                case BluetoothDevice.ACTION_FOUND:
                    Log("discovery ing devices");

                    BluetoothDevice scanDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // RSSI is 0 when the broadcast carries none.
                    short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
                    DpvrBluetoothScanResult sr = new DpvrBluetoothScanResult();
                    sr.name = scanDevice.getName();
                    sr.address = scanDevice.getAddress();
                    sr.DeviceClass = scanDevice.getBluetoothClass().getMajorDeviceClass();
                    sr.rssi = rssi;

                    Log("Scan Result:" + JSON.toJSONString(sr));
                    for (int i = 0; i < callbackList.size(); i++) {
                        callbackList.get(i).OnBtLocalScanCallback(true, JSON.toJSONString(sr));
                    }
                    break;
                case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:

                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Both states are -1 when the extra is missing.
                    int connectState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
                    int preConnectState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, -1);

                    Log("name:" + device.getName() + "preState:" + preConnectState + "currentState:" + connectState);

                    // Only CONNECTED and DISCONNECTED change the list; connecting and
                    // disconnecting states are only relayed to listeners.
                    switch (connectState) {
                        case BluetoothAdapter.STATE_CONNECTED:
                            Log("Bluetooth manager from android add bt:" + device.getName());
                            AddConnectedDevice(device);
                            break;
                        case BluetoothProfile.STATE_DISCONNECTED:
                            Log("Bluetooth manager from android remove bt:" + device.getName());
                            RemoveConnectedDevice(device);
                            break;
                    }

                    for (int i = 0; i < callbackList.size(); i++) {

                        callbackList.get(i).OnBtDeviceConnectionStateCallback(device.getName(),
                                device.getAddress(), preConnectState, connectState);
                    }
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    BluetoothDevice bondDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

                    Log(bondDevice.getName() + ";bond state:" + bondState);

                    // Only the device that connectBluetoothDevice is rebonding is bonded again.
                    // The address is cleared before createBond, so any later BOND_NONE for that
                    // device does not restart pairing.
                    if (bondState == BluetoothDevice.BOND_NONE && bondDevice.getAddress().equals(rebondAddress)) {
                        rebondAddress = null;
                        bondDevice.createBond();
                    }

                    // Listeners still receive the BOND_NONE of a rebonded device, followed by the
                    // bonding states of the new bond.
                    for (int i = 0; i < callbackList.size(); i++) {

                        callbackList.get(i).OnBtDeviceBondCallback(bondDevice.getName(),
                                bondDevice.getAddress(), bondState);

                    }
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // Adapter state is 0 when the extra is missing and is relayed unchanged.
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);

                    for (int i = 0; i < callbackList.size(); i++) {

                        callbackList.get(i).OnBtLocalStateCallback(blueState);

                    }
                    Log("bluetooth state is " + blueState);
                    break;
                default:
                    break;
            }
        }
    }

    private void Log(String msg) {
        LogUtil.i(TAG, msg);
    }

    /**
     * Returns true without acting when the adapter is already in the wanted state. Otherwise it
     * returns whether enable() or disable() started the change, which completes later and is
     * reported through ACTION_STATE_CHANGED.
     */
    public boolean setBluetoothEnabled(boolean enable) {
        Log("setBluetoothEnabled : " + enable);
        if (mBluetoothAdapter == null) {
            return false;
        }
        if (enable) {
            if (!mBluetoothAdapter.isEnabled()) {
                return mBluetoothAdapter.enable();
            }
            return true;
        } else {
            if (mBluetoothAdapter.isEnabled()) {
                return mBluetoothAdapter.disable();
            }
        }
        return true;
    }

    public boolean isBluetoothEnabled() {
        if (null != mBluetoothAdapter) {
            return mBluetoothAdapter.isEnabled();
        }
        return false;
    }

    /**
     * Reports STATE_OFF when there is no adapter, so callers need not check for null.
     */
    public int getBluetoothState() {
        if (mBluetoothAdapter == null) {
            return BluetoothAdapter.STATE_OFF;
        }
        return mBluetoothAdapter.getState();
    }

    public String getLocalName() {
        if (mBluetoothAdapter == null) {
            return null;
        }
        return mBluetoothAdapter.getName();
    }

    public boolean setLocalName(String name) {
        if (mBluetoothAdapter != null) {
            // Null and empty names are refused before they reach the adapter.
            if (!"".equals(name) && name != null) {
                //设置蓝牙名称
                return mBluetoothAdapter.setName(name);
            }
            return false;
        }

        return false;
    }

    public boolean isDiscovering() {
        if (null == mBluetoothAdapter) {
            return false;
        }
        return mBluetoothAdapter.isDiscovering();
    }

    public boolean startDiscovery() {
        if (null == mBluetoothAdapter) {
            return false;
        }
        // A running scan is cancelled first, and the result is that of the new startDiscovery
        // call.
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }

        return mBluetoothAdapter.startDiscovery();
    }

    public boolean cancelDiscovery() {
        if (null == mBluetoothAdapter) {
            return false;
        }
        if (mBluetoothAdapter.isDiscovering()) {
            return mBluetoothAdapter.cancelDiscovery();
        }
        // True when no scan was running.
        return true;
    }


    /**
     * Returns a JSON array with the name, address and adapter-reported type of each bonded device.
     * An empty bond set gives "[]"; a missing adapter or a null set gives null.
     */
    public String getBluetoothBondedDevices() {

        if(null == mBluetoothAdapter) return null;

        List<DpvrBluetoothBondDevice> dpvrBluetoothBondDevices = new ArrayList<DpvrBluetoothBondDevice>();

        Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();

        if (null != bondedDevices) {

            for (BluetoothDevice device : bondedDevices) {

                DpvrBluetoothBondDevice deviceInfo = new DpvrBluetoothBondDevice();

                deviceInfo.name = device.getName();
                deviceInfo.address = device.getAddress();
                deviceInfo.type = device.getType();

                dpvrBluetoothBondDevices.add(deviceInfo);

            }
            Log("getBluetoothBondedDevices:" + JSON.toJSONString(dpvrBluetoothBondDevices));
            return JSON.toJSONString(dpvrBluetoothBondDevices);
        }
        return null;
    }

    /**
     * Calls hidden methods by reflection: first the adapter's overall connection state, then
     * isConnected on each bonded device. Returns the empty string when the adapter is not
     * connected or when any reflection step fails. With no adapter, invoke throws
     * NullPointerException, which the catch also turns into "".
     */
    public String getConnectedDevices() {

        String str = "";

        List<DpvrBluetoothBondDevice> deviceInfo = new ArrayList<>();

        try {
            //得到连接状态的方法
            Method method = BluetoothAdapter.class.getDeclaredMethod("getConnectionState");
            //打开权限
            method.setAccessible(true);
            int state = (int) method.invoke(mBluetoothAdapter);

            if (state == BluetoothAdapter.STATE_CONNECTED) {
                Log("BLUETOOTH Manager BluetoothAdapter.STATE_CONNECTED");
                Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
                // A reflection failure on any device jumps to the catch before str is assigned, so
                // devices already collected are lost and "" is returned.
                for (BluetoothDevice device : devices) {
                    Method isConnectedMethod = BluetoothDevice.class.getDeclaredMethod("isConnected");

                    isConnectedMethod.setAccessible(true);
                    boolean isConnected = (boolean) isConnectedMethod.invoke(device);
                    if (isConnected) {

                        Log("BLUETOOTHManager connected device:" + device.getName());
                        DpvrBluetoothBondDevice dpvrBluetoothBondDevice = new DpvrBluetoothBondDevice();
                        dpvrBluetoothBondDevice.name = device.getName();
                        dpvrBluetoothBondDevice.address = device.getAddress();
                        // type is fixed at 1 here, while getBluetoothBondedDevices copies
                        // getType().
                        dpvrBluetoothBondDevice.type = 1;

                        deviceInfo.add(dpvrBluetoothBondDevice);
                    }
                }
                str = JSON.toJSONString(deviceInfo);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return str;
    }

    /**
     * Starts pairing rather than a profile connection. Null or empty addresses, a missing adapter
     * and unsupported device classes are refused. A malformed address makes getRemoteDevice throw
     * IllegalArgumentException, which is not caught here.
     */
    public boolean connectBluetoothDevice(String address) {
        if (null == mBluetoothAdapter || null == address || "".equals(address)) {
            return false;
        }
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            return false;
        }

        // Only audio/video and peripheral devices are supported; a class the system has not
        // cached is refused as well
        if (device.getBluetoothClass() == null
                || (device.getBluetoothClass().getMajorDeviceClass() != BluetoothClass.Device.Major.AUDIO_VIDEO)
                && (device.getBluetoothClass().getMajorDeviceClass() != BluetoothClass.Device.Major.PERIPHERAL)) {

            // Listeners get BLUETOOTH_NOT_SUPPORT in the bond-state slot. For example, a device
            // whose major class is PHONE ends here.
            for (int i = 0; i < callbackList.size(); i++) {
                callbackList.get(i).OnBtDeviceBondCallback(device.getName(),
                        device.getAddress(), BLUETOOTH_NOT_SUPPORT);
            }
            return false;
        }

        // An existing or pending bond is removed first, so calling this on a paired device pairs
        // it again. The removal is asynchronous: true means it was asked for, and the receiver
        // calls createBond once BOND_NONE arrives. Reflection failures are only logged.
        switch (device.getBondState()) {
            case BluetoothDevice.BOND_BONDING:
                try {
                    Method cancelBondMethod = BluetoothDevice.class.getDeclaredMethod("cancelBondProcess");
                    cancelBondMethod.invoke(device);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // fall through: remove the bond before re-bonding
            case BluetoothDevice.BOND_BONDED:
                // A null callback adds no listener but makes sure the receiver that performs the
                // re-bond is registered.
                registerBluetoothReceiver(mContext, null);
                // Set before removeBond, so the address is already stored when BOND_NONE arrives.
                // Only one device can wait for a re-bond at a time, and a second call replaces the
                // first.
                rebondAddress = device.getAddress();
                try {
                    Method removeBondMethod = BluetoothDevice.class.getDeclaredMethod("removeBond");
                    removeBondMethod.invoke(device);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            default:
                // Unbonded devices are bonded directly, and the result says only whether pairing
                // started.
                return device.createBond();
        }

    }

    /**
     * Removes the bond through the hidden removeBond, found with getMethod, and returns its
     * result. Returns false without an adapter or on any reflection failure. Unlike
     * connectBluetoothDevice it leaves rebondAddress unset, so no re-bond follows.
     */
    public boolean removeBluetoothDevice(String address) {
        if (null == mBluetoothAdapter) {
            return false;
        }
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            return false;
        }

        boolean rc = false;

        try {
            Method method = BluetoothDevice.class.getMethod("removeBond");
            method.setAccessible(true);
            rc = (Boolean) (method.invoke(device));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return rc;
    }

    /**
     * Matches by address and removes at most one entry.
     */
    private void RemoveConnectedDevice(BluetoothDevice device) {
        for (int i = 0; i < connectedDeviceList.size(); i++) {
            if (connectedDeviceList.get(i).getAddress().equals(device.getAddress())) {
                connectedDeviceList.remove(i);
                break;
            }
        }
    }

    /**
     * Removing first keeps a single entry per address for this path and moves the device to index
     * 0.
     */
    private void AddConnectedDevice(BluetoothDevice device){
        RemoveConnectedDevice(device);
        connectedDeviceList.add(0,device);
    }
}
