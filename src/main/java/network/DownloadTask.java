/*
 * Downloads one named file from a base URL held in the app preferences into the app's download
 * folder, as an AsyncTask that can run on a shared three-thread pool. onPreExecute takes a partial
 * wake lock. doInBackground connects, checks free storage against a class-wide reservation,
 * streams the data into a temporary file and renames it on success. onPostExecute or onCancelled
 * then releases the lock. Byte counts go through publishProgress to onProgressUpdate, which stores
 * them and posts the progress callback to the main thread. Messages from every step gather in one
 * StringBuilder, which doInBackground returns as the error result, or null on success.
 */
package network;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;

import app.CoreApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadTask extends AsyncTask<String, Integer, String> {

    private PowerManager.WakeLock wakeLock;
    private int instanceNo = 0;
    private Runnable postExecuteCallback = null;
    private Runnable onProgressCallback = null;
    private Handler onProgressHandler = null;
    private String filename = null;
    private String urlFilename = null;
    private String localFilePath = null;
    /**
     * Collects error messages across onPreExecute, the connection and the download; each append
     * first checks the length so ", " only goes between entries.
     */
    private StringBuilder sb = new StringBuilder();
    private int progress = 0;
    /**
     * Together with progress, holds the received and total byte counts from the last progress
     * update; the total is 0 when the server sends no length.
     */
    private int totalValue = 0;

    // thread pool executor
    //
    private static final int CORE_POOL_SIZE = 3;
    private static final int MAX_POOL_SIZE = 3;
    private static final int KEEP_ALIVE_TIME = 50;
    private static final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * Core and maximum sizes are equal and the queue is unbounded, so at most three tasks download
     * at once and the rest wait in order; the keep-alive only applies to threads above the core
     * count, and there are none.
     */
    private static final ThreadPoolExecutor downloadThreadPoolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.MILLISECONDS, workQueue);

    public static ThreadPoolExecutor getDownloadExecutor() {
        return downloadThreadPoolExecutor;
    }

    // free space of storage reserved before downloading
    private static final int RESERVE_FREE_SPACE_AFTER_DOWNLOAD = 100;
    /**
     * Megabytes that must stay free, shared by all instances: it starts at 100 and each running
     * download adds its own size until it ends.
     */
    private static float reserveFreeSpaceAfterDownload = RESERVE_FREE_SPACE_AFTER_DOWNLOAD;

    public void setPostExecuteCallback(Runnable callback) {
        postExecuteCallback = callback;
    }
    public void setOnProgressCallback(Runnable callback) {
        onProgressCallback = callback;
        // The handler is bound to the main looper, so the callback runs on the main thread
        // whichever thread calls this setter.
        onProgressHandler = new Handler(Looper.getMainLooper());
    }

    // count of created instances
    private static int instances = 0;

    public DownloadTask() {
        // Numbers instances in creation order, only to tell them apart in log lines.
        instanceNo = ++instances;
    }

    /**
     * On pre execute
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        PowerManager pm = (PowerManager) CoreApplication.instance().getApplicationContext().getSystemService(Context.POWER_SERVICE);
        try {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            // The timeout lets the lock lapse by itself after an hour even if neither
            // onPostExecute nor onCancelled releases it.
            wakeLock.acquire(60 * 60 * 1000L /*60 minutes*/);
        }
        catch (Exception e) {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append("newWakeLock ").append(e.toString());
        }
    }

    /**
     * On cancel run
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        // onPostExecute does not run for a cancelled task: the wake lock is released here
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    // get progress value
    //
    public int getProgress() {
        return progress;
    }
    public int getTotalValue() {
        return totalValue;
    }

    /**
     * On download progress update
     * @param progressInfo Progress info
     */
    @Override
    protected void onProgressUpdate(Integer... progressInfo) {
        super.onProgressUpdate(progressInfo);
        if (onProgressCallback != null) {
            // Values are stored only when a callback is set; the callback reads them back through
            // getProgress() and getTotalValue().
            progress = progressInfo[0];
            totalValue = progressInfo[1];
            onProgressHandler.post(onProgressCallback);
        }
    }

    /**
     * Get download connection from url of download site
     * @param dataDownloadUrl URL of download site
     * @param timeout Connect timeout in ms
     * @return Download URL connection
     */
    private HttpURLConnection getDownloadConnection(String dataDownloadUrl, int timeout) {
        // try download by url
        HttpURLConnection connection = null;
        urlFilename = dataDownloadUrl + "/" + filename.replace(" ", "%20");
        try {
            URL url = new URL(urlFilename);
            connection = (HttpURLConnection) url.openConnection();
            // Only the connect timeout (3777 ms from doInBackground) is set here; reads from the
            // stream get no timeout in this class.
            connection.setConnectTimeout(timeout);
        }
        catch (Exception e) {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append("url.openConnection() ").append(e.toString());
        }
        if (connection != null) {
            // try connect
            try {
                connection.connect();
                // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    if (sb.length() > 0)
                        sb.append(", ");
                    sb.append("HTTP response=").append(connection.getResponseCode()).append(" ").append(connection.getResponseMessage());
                    connection.disconnect();
                    // A null return, with the reason left in sb, tells doInBackground to stop
                    // without downloading.
                    connection = null;
                }
            }
            catch (Exception e) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append("connection.connect() ").append(e.toString());
                connection = null;
            }
        }

        return connection;
    }

    /**
     * Run download task on separated thread
     *
     * @param sFilename Filename to download
     * @return Error string if occurred, otherwise null if succeed
     */
    @Override
    protected String doInBackground(String... sFilename) {

        String errorResult = null;
        InputStream input = null;
        OutputStream output = null;
        boolean downloadOK = true;

        filename = sFilename[0];
        CoreApplication.logMsg(String.format(Locale.ENGLISH, "DownloadTask[%d] doInBackground() start", instanceNo));
        // init callback - 0% progress start
        //
        publishProgress(0,0);

        // The loop body runs once; break jumps straight to the result handling after it.
        do {
            // connect to data download source
            HttpURLConnection connection = getDownloadConnection(CoreApplication.instance().getPreferenceString("download_url", "https://downloads.example/data"), 3777);
            if (connection == null) {
                downloadOK = false;
                break;
            }
            // Once connected, earlier messages (such as a wake lock error) are dropped, so the
            // result only reports errors from this point on.
            sb.setLength(0);

            // check space for file
            // data
            //
            int downloadSize = connection.getContentLength();
            // getContentLength() returns -1 when the length is unknown; treating it as 0 requests
            // no space and turns off progress updates inside the loop.
            if (downloadSize < 0) {
            	downloadSize = 0;
            }
            // Bytes to megabytes, e.g. 5242880 / 1048576 = 5.0 MB.
            float downloadSizeMB = downloadSize / 1048576.0f;
            // The check and the reserve are one step for all tasks, so parallel downloads never
            // both count the same free space.
            synchronized (DownloadTask.class) {
                if (!hasStorageFreeSpace( downloadSizeMB )) {
                    downloadOK = false;
                    sb.append("not enough free space");
                    connection.disconnect();
                    // This break leaves before the try block, so its finally does not run; no
                    // reservation was made, so none needs undoing.
                    break;
                }

                CoreApplication.logMsg(String.format(Locale.ENGLISH, "DownloadTask[%d] downloading; length=%.1fMB url=%s", instanceNo, downloadSizeMB, urlFilename));

                reserveDownloadSize( downloadSizeMB );
            }
            File downloadFile = null, localFile = null;
            long lastInfoTime = System.currentTimeMillis();
            float lastInfoProgress = 0.0f;
            try {
                // setup input stream
                //
                input = connection.getInputStream();

                // download and temp files
                //
                File localFolder = new File(CoreApplication.getAppStoragePath() + "/download/");
                localFilePath = localFolder.toString() + "/" + filename;
                localFile = new File(localFilePath);
                // Data goes to "name.tmp" first, so a file under the final name only appears after
                // a complete download.
                downloadFile = new File(localFilePath + ".tmp");
                // create parent dir if needed
                //
                downloadFile.getParentFile().mkdirs();
                output = new FileOutputStream(downloadFile);

                int rxTotalBytes = 0;
                publishProgress(rxTotalBytes, downloadSize);

                byte[] buffer = new byte[4096];
                int count;
                // read from connection
                while ((count = input.read(buffer)) != -1) {
                    // allow canceling
                    if (isCancelled()) {
                        downloadOK = false;
                        break;
                    }
                    // update progress bar
                    rxTotalBytes += count;
                    // A local fraction from 0 to 1, separate from the progress field, used only to
                    // throttle updates.
                    float progress = downloadSize > 0 ? (rxTotalBytes / (float) downloadSize) : 0.0f;
                    long currentTime = System.currentTimeMillis();
                    // Both limits must pass: for a 2000000-byte file an update needs more than 100
                    // ms and more than 2000 new bytes (0.1%) since the last one.
                    if (downloadSize > 0
                            // refresh period 100ms
                            && (currentTime - lastInfoTime > 100)
                            && (progress - lastInfoProgress > 0.001)) {
                        lastInfoProgress = progress;
                        lastInfoTime = currentTime;
                        // notify download progress
                        publishProgress(rxTotalBytes, downloadSize);
                    }
                    // The cancel check runs before the write, so the chunk read when cancelling is
                    // not saved.
                    output.write(buffer, 0, count);
                }
            }
            catch( Exception e ) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append("download loop ").append(e.toString());
                downloadOK = false;
            }
            finally {
                try {
                    // close streams in finally block
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                    if (downloadOK) {
                        // rename temp file to target
                        if (downloadFile != null && downloadFile.exists())
                            downloadFile.renameTo(localFile);
                        // Reports a full bar on success, (0, 0) when the length was unknown.
                        publishProgress(downloadSize, downloadSize);
                    }
                    else if (downloadFile != null && downloadFile.exists())
                        // in case of error delete temp file
                        downloadFile.delete();
                }
                catch( Exception e ) {
                    if (sb.length() > 0)
                        sb.append(", ");
                    sb.append("download loop finally ").append(e.toString());
                }

                connection.disconnect();
                // Runs for every download that reached the try block, and each of those reserved
                // its size first, so the shared reserve returns to where it was.
                unreserveDownloadSize( downloadSizeMB );
            }
        }
        while(false);

        // A cancelled download also counts as failed and returns the collected messages.
        if (downloadOK)
            errorResult = null;
        else {
            // create errorResult
            errorResult = sb.toString();
        }
        CoreApplication.logMsg(String.format(Locale.ENGLISH, "DownloadTask[%d] doInBackground() end [%s] file=%s", instanceNo,
                (downloadOK ? "success" : (isCancelled() ? "cancelled" : "failed")), filename));
        // add error to log
        if (sb.length() > 0)
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "DownloadTask[%d] errors: %s", instanceNo, sb.toString()), true);
        // AsyncTask passes this value to onPostExecute, and not at all if the task was cancelled.
        return errorResult ;
    }

    /**
     * Runs on UI thread after doInBackground
     * @param errorResult results
     */
    @Override
    protected void onPostExecute(String errorResult) {

        // The lock is missing if newWakeLock failed, and no longer held after its 60 minutes.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (errorResult != null) {
            CoreApplication.logMsg("Download error: " + errorResult);
        }
        else if (localFilePath != null) {
            // download OK, report downloaded file
            File localFile = new File(localFilePath);
            // Logs the success only if the renamed file exists.
            if (localFile.exists()) {
                CoreApplication.logMsg("File downloaded: " + filename);
            }
        }
        // handle callback
        //
        CoreApplication.runOnUiThread(postExecuteCallback);
    }

    public static float getStorageFreeSpace() {
        StatFs statFs = new StatFs(CoreApplication.getAppStoragePath());
        long blockSize, availableBlocks;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = statFs.getBlockSizeLong();
            availableBlocks = statFs.getAvailableBlocksLong();
        }
        else {
            blockSize = statFs.getBlockSize();
            availableBlocks = statFs.getAvailableBlocks();
        }
        // Free bytes over 1048576, e.g. 4096-byte blocks times 262144 available blocks = 1024 MB.
        return blockSize * availableBlocks / 1048576.0f;
    }
    /**
     * True when free space exceeds the current reserve plus the request, e.g. 1024 MB free with
     * 400 MB reserved lets 600 MB through but refuses 650 MB.
     */
    private boolean hasStorageFreeSpace(float requestedMBytes) {
        // check available space
        float freeSpace = getStorageFreeSpace();
        // Called with reserveDownloadSize() under the class lock, so two tasks cannot both pass
        // before either reserves.
        return (reserveFreeSpaceAfterDownload + requestedMBytes < freeSpace );
    }
    private void reserveDownloadSize(float downloadSizeMB) {
        synchronized (DownloadTask.class) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "DownloadTask[%d] reserve; %.1fMB + %.1fMB = %.1fMB",
                    instanceNo, reserveFreeSpaceAfterDownload, downloadSizeMB, reserveFreeSpaceAfterDownload + downloadSizeMB));
            // Called from within doInBackground's class lock; the lock here is reentrant for the
            // same thread.
            reserveFreeSpaceAfterDownload += downloadSizeMB;
        }
    }
    private void unreserveDownloadSize(float downloadSizeMB) {
        synchronized (DownloadTask.class) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "DownloadTask[%d] unreserve; %.1fMB - %.1fMB = %.1fMB",
                    instanceNo, reserveFreeSpaceAfterDownload, downloadSizeMB, reserveFreeSpaceAfterDownload - downloadSizeMB));
            // Takes the same class lock so this update cannot interleave with another task's check
            // and reserve.
            reserveFreeSpaceAfterDownload -= downloadSizeMB;
        }
    }

}
