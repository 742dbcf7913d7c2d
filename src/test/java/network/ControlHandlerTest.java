package network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;

import app.CoreApplication;
import app.NeonControlApplication;

import game.PlayerInfo;
import game.RemoteDevice;

import host.Phone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlHandlerTest {

    private LoopbackPeer peer;

    @Before
    public void setUp() throws Exception {
        peer = new LoopbackPeer();
    }

    @After
    public void tearDown() {
        peer.close();
    }

    /** Posts bytes the way TcpConnectionThread does. */
    private void post(String data) {
        // The message uses HANDLER_WIFI as its what, and the bundle carries MSG, IP and PORT. The
        // assertions after each post depend on Phone.idle() having let the handler run first.
        Message msg = NeonControlApplication.getControlHandler().obtainMessage(ControlHandler.MessageType.HANDLER_WIFI.getValue());
        Bundle bundle = new Bundle();
        bundle.putString("MSG", data);
        bundle.putString("IP", "127.0.0.1");
        bundle.putInt("PORT", peer.port);
        msg.setData(bundle);
        msg.sendToTarget();
        Phone.idle();
    }

    private RemoteDevice device() {
        return CoreApplication.getWifiConnector().getRemoteDevice(peer.key());
    }

    @Test
    public void receivedLinesReachTheRxMethodsWithTheirValues() {
        PlayerInfo player = NeonControlApplication.instance().getPlayerInfo();
        post("PLAYER_STATE PLAYING\n");
        assertEquals(ControlHandler.PlayerState.PLAYING, player.getState());
        // The player's remote must be the device the line came from.
        assertEquals(device(), player.getRemote());

        // JSON keys map to fields: no goes to playerNumber and color to getPlayerColor, and size
        // is a float compared with a 0.001 tolerance.
        post("PLAYER_INFO {\"score\":120,\"no\":2,\"color\":3,\"lives\":2,\"wobbly\":40,\"size\":1.5}\n");
        assertEquals(120, player.getScore());
        assertEquals(2, player.playerNumber);
        assertEquals(3, player.getPlayerColor());
        assertEquals(2, player.getLives());
        assertEquals(40, player.getWobbly());
        assertEquals(1.5f, player.getPlayerSize(), 0.001f);

        post("PLAYER_HEALTH 42.5\n");
        assertEquals(42.5f, player.getHealth(), 0.001f);

        post("COLLISION 1\n");
        Vibrator vibrator = CoreApplication.instance().getVibrator();
        assertArrayEquals(new long[] {0L, 7L}, shadowOf(vibrator).getPattern());
    }

    @Test
    public void identifyRequestIsAnsweredAndAnAnswerIsOnlyStored() throws Exception {
        post("GAME_IDENTITY {\"id\":\"abc\",\"model\":\"Box\",\"name\":\"Maze\",\"app\":2}\n");
        assertTrue(device().isNeonProject());
        assertEquals("Maze", device().getDeviceName());
        // A GAME_IDENTITY from an unseen peer makes the app ask back with GAME_IDENTIFY. Within
        // 500 ms it must send no identity of its own.
        assertNotNull(peer.receive("GAME_IDENTIFY ", 2000));     // asked on first sight
        assertNull(peer.receive("GAME_IDENTITY ", 500));

        post("GAME_IDENTIFY {\"id\":\"abc\",\"model\":\"Box\",\"name\":\"Aliens\",\"app\":3}\n");
        assertTrue(device().isSeattleProject());
        String answer = peer.receive("GAME_IDENTITY ", 2000);
        assertNotNull(answer);
        // The reply is the prefix followed by JSON, parsed after the prefix. It must carry the
        // app's random id and the NEON_CONTROL type.
        JSONObject identity = new JSONObject(answer.substring("GAME_IDENTITY ".length()));
        assertEquals(CoreApplication.getAppRandomIdStr(), identity.getString("id"));
        assertEquals(ControlHandler.ApplicationType.NEON_CONTROL.getValue(), identity.getInt("app"));
    }

    @Test
    public void aLineSplitOverTwoPostsIsActedOnOnce() {
        post("PLAYER_HEALTH 1");
        RemoteDevice device = device();
        // Without its newline the first part is held back, so no packet is counted yet, though the
        // device is already filed.
        assertEquals(0, device.rxPacketCounter);
        post("7\nPING\n");
        assertEquals(17f, NeonControlApplication.instance().getPlayerInfo().getHealth(), 0.001f);
        // Two lines complete here, PLAYER_HEALTH 17 and PING, so the counter reads 2.
        assertEquals(2, device.rxPacketCounter);
        assertTrue(device.isAlive());
    }

    @Test
    public void unknownOrMalformedLinesAreDropped() {
        PlayerInfo player = NeonControlApplication.instance().getPlayerInfo();
        player.setHealth(5f);
        // Each bad line is dropped on its own and the lines after it still run: health ends at 6.
        // The unknown state leaves the state at DISCONNECTED, which the test assumes it was before
        // the post.
        post("NO_SUCH_COMMAND 1\nPLAYER_HEALTH lots\nPLAYER_STATE SLEEPING\nPLAYER_HEALTH 6\n");
        assertEquals(6f, player.getHealth(), 0.001f);
        assertEquals(ControlHandler.PlayerState.DISCONNECTED, player.getState());
    }
}
