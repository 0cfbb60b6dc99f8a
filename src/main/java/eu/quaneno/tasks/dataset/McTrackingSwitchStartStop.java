/*
 * Decides by the current state what a start/stop request does. A user with id 0 gets a
 * registration proposal. A tracked event with a track in progress gets a warning and is not
 * stopped. Tracking that is off with no track in progress is simply started. Every other case asks
 * for confirmation across two runs, then switches tracking off and closes any track in progress.
 */
package eu.quaneno.tasks.dataset;

import eu.quaneno.R;
import eu.quaneno.core.UserSettings;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.tracks.McTrackClose;
import eu.quaneno.tasks.ui.McUiConfirm;
import eu.quaneno.tasks.ui.McUiWarning;
import eu.quaneno.tasks.user.McUserProposeRegistration;

public class McTrackingSwitchStartStop
    extends Mc_Task
{
    @Override
    public void process()
    {
        // The registration check comes first, so a user with id 0 never reaches the start, stop or
        // warning branches.
        if ( UserSettings.getInstance().getUserId() == 0 )
        {
            addAfterSelfInChain( new McUserProposeRegistration().setSalesArgument( getString( R.string.sales_argument_tracks ) ) );
            done();
        }
        else if ( dataSet().getEventInProgress() != null && UserSettings.getInstance().isTrackingEnabled() &&
            dataSet().getTrackInProgress() != null )
        {
            addAfterSelfInChain( new McUiWarning().setTitle( getString( R.string.tracking_stop_event_title ) )
                                     .setMessage( getString( R.string.tracking_stop_event_message ) ) );
            done();
        }
        else if ( !UserSettings.getInstance().isTrackingEnabled() && dataSet().getTrackInProgress() == null )
        {
            UserSettings.getInstance().setTrackingEnabled( true );
            done();
        }
        else if ( !isConfirmed() && !isRejected() )
        {
            insertBeforeSelfInChain( new McUiConfirm().setTitle( getString( R.string.tracking_stop_confirm_title ) )
                                         .setPositiveButtonText( getString( R.string.tracking_stop_button ) )
                                         .setNegativeButtonText( getString( R.string.confirm_cancel ) )
                                         .setMessage( getString( R.string.tracking_stop_confirm_message, 50 ) )
                                         .setConfirmListener( this ) );
            // The task waits for the dialog inserted before it. The next run takes either the
            // rejected branch or the final stop branch.
            markWaitingInput();
        }
        else if ( isRejected() )
        {
            done();
        }
        else
        {
            UserSettings.getInstance().setTrackingEnabled( false );
            if ( dataSet().getTrackInProgress() != null )
            {
                // The track is read for McTrackClose before the data set's reference is cleared on
                // the next line, so the close task still holds it.
                addAfterSelfInChain( new McTrackClose().setTrack( dataSet().getTrackInProgress() ) );
                dataSet().setTrackInProgress( null );
            }
            done();
        }
    }
}
