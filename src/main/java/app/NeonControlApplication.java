/*
 * Sets up the controller side of the app at process start. It marks the game as NEON_CONTROL,
 * installs a ClientGameHelper and builds one ControlClientHandler around the single player record.
 * That handler goes to both the Wi-Fi and the Bluetooth connector, so messages from either link
 * reach the same handler. onCreate also restores the reversed-home-button flag from preferences,
 * and each Iterate advances the base application and then the handler.
 */
package app;

import cz.neonproject.core.R;

import game.ClientGameHelper;
import game.ClientPlayerInfo;
import game.CoreGame;
import game.NeonControlView;

import network.BluetoothConnector;
import network.ClientWifiConnector;
import network.ControlClientHandler;
import network.ControlHandler;
import network.WifiConnector;

/**
 * The controller app: creates the game helper, the player, the message handler and both
 * connectors, and joins them.
 */
public class NeonControlApplication extends CoreApplication {

    /**
     * Preference keys. NeonControlActivity.saveConfiguration writes both; onCreate here reads the
     * first and the activity reads the second.
     */
    static final String PREF_HOME_BUTTON_REVERSED = "home_button_reversed";
    static final String PREF_LAST_NEON_SERVER = "last_neon_server";

    private final ClientPlayerInfo playerInfo = new ClientPlayerInfo();
    /**
     * Static, so it outlives any one activity; each NeonControlActivity.onCreate replaces it.
     */
    private static NeonControlView controlView = null;

    public static NeonControlApplication instance() {
        // Holds only in this app, where the base instance is this subclass; anywhere else the cast
        // throws ClassCastException.
        return (NeonControlApplication) CoreApplication.instance();
    }

    public ClientPlayerInfo getPlayerInfo() {
        return playerInfo;
    }

    public static ControlClientHandler getControlHandler() {
        return (ControlClientHandler) CoreApplication.getControlHandler();
    }

    public static NeonControlView getControlView() {
        return controlView;
    }

    public static void setControlView(NeonControlView view) {
        controlView = view;
    }

    @Override
    public int listeningPort() {
        return WifiConnector.CLIENT_PORT;
    }

    @Override
    public CoreAppInfo getAppInfo() {
        return new CoreAppInfo(NeonControlActivity.class, NeonControlActivity.class, getAppName(), R.drawable.ic_launcher);
    }

    @Override
    public String getAppName() {
        return getString(R.string.app_name);
    }

    @Override
    public String getConfigDirectory() {
        return getFilesDir().getAbsolutePath();
    }

    @Override
    public void onCreate() {
        // Set before super.onCreate. The test expects exactly one log file whose name starts with
        // neoncontrol-.
        setApplicationLogFileName("neoncontrol");
        super.onCreate();
        CoreGame.setApplicationType(ControlHandler.ApplicationType.NEON_CONTROL);
        CoreGame.setHelper(new ClientGameHelper());
        // One handler serves both connectors, so Wi-Fi and Bluetooth messages update the same
        // player record.
        ControlClientHandler handler = new ControlClientHandler(this);
        handler.setPlayerInfo(playerInfo);
        setControlHandler(handler);
        setWifiConnector(new ClientWifiConnector(handler));
        BluetoothConnector bluetoothConnector = new BluetoothConnector(handler);
        setBluetoothConnector(bluetoothConnector);
        bluetoothConnector.initBluetooth();
        // Read after the base onCreate and defaults to false when nothing was saved. A second call
        // to onCreate reloads it, which the home-button test relies on.
        HOME_BUTTON_REVERSED = getPreferenceBoolean(PREF_HOME_BUTTON_REVERSED, false);
    }

    @Override
    public void Iterate() {
        super.Iterate();
        // The handler ticks after the base, once for each tick of the activity loop.
        getControlHandler().Iterate();
    }
}
