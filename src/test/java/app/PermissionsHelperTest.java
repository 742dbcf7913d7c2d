package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import host.Phone;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionsHelperTest {

    private final List<Integer> results = new ArrayList<>();
    private final List<Bundle> data = new ArrayList<>();

    private void request() {
        PermissionsHelper.checkAndRequestPermissions(new String[] {Manifest.permission.BLUETOOTH_ADVERTISE},
                (result, bundle) -> { results.add(result); data.add(bundle); });
        Phone.idle();
    }

    /** The dialog the request opened, answered. */
    private void answer(boolean allow) {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PermissionsHelper.PermissionsRequestActivity.class.getName(), started.getComponent().getClassName());
        Phone.answerPermissions(Robolectric.buildActivity(PermissionsHelper.PermissionsRequestActivity.class, started).setup().get(), allow);
    }

    @Test
    public void theAnswerReachesTheCaller() {
        request();
        answer(false);
        assertEquals(List.of(0), results);
        assertTrue(!data.get(0).getBoolean("granted") && !data.get(0).getBoolean("changed"));

        request();
        answer(true);
        assertEquals(List.of(0, 1), results);
        assertTrue(data.get(1).getBoolean("granted") && data.get(1).getBoolean("changed"));

        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        request();      // granted now: no dialog
        assertEquals(List.of(0, 1, 1), results);
        assertNull(data.get(2));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
