/*
 * Manages the app's Wi-Fi networking on Android. It watches Wi-Fi state through a registered
 * WifiReceiver. When that state moves from disabled to connected, it starts a TCP accept thread
 * (server apps only) and a UDP thread that talks through a broadcast device, and it tears both
 * down when Wi-Fi becomes disabled. Each TCP socket gets a TcpConnectionThread kept in a table
 * keyed by port, while remote peers are cached by "ip:port" in a static map shared by every
 * instance. sendRemoteMessage never writes to a socket; it only queues text on the RemoteDevice
 * for the threads to send. The multicast lock is held while the receiver is registered.
 */
package network;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.SparseArray;

import app.CoreActivity;
import app.CoreApplication;

import cz.neonproject.core.R;

import game.CoreGame;
import game.RemoteDevice;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import network.tcp.TcpAcceptThread;
import network.tcp.TcpClientThread;
import network.tcp.TcpConnectionThread;
import network.tcp.UdpCommunicationThread;

public class WifiConnector extends Connector {
    // Wifi ports
    public static final int SEATTLE_SERVER_PORT = 1667;
    public static final int BERLIN_SERVER_PORT = 1701;
    public static final int NEON_SERVER_PORT = 1666;
    public static final int CLIENT_PORT = 1777;
    //
    public static int MAX_PING_TIMESTAMP = 60000;
    public static int MAX_BROADCAST_TIMESTAMP = 30000;
    public static int MIN_CONTROLLER_TX_INTERVAL = 177;
    //
    // Remote devices hashmap
    private static final Map<String, RemoteWifiDevice> remoteDeviceMap = new HashMap<>();
    /**
     * Keyed by the local listening port; startUdpCommunicationThread adds the entry and
     * wifiDisconnect clears it.
     */
    private static final SparseArray<RemoteWifiDevice> broadcastDevices = new SparseArray<>();
    // multicast
    private WifiManager.MulticastLock multicastLock;
    /**
     * Milliseconds that Iterate adds to the current time to set multicastRefreshTime.
     */
    private final int MULTICAST_LOCK_INTERVAL = 30000;
    private long multicastRefreshTime = 0;
    //
    private final WifiManager wifiManager;
    private TcpAcceptThread acceptThread = null;
    private UdpCommunicationThread broadcastThread = null;
    /**
     * Live TCP threads keyed by the remote socket port, guarded by locking this array itself
     * rather than the connector.
     */
    private final SparseArray<TcpConnectionThread> connectionThreads = new SparseArray<>();
    private boolean receiverRegistered = false;
    long broadcastDeviceTxTimestamp = 0;
    //
    private boolean enabled = false;
    /**
     * Holds one of the NEON_WIFI_STATE_* values below; setWifiState changes it and starts or stops
     * the network threads as a side effect.
     */
    private int wifiState = NEON_WIFI_STATE_DISABLED;
    //
    private final WifiReceiver receiver = new WifiReceiver();
    private IntentFilter intentFilter;
    //
    // constants
    static final int NEON_WIFI_STATE_ENABLED = 1;
    static final int NEON_WIFI_STATE_DISABLED = 2;
    static final int NEON_WIFI_STATE_CONNECTED = 3;

    //////////////////////////////////////////////////////////////////////////
    public WifiConnector(ControlHandler controller) {
        super(controller);

        wifiManager = (WifiManager) CoreApplication.instance().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // initial setup
        if (wifiManager != null) {
            enabled = adapterEnabled();
        } else {
            enabled = false;
        }

        // set connector in wifi receiver
        receiver.setWifiConnector(this);
        //
        initWifi();
    }

    @Override
    public boolean adapterExists() {
        return wifiManager != null;
    }

    public boolean adapterEnabled() {
        // Precondition: wifiManager is non-null (see adapterExists); otherwise this throws
        // NullPointerException.
        return wifiManager.isWifiEnabled();
    }

    public synchronized void removeConnectionThread(int port) {
        synchronized (connectionThreads) {
            connectionThreads.remove(port);
        }
    }

    public boolean connectionThreadExistsForPort(int port) {
        synchronized (connectionThreads) {
            return connectionThreads.indexOfKey(port) >= 0;
        }
    }

    private void setReceiverRegistered(boolean value) {
        receiverRegistered = value;
    }

    private boolean isReceiverRegistered() {
        return receiverRegistered;
    }

    public boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean value) {
        enabled = value;
    }

    public Map<String, RemoteWifiDevice> getRemoteDevices () { return remoteDeviceMap; }

    public SparseArray<RemoteWifiDevice> getBroadcastDevices () { return broadcastDevices; }

    int getWifiState() {
        return wifiState;
    }

    /**
     * Threads start only on a direct jump from DISABLED to CONNECTED, and ENABLED to CONNECTED
     * starts nothing. Any move into DISABLED from another state stops them. Example: CONNECTED to
     * ENABLED calls neither method.
     */
    void setWifiState(int value) {
        int oldState = wifiState;
        wifiState = value;
        // connect wifi
        if (value == NEON_WIFI_STATE_CONNECTED && oldState == NEON_WIFI_STATE_DISABLED) {
            wifiConnect();
        }
        // disconnect wifi
        if (value == NEON_WIFI_STATE_DISABLED && oldState != NEON_WIFI_STATE_DISABLED) {
            wifiDisconnect();
        }
    }

    /**
     * Tells each cached peer this side is DISCONNECTED, then empties the map. Holding the map lock
     * across the loop keeps other threads from adding peers while it runs.
     */
    public void cleanupRemoteDevices() {
        synchronized (remoteDeviceMap) {
            // send disconnect to remote devices
            for (RemoteWifiDevice remote: remoteDeviceMap.values()) {
                getHandler().txPlayerState(remote, ControlHandler.PlayerState.DISCONNECTED);
            }
            remoteDeviceMap.clear();
        }
    }

    private void initWifi() {
        // initialize intent filter
        intentFilter = new IntentFilter();
        // WifiReceiver.onReceive reacts only to NETWORK_STATE_CHANGED_ACTION and the
        // EXTRA_NETWORK_INFO string; the other registered actions arrive but are ignored.
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.EXTRA_NETWORK_INFO);
        intentFilter.addAction(WifiManager.EXTRA_WIFI_INFO);
        // register neon receiver
        registerReceiver();
    }

    /**
     * The new lock is acquired before the old one is released, so there is no gap without a held
     * lock during the swap.
     */
    private void acquireMulticastLock() {
        // Multicast lock
        WifiManager.MulticastLock newLock = wifiManager.createMulticastLock("neonmulticastlock");
        newLock.acquire();
        if (multicastLock != null) {
            multicastLock.release();
        }
        multicastLock = newLock;
    }

    /**
     * The flag prevents double registration. On API 26 and later the receiver is registered with
     * RECEIVER_NOT_EXPORTED.
     */
    private void registerReceiver() {
        if (!isReceiverRegistered()) {
            // register receiver
            setReceiverRegistered(true);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                CoreApplication.instance().registerReceiver(receiver, intentFilter);
            } else {
                CoreApplication.instance().registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            }
            // setup wifi lock
            acquireMulticastLock();
        }
    }

    /**
     * Clears the flag first, so a repeated call does nothing; a later registerReceiver can
     * register again and acquires a fresh lock.
     */
    public void unregisterReceiver() {
        if (isReceiverRegistered()) {
            setReceiverRegistered(false);
            CoreApplication.instance().unregisterReceiver(receiver);
            // release and drop the multicast lock; a new registration acquires a new one
            if (multicastLock != null) {
                multicastLock.release();
            }
            multicastLock = null;
        }
    }

    public boolean isConnected() {
        return getWifiState() == NEON_WIFI_STATE_CONNECTED;
    }

    /**
     * Start-up errors are logged, not thrown. If starting the accept thread throws, the UDP thread
     * is not started.
     */
    private synchronized void wifiConnect() {
        try {
            // server thread
            startAcceptThread();
            // udp thread
            startUdpCommunicationThread();

        } catch (Exception e) {
            CoreApplication.logMsg("WifiConnector.wifiConnect() error " + e.getMessage(), true);
            e.printStackTrace();
        }
    }

    private synchronized void startAcceptThread() {
        // Only server apps accept TCP connections, and they do so on the app's listening port.
        if (CoreApplication.instance().isServerApp()) {
            int port = CoreApplication.instance().listeningPort();
            acceptThread = new TcpAcceptThread(this, port);
            acceptThread.start();
        }
    }

    private synchronized void startUdpCommunicationThread() {
        // The UDP thread binds the local listening port and targets CLIENT_PORT through a
        // broadcast device built from a null ip, which is never added to remoteDeviceMap.
        int localPort = CoreApplication.instance().listeningPort();
        int remotePort = WifiConnector.CLIENT_PORT;
        RemoteWifiDevice remote = this.createRemoteWifiDevice(null, remotePort);
        // add broadcast device
        synchronized (broadcastDevices) {
            broadcastDevices.put(localPort, remote);
        }
        // start handler thread
        broadcastThread = new UdpCommunicationThread(this, localPort);
        broadcastThread.start();
    }

    /**
     * Starts an outgoing TCP connection to remote; this method does not add the thread to
     * connectionThreads.
     */
    private synchronized void startClientThread(RemoteWifiDevice remote) {
        CoreApplication.logMsg(String.format("WifiConnector.startClientThread() Device: %s",
                        remote.getInfoString()), true);
        // create client thread
        TcpClientThread clientThread = new TcpClientThread(this, remote);
        clientThread.start();
    }

    /**
     * Wraps an accepted or newly opened socket. It finds or creates the peer, starts a
     * TcpConnectionThread, replaces any thread under the same remote port, then sends the opening
     * game messages; failures are only logged.
     */
    public synchronized void startConnectionThread(Socket socket) {
        try {
            int port = socket.getPort();
            InetAddress address = socket.getInetAddress();
            String ip = "";
            if (address instanceof Inet4Address) {
                ip = address.toString().substring(1);
            }
            // server side maps every incoming client to the client port
            int devicePort = (CoreApplication.instance().isServerApp()) ? WifiConnector.CLIENT_PORT : port;
            // create connection thread
            RemoteWifiDevice remote = getRemoteDevice(ip, devicePort);
            CoreApplication.logMsg(String.format("WifiConnector.startConnectionThread() %s: %s (%s)",
                    CoreGame.getString(R.string.net_remote_device), remote.getIpAddress(), remote.getInfoString()), true);
            TcpConnectionThread connectionThread = new TcpConnectionThread(this, socket, remote);
            connectionThread.start();
            // add device to connection threads
            synchronized (connectionThreads) {
                // A previous thread on the same remote port is cancelled before it is replaced, so
                // the table holds at most one thread per port.
                TcpConnectionThread ct = connectionThreads.get(port);
                if (ct != null) {
                    ct.cancel();
                }
                connectionThreads.put(port, connectionThread);
            }
            // Both branches send identify; the client side also sends a second REQUEST after it.
            getHandler().txGameState(remote, ControlHandler.GameState.REQUEST);
            // Check device type
            if (CoreApplication.instance().isServerApp()) {
                getHandler().txGameIdentify(remote);
            } else {
                // transmit identify
                getHandler().txGameIdentify(remote);
                getHandler().txGameState(remote, ControlHandler.GameState.REQUEST);
            }
        } catch (Exception e) {
            CoreApplication.logMsg("WifiConnector.startConnectionThread() error " + e.getMessage(), true);
        }
    }

    /**
     * Stops the accept and UDP threads and empties broadcastDevices and connectionThreads;
     * remoteDeviceMap is kept. An exception partway through is logged and skips the remaining
     * steps.
     */
    private synchronized void wifiDisconnect() {
        try {
            // stop accept thread
            if (acceptThread != null) {
                acceptThread.cancel();
                acceptThread = null;
            }
            // stop udp communication thread
            if (broadcastThread != null) {
                broadcastThread.setRunning(false);
                broadcastThread = null;
            }
            // clear broadcast devices
            synchronized (broadcastDevices) {
                broadcastDevices.clear();
            }
            // reset connection threads
            resetConnectionThreads();
        } catch (Exception e) {
            CoreApplication.logMsg("WifiConnector.wifiDisconnect() error " + e.getMessage(), true);
        }
    }

    /**
     * Threads are only asked to stop through setRunning(false); the table is emptied at once
     * without waiting for them to finish.
     */
    public void resetConnectionThreads() {
        synchronized (connectionThreads) {
            for  (int i = 0; i < connectionThreads.size(); i++) {
                TcpConnectionThread connectionThread = connectionThreads.valueAt(i);
                connectionThread.setRunning(false);
            }
            connectionThreads.clear();
        }
    }

    /**
     * For a non-null ip, it resolves the address, caches the peer under "ip:port" and sends it
     * identify plus a DISCONNECTED player state; a failed lookup returns null. A null ip yields an
     * uncached broadcast device at the subnet broadcast address.
     */
    private RemoteWifiDevice createRemoteWifiDevice(final String ip, final int devicePort) {
        RemoteWifiDevice remote = null;
        String deviceKey =  String.format(Locale.ENGLISH, "%s:%d", ip, devicePort);
        //
        if (ip != null) {
            Inet4Address inetAddress = null;
            try {
                inetAddress = (Inet4Address)Inet4Address.getByName(ip);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            if (inetAddress != null) {
                // create device
                remote = new RemoteWifiDevice(this, inetAddress, devicePort);
                //
                onRemoteDeviceCreated(remote);
                synchronized (remoteDeviceMap) {
                    remoteDeviceMap.put(deviceKey, remote);
                }
                // send request to remote device
                getHandler().txGameIdentify(remote);
                getHandler().txPlayerState(remote, ControlHandler.PlayerState.DISCONNECTED);
            }
        } else {
            remote = new RemoteWifiDevice(this, getBroadcastAddress(), devicePort);
            remote.setBroadcast(true);
        }

        return remote;
    }

    RemoteWifiDevice getRemoteDevice(final String ip, final int devicePort) {
        RemoteWifiDevice remote = null;
        // Reuses a cached peer when one exists; otherwise it creates one, which for a non-null ip
        // also caches it.
        String deviceKey =  String.format(Locale.ENGLISH, "%s:%d", ip, devicePort);
        synchronized (remoteDeviceMap) {
            if (remoteDeviceMap.containsKey(deviceKey)) {
                remote = remoteDeviceMap.get(deviceKey);
            }
        }
        // create new remote device
        if (remote == null) {
            remote = createRemoteWifiDevice(ip, devicePort);
        }
        return remote;
    }

    public RemoteWifiDevice getRemoteDevice(String key) {
        RemoteWifiDevice remote = null;
        synchronized (remoteDeviceMap) {
            if (remoteDeviceMap.containsKey(key)) {
                remote = remoteDeviceMap.get(key);
            }
        }
        return remote;
    }

    /**
     * Looks up by local listening port, as stored by startUdpCommunicationThread; returns null
     * when there is no entry.
     */
    public RemoteWifiDevice getBroadcastDevice(final int key) {
        synchronized (broadcastDevices) {
            return broadcastDevices.get(key);
        }
    }

    /**
     * Rebuilds the device's IPv4 address from DHCP info, then takes the broadcast address of the
     * interface that carries it. If no interface matches, it assumes the last octet is the host
     * part. Returns null when the Wi-Fi service or DHCP info is missing.
     */
    public Inet4Address getBroadcastAddress() {
        try {
            if (wifiManager == null) return null;
            Inet4Address broadcastAddress = null;
            DhcpInfo dhcp = wifiManager.getDhcpInfo();
            if (dhcp == null) return null;
            //
            byte[] quads = new byte[4];
            try {
                // Takes the lowest byte first: if ipAddress holds 192, 168, 1, 20 from its low
                // byte upward, quads becomes 192.168.1.20.
                for (int k = 0; k < 4; k++) {
                    quads[k] = (byte) ((dhcp.ipAddress >> k * 8) & 0xFF);
                }

                InetAddress a = Inet4Address.getByAddress(quads);

                NetworkInterface iface = NetworkInterface.getByInetAddress(a);
                if (iface != null) {
                    // When several IPv4 addresses are bound, the broadcast address of the last one
                    // is kept.
                    for (InterfaceAddress ad : iface.getInterfaceAddresses()) {
                        if (ad.getAddress() instanceof Inet4Address) {
                            broadcastAddress = (Inet4Address) ad.getBroadcast();
                        }
                    }
                } else {
                    quads[3] = -1;
                    broadcastAddress = (Inet4Address) Inet4Address.getByAddress(quads);
                }

            } catch (UnknownHostException e) {
                CoreApplication.logMsg("WifiConnector.getBroadcastAddress() UnknownHostException=" + e.getMessage());
            }

            return broadcastAddress;
        } catch (IOException e) {
            CoreApplication.logMsg("WifiConnector.getBroadcastAddress() IOException=" + e.getMessage());
        }
        return null;
    }

    @Override
    public void sendRemoteMessage(RemoteDevice device, String msg) {
        if (device == null) return;
        // broadcast
        RemoteWifiDevice wifiDevice = (RemoteWifiDevice)device;
        if (!wifiDevice.isBroadcast()) {
            // connection thread
            TcpConnectionThread connectionThread;
            synchronized (connectionThreads) {
                connectionThread = connectionThreads.get(device.getPort());
            }
            if (connectionThread == null) {
                // broadcast thread
                if (broadcastThread == null) return;
            }
        }
        // update tx
        device.updateTxTimestamp();
        // udp
        wifiDevice.txPacketCounter++;
        // add message to remote outgoing messages queue
        device.addMsg(msg + "\n");
    }

    @Override
    public void connectTo(RemoteDevice remote) {
        CoreApplication.logMsg("WifiConnector.connectTo() Connect to game at " + remote.getDeviceName(), true);
        RemoteWifiDevice remoteWifiDevice = (RemoteWifiDevice) remote;
        startClientThread(remoteWifiDevice);
    }

    public void connectionPing() {}

    /**
     * Reads the live adapter state and logs the switch. It then requests the opposite state and
     * stores that in enabled before the system confirms it.
     */
    public void toggleWifi() {
        if (wifiManager != null) {
            enabled = wifiManager.isWifiEnabled();
            CoreApplication.logMsg("Wifi " + CoreGame.getString(R.string.lang_is3) + " " +
                    CoreGame.getString(((enabled) ? R.string.net_on : R.string.net_off)) + "; " +
                    CoreGame.getString(R.string.net_switching) + " " +
                    CoreGame.getString(((enabled) ? R.string.net_off : R.string.net_on)), true);
            enabled = !enabled;
            wifiManager.setWifiEnabled(enabled);
        }
    }

    /**
     * Opens the system Wi-Fi settings when not connected, or always on a long click; without an
     * activity it only logs.
     */
    public void showWifiSettings(boolean longClick) {
        if (wifiManager == null) {
            return;
        }
        //
        String msg = "Wifi " + CoreGame.getString(R.string.lang_is3) + " " + getStatusInfo();
        //
        enabled = wifiManager.isWifiEnabled();
        if (!isConnected() || longClick) {
            String s = msg + "; " + CoreGame.getString(R.string.net_open_settings);
            CoreApplication.logMsg(s, true);
            // show settings
            CoreActivity activity = CoreGame.activity();
            if (activity != null) {
                activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        }
    }

    @Override
    public String getStatusInfo() {
        String info;
        if (isConnected()) {
            info = CoreGame.getString(R.string.net_connected);
        } else {
            info = CoreGame.getString(isEnabled() ? R.string.net_enabled : R.string.net_disabled);
        }
        return info;
    }

    /**
     * Does not depend on wifiState. It asks ConnectivityManager whether the active network uses
     * Wi-Fi, through NetworkCapabilities on API 23 and later and NetworkInfo before that.
     */
    public boolean isWifiConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) CoreApplication.instance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connMgr.getActiveNetwork();
            if (network == null) return false;
            NetworkCapabilities networkCapabilities = connMgr.getNetworkCapabilities(network);
            return networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        } else {
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }
    }

    /**
     * Meant to be called periodically. Once the previous deadline has passed, it moves
     * multicastRefreshTime forward by MULTICAST_LOCK_INTERVAL, and it runs connectionPing while
     * connected.
     */
    public void Iterate() {
        // refresh multicast
        if (System.currentTimeMillis() > multicastRefreshTime) {
            multicastRefreshTime = System.currentTimeMillis() + MULTICAST_LOCK_INTERVAL;
        }
        //
        if (getWifiState() == NEON_WIFI_STATE_CONNECTED) {
            // diagnose comms
            connectionPing();
        }
    }
}
