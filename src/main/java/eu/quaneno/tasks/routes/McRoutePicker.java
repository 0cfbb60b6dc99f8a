/*
 * Shows a dialogue listing routes and reports the chosen route, or null on cancel, to a
 * RouteSelectedListener. process builds the dialogue around a RoutesAdapter, which it registers on
 * the data set and hands this task to. It then locks UI interaction and waits. onRouteSelected
 * dismisses the dialogue, notifies the listener, ends the task and runs the scheduler; the dismiss
 * listener then unlocks the UI and unregisters the adapter. Title, message and listener must be
 * set before enqueueing.
 */
package eu.quaneno.tasks.routes;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import eu.quaneno.R;
import eu.quaneno.model.DataSet;
import eu.quaneno.model.Route;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.ui.adapters.RoutesAdapter;

public class McRoutePicker extends Mc_Task
{
    private              String                title;
    private              String                message;
    private              RouteSelectedListener routeSelectedListener;
    /**
     * Set only while the dialogue exists and cleared on dismissal, so onRouteSelected does not
     * dismiss a dialogue that is already closed.
     */
    private              AlertDialog           routeChooser;

    public McRoutePicker()
    {
        setThreadType( 0 );
        setUiRequired( true );
    }

    private void onDialogueCancelled()
    {
        // The Cancel button and any other cancellation of the cancelable dialogue end here and
        // report no route.
        onRouteSelected( null );
    }

    public void onDialogueDismissed()
    {
        unlockUiInteraction();

        dataSet().setRoutesAdapter( null );
        routeChooser = null;
    }

    public void onRouteSelected(Route selectedRoute)
    {
        // Dismissing here fires onDialogueDismissed, which sets routeChooser back to null.
        if( routeChooser != null )
            routeChooser.dismiss();

        routeSelectedListener.onRouteSelected( selectedRoute );
        done();
        runScheduler();
    }

    @Override
    public void process()
    {
        Utils.checkNonNull( title, "Need to call setTitle before enqueueing task" );
        Utils.checkNonNull( message, "Need to call setMessage before enqueueing task" );
        Utils.checkNonNull( routeSelectedListener, "Need to call setRouteSelectedListener before enqueueing task" );

        ViewGroup              dialogueLayout = (ViewGroup)getMainActivity().getLayoutInflater().inflate( R.layout.dialog_route_picker, null, false );
        TextView               textViewTitle   = dialogueLayout.findViewById( R.id.route_picker_title );
        TextView               textViewMessage = dialogueLayout.findViewById( R.id.route_picker_message );
        RecyclerView           recyclerView   = dialogueLayout.findViewById( R.id.route_picker_recycler_view );
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager( getMainActivity() );
        RoutesAdapter          routesAdapter = new RoutesAdapter( 1, this );

        textViewTitle.setText( title );
        textViewMessage.setText( message );

        recyclerView.setHasFixedSize( true );

        // getItemAnimator may return null. Change animations are turned off so that updated items
        // redraw in place.
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator)recyclerView.getItemAnimator();
        if( itemAnimator != null )
            itemAnimator.setSupportsChangeAnimations( false );

        recyclerView.setLayoutManager( layoutManager );
        // This registration is undone in onDialogueDismissed.
        DataSet.getInstance().setRoutesAdapter( routesAdapter );
        recyclerView.setAdapter( routesAdapter );
        routesAdapter.setRecyclerView( recyclerView );

        routeChooser = new AlertDialog.Builder( getMainActivity() )
            .setView( dialogueLayout )
            .setCancelable( true )
            .setNegativeButton( getString( R.string.route_picker_cancel ), (dialog, which) -> onDialogueCancelled() )
            .setOnCancelListener( dialog -> onDialogueCancelled() )
            .setOnDismissListener( dialog -> onDialogueDismissed() )
            .create();

        routeChooser.show();

        // The lock is released in onDialogueDismissed. The task then waits until onRouteSelected
        // calls done.
        lockUiInteraction();
        markWaitingInput();
    }


    public McRoutePicker setMessage(String message)
    {
        Utils.checkNonNull( message, "Message cannot be null" );
        this.message = message;
        return this;
    }


    public McRoutePicker setRouteSelectedListener(RouteSelectedListener listener)
    {
        Utils.checkNonNull( listener, "RouteSelectedListener cannot be null" );
        this.routeSelectedListener = listener;
        return this;
    }


    public McRoutePicker setTitle(String title)
    {
        Utils.checkNonNull( title, "Title cannot be null" );
        this.title = title;
        return this;
    }

}
