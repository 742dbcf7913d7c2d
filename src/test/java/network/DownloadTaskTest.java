/*
 * Runs DownloadTask against a local HttpServer that streams a fixed 300,000-byte file slowly. It
 * checks the saved copy, the progress callbacks, the wake-lock release on cancel, and the logged
 * 404 for an unknown name. setUp points the download_url preference at the server's /data path and
 * registers free space for app storage, so each test only passes a file name to the task.
 */
package network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.PowerManager;
import android.preference.PreferenceManager;

import app.CoreApplication;

import com.sun.net.httpserver.HttpServer;

import host.Phone;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

    /**
     * Static and refilled in every setUp from Random(7), so the bytes are the same on each run.
     * The length must stay a multiple of 10,000, because the handler writes full 10,000-byte
     * chunks.
     */
    private static final byte[] DATA = new byte[300_000];

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        new java.util.Random(7).nextBytes(DATA);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this exact name is served. Any other path under /data matches no context and the
        // server answers 404, which the missing-file test relies on.
        server.createContext("/data/level 1.bin", exchange -> {
            exchange.sendResponseHeaders(200, DATA.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < DATA.length; i += 10_000) {
                    out.write(DATA, i, 10_000);
                    out.flush();
                    // 30 chunks with 5 ms pauses make one transfer take at least 150 ms, long
                    // enough for the cancel test to stop it midway after 30 ms.
                    try { Thread.sleep(5); } catch (InterruptedException e) { return; }
                }
            }
        });
        server.start();
        // Total, free and available blocks get the same count; with Robolectric's 4096-byte block
        // that is 262,144 x 4096 bytes = 1 GiB.
        ShadowStatFs.registerStats(CoreApplication.getAppStoragePath(), 262_144, 262_144, 262_144);     // 1 GB free
        PreferenceManager.getDefaultSharedPreferences(CoreApplication.instance()).edit()
                .putString("download_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/data").commit();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private boolean download(String name, AtomicInteger progress) throws Exception {
        AtomicInteger finished = new AtomicInteger();
        DownloadTask task = new DownloadTask();
        task.setOnProgressCallback(progress::incrementAndGet);
        task.setPostExecuteCallback(finished::incrementAndGet);
        task.executeOnExecutor(DownloadTask.getDownloadExecutor(), name);
        // Waits up to 10 s for the post-execute callback to fire once; the tests assert that
        // Phone.await returned true.
        return Phone.await(() -> finished.get() == 1, 10_000);
    }

    @Test
    public void aFileIsDownloadedIntoAppStorageWithProgress() throws Exception {
        AtomicInteger progress = new AtomicInteger();
        assertTrue(download("level 1.bin", progress));
        File file = new File(CoreApplication.getAppStoragePath() + "/download/level 1.bin");
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
        // After a completed download no .tmp file may remain next to the finished file.
        assertFalse(new File(file.getPath() + ".tmp").exists());
        assertTrue(progress.get() >= 3);
    }

    @Test
    public void aCancelledDownloadReleasesItsWakeLock() throws Exception {
        DownloadTask task = new DownloadTask();
        task.executeOnExecutor(DownloadTask.getDownloadExecutor(), "level 1.bin");
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        Thread.sleep(30);
        // cancel(false) does not interrupt the running thread; the test still expects the lock
        // released within 5 s.
        task.cancel(false);
        assertTrue(Phone.await(() -> !lock.isHeld(), 5000));
    }

    @Test
    public void aMissingFileLeavesNoFileAndLogsTheHttpError() throws Exception {
        assertTrue(download("missing.bin", new AtomicInteger()));
        assertFalse(new File(CoreApplication.getAppStoragePath() + "/download/missing.bin").exists());
        assertTrue(ShadowLog.getLogsForTag(CoreApplication.instance().getAppName()).stream()
                .anyMatch(log -> log.msg.contains("HTTP response=404")));
    }
}
