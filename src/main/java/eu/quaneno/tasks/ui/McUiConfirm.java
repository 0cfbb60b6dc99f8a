/*
 * Shows a yes/no dialog and reports the answer to a listener task. process() builds and shows the
 * dialog, locks UI interaction and marks the task as waiting for input without finishing it. The
 * button and cancel callbacks then call confirm() or reject() on the listener, finish this task
 * and run the scheduler, while the dismiss callback unlocks UI interaction. McTracksMerge uses it
 * with itself as listener.
 */
package eu.quaneno.tasks.ui;

import android.content.DialogInterface;
import android.text.Html;
import android.text.Spanned;

import androidx.appcompat.app.AlertDialog;

import eu.quaneno.R;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

public class McUiConfirm extends Mc_Task {

    private String title;
    private Spanned message;
    private String positiveButtonText;
    private String negativeButtonText;
    private Mc_Task confirmListener;


    public McUiConfirm(){
        // Button texts default to string resources and can be replaced through the setters.
        positiveButtonText = getString(R.string.dialog_button_1);
        negativeButtonText = getString(R.string.dialog_button_2);

        setThreadType(0);
        setUiRequired(true);
    }

    private void onPositiveClick(DialogInterface dialog, int which){
        confirmListener.confirm();
        done();
        runScheduler();
    }

    private void onNegativeClick(DialogInterface dialog, int which){
        confirmListener.reject();
        done();
        runScheduler();
    }

    /**
     * Because the dialog is cancelable, backing out counts as a rejection, just like the negative
     * button.
     */
    private void onCancel(DialogInterface dialog){
        confirmListener.reject();
        done();
        runScheduler();
    }
    /**
     * Unlocking happens on dismiss rather than in the click handlers, so it covers every way the
     * dialog closes, including after a button click.
     */
    private void onDismiss(DialogInterface dialog){
        unlockUiInteraction();
    }
    @Override
    public void process() {
        Utils.checkNonNull(title, "Need to call setTitle before enqueueing task");
        Utils.checkNonNull(message, "Need to call setMessage before enqueueing task");
        // Title, message and listener are required, while the button texts have defaults.
        Utils.checkNonNull(confirmListener, "Need to call setConfirmListener before enqueueing task");
        new AlertDialog.Builder(getMainActivity())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(positiveButtonText, this::onPositiveClick)
                .setNegativeButton(negativeButtonText, this::onNegativeClick)
                .setOnCancelListener(this::onCancel)
                .setOnDismissListener(this::onDismiss)
                .create()
                .show();
        // process() ends without done(); the task finishes only from a click or cancel callback.
        lockUiInteraction();
        markWaitingUiInput();
    }



    public McUiConfirm setConfirmListener(Mc_Task confirmListener) {
        Utils.checkNonNull(confirmListener, "ConfirmListener cannot be null");
        this.confirmListener = confirmListener;
        return this;
    }

    /**
     * Takes an already formatted Spanned, such as the Html.fromHtml result that McTracksMerge
     * builds; setMessage parses a plain HTML string instead.
     */
    public McUiConfirm setFormattedMessage(Spanned message) {
        Utils.checkNonNull(message, "Message cannot be null");
        this.message = message;
        return this;
    }

    public McUiConfirm setMessage(String message) {
        Utils.checkNonNull(message, "Message cannot be null");
        this.message = Html.fromHtml(message);
        return this;
    }

    public McUiConfirm setNegativeButtonText(String negativeButtonText) {
        Utils.checkNonNull(negativeButtonText, "A button text cannot be null");
        this.negativeButtonText = negativeButtonText;
        return this;
    }

    public McUiConfirm setPositiveButtonText(String positiveButtonText) {
        Utils.checkNonNull(positiveButtonText, "A button text cannot be null");
        this.positiveButtonText = positiveButtonText;
        return this;
    }

    public McUiConfirm setTitle(String title) {
        Utils.checkNonNull(title, "Title cannot be null");
        this.title = title;
        return this;
    }
}
