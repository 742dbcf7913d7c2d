/*
 * Adds client-only touch targets to the list screen: toggling the reversed home-button
 * orientation, starting Bluetooth discovery, requesting Bluetooth discoverability, and a two-step
 * exit. Each target is found by id in listRectMap and hit-tested against the touch point.
 * mSelectedDeviceAddr records the last target hit, and the exit step reads it back.
 */
package game;

import android.graphics.Rect;

import app.CoreApplication;
import app.NeonControlActivity;
import app.NeonControlApplication;

public class ClientGameHelper extends GameHelper {
	public UIHelper createUIHelper() {
		return new ClientUIHelper();
	}

	public class ClientUIHelper extends UIHelper {
		ClientUIHelper() {
			super(false);
		}

		/**
		 * Base-class targets are tried first and win any overlap. The first rect that contains the
		 * point ends the search with true; false means no target here took the touch.
		 */
		public boolean processListTouch(float ex, float ey) {
			if (super.processListTouch(ex, ey)) {
				return true;
			}
			// home button reversed detection
			String elementId = "home-button-reversed";
			Rect r = listRectMap.get(elementId);
			if ((r != null) && r.contains((int)ex, (int)ey)) {
				// The flag is flipped before the activity re-applies orientation, so
				// updateOrientation sees the new value.
				NeonControlApplication.HOME_BUTTON_REVERSED = !NeonControlApplication.HOME_BUTTON_REVERSED;
				((NeonControlActivity)CoreGame.activity()).updateOrientation();
				mSelectedDeviceAddr = elementId;
				return true;
			}
			// bluetooth scan detection
			elementId = "bluetooth-scan";
			r = listRectMap.get(elementId);
			if ((r != null) && r.contains((int)ex, (int)ey)) {
				mSelectedDeviceAddr = elementId;
				CoreApplication.getBluetoothConnector().startDiscovery();
				return true;
			}
			// bluetooth discoverable detection
			elementId = "bluetooth-discoverable";
			r = listRectMap.get(elementId);
			if ((r != null) && r.contains((int)ex, (int)ey)) {
				mSelectedDeviceAddr = elementId;
				CoreApplication.getBluetoothConnector().requestBluetoothDiscoverable();
				return true;
			}
			// exit
			elementId = "game-exit-to-confirm";
			r = listRectMap.get(elementId);
			if ((r != null) && r.contains((int)ex, (int)ey)) {
				mSelectedDeviceAddr = "game-exit";
				return true;
			}
			elementId = "game-exit";
			r = listRectMap.get(elementId);
			if ((r != null) && r.contains((int)ex, (int)ey)) {
				// Exit needs a second hit while "game-exit" is already selected, either from an
				// earlier tap here or from the confirm element. The configuration is saved first
				// because System.exit ends the process.
				if (elementId.equals(mSelectedDeviceAddr)) {
					((NeonControlActivity)CoreGame.activity()).saveConfiguration();
					System.exit(0);
				}
				else {
					mSelectedDeviceAddr = elementId;
				}
				return true;
			}
			return false;
		}
	}
}
