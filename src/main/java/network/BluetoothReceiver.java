/*
 * Turns the system's Bluetooth broadcasts into calls on a BluetoothConnector: adapter on and off,
 * discovery start and finish, scan-mode changes, found devices and bond changes. Discovery start
 * and finish also flip the connector's scanning flag and its static LED flag, and a finished
 * discovery calls planDiscovery. Found and bond-changed devices are looked up through getRemote,
 * get their paired flag refreshed and cause a device list update. setBluetoothConnector must be
 * called before the first broadcast, since every broadcast ends with a status refresh and a UI
 * update.
 */
package network;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import game.CoreGame;

import network.bluetooth.RemoteBluetoothDevice;

/**
 * Hands the system's Bluetooth broadcasts that BluetoothConnector registers for on to it.
 */
public class BluetoothReceiver extends BroadcastReceiver {

    private BluetoothConnector bluetoothConnector = null;

    public void setBluetoothConnector(BluetoothConnector connector) {
        this.bluetoothConnector = connector;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Read for every action, but only the found and bond actions use it, and they skip a
        // broadcast that carries no device.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // ERROR is the fallback when the extra is missing. Intermediate states such as turning
            // on match neither check and change nothing.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) bluetoothConnector.bluetoothStateOn();
            if (state == BluetoothAdapter.STATE_OFF) bluetoothConnector.bluetoothStateOff();
        } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            bluetoothConnector.setScanning(true);
            BluetoothConnector.bluetoothDiscoveringLEDState = true;
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            bluetoothConnector.setScanning(false);
            BluetoothConnector.bluetoothDiscoveringLEDState = false;
            // Each finished discovery hands the next scan to the connector's planDiscovery.
            bluetoothConnector.planDiscovery();
        } else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
            bluetoothConnector.updateIsDiscoverable(intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.ERROR));
        } else if (BluetoothDevice.ACTION_FOUND.equals(action) && device != null) {
            RemoteBluetoothDevice remote = bluetoothConnector.getRemote(device);
            // Paired only for BOND_BONDED; a bond still in progress counts as unpaired.
            remote.paired = (device.getBondState() == BluetoothDevice.BOND_BONDED);
            bluetoothConnector.updateDeviceList();
        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action) && device != null) {
            RemoteBluetoothDevice remote = bluetoothConnector.getRemote(device);
            // Takes the new state from the extra rather than from the device, defaulting to
            // BOND_NONE, so a missing extra reads as unpaired.
            remote.paired = (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE) == BluetoothDevice.BOND_BONDED);
            bluetoothConnector.updateDeviceList();
        }
        // Runs after every broadcast, including ones that match no branch.
        bluetoothConnector.updateStatusInfo();
        CoreGame.activityUpdateUI();
    }
}
