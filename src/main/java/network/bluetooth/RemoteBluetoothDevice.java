package network.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import game.RemoteDevice;

import java.io.IOException;

import network.BluetoothConnector;
import network.Connector;

/**
 * Tracks one Bluetooth peer. btState is BluetoothConnector's NEON_BT_STATE_NONE when idle,
 * NEON_BT_STATE_CONNECTING while connecting and NEON_BT_STATE_CONNECTED while connected.
 */
public class RemoteBluetoothDevice extends RemoteDevice {

    private final BluetoothDevice device;
    private final String address;
    public boolean paired = true;

    //Settings on how to connect remote devices
    private int connectFailures = 0;

    private volatile int btState = BluetoothConnector.NEON_BT_STATE_NONE;
    private BluetoothSocket btSocket = null;
    volatile BluetoothConnectionThread connectionThread = null;

    /**
     * You must pass the Connector in and reuse it because the remote device
     * needs to get a handle to this connector
     * @param connector
     * @param device
     */
    public RemoteBluetoothDevice(final Connector connector, final BluetoothDevice device) {
        super(connector);
        this.device = device;
        // device must not be null, because getAddress() is called before the null check.
        address = device.getAddress();
        if( device!=null ) setDeviceName(BluetoothConnector.getDeviceName(device));
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    @Override
    public boolean isDead() {
        // Bluetooth peers are never reported dead. Liveness is given by isAlive().
        return false;
    }

    public int getConnectFailures() {
        return connectFailures;
    }

    public void resetConnectFailures() {
        this.connectFailures = 0;
    }

    public void incConnectFailures() {
        this.connectFailures++;
    }

    public int getBtState() {
        return btState;
    }
    private void setBtState(final int btState) { this.btState = btState; }

    /**
     * This always moves the state to connecting, even when socket is null.
     */
    void setConnectionSocket(final BluetoothSocket socket) {
        btSocket = socket;
        btState = BluetoothConnector.NEON_BT_STATE_CONNECTING;
    }

    public BluetoothConnectionThread getConnectionThread() {
        return connectionThread;
    }

    void setConnectionThread(final BluetoothConnectionThread connectionThread) {
        // The previous thread is replaced, then its socket is closed, so only one connection
        // thread reads from this device and the old one sees that it was replaced.
        BluetoothConnectionThread previous = this.connectionThread;
        this.connectionThread = connectionThread;
        if( previous!=null ) previous.cancel();
            btState = BluetoothConnector.NEON_BT_STATE_CONNECTED;
    }

    @Override
    public void closeConnection() {
        if( connectionThread!=null ) {
            connectionThread.cancel();
            connectionThread = null;
        }
        // The socket is closed whether connected or still connecting, which aborts a pending
        // connect.
        if( btSocket!=null ) {
            try {
                btSocket.close();
            } catch (IOException e) { /* do nothing */}
            btSocket = null;
        }
        setBtState(BluetoothConnector.NEON_BT_STATE_NONE);
    }

    @Override
    public boolean canConnect() {
        return ((BluetoothConnector)getConnector()).isEnabled();
    }

    @Override
    public void sendMessage(final String msg) {
        getConnector().sendRemoteMessage(this, msg);
    }

    @Override
    public boolean isAlive() {
        return btState==BluetoothConnector.NEON_BT_STATE_CONNECTED;
    }

    @Override
    public String getIdString() {
        return address;
    }

    @Override
    public String getInfoString() {
        // Falls back to the address when no device name is known.
        if( getDeviceName()!=null ) {
            return getDeviceName();
        } else {
            return getIdString();
        }
    }

}
