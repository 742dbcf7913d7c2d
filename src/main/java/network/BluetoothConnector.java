/*
 * Runs the Android Bluetooth side of the connector. A broadcast receiver feeds adapter and device
 * events back into it. It tracks whether the adapter is on, scanning and discoverable, and keeps
 * remote devices in a map keyed by MAC address, which is copied into a sorted static set for
 * display. Switching on reads the scan mode, refreshes the device list, starts discovery and, in
 * the server app, opens secure and insecure accept threads; switching off stops those threads and
 * closes every remote connection. Connections start by pairing or with a client thread, and each
 * accepted socket gets a connection thread plus identify messages sent through the handler.
 * initBluetooth must run before the receiver is registered, because it builds the intent filter.
 */
package network;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import app.CoreActivity;
import app.CoreApplication;
import app.PermissionsHelper;

import cz.neonproject.core.R;

import game.CoreGame;
import game.GameHelper;
import game.RemoteDevice;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import network.bluetooth.BluetoothAcceptThread;
import network.bluetooth.BluetoothClientThread;
import network.bluetooth.BluetoothConnectionThread;
import network.bluetooth.RemoteBluetoothDevice;

/**
 * Bluetooth connector
 */
@SuppressWarnings("MissingPermission")
public class BluetoothConnector extends Connector
{
    // Constants
    public static final String NEON_BT_NAME_SECURE = "BluetoothNeonControlSecure";
    public static final String NEON_BT_NAME_INSECURE = "BluetoothNeonControlInsecure";
    /**
     * Both UUIDs are parsed by UUIDfromString, which returns null instead of throwing, so a
     * malformed literal leaves a null constant rather than failing class initialisation.
     */
    public static final UUID NEON_BT_UUID_SECURE = UUIDfromString("ff799999-2ce2-4fef-9f83-97e5ba0e318d");
    public static final UUID NEON_BT_UUID_INSECURE = UUIDfromString("52dc1aa6-a30c-4fc0-ac3f-df9dbbbb2f6b");
    public static final int NEON_REQUEST_BT_ENABLE = 1;
    /**
     * Request code passed with the discoverable intent to startActivityForResult, so the activity
     * result can be matched to this request.
     */
    public static final int NEON_REQUEST_BT_DISCOVERABLE = 2;
    /**
     * Values of the adapter-level bluetoothState. The NEON_BT_STATE_* values below are a separate
     * scale, compared with a remote device's getBtState().
     */
    public static final int NEON_BLUETOOTH_STATE_DISABLED = 1;
    public static final int NEON_BLUETOOTH_STATE_ENABLED = 2;
    public static final int NEON_BT_STATE_NONE = 0;		// doing nothing
    public static final int NEON_BT_STATE_CONNECTING = 1;	// connection in progress
    public static final int NEON_BT_STATE_CONNECTED = 2;	// connected to some remote device already
    /**
     * Discoverable durations in seconds, sent as EXTRA_DISCOVERABLE_DURATION: 3600 s (one hour)
     * for the server app, 300 s (five minutes) for a client.
     */
    public static final int DISCOVERABLE_TIMEOUT_CLIENT = 300;
    public static final int DISCOVERABLE_TIMEOUT_SERVER = 3600;
    /**
     * Milliseconds that unpaired devices stay listed after scanning stops: 23000 ms is 23 seconds.
     */
    private static final int DISPLAY_UNPAIRED_DELAY = 23000;


    // Data
    private static BluetoothAdapter bluetoothAdapter = null;
    /**
     * Guards register and unregister, so the receiver is registered at most once and unregistered
     * only while registered.
     */
    private boolean isBluetoothRegistered;
    public static boolean bluetoothDiscoveringLEDState = false;
    private int bluetoothState;
    /**
     * Read only by canDiscovery: discovery may start while this is null or its per-device state is
     * NEON_BT_STATE_NONE.
     */
    private RemoteBluetoothDevice deviceToConnect;

    /**
     * Created lazily by startAcceptThread and set back to null by stopAcceptThread. Non-null means
     * a listener of that kind was started and has not been cancelled.
     */
    private BluetoothAcceptThread mSecureAcceptThread = null;		// server thread
    private BluetoothAcceptThread mInsecureAcceptThread = null;	// server thread

    /**
     * Bound to the main looper, so discoveryRunnable runs startDiscovery on the UI thread
     * whichever thread calls planDiscovery.
     */
    private final Handler discoveryHandler;
    private final Runnable discoveryRunnable;
    public IntentFilter intentFilter;
    private final BluetoothReceiver receiver;
    private boolean scanning;
    private boolean displayUnpaired;
    /**
     * Non-null only while a delayed reset of displayUnpaired is pending. setScanning cancels and
     * clears it on every change of scanning.
     */
    private Handler displayUnpairedDelayedHandler;
    private boolean discoverable;
    private String statusInfo;

    /**
     * Keyed by BluetoothDevice address. Every access in this class locks the map itself;
     * getRemoteDeviceMap hands out the live map.
     */
    private final Map<String, RemoteBluetoothDevice> remoteDeviceMap;
    /**
     * Static display set shared by all instances, rebuilt from remoteDeviceMap in
     * updateDeviceList. Order: names containing NEON first, then paired devices, then named before
     * unnamed, then by id string.
     */
    private static final Set<RemoteBluetoothDevice> mRemoteDeviceList =
        new TreeSet<>((lhs, rhs) ->
        {
            // Remote device comparator, for list sorting

            if (lhs.equals(rhs))
            {
                // The same object compares equal, so the TreeSet does not add a device twice.
                return 0;
            }

            // Case-insensitive match that ignores null names. For example "neon-01" against
            // "Phone" gives nl true and nr false, so the NEON device sorts first with -1.
            boolean nl = (lhs.getDeviceName() != null) && lhs.getDeviceName().toUpperCase()
                .contains("NEON");
            boolean nr = (rhs.getDeviceName() != null) && rhs.getDeviceName().toUpperCase()
                .contains("NEON");
            if (nl && !nr)
            {
                return -1;
            }
            if (!nl && nr)
            {
                return 1;
            }

            // paired
            if (lhs.paired && !rhs.paired)
            {
                return -1;
            }
            if (!lhs.paired && rhs.paired)
            {
                return 1;
            }

            // Reached only when both devices tie on the NEON and paired rules; a device with a
            // name then sorts before one whose name is null.
            nl = (lhs.getDeviceName() != null);
            nr = (rhs.getDeviceName() != null);
            if (nl && !nr)
            {
                return -1;
            }
            else if (!nl && nr)
            {
                return 1;
            }

            // Fallback when no rule decides: devices sort by address, which tells any two devices
            // of the map apart.
            return lhs.getIdString().compareTo(rhs.getIdString());
        });


    /**
     * Constructor
     */
    public BluetoothConnector(ControlHandler handler)
    {
        super(handler);
        this.isBluetoothRegistered = false;
        this.bluetoothState = NEON_BLUETOOTH_STATE_DISABLED;
        this.deviceToConnect = null;
        this.mSecureAcceptThread = null;
        this.mInsecureAcceptThread = null;
        // Posting to the main looper keeps discovery calls on the UI thread even when
        // planDiscovery runs on a broadcast or worker thread.
        this.discoveryHandler = new Handler(Looper.getMainLooper());
        this.discoveryRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                startDiscovery();
            }
        };
        this.receiver = new BluetoothReceiver();
        this.displayUnpaired = false;
        this.displayUnpairedDelayedHandler = null;

        discoverable = false;
        statusInfo = "";
        remoteDeviceMap = new HashMap<>();

        // Sets the shared static adapter; null here makes adapterExists false and turns most
        // methods below into no-ops.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Gives the receiver a back-reference so broadcasts it handles can call into this
        // connector.
        receiver.setBluetoothConnector(this);
    }

    /**
     * Android Bluetooth Adapter exists?
     */
    @Override
    public boolean adapterExists()
    {
        // Checks only the static adapter field, which the latest constructor call set.
        return (bluetoothAdapter != null);
    }

    /**
     * Is Bluetooth active (may or may not be currently connected)?
     */
    public boolean isEnabled()
    {
        // Reflects the last bluetoothStateOn or bluetoothStateOff call, not a live query of the
        // adapter.
        return (bluetoothState == NEON_BLUETOOTH_STATE_ENABLED);
    }

    /**
     * Bluetooth state
     */
    public int getBluetoothState()
    {
        return bluetoothState;
    }

    /**
     * Only bluetoothStateOn and bluetoothStateOff change the state, so isEnabled follows those
     * transitions.
     */
    private void setBluetoothState(int state)
    {
        bluetoothState = state;
    }


    /**
     * Initialize Bluetooth
     */
    public void initBluetooth()
    {
        // Without an adapter no filter is built and nothing is registered, so intentFilter stays
        // null.
        if (bluetoothAdapter == null)
        {
            return;
        }

        intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        // The pairing request action is added only on KITKAT and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        }

        // Registration comes before the enabled check so later state changes are caught. An
        // adapter that is already on sends no ACTION_STATE_CHANGED, so bluetoothStateOn is called
        // directly.
        registerReceiver();

        if (bluetoothAdapter.isEnabled())
        {
            bluetoothStateOn();
        }
    }

    /**
     *  Terminate Bluetooth
     */
    public void terminateBluetooth()
    {
        // Unregistering first stops further broadcasts from reacting while the state is being
        // switched off.
        unregisterReceiver();
        bluetoothStateOff();
    }

    private void registerReceiver()
    {
        if (!isBluetoothRegistered)
        {
            // The flag is set before registering, so a second call returns without registering
            // again.
            isBluetoothRegistered = true;

            // From O onwards the flags overload is used with RECEIVER_NOT_EXPORTED, so only the
            // system or this app can deliver broadcasts to the receiver.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            {
                CoreApplication.instance().registerReceiver(receiver, intentFilter);
            }
            else
            {
                CoreApplication.instance().registerReceiver(receiver, intentFilter,
                    Context.RECEIVER_NOT_EXPORTED);
            }
        }
    }

    private void unregisterReceiver()
    {
        if (isBluetoothRegistered)
        {
            isBluetoothRegistered = false;
            CoreApplication.instance().unregisterReceiver(receiver);
        }
    }

    /**
     * Switch Bluetooth on/off
     */
    public void toggleBluetooth()
    {
        if (bluetoothAdapter == null)
        {
            return;
        }

        // The current state is read once, used for both the log text and the choice between
        // disable and enable.
        boolean isBluetoothOn = bluetoothAdapter.isEnabled();
        CoreApplication.logMsg("Bluetooth " + CoreGame.getString(R.string.lang_is3) + " " + CoreGame.getString(isBluetoothOn ? R.string.net_on : R.string.net_off) + "; " + CoreGame.getString(R.string.net_switching) + " " + CoreGame.getString(!isBluetoothOn ? R.string.net_on : R.string.net_off), true);

        // Without BLUETOOTH_CONNECT on Android 12 and later the toggle is only logged; the adapter
        // is left unchanged.
        if (!canConnect())
        {
            return;
        }

        try
        {
            // enable and disable return before the switch finishes; the new state arrives later as
            // an ACTION_STATE_CHANGED broadcast through the receiver.
            if (isBluetoothOn)
            {
                bluetoothAdapter.disable();
            }
            else
            {
                bluetoothAdapter.enable();
            }
        }
        catch (SecurityException e)
        {
            CoreApplication.logMsg("BluetoothConnector.toggleBluetooth() error " + e.getMessage(), true);
        }
    }

    /**
     * Show Bluetooth settings
     *
     * @param force true to open settings even when Bluetooth is on
     */
    public void showBluetoothSettings(boolean force)
    {
        if (bluetoothAdapter == null)
        {
            return;
        }

        boolean isBluetoothOn = bluetoothAdapter.isEnabled();
        String msg = "Bluetooth " + CoreGame.getString(R.string.lang_is3) + " " + CoreGame.getString(isBluetoothOn ? R.string.net_on : R.string.net_off);
        // Opens system settings when Bluetooth is off or force is true; with Bluetooth on and
        // force false nothing is logged or opened.
        if (!isBluetoothOn || force)
        {
            CoreApplication.logMsg(msg + "; " + CoreGame.getString(R.string.net_open_settings), true);
            CoreActivity activity = CoreGame.activity();
            if (activity != null)
            {
                activity.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            }
        }
    }

    /**
     * On Android 12 (S) and later this checks the BLUETOOTH_SCAN runtime permission; older
     * versions always return true.
     */
    public boolean canScan()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            return (ActivityCompat.checkSelfPermission(
                CoreApplication.instance().getApplicationContext(),
                Manifest.permission.BLUETOOTH_SCAN)
                == PackageManager.PERMISSION_GRANTED);
        }

        return true;
    }

    /**
     * Same check for BLUETOOTH_CONNECT. Below S it always returns true, and several methods rely
     * on that to call connect-level APIs directly.
     */
    public boolean canConnect()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            return (ActivityCompat.checkSelfPermission(
                CoreApplication.instance().getApplicationContext(),
                Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED);
        }

        return true;
    }

    /**
     * Are unpaired devices displayed?
     */
    public boolean isDisplayUnpaired()
    {
        return displayUnpaired;
    }

    /**
     * Is Bluetooth in process of device scanning?
     */
    public boolean isScanning()
    {
        return scanning;
    }

    /**
     * Handles both edges of scanning. Starting a scan forces unpaired devices on and clears old
     * unpaired entries. Stopping keeps them visible for DISPLAY_UNPAIRED_DELAY. For example,
     * scanning stops at time t, then at t+23 s displayUnpaired turns false and updateDeviceList
     * drops unpaired devices. If scanning restarts before then, the pending reset is cancelled.
     */
    public void setScanning(boolean scan)
    {
        // Repeating the current value returns early, so it neither restarts nor cancels the
        // 23-second timer.
        if (scanning == scan)
        {
            return;
        }

        if (displayUnpairedDelayedHandler != null)
        {
            displayUnpairedDelayedHandler.removeCallbacksAndMessages(null);
            displayUnpairedDelayedHandler = null;
        }

        if (scan)
        {
            // force display unpaired
            displayUnpaired = true;
            // This removes only map entries; the display set changes on the next updateDeviceList.
            removeUnpaired();
        }

        if (scanning && !scan)
        {
            // keep unpaired devices displayed for a while after scanning stops
            displayUnpairedDelayedHandler = new Handler();
            // The Handler is created on the calling thread's looper, so the reset and list refresh
            // run on that thread.
            displayUnpairedDelayedHandler.postDelayed(() ->
            {
                displayUnpaired = false;
                displayUnpairedDelayedHandler = null;
                updateDeviceList();
            }, DISPLAY_UNPAIRED_DELAY);
        }

        // Assigned last, so the check above still sees the previous value.
        scanning = scan;
    }


    /**
     * Is this device discoverable by other devices?
     */
    public boolean isDiscoverable()
    {
        return discoverable;
    }

    /**
     * Sets discoverable state
     */
    public void setDiscoverable(boolean discoverable)
    {
        // Changes only the flag; statusInfo keeps its old text until updateStatusInfo runs.
        this.discoverable = discoverable;
    }

    private void updateIsDiscoverable()
    {
        // -2 is the sentinel for reading the mode from the adapter rather than from a broadcast.
        updateIsDiscoverable(-2);
    }

    /**
     * scanMode -2 (the no-argument overload) means "read the mode from the adapter". Any other
     * value is treated as a scan-mode broadcast value.
     */
    void updateIsDiscoverable(int scanMode)
    {
        if (scanMode == -2)
        {
            // read current scan mode from the adapter
            if (!canScan())
            {
                discoverable = false;
            }

            try
            {
                // On success this overrides the false set above, and only
                // SCAN_MODE_CONNECTABLE_DISCOVERABLE counts as discoverable. If getScanMode
                // throws, the flag keeps its previous value, or false when canScan failed.
                discoverable = (bluetoothAdapter != null) &&
                    (bluetoothAdapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
            }
            catch (SecurityException e)
            {
                CoreApplication.logMsg("BluetoothConnector.updateIsDiscoverable() error " + e.getMessage(), true);
            }

            return;
        }

        // Broadcast path. SCAN_MODE_CONNECTABLE gives scanning true and discoverable false,
        // CONNECTABLE_DISCOVERABLE gives both true, and any other mode gives both false.
        // setScanning can therefore start or cancel the unpaired-display timer.
        setScanning((scanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE) || (scanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE));
        setDiscoverable(scanMode == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
    }

    /**
     * Request Bluetooth devices to discover this device
     */
    public void requestBluetoothDiscoverable()
    {
        // Does nothing without an adapter or while it is off.
        if (bluetoothAdapter == null)
        {
            return;
        }

        if (!bluetoothAdapter.isEnabled())
        {
            return;
        }

        // The callback acts only when result is 1; any other result leaves state and status
        // unchanged.
        PermissionsHelper.checkAndRequestPermissions(CoreApplication.getBluetoothPermissions(),
            (result, data) ->
            {
                if (result == 1)
                {
                    // The mode is read again so no system prompt is shown when the device is
                    // already discoverable.
                    updateIsDiscoverable();

                    if (!discoverable)
                    {
                        // The server app asks for 3600 s and a client for 300 s.
                        int timeout = CoreApplication.instance().isServerApp() ? DISCOVERABLE_TIMEOUT_SERVER : DISCOVERABLE_TIMEOUT_CLIENT;

                        CoreApplication.logMsg("BluetoothConnector.requestBluetoothDiscoverable(): make discoverable for " + timeout + " seconds", true);

                        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, timeout);

                        CoreActivity activity = CoreGame.activity();
                        if (activity != null)
                        {
                            try
                            {
                                // Shows the system prompt. discoverable is not set here; it
                                // changes only through updateIsDiscoverable or setDiscoverable.
                                activity.startActivityForResult(discoverableIntent, NEON_REQUEST_BT_DISCOVERABLE);
                            }
                            catch (SecurityException e)
                            {
                                CoreApplication.logMsg("BluetoothConnector.requestBluetoothDiscoverable() error " + e.getMessage(), true);
                            }
                        }
                    }

                    // Runs even when no prompt was shown, so the visible flag in the status text
                    // stays current.
                    updateStatusInfo();
                }
            });
    }

    /*
     * Plan discovery of Bluetooth devices
     */
    void planDiscovery()
    {
        // Runs startDiscovery 7000 ms (7 s) later on the main looper. Each call queues its own
        // run.
        discoveryHandler.postDelayed(discoveryRunnable, 7000);
    }

    /**
     * Starts discovery of available devices
     */
    public void startDiscovery()
    {
        if (bluetoothAdapter == null)
        {
            return;
        }

        if (!canScan())
        {
            return;
        }

        try
        {
            // An ongoing discovery returns from the method here, so updateStatusInfo at the end is
            // skipped too.
            if (bluetoothAdapter.isDiscovering())
            {
                return;
            }

            // isGameConnected always returns false here, so canDiscovery decides alone: the
            // activity must be visible and no connection may be pending.
            if (!isGameConnected() && canDiscovery())
            {
                // Discovery starts only from the callback, after coarse location permission is
                // granted, so it may begin after this method has returned.
                PermissionsHelper.checkAndRequestPermissions(new String[]
                        {
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        },
                    (result, data) ->
                    {
                        if (result == 1)
                        {
                            bluetoothAdapter.startDiscovery();
                        }
                    });
            }
        }
        catch (SecurityException e)
        {
            CoreApplication.logMsg("BluetoothConnector.startDiscovery() error " + e.getMessage(), true);
        }

        // The status is refreshed before the permission callback has run, so it may not yet show
        // the new scan.
        updateStatusInfo();
    }

    /**
     * From KITKAT on pairing uses public createBond, after a BLUETOOTH_CONNECT check; earlier
     * versions call the same method by reflection. Any exception is logged and pairing is dropped.
     */
    private void pairDevice(BluetoothDevice device)
    {
        CoreApplication.logMsg("BluetoothConnector.pairDevice() address " + device.getAddress(), true);

        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                if (canConnect())
                {
                    try
                    {
                        // createBond only starts pairing; the outcome arrives as
                        // ACTION_BOND_STATE_CHANGED, which initBluetooth adds to the filter.
                        device.createBond();
                    }
                    catch (SecurityException e)
                    {
                        CoreApplication.logMsg("BluetoothConnector.pairDevice() error " + e.getMessage(), true);
                    }
                }
                else
                {
                    // canConnect is true below S, so this branch runs only on S and later, where
                    // perm is replaced by BLUETOOTH_CONNECT.
                    String[] perm = new String[0];
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    {
                        perm = new String[]
                            {
                                Manifest.permission.BLUETOOTH_CONNECT
                            };
                    }

                    PermissionsHelper.checkAndRequestPermissions(perm,
                        (result, data) ->
                        {
                            if (result == 1)
                            {
                                try
                                {
                                    device.createBond();
                                }
                                catch (SecurityException e)
                                {
                                    CoreApplication.logMsg("BluetoothConnector.pairDevice() error " + e.getMessage(), true);
                                }
                            }
                        });
                }
            }
            else
            {
                // Before KITKAT createBond is not public API, so it is looked up and invoked by
                // reflection; failures land in the outer catch.
                Method m = device.getClass().getMethod("createBond", (Class[]) null);
                m.invoke(device, (Object[]) null);
            }
        }
        catch (Exception e)
        {
            CoreApplication.logMsg("BluetoothConnector.pairDevice() error " + e.getMessage(), true);
        }
    }

    /**
     * Called only from getRemote(BluetoothDevice) while the map lock is held.
     * onRemoteDeviceCreated sees the device before it is put in the map.
     */
    private RemoteBluetoothDevice createRemote(BluetoothDevice bluetoothDevice)
    {
        RemoteBluetoothDevice dev = new RemoteBluetoothDevice(this, bluetoothDevice);
        onRemoteDeviceCreated(dev);
        return dev;
    }

    /**
     * Looks a device up by MAC address and creates it on first sight. The lookup and the insert
     * hold one lock, so each address gets one device.
     */
    public RemoteBluetoothDevice getRemote(BluetoothDevice bluetoothDevice)
    {
        // The MAC address is the map key, so every BluetoothDevice object for one radio maps to
        // the same remote.
        String id = bluetoothDevice.getAddress();

        // The nested getRemote(String) locks the same monitor again, which Java allows because
        // monitors are reentrant.
        synchronized (remoteDeviceMap)
        {
            RemoteBluetoothDevice remoteBluetoothDevice = getRemote(id);
            if (remoteBluetoothDevice == null)
            {
                remoteBluetoothDevice = createRemote(bluetoothDevice);
                remoteDeviceMap.put(id, remoteBluetoothDevice);
            }

            return remoteBluetoothDevice;
        }
    }

    /**
     * Returns null when the address has no entry.
     */
    public RemoteBluetoothDevice getRemote(String id)
    {
        RemoteBluetoothDevice r = null;

        synchronized (remoteDeviceMap)
        {
            if (remoteDeviceMap.containsKey(id))
            {
                r = remoteDeviceMap.get(id);
            }
        }

        return r;
    }

    /**
     * Always returns null.
     */
    public RemoteDevice getBLERemote(String id)
    {
        return null;
    }

    /**
     * Is discovery allowed now?
     */
    private boolean canDiscovery()
    {
        // For example, with the activity visible and deviceToConnect in NEON_BT_STATE_CONNECTING
        // this returns false, so startDiscovery does not scan during a connection attempt.
        return CoreActivity.isActivityVisible()
            && ((deviceToConnect == null)
            || (deviceToConnect.getBtState() == NEON_BT_STATE_NONE));
    }

    /**
     * Disconnection enabled at the moment
     */
    private boolean canDisconnect()
    {
        // Disable disconnect while game runs
        return !GameHelper.isGameRunning();
    }

    /**
     * Bluetooth state on
     */
    void bluetoothStateOn()
    {
        CoreApplication.logMsg("BluetoothConnector.bluetoothStateOn()", true);
        setBluetoothState(NEON_BLUETOOTH_STATE_ENABLED);

        // The discoverable flag is read before updateStatusInfo below builds the text.
        updateIsDiscoverable();

        // Adds bonded devices to the map as paired and rebuilds the display set.
        updateDeviceList();

        // Without scan permission the method returns here, so discovery, the accept threads and
        // the status update are all skipped, even in the server app.
        if (!canScan())
        {
            return;
        }

        try
        {
            if (bluetoothAdapter.isDiscovering())
            {
                bluetoothAdapter.cancelDiscovery();
            }

            startDiscovery();
        }
        catch (SecurityException e)
        {
            CoreApplication.logMsg("BluetoothConnector.bluetoothStateOn() error " + e.getMessage(), true);
        }

        // Only the server app listens for incoming connections.
        if (CoreApplication.instance().isServerApp())
        {
            startAcceptThread();
        }

        updateStatusInfo();
    }

    /**
     * Bluetooth state off
     */
    synchronized void bluetoothStateOff()
    {
        // Synchronized on this, like the accept-thread and client-thread methods, so switching off
        // cannot interleave with starting those threads.
        CoreApplication.logMsg("BluetoothConnector.bluetoothStateOff()", true);

        setBluetoothState(NEON_BLUETOOTH_STATE_DISABLED);

        // With the state now disabled, the flag is read again from the adapter's scan mode.
        updateIsDiscoverable();

        if (CoreApplication.instance().isServerApp())
        {
            stopAcceptThread();
        }

        // Sends DISCONNECTED for each remote and closes its connection; map entries are kept.
        disconnectAllDevices();
        updateStatusInfo();
    }

    /**
     * Kill all active bluetooth
     */
    public void bluetoothEmergencyStop()
    {
        CoreApplication.logMsg("BluetoothConnector.bluetoothEmergencyStop()", true);
        // Connections are torn down in software first; the adapter is then disabled only if
        // BLUETOOTH_CONNECT is held.
        bluetoothStateOff();

        if (!canConnect())
        {
            return;
        }

        try
        {
            bluetoothAdapter.disable();
        }
        catch (SecurityException e)
        {
            CoreApplication.logMsg("BluetoothConnector.bluetoothEmergencyStop() error " + e.getMessage(), true);
        }
    }

    /**
     * Start server Accept Threads
     */
    private synchronized void startAcceptThread()
    {
        // A thread already present is left as is, so repeated calls do not open a second listener.
        // Both starts share one try, so an exception on the secure thread skips the insecure one.
        try
        {
            // start the threads to listen on a BluetoothServerSocket

            // secure
            if (mSecureAcceptThread == null)
            {
                mSecureAcceptThread = new BluetoothAcceptThread(this, true);
                mSecureAcceptThread.start();
            }

            // insecure
            if (mInsecureAcceptThread == null)
            {
                mInsecureAcceptThread = new BluetoothAcceptThread(this, false);
                mInsecureAcceptThread.start();
            }
        }
        catch (Exception e)
        {
            CoreApplication.logMsg("BluetoothConnector.startAcceptThread() error " + e.getMessage(), true);
        }
    }

    /**
     * Stop server Accept Threads
     */
    private synchronized void stopAcceptThread()
    {
        // The fields are cleared after cancel so the next startAcceptThread creates new threads.
        try
        {
            // cancel the thread that listens for incoming connections
            if (mSecureAcceptThread != null)
            {
                mSecureAcceptThread.cancel();
                mSecureAcceptThread = null;
            }

            // same for insecure
            if (mInsecureAcceptThread != null)
            {
                mInsecureAcceptThread.cancel();
                mInsecureAcceptThread = null;
            }
        }
        catch (Exception e)
        {
            CoreApplication.logMsg("BluetoothConnector.stopAcceptThread() error " + e.getMessage(), true);
        }
    }

    /**
     * Connect to game at given device
     */
    @Override
    public void connectTo(RemoteDevice dev)
    {
        // The cast assumes only RemoteBluetoothDevice objects reach this connector. Resetting
        // failures lets connectionFailed make one retry before giving up. A paired device gets an
        // insecure client thread; an unpaired one only starts pairing, and no thread is started
        // here.
        RemoteBluetoothDevice bdev = (RemoteBluetoothDevice) dev;
        bdev.resetConnectFailures();
        CoreApplication.logMsg("BluetoothConnector.connectTo() Connect to game at " + dev.getDeviceName(), true);
        if (bdev != null)
        {
            if (bdev.paired)
            {
                // paired - start connect thread directly
                startClientThread(bdev.getDevice(), false);
            }
            else
            {
                // not paired yet - start pair
                pairDevice(bdev.getDevice());
            }
        }
    }

    /**
     * Returns an empty string when reading the name throws SecurityException; getName itself can
     * return null, which the comparator allows for.
     */
    public static String getDeviceName(BluetoothDevice dev)
    {
        String devName;

        try
        {
            devName = dev.getName();
        }
        catch (SecurityException e)
        {
            CoreApplication.logMsg("BluetoothConnector.getDeviceName() error " + e.getMessage(), true);
            devName = "";
        }

        return devName;
    }

    /**
     * Start the ConnectThread to connect with given Bluetooth device
     *
     * @param dev    The BluetoothDevice to connect
     * @param secure Socket type expected
     */
    private synchronized void startClientThread(BluetoothDevice dev, boolean secure)
    {
        // Each call starts an untracked thread; nothing here holds a reference to it or cancels
        // it.
        String secureStr = secure ? "secured" : "insecured";
        CoreApplication.logMsg(String.format("BluetoothConnector.startClientThread() [%s] to device name %s, addr %s", secureStr, getDeviceName(dev), dev.getAddress()), true);

        // start the thread to connect with the given device
        BluetoothClientThread clientThread = new BluetoothClientThread(this, dev, secure);
        clientThread.start();
    }

    /**
     * Start the ConnectedThread to interface with BT device
     *
     * @param socket     The socket on which the connection was established
     * @param socketType The socket type
     */
    public synchronized void startConnectionThread(BluetoothSocket socket, String socketType)
    {
        // getRemote creates a map entry for an unknown device, so an incoming connection from an
        // unpaired peer shows up as unpaired.
        BluetoothDevice device = socket.getRemoteDevice();

        CoreApplication.logMsg(String.format("BluetoothConnector.startConnectionThread() Socket Type:%s Device: %s/%s", socketType, getDeviceName(device), device.getAddress()), true);

        // get remote device
        RemoteBluetoothDevice remote = getRemote(device);

        // start the thread to manage the connection and perform transmissions
        BluetoothConnectionThread c = new BluetoothConnectionThread(this, socket, socketType);
        // The connection thread starts before the identify messages, so replies can be read as
        // they arrive.
        c.start();

        // Both roles send an identify message; only a client also requests the game state.
        if (CoreApplication.instance().isServerApp())
        {
            // server
            getHandler().txGameIdentify(remote);
        }
        else
        {
            // client
            getHandler().txGameIdentify(remote);
            getHandler().txGameState(remote, ControlHandler.GameState.REQUEST);
        }
    }

    /**
     * Indicate that the connection attempt failed.
     */
    public void connectionFailed(RemoteBluetoothDevice remote)
    {
        // With the counter reset in connectTo: on the first failure the count is 1, so the
        // connection is closed and retried after a 333 ms sleep on the calling thread. On the
        // second failure the count is 2 > 1, so the device is rejected, closed and a tone is
        // played.
        remote.incConnectFailures();


        if (remote.getConnectFailures() > 1)
        {
            CoreApplication.logMsg("BluetoothConnector.connectionFailed() with " + remote.getInfoString(), true);
            remote.connectionRejected();

            remote.closeConnection();

            CoreApplication.playTone(40, 77);
        }
        else
        {
            // try once again
            remote.closeConnection();

            try
            {
                Thread.sleep(333);
            }
            catch (InterruptedException e)
            {
                CoreApplication.logMsg("BluetoothConnector.connectionFailed() sleep() msg=%s" + e.getMessage(), true);
            }

            // The retry always uses an insecure socket, as connectTo does.
            startClientThread(remote.getDevice(), false);
        }
    }

    /**
     * Indicate that the connection was lost and notify the handler.
     */
    public void connectionLost(RemoteBluetoothDevice remote)
    {
        // The connection is closed before the handler drops the player.
        CoreApplication.logMsg("BluetoothConnector.connectionLost() with " + remote.getInfoString(), true);

        remote.closeConnection();
        getHandler().disconnectPlayer(remote);
    }

    /**
     * Returns an empty string without an adapter; Build.MODEL is returned only when getName
     * throws.
     */
    public static String getLocalBluetoothName()
    {
        if (bluetoothAdapter == null)
        {
            return "";
        }

        try
        {
            return bluetoothAdapter.getName();
        }
        catch (SecurityException e)
        {
            CoreApplication.logMsg("BluetoothConnector.getLocalBluetoothName() error " + e.getMessage(), true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return Build.MODEL;
    }

    /**
     * Is Bluetooth transferring data?
     */
    boolean isGameConnected()
    {
        // Always false, which leaves the discovery gate in startDiscovery to canDiscovery.
        return false;
    }

    /**
     * Sends message to Android App
     *
     * @param remote  Remote device to transmit params
     * @param msgData Message to be sent
     */
    public void sendMsgToApp(RemoteBluetoothDevice remote, String msgData)
    {
        // Counts one received packet, then hands the text and device id to the handler under keys
        // "MSG" and "BT" with message type HANDLER_BT. sendToTarget delivers it on the handler's
        // own thread.
        remote.rxPacketCounter++;

        Message msg = getHandler().obtainMessage(ControlHandler.MessageType.HANDLER_BT.getValue());
        Bundle bundle = new Bundle();
        bundle.putString("MSG", msgData);
        bundle.putString("BT", remote.getIdString());
        msg.setData(bundle);
        msg.sendToTarget();
    }

    /**
     * Transmit message
     *
     * @param dev    RemoteDevice to transmit MSG
     * @param msg Message to be sent
     */
    @Override
    public void sendRemoteMessage(RemoteDevice dev, String msg)
    {
        // Timestamp and counter are updated even when the device has no connection thread; the
        // text is then counted but not written.
        if (dev == null)
        {
            return;
        }

        dev.updateTxTimestamp();
        dev.txPacketCounter++;

        RemoteBluetoothDevice bdev = (RemoteBluetoothDevice) dev;

        BluetoothConnectionThread thread = bdev.getConnectionThread();
        if (thread != null)
        {
            // A trailing newline ends each message; the bytes use the platform default charset.
            byte[] send = (msg + "\n").getBytes();
            thread.write(send);
        }
    }

     /**
     * Prepares status info string
     */
    public void updateStatusInfo()
    {
        // For example, enabled, scanning and discoverable gives the enabled text followed by ", "
        // and the scanning text, then ", " and the visible text.
        String status = CoreGame.getString(isEnabled() ? R.string.net_enabled : R.string.net_disabled);
        // Without scan permission, scanning is forced off and the status shows only on or off.
        if (!canScan())
        {
            // setScanning(false) can start the 23-second unpaired-display timer if a scan was
            // active.
            setScanning(false);
            statusInfo = status;
            return;
        }
        else
        {
            try
            {
                if (isScanning())
                {
                    status += ", " + CoreGame.getString(R.string.net_bt_scanning);
                }

                if (isDiscoverable())
                {
                    status += ", " + CoreGame.getString(R.string.net_visible);
                }
            }
            catch (SecurityException e)
            {
                CoreApplication.logMsg("BluetoothConnector.updateStatusInfo() error " + e.getMessage(), true);
            }
        }
        statusInfo = status;
    }

    @Override
    public String getStatusInfo()
    {
        return statusInfo;
    }

    public Map<String, RemoteBluetoothDevice> getRemoteDeviceMap()
    {
        // Returns the live map; callers that iterate it should lock it as this class does.
        return remoteDeviceMap;
    }

    public Set<RemoteBluetoothDevice> getRemoteDevices()
    {
        // Returns the shared static set itself. updateDeviceList clears and refills it while
        // holding the CoreApplication instance lock.
        return mRemoteDeviceList;
    }

    /**
     * Disconnect all remote devices
     */
    public void disconnectAllDevices()
    {
        // Holds the map lock while notifying and closing each remote; entries stay in the map.
        synchronized (remoteDeviceMap)
        {
            // disconnect all devices
            for (RemoteBluetoothDevice remote : remoteDeviceMap.values())
            {
                getHandler().txPlayerState(remote, ControlHandler.PlayerState.DISCONNECTED);

                remote.closeConnection();
            }
        }
    }

    public void cleanupRemoteDevices()
    {
        // After the map is cleared, updateDeviceList adds bonded devices back when the adapter is
        // on; otherwise it returns early and the display set keeps its old contents.
        disconnectAllDevices();
        synchronized (remoteDeviceMap)
        {
            remoteDeviceMap.clear();
        }
        updateDeviceList();
    }

    void removeUnpaired()
    {
        // Ids are collected first and removed afterwards, because removing while iterating keySet
        // would throw ConcurrentModificationException.
        Set<String> toRemove = new HashSet<>();

        synchronized (remoteDeviceMap)
        {
            for (String id: remoteDeviceMap.keySet())
            {
                RemoteBluetoothDevice remote = remoteDeviceMap.get(id);
                if ((remote != null) && !remote.paired)
                {
                    toRemove.add(id);
                }
            }

            for (String id: toRemove)
            {
                remoteDeviceMap.remove(id);
            }
        }
    }

    /**
     * Prepares paired and unpaired device lists
     */
    void updateDeviceList()
    {
        // Marks every bonded device as paired, drops unpaired entries unless displayUnpaired is
        // set, then copies the map into the sorted display set. With no adapter, or with it off,
        // it returns before the set is touched. paired is only ever set to true here. Any
        // exception is caught and logged.
        try
        {
            if (bluetoothAdapter == null)
            {
                return;
            }

            if (!bluetoothAdapter.isEnabled())
            {
                // no devices available
                return;
            }

            try
            {
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

                for (BluetoothDevice bluetoothDevice : pairedDevices)
                {
                    RemoteBluetoothDevice remote = getRemote(bluetoothDevice);
                    remote.paired = true;
                }
            }
            catch (SecurityException e)
            {
                CoreApplication.logMsg("BluetoothConnector.updateDeviceList() error " + e.getMessage(), true);
                // no details about devices available
            }

            /* in case a device connected to our device but is not paired,
               it is displayed temporarily and then removed
            */
            if (!isDisplayUnpaired())
            {
                removeUnpaired();
            }

            CoreApplication application = CoreApplication.instance();
            // Locks are taken application first, then map, whenever both are held.
            synchronized (application)
            {
                mRemoteDeviceList.clear();
                synchronized (remoteDeviceMap)
                {
                    mRemoteDeviceList.addAll(remoteDeviceMap.values());
                }
            }
        }
        catch (Exception e)
        {
            final String msg = String.format(Locale.ENGLISH, "BluetoothConnector.updateDeviceList() err=%s", e.getMessage());
            CoreApplication.logMsg(msg);
        }
    }

    /**
     * Returns null instead of throwing on a malformed string.
     */
    private static UUID UUIDfromString(String uuidStr)
    {
        try
        {
            return UUID.fromString(uuidStr);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }
}
