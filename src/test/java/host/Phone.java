package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The system's part under Robolectric, shared by the start command and the tests: Wi-Fi and
 * Bluetooth states and devices as the system broadcasts them, and the main looper.
 */
public class Phone {

    /**
     * Holds every device bonded so far, because setBondedDevices replaces the whole set.
     */
    private static final Set<BluetoothDevice> bonded = new HashSet<>();

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds or the time (ms) runs out. */
    public static boolean await(BooleanSupplier condition, long timeout) throws InterruptedException {
        // The timeout is converted from ms to ns, e.g. 3000 ms becomes 3_000_000_000 ns.
        long end = System.nanoTime() + timeout * 1_000_000;
        while (true) {
            // Posted work runs before each check. The condition is checked at least once, even
            // with a timeout of 0.
            idle();
            if (condition.getAsBoolean()) return true;
            if (System.nanoTime() > end) return false;
            // The pause gives the app's background threads time to progress between checks.
            Thread.sleep(10);
        }
    }

    /** Wi-Fi on and connected on this machine (DHCP gives the loopback address), or off. */
    public static void setWifi(boolean connected) {
        WifiManager wifi = context().getSystemService(WifiManager.class);
        wifi.setWifiEnabled(connected);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = connected ? 0x0100007f : 0;     // 127.0.0.1, lowest byte first
        shadowOf(wifi).setDhcpInfo(dhcp);
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        context().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        // The receivers have run by the time this method returns. The other Bluetooth helpers
        // below idle for the same reason.
        idle();
    }

    public static void setBluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        context().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        idle();
    }

    public static BluetoothDevice bluetoothDevice(String address, String name) {
        // The name is set on the shadow of the adapter's device for this address.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** A device found by a discovery scan. */
    public static void foundDevice(BluetoothDevice device) {
        context().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    public static void bondDevice(BluetoothDevice device) {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        bonded.add(device);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(bonded));
        context().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        idle();
    }

    public static void discovery(boolean started) {
        context().sendBroadcast(new Intent(started ? BluetoothAdapter.ACTION_DISCOVERY_STARTED : BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
    }

    /**
     * Joins an RFCOMM socket of the app to a game's TCP port on this machine, as the link is on a
     * phone: the app's bytes reach the game for as long as the socket is connected, whichever app
     * thread writes them. When the socket is closed or the game closes its end, the TCP link is
     * closed and the app's side is fed no more, so that the app's blocked read fails.
     */
    public static void joinRfcomm(BluetoothSocket socket, int port) throws IOException {
        // Connects at once, so the game must already be listening on the port.
        Socket game = new Socket(InetAddress.getLoopbackAddress(), port);
        PipedInputStream fromApp = shadowOf(socket).getOutputStreamSink();
        PipedOutputStream toApp = shadowOf(socket).getInputStreamFeeder();
        // A piped read fails once the thread that wrote last has ended: read only what waits
        daemon(() -> {
            byte[] buffer = new byte[1024];
            try {
                while (true) {
                    int n = fromApp.available();
                    if (n > 0) {
                        // At most one buffer is moved per pass. Exactly the bytes read are
                        // written.
                        game.getOutputStream().write(buffer, 0, fromApp.read(buffer, 0, Math.min(n, buffer.length)));
                    } else if (!socket.isConnected()) {
                        break;
                    } else {
                        Thread.sleep(10);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // link closed
            }
            // Closing the game's socket also ends the other thread's read.
            close(game);
        });
        // Ends without closing the pipe: the app's read then fails, as a lost link's does
        daemon(() -> {
            byte[] buffer = new byte[1024];
            try (InputStream in = game.getInputStream()) {
                int n;
                // read returns -1 at end of stream, which ends the loop.
                while ((n = in.read(buffer)) > 0) {
                    toApp.write(buffer, 0, n);
                    toApp.flush();
                }
            } catch (IOException e) {
                // link closed
            }
            close(game);
        });
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // closed already
        }
    }

    /** The user's answer to the permission dialog that an activity shows. */
    public static void answerPermissions(Activity dialog, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(dialog).getLastRequestedPermission();
        // A denial grants nothing but still reports every permission as denied.
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The app gets one result per requested permission, all with the same answer.
        dialog.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }
}
