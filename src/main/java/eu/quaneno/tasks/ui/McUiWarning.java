/*
 * Shows an information dialog with one button and finishes when the dialog goes away. process()
 * builds the dialog with this task as dismiss listener, locks UI interaction and waits. onDismiss
 * then clears the dialog reference, unlocks interaction, finishes the task and runs the scheduler.
 * cancelDialogue() closes the dialog from outside through the same dismiss path.
 */
package eu.quaneno.tasks.ui;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import eu.quaneno.R;
import eu.quaneno.core.UsageLogger;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.ui.MainActivity;

public class McUiWarning extends Mc_Task implements DialogInterface.OnDismissListener{

    private String title;
    private String message;
    private String okText;

    /**
     * Set when the dialog is shown and reset to null by onDismiss.
     */
    private AlertDialog alertDialog;

    public McUiWarning(){
        setThreadType(0);
        setUiRequired(true);
    }

    /**
     * Does nothing when no dialog is held. A dismiss failure is logged through UsageLogger,
     * together with whether the main activity is started, and is not rethrown.
     */
    public void cancelDialogue(){
        if(alertDialog != null) {
            try {
                alertDialog.dismiss();
            }catch (Exception e){
                UsageLogger.getInstance().logUsage("ui error", "When trying to dismiss alertDialogue in McUiWarning, isMainActivityStarted="+isMainActivityStarted()+" got error: "+e.getMessage());
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        alertDialog = null;
        unlockUiInteraction();
        done();
        runScheduler();
    }

    @Override
    public void process() {
        Utils.checkNonNull(title, "Need to call setTitle before enqueueing task");
        Utils.checkNonNull(message, "Need to call setMessage before enqueueing task");
        // A null OK text, including one set through setOkText(null), falls back to the string
        // resource when the dialog is shown.
        if(okText == null)
            okText = getString(R.string.dialog_button_1);
        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null) { // only show the dialog when an activity is available
            // The button has no click listener of its own; a click or a back press closes the
            // dialog and ends in onDismiss, which finishes the task.
            alertDialog = new AlertDialog.Builder(mainActivity)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(okText, null)
                    .setOnDismissListener(this)
                    .create();
            alertDialog.show();
            lockUiInteraction();
            markWaitingInput();
        }
    }

    public McUiWarning setMessage(String message) {
        Utils.checkNonNull(message, "Message cannot be null");
        this.message = message;
        return this;
    }

    public McUiWarning setOkText(String okText) {
        this.okText = okText;
        return this;
    }

    public McUiWarning setTitle(String title) {
        Utils.checkNonNull(title, "Title cannot be null");
        this.title = title;
        return this;
    }
}
