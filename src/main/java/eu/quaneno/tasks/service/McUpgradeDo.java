/*
 * Final upgrade step: it sets sequence 4, deletes older downloaded files starting with "quaneno"
 * from the apk's folder, and starts the installer on the new apk. From Android N on, it uses a
 * content URI from the FileProvider authority with an install-package intent granting read access.
 * If that throws, it installs an empty StrictMode VM policy and tries a plain file URI. Older
 * versions use a file URI with ACTION_VIEW and the apk MIME type. If no intent is built or
 * starting it throws, the sequence returns to 0 and a warning is queued.
 */
package eu.quaneno.tasks.service;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import androidx.core.content.FileProvider;

import eu.quaneno.R;
import eu.quaneno.core.UsageLogger;
import eu.quaneno.core.UserSettings;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.ui.McUiWarning;

import java.io.File;

class McUpgradeDo extends Mc_Task {
    private String localUrl;
    private String fileName;
    private String localPath;

    public McUpgradeDo() {
    }

    @Override
    public void process() {
        // The sequence is set before anything can fail, including the null check that follows.
        UserSettings.getInstance().setUpgradeSequence(4);

        // setLocalUrl must have run, since it also derives fileName and localPath.
        Utils.checkNonNull(localUrl, "Need to call setLocalUrl before enqueueing task");

        UsageLogger usageLogger = UsageLogger.getInstance();

        usageLogger.logUsage("upgrading", "Successfully downloaded apk: " + fileName);

        File localFolder = new File(localPath);
        File[] files = localFolder.listFiles();
        // listFiles returns null when the path is not a readable directory, and then the cleanup
        // is skipped.
        if (files != null) for (File file : files) {
            String otherFileName = file.getName();
            // Only regular files starting with "quaneno" are removed, never the apk just
            // downloaded. For example, in a folder holding quaneno-a.apk (new) and quaneno-b.apk,
            // only the second is deleted.
            if (!file.isFile() || otherFileName.equals(fileName) || !otherFileName.startsWith("quaneno"))
                continue;
            // A failed or throwing delete is only logged, and the cleanup moves on to the next
            // file.
            try {
                if (!file.delete())
                    usageLogger.logUsage("upgrade error", "Could not delete the file " + otherFileName);
                else
                    usageLogger.logUsage("upgrading", "Successfully deleted file: " + otherFileName + " from private app folder");
            }
            catch (Exception e) {
                usageLogger.logUsage("upgrade error", "Error while trying to delete the file " + otherFileName + ": " + Log.getStackTraceString(e));
            }
        }

        usageLogger.logUsage("upgrading", "Trying to upgrade to: " + localUrl);

        File file = new File(localUrl);
        Uri fileUri = null;
        Intent intent = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                fileUri = FileProvider.getUriForFile(
                        getMainActivity(),
                        "eu.quaneno.fileprovider",
                        file);
            }
            catch (IllegalArgumentException e) {
                usageLogger.logError("Could not get uri for file " + file + ": " + Log.getStackTraceString(e) + "\nWill try the strict mode hack..");
                // A VM policy built with no detections replaces the current one before the plain
                // file URI is tried.
                StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().build();
                StrictMode.setVmPolicy(vmPolicy);
                try {
                    fileUri = Uri.fromFile(file);
                }
                catch (IllegalArgumentException e2) {
                    fileUri = null;
                    usageLogger.logError("Still could not get uri for file... the hack did not help.");
                }
            }
            if (fileUri != null) {
                intent = new Intent("android.intent.action.INSTALL_PACKAGE");
                intent.setData(fileUri);
                // The read grant lets the installer open the content URI, and NEW_TASK starts it
                // in its own task.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        else {
            try {
                fileUri = Uri.fromFile(file);
            }
            catch (Exception e) {
                fileUri = null;
                usageLogger.logError("Could not get uri for file " + file + ": " + Log.getStackTraceString(e));
            }
            if (fileUri != null) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }

        // Both failure paths reset the sequence to 0, so the next upgrade check asks the server
        // afresh instead of reporting a failed attempt.
        if (intent != null)
            try {
                getMainActivity().startActivity(intent);
            }
            catch (Exception e) {
                usageLogger.logError("Could not start the intent of upgrading to new version: " + Log.getStackTraceString(e));
                UserSettings.getInstance().setUpgradeSequence(0);
                addAfterSelfInChain(
                        new McUiWarning()
                                .setTitle(getString(R.string.title_err_warn))
                                .setMessage(getString(R.string.message_err_upgrade_warn) + "\n" + getString(R.string.message_trying_again_later)));
            }
        else {
            UserSettings.getInstance().setUpgradeSequence(0);
            addAfterSelfInChain(
                    new McUiWarning()
                            .setTitle(getString(R.string.title_err_upgrade))
                            .setMessage(getString(R.string.message_err_upgrade_file) + "\n" + getString(R.string.message_trying_again_later)));
        }

        // done() runs on every path, and any warning follows this task.
        done();
    }

    /**
     * localUrl must contain File.separator, or lastIndexOf gives -1 and the second substring
     * throws. For /data/x/quaneno.apk, fileName is quaneno.apk and localPath is /data/x.
     */
    public McUpgradeDo setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
        fileName = localUrl.substring(localUrl.lastIndexOf(File.separator) + 1);
        localPath = localUrl.substring(0, localUrl.lastIndexOf(File.separator));
        return this;
    }
}
