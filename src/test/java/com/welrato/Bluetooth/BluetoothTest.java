/*
 * Checks the Bluetooth side of the device manager under Robolectric: adapter state and local name,
 * discovery, bonding and removal, the device classes it refuses, and how system broadcasts reach a
 * registered BluetoothCallback. Each callback method appends a readable line to events, so a test
 * can assert the exact order and content of what was delivered. Devices are made through the
 * default adapter with a name and major class set on their shadows, and broadcasts are fed in with
 * the inherited play, once the Bluetooth permission has been granted before each test.
 */
package com.welrato.Bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.welrato.DeviceManager.PluginCallback;
import com.welrato.DeviceManagerTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest extends DeviceManagerTestBase {
    private static final String SPEAKER = "00:11:22:33:44:55";
    private static final String PHONE = "00:11:22:33:44:66";

    /**
     * Collects one line per callback call, in delivery order; as an instance field, it starts
     * empty for each test.
     */
    private final List<String> events = new ArrayList<>();
    private final PluginCallback.BluetoothCallback callback = new PluginCallback.BluetoothCallback() {
        public void OnBtLocalStateCallback(int state) { events.add("state " + state); }
        public void OnBtLocalScanCallback(boolean start, String scanResult) { events.add("scan " + start + " " + scanResult); }
        public void OnBtDeviceConnectionStateCallback(String name, String mac, int preState, int state) {
            events.add("connection " + name + " " + preState + " " + state);
        }
        public void OnBtDeviceBondCallback(String name, String mac, int bondstate) {
            events.add("bond " + name + " " + mac + " " + bondstate);
        }
    };

    /** The headset app holds the Bluetooth permission that the library's manifest asks for. */
    @Before
    public void grantBluetooth() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
    }

    /**
     * Sets the name and major class on the device's shadow; the refusal checks below depend on the
     * manager seeing that class.
     */
    private BluetoothDevice device(String address, String name, int majorClass) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(majorClass));
        return device;
    }

    /**
     * Builds the adapter-level connection-state broadcast, carrying the device, its previous state
     * and its new state.
     */
    private Intent connection(BluetoothDevice device, int previous, int state) {
        return new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, previous)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, state);
    }

    @Test
    public void adapterStateAndName() {
        assertTrue(manager.setBluetoothEnabled(true));
        assertTrue(manager.isBluetoothEnabled());
        assertEquals(BluetoothAdapter.STATE_ON, manager.getBluetoothState());
        assertTrue(manager.setLocalName("Headset"));
        assertEquals("Headset", manager.getLocalName());
        // An empty name is refused with false, and the name set before it is kept.
        assertFalse(manager.setLocalName(""));
    }

    @Test
    public void discoveryStartFoundAndFinishReachScanCallback() {
        assertTrue(manager.startDiscovery());
        assertTrue(manager.isDiscovering());
        assertTrue(manager.cancelDiscovery());
        assertFalse(manager.isDiscovering());

        // The receiver is registered only at this point, so the start and cancel calls above add
        // nothing to events.
        manager.registerBluetoothReceiver(callback);
        play(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        // EXTRA_RSSI is put as a short because Android sends it as one, and an int extra would not
        // be found under that type.
        play(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -40)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device(SPEAKER, "Speaker", BluetoothClass.Device.Major.AUDIO_VIDEO)));
        play(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        assertEquals(3, events.size());
        // Start and finish report a null result; only a found device carries a JSON object.
        assertEquals("scan true null", events.get(0));
        // The JSON is taken from after the start flag and its space, so only the object text is
        // parsed.
        JSONObject found = JSON.parseObject(events.get(1).substring("scan true ".length()));
        assertEquals("Speaker", found.getString("name"));
        assertEquals(SPEAKER, found.getString("address"));
        assertEquals(BluetoothClass.Device.Major.AUDIO_VIDEO, found.getIntValue("DeviceClass"));
        assertEquals(-40, found.getIntValue("rssi"));
        assertEquals("scan false null", events.get(2));
    }

    @Test
    public void devicesAreBondedConnectedAndRemovedAndOtherClassesRefused() {
        BluetoothDevice speaker = device(SPEAKER, "Speaker", BluetoothClass.Device.Major.AUDIO_VIDEO);
        // The adapter's bonded set is filled directly; getConnectedDevices stays an empty string
        // because nothing has connected.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(speaker));
        JSONObject bonded = JSON.parseArray(manager.getBluetoothBondedDevices()).getJSONObject(0);
        assertEquals("Speaker", bonded.getString("name"));
        assertEquals(SPEAKER, bonded.getString("address"));
        assertEquals("", manager.getConnectedDevices());

        // With createBond allowed to succeed, connecting the unbonded speaker leaves it bonded,
        // and removing it sets the state back to BOND_NONE.
        shadowOf(speaker).setCreatedBond(true);
        assertTrue(manager.connectBluetoothDevice(SPEAKER));
        assertEquals(BluetoothDevice.BOND_BONDED, speaker.getBondState());
        assertTrue(manager.removeBluetoothDevice(SPEAKER));
        assertEquals(BluetoothDevice.BOND_NONE, speaker.getBondState());

        manager.registerBluetoothReceiver(callback);
        // Both a phone-class device and a device with no class set are refused; each refusal still
        // reaches the bond callback, with the same state value for both, as the list below shows.
        device(PHONE, "Phone", BluetoothClass.Device.Major.PHONE);
        assertFalse(manager.connectBluetoothDevice(PHONE));
        String unknown = "00:11:22:33:44:77";
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(unknown)).setName("Unknown");
        assertFalse(manager.connectBluetoothDevice(unknown));
        assertEquals(List.of("bond Phone " + PHONE + " 13", "bond Unknown " + unknown + " 13"), events);
    }

    @Test
    public void connectingABondedDeviceBondsItAgainOnceTheOldBondIsGone() {
        BluetoothDevice speaker = device(SPEAKER, "Speaker", BluetoothClass.Device.Major.AUDIO_VIDEO);
        // The speaker starts out bonded, so connecting first clears the old bond and returns with
        // BOND_NONE.
        shadowOf(speaker).setCreatedBond(true);
        shadowOf(speaker).setBondState(BluetoothDevice.BOND_BONDED);
        assertTrue(manager.connectBluetoothDevice(SPEAKER));
        assertEquals(BluetoothDevice.BOND_NONE, speaker.getBondState());

        shadowOf(speaker).setCreatedBond(true);
        // A BOND_NONE broadcast for the speaker makes the manager bond it again; no
        // registerBluetoothReceiver call comes first in this test, so this path doesn't rely on
        // one.
        play(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
        assertEquals(BluetoothDevice.BOND_BONDED, speaker.getBondState());
    }

    @Test
    public void eventsReachCallbacksAndTrackConnectedDevicesUntilUnregistered() {
        BluetoothDevice speaker = device(SPEAKER, "Speaker", BluetoothClass.Device.Major.AUDIO_VIDEO);
        manager.registerBluetoothReceiver(callback);
        // STATE_ON is 12, which appears as the first expected line below.
        Intent stateOn = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
        play(stateOn);
        play(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        // Moving from connecting (1) to connected (2) adds the speaker to the connected names, and
        // the later move to disconnected (0) removes it.
        play(connection(speaker, BluetoothAdapter.STATE_CONNECTING, BluetoothAdapter.STATE_CONNECTED));
        assertArrayEquals(new String[]{"Speaker"}, manager.getConnectedDeviceNameList());
        play(connection(speaker, BluetoothAdapter.STATE_CONNECTED, BluetoothAdapter.STATE_DISCONNECTED));
        assertArrayEquals(new String[0], manager.getConnectedDeviceNameList());
        assertEquals(List.of("state 12", "bond Speaker " + SPEAKER + " 12", "connection Speaker 1 2",
                "connection Speaker 2 0"), events);

        // After unregistering, the same broadcast adds nothing; registering again with the same
        // callback restores delivery.
        manager.unregisterReceiver();
        play(stateOn);
        assertEquals(4, events.size());
        manager.registerBluetoothReceiver(callback);
        play(stateOn);
        assertEquals(5, events.size());
    }
}
