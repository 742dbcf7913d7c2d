/*
 * Client-side Wifi connector that replaces the inherited ping and broadcast limits with its own
 * values. On each connection ping while connected, it asks every remote device that reports
 * neither an id nor a model to identify itself, through the client handler.
 */
package network;

public class ClientWifiConnector extends WifiConnector {

    // === Constructor ===
    public ClientWifiConnector(ControlHandler handler)
    {
        super(handler);
        MAX_PING_TIMESTAMP = 666;
        MAX_BROADCAST_TIMESTAMP = 4444;
    }

    @Override
    public ControlClientHandler getHandler()
    {
        return (ControlClientHandler)super.getHandler();
    }

    @Override public void connectionPing()
    {
        if (!isConnected()) return;

        // === Periodically ask devices that have not identified themselves yet to identify ===
        final long now = System.currentTimeMillis();
        // Throttles the identify sweep to one per 4444 ms interval; the timestamp is reset after
        // the loop, so the sweep's own time is not counted.
        if (now - broadcastDeviceTxTimestamp > MAX_BROADCAST_TIMESTAMP) {
            for (RemoteWifiDevice dev : getRemoteDevices().values()) {
                if (dev.getDeviceId().isEmpty() && dev.getDeviceModel().isEmpty()) getHandler().txGameIdentify(dev);
            }
            broadcastDeviceTxTimestamp = System.currentTimeMillis();
        }
    }

}
