package network;

import app.CoreApplication;

import host.Phone;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Test helper: a game's UDP end on loopback, talking to the app's controller port while the
 * phone's Wi-Fi is connected (from construction to close).
 */
class LoopbackPeer implements AutoCloseable {

    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    final DatagramSocket udp;
    final int port;

    LoopbackPeer() throws IOException {
        // Wi-Fi goes off again only in close, so every test must close its peer.
        Phone.setWifi(true);
        udp = new DatagramSocket(0, LOOPBACK);
        // A 10 ms timeout lets receive() return to Phone.idle between reads instead of blocking
        // while the app is not running.
        udp.setSoTimeout(10);
        port = udp.getLocalPort();
        CoreApplication.getWifiConnector().getRemoteDevices().clear();     // static: peers of earlier tests
    }

    /** Sends the line until the app has filed this peer, as games repeat their announcement. */
    RemoteWifiDevice announce(String line) throws Exception {
        WifiConnector wifi = CoreApplication.getWifiConnector();
        // At most 30 sends with 100 ms waits, about 3 s, before giving up.
        for (int i = 0; i < 30 && wifi.getRemoteDevice(key()) == null; i++) {
            send(line);
            Phone.await(() -> wifi.getRemoteDevice(key()) != null, 100);
        }
        return wifi.getRemoteDevice(key());
    }

    /** The app's key for this peer. */
    String key() {
        return "127.0.0.1:" + port;
    }

    void send(String line) throws IOException {
        byte[] data = (line + "\n").getBytes();
        // It is sent from this socket, so the sender's port is the one in key().
        udp.send(new DatagramPacket(data, data.length, LOOPBACK, WifiConnector.CLIENT_PORT));
    }

    /** Idles the app until a line starting with prefix arrives; null when none came in time (ms). */
    String receive(String prefix, long timeout) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        // A datagram longer than 2,048 bytes is truncated to the buffer.
        byte[] buffer = new byte[2048];
        while (System.currentTimeMillis() < end) {
            Phone.idle();
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(packet);
            } catch (SocketTimeoutException e) {
                continue;
            }
            // One datagram may hold several lines. Lines not matching the prefix are consumed and
            // lost.
            for (String line : new String(buffer, 0, packet.getLength()).split("\n")) {
                if (line.startsWith(prefix)) return line;
            }
        }
        return null;
    }

    @Override
    public void close() {
        udp.close();
        Phone.setWifi(false);
    }
}
