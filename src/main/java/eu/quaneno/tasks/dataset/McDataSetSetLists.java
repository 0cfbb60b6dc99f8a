/*
 * Loads prepared route, event and track lists into the data set in that order, firing one change
 * notification per kind after its batch is added. Tracks flagged in progress are sorted as they
 * arrive: the first one is kept for continuation and each later one gets a McTrackClose task
 * chained after this one. The data set is marked initialised at once when no track is in progress;
 * otherwise marking is left to a McDataSetMarkInitialised chained with McTrackContinueProgress.
 * All three setters must be called before the task is enqueued.
 */
package eu.quaneno.tasks.dataset;

import eu.quaneno.model.DataSet;
import eu.quaneno.model.Event;
import eu.quaneno.model.Route;
import eu.quaneno.model.Track;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.tracks.McTrackClose;
import eu.quaneno.tasks.tracks.McTrackContinueProgress;

import java.util.List;

public class McDataSetSetLists
    extends Mc_Task
{
    private List<Event> eventList;
    private List<Route> routeList;
    private List<Track> trackList;

    public McDataSetSetLists()
    {
        super.setThreadType( 0 );
    }

    @Override
    public void process()
    {
        // Each list is checked again here because a setter that was never called leaves its field
        // null, and the setters themselves only reject an explicit null.
        Utils.checkNonNull( trackList, "Need to call setTrackList before enqueueing task" );
        Utils.checkNonNull( routeList, "Need to call setRouteList before enqueueing task" );
        Utils.checkNonNull( eventList, "Need to call setEventList before enqueueing task" );

        DataSet dataSet = dataSet();
        Track trackInProgress = null;

        for ( Route route : routeList )
        {
            dataSet.addRoute( route, true );
        }
        dataSet.notifyRoutesSetChanged();

        for ( Event event : eventList )
        {
            dataSet.addEvent( event, true );
        }
        dataSet.notifyEventsSetChanged();

        for ( Track track : trackList )
        {
            dataSet.addTrack( track, true );
            if ( track.isInProgress() )
            {
                // only the first track in progress is continued, any further one is closed
                if ( trackInProgress == null )
                {
                    trackInProgress = track;
                }
                else
                {
                    // Example: tracks A, B and C are all in progress, in list order. A is kept in
                    // trackInProgress, while B and C each get their own close task.
                    addAfterSelfInChain( new McTrackClose().setTrack( track ) );
                }
            }
        }
        if ( trackInProgress != null )
        {
            // The two tasks are passed together in this order, so marking the data set initialised
            // is chained behind the continuation of the kept track.
            addAfterSelfInChain( new McTrackContinueProgress().setTrack( trackInProgress ),
                                 new McDataSetMarkInitialised() );
        }
        else
        {
            dataSet.setInitialised();
        }
        // The track notification fires after the initialised decision, and after every track in
        // the list has been added.
        dataSet.notifyTracksSetChanged();

        done();
    }

    /**
     * Each setter rejects null and returns this, so the three lists can be set in one chained
     * expression before enqueueing.
     */
    public McDataSetSetLists setEventList( List<Event> list )
    {
        Utils.checkNonNull( list, "eventList cannot be null" );
        eventList = list;
        return this;
    }

    public McDataSetSetLists setRouteList( List<Route> list )
    {
        Utils.checkNonNull( list, "routeList cannot be null" );
        routeList = list;
        return this;
    }

    public McDataSetSetLists setTrackList( List<Track> list )
    {
        Utils.checkNonNull( list, "trackList cannot be null" );
        trackList = list;
        return this;
    }
}
