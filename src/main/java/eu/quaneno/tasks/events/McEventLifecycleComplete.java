/*
 * Completion goes ahead only when the event has userStatus 3 and the track in progress belongs to
 * this event. That track must also have reached at least the last point index of its route. Each
 * failed check logs an error and finishes without changing any state. On success the status
 * becomes 6 and a server update is enqueued. The event, track and route in progress are cleared,
 * and closing the track without a rename prompt is chained with tile unlocking.
 */
package eu.quaneno.tasks.events;

import eu.quaneno.core.UsageLogger;
import eu.quaneno.model.Event;
import eu.quaneno.model.Route;
import eu.quaneno.model.Track;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Orchestrator;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.tiles.McTilesUnlock;
import eu.quaneno.tasks.tracks.McTrackClose;

/**
 * Completes a started event once the track in progress has reached the last point of its route.
 */
public class McEventLifecycleComplete
    extends Mc_Task
{
    private Event event;

    @Override
    public void process()
    {
        Utils.checkNonNull( event, "Need to call setEvent before enqueueing task" );
        if ( event.getUserStatus() == 3 )
        {
            Track trackInProgress = dataSet().getTrackInProgress();
            if ( trackInProgress != null )
            {
                if ( trackInProgress.getEvent() == event )
                {
                    Route route = trackInProgress.getRoute();
                    // Example: a route of 120 points has its last index at 119. A reached point of
                    // 119 or more completes the event, while 118 logs an error instead.
                    if ( trackInProgress.getRoutePointReached() >= route.getSize() - 1 )
                    {
                        String message =
                            "Completing event remoteId=" + event.getRemoteId() + " (" + event.getName() + ")";
                        UsageLogger.getInstance().logUsage( "event", message );
                        event.setUserStatus( 6 );
                        // The server update is enqueued on the orchestrator directly, not through
                        // this task's chain.
                        Mc_Orchestrator.enqueue( new McEventUpdateOnServer().setEvent( event ) );
                        // Only this event is cleared from being in progress. The track and route
                        // in progress are cleared unconditionally on the next lines.
                        if ( dataSet().getEventInProgress() == event )
                        {
                            dataSet().setEventInProgress( null );
                        }
                        dataSet().setTrackInProgress( null );
                        dataSet().setRouteInProgress( null );
                        // The local trackInProgress still refers to the track after the data set's
                        // reference was cleared above, so McTrackClose receives it.
                        addAfterSelfInChain( new McTrackClose().setTrack( trackInProgress )
                                                     .setShouldAskForRename( false ),
                                             new McTilesUnlock().setEvent( event )
                        );

                        done();
                    }
                    else
                    {
                        UsageLogger.getInstance().logError( "Trying to complete the event remoteId " +
                                                                   event.getRemoteId() +" ("+event.getName()+
                                                                   ") but not reached the end of route remoteId=" + route.getRemoteId() + "("+route.getName()+")" );
                        done();
                    }
                }
                else
                {
                    UsageLogger.getInstance().logError( "Trying to complete event remoteId " +
                                                               event.getRemoteId() +" ("+event.getName()+
                                                               " but trackInProgress remoteId=" + trackInProgress.getRemoteId() +
                                                               " referencing event remoteId=" + trackInProgress.getEventRemoteId() +
                                                               "("+trackInProgress.getEventName()+")");
                        done();
                }
            }
            else
            {
                UsageLogger.getInstance().logError( "Trying to complete event remoteId " + event.getRemoteId()+" ("+event.getName()+") but trackInProgress null" );
                done();
            }
        }
        else
        {
            UsageLogger.getInstance().logError( "Processed task McEventComplete on event remoteId " + event.getRemoteId()+" ("+event.getName()+
                                                    ") while userStatus of event was "+event.getUserStatus() );
            done();
        }
    }

    public McEventLifecycleComplete setEvent( Event event )
    {
        Utils.checkNonNull( event, "Event cannot be null" );
        this.event = event;
        return this;
    }
}
