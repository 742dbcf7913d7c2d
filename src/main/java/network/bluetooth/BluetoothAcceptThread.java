package network.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import app.CoreApplication;

import java.io.IOException;

import network.BluetoothConnector;

/**
 * an AcceptThread for the communication state machine
 */
    public class BluetoothAcceptThread extends Thread {
        private BluetoothConnector mBluetooth= null;
        private final BluetoothAdapter mAdapter;
        private BluetoothServerSocket serverSocket = null;
        private final boolean secure;
        private final String mSocketType;

        /**
         * create one of the two possible accept threads
         * @param secure boolean flag
         */
        public BluetoothAcceptThread(BluetoothConnector bluetooth, boolean secure) {
            mBluetooth=bluetooth;
            mAdapter = BluetoothAdapter.getDefaultAdapter();
            this.secure = secure;
            mSocketType = secure ? "Secure" : "Insecure";
            String name = "BluetoothAcceptThread() " + mSocketType;
            setName(name);
            CoreApplication.logMsg(name);
        }
        @Override
        public void run() {
            // Counts IOException listen failures across retries. It is reset only when it reaches
            // 20, not when a listen succeeds.
            int iFailToListen = 0;
            // listening while Bluetooth is on
            while (mBluetooth.getBluetoothState() == BluetoothConnector.NEON_BLUETOOTH_STATE_ENABLED) {
                try {
                    // create a new listening server socket
                    if (secure) {
                        serverSocket = mAdapter.listenUsingRfcommWithServiceRecord(BluetoothConnector.NEON_BT_NAME_SECURE, BluetoothConnector.NEON_BT_UUID_SECURE);
                    } else {
                        serverSocket = mAdapter.listenUsingInsecureRfcommWithServiceRecord(BluetoothConnector.NEON_BT_NAME_INSECURE, BluetoothConnector.NEON_BT_UUID_INSECURE);
                    }
                }
                catch (SecurityException e) {
                    CoreApplication.logMsg("BluetoothAcceptThread() listen failed msg=" + e.getMessage(), true);
                    try {
                        sleep(3333);  // wait before retrying
                    } catch (InterruptedException e1) { /* do nothing */ }
                } catch (IOException e) {
                    // With 3333 ms between failures, 19 waits are about 63 s before the twentieth
                    // failure triggers an emergency stop.
                    iFailToListen++;
                    if( iFailToListen == 20){  // too many listen failures: restart bluetooth
                        mBluetooth.bluetoothEmergencyStop();
                        iFailToListen  = 0;
                    }else {
                        try {
                            sleep(3333);  // wait before retrying
                        } catch (InterruptedException e1) { /* do nothing */ }
                    }
                }
                BluetoothSocket socket = null;
                // One server socket serves many clients: each accepted socket is handed to the
                // connector. After a failed listen, serverSocket stays null and this loop is
                // skipped.
                while( (serverSocket != null) && (mBluetooth.getBluetoothState() == BluetoothConnector.NEON_BLUETOOTH_STATE_ENABLED) ) {
                    try {
                        // This is a blocking call and will only return on a successful connection or an exception
                        socket = serverSocket.accept();
                    } catch (IOException e) {
                        // Closing and nulling the server socket makes the outer loop create a
                        // fresh one.
                        cancel();
                        break;
                    }
                    // If a connection was accepted
                    if(socket != null) {
                        // Situation normal. Start the connection thread.
                        mBluetooth.startConnectionThread(socket, mSocketType);
                    }
                }
            }
        }

        /**
         * Closing the server socket makes a blocked accept() throw, which ends the inner loop. If
         * close() throws, the field keeps the old socket.
         */
        public void cancel() {
            try {
                if(serverSocket!=null) serverSocket.close();
                serverSocket=null;
            }catch( IOException e ) { /* do nothing */}
        }
    }
