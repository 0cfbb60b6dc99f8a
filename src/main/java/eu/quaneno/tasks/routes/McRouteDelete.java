/*
 * Deletes a route after confirmation, locally and then on the server. process refuses with a
 * warning when the route is in construction, belongs to an event, or is used by tracks that are
 * not deleted. Otherwise it asks for confirmation and then branches on the route's deleted status.
 * The server step hands this task to the API client and waits, and onDeletedOnServer then queues
 * either full deletion or restoration.
 */
package eu.quaneno.tasks.routes;

import eu.quaneno.model.Route;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.McSetOtherTasksDone;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.dataset.McDataSetAddRoute;
import eu.quaneno.tasks.ui.McUiConfirm;
import eu.quaneno.tasks.ui.McUiWarning;

import java.util.Collection;

/**
 * Deletes a route after confirmation, locally and on the server
 */
public class McRouteDelete extends Mc_Task {

    private Route route;

    /**
     * Two delete tasks for the same route object are equal.
     */
    @Override
    public boolean equals( Object o ) {
        return o.getClass() == getClass() &&
                ((McRouteDelete) o).route == route;
    }

    public Route getRoute() {
        return route;
    }

    /**
     * Callback for the server deletion request. A matching remoteId completes the deletion, and
     * any other id restores the route and adds it back to the data set. Both paths mark otherTasks
     * done, then end this task and run the scheduler, because this call comes from outside
     * process.
     */
    public void onDeletedOnServer( int remoteId, Collection<Mc_Task> otherTasks ) {
        if (route.getRemoteId() == remoteId) {
            addAfterSelfInChain(
                    new McRouteDeleteFully().setRoute( route ),
                    new McSetOtherTasksDone().setOtherTasks( otherTasks )

            );
        } else {  // the server deleted a different route, so this one is restored
            addAfterSelfInChain(
                    new McRouteRestore().setRoute( route ),
                    new McDataSetAddRoute().setRoute( route ),
                    new McSetOtherTasksDone().setOtherTasks( otherTasks )

            );
        }
        done();
        runScheduler();
    }

    @Override
    public void process() {
        Utils.checkNonNull( route, "Need to call setRoute before enqueueing task" );

        if (route.isInConstruction()) {
            addAfterSelfInChain( new McUiWarning()
                    .setTitle( "Cannot delete route!" )
                    .setMessage( "You are riding this route and hence cannot be deleted" )
            );
            done();
        } else if (route.getParentEventRemoteId() != 0) {
            addAfterSelfInChain( new McUiWarning()
                    .setTitle( "Cannot delete route!" )
                    .setMessage( "This route is used in event " + route.getParentEventName() )
            );
            done();
        } else if (route.isReferencedByNotDeletedTracks()) {
            addAfterSelfInChain( new McUiWarning()
                    .setTitle( "Cannot delete route!" )
                    .setMessage( "This route is used one or more tracks and hence cannot be deleted unless the tracks are deleted first" )
            );
            done();
        } else if (!isConfirmed() && !isRejected()) {
            insertBeforeSelfInChain(
                new McUiConfirm()
                        .setTitle( "Delete route?" )
                        .setMessage( "The route will be deleted including on server" )
                        .setConfirmListener( this )
            );
            // Waits for the confirmation, which marks this task confirmed or rejected before the
            // next pass.
            markWaitingInput();
        } else if (isConfirmed()) {
            if (route.getDeletedStatus() == 0) {
                // With status 0, the route is deleted locally and removed from the data set. done
                // is not called, so the task stays for a later pass, which branches on the status
                // that deleteLocally leaves.
                route.deleteLocally();
                addAfterSelfInChain(
                        new McRouteDeleteFromDataSet().setRoute( route )
                );
            } else if (route.getDeletedStatus() == 1) {
                // With status 1, the request goes to the server with this task, which then waits
                // for onDeletedOnServer.
                getApiClient().requestRouteDeletion( this );
                markWaitingInput();
            } else {
                done();
            }
        } else {
            done();
        }
    }

    public McRouteDelete setRoute( Route route ) {
        Utils.checkNonNull( route, "Route cannot be null" );
        this.route = route;
        return this;
    }

}
