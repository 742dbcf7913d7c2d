package network.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import app.CoreApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import network.BluetoothConnector;

/**
 * A socket connection thread BluetoothConnectionThread for the communication state machine
 */
public class BluetoothConnectionThread extends Thread {

    private final BluetoothSocket mSocket;
    private final String mSocketType;
    private final BluetoothConnector mBluetooth;
    private final RemoteBluetoothDevice remoteDevice;

    public BluetoothSocket getSocket() { return mSocket; }

    private final InputStream mInStream;
    private final OutputStream mOutStream;

    /**
     * The remote device is looked up from the socket's own peer, so the thread always registers
     * with the device it is actually connected to.
     */
    public BluetoothConnectionThread(BluetoothConnector mBluetooth, BluetoothSocket mSocket, String mSocketType) {
        this.mSocket = mSocket;
        this.mSocketType = mSocketType;
        this.mBluetooth = mBluetooth;
        BluetoothDevice remoteDev = mSocket.getRemoteDevice();
        remoteDevice = mBluetooth.getRemote(remoteDev);
        // Registering cancels any earlier connection thread for this device and sets its state to
        // connected. This is what lets run() enter its loop.
        remoteDevice.setConnectionThread(this);

            CoreApplication.logMsg("BluetoothConnectionThread()", true);
            String name = "BluetoothConnectionThread" + mSocketType;
            setName(name);
            CoreApplication.logMsg(name);
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the connectionSocket input and output streams
            try {
                tmpIn = mSocket.getInputStream();
                tmpOut = mSocket.getOutputStream();
            } catch (IOException e) {
                CoreApplication.logMsg("BluetoothConnectionThread() getInputStream()/getOutputStream() " + e.getMessage(), true);
                tmpIn = null;
                tmpOut = null;
            }
            mInStream = tmpIn;
            mOutStream = tmpOut;
        }

    public void run() {
        // A single read delivers at most 1024 bytes. A longer message reaches the app split over
        // several sendMsgToApp calls, and one call may carry several messages.
        byte[] buffer = new byte[1024];
        int bytes;
        String readMessage;
        CoreApplication.logMsg("BluetoothConnectionThread.run()", true);

        // Keep listening to the InputStream while connected and while this thread is the device's
        // connection thread; a newer thread for the device takes over.
        while (remoteDevice.getBtState() == BluetoothConnector.NEON_BT_STATE_CONNECTED && remoteDevice.getConnectionThread() == this) {
            try {
                // Read from the InputStream
                bytes = mInStream.read(buffer); // this is a blocking call
                if (bytes < 0) {
                    throw new IOException("end of stream");
                }
                // construct a string from the valid bytes in the buffer
                readMessage = new String(buffer, 0, bytes);
                mBluetooth.sendMsgToApp(remoteDevice, readMessage);
            } catch (IOException e) {
                CoreApplication.logMsg(String.format("BluetoothConnectionThread.run() disconnected %s", e.getMessage()), true);
                // A thread replaced by a newer one stays silent; a closed link with none in its
                // place is still reported.
                BluetoothConnectionThread current = remoteDevice.getConnectionThread();
                if (current == this || current == null) {
                    mBluetooth.connectionLost(remoteDevice);
                }
            }
        }
    }

    /**
     * Write to the connected OutStream.
     *
     * @param buffer The bytes to write
     */
    public void write(byte[] buffer) {
        try {
            mOutStream.write(buffer);
        } catch (IOException e) { /*do nothing */ }
    }

    /**
     * Closing the socket makes a blocked read() in run() throw.
     */
    public void cancel() {
        try {
            if( mSocket!=null ) mSocket.close();
        } catch (IOException e) { /*do nothing */}
    }
}
