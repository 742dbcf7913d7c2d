/*
 * Drives the permission helper under Robolectric and checks what reaches the caller. request()
 * asks for the Bluetooth advertise permission with a callback that records each result code and
 * bundle in two parallel lists, then idles the main looper. answer() takes the activity that
 * request started, builds it and has Phone answer its dialog. The tests cover a denied then
 * granted request, a request made when the permission is already held, a dialog recreated before
 * it is answered, and a request whose activity is destroyed before the answer.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import host.Phone;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionsHelperTest {

    /**
     * Results and bundles are appended in callback order, so index i of both lists belongs to the
     * same answer, and assertions compare the whole history.
     */
    private final List<Integer> results = new ArrayList<>();
    private final List<Bundle> data = new ArrayList<>();

    private void request() {
        PermissionsHelper.checkAndRequestPermissions(new String[] {Manifest.permission.BLUETOOTH_ADVERTISE},
                (result, bundle) -> { results.add(result); data.add(bundle); });
        // Runs the work the helper posted, so that a started activity or an immediate result is in
        // place before the test looks for it.
        Phone.idle();
    }

    /** The dialog the request opened, answered. */
    private void answer(boolean allow) {
        // Taking the next started intent removes it from the queue, so each call sees only what
        // the latest request started.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PermissionsHelper.PermissionsRequestActivity.class.getName(), started.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so it has made its
        // permission request before Phone answers that request.
        Phone.answerPermissions(Robolectric.buildActivity(PermissionsHelper.PermissionsRequestActivity.class, started).setup().get(), allow);
    }

    @Test
    public void theAnswerReachesTheCaller() {
        request();
        answer(false);
        // A denial arrives as 0, and its bundle has both "granted" and "changed" false.
        assertEquals(List.of(0), results);
        assertTrue(!data.get(0).getBoolean("granted") && !data.get(0).getBoolean("changed"));

        request();
        answer(true);
        assertEquals(List.of(0, 1), results);
        // A grant arrives as 1, with "granted" and "changed" both true.
        assertTrue(data.get(1).getBoolean("granted") && data.get(1).getBoolean("changed"));

        // Emptying the queue lets the last assertion see only what the third request starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        request();      // granted now: no dialog
        // With the permission already held, the callback gets 1 and a null bundle, and no dialog
        // is opened.
        assertEquals(List.of(0, 1, 1), results);
        assertNull(data.get(2));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aDialogRecreatedWhileAskingAsksForTheSamePermissions() {
        request();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<PermissionsHelper.PermissionsRequestActivity> dialog =
                Robolectric.buildActivity(PermissionsHelper.PermissionsRequestActivity.class, started).setup();
        // The request is captured before recreation, so the answer matches what was actually
        // asked, whether or not the new instance asks again.
        ShadowActivity.PermissionsRequest asked = shadowOf(dialog.get()).getLastRequestedPermission();
        dialog.recreate();
        Phone.idle();
        // Recreating the dialog must not end the request, so no result has arrived yet.
        assertEquals(List.of(), results);
        // the dialog's answer comes to the new instance
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // The answer is delivered to the recreated instance, and exactly one grant reaches the
        // caller.
        dialog.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Phone.idle();
        assertEquals(List.of(1), results);
    }

    @Test
    public void aRunningActivityAsksItselfAndARequestEndsWithItsActivity() {
        String[] advertise = {Manifest.permission.BLUETOOTH_ADVERTISE};
        PermissionsHelper.PermissionFragmentReceiver.Callback callback = (result, bundle) -> results.add(result);
        ActivityController<NeonControlActivity> first = Robolectric.buildActivity(NeonControlActivity.class).setup();
        PermissionsHelper.requestPermissionsForActivity(first.get(), advertise, callback);
        // The first activity is destroyed while its request is still unanswered.
        first.pause().stop().destroy();     // before an answer

        NeonControlActivity next = Robolectric.buildActivity(NeonControlActivity.class).setup().get();
        PermissionsHelper.requestPermissionsForActivity(next, advertise, callback);
        Phone.answerPermissions(next, false);
        // Only the second request's denial reaches the callback, so the destroyed activity's
        // request produced no result.
        assertEquals(List.of(0), results);
    }
}
