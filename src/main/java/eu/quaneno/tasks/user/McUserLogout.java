/*
 * Logs the user out after a confirmation dialog. process is written to run twice: on the first run
 * it inserts a McUiConfirm before itself, with this task as its listener. Once the task is
 * confirmed or rejected, a confirmed run clears the stored user and queues McIdentify, while a
 * rejected run drops the callback and finishes.
 */
package eu.quaneno.tasks.user;

import eu.quaneno.R;
import eu.quaneno.core.UsageLogger;
import eu.quaneno.core.UserSettings;
import eu.quaneno.tasks.Mc_Orchestrator;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.coms.McIdentify;
import eu.quaneno.tasks.ui.McUiConfirm;

public class McUserLogout
    extends Mc_Task
{


    @Override
    public void process()
    {
        if (this.isConfirmed() || this.isRejected())
        {
            if (!this.isRejected())
            {
                UsageLogger.getInstance().logUsage("logout", "userId=" + UserSettings.getInstance().getUserId()
                    + " | userEmail=" + UserSettings.getInstance().getUserEmail());

                // Resets the stored identity: tracking is switched off, userId becomes 0, and
                // email and name become null.
                UserSettings.getInstance().setTrackingEnabled(false);
                UserSettings.getInstance().setUserId(0);
                UserSettings.getInstance().setUserEmail(null);
                UserSettings.getInstance().setUserName(null);

                Mc_Orchestrator.enqueueByReplacing(new McIdentify());

                this.done();
            }
            else
            {
                // A cancelled logout drops the callback before finishing, so nothing is stored or
                // queued.
                this.setCallback(null);
                this.done();
            }
        }
        else
        {
            this.insertBeforeSelfInChain(new McUiConfirm()
                .setTitle(getString(R.string.userlogout_warningtitle))
                .setMessage(this.getString(R.string.userlogout_warningmessage))
                .setPositiveButtonText(getString(R.string.general_logout))
                .setNegativeButtonText(getString(R.string.general_cancel))
                .setConfirmListener(this));
        }
    }

}
