/*
 * Deletes an event over several runs of process() plus a server callback. Participants are loaded
 * first if missing. The deletion is then refused with a warning when canBeDeleted is false, the
 * userRole is not 10, 11 or 12, or the userStatus is not -1 or 0. Otherwise, with deleted status
 * 0, the event is deleted locally, its removal from the data set is chained and the server is
 * asked. With status 1 only the server request is sent again, and any other status just finishes.
 * The server answer arrives through onDeletedOnServer.
 */
package eu.quaneno.tasks.events;

import eu.quaneno.model.Event;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.McSetOtherTasksDone;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.dataset.McDataSetAddEvent;
import eu.quaneno.tasks.dataset.McDataSetRemoveEvent;
import eu.quaneno.tasks.ui.McUiWarning;

import java.util.Collection;

public class McEventDelete
    extends Mc_Task
{
    private Event event;

    /**
     * Two deletion tasks are equal when they are of the same class and hold the very same Event
     * instance, not an equal copy.
     */
    @Override
    public boolean equals( Object o )
    {
        if ( o.getClass() != this.getClass() )
        {
            return false;
        }

        McEventDelete other = (McEventDelete) o;
        return other.event == this.event;
    }


    public Event getEvent()
    {
        return event;
    }

    /**
     * A returned remote id that matches this event confirms the deletion, so the full deletion is
     * chained. Any other id restores the event, adds it back to the data set and shows the
     * server's message. otherTasks are passed to McSetOtherTasksDone in both branches.
     */
    public void onDeletedOnServer( int eventRemoteId, String message, Collection<Mc_Task> otherTasks )
    {
        if ( eventRemoteId == event.getRemoteId() )
        {
            addAfterSelfInChain( new McEventDeleteFully().setEvent( event ),
                                 new McSetOtherTasksDone().setOtherTasks( otherTasks )
            );
        }
        else
        {
            event.restore();
            addAfterSelfInChain( new McDataSetAddEvent().setEvent( event ),
                                 new McSetOtherTasksDone().setOtherTasks( otherTasks ),
                                 new McUiWarning().setTitle( "Event could not be deleted" ).setMessage(
                                         "Server could not delete the event for the reason: " + message )
            );
        }
        done();
        // The task finishes and the scheduler is run from within this callback, so the newly
        // chained tasks can proceed.
        runScheduler();
    }

    @Override
    public void process()
    {
        Utils.checkNonNull( event, "Need to call setEvent before enqueueing task" );

        if ( event.getParticipants() == null )
        {
            // This task is neither finished nor marked waiting here. It runs again after the
            // inserted loader, by which time participants are set.
            insertBeforeSelfInChain( new McEventLoadParticipants().setEvent( event ) );
        }
        else if ( !event.canBeDeleted() )
        {
            addAfterSelfInChain( new McUiWarning().setTitle( "Event cannot be deleted" )
                                         .setMessage( "Event has already been activated by other users" ) );

            done();
        }
        else if ( event.getUserRole() != 10 && event.getUserRole() != 11 && event.getUserRole() != 12 )
        {
            addAfterSelfInChain( new McUiWarning().setTitle( "Event cannot be deleted" )
                                         .setMessage( "Your are not owner of the event" ) );
            done();
        }
        else if ( event.getUserStatus() != -1 &&
                event.getUserStatus() != 0 )
        {
            addAfterSelfInChain( new McUiWarning().setTitle( "Event cannot be deleted" )
                                         .setMessage( "You have already started the event once" ) );
            done();
        }
        else
        {
            if ( event.getDeletedStatus() == 0 )
            {
                event.deleteLocally();
                // Chained before the request: the answer may end this task before the request returns.
                addAfterSelfInChain(
                        new McDataSetRemoveEvent().setEvent( event )
                );
                getApiClient().requestEventDeletion( this );
                markWaitingInput();
            }
            else if ( event.getDeletedStatus() == 1 )
            {
                // On a repeated run with status 1, only the server request is sent again. The
                // local deletion and removal task are not repeated.
                getApiClient().requestEventDeletion( this );
                markWaitingInput();
            }
            else
            {
                done();
            }
        }
    }

    public McEventDelete setEvent( Event event )
    {
        Utils.checkNonNull( event, "Event cannot be null" );
        this.event = event;
        return this;
    }
}
