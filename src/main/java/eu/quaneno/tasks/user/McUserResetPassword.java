/*
 * Requests a password-reset email for a given address. process checks the email format and then
 * the data connection, chaining a warning and finishing on the first failure. Otherwise it shows a
 * blinking status message and sends the request. setUserPasswordResetResult and onTimeout both
 * remove that message, chain a dialog, log and finish the task. setUserEmail must be called before
 * process.
 */
package eu.quaneno.tasks.user;

import android.util.Patterns;

import eu.quaneno.R;
import eu.quaneno.coms.ConnectivityWatchDog;
import eu.quaneno.core.UsageLogger;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.ui.McUiWarning;

public class McUserResetPassword
    extends Mc_Task
{


    private String userEmail;


    public String getUserEmail()
    {
        return this.userEmail;
    }


    @Override
    public void onTimeout()
    {
        super.onTimeout();

        this.removeStatusMessage();

        this.addAfterSelfInChain(new McUiWarning()
            .setTitle(getString(R.string.userresetpassword_failedpasswordreset_warningtitle))
            .setMessage(getString(R.string.general_timedoutdialogmessage)));

        // The timeout log line carries no email, unlike the result log lines.
        UsageLogger.getInstance().logUsage("user", "Failed (timeout) to reset password");

        this.done();
    }


    @Override
    public void process()
    {
        Utils.checkNonNull(this.userEmail, "Need to call setUserEmail before enqueueing task");

        // There is no password check here because only the email is needed, so the checks are
        // format, then connection.
        if (!Patterns.EMAIL_ADDRESS.matcher(this.userEmail).matches())
        {
            this.addAfterSelfInChain(new McUiWarning()
                .setTitle(getString(R.string.general_invalidemail_warningtitle))
                .setMessage(getString(R.string.general_invalidemail_warningmessage)));

            this.done();
        }
        else if (!ConnectivityWatchDog.getInstance().isDataConnectionAvailable())
        {
            this.addAfterSelfInChain(
                new McUiWarning()
                    .setTitle(getString(R.string.appsettings_nonetwork_alertdialogtitle))
                    .setMessage(getString(R.string.appsettings_nonetwork_alertdialogtext)));

            this.done();
        }
        else
        {
            // Obtained before the request so that either handler has a message to remove.
            this.obtainNewStatusMessage();
            this.getStatusMessage().setText(getString(R.string.userresetpassword_requestingpasswordreset_message));
            this.getStatusMessage().setBlinking(true);

            this.getApiClient().requestUserPasswordReset(this);
            this.markWaitingInput();
        }
    }

    public McUserResetPassword setUserEmail(String userEmail)
    {
        Utils.checkNonNull(userEmail, "UserEmail cannot be null");

        this.userEmail = userEmail;

        return this;
    }

    /**
     * The result is a byte code: 1 means the reset went through and 0 means the email was not
     * found. Any other value, such as 2 or -1, takes the last branch, which is logged as a reset
     * done whose email was not sent.
     */
    public void setUserPasswordResetResult(byte result)
    {
        this.removeStatusMessage();

        // Only the success branch keeps the callback; both failure branches set it to null before
        // done.
        if (result == 1)
        {
            UsageLogger.getInstance().logUsage("login", "password reset successful for userEmail=" + this.userEmail);

            // everything is ok
            this.addAfterSelfInChain(new McUiWarning()
                .setTitle(this.getString(R.string.userresetpassword_passwordreset_warningtitle))
                .setMessage(this.getString(R.string.userresetpassword_passwordreset_warningmessage)));
        }
        else if (result == 0)
        {
            this.setCallback(null);

            UsageLogger.getInstance().logUsage("login", "password reset not done, email not found for userEmail=" + this.userEmail);

            this.addAfterSelfInChain(new McUiWarning()
                .setTitle(this.getString(R.string.userresetpassword_failedpasswordreset_warningtitle))
                .setMessage(this.getString(R.string.userresetpassword_failedpasswordreset_inexistentemail_warningmessage)));
        }
        else
        {
            this.setCallback(null);

            UsageLogger.getInstance().logUsage("login", "password reset successful but email not sent for userEmail=" + this.userEmail);

            this.addAfterSelfInChain(new McUiWarning()
                .setTitle(this.getString(R.string.userresetpassword_failedpasswordreset_warningtitle))
                .setMessage(this.getString(R.string.userresetpassword_failedpasswordreset_inexistentproblem_warningmessage)));
        }

        // All three branches converge here: the task is finished and the scheduler run once, after
        // the dialog has been chained.
        this.done();

        this.runScheduler();
    }

}
