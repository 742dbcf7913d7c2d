/*
 * Base Application that keeps a process-wide singleton, shared network connector references,
 * preference readers, a restart helper and a logging pipeline. Each log message goes to logcat,
 * then to a timestamped file under the app's files directory (held in memory until a file is
 * open), and is then posted to the main thread, where it is appended to an attached EditText or
 * held until one attaches. Subclasses supply the app's identity, port and config directory. The
 * constructor sets the singleton, so static helpers such as logMsg, isDebuggable and
 * getAppStoragePath work only once the application object exists.
 */
package app;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.EditText;
import android.widget.ScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import network.BluetoothConnector;
import network.ControlHandler;
import network.RemoteWifiDevice;
import network.WifiConnector;
import network.bluetooth.RemoteBluetoothDevice;

public abstract class CoreApplication extends Application  {
    /**
     * Holds what the launcher shortcut needs: CoreActivity.addShortcut uses loaderClass as the
     * shortcut's target, appName as its label and iconResource as its icon.
     */
    static class CoreAppInfo {
        Class loaderClass;	// Main resource loading activity
        Class mainClass;
        String appName;
        Integer iconResource;
        CoreAppInfo(final Class loaderClass, final Class mainClass, final String appName, final Integer iconResource) {
            this.loaderClass = loaderClass;
            this.mainClass = mainClass;
            this.appName = appName;
            this.iconResource = iconResource;
        }
    }

	/**
	 * Set by the constructor, so it is non-null once Android has created the application; of the
	 * static helpers, only getApplicationLogList checks it for null.
	 */
	private static CoreApplication currentInstance = null;
	public static CoreApplication instance() {
		return currentInstance;
	}
	public abstract int listeningPort();

    public abstract CoreAppInfo getAppInfo();
    public abstract String getAppName();
    public String getGameTitle() { return ""; }
    public abstract String getConfigDirectory();
    private static ControlHandler controlHandler = null;
    public static ControlHandler getControlHandler() { return controlHandler; }
    public static void setControlHandler(ControlHandler handler) { controlHandler = handler; }

    /**
     * A nonzero result of the AND means the FLAG_DEBUGGABLE bit is set in the installed
     * application's flags.
     */
    public static boolean isDebuggable() {
        return ( 0 != ( instance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
    }

	private static WifiConnector wifiConnector = null;
	public static WifiConnector getWifiConnector() { return wifiConnector; }
	public static void setWifiConnector(WifiConnector connector) { wifiConnector = connector; }

	private static BluetoothConnector bluetoothConnector = null;
	public static BluetoothConnector getBluetoothConnector() {return bluetoothConnector; }
	public static void setBluetoothConnector(BluetoothConnector connector) { bluetoothConnector = connector; }

	/**
	 * Each of the three readers uses the default SharedPreferences and returns defValue when there
	 * are no prefs or the key is absent.
	 */
	public int getPreferenceNumber(final String prefID, final int defValue) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if( prefs != null ) return prefs.getInt(prefID, defValue);
		return defValue;
	}
	public boolean getPreferenceBoolean(final String prefID, boolean defValue) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if( prefs != null ) return prefs.getBoolean(prefID, defValue);
		return defValue;
	}
	public String getPreferenceString(final String prefID, final String defValue) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if( prefs != null ) return prefs.getString(prefID, defValue);
		return defValue;
	}

	public String[] getPermissions() {
        return getPermissions(true);
    }
    /**
     * The base version returns an empty array whatever listen is.
     */
    public String[] getPermissions(boolean listen) {
        return new String[] {};
    }
    public static final String[] PERMISSIONS_BT = new String[] {
    };
    public static final String[] PERMISSIONS_BT_31 = new String[] {
            android.Manifest.permission.BLUETOOTH_ADVERTISE
    };
    /**
     * On API 31 (S) and up, returns the array holding BLUETOOTH_ADVERTISE; below that it returns
     * the empty PERMISSIONS_BT, so nothing is requested.
     */
    public static String[] getBluetoothPermissions() {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
            return PERMISSIONS_BT_31;
        }
        return PERMISSIONS_BT;
    }

	/**
	 * Only schedules a relaunch: it resolves the launch intent's component, builds a restart-task
	 * intent for it with CLEAR_TOP, wraps that in a PendingIntent and sets an RTC alarm 77 ms
	 * after now. Nothing here stops the current process.
	 */
	public static void triggerRebirth() {
		CoreApplication.logMsg("CoreApplication.triggerRebirth()");
		Context context = CoreApplication.instance().getApplicationContext();
		PackageManager packageManager = context.getPackageManager();
		Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
		ComponentName componentName = intent.getComponent();
		Intent mainIntent = Intent.makeRestartActivityTask(componentName);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		int mPendingIntentId = 2234;
		int pendingFlags = 0;
		pendingFlags |= PendingIntent.FLAG_CANCEL_CURRENT;	// Anytime we've already created an intent like this, cancel the old one
		// FLAG_IMMUTABLE exists only from API 23, so it is added conditionally.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mainIntent, pendingFlags );
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 77, mPendingIntent);
	}

	public static Random rand = new Random();
	public static boolean HOME_BUTTON_REVERSED = false;
	
	/**
	 * Recording the singleton before onCreate is what lets logReinit and logMsg in onCreate reach
	 * instance().
	 */
	CoreApplication() {
		super();
		currentInstance = this;
	}
	@Override
	public void onCreate() {
		// Runs before any logMsg below, so a prefix set earlier through setApplicationLogFileName
		// opens its file first; with a null prefix, file lines wait in savedLines.
		logReinit();
		super.onCreate();

        logMsg( "CoreApplication: Package Name = " + getPackageName() , true );
        logMsg( "CoreApplication: PackageCodePath " + getPackageCodePath() );
		logMsg( "CoreApplication: PackageResourcePath " + getPackageResourcePath() );

        logMsg("CoreApplication: Build.PRODUCT=" + Build.PRODUCT );
        logMsg("CoreApplication: Build.MODEL=" + Build.MODEL );
        logMsg("CoreApplication: Build.BRAND=" + Build.BRAND );
        logMsg("CoreApplication: Build.FINGERPRINT=" + Build.FINGERPRINT );

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Volume is 37 for a server app and MAX_VOLUME otherwise; the flag is read only here, so
		// setting it later leaves the volume unchanged.
		toneGenerator = new ToneGenerator( AudioManager.STREAM_MUSIC
			, isServerApp() ? 37 : ToneGenerator.MAX_VOLUME
		);
		initAppRandomId();
	}
    private static byte[] appRandomId;
    /**
     * Each of the six bytes is 32 + nextInt(95), so it lies in 32..126, the printable ASCII range:
     * nextInt returning 0 gives 32, returning 94 gives 126. getAppRandomIdStr therefore yields a
     * six-character string.
     */
    private void initAppRandomId() {
        appRandomId = new byte[6];
        for(int i = 0; i < 6; ++i ) {
            appRandomId[i] = (byte)( 32 + rand.nextInt(95) );
        }
    }
    public static byte[] getAppRandomId() { return appRandomId; }
    public static String getAppRandomIdStr() {
        String value = "";
        // Below KITKAT the method returns the empty string instead of decoding the bytes.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
            value = new String( appRandomId, StandardCharsets.US_ASCII );
        }
        return value;
    }

    @Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// Android calls onTerminate only in emulated processes, so this cleanup does not run on
		// real devices.
		if( wifiConnector != null ) {
			wifiConnector.unregisterReceiver();
		}
		if( bluetoothConnector != null ) {
			bluetoothConnector.terminateBluetooth();
		}
		logMsg("CoreApplication.onTerminate() Exiting." );
		try {
			logOutStream.close();
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
	}
	/**
	 * Walks from the last stack element backwards and logs two frames: for a stack of length 10,
	 * indices 9 and 8. It then logs the runtime's total and free heap bytes.
	 */
	public static void memInfo() {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		int nShow = 2;
		for( int i=stack.length - 1; i>=0; --i ) {
			logMsg( stack[i].toString(), true );
			--nShow;
			if( nShow == 0 ) break;
		}
		String msg = String.format( Locale.ENGLISH
			, "CoreApplication.memInfo() totalMemory=%d, freeMemory=%d "
			, Runtime.getRuntime().totalMemory()
			, Runtime.getRuntime().freeMemory()
		);
		logMsg( msg, true );
	}
	private boolean serverApp = false;
	public boolean isServerApp() { return serverApp; }
	public void setServerApp(boolean flag ) {
		serverApp = flag;
	}
	public static String getAppStoragePath() {
        isDebuggable();
        // Internal files directory of the app; logInit appends "/log/" to this path.
        File appDir = instance().getBaseContext().getFilesDir();
        return appDir.getAbsolutePath();
    }

    private EditText logList = null;
    private ScrollView logScroll = null;
	private Vibrator vibrator;
	private ToneGenerator toneGenerator = null;
	public EditText getLogList() {
		return logList;
	}
	public ScrollView getLogScroll() {
        return logScroll;
    }
    /**
     * logListDetach passes nulls here, and CoreActivity.onDestroy calls it. After that, UI-bound
     * lines collect in savedUiLines until a list is attached again.
     */
    public void setLogList( ScrollView scroller, EditText logList ) {
		this.logScroll = scroller;
		this.logList = logList;
	}
    public static EditText getApplicationLogList() {
		CoreApplication app = instance();
		if( app == null ) return null;
		return app.getLogList();
    }
    public static void logListAttach( final ScrollView logScroll, final EditText logList ) {
    	instance().setLogList( logScroll, logList );
	}
	public static void logListDetach() {
		instance().setLogList( null,null );
	}

	private static String logFileName = null;
	/**
	 * Stores the prefix that logReinit reuses; logInit also overwrites it with whatever prefix it
	 * receives.
	 */
	public static void setApplicationLogFileName(final String name) {
		logFileName = name;
	}
	public static void logReinit() {
		logInit(logFileName);
	}
	private static File logFile = null;
	/**
	 * Static synchronized like logMsg and fileLogMsg, so swapping the stream cannot interleave
	 * with a write. A null prefix leaves the current stream and file as they are.
	 */
	public static synchronized void logInit(final String prefix) {
		logFileName = prefix;
        if( logFileName != null ) {
			String logPath = getAppStoragePath() + "/log/";
			File logPathDir = new File( logPath );
			logPathDir.mkdirs();
			String tm = (new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss", Locale.ENGLISH)).format(new Date());
			// The prefix becomes part of the format string, so a '%' in it breaks String.format;
			// the file name has the form prefix-yyyy-MM-dd_HH_mm_ss.log.
			// logFileName keeps the prefix, so a reinit names its file from the prefix again.
			String fileName = String.format(
							logFileName + "-%s.log"
							, tm );
            logFile = new File( logPathDir, fileName );
    		try {
    			// The previous file is closed; the new one is opened in append mode, so a reinit
    			// in the same second adds to the same file.
    			if( logOutStream != null ) logOutStream.close();
    			logOutStream = new FileOutputStream( logFile, true );
    		}
    		catch( Exception e ) {
    			e.printStackTrace();
    			// With a null stream, fileLogMsg keeps adding to savedLines until a later logInit
    			// opens a file.
    			logOutStream = null;
    		}
        }
	}

    /**
     * savedLines keeps file lines logged while no stream is open and flushes them, in order, ahead
     * of the next line once one is. savedUiLines keeps UI-bound lines until a list is attached;
     * uilogMsg fills and drains it.
     */
    private static final List<String> savedLines = new ArrayList<>();
    private static final List<String> savedUiLines = new ArrayList<>();
	private static FileOutputStream logOutStream = null;
	private static boolean bStartLog = true;
	private static int msgNo = 0;
	/**
	 * SimpleDateFormat is not thread-safe; it is used only inside the synchronized logMsg.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",Locale.ENGLISH);
    private static final Handler UIHandler = new Handler(Looper.getMainLooper());

    public static void logMsg( final String msg ) {
		logMsg( msg, false );
	}
	/**
	 * The order is logcat, then the timestamped file line, then the UI post. msgNo++ runs when the
	 * posted lambda executes on the main thread, not inside this lock.
	 */
	public static synchronized void logMsg( final String msg, final boolean bShowUI ) {
		Log.d(CoreApplication.instance().getAppName(), msg);
		// For log files
		final String fileMsg = String.format(
				Locale.ENGLISH
			, "%s %s"
			, dateFormat.format( new Date() )
			, msg );

		fileLogMsg(fileMsg);

		// UI log
		runOnUiThread(() -> uilogMsg(fileMsg, bShowUI, msgNo++));
	}

    /**
     * Posting to the main looper queues the action even when the caller is already on the main
     * thread, so it never runs inline.
     */
    public static void runOnUiThread(Runnable action) {
        UIHandler.post(action);
    }

    /**
     * Buffered lines are written first, so the file keeps the order in which messages arrived.
     * getBytes uses the platform default charset.
     */
    public static synchronized void fileLogMsg(String fileMsg) {
        if( logOutStream != null ) {
			try {
				if( ! savedLines.isEmpty() ) {
					for( String saved: savedLines ) {
						logOutStream.write( saved.getBytes() );
						logOutStream.write( "\n".getBytes() );
					}
					savedLines.clear();
				}
				logOutStream.write(fileMsg.getBytes());
				logOutStream.write("\n".getBytes());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			savedLines.add( fileMsg );
		}
    }

    /**
     * Buffered UI lines are flushed only when a later message arrives after a list has attached. A
     * line with bShowUI is shown, or buffered if no list is attached. With bShowUI false the
     * four-argument call gets a null list and does nothing, so such lines never reach the view.
     */
    public static void uilogMsg( final String uiLine, final boolean bShowUI, final int msgNo ) {
        final EditText logList =  instance().getLogList();
        final ScrollView logScroll =  instance().getLogScroll();
        if( logList != null && ! savedUiLines.isEmpty() ) {
            for( String saved: savedUiLines ) {
                uilogMsg( saved, logScroll, logList, msgNo );
            }
            savedUiLines.clear();
        }
        if( bShowUI ) {
			if( logList == null ) {
				savedUiLines.add( uiLine );
			} else {
				uilogMsg(uiLine, logScroll, logList, msgNo);
			}
		} else {
			uilogMsg( uiLine, null, null, msgNo );
		}
	}
	/**
	 * bStartLog drops the newline before the first line ever appended. The direct parent is cast
	 * to ScrollView; any other parent type throws after the text is appended, and the catch below
	 * absorbs it. logScroll scrolls in a posted runnable, so it runs after layout has placed the
	 * new text.
	 */
	public static void uilogMsg( final String uiLine, final ScrollView logScroll, final EditText logList, final int msgNo ) {
		if( logList != null ) try {
			if( bStartLog ) { bStartLog = false;
			} else {
				logList.append( "\n" );
			}
			logList.append( uiLine );
            ScrollView svParent = (ScrollView) logList.getParent();
            if (svParent != null) {
                svParent.smoothScrollTo(0, logList.getBottom());
            }
            if( logScroll != null ) {
                logScroll.post(new Runnable() {
                    @Override
                    public void run() {
                        logScroll.smoothScrollTo( 0, logList.getBottom() );
                    }
                });
            }
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public Vibrator getVibrator() {
		return vibrator;
	}

	public static Map<String, RemoteWifiDevice> getWifiDevices() {
		return wifiConnector.getRemoteDevices();
	}
	public static Set<RemoteBluetoothDevice> getBluetoothDevices() {
		return bluetoothConnector.getRemoteDevices();
	}

	public int iterations = 0;

	/**
	 * Counts the calls and forwards each tick to the Wi-Fi connector when one is set.
	 */
	public void Iterate() {
		++iterations;
		if( wifiConnector != null ) wifiConnector.Iterate();
	}
    /**
     * isActivityVisible is true between CoreActivity.onResume and onPause, so no tone plays while
     * the activity is paused.
     */
    public static void playTone(final int tone, final int length) {
        if( CoreActivity.isActivityVisible() ) {
            instance().toneGenerator.startTone(tone, length);
        }
    }
}
