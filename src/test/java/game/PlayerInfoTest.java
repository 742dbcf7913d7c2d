/*
 * Feeds the control handler messages as a connected game device would send them, then checks the
 * player info and what the control view draws. setUp builds the activity, reads the application's
 * handler, player info and view, and makes a remote for a named device whose application type is
 * SEATTLE_PROJECT. Each test then calls the handler's rx methods in sequence and asserts on the
 * player's flags and on the texts drawn by Screen. info() builds the JSON player info message,
 * with only the score and colour varying.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.CoreApplication;
import app.NeonControlActivity;
import app.NeonControlApplication;

import host.Phone;
import host.Screen;

import network.ControlClientHandler;
import network.ControlHandler.ApplicationType;
import network.ControlHandler.PlayerState;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerInfoTest {

    private ControlClientHandler handler;
    private PlayerInfo player;
    private NeonControlView view;
    private RemoteDevice game;

    @Before
    public void setUp() {
        // The activity is set up before the next lines read the application's handler, player info
        // and view, which the tests then drive together.
        Robolectric.buildActivity(NeonControlActivity.class).setup();
        handler = NeonControlApplication.getControlHandler();
        player = NeonControlApplication.instance().getPlayerInfo();
        view = NeonControlApplication.getControlView();
        game = CoreApplication.getBluetoothConnector().getRemote(Phone.bluetoothDevice("00:11:22:33:44:55", "Aliens"));
        // With this type, READY marks the player as Seattle and sets the game type to SEATTLE.
        game.setApplicationType(ApplicationType.SEATTLE_PROJECT);
    }

    private void info(int score, int color) throws Exception {
        // Every field except the score and colour is fixed, and the player number is always 1.
        handler.rxPlayerInfo(game, new JSONObject(String.format(
                "{\"score\":%d,\"no\":1,\"color\":%d,\"lives\":3,\"wobbly\":0,\"size\":1}", score, color)));
    }

    @Test
    public void statesDecideBetweenSelectionAndGamePad() {
        // With no game state received yet, the view offers "Exit".
        assertNotNull(Screen.draw(view).find("Exit"));

        handler.rxPlayerState(game, PlayerState.READY);
        // READY means connected and ready but not yet running. The ready time is still under 3.0
        // because the state has only just arrived.
        assertTrue(player.isGameConnected() && player.isGameReady() && player.isSeattle());
        assertFalse(player.isGameRunning());
        assertTrue(player.getTimeGameReady() < 3.0f);
        assertEquals(GameState.GameType.SEATTLE, CoreGame.getGameType());
        Screen pad = Screen.draw(view);
        assertNull(pad.find("Exit"));
        // The drawn texts are the failure message, so a missing "Disconnect" shows what was drawn
        // instead.
        assertNotNull(pad.texts.toString(), pad.find("Disconnect"));

        handler.rxPlayerState(game, PlayerState.PLAYING);
        // Health comes in as text and is read back as the float 75.
        handler.rxPlayerHealth(game, "75");
        assertTrue(player.isGameActive() && player.isGameRunning());
        assertEquals(75f, player.getHealth(), 0.001f);
        assertNotNull(Screen.draw(view).find("Score 0"));

        handler.rxPlayerState(game, PlayerState.PAUSED);
        // A paused game still counts as running, but no longer as active.
        assertTrue(player.isGamePaused() && player.isGameRunning() && !player.isGameActive());
        handler.rxPlayerState(game, PlayerState.GAMEOVER);
        assertTrue(player.isGameOver() && player.isGameRunning());

        // Disconnecting drops the remote, resets the colour to 0 and brings back the selection
        // screen with "Exit".
        handler.rxPlayerState(game, PlayerState.DISCONNECTED);
        assertFalse(player.isGameConnected());
        assertNull(player.getRemote());
        assertEquals(0, player.getPlayerColor());
        assertNotNull(Screen.draw(view).find("Exit"));
    }

    @Test
    public void aRejectedGameLeavesThePlayerDisconnected() {
        handler.rxPlayerState(game, PlayerState.REJECTED);
        assertFalse(player.isGameConnected());
        // A rejection leaves the player disconnected and marks the remote itself as rejected.
        assertTrue(game.isConnectionRejected());
    }

    @Test
    public void aNewColourRedrawsThePlayerIcon() throws Exception {
        handler.rxPlayerState(game, PlayerState.PLAYING);
        info(10, 2);
        assertEquals(10, player.getScore());
        assertTrue(player.isAlive());
        // Drawing creates the player icon. A new colour at the next info() discards it (null), and
        // the next draw makes a new bitmap.
        Screen.draw(view);
        Bitmap icon = player.getPlayerIcon();
        assertNotNull(icon);
        info(20, 5);
        assertNull(player.getPlayerIcon());
        Screen.draw(view);
        assertNotSame(icon, player.getPlayerIcon());
        // The pixel is sampled at the horizontal centre and three quarters of the way down. It
        // must equal both the helper's colour for the arguments shown and the player's colour
        // value, which shows the icon was redrawn in colour 5.
        int centre = player.getPlayerIcon().getPixel(icon.getWidth() / 2, icon.getHeight() * 3 / 4);
        assertEquals(CoreGame.helper().getPacmanColor(5, 1, 0), centre);
        assertEquals(player.getPlayerColorValue(), centre);
    }
}
