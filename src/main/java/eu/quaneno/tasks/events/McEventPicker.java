/*
 * Shows a dialog that lists the events the user can join and, on a tap, chains
 * McEventLifecycleJoin for the chosen event. process() fills the dialog from
 * dataSet().getEventsToJoin(), locks UI interaction and parks the task waiting for input. Each
 * row's click listener goes through selectEvent() to onEventSelected(), which queues the join and
 * dismisses the dialog. Dismissing, whether by selection, cancel or the negative button, runs the
 * dismiss listener, which unlocks UI interaction and clears the data set's events adapter.
 */
package eu.quaneno.tasks.events;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import eu.quaneno.R;
import eu.quaneno.model.Event;
import eu.quaneno.tasks.Mc_Task;

import java.util.LinkedList;

public class McEventPicker extends Mc_Task {

    private AlertDialog eventChooser;

    /**
     * The task builds and shows a dialog on the main activity, so it asks for the UI.
     */
    public McEventPicker() {
        setThreadType(0);
        setUiRequired(true);
    }

    /**
     * Static entry point used by the row click listeners to reach the private onEventSelected().
     */
    public static void selectEvent(McEventPicker task,
                                   Event event) {
        task.onEventSelected(event);
    }

    /**
     * Queues the join before dismissing, and the dismissal fires the dismiss listener set in
     * process(). The field is cleared afterwards so the finished task does not keep a reference to
     * the dialog.
     */
    private void onEventSelected(final Event event) {
        addAfterSelfInChain(
                new McEventLifecycleJoin().setEvent(event));
        eventChooser.dismiss();
        eventChooser = null;
        done();
    }

    @Override
    public void process() {
        LinkedList<Event> eventsToJoin = dataSet().getEventsToJoin();
        String title, message, cancelButtonLabel;
        // With an empty list the dialog still opens, showing the "empty" title and message, a
        // close label and no rows.
        if (eventsToJoin.size() > 0) {
            title = getString(R.string.event_picker_title);
            message = getString(R.string.event_picker_message);
            cancelButtonLabel = getString(R.string.event_picker_cancel);
        } else {
            title = getString(R.string.event_picker_empty_title);
            message = getString(R.string.event_picker_empty_message);
            cancelButtonLabel = getString(R.string.event_picker_close);
        }
        LayoutInflater inflater = getMainActivity().getLayoutInflater();
        //noinspection ConstantConditions
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.dialog_event_picker, null, false);
        ViewGroup content = (ViewGroup) view.findViewById(R.id.dialog_content);
        TextView dialogTitle = (TextView) content.findViewById(R.id.dialog_title);
        dialogTitle.setText(title);
        TextView dialogMessage = (TextView) content.findViewById(R.id.dialog_message);
        dialogMessage.setText(message);
        // One inflated row per event, showing its name and friendly date and time. Each row
        // captures its own final event, so a tap selects that event.
        for (final Event event : eventsToJoin) {
            ViewGroup eventSelection = (ViewGroup) inflater.inflate(R.layout.listitem_event_picker, content, false);
            content.addView(eventSelection);
            ((TextView) eventSelection.findViewById(R.id.itemtitle)).setText(event.getName());
            ((TextView) eventSelection.findViewById(R.id.itemmessage)).setText(event.getFriendlyDateTime());
            eventSelection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectEvent(McEventPicker.this, event);
                }
            });
        }
        // Cancelling the dialog and pressing the negative button both finish the task without
        // chaining a join.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getMainActivity())
                .setView(view)
                .setCancelable(true)
                .setNegativeButton(cancelButtonLabel, (dialog, which) -> done())
                .setOnCancelListener(dialog -> done())
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        unlockUiInteraction();
                        dataSet().setEventsAdapter(null);
                    }
                });
        eventChooser = alertBuilder.create();
        //noinspection ConstantConditions
        eventChooser.show();
        // The task waits for input; a selection or a cancel calls done().
        lockUiInteraction();
        markWaitingInput();
    }
}
