/*
 * Runs the controller screen: onCreate loads the game helper's icons, inflates the layout,
 * attaches the log list, registers the control view with the application and restores its last
 * server, then starts a main-thread loop. Every LOOP_INTERVAL milliseconds the loop advances the
 * application by one Iterate and redraws the control view, until onDestroy removes it. The control
 * view is shared through a static field on NeonControlApplication, which is how updateUI and
 * saveConfiguration reach it. saveConfiguration stores the orientation flag and the last server
 * under the keys the application and this screen read back on their next onCreate.
 */
package app;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import cz.neonproject.core.R;

import game.CoreGame;
import game.GameHelper;
import game.NeonControlView;

/**
 * The controller screen: the log beside the control view, and the loop that keeps the app
 * ticking while the screen lives.
 */
public class NeonControlActivity extends CoreActivity {

    /**
     * Delay in milliseconds between loop ticks, which is about 20 ticks a second. The loop test
     * waits 20 intervals and expects at least 19 ticks.
     */
    static final int LOOP_INTERVAL = 50;

    private final Handler loopHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after every tick, so the single post in onCreate keeps it going. The redraw
     * is skipped while no control view is registered.
     */
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            NeonControlApplication.instance().Iterate();
            NeonControlView view = NeonControlApplication.getControlView();
            if (view != null) view.invalidate();
            loopHandler.postDelayed(this, LOOP_INTERVAL);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before the layout is inflated, so the helper already holds the icons when the
        // control view is created.
        loadIcons(CoreGame.helper());
        setContentView(R.layout.neon_control);
        CoreApplication.logListAttach(findViewById(R.id.log_scroll), findViewById(R.id.log_list));

        NeonControlApplication app = NeonControlApplication.instance();
        NeonControlView view = findViewById(R.id.control_view);
        // Published before the loop starts, so every tick can invalidate it and updateUI and
        // saveConfiguration can find it through the application.
        NeonControlApplication.setControlView(view);
        view.setPlayerInfo(app.getPlayerInfo());
        // The view handles its own touches.
        view.setOnTouchListener(view);
        // A null default means no server was saved yet; in that case the view keeps its own value.
        String lastNeonServer = app.getPreferenceString(NeonControlApplication.PREF_LAST_NEON_SERVER, null);
        if (lastNeonServer != null) view.setLastNeonServer(lastNeonServer);

        setFullscreen();
        updateOrientation();
        // One post is enough, because the runnable reposts itself after each tick.
        loopHandler.post(loop);
    }

    @Override
    protected void onDestroy() {
        // Removes the pending tick; without this the runnable would go on posting itself after the
        // screen is gone.
        loopHandler.removeCallbacks(loop);
        super.onDestroy();
    }

    /**
     * A new game state changes the control view's areas (the fire pad, the log's share), so they
     * are laid out again.
     */
    @Override
    public void updateUI() {
        super.updateUI();
        NeonControlView view = NeonControlApplication.getControlView();
        if (view != null) {
            view.requestLayout();
            view.sizeChanged();
        }
    }

    private Bitmap icon(int resId) {
        return BitmapFactory.decodeResource(getResources(), resId);
    }

    /**
     * Decodes each drawable and stores it on the shared game helper. It overwrites any bitmaps
     * that an earlier onCreate set.
     */
    private void loadIcons(GameHelper helper) {
        helper.icon_wifi = icon(R.drawable.icon_wifi);
        helper.icon_bluetooth = icon(R.drawable.icon_bluetooth);
        helper.icon_android = icon(R.drawable.icon_android);
        helper.icon_android_r = icon(R.drawable.icon_android_r);
        helper.icon_pacman = icon(R.drawable.icon_pacman);
        helper.icon_seattle_alien = icon(R.drawable.icon_seattle_alien);
        helper.icon_seattle_alien_eyes = icon(R.drawable.icon_seattle_alien_eyes);
        helper.icon_seattle_alien_fill = icon(R.drawable.icon_seattle_alien_fill);
        helper.icon_berlin = icon(R.drawable.icon_berlin);
        helper.icon_berlin_farb = icon(R.drawable.icon_berlin_farb);
        helper.icon_berlin_fill = icon(R.drawable.icon_berlin_fill);
        helper.icon_berlin_cntr = icon(R.drawable.icon_berlin_cntr);
    }

    /**
     * Portrait, or upside down while the home button is reversed.
     */
    public void updateOrientation() {
        setRequestedOrientation(CoreApplication.HOME_BUTTON_REVERSED
                ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void saveConfiguration() {
        // commit writes synchronously, so both values are stored when this returns. The control
        // view must already be registered, because getLastNeonServer is called on it directly.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(NeonControlApplication.PREF_HOME_BUTTON_REVERSED, CoreApplication.HOME_BUTTON_REVERSED)
                .putString(NeonControlApplication.PREF_LAST_NEON_SERVER, NeonControlApplication.getControlView().getLastNeonServer())
                .commit();
    }

    public void printHelloPacman() {
        CoreApplication.logMsg("Welcome to the maze: eat the dots and stay alive!", true);
    }

    public void printHelloAlien() {
        CoreApplication.logMsg("Welcome, alien: the planet is yours to defend!", true);
    }

    public void printHelloBerlin() {
        CoreApplication.logMsg("Welcome to the city: good luck on the streets!", true);
    }
}
