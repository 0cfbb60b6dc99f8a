/*
 * Asks the user for one line of text in a dialog and hands it to a listener task. process()
 * inflates the input layout and fills in the optional message and the initial text. It then shows
 * the dialog, locks UI interaction, asks for the soft keyboard, sets the input rules and waits.
 * The positive button passes the text to the listener through setText, while the negative button
 * and cancelling call reject(). Each of these finishes the task and runs the scheduler, and the
 * dismiss callback unlocks UI interaction.
 */
package eu.quaneno.tasks.ui;

import android.content.DialogInterface;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import eu.quaneno.R;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

public class McUiInput extends Mc_Task {

    private String title;
    private Spanned message;
    private String positiveButtonText;
    private String negativeButtonText;
    private Mc_Task userInputListener;
    /**
     * The initial text may stay null, and a null value leaves the field empty.
     */
    private String initialText;


    public McUiInput(){
        positiveButtonText = getString(R.string.dialog_button_1);
        negativeButtonText = getString(R.string.dialog_button_2);

        setThreadType(0);
        setUiRequired(true);
    }

    private void onCancel(DialogInterface dialog){
        userInputListener.reject();
        done();
        runScheduler();
    }
    private void onDismiss(DialogInterface dialog){
        unlockUiInteraction();
    }

    private void onNegativeClick(DialogInterface dialog, int which){
        userInputListener.reject();
        done();
        runScheduler();
    }

    /**
     * The field gets the default filter from Utils, plain text with sentence capitalisation, and
     * focus. These are applied after setText, so the filter acts on typing but not on the initial
     * text.
     */
    private void setInputFilter(EditText editTextInput){
        editTextInput.setFilters(new InputFilter[]{Utils.getDefaultInputFilter()});
        editTextInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editTextInput.requestFocusFromTouch();
    }

    /**
     * Asks for an always-visible soft keyboard; if the window is null or any exception occurs, a
     * long toast tells the user instead.
     */
    private void showKeyboard (AlertDialog dialog){
        try {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                return;
            }
        }catch (Exception e){
            //intentionally empty
        }

        //if exception happened or window wasn't retrieved at all
        Toast.makeText(getMainActivity(), "Not possible to load keyboard automatically", Toast.LENGTH_LONG).show();

    }
    @Override
    public void process() {
        Utils.checkNonNull(title, "Need to call setTitle before enqueueing task");
        Utils.checkNonNull(userInputListener, "Need to call setUserInputListener before enqueueing task");

        LayoutInflater inflater = LayoutInflater.from(getMainActivity());
        View customView = inflater.inflate(R.layout.dialog_input, null);
        TextView textViewMessage = customView.findViewById(R.id.dialogInput_textView_message);
        // Without a message the text view is hidden, so only the input field shows.
        if(message!=null) {
            textViewMessage.setText(message);
        }else{
            textViewMessage.setVisibility(View.GONE);
        }
        final EditText editTextInput = customView.findViewById(R.id.dialogInput_editText_input);
        editTextInput.setText(initialText);
        AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
                builder.setTitle(title)
                .setView(customView)
                .setCancelable(true)
                .setPositiveButton(positiveButtonText, (dialog, which) -> {
                    // The positive path never calls confirm(); the listener gets the text through
                    // setText, and unlocking is left to the dismiss callback.
                    userInputListener.setText(editTextInput.getText().toString());
                    done();
                    runScheduler();
                })
                .setOnCancelListener(this::onCancel)
                .setOnDismissListener(this::onDismiss);

                // no negative button set, then don't show it
                if(negativeButtonText != null){
                    // setNegativeButtonText ignores null, so the default text from the constructor
                    // stays unless another text is given.
                    builder.setNegativeButton(negativeButtonText, this::onNegativeClick);
                }

                builder.create();
        AlertDialog dialog = builder.show();
        lockUiInteraction();
        showKeyboard(dialog);
        setInputFilter(editTextInput);
        // As in McUiConfirm, process() ends without done(), and a button or cancel callback
        // finishes the task.
        markWaitingUiInput();
    }

    public McUiInput setInitialText(String initialText) {
        this.initialText = initialText;
        return this;
    }

    public McUiInput setMessage(String message) {
        // A null message is ignored and any earlier message is kept; non-null text is parsed as
        // HTML.
        if(message != null) {
            this.message = Html.fromHtml(message);
        }
        return this;
    }

    public McUiInput setNegativeButtonText(String negativeButtonText) {
        if(negativeButtonText!=null){
            this.negativeButtonText = negativeButtonText;
        }
        return this;
    }

    public McUiInput setPositiveButtonText(String positiveButtonText) {
        Utils.checkNonNull(positiveButtonText, "A button text cannot be null");
        this.positiveButtonText = positiveButtonText;
        return this;
    }

    public McUiInput setTitle(String title) {
        Utils.checkNonNull(title, "Title cannot be null");
        this.title = title;
        return this;
    }

    public McUiInput setUserInputListener(Mc_Task userInputListener) {
        Utils.checkNonNull(userInputListener, "UserInputListener cannot be null");
        this.userInputListener = userInputListener;
        return this;
    }
}
