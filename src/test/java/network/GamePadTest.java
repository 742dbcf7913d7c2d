/*
 * Presses areas of the NeonControlView and reads what the app sends to a LoopbackPeer that
 * announced itself as a game with app 2. State changes arrive as PLAYER_STATE lines from the peer.
 * Each test waits for them, then touches rectangles taken from Screen.ui(view) and expects the
 * matching command line back.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;

import app.NeonControlActivity;
import app.NeonControlApplication;

import game.GameHelper;
import game.NeonControlView;

import host.Phone;
import host.Screen;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The game pad against a NEON game on loopback (no TCP link, so the app answers by UDP). */
@RunWith(RobolectricTestRunner.class)
public class GamePadTest {

    private LoopbackPeer peer;
    private NeonControlView view;
    private GameHelper.UIHelper ui;

    @Before
    public void setUp() throws Exception {
        Robolectric.buildActivity(NeonControlActivity.class).setup();
        peer = new LoopbackPeer();
        // The peer must be filed by the app before any touch; setup fails here if it is never
        // listed.
        assertNotNull(peer.announce("GAME_IDENTIFY {\"id\":\"g1\",\"model\":\"Box\",\"name\":\"Maze\",\"app\":2}"));
        view = NeonControlApplication.getControlView();
        ui = Screen.ui(view);
    }

    @After
    public void tearDown() {
        peer.close();
    }

    private void state(String state) throws Exception {
        peer.send("PLAYER_STATE " + state);
        // Waits up to 3 s until the player's state name equals the word sent. It then draws the
        // view before the caller touches it.
        assertTrue(Phone.await(() -> NeonControlApplication.instance().getPlayerInfo().getState().name().equals(state), 3000));
        Screen.draw(view);
    }

    private void tap(RectF area, float fx, float fy) {
        // Points are fractions of the rectangle. For example, fx 0.5 and fy 0.25 on a rect at left
        // 100, top 0, 200 wide and 400 high give x 200 and y 100.
        float x = area.left + area.width() * fx, y = area.top + area.height() * fy;
        Screen.touch(view, MotionEvent.ACTION_DOWN, x, y);
        Screen.touch(view, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void arrowsSendButtonBitsOnChangeAndWhilePlaying() throws Exception {
        state("PLAYING");
        RectF arrows = ui.rArrowsIn;
        Screen.touch(view, MotionEvent.ACTION_DOWN, arrows.centerX(), arrows.top + arrows.height() * 0.95f);
        assertNotNull(peer.receive("CONTROLLER_BUTTONS 8", 3000));
        // Both the looper clock and wall-clock time are moved past MIN_CONTROLLER_TX_INTERVAL
        // before the same bits are expected again while the press is still held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WifiConnector.MIN_CONTROLLER_TX_INTERVAL + 60));
        Thread.sleep(WifiConnector.MIN_CONTROLLER_TX_INTERVAL + 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertNotNull("sent again while playing", peer.receive("CONTROLLER_BUTTONS 8", 3000));
        Screen.touch(view, MotionEvent.ACTION_UP, arrows.centerX(), arrows.top + arrows.height() * 0.95f);
        assertNotNull(peer.receive("CONTROLLER_BUTTONS 0", 3000));

        Screen.touch(view, MotionEvent.ACTION_DOWN, ui.rControlIn.left - 2, ui.rControlIn.top + ui.rControlIn.height() * 0.6f);
        // receive returns the whole line, so this equality also checks the value after LEFTBAR.
        assertEquals("LEFTBAR 3", peer.receive("LEFTBAR", 3000));
    }

    @Test
    public void aQuickTapOnTheFirePadOfASeattleGameSendsFire() throws Exception {
        // Re-identifies the same peer with app 3 before play starts. A quick down-and-up tap then
        // expects 256 followed by 0.
        peer.send("GAME_IDENTIFY {\"id\":\"g1\",\"model\":\"Box\",\"name\":\"Base\",\"app\":3}");
        state("PLAYING");
        tap(ui.rControlPadIn, 0.5f, 0.25f);
        assertNotNull(peer.receive("CONTROLLER_BUTTONS 256", 3000));
        assertNotNull(peer.receive("CONTROLLER_BUTTONS 0", 3000));
    }

    @Test
    public void touchesSendTheGameCommands() throws Exception {
        state("READY");
        tap(ui.rectLivesTouch, 0.5f, 0.5f);
        assertNotNull(peer.receive("PLAYER_COLOR", 3000));
        tap(ui.rectTopCommand, 0.5f, 0.5f);
        // The peer answers nothing to DISCONNECT, and the test carries on from READY.
        assertNotNull(peer.receive("DISCONNECT", 3000));

        Thread.sleep(3000);     // "touch to start" shows 3 s after ready
        tap(ui.rControl, 0.5f, 0.8f);
        assertNotNull(peer.receive("GAME_START", 3000));

        state("GAMEOVER");
        tap(ui.rRightBar, 0.5f, 0.5f);
        assertNotNull(peer.receive("GAME_RESTART", 3000));
    }
}
