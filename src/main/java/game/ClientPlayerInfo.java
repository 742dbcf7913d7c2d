/*
 * Sends the controller's buttons through the control handler whenever a controller is present.
 */
package game;

import app.CoreApplication;

public class ClientPlayerInfo extends PlayerInfo {
	public void controllerChanged() {
		if (getController() != null) {
			CoreApplication.getControlHandler().txControllerButtons();
		}
	}
}
