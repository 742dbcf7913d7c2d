/*
 * Decodes incoming text from either link and sends replies. handleMessage runs on the main looper:
 * it resolves the sending RemoteDevice from the bundle (IP and PORT for Wi-Fi, BT otherwise),
 * appends the raw chunk to that device's buffer and processes every message the buffer yields.
 * rxMessage splits each message at its first space into a Command and a payload and dispatches it
 * to an abstract rx hook. Subclasses supply those hooks and txControllerButtons, and outgoing
 * commands go through sendMessage in the same one-line format.
 */
package network;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.CoreApplication;

import game.CoreGame;
import game.RemoteDevice;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message translator shared by both links. A message is one line: the Command's name, then a
 * space and its payload where it has one, e.g. "PLAYER_STATE READY" (see README.md).
 */
public abstract class ControlHandler extends Handler {

    /**
     * The what code of a posted Message. handleMessage treats HANDLER_WIFI as Wi-Fi and any other
     * value as Bluetooth.
     */
    public enum MessageType {
        HANDLER_WIFI(1), HANDLER_BT(2);
        private final int value;
        MessageType(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public enum ApplicationType {
        INVALID(0), NEON_CONTROL(1), NEON_PROJECT(2), SEATTLE_PROJECT(3), BERLIN_PROJECT(4);
        private final int value;
        ApplicationType(int value) { this.value = value; }
        public int getValue() { return value; }
        /**
         * Unknown numbers map to INVALID instead of throwing; for example, fromValue(7) gives
         * INVALID.
         */
        public static ApplicationType fromValue(int value) {
            for (ApplicationType type : values()) {
                if (type.value == value) return type;
            }
            return INVALID;
        }
    }

    public enum PlayerState { DISCONNECTED, READY, PLAYING, GAMEOVER, PAUSED, REJECTED }

    public enum GameState { REQUEST }

    public enum Command {
        CONTROLLER_BUTTONS, LEFTBAR, RIGHTBAR, PING,
        GAME_IDENTIFY,      // identity of the sender, asking for the peer's
        GAME_IDENTITY,      // identity of the sender, as the answer
        GAME_STATE, PLAYER_STATE, PLAYER_INFO, PLAYER_HEALTH, COLLISION, CLOSE_TCP,
        GAME_START, GAME_RESTART, DISCONNECT, PLAYER_COLOR
    }

    public ControlHandler() {
        // Bound to the main looper, so messages posted from network threads are handled on the UI
        // thread.
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle data = msg.getData();
        final boolean wifi = (msg.what == MessageType.HANDLER_WIFI.getValue());
        RemoteDevice device = wifi
                ? CoreApplication.getWifiConnector().getRemoteDevice(data.getString("IP"), data.getInt("PORT"))
                : CoreApplication.getBluetoothConnector().getRemote(data.getString("BT"));
        // When the connector cannot resolve the sender, the whole chunk is dropped.
        if (device == null) return;
        // The chunk goes into the device's buffer first. The loop below then takes out as many
        // messages as the buffer holds, which may be none.
        device.addReceivedData(data.getString("MSG"));
        String line;
        while ((line = device.pollReceivedMessage()) != null) {
            device.updateTimestamp();
            // Only Wi-Fi counts packets, and it counts once per message taken out, not per
            // datagram.
            if (wifi) device.rxPacketCounter++;
            rxMessage(device, line);
        }
    }

    private void rxMessage(RemoteDevice device, String line) {
        // Splits at the first space only, so the payload may contain spaces; PLAYER_INFO followed
        // by a JSON object gives the whole object as payload. A line without a space gets an empty
        // payload.
        String[] parts = line.trim().split(" ", 2);
        String payload = (parts.length > 1) ? parts[1] : "";
        try {
            // An unknown command name makes valueOf throw IllegalArgumentException, so the line is
            // logged and dropped below. Enum commands with no case here, such as GAME_START, reach
            // default and are only logged.
            switch (Command.valueOf(parts[0])) {
                case PING:
                    break;
                case GAME_IDENTIFY:
                    // An identify is answered with this side's identity, while an identity reply
                    // is only stored, so the exchange ends after one round.
                    device.setIdentityInfo(new JSONObject(payload));
                    sendMessage(device, Command.GAME_IDENTITY, identity());
                    break;
                case GAME_IDENTITY:
                    device.setIdentityInfo(new JSONObject(payload));
                    break;
                case PLAYER_STATE:
                    rxPlayerState(device, PlayerState.valueOf(payload));
                    break;
                case PLAYER_INFO:
                    rxPlayerInfo(device, new JSONObject(payload));
                    break;
                case PLAYER_HEALTH:
                    rxPlayerHealth(device, payload);
                    break;
                case COLLISION:
                    // NumberFormatException is an IllegalArgumentException, so a non-numeric
                    // payload is dropped by the same catch.
                    rxCollision(device, Integer.parseInt(payload));
                    break;
                case CLOSE_TCP:
                    rxCloseTcp(device);
                    break;
                default:
                    CoreApplication.logMsg("ControlHandler: unhandled message '" + line + "'");
            }
        } catch (IllegalArgumentException | JSONException e) {
            // Exceptions of other types raised inside the rx hooks are not caught here.
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "ControlHandler: dropped message '%s' error='%s'",
                    line, e.getMessage()));
        }
    }

    /**
     * Builds the JSON sent with GAME_IDENTIFY and GAME_IDENTITY: the app's random id, the device
     * model, a name that falls back to the model when there is no Bluetooth name, and the numeric
     * ApplicationType. On a JSON error, the fields put so far are still returned.
     */
    private String identity() {
        JSONObject id = new JSONObject();
        try {
            String name = BluetoothConnector.getLocalBluetoothName();
            id.put("id", CoreApplication.getAppRandomIdStr());
            id.put("model", Build.MODEL);
            id.put("name", (name != null) ? name : Build.MODEL);
            id.put("app", CoreGame.getApplicationType().getValue());
        } catch (JSONException e) {
            CoreApplication.logMsg("ControlHandler.identity() error " + e.getMessage());
        }
        return id.toString();
    }

    public void sendMessage(RemoteDevice device, Command command, String payload) {
        if (device == null) return;
        // An empty payload sends the bare command name, so PING rather than PING followed by a
        // space. A null device is ignored, and the payload must not be null.
        device.sendMessage(payload.isEmpty() ? command.name() : command.name() + " " + payload);
    }

    public void sendMessage(RemoteDevice device, Command command, int value) {
        sendMessage(device, command, String.valueOf(value));
    }

    public void txPing(RemoteDevice device) { sendMessage(device, Command.PING, ""); }

    public void txGameIdentify(RemoteDevice device) { sendMessage(device, Command.GAME_IDENTIFY, identity()); }

    public void txGameState(RemoteDevice device, GameState state) { sendMessage(device, Command.GAME_STATE, state.name()); }

    public void txPlayerState(RemoteDevice device, PlayerState state) { sendMessage(device, Command.PLAYER_STATE, state.name()); }

    public void txGameStart(RemoteDevice device) { sendMessage(device, Command.GAME_START, ""); }

    public void txGameRestart(RemoteDevice device) { sendMessage(device, Command.GAME_RESTART, ""); }

    public void txDisconnect(RemoteDevice device) { sendMessage(device, Command.DISCONNECT, ""); }

    public void txPlayerColor(RemoteDevice device) { sendMessage(device, Command.PLAYER_COLOR, ""); }

    public abstract void rxPlayerState(RemoteDevice device, PlayerState state);

    public abstract void rxPlayerInfo(RemoteDevice device, JSONObject info);

    public abstract void rxPlayerHealth(RemoteDevice device, String health);

    public abstract void rxCollision(RemoteDevice device, int action);

    public abstract void rxCloseTcp(RemoteDevice device);

    public abstract void disconnectPlayer(RemoteDevice device);

    public abstract void txControllerButtons();
}
