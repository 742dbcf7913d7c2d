/*
 * Runs one UDP loop on the local port for the Wi-Fi peers that have no TCP connection thread. Each
 * pass drains the message queues of those peers and of the connector's broadcast device as
 * datagrams. It then waits up to RECEIVE_TIMEOUT milliseconds for one datagram and posts it to the
 * connector's handler as a HANDLER_WIFI message with the text, sender address and port. Because
 * sending and receiving alternate on one thread, queued messages wait at most about one receive
 * timeout plus the sends. setRunning(false) stops the loop and closes the socket to wake a blocked
 * receive.
 */
package network.tcp;

import android.os.Bundle;
import android.os.Message;

import app.CoreApplication;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import network.ControlHandler;
import network.RemoteWifiDevice;
import network.WifiConnector;

/**
 * UDP on the local port: sends the queued messages of the peers that have no TCP link (and of
 * the broadcast device) as datagrams, and posts every received datagram to the handler.
 */
public class UdpCommunicationThread extends Thread {

    /**
     * Kept short so that a silent network still lets the loop return to sending every 20 ms.
     */
    private static final int RECEIVE_TIMEOUT = 20;

    private final WifiConnector wifiConnector;
    private final int localPort;
    /**
     * Volatile because setRunning is called from a different thread than run.
     */
    private volatile boolean running = true;
    private DatagramSocket socket = null;

    public UdpCommunicationThread(WifiConnector wifiConnector, int localPort) {
        this.wifiConnector = wifiConnector;
        this.localPort = localPort;
        setName("UdpCommunicationThread() localPort=" + localPort);
    }

    public void setRunning(boolean running) {
        this.running = running;
        // Closing the socket makes a blocked receive throw, so the thread ends at once instead of
        // after the timeout. The catch below stays quiet because running is already false.
        if (!running && socket != null) {
            socket.close();
        }
    }

    public void run() {
        // One buffer serves every receive, and a datagram longer than 1024 bytes is cut to that
        // size. postToHandler copies the bytes into a String before the next receive reuses the
        // buffer.
        byte[] buffer = new byte[1024];
        // Created unbound so reuse-address and broadcast can be set before bind;
        // try-with-resources closes it on every exit.
        try (DatagramSocket s = new DatagramSocket(null)) {
            socket = s;
            s.setReuseAddress(true);
            s.setBroadcast(true);
            s.bind(new InetSocketAddress(localPort));
            s.setSoTimeout(RECEIVE_TIMEOUT);
            while (running) {
                // The peer list is copied under the map's lock and sent outside it, so sending
                // never holds that lock.
                for (RemoteWifiDevice remote : udpPeers()) {
                    sendQueued(s, remote);
                }
                // The broadcast device is drained on every pass too. sendQueued skips it while it
                // is null or has no address.
                sendQueued(s, wifiConnector.getBroadcastDevice(localPort));
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    s.receive(packet);
                    postToHandler(packet);
                } catch (SocketTimeoutException e) {
                    // nothing received; send again
                }
            }
        } catch (IOException e) {
            // An error after setRunning(false) is the expected close and is not logged.
            if (running) CoreApplication.logMsg("UdpCommunicationThread.run() error " + e.getMessage(), true);
        }
        CoreApplication.logMsg("UdpCommunicationThread.run() finished localPort=" + localPort);
    }

    private List<RemoteWifiDevice> udpPeers() {
        List<RemoteWifiDevice> peers = new ArrayList<>();
        Map<String, RemoteWifiDevice> devices = wifiConnector.getRemoteDevices();
        synchronized (devices) {
            for (RemoteWifiDevice remote : devices.values()) {
                // Peers whose port already has a TCP connection thread are skipped here.
                if (!wifiConnector.connectionThreadExistsForPort(remote.getPort())) peers.add(remote);
            }
        }
        return peers;
    }

    private void sendQueued(DatagramSocket s, RemoteWifiDevice remote) {
        if (remote == null || remote.getIpAddress() == null) return;
        Queue<String> queue = remote.getMsgQueue();
        // Holding the queue's lock keeps other threads out while it drains. A failed send drops
        // that one message, and the loop goes on with the rest.
        synchronized (queue) {
            while (!queue.isEmpty()) {
                byte[] data = queue.remove().getBytes();
                try {
                    s.send(new DatagramPacket(data, data.length, remote.getIpAddress(), remote.getPort()));
                } catch (IOException e) {
                    CoreApplication.logMsg("UdpCommunicationThread.sendQueued() " + remote.getIdString() + " error " + e.getMessage());
                }
            }
        }
    }

    private void postToHandler(DatagramPacket packet) {
        Message msg = wifiConnector.getHandler().obtainMessage(ControlHandler.MessageType.HANDLER_WIFI.getValue());
        Bundle bundle = new Bundle();
        // Only the received length is decoded, not the whole buffer.
        bundle.putString("MSG", new String(packet.getData(), 0, packet.getLength()));
        bundle.putString("IP", packet.getAddress().getHostAddress());
        bundle.putInt("PORT", packet.getPort());
        msg.setData(bundle);
        msg.sendToTarget();
    }
}
