/*
 * Validates a login request, sends it through the API client and applies the server's answer.
 * process runs three checks in order: email format, non-empty password and data connection. The
 * first check that fails chains a warning and finishes the task without sending a request.
 * setUserLoginResult then either saves the user's identity in UserSettings and queues a
 * McIdentify, or shows a failed-login warning. Email, password and a callback must be set before
 * process.
 */
package eu.quaneno.tasks.user;

import android.util.Patterns;

import eu.quaneno.R;
import eu.quaneno.coms.ConnectivityWatchDog;
import eu.quaneno.core.UsageLogger;
import eu.quaneno.core.UserSettings;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Orchestrator;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.coms.McIdentify;
import eu.quaneno.tasks.ui.McUiWarning;

import java.util.Collection;

public class McUserLogin
    extends Mc_Task
{

    private String userEmail;

    private String userPassword;


    public String getUserEmail()
    {
        return this.userEmail;
    }

    public String getUserPassword()
    {
        return this.userPassword;
    }


    @Override
    public void process()
    {
        Utils.checkNonNull(this.userEmail, "Need to call setUserEmail before enqueueing task");
        Utils.checkNonNull(this.userPassword, "Need to call setUserPassword before enqueueing task");
        Utils.checkNonNull(this.getCallback(), "Need to call setCallback before enqueueing task");

        // Because the checks are chained with else-if, only the first failure is reported: an
        // email of "bob@" with an empty password shows just the invalid-email warning.
        if (!Patterns.EMAIL_ADDRESS.matcher(this.userEmail).matches())
        {
            this.addAfterSelfInChain(new McUiWarning()
                .setTitle(getString(R.string.general_invalidemail_warningtitle))
                .setMessage(getString(R.string.general_invalidemail_warningmessage)));

            this.done();
        }
        else if (this.userPassword.length() == 0)
        {
            this.addAfterSelfInChain(new McUiWarning()
                .setTitle(getString(R.string.userlogin_emptypassword_warningtitle))
                .setMessage(getString(R.string.userlogin_emptypassword_message)));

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
            getApiClient().requestUserLogin(this);
            this.markWaitingInput();
        }
    }

    public McUserLogin setUserEmail(String userEmail)
    {
        Utils.checkNonNull(userEmail, "UserEmail cannot be null");

        this.userEmail = userEmail;

        return this;
    }

    public void setUserLoginResult(int userId, int authToken, String userName, Collection<Mc_Task> otherTasks)
    {
        // A userId above zero counts as success; zero or any negative id falls to the failure
        // branch.
        if (userId > 0)
        {
            UserSettings.getInstance().setUserId(userId);
            UserSettings.getInstance().setUserEmail(this.userEmail);
            UserSettings.getInstance().setUserName(userName);
            UserSettings.getInstance().setAuthToken(authToken);

            UsageLogger.getInstance().logUsage("login", "userId=" + userId + " | userEmail=" + this.userEmail);

            // The McIdentify is queued only after all four identity settings above have been
            // written.
            Mc_Orchestrator.enqueueByReplacing(new McIdentify());

            // On success otherTasks goes to done_all_schedule; the failure branch leaves it
            // untouched and only finishes this task.
            this.done_all_schedule(otherTasks);

        }
        else
        {
            this.addAfterSelfInChain(new McUiWarning()
                .setTitle(this.getString(R.string.userlogin_failedlogin_warningtitle))
                .setMessage(this.getString(R.string.userlogin_failedlogin_warningmessage)));

            UsageLogger.getInstance().logUsage("login", "failed for userEmail=" + this.userEmail);

            this.done();

            this.runScheduler();
        }
    }

    public McUserLogin setUserPassword(String userPassword)
    {
        Utils.checkNonNull(userPassword, "UserPassword cannot be null");

        this.userPassword = userPassword;

        return this;
    }
}
