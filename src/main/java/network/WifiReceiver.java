/*
 * Turns Android network-state broadcasts into WifiConnector state. It checks whether the adapter
 * is on and whether the network info reports a connection, and maps that to DISABLED, ENABLED or
 * CONNECTED. setWifiState is called only when the value changes, so threads start or stop once per
 * transition, and a status line is logged on each change.
 */
package network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import app.CoreApplication;

import cz.neonproject.core.R;

import game.CoreGame;

public class WifiReceiver extends BroadcastReceiver {

    /**
     * Starts from the application's connector; WifiConnector's constructor replaces it with itself
     * before registering this receiver.
     */
    private WifiConnector wifiConnector = CoreApplication.getWifiConnector();

    public void setWifiConnector(WifiConnector value) {
        this.wifiConnector = value;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Other actions, including WIFI_STATE_CHANGED_ACTION, fall through with no effect.
        if (WifiManager.EXTRA_NETWORK_INFO.equals(action) ||
                WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            NetworkInfo.DetailedState detailedState = (networkInfo != null) ? networkInfo.getDetailedState() : null;
            //
            boolean adapterEnabled = wifiConnector.adapterEnabled();
            wifiConnector.setEnabled(adapterEnabled);
            //
            int oldWifiState = wifiConnector.getWifiState();
            boolean isConnected = (networkInfo != null && networkInfo.isConnected());

            int wifiState;
            // Example: adapter on and connected gives CONNECTED, adapter on but not connected
            // gives ENABLED, and adapter off gives DISABLED whatever the network info says.
            if (adapterEnabled) {
                if (isConnected) {
                    wifiState = WifiConnector.NEON_WIFI_STATE_CONNECTED;
                } else {
                    wifiState = WifiConnector.NEON_WIFI_STATE_ENABLED;
                }
            } else {
                wifiState = WifiConnector.NEON_WIFI_STATE_DISABLED;
            }
            if (oldWifiState != wifiState) {
                wifiConnector.setWifiState(wifiState);
            }
            //
            String msg = "Wifi " + CoreGame.getString(R.string.lang_is3) + " " + wifiConnector.getStatusInfo();
            boolean print = false;
            // CONNECTING and DISCONNECTING add a "switching on/off" note; the message is logged
            // only when the state changed.
            if (detailedState != null) {
                boolean enabled = false;
                boolean connecting = false;
                if (detailedState.equals(NetworkInfo.DetailedState.CONNECTING)) {
                    print = true; enabled = true; connecting = true;
                }
                if (detailedState.equals(NetworkInfo.DetailedState.CONNECTED)) {
                    print = true; enabled = true; connecting = false;
                }
                if (detailedState.equals(NetworkInfo.DetailedState.DISCONNECTING)) {
                    print = true; enabled = false; connecting = true;
                }
                if (detailedState.equals(NetworkInfo.DetailedState.DISCONNECTED)) {
                    print = true; enabled = false; connecting = false;
                }

                if (print && connecting) {
                    msg += "; " + CoreGame.getString(R.string.net_switching) + " " +
                            CoreGame.getString(((enabled) ? R.string.net_on : R.string.net_off));
                }
            }
            if (oldWifiState != wifiState) {
                CoreApplication.logMsg(msg, true);
            }
        }
    }

}
