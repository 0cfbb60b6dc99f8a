/*
 * Requests a password change, first checking for a data connection, and shows a blinking status
 * message while the API client works. Both onUserPasswordChanged and onTimeout remove that status
 * message, log only the password's length and mark the task done; the timeout path also chains a
 * warning dialog. setNewPassword must be called before process.
 */
package eu.quaneno.tasks.user;

import eu.quaneno.R;
import eu.quaneno.coms.ConnectivityWatchDog;
import eu.quaneno.core.UsageLogger;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.ui.McUiWarning;

public class McUserChangePassword
    extends Mc_Task
{
    private String newPassword;


    public String getNewPassword()
    {
        return this.newPassword;
    }


    @Override
    public void onTimeout()
    {
        super.onTimeout();

        this.removeStatusMessage();

        this.addAfterSelfInChain(new McUiWarning()
            .setTitle(getString(R.string.userchangepassword_title_requeststimedout))
            .setMessage(getString(R.string.general_timedoutdialogmessage)));

        // Logs the length, e.g. 8 for an eight-character password, not the text itself.
        UsageLogger.getInstance().logUsage("user", "Failed (timeout) to change password with length=" + this.newPassword.length());

        this.done();
    }

    public void onUserPasswordChanged()
    {
        this.removeStatusMessage();

        UsageLogger.getInstance().logUsage("user", "Changed password to new one with length=" + this.newPassword.length());

        this.done();

        this.runScheduler();
    }



    @Override
    public void process()
    {
        Utils.checkNonNull(newPassword, "Need to call setNewPassword before enqueueing task");

        // Without a data connection no request is sent: a no-network warning is chained and the
        // task is finished at once.
        if (!ConnectivityWatchDog.getInstance().isDataConnectionAvailable())
        {
            this.addAfterSelfInChain(
                new McUiWarning()
                    .setTitle(getString(R.string.appsettings_nonetwork_alertdialogtitle))
                    .setMessage(getString(R.string.appsettings_nonetwork_alertdialogtext)));

            this.done();
        }
        else
        {
            // The status message is obtained before the request so that both handlers have one to
            // remove.
            this.obtainNewStatusMessage();
            this.getStatusMessage().setText(getString(R.string.userchangepassword_requestingnewpassword_message));
            this.getStatusMessage().setBlinking(true);

            this.getApiClient().requestUserChangePassword(this);

            this.markWaitingInput();
        }


        this.markWaitingInput();
    }

    public McUserChangePassword setNewPassword(String newPassword)
    {
        Utils.checkNonNull(newPassword, "NewPassword cannot be null");
        this.newPassword = newPassword;

        return this;
    }


}
