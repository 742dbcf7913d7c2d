package network;

import app.CoreApplication;

import game.RemoteDevice;

/**
 * A link to peers (Wi-Fi or Bluetooth): what it receives goes to its handler, what the handler
 * sends goes out through sendRemoteMessage.
 */
public abstract class Connector {

    /**
     * Fixed at construction. Received data is posted to this handler.
     */
    private final ControlHandler handler;

    public Connector(ControlHandler handler) {
        this.handler = handler;
    }

    public ControlHandler getHandler() {
        return handler;
    }

    public abstract boolean adapterExists();

    public abstract String getStatusInfo();

    public abstract void sendRemoteMessage(RemoteDevice device, String msg);

    public abstract void connectTo(RemoteDevice device);

    /**
     * Only logs. Subclasses may override this to keep the new device.
     */
    public void onRemoteDeviceCreated(RemoteDevice device) {
        CoreApplication.logMsg(getClass().getSimpleName() + ": new remote device " + device.getIdString());
    }
}
