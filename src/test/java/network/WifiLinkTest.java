/*
 * Checks the Wi-Fi link with a game played by a LoopbackPeer plus a TCP ServerSocket on the same
 * loopback port number. It covers listing after an announcement, joining over TCP with its opening
 * lines, closing from either side, the multicast lock, and a refused connect. The tests that join
 * open their ServerSocket on peer.port before announcing. TCP and UDP keep separate port spaces,
 * so both sockets can share that number.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.wifi.WifiManager;

import app.CoreApplication;

import host.Phone;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiLinkTest {

    /**
     * The identity of a game with app 2, sent after GAME_IDENTIFY in each announcement.
     */
    private static final String NEON_IDENTITY = "{\"id\":\"g1\",\"model\":\"Box\",\"name\":\"Maze\",\"app\":2}";

    private LoopbackPeer peer;

    @Before
    public void setUp() throws Exception {
        peer = new LoopbackPeer();
    }

    @After
    public void tearDown() {
        peer.close();
    }

    @Test
    public void anAnnouncedGameIsListedAndJoinedOverTcp() throws Exception {
        try (ServerSocket server = new ServerSocket(peer.port, 1, LoopbackPeer.LOOPBACK)) {
            RemoteWifiDevice game = peer.announce("GAME_IDENTIFY " + NEON_IDENTITY);
            assertTrue(CoreApplication.getWifiDevices().containsKey(game.getIdString()));
            assertTrue(game.isNeonProject());
            assertTrue(game.canConnect());
            assertTrue(game.getInfoString().contains("Maze"));
            // Seeing the game also makes the app send its own GAME_IDENTITY back over UDP.
            assertNotNull(peer.receive("GAME_IDENTITY ", 3000));

            game.gameConnect();
            server.setSoTimeout(3000);
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(50);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                List<String> lines = new ArrayList<>();
                long end = System.currentTimeMillis() + 3000;
                // Reads with 50 ms timeouts so that Phone.idle() runs between reads, stopping at
                // two lines or after 3 s. Only the first word of each line is kept.
                while (lines.size() < 2 && System.currentTimeMillis() < end) {
                    Phone.idle();
                    try {
                        lines.add(in.readLine().split(" ")[0]);
                    } catch (java.net.SocketTimeoutException e) {
                        // wait for more
                    }
                }
                // The words read so far form the failure message when GAME_IDENTIFY or GAME_STATE
                // is missing.
                assertTrue(lines.toString(), lines.contains("GAME_IDENTIFY") && lines.contains("GAME_STATE"));
                WifiConnector wifi = CoreApplication.getWifiConnector();
                assertTrue(wifi.connectionThreadExistsForPort(peer.port));

                OutputStream out = socket.getOutputStream();
                out.write("PLAYER_STATE READY\nCLOSE_TCP\n".getBytes());
                out.flush();
                // The link thread for the port must end after CLOSE_TCP. The PLAYER_STATE line
                // sent just before it must still be applied.
                assertTrue(Phone.await(() -> !wifi.connectionThreadExistsForPort(peer.port), 3000));
                assertEquals(ControlHandler.PlayerState.READY,
                        app.NeonControlApplication.instance().getPlayerInfo().getState());
            }
        }
    }

    @Test
    public void aGameThatClosesItsEndEndsTheLink() throws Exception {
        try (ServerSocket server = new ServerSocket(peer.port, 1, LoopbackPeer.LOOPBACK)) {
            RemoteWifiDevice game = peer.announce("GAME_IDENTIFY " + NEON_IDENTITY);
            game.gameConnect();
            server.setSoTimeout(3000);
            WifiConnector wifi = CoreApplication.getWifiConnector();
            try (Socket socket = server.accept()) {
                assertTrue(Phone.await(() -> wifi.connectionThreadExistsForPort(peer.port), 3000));
                // Blocks until the app writes something, so the socket is closed only after the
                // link is up and talking.
                socket.getInputStream().read(new byte[4096]);     // the app has written its lines
            }
            // Leaving the try block closes the game's end, and the app's thread for the port must
            // be gone within 3 s.
            assertTrue(Phone.await(() -> !wifi.connectionThreadExistsForPort(peer.port), 3000));
        }
    }

    @Test
    public void theMulticastLockIsHeldWhileTheReceiverIsRegistered() throws Exception {
        // Reads the private field by reflection, so renaming multicastLock breaks this test with
        // NoSuchFieldException.
        Field field = WifiConnector.class.getDeclaredField("multicastLock");
        field.setAccessible(true);
        WifiManager.MulticastLock lock = (WifiManager.MulticastLock) field.get(CoreApplication.getWifiConnector());
        assertTrue(lock.isHeld());
        CoreApplication.getWifiConnector().unregisterReceiver();
        assertFalse(lock.isHeld());
    }

    @Test
    public void aRefusedConnectionMarksTheGameRejected() throws Exception {
        RemoteWifiDevice game = peer.announce("GAME_IDENTIFY " + NEON_IDENTITY);
        assertFalse(game.isConnectionRejected());
        game.gameConnect();     // nothing listens on the peer's TCP port
        // The game is not marked rejected before gameConnect and must be within 3 s after it.
        assertTrue(Phone.await(game::isConnectionRejected, 3000));
    }
}
