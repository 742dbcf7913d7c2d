package network;

import game.RemoteDevice;

import java.net.Inet4Address;
import java.util.Locale;

/**
 * A Wi-Fi peer, filed by WifiConnector under its "ip:port" key; the broadcast device has no
 * registered key and may have a null address.
 */
public class RemoteWifiDevice extends RemoteDevice {

    /**
     * May be null for the broadcast device. The UDP sender skips devices with no address.
     */
    private final Inet4Address ipAddress;
    private boolean broadcast = false;

    public RemoteWifiDevice(Connector connector, Inet4Address ipAddress, int port) {
        super(connector);
        this.ipAddress = ipAddress;
        setPort(port);
    }

    public void setBroadcast(boolean broadcast) {
        this.broadcast = broadcast;
    }

    public boolean isBroadcast() {
        return broadcast;
    }

    public Inet4Address getIpAddress() {
        return ipAddress;
    }

    @Override
    public String getIdString() {
        // A null address prints as "null", e.g. "null:1666".
        return String.format(Locale.ENGLISH, "%s:%d", (ipAddress != null) ? ipAddress.getHostAddress() : null, getPort());
    }

    @Override
    public String getInfoString() {
        // trim drops the leading space when the readable id is empty.
        return (getReadableDeviceId() + " " + getIdString()).trim();
    }

    @Override
    public boolean canConnect() {
        // Needs the Wi-Fi connection up and a peer identified as one of the three game apps.
        return ((WifiConnector) getConnector()).isConnected()
                && (isNeonProject() || isSeattleProject() || isBerlinProject());
    }

    @Override
    public void sendMessage(String message) {
        getConnector().sendRemoteMessage(this, message);
    }

    /**
     * Ends the TCP links; the controller has one game at a time.
     */
    @Override
    public void closeConnection() {
        ((WifiConnector) getConnector()).resetConnectionThreads();
    }
}
