/*
 * Offers up to three choices as buttons in a dialog that cannot be cancelled, and passes the
 * chosen index to a listener task. process() inflates the select layout, shows the message, labels
 * one button per item and hides the unused ones, then locks UI interaction and waits. A click goes
 * through confirm(int), which closes the dialog, unlocks interaction, forwards the index to the
 * listener and finishes the task before running the scheduler.
 */
package eu.quaneno.tasks.ui;

import android.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import eu.quaneno.R;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.ui.MainActivity;
import eu.quaneno.ui.UiUtils;

public class McUiSelect extends Mc_Task {

    private String title;
    private Spanned message;
    /**
     * Only the first three items are used, and each item's position is the index reported to the
     * listener.
     */
    private String[] items;
    private Mc_Task resultListener;

    /**
     * Assigned in process() and dismissed in confirm(int), so process() must have run before any
     * selection.
     */
    AlertDialog alertDialog;


    public McUiSelect(){


        setThreadType(0);
        setUiRequired(true);
    }

    /**
     * The three click handlers map the buttons to indexes 0, 1 and 2.
     */
    private void onFirstOptionClick(View v){
        confirm(0);
    }
    private void onSecondOptionClick(View v){
        confirm(1);
    }
    private void onThirdOptionClick(View v){
        confirm(2);
    }

    @Override
    public Mc_Task confirm(int selection) {
        // Dismissing and unlocking are done here because the dialog is created with no dismiss or
        // cancel listener.
        alertDialog.dismiss();
        unlockUiInteraction();
        // The listener receives the index through confirm(int); a click on the second button, for
        // example, passes 1.
        resultListener.confirm(selection);
        done();
        runScheduler();
        return this;
    }


    @Override
    public void process() {
        Utils.checkNonNull(title, "Need to call setTitle before enqueueing task");
        Utils.checkNonNull(message, "Need to call setMessage before enqueueing task");
        Utils.checkNonNull(items, "Need to call setItems before enqueueing task");
        Utils.checkNonNull(resultListener, "Need to call setResultListener before enqueueing task");

        MainActivity activity = getMainActivity();
        LayoutInflater inflater = LayoutInflater.from(activity);
        View customView = inflater.inflate(R.layout.dialog_select, null);

        Button buttonFirst = customView.findViewById(R.id.dialogSelect_button_first);
        Button buttonSecond = customView.findViewById(R.id.dialogSelect_button_second);
        Button buttonThird = customView.findViewById(R.id.dialogSelect_button_third);

        TextView textViewMessage = customView.findViewById(R.id.dialogSelect_textView_message);
        textViewMessage.setText(message);

        // The dialog is not cancelable and has no listeners, so the only way out is a button
        // click.
        alertDialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setOnDismissListener(null)
                .setOnCancelListener(null)
                .setCancelable(false)
                .setView(customView)
                .create();

        // populate buttons
        if(items.length>0){
            // With items {"A", "B"}, the first two buttons show A and B and the third is hidden;
            // entries beyond the third are never shown.
            UiUtils.enableButton(buttonFirst, 2, items[0]);
            buttonFirst.setOnClickListener(this::onFirstOptionClick);
        }else{
            buttonFirst.setVisibility(View.GONE);
        }
        if(items.length>1){
            UiUtils.enableButton(buttonSecond, 2, items[1]);
            buttonSecond.setOnClickListener(this::onSecondOptionClick);

        }else{
            buttonSecond.setVisibility(View.GONE);
        }
        if(items.length>2){
            UiUtils.enableButton(buttonThird, 2, items[2]);
            buttonThird.setOnClickListener(this::onThirdOptionClick);
        }else{
            buttonThird.setVisibility(View.GONE);
        }

        alertDialog.show();
        lockUiInteraction();
        markWaitingUiInput();
    }


    public McUiSelect setItems(String[] items) {
        Utils.checkNonNull(items, "Items cannot be null");
        this.items = items;
        return this;
    }

    public McUiSelect setMessage(String message) {
        Utils.checkNonNull(message, "Message cannot be null");
        // The message is parsed as HTML.
        this.message = Html.fromHtml(message);
        return this;
    }

    public McUiSelect setResultListener(Mc_Task resultListener) {
        Utils.checkNonNull(resultListener, "ResultListener cannot be null");
        this.resultListener = resultListener;
        return this;
    }

    public McUiSelect setTitle(String title) {
        Utils.checkNonNull(title, "Title cannot be null");
        this.title = title;
        return this;
    }
}
