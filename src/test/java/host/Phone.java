package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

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

    private static final Set<BluetoothDevice> bonded = new HashSet<>();

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds or the time (ms) runs out. */
    public static boolean await(BooleanSupplier condition, long timeout) throws InterruptedException {
        long end = System.nanoTime() + timeout * 1_000_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return true;
            if (System.nanoTime() > end) return false;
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
        idle();
    }

    public static void setBluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        context().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        idle();
    }

    public static BluetoothDevice bluetoothDevice(String address, String name) {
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

    /** The user's answer to the permission dialog that an activity shows. */
    public static void answerPermissions(Activity dialog, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(dialog).getLastRequestedPermission();
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        dialog.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }
}
