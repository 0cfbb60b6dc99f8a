/*
 * Fits the map to a track or route. If the drawable's points are not loaded, it queues the
 * matching loader ahead of itself and stays open without calling done(); once they are loaded, it
 * sends the drawable's bounding box to the front end and finishes.
 */
package eu.quaneno.tasks.ui;

import eu.quaneno.model.Route;
import eu.quaneno.model.Track;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.routes.McRouteLoadPoints;
import eu.quaneno.tasks.tracks.McTrackLoadPoints;
import eu.quaneno.ui.FrontEndProxy;
import eu.quaneno.ui.map.DoubleRect;
import eu.quaneno.ui.map.PathDrawable;

public class McMapFitToDrawable extends Mc_Task {

    private PathDrawable pathDrawable;



    @Override
    public void process() {
        Utils.checkNonNull(pathDrawable, "Need to call setPathDrawable before enqueueing task");
        if(!pathDrawable.isLoaded()){
            // Only an object whose class is exactly Track gets the track loader; any other
            // drawable is cast to Route.
            if(pathDrawable.getClass() == Track.class) {
                insertBeforeSelfInChain(
                        new McTrackLoadPoints()
                                .setTrack((Track) pathDrawable));
            } else{
                insertBeforeSelfInChain(
                        new McRouteLoadPoints()
                                .setRoute((Route) pathDrawable));
            }
        }else {
            DoubleRect boundingBox = pathDrawable.getBoundingBox();
            // A null bounding box sends no map request, but the task still finishes.
            if (boundingBox != null) {
                FrontEndProxy.getInstance().requestMapBoundingBox(boundingBox);
            }
            done();
        }
    }


    public McMapFitToDrawable setPathDrawable(PathDrawable pathDrawable) {
        Utils.checkNonNull(pathDrawable, "PathDrawable cannot be null");
        this.pathDrawable = pathDrawable;
        return this;
    }
}
