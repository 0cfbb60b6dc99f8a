/*
 * Validates and sends a registration request, then applies the result. process checks email
 * format, a non-empty password and a data connection in that order, and the first failure chains a
 * warning and finishes without sending a request. setUserRegistrationResult always chains a
 * McSetOtherTasksDone for otherTasks. It then either stores the new user's id, email, name and
 * token and queues McIdentify, or chains a failure warning; both paths finish and run the
 * scheduler. Email, password and a callback must be set before process.
 */
package eu.quaneno.tasks.user;

import android.util.Patterns;

import eu.quaneno.R;
import eu.quaneno.coms.ConnectivityWatchDog;
import eu.quaneno.core.UsageLogger;
import eu.quaneno.core.UserSettings;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.McSetOtherTasksDone;
import eu.quaneno.tasks.Mc_Orchestrator;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.coms.McIdentify;
import eu.quaneno.tasks.ui.McUiWarning;

import java.util.Collection;

public class McUserRegister
    extends Mc_Task
{

    private String userEmail;

    private String userPassword;




    /**
     * Two registration tasks are equal only when their classes match exactly and both email and
     * password match through Utils.equals. Other task state is ignored, and a subclass instance
     * never equals a McUserRegister.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj.getClass() != this.getClass()) return false;

        McUserRegister other = (McUserRegister)obj;

        boolean equal = Utils.equals(other.userEmail, this.userEmail);

        equal &= Utils.equals(other.userPassword, this.userPassword);

        return equal;
    }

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

        // An address with no @, such as "ann", fails Android's email pattern and stops here before
        // the password is looked at.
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
            // The task passes itself to the API client and waits; after a request,
            // setUserRegistrationResult is the only method here that finishes it.
            this.getApiClient().requestUserRegistration(this);
            this.markWaitingInput();
        }
    }


    public McUserRegister setUserEmail(String userEmail)
    {
        Utils.checkNonNull(userEmail, "UserEmail cannot be null");

        this.userEmail = userEmail;

        return this;
    }

    public McUserRegister setUserPassword(String userPassword)
    {
        Utils.checkNonNull(userPassword, "UserPassword cannot be null");

        this.userPassword = userPassword;

        return this;
    }

    public void setUserRegistrationResult(int userId, int authToken, String userName, Collection<Mc_Task> otherTasks)
    {
        // the other tasks are marked done by a task chained after this one
        this.addAfterSelfInChain(new McSetOtherTasksDone().setOtherTasks(otherTasks));

        // As in login, only a positive userId counts as success; 0 or below shows the
        // failed-registration warning.
        if (userId > 0)
        {
            UserSettings.getInstance().setUserId(userId);
            UserSettings.getInstance().setUserEmail(this.userEmail);
            UserSettings.getInstance().setUserName(userName);
            UserSettings.getInstance().setAuthToken(authToken);

            // Unlike the login log line, this one also records the returned userName.
            UsageLogger.getInstance().logUsage("registration", "userId=" + userId + " | userEmail=" + this.userEmail + " | userName=" + userName);

            Mc_Orchestrator.enqueueByReplacing(new McIdentify());
        }
        else
        {
            this.addAfterSelfInChain(new McUiWarning()
                .setTitle(this.getString(R.string.userregistration_failedregistration_warningtitle))
                .setMessage(this.getString(R.string.userregistration_failedregistration_warningmessage)));

            UsageLogger.getInstance().logUsage("registration", "failed for userEmail=" + this.userEmail);
        }

        // done and runScheduler run for both outcomes, after the follow-up tasks have been
        // chained.
        this.done();

        this.runScheduler();
    }

}
