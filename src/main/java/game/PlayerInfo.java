/*
 * Holds one player's view of a game: a PlayerState with the time it last became READY, the remote
 * device it plays against, and the values the game reports, such as score, lives, health and
 * colour. The is... queries derive everything from the state and the remote, so callers change the
 * state only through setState. Colour and icon are linked: a new colour drops the cached icon. The
 * controller setter calls controllerChanged, an empty hook that subclasses can override.
 */
package game;

import android.graphics.Bitmap;

import network.ControlHandler.PlayerState;

/**
 * The player's state as the game reports it: connection state, the remote game, score, lives,
 * health and colour, and the controller that drives it.
 */
public class PlayerInfo {

    /**
     * Starts as DISCONNECTED, so isGameConnected is false until a state arrives.
     */
    private PlayerState state = PlayerState.DISCONNECTED;
    /**
     * Zero until the first READY, so before that getTimeGameReady counts from the epoch.
     */
    private long timestampGameReady = 0;
    private RemoteDevice remote = null;

    private int score = 0;
    public int playerNumber = 0;
    private int lives = 0;
    private int wobbly = 0;
    private float playerSize = 0;
    private float health = 0;
    private int playerColor = 0;
    private Bitmap playerIcon = null;
    private Controller controller = null;

    public PlayerState getState() {
        return state;
    }

    public void setState(PlayerState state) {
        // The timestamp is taken only on entering READY. Repeated READY reports keep the first
        // time, while READY after any other state restarts it.
        if (state == PlayerState.READY && this.state != PlayerState.READY) {
            timestampGameReady = System.currentTimeMillis();
        }
        this.state = state;
    }

    public boolean isGameConnected() {
        return state != PlayerState.DISCONNECTED;
    }

    public boolean isGameReady() {
        return state == PlayerState.READY;
    }

    public boolean isGameActive() {
        return state == PlayerState.PLAYING;
    }

    public boolean isGameRunning() {
        // Running includes PAUSED and GAMEOVER, unlike isGameActive, which is PLAYING only. READY
        // and REJECTED count as connected but not running.
        return state == PlayerState.PLAYING || state == PlayerState.PAUSED || state == PlayerState.GAMEOVER;
    }

    public boolean isGamePaused() {
        return state == PlayerState.PAUSED;
    }

    public boolean isGameOver() {
        return state == PlayerState.GAMEOVER;
    }

    /**
     * Seconds since the state became READY.
     */
    public float getTimeGameReady() {
        // Example: READY stamped 2500 ms ago gives 2.5. The value keeps growing after the state
        // leaves READY, because only entering READY resets it.
        return (System.currentTimeMillis() - timestampGameReady) / 1000.0f;
    }

    public RemoteDevice getRemote() {
        return remote;
    }

    public void setRemote(RemoteDevice remote) {
        this.remote = remote;
    }

    public boolean isNeon() {
        // False without a remote; otherwise the remote's identity decides.
        return remote != null && remote.isNeonProject();
    }

    public boolean isSeattle() {
        return remote != null && remote.isSeattleProject();
    }

    public boolean isBerlin() {
        return remote != null && remote.isBerlinProject();
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getLives() {
        return lives;
    }

    public void setLives(int lives) {
        this.lives = lives;
    }

    public boolean isAlive() {
        // Zero or negative lives count as not alive.
        return lives > 0;
    }

    public int getWobbly() {
        return wobbly;
    }

    public void setWobbly(int wobbly) {
        this.wobbly = wobbly;
    }

    public float getPlayerSize() {
        return playerSize;
    }

    public void setPlayerSize(float playerSize) {
        this.playerSize = playerSize;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = health;
    }

    public int getPlayerColor() {
        return playerColor;
    }

    /**
     * A new colour drops the cached icon, so the next draw makes it in that colour.
     */
    public void setPlayerColor(int playerColor) {
        // Setting the same colour keeps the cached icon.
        if (this.playerColor != playerColor) {
            playerIcon = null;
        }
        this.playerColor = playerColor;
    }

    public int getPlayerColorValue() {
        // Computed from the helper on every call, not cached like the icon.
        return CoreGame.helper().getPacmanColor(playerColor, 1, 0.0f);
    }

    public Bitmap getPlayerIcon() {
        return playerIcon;
    }

    public void setPlayerIcon(Bitmap playerIcon) {
        this.playerIcon = playerIcon;
    }

    public Controller getController() {
        return controller;
    }

    public void setController(Controller controller) {
        this.controller = controller;
        // The hook runs on every set, including a null or unchanged controller.
        controllerChanged();
    }

    public void controllerChanged() {
    }
}
