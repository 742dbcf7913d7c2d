package network.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import app.CoreApplication;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import network.BluetoothConnector;

/**
 * A ConnectThread for the communication state machine
 */
public class BluetoothClientThread extends Thread {
    /**
     * Connects to one remote device as a client. The socket is created in the constructor and
     * connected in run().
     */
    private final BluetoothDevice mDevice;
    private BluetoothSocket mSocket;
    private final String mSocketType;
    private final RemoteBluetoothDevice remoteDevice;
    private BluetoothAdapter mAdapter;
    private final BluetoothConnector mBluetooth;

    /**
     *  create a ConnectThread
     * @param bluetooth the bluetooth connector
     * @param device the device to connect to
     * @param secure
     */
    public BluetoothClientThread(BluetoothConnector bluetooth, BluetoothDevice device, boolean secure) {
        mBluetooth=bluetooth;
        mDevice = device;
        BluetoothSocket tmp = null;
        mSocketType = secure ? "Secure" : "Insecure";
        String name = "BluetoothClientThread" + mSocketType;
        setName(name);
        CoreApplication.logMsg(name);

        // Get a connectionSocket for a connection with the
        // given BluetoothDevice
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        try {
            // Discovery is stopped before connecting because an ongoing inquiry slows RFCOMM
            // connection setup.
            mAdapter.cancelDiscovery();
        } catch (SecurityException e) {
            CoreApplication.logMsg("BluetoothClientThread().run failed msg=" + e.getMessage(), true);
        }
        try {
            if (secure) {
                tmp = device.createRfcommSocketToServiceRecord(BluetoothConnector.NEON_BT_UUID_SECURE);
            } else {
                tmp = device.createInsecureRfcommSocketToServiceRecord(BluetoothConnector.NEON_BT_UUID_INSECURE);
            }
        } catch (SecurityException e) {
            CoreApplication.logMsg("BluetoothClientThread() failed msg=" + e.getMessage(), true);
        } catch (IOException e) { /* do nothing */ }
        // If socket creation failed, tmp is still null. The remote device is given that null
        // socket too.
        mSocket = tmp;
        remoteDevice = mBluetooth.getRemote(device);
        // Registering the socket moves the remote device to state 1 (connecting) before the thread
        // is started.
        this.remoteDevice.setConnectionSocket(mSocket);
    }

    public void run() {
        if (mSocket == null) {
            // socket creation failed in the constructor
            mBluetooth.connectionFailed(remoteDevice);
            return;
        }
        try {
            // This is a blocking call and will only return on a
            // successful connection or an exception
            mSocket.connect();
        } catch (SecurityException e) {
            CoreApplication.logMsg("BluetoothClientThread().run SecurityException=" + e.getMessage(), true);
            mBluetooth.connectionFailed(remoteDevice);
            return;
        }catch (IOException e) {
            // unable to connect; close the socket and try the fallback socket
            CoreApplication.logMsg(String.format("BluetoothClientThread().run -> fallback, IOException=%s", e.getMessage()), true);

            try {
                // The first socket is closed before the fallback socket is opened, so the two
                // never hold the link at the same time.
                mSocket.close();
            } catch (IOException e2) {
                CoreApplication.logMsg(String.format("BluetoothClientThread().run error closing socket, IOException=%s", e2.getMessage()), true);
            }
            try {
                // fallback: open an RFCOMM socket on channel 1 via reflection
                final Method m = mDevice.getClass().getMethod("createRfcommSocket", int.class);
                mSocket = (BluetoothSocket) m.invoke(mDevice, 1);
                // The reflected call may return null. In that case no connect is attempted.
                if( mSocket != null ) {
                    mSocket.connect();
                    // the fallback socket is connected: it carries the link
                    mBluetooth.startConnectionThread(mSocket, mSocketType);
                    return;
                }
            } catch(SecurityException e3) {
                CoreApplication.logMsg("BluetoothClientThread().run fallback failed msg=" + e3.getMessage(), true);
            }catch (IOException e3) {
                CoreApplication.logMsg(String.format("fallback: unable to startClientThread() %s socket, msg=%s", mSocketType, e3.getMessage()), true);
            } catch (InvocationTargetException e3) {
                CoreApplication.logMsg("BluetoothClientThread().run fallback failed InvocationTargetException=" + e3.getMessage(), true);
                e3.printStackTrace();
            } catch (IllegalAccessException e3) {
                CoreApplication.logMsg("BluetoothClientThread().run fallback failed IllegalAccessException=" + e3.getMessage(), true);
                e3.printStackTrace();
            } catch (NoSuchMethodException e3) {
                CoreApplication.logMsg("BluetoothClientThread().run fallback failed NoSuchMethodException=" + e3.getMessage(), true);
                e3.printStackTrace();
            }
            // for error cases, call the BluetoothConnector to reset the core app states
            mBluetooth.connectionFailed(remoteDevice);
            return;
        }


        // Start the connected thread
        mBluetooth.startConnectionThread(mSocket, mSocketType);
    }
}
