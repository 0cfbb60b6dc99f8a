/*
 * Downloads the new apk over HttpURLConnection into the app's external Downloads files folder. It
 * holds a partial wake lock and reports progress on a status message. Process runs the download
 * synchronously and sets upgrade sequence 2 first. On success it sets 3 and queues McUpgradeDo
 * with the local path; on an error it queues a warning and resets the sequence to 0. setNewUrl
 * must run before process, because it also derives the file name.
 */
package eu.quaneno.tasks.service;

import android.content.Context;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import eu.quaneno.R;
import eu.quaneno.core.QuaneNoApplication;
import eu.quaneno.core.UserSettings;
import eu.quaneno.tasks.Mc_ApiTask;
import eu.quaneno.tasks.ui.McUiWarning;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class McUpgradeDownload extends Mc_ApiTask {
    private String newUrl;
    private int fileSize;
    /**
     * Set by downloadApk to the folder path plus fileName, and passed on to McUpgradeDo.
     */
    private String localUrl;
    private String fileName;

    public McUpgradeDownload() {
    }

    /**
     * Returns null on success, otherwise a text for the warning: a resource message, an HTTP
     * status, "cancelled", or a stack trace.
     */
    private String downloadApk() {
        Exception exception = null;
        HttpURLConnection connection = null;
        OutputStream output = null;
        InputStream input = null;

        // getExternalFilesDir returns null when shared storage is unavailable.
        File downloadFolder = QuaneNoApplication.getInstance().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

        if (downloadFolder == null)
            return getString(R.string.message_err_no_download_folder);

        String downloadFolderString = downloadFolder.toString();

        File localPath = new File(downloadFolderString);

        // mkdir creates only the last folder level, and a failure returns the formatted error.
        if (!localPath.exists())
            if (!localPath.mkdir())
                return String.format(getString(R.string.message_err_make_download_folder), downloadFolderString);

        localUrl = downloadFolderString + File.separator + fileName;

        // take CPU lock to keep the CPU running during the download
        PowerManager powerManager = (getMainActivity() != null) ? (PowerManager) getMainActivity().getSystemService(Context.POWER_SERVICE) : null;
        // The wake lock is taken only when a main activity exists. The 10 minute timeout bounds
        // it, and the finally block releases it earlier.
        PowerManager.WakeLock wakeLock = (powerManager != null) ? powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName()) : null;
        if (wakeLock != null)
            wakeLock.acquire(10*60*1000L /*10 minutes*/);

        try {
            URL url = new URL(newUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // This early return still passes through finally, so the connection is closed and the
            // lock released.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return getString(R.string.message_err_http) + connection.getResponseCode() + " " + connection.getResponseMessage();
            }

            // fileSize comes from the server reply via setFileSize, not from the HTTP headers.
            getStatusMessage().setMax(fileSize);    // file size as reported by the server

            input = connection.getInputStream();
            output = new FileOutputStream(this.localUrl);

            byte[] data = new byte[4096];
            int total = 0;
            int count;
            // total counts the bytes written so far. With fileSize as the maximum, 4096 bytes of a
            // 40960-byte file show a tenth of the bar.
            while ((count = input.read(data)) != -1) {
                // Cancellation is checked once per chunk. It yields the non-null "cancelled",
                // which process treats like any failure, and the partly written file stays.
                if (isCancelled()) {
                    input.close();
                    return "cancelled";
                }
                total += count;
                output.write(data, 0, count);
                getStatusMessage().setProgress(total);
            }
        } catch (Exception e) {
            // The exception is kept so the cleanup in finally runs before its stack trace is
            // returned.
            exception = e;
        } finally {
            try {
                if (output != null) {
                    output.close();
                    input.close();
                }
            } catch (IOException ignored) { }

            if (connection != null)
                connection.disconnect();

            if (wakeLock != null)
                wakeLock.release();
        }

        if (exception != null)
            return Log.getStackTraceString(exception);

        return null;
    }

    @Override
    public void process() {
        UserSettings.getInstance().setUpgradeSequence(2);

        // download in the background:

        obtainNewStatusMessage();

        // The download runs inside process itself, so process returns only after the download
        // finishes or fails.
        String err = downloadApk();

        // handle result of download:

        getStatusMessage().remove();

        // The returned text is appended to the generic download error message.
        if (err != null) {  // download was unsuccessful
            addAfterSelfInChain(
                    new McUiWarning()
                            .setTitle(getString(R.string.title_err_upgrade_download))
                            .setMessage(getString(R.string.message_err_download) + err + ".\n" + getString(R.string.message_trying_again_later)));
            UserSettings.getInstance().setUpgradeSequence(0);
        } else {            // download was successful
            UserSettings.getInstance().setUpgradeSequence(3);
            addAfterSelfInChain(
                    new McUpgradeDo()
                            .setLocalUrl(localUrl));
        }

        done();
    }

    public McUpgradeDownload setFileSize(int fileSize) {
        this.fileSize = fileSize;
        return this;
    }

    /**
     * fileName is the part after the last '/', so a/b/quaneno.apk gives quaneno.apk. A URL without
     * '/' keeps the whole string.
     */
    public McUpgradeDownload setNewUrl(String newUrl) {
        this.newUrl = newUrl;
        this.fileName = newUrl.substring(newUrl.lastIndexOf('/') + 1);
        return this;
    }
}
