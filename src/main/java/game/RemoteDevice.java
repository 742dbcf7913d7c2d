/*
 * Abstract base for a remote peer reached through a Connector. It holds identity fields,
 * application-type flags, framing of incoming text, an outgoing message queue, and activity and
 * rejection timestamps. Incoming raw text goes to addReceivedData, which splits it into
 * newline-terminated messages that pollReceivedMessage drains. addMsg queues outgoing text and
 * stamps the transmit time. Subclasses supply canConnect and sendMessage, and gameConnect hands
 * this device to the connector.
 */
package game;

import app.CoreApplication;

import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

import network.Connector;
import network.ControlHandler;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RemoteDevice {

    private final Connector connector;

    private boolean isNeonControl = false;
    private boolean isNeonProject = false;
    private boolean isSeattleProject = false;
    private boolean isBerlinProject = false;

    /**
     * Package-private, and read and written through isConnected and setConnected.
     */
    boolean connected;                                    // data connection is active

    /**
     * Both fields are touched only by the synchronized methods, so they are guarded by this
     * object's monitor.
     */
    private final Queue<String> receivedMessages = new LinkedList<>();
    private String receivedRemainder = "";

    public RemoteDevice(Connector connector) {
        this.connector = connector;
    }

    public Connector getConnector() {
        return connector;
    }

    public void closeConnection() {
    }

    public boolean isNeonControl() {
        return isNeonControl;
    }

    public boolean isNeonProject() {
        return isNeonProject;
    }

    public boolean isSeattleProject() {
        return isSeattleProject;
    }

    public boolean isBerlinProject() {
        return isBerlinProject;
    }

    /**
     * Example: "a\nb\nc" queues a and b and keeps "c"; a later "d\n" completes "cd". Empty lines
     * are dropped, and data ending exactly at a newline leaves no remainder.
     */
    public synchronized void addReceivedData(String rxMessage) {
        if (!receivedRemainder.isEmpty()) {
            rxMessage = receivedRemainder + rxMessage;
            receivedRemainder = "";
        }
        while (true) {
            int newLine = rxMessage.indexOf('\n');
            if (newLine < 0) {
                receivedRemainder = rxMessage;
                break;
            }
            String msg = rxMessage.substring(0, newLine);
            if (msg.length() > 0)
                receivedMessages.add(msg);
            rxMessage = rxMessage.substring(newLine + 1);
            if (rxMessage.length() <= 0)
                break;
        }
    }

    public synchronized String pollReceivedMessage() {
        // Returns null when no complete message is waiting.
        return receivedMessages.poll();
    }

    private int port = 0;                            // port number to connect to

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    private String deviceId = "";
    private String deviceName = "";
    private String deviceModel = "";

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getReadableDeviceId() {
        // Falls back to the model when the name is null or empty.
        if ((deviceName != null) && !deviceName.isEmpty())
            return deviceName;
        return deviceModel;
    }

    /**
     * Expects exactly four '/'-separated fields, id/model/name/type, such as "x/y/z/2". Other
     * field counts change nothing, and a non-numeric type throws from parseInt after the first
     * three fields are already set.
     */
    public void setIdentificationFromLinearString(String idstring) {
        String[] s = idstring.split("/");
        if (s.length == 4) {
            deviceId = s[0];
            deviceModel = s[1];
            deviceName = s[2];
            int val = Integer.parseInt(s[3]);
            ControlHandler.ApplicationType remoteType = ControlHandler.ApplicationType.fromValue(val);
            setApplicationType(remoteType);
        }
    }

    public void setIdentityInfo(JSONObject idJson) {
        // Fields are reset first and then filled in order, so a missing "name" key leaves the id
        // and model set, the name empty and the type INVALID.
        deviceId = "";
        deviceModel = "";
        deviceName = "";
        setApplicationType(ControlHandler.ApplicationType.INVALID);
        try {
            deviceId = idJson.getString("id");
            deviceModel = idJson.getString("model");
            deviceName = idJson.getString("name");
            int val = idJson.getInt("app");
            ControlHandler.ApplicationType remoteType = ControlHandler.ApplicationType.fromValue(val);
            setApplicationType(remoteType);
        } catch (JSONException e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "RemoteDevice.setIdentityInfo() json='%s' error='%s'", idJson, e.getMessage()), true);
        }
    }

    public void setApplicationType(ControlHandler.ApplicationType remoteType) {
        // At most one flag is true; INVALID or any unlisted type clears all four.
        isNeonControl = (remoteType == ControlHandler.ApplicationType.NEON_CONTROL);
        isNeonProject = (remoteType == ControlHandler.ApplicationType.NEON_PROJECT);
        isSeattleProject = (remoteType == ControlHandler.ApplicationType.SEATTLE_PROJECT);
        isBerlinProject = (remoteType == ControlHandler.ApplicationType.BERLIN_PROJECT);
    }

    public String getIdString() {
        // The base returns null here, so callers must handle a null id or info string.
        return null;
    }

    public String getInfoString() {
        return null;
    }

    private long timestamp = 0;                      // last activity timestamp

    long getTimestamp() {
        return timestamp;
    }

    public void updateTimestamp() {
        timestamp = System.currentTimeMillis();
    }

    private long txTimestamp = 0;                    // transmission timestamp

    public long getTxTimestamp() {
        return txTimestamp;
    }

    public void updateTxTimestamp() {
        txTimestamp = System.currentTimeMillis();
    }


    // network transmitted messages - queue
    //
    private final Queue<String> msgQueue = new LinkedList<>();

    /**
     * addMsg locks on this queue object, so code draining it through this getter must hold the
     * same lock for consistent access.
     */
    public Queue<String> getMsgQueue() {
        return msgQueue;
    }

    public void addMsg(String msg) {
        synchronized (msgQueue) {
            updateTxTimestamp();
            msgQueue.add(msg);
        }
    }

    // end network tx messages

    // network alive algo
    //

    public boolean isAlive() {
        // Alive means a message arrived within the last 10 s; a timestamp of 0 never counts, so a
        // device that never received anything is neither alive nor dead.
        return (timestamp > 0)						// received a message
                && ((System.currentTimeMillis() - timestamp) < 10 * 1000);
    }

    public boolean isDead() {
        // Dead after 30 s of silence; between 10 s and 30 s a device is neither alive nor dead.
        return (timestamp > 0)						    // received a message
                && ((System.currentTimeMillis() - timestamp) > 3 * 10 * 1000);
    }

    public int rxPacketCounter = 0;
    public int txPacketCounter = 0;

    // end network alive

    // connection rejection
    //
    public long timestampConnectionRejected = 0;

    public void connectionRejected() {
        timestampConnectionRejected = System.currentTimeMillis();
    }

    public boolean isConnectionRejected() {
        // True for 10 s after connectionRejected; with the initial timestamp of 0 the difference
        // is far larger, so the result is false.
        final int MAX_REJECTED_TIME = 10000;
        return (System.currentTimeMillis() - timestampConnectionRejected < MAX_REJECTED_TIME);
    }

    public float getConnectionRejectedProgress() {
        long rejectedTime = System.currentTimeMillis() - timestampConnectionRejected;
        final int MAX_REJECTED_TIME = 10000;
        // Rises from 0 to 1 across the 10 s window, for example 2500 ms gives 0.25; it is not
        // clamped and exceeds 1 afterwards.
        return (float) rejectedTime / MAX_REJECTED_TIME;
    }

    // end connection rejection

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    private PlayerInfo player = null;

    public PlayerInfo getPlayer() {
        return player;
    }

    public void setPlayer(PlayerInfo player) {
        this.player = player;
    }

    public abstract boolean canConnect();

    public abstract void sendMessage(String message);

    public void gameConnect() {
        // Logs the target name, then lets the connector start the connection for this device.
        CoreApplication.logMsg("RemoteDevice.gameConnect() Connect to game at " + getDeviceName());
        getConnector().connectTo(this);
    }

}
