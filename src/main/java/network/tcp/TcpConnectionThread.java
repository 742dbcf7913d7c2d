/*
 * Serves one connected TCP peer. Its loop writes the messages queued on the RemoteWifiDevice and
 * forwards the bytes it reads to the WifiConnector's handler as HANDLER_WIFI messages carrying the
 * text, the IPv4 address and a port. The loop stops when more than seven I/O errors have
 * accumulated, when the peer closes its end, or when setRunning(false) or cancel() is called.
 * cancel() removes the thread from the connector by remote port and closes the socket, and run()
 * calls it again on every exit.
 */
package network.tcp;

import android.os.Bundle;
import android.os.Message;

import app.CoreApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.Queue;

import network.ControlHandler;
import network.RemoteWifiDevice;
import network.WifiConnector;

/**
 * Polls one TCP peer. Each pass flushes the queued outgoing messages, then reads what is already
 * available, or waits at most 1 ms for a byte, so a read never holds up the writes and the peer's
 * end of stream is seen.
 */
public class TcpConnectionThread extends Thread {

    private final WifiConnector wifiConnector;
    /**
     * With an offset of 0, run() raises the thread to its thread group's maximum priority.
     */
    private static final int wifiThreadMinusPriority = 0;
    /**
     * Read and write failures both count; the eighth error makes the next pass call cancel().
     */
    private static final int MAX_ERRORS = 7;

    private final RemoteWifiDevice remote;
    private Socket socket;
    /**
     * Stays null for a peer that is not IPv4, and the bundle then has no "IP" entry.
     */
    private String ipAddress = null;
    private int localPort;
    private int remotePort;
    private final int BUFFER_LENGTH = 256;
    private byte[] rxBuffer = new byte[BUFFER_LENGTH];
    private boolean running = true;

    private int errorCount = 0;

    public TcpConnectionThread(WifiConnector connector, Socket socket, RemoteWifiDevice remote) {
        this.wifiConnector = connector;
        this.socket = socket;
        this.remote = remote;
        this.localPort = socket.getLocalPort();
        this.remotePort = socket.getPort();

        //collect remote address
        InetAddress address = socket.getInetAddress();
        if (address instanceof Inet4Address) {
            ipAddress = address.toString().substring(1);
        }
        String name = String.format(Locale.ENGLISH, "TcpConnectionThread() localPort=%d remotePort=%d", localPort, remotePort);
        setName(name);
        CoreApplication.logMsg(name);
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    //  MAIN METHOD

    public void run() {
        int available;
        setPriority(this.getThreadGroup().getMaxPriority() - wifiThreadMinusPriority);
        try {
            try {
                InputStream stream = socket.getInputStream();
                OutputStream outputStream = socket.getOutputStream();
                // A 1 ms read timeout makes read() throw SocketTimeoutException almost at once
                // when no data arrives, so the loop returns to writing.
                socket.setSoTimeout(1);
                while (running && socket != null && !socket.isClosed()) {
                    // cancel() only clears running, so this pass still runs before the loop ends.
                    if (errorCount > MAX_ERRORS) {
                        cancel();
                    }
                    try {
                        sendMessagesToDevice(outputStream);
                        available = stream.available();
                        // The length asked for is available bytes clamped to 1..256: 0 available
                        // asks for 1 byte and waits up to 1 ms, 40 asks for 40, and 300 asks for
                        // 256.
                        int readCount = stream.read(rxBuffer, 0, Math.max(1, Math.min(available, BUFFER_LENGTH)));
                        if (readCount > 0) {
                            sendReceivedDataToHandler(rxBuffer, readCount);
                        } else if (readCount < 0) {
                            // the peer closed its end
                            cancel();
                        }
                    } catch (SocketTimeoutException e) {
                        // nothing arrived within the wait
                    } catch (IOException e) {
                        errorCount++;
                        CoreApplication.logMsg("TcpConnectionThread.run() loop err=" + e.getMessage());
                    }
                }
            } catch (Exception e) {
                CoreApplication.logMsg("TcpConnectionThread.run() error " + e.getMessage());
            }
        } finally {
            cancel();
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "WifiConnector.ConnectionThread.run() finished localPort=%d remotePort=%d ", localPort, remotePort));
        }
    }

    /**
     * One handler message is built per read, so text longer than 256 bytes or split by the network
     * reaches the handler in several pieces; bytes are decoded with the platform default charset.
     */
    private void sendReceivedDataToHandler(byte[] buffer, int dataSize) {
        // Send the obtained bytes to the handler
        // Create a Bundle with the data
        Message msg = wifiConnector.getHandler().obtainMessage(ControlHandler.MessageType.HANDLER_WIFI.getValue());
        Bundle bundle = new Bundle();
        String msgString = new String(buffer, 0, dataSize);
        bundle.putString("MSG", msgString);
        if (ipAddress != null) bundle.putString("IP", ipAddress);
        // In the server app every message is tagged with the client port; otherwise it carries
        // the peer's port.
        if (CoreApplication.instance().isServerApp()) bundle.putInt("PORT", WifiConnector.CLIENT_PORT);
        else bundle.putInt("PORT", remotePort);
        msg.setData(bundle);
        msg.sendToTarget();
    }


    private void sendMessagesToDevice(OutputStream output) {
        Queue<String> msgQueue = null;
        String previousMsg = null;
        // The queue's monitor is held for the whole drain, so every queued message is written in
        // this one pass.
        synchronized (remote.getMsgQueue()) {
            msgQueue = remote.getMsgQueue();
            if (msgQueue != null) {
                if (!msgQueue.isEmpty()) {
                    while (!msgQueue.isEmpty()) {
                        try {
                            String msg = msgQueue.remove();
                            // skip consecutive duplicate messages
                            if (previousMsg == null || !previousMsg.equals(msg)) {
                                previousMsg = msg;
                                byte[] buffer = msg.getBytes();
                                // Messages are written back to back with no separator added.
                                output.write(buffer);
                            }
                        } catch (Exception e) {
                            // A failed write has already removed its message, so that message is
                            // lost; the loop goes on with the next one.
                            errorCount++;
                            CoreApplication.logMsg("TcpConnectionThread.sendMessagesFromDevice() stream.write err=" + e.getMessage());
                        }
                    }
                }
            }
        }
    }

    public void cancel() {
        try {
            running = false;
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "TcpConnectionThread.cancel() localPort=%d remotePort=%d", localPort, remotePort));
            // The thread is removed from the connector before the socket is closed, and this also
            // happens when cancel() runs a second time from run()'s finally.
            wifiConnector.removeConnectionThread(remotePort);
            if (socket != null && socket.isConnected() && !socket.isClosed()) {
                socket.close();
                // The field is cleared only when this call closed the socket, which ends the run()
                // loop through its null check.
                socket = null;
            }

        } catch (IOException e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "TcpConnectionThread.cancel() localPort=%d err=%s", localPort, e.getMessage()));
        }
    }
}
