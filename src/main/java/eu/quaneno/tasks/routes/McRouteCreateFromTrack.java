/*
 * Turns a track into a new route after the user confirms, over several passes of process. A track
 * that is too short gets a warning. An unanswered task inserts a confirmation with itself as
 * listener, and a rejected one just ends. A confirmed task loads the track's points if needed,
 * copies them, and queues the same chain of tasks as the GPX import after switching to the routes
 * page.
 */
package eu.quaneno.tasks.routes;

import eu.quaneno.core.UserSettings;
import eu.quaneno.model.Route;
import eu.quaneno.model.RoutePoint;
import eu.quaneno.model.Track;
import eu.quaneno.model.TrackPoint;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.tracks.McTrackLoadPoints;
import eu.quaneno.tasks.ui.McGoToScreen;
import eu.quaneno.tasks.ui.McUiConfirm;
import eu.quaneno.tasks.ui.McUiWarning;
import eu.quaneno.ui.pages.RoutesPage;

import java.util.ArrayList;

/**
 * Copies given track to a new route, after confirmation.
 */
public class McRouteCreateFromTrack extends Mc_Task {

    private Track track;

    @Override
    public void process() {
        Utils.checkNonNull( track, "Need to call setTrack before enqueueing task" );

        // The warning is given only when both the local and the server point counts are below 2,
        // for example 1 local and 0 on the server.
        if (track.getSize() < 2 && track.getSizeOnServer() < 2) {
            addAfterSelfInChain( new McUiWarning().setTitle( "Track too short" )
                    .setMessage( "Route would not make sense for a track with " + track.getSize() + " points" ));
            done();
        } else if (!isConfirmed() && !isRejected()) {
            insertBeforeSelfInChain( new McUiConfirm().setTitle( "Create a route from track?" )
            .setMessage( "A new route will be created from this track (" + track.getUserFriendlyId() )
                    .setConfirmListener( this )
            );
        } else if (isConfirmed()) {
            if (!track.isLoaded()) {  // making sure we copy points, so must be loaded
                insertBeforeSelfInChain( new McTrackLoadPoints().setTrack( track ) );
            } else {

                Route route = new Route( dataSet(), false, 0, 0,
                        UserSettings.getInstance().getUserId(), 0, track.getName(), 0,
                        true, false, 0, 0,
                        0, 0.0, 0L, System.currentTimeMillis() );

                ArrayList<RoutePoint> routePoints = new ArrayList<>();
                TrackPoint tp, tpPrev = null;
                RoutePoint rp, rpPrev = null;
                // Times become relative to the first point, so track times 1000, 1005 and 1010
                // turn into 0, 5 and 10.
                long t0 = track.getPoint( 0 ).getT();
                for (int i=0; i < track.getSize(); i++) {
                    tp = track.getPoint( i );
                    // The first track point is always added. Each later point is added only if it
                    // differs in location from the one before it.
                    if (tpPrev == null || !tp.isAtSameLocationAs( tpPrev )) {
                        // tpPrev moves on at every point, so a run of points at one place yields
                        // only its first. For example, points A, A, B give two route points, A
                        // (with the first A's time) and B.
                        rp = new RoutePoint( rpPrev, tp.getX(), tp.getY(), tp.getT() - t0 );
                        routePoints.add( rp );
                        rpPrev = rp;
                    }
                    tpPrev = tp;
                }

                // The switch to the routes page comes first. Unlike the GPX import, no status
                // message is passed to the check and store tasks.
                addAfterSelfInChain(
                        new McGoToScreen().setScreen( new RoutesPage() ),
                        new McRouteSetPointsInMemory().setRoute( route ).setRoutePoints( routePoints ),
                        new McRouteCheckIfNormalised().setRoute( route ),
                        new McRouteStorePoints().setRoute( route ),
                        new McRouteAddToDataSet().setRoute( route ), // add to the data set
                        new McRouteUploadPoints().setRoute( route )
                );
                done();
            }
        } else {
            done();
        }
    }

    public McRouteCreateFromTrack setTrack( Track track ) {
        Utils.checkNonNull( track, "Track cannot be null" );
        this.track = track;
        return this;
    }

}
