/*
 * Toggles tracking between paused and resumed over several runs of process(). Resuming takes
 * effect at once and cancels similar queued tasks. Pausing first inserts a confirmation dialog
 * before this task and waits for input. The next run then acts on the confirmed or rejected
 * answer, and the dialog message differs when an event is in progress.
 */
package eu.quaneno.tasks.dataset;

import eu.quaneno.R;
import eu.quaneno.core.UserSettings;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.ui.McUiConfirm;

public class McTrackingSwitchPauseResume
    extends Mc_Task
{
    @Override
    public void process()
    {
        if ( !UserSettings.getInstance().isTrackingEnabled() )
        {
            UserSettings.getInstance().setTrackingEnabled( true );
            cancelSimilarTasksQueued();
            done();
        }
        else if ( !isConfirmed() && !isRejected() )
        {
            String message;
            if ( dataSet().getEventInProgress() == null )
            {
                message = getString( R.string.tracking_pause_confirm_message );
            }
            else
            {
                message = getString( R.string.tracking_pause_confirm_event_message );
            }
            insertBeforeSelfInChain( new McUiConfirm().setTitle( getString( R.string.tracking_pause_confirm_title ) )
                                         .setPositiveButtonText(
                                                 getString( R.string.tracking_pause_button ) )
                                         .setNegativeButtonText( getString( R.string.confirm_cancel ) )
                                         .setMessage( message )
                                         .setConfirmListener( this ) );
            // The task waits here until McUiConfirm reports back through the listener set above.
            // isConfirmed and isRejected then choose the branch on the next run.
            markWaitingInput();
        }
        else if ( isRejected() )
        {
            done();
        }
        else
        {
            UserSettings.getInstance().setTrackingEnabled( false );
            if ( dataSet().getEventInProgress() == null )
            {
                done();
            }
            else
            {
                // With an event in progress the task is not finished; it is rerun after delay
                // 5000. Tracking is off by then, so the first branch runs: tracking is switched
                // back on, similar tasks are cancelled and the task finishes. The pause therefore
                // lifts itself after that delay.
                setExecutionDelay( 5000L );
            }
        }
    }
}
