/*
 * Runs Android runtime permission requests and reports the outcome to a callback. The result code
 * is 1 when all are granted and 0 otherwise, with a bundle holding "granted" and "changed".
 * checkAndRequestPermissions answers at once when everything is already granted. Otherwise it
 * starts a separate activity, passing the permissions and a ResultReceiver in the intent. That
 * activity records which permissions were granted beforehand and adds a PermissionsFragment, whose
 * onCreate calls back into the activity to register and launch the request, and the activity
 * finishes once the result is sent. requestPermissionsForActivity skips the extra activity and
 * registers straight on a caller's activity, using static state shared by all such calls.
 */
package app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import cz.neonproject.core.R;

import java.util.HashSet;
import java.util.Set;

public class PermissionsHelper {

    /**
     * Launcher of the one pending requestPermissionsForActivity request; it is null when none is
     * pending and is cleared by the result callback or by the activity's ON_DESTROY.
     */
    private static ActivityResultLauncher<String[]> multiplePermissionLauncher;

    /**
     * Process-wide guard for requestPermissionsForActivity, so only one such request is pending at
     * a time; PermissionsRequestActivity keeps its own per-instance flag instead.
     */
    private static boolean isRequestLaunched = false;

    /**
     * Compares the snapshot from initInitialPermissions with the current grant state and does not
     * stop at the first difference. E.g. snapshot {CAMERA} with [CAMERA, RECORD_AUDIO], after
     * RECORD_AUDIO is granted, gives false vs true for RECORD_AUDIO and so returns true; a revoked
     * permission counts as a change too.
     */
    private static boolean permissionsChanged(Set<String> initialPermissions, String[] permissions) {
        boolean changed = false;
        for (String permission : permissions) {
            boolean wasGranted = initialPermissions.contains(permission);
            boolean isGranted = ContextCompat.checkSelfPermission(CoreApplication.instance().getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED;
            if (wasGranted != isGranted)
                changed = true;
        }
        return changed;
    }

    /**
     * Clears the set first, so a reused set holds only the permissions that are granted at this
     * moment.
     */
    private static void initInitialPermissions(Set<String> initialPermissions, String[] permissions) {
        initialPermissions.clear();
        for (String permission : permissions) {
            boolean isGranted = ContextCompat.checkSelfPermission(CoreApplication.instance().getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED;
            if (isGranted)
                initialPermissions.add(permission);
        }
    }

    /**
     * Carries the result back to the requester. Being a ResultReceiver it can travel in intent
     * extras and saved state, and its callback runs on the Handler given to it.
     */
    public static class PermissionFragmentReceiver extends ResultReceiver {

        public interface Callback {
            void onReceiveResult(int resultCode, Bundle resultData);
        }

        /**
         * When null, results sent to this receiver are dropped.
         */
        Callback mCallback = null;

        PermissionFragmentReceiver(Handler handler) {
            super(handler);
        }

        public void setReceiver(Callback callback) {
            mCallback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (mCallback != null)
                mCallback.onReceiveResult(resultCode, resultData);
        }
    }

    public static void checkAndRequestPermissions(String[] permissions, PermissionFragmentReceiver.Callback callback) {
        checkAndRequestPermissions(permissions, callback, PermissionsRequestActivity.class);
    }

    /**
     * When all are granted the callback runs synchronously with code 1 and null data, so callbacks
     * must accept a null bundle; classObj is the activity started otherwise.
     */
    public static void checkAndRequestPermissions(String[] permissions, PermissionFragmentReceiver.Callback callback, Class classObj) {
        if (checkPermissions(permissions)) {
            callback.onReceiveResult(1, null);
        } else {
            requestPermissions(permissions, callback, classObj);
        }
    }

    /**
     * The started activity must read the "permissions" and "receiver" extras, as
     * PermissionsRequestActivity does. With a null callback the request still runs but no result
     * comes back.
     */
    public static void requestPermissions(String[] permissions, PermissionFragmentReceiver.Callback callback, Class classObj) {
        // inicializuj request
        Intent intent = new Intent(CoreApplication.instance().getApplicationContext(), classObj);
        // Required because the activity is started from the application context rather than from
        // an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("permissions", permissions);
        if (callback != null) {
            // The main looper makes the callback run on the UI thread, whichever thread sent the
            // result.
            PermissionFragmentReceiver permissionFragmentReceiver = new PermissionFragmentReceiver(new Handler(Looper.getMainLooper()));
            permissionFragmentReceiver.setReceiver(callback);
            intent.putExtra("receiver", permissionFragmentReceiver);
        }
        CoreApplication.instance().startActivity(intent);
    }

    /**
     * A null array gives false, while an empty array gives true because the loop has nothing to
     * reject; it stops at the first missing permission.
     */
    public static boolean checkPermissions(String[] permissions) {
        if (permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(CoreApplication.instance().getApplicationContext(), permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    Log.d("PERMISSIONS", "Permission is not granted: " + permission);
                    return false;
                }
                Log.d("PERMISSIONS", "Permission already granted: " + permission);
            }
            return true;
        }
        return false;
    }

    public static void requestPermissionsForActivity(AppCompatActivity activity, String[] permissions, PermissionFragmentReceiver.Callback callback) {
        ActivityResultContracts.RequestMultiplePermissions multiplePermissionsContract = new ActivityResultContracts.RequestMultiplePermissions();
        if (isRequestLaunched)
            return;
        if (callback == null)
            return;
        isRequestLaunched = true;

        Set<String> initialPermissions = new HashSet<>();
        // Taken before launching, so the result callback can tell whether the dialog changed
        // anything.
        initInitialPermissions(initialPermissions, permissions);

        PermissionFragmentReceiver permissionFragmentReceiver = new PermissionFragmentReceiver(new Handler(Looper.getMainLooper()));
        permissionFragmentReceiver.setReceiver(callback);
        // The static flag blocks a second request while one is pending; a call made then returns
        // without a request and its callback never runs. A null callback also returns before any
        // request, since no one would get the result. The launcher is registered with the
        // activity's registry directly, which a started activity allows, and is released with the
        // result or with the activity.
        multiplePermissionLauncher = activity.getActivityResultRegistry().register("permissions", multiplePermissionsContract, isGranted -> {
            // Cleared before reporting, so the callback may start a new request right away.
            isRequestLaunched = false;
            multiplePermissionLauncher.unregister();
            multiplePermissionLauncher = null;
            boolean permissionsGranted = true;
            Log.d("PERMISSIONS", "Launcher result: " + isGranted.toString());
            // The map holds one boolean per requested permission; a single false makes the whole
            // request count as denied.
            if (isGranted.containsValue(false)) {
                Log.d("PERMISSIONS", "At least one of the permissions was not granted...");
                permissionsGranted = false;
            }
            Bundle bundle = new Bundle();
            bundle.putBoolean("changed", permissionsChanged(initialPermissions, permissions));
            bundle.putBoolean("granted", permissionsGranted);
            permissionFragmentReceiver.send(permissionsGranted ? 1 : 0, bundle);
        });
        // Captured so the observer below acts only while this launcher is still the current one,
        // not after a later request has replaced it.
        final ActivityResultLauncher<String[]> launcher = multiplePermissionLauncher;
        activity.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY && multiplePermissionLauncher == launcher) {
                // no result comes for a destroyed activity: the request ends with it
                isRequestLaunched = false;
                launcher.unregister();
                multiplePermissionLauncher = null;
            }
        });
        multiplePermissionLauncher.launch(permissions);
    }


    /**
     * Activity started by requestPermissions that hosts a single PermissionsFragment and, through
     * it, the system permission dialog, then sends the result to the receiver from its intent and
     * finishes.
     */
    public static class PermissionsRequestActivity extends AppCompatActivity {

        /**
         * Used as the view id of the content frame, and checking for that view tells onCreate
         * whether the frame is already in place.
         */
        private static final int NEON_PERMISSIONS_REQUEST_CODE = 7123;
        private ActivityResultLauncher<String[]> multiplePermissionLauncher;

        ResultReceiver receiver = null;

        /**
         * Night-mode bits of the configuration at creation, compared in updateDarkMode.
         */
        private int oldUIMode = 0;

        private String[] permissions = new String[0];

        private final Set<String> initialPermissions = new HashSet<>();

        /**
         * Starts true and is only ever set to false, once any permission in the result is denied.
         */
        private boolean permissionsGranted = true;

        /**
         * Guards against a second registration when recreateFrame adds a new fragment, which calls
         * requestPermissions again.
         */
        private boolean isRequestLaunched = false;

        /**
         * Set when restoring from saved state, so requestPermissions re-registers for the pending
         * result without launching the dialog again.
         */
        private boolean requestLaunchedBefore = false;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Recreated while the dialog shows: the fragment restored by super.onCreate registers
            // the request at once, so its permissions are read back first, and the dialog's answer
            // comes to this instance without a second launch.
            if (savedInstanceState != null) {
                permissions = savedInstanceState.getStringArray("permissions");
                requestLaunchedBefore = true;
            }
            super.onCreate(savedInstanceState);
            // Setup runs only when the content frame is not found. Intent extras then override the
            // saved values, so permissions and receiver come from the intent whenever it carries
            // them.
            if (findViewById(NEON_PERMISSIONS_REQUEST_CODE) == null) {
                if (savedInstanceState != null) {
                    permissions = savedInstanceState.getStringArray("permissions");
                    if (savedInstanceState.containsKey("receiver"))
                        receiver = savedInstanceState.getParcelable("receiver");
                }

                Bundle extras = getIntent().getExtras();
                if (extras.containsKey("permissions")) {
                    permissions = extras.getStringArray("permissions");
                }
                if (extras.containsKey("receiver")) {
                    receiver = extras.getParcelable("receiver");
                }
                // Snapshot taken before the fragment is added, since the fragment's onCreate is
                // what starts the request.
                initInitialPermissions(initialPermissions, permissions);
                recreateFrame();
                // Masked to the night bits only, so other uiMode changes do not rebuild the frame.
                oldUIMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            }
        }

        private void recreateFrame() {
            // Replaces the whole content view and adds a new fragment. Its commit is asynchronous,
            // so the fragment's onCreate, and with it requestPermissions, runs later.
            FrameLayout frame = new FrameLayout(this);
            frame.setId(NEON_PERMISSIONS_REQUEST_CODE);
            setContentView(frame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            Fragment newFragment = new PermissionsFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(NEON_PERMISSIONS_REQUEST_CODE, newFragment).commit();
        }

        @Override
        public void onSaveInstanceState(final Bundle savedInstanceState) {
            savedInstanceState.putStringArray("permissions", permissions);
            savedInstanceState.putParcelable("receiver", receiver);
            super.onSaveInstanceState(savedInstanceState);
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            updateDarkMode();
        }


        /**
         * Rebuilds the frame so the fragment's layout is inflated again with the new night-mode
         * resources; isRequestLaunched keeps the new fragment from launching another request.
         */
        private void updateDarkMode() {
            int newUIMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            //check whether mode has changed
            if (oldUIMode != newUIMode) {
                recreateFrame();
                oldUIMode = newUIMode;
            }
        }

        public void setPermissions(String[] permissions) {
            this.permissions = permissions;
        }

        /**
         * Called from the fragment's onCreate, which is early enough in the activity's lifecycle
         * for registerForActivityResult to be allowed.
         */
        public void requestPermissions() {
            ActivityResultContracts.RequestMultiplePermissions multiplePermissionsContract = new ActivityResultContracts.RequestMultiplePermissions();
            if (isRequestLaunched)
                return;
            isRequestLaunched = true;
            // The result callback always finishes the activity, even when there is no receiver to
            // notify.
            multiplePermissionLauncher = registerForActivityResult(multiplePermissionsContract, isGranted -> {
                Log.d("PERMISSIONS", "Launcher result: " + isGranted.toString());
                if (isGranted.containsValue(false)) {
                    Log.d("PERMISSIONS", "At least one of the permissions was not granted...");
                    permissionsGranted = false;
                }
                if (receiver != null) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("changed", permissionsChanged(initialPermissions, permissions));
                    bundle.putBoolean("granted", permissionsGranted);
                    receiver.send(permissionsGranted ? 1 : 0, bundle);
                }
                finish();
            });
            if (!requestLaunchedBefore)
                multiplePermissionLauncher.launch(permissions);
        }
    }

    public static class PermissionsFragment extends Fragment {
        private boolean detached = false;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflates with the app theme, so the layout is styled with it whatever theme the
            // hosting activity has.
            final Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
            // clone the inflater using the ContextThemeWrapper
            LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
            return localInflater.inflate(R.layout.permissions_fragment, container, false);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The cast requires the host to be PermissionsRequestActivity; any other host throws
            // here.
            PermissionsRequestActivity activity = (PermissionsRequestActivity) requireActivity();
            activity.requestPermissions();
        }

        @Override
        public void onDetach() {
            detached = true;
            super.onDetach();
        }
    }
}
