package app;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import game.CoreGame;

import java.util.ArrayList;
import java.util.List;

public class CoreActivity extends AppCompatActivity {

	private static int activityNo = 0;            // Tracks number of invocations/creations of this Activity
	private static int appRuns = 0;               // Number of application runs

	public static float metricsDensity = 1.0f;				// Tracks phone's reported metrics for reference
	public static float screenDensity = 1.0f;				// Tracks as a second parameter to have control over "how big" the fonts and elements appear
	
	private String androidID;							// Device's Android ID
	private String appVersion = null;                   // revision number
	private Boolean shortcutAdded = false;
	private boolean homeBarVisible = true;              // Track visibility of home bar to ensure it stays off
	private Intent enableIntent = null;
    private static boolean activityVisible = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The game side gets this activity before super.onCreate, so anything it does with it runs
		// against a not yet created activity.
		CoreGame.setActivity( this );
		// Counts every creation, including recreations after rotation, and is never decremented.
		activityNo++;
		super.onCreate(savedInstanceState);
		logOnCreateInfo();
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        metricsDensity = metrics.density;
        
        // Density is clamped to 1.0..2.0 for sizing, so a 0.75 display sizes as 1.0 and a 2.75
        // display as 2.0.
        screenDensity = Math.min( Math.max( metricsDensity, 1.0f ), 2.0f );
        // Above 3.0 the clamp is overridden with 2.3, so a 3.5 display sizes larger than a 2.75
        // one but still below its own density.
        if( metricsDensity > 3.0f ) {
        	screenDensity = 2.3f;
        }
	}

	public String getAndroidID() { return androidID; }
	public String getAppVersion() { return appVersion; }
	public void setAppVersion( String versionNumber ) { this.appVersion = versionNumber; }
	public Boolean getShortcutAdded() { return shortcutAdded; }
	public void setShortcutAdded( Boolean shortcutAdded ) { this.shortcutAdded = shortcutAdded; }
	public static int getActivityNo() { return activityNo; }
	public static void setAppRuns( int appRuns ) { CoreActivity.appRuns = appRuns; }
	public static int getAppRuns() { return appRuns; }
	private void logOnCreateInfo() {
		CoreApplication.logMsg("CoreActivity: Title = " + getTitle() , true );
		CoreApplication.logMsg("activityNo=" + getActivityNo());
        androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        CoreApplication.logMsg("AndroidID=" + androidID);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus returns after dialogs and app switches, which also bring the bars back, so they
		// are hidden again here.
		if ( hasFocus ) {
			hideSystemUI();
		}
	}
	public void updateUI() {
		// Only reapplies the flags once the visibility listener has seen the bars come back.
		if ( homeBarVisible ) {
			hideSystemUI();	
		}
	}
	private void hideSystemUI() {
		// With fullscreen disabled nothing is hidden and homeBarVisible stays unchanged.
		if ( ! CoreGame.helper().enableFullscreen ) return;
		int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// IMMERSIVE keeps the bars hidden while the user interacts; without it any touch shows
			// them again.
			flags |= View.SYSTEM_UI_FLAG_IMMERSIVE;
		}
		View decorView = getWindow().getDecorView();
		decorView.setSystemUiVisibility( flags );
		// Reset so that updateUI does nothing until the listener reports the bars visible again.
		homeBarVisible = false;
	}
	private void showSystemUI() {
	    View decorView = getWindow().getDecorView();
	    decorView.setSystemUiVisibility(
	            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
	            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
	            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}
	void setFullscreen() {
		if ( ! CoreGame.helper().enableFullscreen ) return;
		View decorView = getWindow().getDecorView();
		int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;
		}
		decorView.setSystemUiVisibility( uiOptions );
		// The listener sets homeBarVisible when either the status bar or the navigation bar is
		// shown, so updateUI knows to hide them.
		decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
		    @Override
		    public void onSystemUiVisibilityChange(int visibility) {
		        if ((visibility & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)) == 0) {
		        	homeBarVisible = true;
		        }
		    }
		});
	}
    public void addShortcut() {
        CoreApplication.CoreAppInfo appInfo = CoreApplication.instance().getAppInfo();
        Intent shortcutIntent = new Intent( getApplicationContext(), appInfo.loaderClass );
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        // Below API 26 the launcher install broadcast is used; from API 26 shortcuts are pinned
        // through ShortcutManager.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) {
            // Before API 26: broadcast the legacy install-shortcut intent
            Intent addIntent = new Intent();
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appInfo.appName);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), appInfo.iconResource));
            addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            addIntent.putExtra("duplicate", false); // May it's already there so don't duplicate
            getApplicationContext().sendBroadcast(addIntent);
        } else {
            // API 26+: pin the shortcut through ShortcutManager
            ShortcutManager mShortcutManager = getSystemService(ShortcutManager.class);
            if (mShortcutManager.isRequestPinShortcutSupported()) {
                List<ShortcutInfo> currPinned = mShortcutManager.getPinnedShortcuts();    //Gets shortcuts that are already pinned to keep them updated

                //Making a List to replace our shortcutList, because we may be updating it
                List<ShortcutInfo> updateShortcutList = new ArrayList<>();

                // The package name is used as the shortcut ID, so there is only ever one such
                // shortcut and a second call finds it already pinned.
                ShortcutInfo pinShortcutInfo = new ShortcutInfo.Builder( getApplicationContext(), getApplicationContext().getPackageName())
                    .setIcon(Icon
                        .createWithResource(getApplicationContext(), appInfo.iconResource)) //Icon of the shortcut
                    .setIntent(shortcutIntent) // Intent of the shortcut
                    .setShortLabel( appInfo.appName ) //Main Label
                    .build();

                // The list gets at most one entry, because every entry carries the same package
                // name ID.
                for (ShortcutInfo shortcut : currPinned) {
                    // A shortcut with the same ID is already pinned, so it gets updated instead
                    if (shortcut.getId().equals(pinShortcutInfo.getId())) {
                        updateShortcutList.add(pinShortcutInfo);
                    }
                }

                // Only a shortcut that is not already pinned is requested, so the user is not
                // asked again; a pinned one is only refreshed.
                if (updateShortcutList.isEmpty()) {
                    //Empty list means we can add this pin shortcut to our pins

                    // Sent when the user allows the shortcut to be pinned
                    final int PINSHORTCUTID = 0;
                    // Request code 0 and FLAG_IMMUTABLE: the callback reuses the launch intent and
                    // nothing may alter it.
                    PendingIntent pinnedShortcutCallbackIntent =
                        PendingIntent.getBroadcast(
                            getApplicationContext(), PINSHORTCUTID, shortcutIntent,
                            PendingIntent.FLAG_IMMUTABLE);

                    //Then we request this pin to be added.
                    mShortcutManager.requestPinShortcut(pinShortcutInfo, pinnedShortcutCallbackIntent.getIntentSender());
                } else {
                    //If we have something changed we can update it using this.
                    mShortcutManager.updateShortcuts(updateShortcutList);
                }
            }
        }
    }

	@Override
	protected void onResume() {
		CoreApplication.logMsg( "CoreActivity.onResume()" );
		super.onResume();
        activityVisible = true;
	}
	
	@Override
	protected void onPause() {
		CoreApplication.logMsg( "CoreActivity.onPause()" );
		// Cleared before super.onPause so playTone stops as soon as the activity starts leaving
		// the foreground.
		activityVisible = false;
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		CoreApplication.logMsg( "CoreActivity.onStop()" );
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		CoreApplication.logMsg( "CoreActivity onDestroy()" );
		// Detaches the game side and the UI log so neither keeps writing to views of a destroyed
		// activity.
		CoreGame.resetCoreActivity( this );
		CoreApplication.logListDetach();
		super.onDestroy();
	}
	static final int NEON_REQUEST_BT_ENABLE = 1;
    static final int NEON_REQUEST_BT_DISCOVERABLE = 2;
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
       super.onActivityResult( requestCode, resultCode, data );
       // Check which request we're responding to
       switch( requestCode) {
	       case NEON_REQUEST_BT_ENABLE:
	           CoreApplication.logMsg( "NEON_REQUEST_BT_ENABLE", true );
	           // The requested task has been finished, so we release the marker so that the
	           // system can fire a new request if it has to.
	           (new Handler()).postDelayed(() -> {
                   synchronized( CoreActivity.this ) {
	                   enableIntent = null;
                   }
               }, 7000);
	           break;

           case NEON_REQUEST_BT_DISCOVERABLE:
        	   CoreApplication.logMsg( "NEON_REQUEST_BT_DISCOVERABLE", true );
        	   if( resultCode != RESULT_CANCELED ) {
	        	   CoreApplication.getBluetoothConnector().setDiscoverable( true );
	        	   CoreApplication.getBluetoothConnector().startDiscovery();
        	   }
        	   CoreApplication.getBluetoothConnector().updateStatusInfo();
	           break;
       }
   }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public void requestBluetoothOn() {
		boolean canRequest;
		// enableIntent works as a marker: while it is non-null no new enable request is started.
		// Check and set are separate locked blocks, so two threads calling together could both
		// start a request.
		synchronized( this ) {
			canRequest = (enableIntent == null);
		}
		if( canRequest ) {
			synchronized( this ) {
				enableIntent = new Intent( BluetoothAdapter.ACTION_REQUEST_ENABLE );
			}
			startActivityForResult( enableIntent, NEON_REQUEST_BT_ENABLE );
		}
	}
}
