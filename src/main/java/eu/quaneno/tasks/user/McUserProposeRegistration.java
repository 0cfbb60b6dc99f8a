/*
 * Asks the user, with a caller-supplied sales text, whether to register, and on acceptance chains
 * a jump to the UserPage screen. process works in two steps: it first inserts a McUiConfirm before
 * itself, then on its later run, once confirmed or rejected, finishes either way.
 */
package eu.quaneno.tasks.user;

import eu.quaneno.R;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.ui.McGoToScreen;
import eu.quaneno.tasks.ui.McUiConfirm;
import eu.quaneno.ui.pages.UserPage;

public class McUserProposeRegistration
    extends Mc_Task
{

    private String salesArgument;



    @Override
    public void process()
    {
        // Checked on every run of process, so setSalesArgument must come before enqueueing.
        Utils.checkNonNull(this.salesArgument, "Need to call setSalesArgument before enqueueing task");

        if (this.isConfirmed() || this.isRejected())
        {
            if (!this.isRejected())
            {
                this.addAfterSelfInChain(new McGoToScreen().setScreen(new UserPage()));
            }

            this.done();
        }
        else
        {
            this.insertBeforeSelfInChain(new McUiConfirm()
                .setTitle(getString(R.string.userproposeregistration_proceedwithregistration_title))
                .setMessage(this.salesArgument)
                .setPositiveButtonText(getString(R.string.userproposeregistration_proceedwithregistration_button))
                .setNegativeButtonText(getString(R.string.general_nothankyou))
                .setConfirmListener(this));
        }
    }

    public McUserProposeRegistration setSalesArgument(String salesArgument)
    {
        Utils.checkNonNull(salesArgument, "SalesArgument cannot be null");

        this.salesArgument = salesArgument;

        return this;
    }
}
