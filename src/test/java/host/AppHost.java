/*
 * Runs the app as an interactive session rather than as a test. main runs session() through JUnit
 * so that Robolectric sets up Android. session() builds the activity, starts a thread that queues
 * stdin lines, and then loops. Each turn it takes at most one command, advances the main looper by
 * the real time that has passed and acts for the system. It also draws a frame every FRAME ms and
 * prints new app log lines. system() records a pending permission dialog or system request, and
 * the allow and deny commands answer it through answer().
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.CoreApplication;
import app.NeonControlActivity;
import app.PermissionsHelper;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import network.bluetooth.RemoteBluetoothDevice;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command's host (not a test): Robolectric plays Android for the app on a phone-sized
 * screen in real time, and typed commands play the user and the system. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    private static final long FRAME = 50;               // ms between drawn frames
    private static final long DISCOVERY_TIME = 12_000;  // ms a Bluetooth scan lasts

    /**
     * Prints every failure's trace, and exits with 0 only if session() succeeded.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppHost.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The reader thread fills this queue and the session loop drains it. The blocking queue makes
     * that hand-off between the two threads safe.
     */
    private final LinkedBlockingQueue<String> commands = new LinkedBlockingQueue<>();
    private NeonControlActivity activity;
    private View screen;
    /**
     * The index of the first log item for the app's tag that has not yet been printed.
     */
    private int logsPrinted = 0;
    /**
     * Until this time the loop takes no command, but it keeps idling the looper and drawing
     * frames.
     */
    private long waitUntil = 0;
    /**
     * 0 means no scan is being timed. Otherwise it holds the time at which the current scan is
     * ended.
     */
    private long discoveryEnd = 0;
    /**
     * Insertion order gives each pointer's index in the motion event, so the first pointer down
     * has index 0.
     */
    private final Map<Integer, float[]> pointers = new LinkedHashMap<>();
    private long downTime = 0;
    private final Map<String, BluetoothDevice> nearby = new HashMap<>();
    /**
     * Maps a device address to the TCP port of the game that its RFCOMM link is joined to.
     */
    private final Map<String, Integer> gamePorts = new HashMap<>();
    /**
     * Every socket seen is recorded here, including those with no port, so each is bridged or
     * reported only once.
     */
    private final List<BluetoothSocket> bridged = new ArrayList<>();
    /**
     * At most one of each is pending. answer() serves the dialog first.
     */
    private Activity permissionDialog = null;
    private Intent systemRequest = null;

    @Test
    public void session() throws Exception {
        // A null stream keeps Robolectric from echoing every log line, so printLog() shows only
        // the app's own tag.
        ShadowLog.stream = null;
        // "Nearby devices" granted in the system's settings: the app asks for no scan permission
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // Bluetooth is on before the activity is built, so the app starts with the adapter
        // enabled.
        Phone.setBluetooth(true);
        activity = Robolectric.buildActivity(NeonControlActivity.class).setup().get();
        screen = activity.getWindow().getDecorView();
        Phone.setWifi(true);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = in.readLine()) != null) commands.add(line.trim());
            } catch (IOException e) {
                // end of input
            }
            // End of input or a read failure becomes "quit", so the session loop always ends.
            commands.add("quit");
        });
        // The reader blocks on stdin, and a daemon thread cannot keep the JVM alive after the loop
        // ends.
        reader.setDaemon(true);
        reader.start();
        System.out.println("host: ready; commands are listed in README.md");

        long clock = System.nanoTime();
        long nextFrame = 0;
        while (true) {
            // The 5 ms poll bounds each turn when no input arrives, so the looper and drawing keep
            // running. During a wait, no command is taken at all.
            String command = (System.currentTimeMillis() >= waitUntil) ? commands.poll(5, TimeUnit.MILLISECONDS) : null;
            // Sleeping while a wait runs avoids spinning the loop.
            if (command == null && System.currentTimeMillis() < waitUntil) Thread.sleep(5);
            if (command != null && !command.isEmpty()) {
                if (command.equals("quit")) break;
                try {
                    // c[0] is the command and the rest are its arguments. For example, "tap 100
                    // 200" gives {"tap", "100", "200"}.
                    execute(command.split("\\s+"));
                } catch (RuntimeException | IOException e) {
                    System.out.println("host: '" + command + "' failed: " + e);
                }
            }
            long now = System.nanoTime();
            // The main looper's clock advances by the real time since the last turn. For example,
            // a turn that took 20 ms runs the messages that fall due within those 20 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
            clock = now;
            system();
            // Frames are drawn at most once per FRAME, that is every 50 ms, however fast the loop
            // turns.
            if (System.currentTimeMillis() >= nextFrame) {
                Screen.draw(screen);
                nextFrame = System.currentTimeMillis() + FRAME;
            }
            printLog();
        }
        // Prints log lines written during the last turn before the session ends.
        printLog();
    }

    private void execute(String[] c) throws IOException {
        switch (c[0]) {
            case "down": case "move": case "up":
                // The optional fourth argument is the pointer id, and it defaults to 0. For
                // example, "down 50 60 1" puts a second finger down.
                touch(c[0], Float.parseFloat(c[1]), Float.parseFloat(c[2]), (c.length > 3) ? Integer.parseInt(c[3]) : 0);
                break;
            case "tap":
                touch("down", Float.parseFloat(c[1]), Float.parseFloat(c[2]), 0);
                // A tap is a down and an up at the same point with pointer 0, in one command.
                touch("up", Float.parseFloat(c[1]), Float.parseFloat(c[2]), 0);
                break;
            case "wait":
                // The argument is a number of milliseconds, counted from now.
                waitUntil = System.currentTimeMillis() + Long.parseLong(c[1]);
                break;
            case "shot":
                Screen shot = Screen.draw(screen);
                try (FileOutputStream out = new FileOutputStream(c[1])) {
                    // The screen is written as a PNG to the path given, and the quality value does
                    // not affect PNG output.
                    shot.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("host: screen " + screen.getWidth() + "x" + screen.getHeight() + " written to " + c[1]);
                break;
            case "wifi":
                // Any word other than "on" turns Wi-Fi off.
                Phone.setWifi(c[1].equals("on"));
                break;
            case "bt":
                bluetooth(c);
                break;
            case "allow": case "deny":
                answer(c[0].equals("allow"));
                break;
            default:
                System.out.println("host: unknown command " + c[0]);
        }
    }

    private void bluetooth(String[] c) {
        if (c[1].equals("on") || c[1].equals("off")) {
            Phone.setBluetooth(c[1].equals("on"));
            return;
        }
        // The arguments are a kind, a name, an address and an optional game port. Devices are
        // keyed by address.
        BluetoothDevice device = Phone.bluetoothDevice(c[3], c[2]);
        if (c.length > 4) gamePorts.put(c[3], Integer.parseInt(c[4]));
        // The device is remembered so that every later scan reports it.
        nearby.put(c[3], device);
        if (c[1].equals("paired")) {
            Phone.bondDevice(device);
        } else if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
            Phone.foundDevice(device);
        }
    }

    /** Pointers by id: the first down is ACTION_DOWN, further ones ACTION_POINTER_DOWN. */
    private void touch(String what, float x, float y, int id) {
        long now = SystemClock.uptimeMillis();
        // The first pointer down starts the gesture, and every event of the gesture carries that
        // down time.
        if (pointers.isEmpty()) downTime = now;
        pointers.put(id, new float[] {x, y});
        // The index is the pointer's position in insertion order. Once an earlier pointer lifts,
        // later ones shift down by one.
        int index = new ArrayList<>(pointers.keySet()).indexOf(id);
        int action = MotionEvent.ACTION_MOVE;
        if (what.equals("down")) action = (pointers.size() == 1) ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN;
        // The lifting pointer is still in the map here, so the last finger up gives ACTION_UP and
        // any other gives ACTION_POINTER_UP.
        if (what.equals("up")) action = (pointers.size() == 1) ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP;
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            // The pointer index goes into the action's index bits. For example, a third finger
            // down with index 2 gives ACTION_POINTER_DOWN with 2 in the index bits.
            action |= index << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        }
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers.size()];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers.size()];
        int i = 0;
        for (Map.Entry<Integer, float[]> pointer : pointers.entrySet()) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = pointer.getKey();
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointer.getValue()[0];
            coords[i].y = pointer.getValue()[1];
            coords[i].pressure = 1;
            coords[i].size = 1;
            i++;
        }
        // Every pointer still down is listed, each with its latest position. Meta, button, device,
        // edge, source and flag values are all 0, and both precisions are 1.
        MotionEvent event = MotionEvent.obtain(downTime, now, action, pointers.size(), properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
        screen.dispatchTouchEvent(event);
        event.recycle();
        // The pointer is removed only after dispatch, so the up event still includes the finger
        // that lifts.
        if (what.equals("up")) pointers.remove(id);
    }

    /** The system's side: started activities, Bluetooth scans and RFCOMM links. */
    private void system() throws IOException {
        Intent started;
        // Drains every activity the app has started since the last turn.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("host: the app opens " + started);
            if (started.getComponent() != null
                    && started.getComponent().getClassName().equals(PermissionsHelper.PermissionsRequestActivity.class.getName())) {
                // The dialog is built and set up so it has made its request. It then waits for
                // allow or deny, and a later dialog replaces an unanswered one.
                permissionDialog = Robolectric.buildActivity(PermissionsHelper.PermissionsRequestActivity.class, started).setup().get();
                System.out.println("host: permission request " + Arrays.toString(started.getStringArrayExtra("permissions")) + ": allow or deny?");
            } else if (BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE.equals(started.getAction())
                    || BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(started.getAction())) {
                // Requests to turn Bluetooth on or to become discoverable are held for answer().
                // Other started intents are only printed.
                systemRequest = started;
                System.out.println("host: system request " + started.getAction() + ": allow or deny?");
            }
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The first turn that finds the adapter discovering starts timing the scan, broadcasts its
        // start and reports every remembered nearby device.
        if (adapter.isDiscovering() && discoveryEnd == 0) {
            discoveryEnd = System.currentTimeMillis() + DISCOVERY_TIME;
            Phone.discovery(true);
            for (BluetoothDevice device : nearby.values()) Phone.foundDevice(device);
        } else if (discoveryEnd != 0 && (!adapter.isDiscovering() || System.currentTimeMillis() > discoveryEnd)) {
            discoveryEnd = 0;
            adapter.cancelDiscovery();
            Phone.discovery(false);
        }

        if (CoreApplication.getBluetoothConnector() == null) return;
        Map<String, RemoteBluetoothDevice> remotes = CoreApplication.getBluetoothConnector().getRemoteDeviceMap();
        List<RemoteBluetoothDevice> devices;
        // The map's lock is held only while its values are copied, not during the TCP connect
        // below.
        synchronized (remotes) {
            devices = new ArrayList<>(remotes.values());
        }
        for (RemoteBluetoothDevice remote : devices) {
            // A remote with no connection thread has no socket to bridge yet.
            if (remote.getConnectionThread() == null) continue;
            BluetoothSocket socket = remote.getConnectionThread().getSocket();
            if (bridged.contains(socket)) continue;
            // The socket is recorded before the port check, so a missing port is reported only
            // once.
            bridged.add(socket);
            Integer port = gamePorts.get(remote.getIdString());
            if (port == null) {
                System.out.println("host: no game port given for " + remote.getIdString());
                continue;
            }
            // The app's RFCOMM socket is joined to a game listening on this machine's loopback
            // address at that port.
            Phone.joinRfcomm(socket, port);
            System.out.println("host: RFCOMM link of " + remote.getIdString() + " joined to the game on port " + port);
        }
    }

    private void answer(boolean allow) {
        if (permissionDialog != null) {
            // A pending permission dialog is answered before any system request.
            Phone.answerPermissions(permissionDialog, allow);
            permissionDialog = null;
        } else if (systemRequest != null) {
            if (allow && BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE.equals(systemRequest.getAction())) {
                int mode = BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
                // Allowing discoverability sets the adapter's scan mode and broadcasts the change,
                // as the system does.
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setScanMode(mode);
                RuntimeEnvironment.getApplication().sendBroadcast(
                        new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED).putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, mode));
            }
            // The activity gets OK or CANCELED. Allowing a request to enable Bluetooth leaves the
            // adapter unchanged, and "bt on" does that.
            shadowOf(activity).receiveResult(systemRequest, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            systemRequest = null;
        } else {
            System.out.println("host: nothing waits for an answer");
        }
    }

    private void printLog() {
        // The log list for the app's tag is read again each time, and only entries past
        // logsPrinted are printed.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(CoreApplication.instance().getAppName());
        for (; logsPrinted < logs.size(); logsPrinted++) {
            System.out.println(logs.get(logsPrinted).msg);
        }
    }
}
