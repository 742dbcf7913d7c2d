/*
 * Tests the Bluetooth connector's RFCOMM links and how their loss affects the player state. The
 * first test bonds a device, lets the connector connect, and joins its socket to a loopback TCP
 * server acting as the game through Phone.joinRfcomm. The later tests use link(), which connects a
 * socket itself, hands it to the connector and reads the app's identify line from the shadow
 * socket's streams. The tests check the identify and state-request lines, state messages in both
 * directions, takeover by a second link, and the disconnects that follow when a stream ends or
 * Bluetooth is turned off.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import app.CoreApplication;
import app.NeonControlApplication;

import host.Phone;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import network.bluetooth.RemoteBluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLinkTest {

    @Test
    public void aPairedGameIsJoinedOverRfcommAndTheLinksLossDisconnectsThePlayer() throws Exception {
        // Both scan and connect permissions are granted up front, so the app needs no dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        Phone.setBluetooth(true);
        BluetoothConnector bluetooth = CoreApplication.getBluetoothConnector();
        BluetoothDevice device = Phone.bluetoothDevice("AA:BB:CC:DD:EE:01", "Tablet");
        Phone.bondDevice(device);
        RemoteBluetoothDevice remote = bluetooth.getRemote(device);

        // Port 0 picks a free port, and the server listens only on loopback with a backlog of 1.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            bluetooth.connectTo(remote);
            // Idles the looper for up to 3 s until the connection has produced its thread and
            // socket.
            assertTrue(Phone.await(() -> remote.getConnectionThread() != null, 3000));
            Phone.joinRfcomm(remote.getConnectionThread().getSocket(), server.getLocalPort());
            server.setSoTimeout(3000);
            try (Socket game = server.accept()) {
                game.setSoTimeout(3000);
                BufferedReader in = new BufferedReader(new InputStreamReader(game.getInputStream()));
                // After connecting, the app first identifies itself and then asks for the game
                // state, one line each.
                assertTrue(in.readLine().startsWith("GAME_IDENTIFY "));
                assertEquals("GAME_STATE REQUEST", in.readLine());
                // Lines from the game end with a newline, and the app turns this one into the
                // READY state.
                game.getOutputStream().write("PLAYER_STATE READY\n".getBytes());
                assertTrue(Phone.await(() -> NeonControlApplication.instance().getPlayerInfo().getState()
                        == ControlHandler.PlayerState.READY, 3000));

                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    // Waits up to 3 s for each thread whose name starts with BluetoothClientThread
                    // to finish before sending.
                    if (thread.getName().startsWith("BluetoothClientThread")) thread.join(3000);
                }
                NeonControlApplication.getControlHandler().txGameStart(remote);
                // txGameStart reaches the game as the single line "GAME_START".
                assertEquals("GAME_START", in.readLine());
            }
            // the game's end is gone
            assertTrue(Phone.await(() -> NeonControlApplication.instance().getPlayerInfo().getState()
                    == ControlHandler.PlayerState.DISCONNECTED, 5000));
            // Once the game's socket has closed, the bridge stops feeding the app, so the app's
            // read fails and the player becomes DISCONNECTED with Bluetooth state 0.
            assertEquals(0, remote.getBtState());
        }
    }

    @Test
    public void aLinkThatCannotBeMadeRejectsTheGame() throws Exception {
        BluetoothDevice device = Phone.bluetoothDevice("AA:BB:CC:DD:EE:03", "Tablet");
        RemoteBluetoothDevice remote = CoreApplication.getBluetoothConnector().getRemote(device);
        // With the adapter off the link cannot be made, and the connector marks the remote as
        // rejected.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);      // no socket can be made
        CoreApplication.getBluetoothConnector().connectTo(remote);
        assertTrue(Phone.await(remote::isConnectionRejected, 3000));
    }

    /** An RFCOMM link to the device, connected and handed to the app as its accept thread does. */
    private BluetoothSocket link(BluetoothDevice device) throws Exception {
        BluetoothSocket socket = device.createInsecureRfcommSocketToServiceRecord(BluetoothConnector.NEON_BT_UUID_INSECURE);
        socket.connect();
        CoreApplication.getBluetoothConnector().startConnectionThread(socket, "Insecure");
        // The sink carries what the app writes, so reading it sees the app's outgoing lines.
        BufferedReader fromApp = new BufferedReader(new InputStreamReader(shadowOf(socket).getOutputStreamSink()));
        assertTrue(fromApp.readLine().startsWith("GAME_IDENTIFY "));
        return socket;
    }

    @Test
    public void aNewLinkToTheDeviceTakesOverAndItsEndOfStreamDisconnectsThePlayer() throws Exception {
        Phone.setBluetooth(true);
        BluetoothDevice device = Phone.bluetoothDevice("AA:BB:CC:DD:EE:02", "Tablet");
        RemoteBluetoothDevice remote = CoreApplication.getBluetoothConnector().getRemote(device);
        BluetoothSocket first = link(device);
        // Bytes written to the feeder arrive as input on the app's side of the socket.
        shadowOf(first).getInputStreamFeeder().write("PLAYER_STATE READY\n".getBytes());
        assertTrue(Phone.await(() -> NeonControlApplication.instance().getPlayerInfo().getState()
                == ControlHandler.PlayerState.READY, 3000));

        BluetoothSocket second = link(device);
        // The first link's stream ends after the second link has taken its place.
        shadowOf(first).getInputStreamFeeder().close();     // the replaced link's stream ends
        // The pause gives the first link's thread time to see its stream end before the checks.
        Thread.sleep(300);
        Phone.idle();
        assertEquals(second, remote.getConnectionThread().getSocket());
        // The second socket stays the remote's link, and the player stays READY, so the end of a
        // replaced link causes no disconnect.
        assertEquals(ControlHandler.PlayerState.READY, NeonControlApplication.instance().getPlayerInfo().getState());

        shadowOf(second).getInputStreamFeeder().close();
        // The end of the current link's stream does disconnect the player.
        assertTrue(Phone.await(() -> NeonControlApplication.instance().getPlayerInfo().getState()
                == ControlHandler.PlayerState.DISCONNECTED, 3000));
    }

    @Test
    public void bluetoothTurnedOffDisconnectsAJoinedPlayer() throws Exception {
        Phone.setBluetooth(true);
        BluetoothSocket socket = link(Phone.bluetoothDevice("AA:BB:CC:DD:EE:04", "Tablet"));
        shadowOf(socket).getInputStreamFeeder().write("PLAYER_STATE READY\n".getBytes());
        assertTrue(Phone.await(() -> NeonControlApplication.instance().getPlayerInfo().getState()
                == ControlHandler.PlayerState.READY, 3000));

        Phone.setBluetooth(false);
        shadowOf(socket).getInputStreamFeeder().close();    // a closed socket's read ends, as on a phone
        // Turning Bluetooth off and ending the socket's stream together bring the player to
        // DISCONNECTED.
        assertTrue(Phone.await(() -> NeonControlApplication.instance().getPlayerInfo().getState()
                == ControlHandler.PlayerState.DISCONNECTED, 3000));
    }
}
