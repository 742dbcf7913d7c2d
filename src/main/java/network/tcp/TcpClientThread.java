/*
 * Connects to one Wi-Fi game over TCP on its own thread, waiting at most CONNECT_TIMEOUT
 * milliseconds. On success it passes the open socket to WifiConnector.startConnectionThread. Any
 * IOException, including a timeout, is logged and reported to the remote through
 * connectionRejected. The thread name carries the peer's ip:port.
 */
package network.tcp;

import app.CoreApplication;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import network.RemoteWifiDevice;
import network.WifiConnector;

/**
 * Opens the TCP link to a game and hands the socket to the connector; a failed connect marks the
 * peer rejected.
 */
public class TcpClientThread extends Thread {

    private static final int CONNECT_TIMEOUT = 3000;

    private final WifiConnector wifiConnector;
    private final RemoteWifiDevice remote;

    public TcpClientThread(WifiConnector wifiConnector, RemoteWifiDevice remote) {
        this.wifiConnector = wifiConnector;
        this.remote = remote;
        setName("TcpClientThread() " + remote.getIdString());
    }

    public void run() {
        Socket socket = new Socket();
        try {
            // Blocks only this thread, for up to 3000 ms.
            socket.connect(new InetSocketAddress(remote.getIpAddress(), remote.getPort()), CONNECT_TIMEOUT);
            // The socket is handed over open, and this thread ends right after.
            wifiConnector.startConnectionThread(socket);
        } catch (IOException e) {
            CoreApplication.logMsg("TcpClientThread.run() connect to " + remote.getInfoString() + " failed: " + e.getMessage(), true);
            remote.connectionRejected();
        }
    }
}
