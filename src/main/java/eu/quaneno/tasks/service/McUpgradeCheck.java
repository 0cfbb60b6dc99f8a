/*
 * Checks for and confirms an app upgrade. A nonzero upgrade sequence in UserSettings means an
 * earlier run started an upgrade: the stored target is compared with 278, the sequence is reset,
 * and a mismatch queues a warning. Otherwise the newest version is requested from the server, and
 * the task waits for setNewestAppVersion. If that version is above 278, the user is asked. A
 * confirmation stores the target, sets sequence 1 and queues McUpgradeDownload.
 */
package eu.quaneno.tasks.service;

import eu.quaneno.R;
import eu.quaneno.core.UsageLogger;
import eu.quaneno.core.UserSettings;
import eu.quaneno.tasks.Mc_ApiTask;
import eu.quaneno.tasks.ui.McUiConfirm;
import eu.quaneno.tasks.ui.McUiWarning;

public class McUpgradeCheck extends Mc_ApiTask {
    private int newestAppVersion;
    private String newestAppFileUrl;
    private int newestAppFileSize;

    @Override
    public void process() {
        // Process returns here without done(), and the sequence is now 0, so a later run goes to
        // the server check.
        if (UserSettings.getInstance().getUpgradeSequence() != 0) {    // in upgrading process

            // check if the upgrade was successful:
            if (UserSettings.getInstance().getUpgradeTarget() == 278) {
                UsageLogger.getInstance().logUsage("upgrading", "Successfully upgraded to version 278");
                UserSettings.getInstance().setUpgradeSequence(0);
            }
            else {
                UsageLogger.getInstance().logUsage("upgrading", "The attempt to upgrade to version 278 failed.");
                UserSettings.getInstance().setUpgradeSequence(0);
                String message = String.format(getString(R.string.message_err_upgrade), 278);
                message += ".\n" + getString(R.string.message_trying_again_later);
                insertBeforeSelfInChain(
                        new McUiWarning()
                                .setTitle(getString(R.string.title_upgrading))
                                .setMessage(message));
            }
        }

        else {    // not already upgrading - start new upgrading process

            // 0 means no answer is stored yet, since setNewestAppVersion never stores 0.
            if (newestAppVersion == 0) {
                getApiClient().requestNewestAppVersion(this);
                markWaitingInput();
            }

            else if (newestAppVersion <= 278)
                done();

            else {

                // ask the user if an upgrade is wanted

                if (!isConfirmed() && !isRejected()) {
                    // The size is shown in megabytes of 1,000,000 bytes, so 25,500,000 gives 25.5.
                    String msg = String.format(getString(R.string.message_upgrade_confirm), newestAppVersion, (float)newestAppFileSize / 1000000);
                    insertBeforeSelfInChain(
                            new McUiConfirm()
                                    .setTitle(getString(R.string.title_upgrade_possible))
                                    .setMessage(msg)
                                    .setConfirmListener(this)
                    );
                    markWaitingInput();
                }
                else if (isConfirmed()) {
                    // Target and sequence are saved before the download is queued, so a later
                    // start can tell that an upgrade was attempted.
                    UserSettings.getInstance().setUpgradeTarget(newestAppVersion);
                    UserSettings.getInstance().setUpgradeSequence(1);
                    addAfterSelfInChain(
                            new McUpgradeDownload()
                                    .setNewUrl(newestAppFileUrl)
                                    .setFileSize(newestAppFileSize)
                    );
                    done();
                }
                else  // confirmation was rejected
                    done();
            }
        }
    }

    /**
     * A version of 0 is logged and ends the task without an upgrade. Any other version is stored,
     * and markReady lets process run again to compare it with 278. runScheduler is called in both
     * cases.
     */
    public void setNewestAppVersion(int newestAppVersion, String newestAppFileUrl, int newestAppFileSize) {
        if (newestAppVersion == 0) {
            UsageLogger.getInstance().logError("Received newestAppVersion=0");
            done();
        }
        else {
            this.newestAppVersion = newestAppVersion;
            this.newestAppFileUrl = newestAppFileUrl;
            this.newestAppFileSize = newestAppFileSize;
            markReady();
        }
        runScheduler();
    }
}
