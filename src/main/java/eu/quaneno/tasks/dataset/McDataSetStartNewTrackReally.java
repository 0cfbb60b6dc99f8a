/*
 * Before the track is built, checks that the route in progress equals the route of the event in
 * progress. On a mismatch it logs the caught exception and, when an event is in progress, resets
 * the route in progress to that event's route. The new track is then created from whichever of the
 * two supplied its link data. It is handed to four chained tasks, passed in order: add to the data
 * set, ensure its route, ensure its event, then process the location buffer and set the track in
 * progress.
 */
package eu.quaneno.tasks.dataset;

import eu.quaneno.core.UsageLogger;
import eu.quaneno.core.UserSettings;
import eu.quaneno.model.Event;
import eu.quaneno.model.Route;
import eu.quaneno.model.Track;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.tracks.McTrackEnsureEvent;
import eu.quaneno.tasks.tracks.McTrackEnsureRoute;

/**
 * Creates a new track, linked to the started event in progress or else to the
 * route in progress, and chains the tasks that add it and set it in progress.
 */
public class McDataSetStartNewTrackReally
    extends Mc_Task
{
    @Override
    public void process()
    {
        Event eventInProgress = dataSet().getEventInProgress();
        Route routeInProgress = dataSet().getRouteInProgress();
        try
        {
            // The check always passes when no event is in progress, whatever route is in progress.
            // It only fails when an event exists and its route is a different object.
            Utils.checkTrue( eventInProgress == null || routeInProgress == eventInProgress.getRoute(),
                             "Inconsistency: routeInProgress="
                                 + (routeInProgress != null ? routeInProgress.getName() : "null")
                                 + " and eventInProgress.getRoute="
                                 + (eventInProgress != null && eventInProgress.getRoute() != null ?
                                 eventInProgress.getRoute().getName() : "null") );
        }
        catch ( java.lang.IllegalStateException e )
        {
            UsageLogger.getInstance().logCaughtException( e );
            if ( eventInProgress != null )
            {
                UsageLogger.getInstance()
                        .logError( "Trying to resolve inconsistency before starting new track by setting"
                                       + " routeInProgress to remoteId=" + eventInProgress.getRemoteId() );
                // The local routeInProgress keeps the old value after this repair. It is only read
                // below when no event is in progress, and that is the one case where this repair
                // never runs.
                dataSet().setRouteInProgress( eventInProgress.getRoute() );
            }
        }


        // These defaults stay in place when nothing is in progress, or when the event in progress
        // is not started. Example: an event with userStatus 2 leaves name null and all ids 0. The
        // route in progress is not used either, because the else-if below only runs when there is
        // no event in progress.
        String routeName = null;
        int routeLocalId = 0;
        int routeRemoteId = 0;
        int eventRemoteId = 0;

        if ( eventInProgress != null )
        {
            // only a started event (userStatus 3) is linked to the new track
            if ( eventInProgress.getUserStatus() == 3 )
            {
                eventRemoteId = eventInProgress.getRemoteId();
                routeRemoteId = eventInProgress.getRouteRemoteId();
                // A route not loaded yet leaves the local id 0; McTrackEnsureRoute links it by remote id.
                routeLocalId = eventInProgress.getRoute() != null ? eventInProgress.getRoute().getLocalId() : 0;
                routeName = eventInProgress.getName();
            }
        }
        else if ( routeInProgress != null )
        {
            routeLocalId = routeInProgress.getLocalId();
            routeRemoteId = routeInProgress.getRemoteId();
            routeName = routeInProgress.getName();
        }

        // Only the name, the route ids, the event remote id and the minimum distance from user
        // settings vary between calls; every other constructor argument is fixed.
        Track newTrack = new Track( dataSet(), false, 0, 0, UserSettings.getInstance().getMinDistance(), routeName, 0, true, true, 0, 0, 0, 0L,
                                    0.0, 0L, routeLocalId, routeRemoteId, -1, 0.0, eventRemoteId );


        addAfterSelfInChain( new McDataSetAddTrack().setTrack( newTrack ),
                             new McTrackEnsureRoute().setTrack( newTrack ),
                             new McTrackEnsureEvent().setTrack( newTrack ),
                             new McDataSetProcessLocationBufferAndSetTrackInProgress().setTrack( newTrack ) );

        // Visibility is set after the chained tasks are created. This task has not called done()
        // yet at this point.
        newTrack.setVisible( true );

        done();
    }
}
