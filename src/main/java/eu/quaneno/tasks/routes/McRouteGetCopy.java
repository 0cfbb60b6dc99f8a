/*
 * Copies a route that already belongs to another event, once the user agrees, and hands the copy
 * to an McEventSave. process runs several times. On the first pass it queues a confirmation
 * dialogue before itself and waits. On later confirmed passes it makes sure the route's points are
 * loaded, then builds the copy and queues its registration and upload before itself, and on the
 * last pass adds the copy to the data set and reports it. A rejection reports the cancellation
 * instead.
 */
package eu.quaneno.tasks.routes;

import eu.quaneno.model.Route;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.events.McEventSave;
import eu.quaneno.tasks.ui.McUiConfirm;

public class McRouteGetCopy extends Mc_Task
{
    private McEventSave mcEventSave;
    private Route       route;

    /**
     * Null until the copy is built, so a confirmed pass with loaded points either builds the copy
     * or, if it already exists, finishes the task.
     */
    private Route newRoute;


    @Override
    public void process()
    {
        Utils.checkNonNull( route, "Need to call setRoute before enqueueing task" );
        Utils.checkNonNull( mcEventSave, "Need to call setMcEventSave before enqueueing task" );

        if( isConfirmed() || isRejected() )
        {
            if( isConfirmed() )
            {
                // Created on the first confirmed pass and reused by the passes that follow.
                if( getStatusMessage() == null )
                    obtainNewStatusMessage();

                if( route.isLoaded() == false )
                {
                    getStatusMessage().setText( "Loading points" );
                    // Loading is queued before this task, so this pass ends here and the next pass
                    // checks isLoaded again before copying.
                    insertBeforeSelfInChain( new McRouteLoadPoints().setRoute( route ) );
                }
                else if( newRoute == null )
                {
                    getStatusMessage().setText( "Creating and storing new route" );
                    newRoute = new Route( route );

                    getStatusMessage().setText( "Registering and uploading route" );
                    insertBeforeSelfInChain(
                        new McRouteRegister().setRoute( newRoute ),
                        new McRouteUploadPoints().setRoute( newRoute ) );
                }
                else
                {
                    getStatusMessage().remove();
                    // This pass is reached only after the register and upload tasks have run,
                    // since both were queued before this task.
                    dataSet().addRoute( newRoute, false );
                    mcEventSave.setNewRoute( newRoute );
                    done();
                }

            }
            else
            {
                mcEventSave.onNewRouteCancelled();
                done();
            }
        }
        else
        {
            insertBeforeSelfInChain(
                new McUiConfirm()
                    .setTitle( "Route needs to be duplicated" )
                    .setMessage( "The selected route " + route.getUserFriendlyShortName()
                        + " is already used on the event " + route.getParentEventName()
                        + " so we need to create a new copy that will be dedicated to this new event." )
                    .setPositiveButtonText( "Copy" )
                    .setNegativeButtonText( "Cancel" )
                    .setConfirmListener( this ) );

            markWaitingInput();
        }
    }


    public McRouteGetCopy setMcEventSave(McEventSave mcEventSave)
    {
        Utils.checkNonNull( mcEventSave, "mcEventSave cannot be null" );
        this.mcEventSave = mcEventSave;
        return this;
    }


    public McRouteGetCopy setRoute(Route route)
    {
        Utils.checkNonNull( route, "Route cannot be null" );
        this.route = route;
        return this;
    }

}
