/*
 * Drives the app's Bluetooth connector through the host Phone helper and checks what it reports:
 * its enabled state and status text, the discoverable request made through the activity, and the
 * device list filled by discovery and bonding. Each test reads the connector from CoreApplication
 * in setUp after granting the scan and connect permissions, so the assertions run against that
 * instance and not one built here.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import app.CoreApplication;
import app.NeonControlActivity;

import host.Phone;

import network.bluetooth.RemoteBluetoothDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BluetoothReceiverTest {

    private BluetoothConnector bluetooth;

    @Before
    public void setUp() {
        // Permissions are granted before any test step touches the connector.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        bluetooth = CoreApplication.getBluetoothConnector();
    }

    /**
     * Searches the connector's list by id string and gives null when the address is absent, so a
     * caller that then reads paired or getInfoString fails with a NullPointerException instead of
     * an assertion message.
     */
    private RemoteBluetoothDevice listed(String address) {
        for (RemoteBluetoothDevice remote : bluetooth.getRemoteDevices()) {
            if (remote.getIdString().equals(address)) return remote;
        }
        return null;
    }

    @Test
    public void adapterOnAndOffReachTheConnector() {
        // Expects the adapter to start off in every test. After it is switched on, both isEnabled
        // and the status text must follow it.
        assertFalse(bluetooth.isEnabled());
        Phone.setBluetooth(true);
        assertTrue(bluetooth.isEnabled());
        assertEquals("enabled", bluetooth.getStatusInfo());
        Phone.setBluetooth(false);
        assertFalse(bluetooth.isEnabled());
        assertEquals("disabled", bluetooth.getStatusInfo());
    }

    @Test
    public void makeVisibleAsksOnlyWhileTheAdapterIsNotDiscoverable() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CoreApplication.getBluetoothPermissions());
        ShadowActivity activity = shadowOf(Robolectric.buildActivity(NeonControlActivity.class).setup().get());
        Phone.setBluetooth(true);
        // Empties the queue of activities started for result during activity setup, so the next
        // entry read can only come from requestBluetoothDiscoverable.
        while (activity.getNextStartedActivityForResult() != null) {
            // requests of the start
        }
        bluetooth.requestBluetoothDiscoverable();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, activity.getNextStartedActivityForResult().intent.getAction());
        // Once the shadow adapter reports connectable-discoverable, a second request must start
        // nothing.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        bluetooth.requestBluetoothDiscoverable();
        assertNull(activity.getNextStartedActivityForResult());
    }

    @Test
    public void aFoundDeviceIsListedAndABondMakesItPaired() {
        Phone.setBluetooth(true);
        Phone.discovery(true);
        // Scanning is checked both on the connector and on its static LED flag, and both must
        // clear again when discovery stops.
        assertTrue(bluetooth.isScanning() && BluetoothConnector.bluetoothDiscoveringLEDState);
        assertEquals("enabled, scanning", bluetooth.getStatusInfo());

        BluetoothDevice device = Phone.bluetoothDevice("00:11:22:AA:BB:01", "Game box");
        Phone.foundDevice(device);
        RemoteBluetoothDevice remote = listed("00:11:22:AA:BB:01");
        assertFalse(remote.paired);
        assertEquals("Game box", remote.getInfoString());

        Phone.discovery(false);
        assertFalse(bluetooth.isScanning() || BluetoothConnector.bluetoothDiscoveringLEDState);
        assertTrue(bluetooth.isDisplayUnpaired());

        Phone.bondDevice(device);
        // Looks the device up in the list again instead of reading remote.paired, so the bond must
        // show in the list the connector holds now.
        assertTrue(listed("00:11:22:AA:BB:01").paired);
    }
}
