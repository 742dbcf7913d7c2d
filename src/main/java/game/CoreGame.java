/*
 * Holds process-wide static state: game state, helper, application and game types, the
 * simple-control flag, and the current activity. The game-type tests pick the touch layout
 * Controller uses. The activity is swapped under the application instance's lock, finishing the
 * previous one. A reset clears the activity only when its caller is the current one, so a late
 * reset from an old activity leaves the new one in place.
 */
package game;

import app.CoreActivity;
import app.CoreApplication;

import network.ControlHandler;

public class CoreGame {
	public static boolean SHOW_DEBUG_INFO = false;
	public static boolean SHOW_DEBUG_INFO_VIS = false;
	public static int PLAYER_LIVES = 3;
	public static boolean SHOW_TARGET_VIS = false;

	private static GameState state = null;
	private static ControlHandler.ApplicationType applicationType;
	private static GameHelper helper = null;

	private static GameState.GameType gameType = GameState.GameType.NONE;

	private static boolean simpleControl = false;

	public static GameState state() {
		return state;
	}

	public static void setState(GameState state) {
		CoreGame.state = state;
	}

	public static void setApplicationType(ControlHandler.ApplicationType applicationType) {
		CoreGame.applicationType = applicationType;
	}

	public static ControlHandler.ApplicationType getApplicationType() {
		return applicationType;
	}

	public static GameHelper helper() {
		return helper;
	}

	public static void setHelper(GameHelper helper) {
		CoreGame.helper = helper;
	}

	public static GameState.GameType getGameType() {
		return gameType;
	}

	public static void setGameType(GameState.GameType type) {
		CoreGame.gameType = type;
	}

	public static boolean isNeon() {
		return CoreGame.gameType == GameState.GameType.NEON;
	}

	public static boolean isSeattle() {
		return CoreGame.gameType == GameState.GameType.SEATTLE;
	}

	public static boolean isBerlin() {
		return CoreGame.gameType == GameState.GameType.BERLIN;
	}

	public static boolean isControl() {
		// True only for the control application type; it stays false while the type is unset.
		return applicationType == ControlHandler.ApplicationType.NEON_CONTROL;
	}

	public static boolean isSimpleControl() {
		return simpleControl;
	}

	public static void setSimpleControl(boolean enable) {
		simpleControl = enable;
	}

	public static String getString(int resId) {
		// With no activity registered, strings come from the application instance instead.
		CoreActivity activity = activity();
		if (activity == null) {
			return CoreApplication.instance().getString(resId);
		}
		else {
			return activity.getString(resId);
		}
	}

	private static CoreActivity activity;

	public static CoreActivity activity() {
		return activity;
	}

	public static void setActivity(CoreActivity corecontext) {
		synchronized (CoreApplication.instance()) {
			// Setting the same activity again does nothing, so it is not finished.
			if (CoreGame.activity != corecontext) {
				if (CoreGame.activity != null) {
					CoreGame.activity.finish();
				}
				CoreGame.activity = corecontext;
			}
		}
	}

	public static void resetCoreActivity(CoreActivity context) {
		synchronized (CoreApplication.instance()) {
			if (CoreGame.activity == context) {
				CoreGame.activity = null;
			}
		}
	}

	public static void activityUpdateUI() {
		// The field is read once into a local, so a reset between the null check and the call
		// cannot cause a null dereference.
		CoreActivity current = activity;
		if (current != null) {
			current.updateUI();
		}
	}
}
