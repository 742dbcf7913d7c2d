/*
 * Translates controller-side network messages into local player and game state held in a single
 * PlayerInfo. Incoming player info, health, collision and state messages update that object, and
 * the remote device stored in it is the target for outgoing buttons, bar heights and pings. The
 * constructor leaves PlayerInfo null, so setPlayerInfo must run before any message arrives or
 * Iterate is called. Iterate is meant to be called periodically: it drops a dead game connection,
 * then sends controller bits and pings when the remote's last transmit is stale. gameDisconnect is
 * the shared teardown that resets state and color and clears the remote.
 */
package network;

import android.widget.EditText;

import app.CoreApplication;
import app.NeonControlActivity;
import app.NeonControlApplication;

import game.CoreGame;
import game.GameState.GameType;
import game.NeonControlView;
import game.PlayerInfo;
import game.RemoteDevice;

import java.util.Locale;

import org.json.JSONObject;

// Controller message translator
public class ControlClientHandler extends ControlHandler
{
    /**
     * Null until setPlayerInfo is called; nearly every method dereferences it without a check.
     */
    private PlayerInfo playerInfo = null;

    /**
     * Time of the last controller-button send, stamped by txControllerButtons; it is only read
     * through its getter in this class.
     */
    private long txMotionTimestamp = 0L;

    // Fun collision vibration interval
    private int collideVibInterval = 0;

    /**
     * The application argument is ignored and no field is set here.
     */
    public ControlClientHandler(NeonControlApplication app)
    {
    }

    public PlayerInfo getPlayerInfo() { return playerInfo; }

    public void setPlayerInfo(PlayerInfo info) { playerInfo = info; }

    public long getTxMotionTimestamp() { return txMotionTimestamp; }

    public void updateTxMotionTimestamp() { txMotionTimestamp = System.currentTimeMillis(); }

    @Override
    public void rxPlayerInfo(RemoteDevice device, JSONObject msg)
    {
        // Number of the step that failed, reported in the log
        int what = 1;
        // Each step increments what only after it succeeds, so the logged number names the failing
        // field: a missing "lives" key throws while what is 4. Fields set before the failure stay
        // applied, and setLogColor is skipped.
        try {
            playerInfo.setScore(msg.getInt("score")); what++;
            playerInfo.playerNumber = msg.getInt("no"); what++;
            playerInfo.setPlayerColor(msg.getInt("color")); what++;
            playerInfo.setLives(msg.getInt("lives")); what++;
            playerInfo.setWobbly(msg.getInt("wobbly")); what++;
            playerInfo.setPlayerSize((float)msg.getDouble("size")); what++;

            // === Set the logcat window color ===
            setLogColor();
        } catch (Exception err) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH,
                    "ControlClientHandler.rxPlayerInfo() err=%d error='%s' json='%s'",
                    what, err.getMessage(), msg.toString()), true);
        }
    }

    /**
     * Recolors the log view only when it exists and the game is ready; a zero color from the
     * helper falls back to light gray.
     */
    private void setLogColor()
    {
        EditText logList = CoreApplication.getApplicationLogList();
        if (logList != null && getPlayerInfo().isGameReady()) {
            int color = CoreGame.helper().getPacmanColor(
                    getPlayerInfo().getPlayerColor(), 1, 0.0f);
            if (color == 0) color = 0xffc0c0c0; // light gray
            logList.setTextColor(color);
            logList.setBackgroundColor(0xff000040); // dark blue
            logList.invalidate();
        }
    }

    @Override
    public void rxCollision(RemoteDevice fromDevice, int action)
    {
        // Vibrates once for 7 ms with no delay and no repeat (-1), then skips the next 0 to 2
        // collisions. For example, nextInt(3) returning 2 makes the following two calls only count
        // down.
        if (collideVibInterval == 0) {
            long pattern[] = {0L, 7L};
            CoreApplication.instance().getVibrator().vibrate(pattern, -1);
            collideVibInterval = CoreApplication.rand.nextInt(3);
        } else {
            collideVibInterval--;
        }
    }

    public boolean remoteDeviceDead()
    {
        // With no remote assigned, the device is not treated as dead, so Iterate does not
        // disconnect.
        if (getPlayerInfo().getRemote() == null) return false;

        return getPlayerInfo().getRemote().isDead();
    }

    @Override
    public void txControllerButtons()
    {
        NeonControlView controlView = NeonControlApplication.getControlView();
        if (controlView == null) {
            return;
        }

        updateTxMotionTimestamp();

        // The bits are read before the changed flag is cleared, so the flag reflects only changes
        // made after this send.
        final int controllerBits = getPlayerInfo().getController().getBits();
        getPlayerInfo().getController().setChanged(false);

        sendMessage(getPlayerInfo().getRemote(), Command.CONTROLLER_BUTTONS, controllerBits);
    }

    public void txLeftBar(int height)
    {
        sendMessage(getPlayerInfo().getRemote(), Command.LEFTBAR, height);
    }

    public void txRightBar(int height)
    {
        sendMessage(getPlayerInfo().getRemote(), Command.RIGHTBAR, height);
    }

    @Override
    public void rxPlayerHealth(RemoteDevice fromDevice, String healthString)
    {
        // A non-numeric string throws NumberFormatException here and leaves health unchanged.
        final float health = Float.parseFloat(healthString);
        playerInfo.setHealth(health);
    }


    // Handle incoming player state message (disconnect, ready, playing, gameover, pause, rejected)
    @Override
    public void rxPlayerState(RemoteDevice rxDevice, PlayerState newState)
    {
        CoreApplication.logMsg(String.format("rxPlayerState() state=%s from=%s [%s]",
                newState.toString(), rxDevice.getIdString(), rxDevice.getReadableDeviceId()));

        if (newState == PlayerState.DISCONNECTED) {
            CoreGame.setGameType(GameType.NONE);
            gameDisconnect(rxDevice);
        }
        else if (newState == PlayerState.READY) {
            // The previous state is captured before the overwrite, so the greeting prints only on
            // a transition into READY, not on repeated READY messages.
            PlayerState oldState = getPlayerInfo().getState();

            getPlayerInfo().setState(PlayerState.READY);
            getPlayerInfo().setRemote(rxDevice);
            CoreApplication.logMsg(String.format(Locale.ENGLISH,"rxPlayerState(): Game connected [%s]",
                    rxDevice.getReadableDeviceId()), true);
            NeonControlApplication.playTone(37, 333);

            // === Remember the server and greet on first connect ===
            if (NeonControlApplication.getControlView() != null) {
                // Records this server's id in the control view for later reconnects.
                NeonControlApplication.getControlView().setLastNeonServer(rxDevice.getIdString());

                if (oldState != PlayerState.READY) {
                    if (getPlayerInfo().isNeon()) {
                        ((NeonControlActivity)CoreGame.activity()).printHelloPacman();
                    }
                    if (getPlayerInfo().isSeattle()) {
                        ((NeonControlActivity)CoreGame.activity()).printHelloAlien();
                    }
                    if (getPlayerInfo().isBerlin()) {
                        ((NeonControlActivity)CoreGame.activity()).printHelloBerlin();
                    }
                }
            }
            // The checks run in order, so if a device reports more than one project, the last true
            // check (Berlin) decides the game type.
            if (rxDevice.isNeonProject()) CoreGame.setGameType(GameType.NEON);
            if (rxDevice.isSeattleProject()) CoreGame.setGameType(GameType.SEATTLE);
            if (rxDevice.isBerlinProject()) CoreGame.setGameType(GameType.BERLIN);
        }
        else if (newState == PlayerState.PLAYING) {
            getPlayerInfo().setState(PlayerState.PLAYING);
            CoreApplication.logMsg(String.format(Locale.ENGLISH,"rxPlayerState(): Game started [" +
                    "%s]", rxDevice.getReadableDeviceId()), true);

            getPlayerInfo().setRemote(rxDevice);
            NeonControlApplication.playTone(86,333);

            if (rxDevice.isNeonProject()) CoreGame.setGameType(GameType.NEON);
            if (rxDevice.isSeattleProject()) CoreGame.setGameType(GameType.SEATTLE);
            if (rxDevice.isBerlinProject()) CoreGame.setGameType(GameType.BERLIN);
        }
        else if (newState == PlayerState.GAMEOVER) {
            getPlayerInfo().setState(PlayerState.GAMEOVER);
            getPlayerInfo().setRemote(rxDevice);
            CoreApplication.logMsg(String.format(Locale.ENGLISH,"rxPlayerState(): Game over" +
                    " [%s]", rxDevice.getReadableDeviceId()), true);
        }
        else if (newState == PlayerState.PAUSED) {
            getPlayerInfo().setState(PlayerState.PAUSED);
            getPlayerInfo().setRemote(rxDevice);
            CoreApplication.logMsg(String.format(Locale.ENGLISH,"rxPlayerState(): Paused [%s]",
                    rxDevice.getReadableDeviceId()), true);
        }
        else if (newState == PlayerState.REJECTED) {
            // === Connection refused by the game ===
            getPlayerInfo().setState(PlayerState.DISCONNECTED);
            // Unlike gameDisconnect, this path neither closes the connection nor clears the stored
            // remote; it only resets state and game type before notifying the device.
            CoreGame.setGameType(GameType.NONE);

            rxDevice.connectionRejected();
            CoreApplication.logMsg(String.format(Locale.ENGLISH,"rxPlayerState(): Connection" +
                    " rejected [%s]", rxDevice.getReadableDeviceId()), true);
        }
        // Runs after every branch, including states not handled above.
        CoreGame.activityUpdateUI();
    }

    // incoming CLOSETCP from the server; we should close our connection...
    @Override
    public void rxCloseTcp(RemoteDevice rxDevice)
    {
        // Resets the global connector's threads rather than acting on rxDevice alone.
        CoreApplication.getWifiConnector().resetConnectionThreads();
    }

    // Periodic interval
    public void Iterate()
    {
        // === Check for non-working TCP connection in game ===
        if (getPlayerInfo().isGameConnected() && remoteDeviceDead()) {
            CoreApplication.logMsg("ControlClientHandler: Game timeout; Disconnected", true);
            // gameDisconnect clears the remote, so the null check just below returns early on the
            // same call.
            gameDisconnect(getPlayerInfo().getRemote());
        }

        RemoteDevice rxDevice = getPlayerInfo().getRemote();
        if (rxDevice == null) return;

        // === Periodic data-send of controller data ===
        if (System.currentTimeMillis() - rxDevice.getTxTimestamp() > WifiConnector.MIN_CONTROLLER_TX_INTERVAL) {
            // Controller bits go out only while the game is running and the device's last transmit
            // is older than MIN_CONTROLLER_TX_INTERVAL.
            if (getPlayerInfo().isGameRunning()) {
                txControllerButtons();
            }
        }

        // === Send periodic ping packet to the connected RemoteDevice ===
        if (System.currentTimeMillis() - rxDevice.getTxTimestamp() > WifiConnector.MAX_PING_TIMESTAMP) {
            // The ping check reads the same transmit timestamp as the button send above, against
            // the larger MAX_PING_TIMESTAMP limit.
            txPing(rxDevice);
        }
    }

    @Override
    public void disconnectPlayer(RemoteDevice remoteDevice)
    {
        // Ignored unless a game is connected, so disconnecting an idle player does nothing.
        if (getPlayerInfo().isGameConnected()) {
            gameDisconnect(remoteDevice);
        }
    }

    public void gameDisconnect(RemoteDevice remoteDevice)
    {
        // The guard keeps the log, color reset and tone to a single run per disconnect, but the
        // connection close and the remote clear below run on every call.
        if (getPlayerInfo().getState() != PlayerState.DISCONNECTED) {
            CoreApplication.logMsg("gameDisconnect(): Disconnected from " + remoteDevice.getIdString(), true);

            getPlayerInfo().setState(PlayerState.DISCONNECTED);
            // Color is zeroed before setLogColor, which recolors the log only if the game still
            // reports ready.
            getPlayerInfo().setPlayerColor(0);
            setLogColor();

            NeonControlApplication.playTone(94,333);
        }
        remoteDevice.closeConnection();
        getPlayerInfo().setRemote(null);
    }


}
