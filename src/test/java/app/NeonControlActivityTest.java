/*
 * Robolectric tests that start NeonControlActivity and check what the controller screen shows and
 * does: the startup texts and the log file, whole log lines written from two threads, the
 * positions of the log and control panes, taps on the Wi-Fi icon, the home-button entry and the
 * exit entry, and the ticking loop. Each test starts the activity through start, which runs the
 * activity's setup lifecycle and then calls Phone.idle. The home-button test also reruns the
 * application's onCreate to check that saved settings come back.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import cz.neonproject.core.R;

import game.NeonControlView;

import host.Phone;
import host.Screen;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NeonControlActivityTest {

    private NeonControlActivity start() {
        NeonControlActivity activity = Robolectric.buildActivity(NeonControlActivity.class).setup().get();
        Phone.idle();
        return activity;
    }

    @Test
    public void startsWithTheSelectionListAndTheLog() {
        NeonControlActivity activity = start();
        Phone.setWifi(true);
        NeonControlView view = NeonControlApplication.getControlView();
        Screen screen = Screen.draw(view);
        assertNotNull(screen.texts.toString(), screen.find("Wi-Fi: connected"));
        assertNotNull(screen.find("Home button reversed"));
        assertNotNull(screen.find("Exit"));
        // The title line logged at startup must already be in the on-screen log list.
        assertTrue(CoreApplication.instance().getLogList().getText().toString().contains("CoreActivity: Title"));
        String[] logFiles = new File(CoreApplication.getAppStoragePath(), "log").list();
        // Exactly one log file, named with the prefix set in the application's onCreate.
        assertTrue(logFiles.length == 1 && logFiles[0].startsWith("neoncontrol-"));
        // Resets the simulated Wi-Fi for the tests that follow.
        Phone.setWifi(false);
    }

    @Test
    public void linesLoggedFromTwoThreadsReachTheFileWhole() throws Exception {
        start();
        Runnable lines = () -> {
            // Each of the two threads writes 3000 lines. Finding 6000 whole lines below means no
            // two writes were mixed within one line.
            for (int i = 0; i < 3000; i++) CoreApplication.logMsg("line " + i);
        };
        Thread other = new Thread(lines);
        other.start();
        lines.run();
        other.join();
        File log = new File(CoreApplication.getAppStoragePath(), "log").listFiles()[0];
        long whole = Files.readAllLines(log.toPath()).stream()
                .filter(line -> line.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} line \\d+")).count();
        assertEquals(6000, whole);
    }

    @Test
    public void bothPanesAreLaidOutInsideTheLayoutWhereverItSits() {
        start();
        NeonControlView view = NeonControlApplication.getControlView();
        View layout = (View) view.getParent();
        // Places the layout at top 200 with height 1000. Child positions are relative to the
        // layout, so the log starts at 0 and the view ends at 1000 whatever the layout's own top
        // is.
        layout.layout(0, 200, 720, 1200);
        assertEquals(0, layout.findViewById(R.id.log_scroll).getTop());
        assertEquals(1000, view.getBottom());
    }

    @Test
    public void theWifiIconOpensTheSettingsWhileNotConnected() throws Exception {
        start();
        NeonControlView view = NeonControlApplication.getControlView();
        RectF wifi = Screen.ui(view).rIconWifi;
        Screen.tap(view, new PointF(wifi.centerX() - 4, wifi.centerY() + 4));
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A tap while Wi-Fi is not connected must start an activity with the Wi-Fi settings
        // action.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
    }

    @Test
    public void homeButtonEntryFlipsTheOrientationAndComesBackOnANewStart() {
        // The static flag lives on between tests in the same process, so it is reset first.
        CoreApplication.HOME_BUTTON_REVERSED = false;
        NeonControlActivity activity = start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        NeonControlView view = NeonControlApplication.getControlView();
        Screen.tap(view, Screen.draw(view).find("Home button reversed"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.getRequestedOrientation());

        // Saved together with the flag, so the next start must restore both.
        view.setLastNeonServer("127.0.0.1:1666");
        activity.saveConfiguration();
        // Only the preference written by saveConfiguration can set the flag back through the
        // onCreate below.
        CoreApplication.HOME_BUTTON_REVERSED = false;      // a new process
        NeonControlApplication.instance().onCreate();
        NeonControlActivity next = start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, next.getRequestedOrientation());
        assertEquals("127.0.0.1:1666", NeonControlApplication.getControlView().getLastNeonServer());
    }

    @Test
    public void exitAsksOnceMore() {
        start();
        NeonControlView view = NeonControlApplication.getControlView();
        Screen.tap(view, Screen.draw(view).find("Exit"));
        // The first tap only asks for confirmation, and the entry now reads Exit?.
        assertNotNull(Screen.draw(view).find("Exit?"));
    }

    @Test
    public void theLoopKeepsTheAppTicking() {
        start();
        int before = CoreApplication.instance().iterations;
        // Advancing the clock by 20 intervals (1000 ms) should run about 20 ticks; expecting 19
        // allows for the timing of the first tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20 * NeonControlActivity.LOOP_INTERVAL));
        assertTrue(CoreApplication.instance().iterations >= before + 19);
    }
}
