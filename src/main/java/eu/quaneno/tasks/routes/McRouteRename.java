/*
 * Lets the user rename an editable route. The first pass queues a text-input dialogue before
 * itself, prefilled with the current name. The next pass sets the entered text as the name if the
 * user confirmed. Non-editable routes finish at once.
 */
package eu.quaneno.tasks.routes;

import eu.quaneno.R;
import eu.quaneno.model.Route;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.ui.McUiInput;

public class McRouteRename extends Mc_Task
{
    private Route route;

    @Override
    public boolean equals(Object other)
    {
        // Tasks are equal when they rename the same Route instance, compared by reference.
        if( other.getClass() != getClass() ) return false;
        return ((McRouteRename)other).route == route;
    }


    @Override
    public void process()
    {
        Utils.checkNonNull( route, "Need to call setRoute before enqueueing task" );

        if( route.isEditable() == false )
            done();
        else if( isRejected() || isConfirmed() )
        {
            if( isConfirmed() )
                route.setName( getText() );

            done();
        }
        else
        {
            insertBeforeSelfInChain(
                new McUiInput()
                    .setTitle( getString( R.string.route_rename_title ) )
                    .setPositiveButtonText( getString( R.string.route_rename_button ) )
                    .setInitialText( route.getName() )
                    .setUserInputListener( this ) );
        }
    }


    public McRouteRename setRoute(Route route)
    {
        Utils.checkNonNull( route, "Route cannot be null" );
        this.route = route;
        return this;
    }
}
