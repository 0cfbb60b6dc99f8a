/*
 * Sends a request to change the user's name through the API client and waits for it to finish one
 * of two ways: onUserNameChanged stores the name in UserSettings and logs it, while onTimeout
 * chains a warning dialog and logs the failure. Both setUserName and a callback must be set before
 * process runs, or its null checks throw.
 */
package eu.quaneno.tasks.user;

import eu.quaneno.R;
import eu.quaneno.core.UsageLogger;
import eu.quaneno.core.UserSettings;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.ui.McUiWarning;

public class McUserChangeName
    extends Mc_Task
{

    /**
     * Set only through setUserName, which rejects null; the task passes itself to the API client,
     * so the name travels with it.
     */
    private String userName;

    public String getUserName()
    {
        return userName;
    }



    @Override
    public void onTimeout()
    {
        super.onTimeout();

        this.addAfterSelfInChain(new McUiWarning()
            .setTitle(getString(R.string.userchangename_timeoutdialogtitle))
            .setMessage(getString(R.string.userchangename_timeoutdialogmessage)));

        UsageLogger.getInstance().logUsage("user", "Failed (timeout) to change name to userName=" + this.userName);

        this.done();
    }

    public void onUserNameChanged()
    {
        UserSettings.getInstance().setUserName(this.userName);
        UsageLogger.getInstance().logUsage("user", "Changed name to userName=" + this.userName);

        this.done();

        this.runScheduler();
    }



    @Override
    public void process()
    {
        Utils.checkNonNull(this.userName, "Need to call setUserName before enqueueing task");
        Utils.checkNonNull(this.getCallback(), "Need to call setCallback before enqueueing task");

        // The task is marked waiting rather than done; one of the two handlers above finishes it.
        getApiClient().requestUserChangeName(this);
        this.markWaitingInput();
    }

    public McUserChangeName setUserName(String userName)
    {
        Utils.checkNonNull(userName, "UserEmail cannot be null");

        this.userName = userName;

        return this;
    }
}
