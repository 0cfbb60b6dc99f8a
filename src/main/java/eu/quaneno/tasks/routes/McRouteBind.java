/*
 * Binds a route to a track as a task that may run several times. On each pass, process checks what
 * is still missing and inserts a task to supply it: a route picker, the parent event, or the
 * unbinding of an earlier route. It then returns, and the next pass moves on. A null choice from
 * the picker rejects the task. When no track exists at all, a new recording is started with the
 * route instead of binding it.
 */
package eu.quaneno.tasks.routes;

import eu.quaneno.R;
import eu.quaneno.model.Route;
import eu.quaneno.model.Track;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.dataset.McDataSetInitiateNewRecording;
import eu.quaneno.tasks.ui.McGoToScreen;
import eu.quaneno.tasks.ui.McUiWarning;

/**
 * Binds a route to the given track, or to the track in progress.
 */
public class McRouteBind extends Mc_Task implements RouteSelectedListener {

    private Route route;
    private Track track;

    /**
     * Listener for the route picker that process inserts: a chosen route fills the field, while
     * null rejects the task, so the next pass ends it without binding.
     */
    @Override
    public void onRouteSelected( Route route ) {
        if (route != null) {
            this.route = route;
        } else {
            reject();
        }
    }

    @Override
    public void process() {
        if (isRejected()) {
            done();
        } else if (route == null) {
            // The prompt differs by whether there is a track to bind to, either the given one or
            // the track in progress.
            String label = track != null || dataSet().getTrackInProgress() != null ?
                    getString( R.string.whatRouteYoulLFollow ) : getString( R.string.youDontHaveTrackChooseRoute );
            insertBeforeSelfInChain( new McRoutePicker()
                    .setTitle( getString( R.string.chooseRoute ) )
                    .setMessage( label )
                    .setRouteSelectedListener( this ) );
        } else if (route.getParentEventRemoteId() != 0 && route.getParentEvent() == null) {
            // The route names a parent event that is not linked yet; McRouteEnsureEvent links it,
            // and the next pass reaches the finished-event check.
            insertBeforeSelfInChain( new McRouteEnsureEvent().setRoute( route ) );
        } else if (route.getParentEventRemoteId() != 0 && !route.getParentEvent().isFinished()) {
            // A route of an unfinished event stays unbound, and the warning is queued after this
            // task.
            addAfterSelfInChain( new McUiWarning()
                    .setTitle( getString( R.string.routeBelongsToEvent ) )
                    .setMessage( getString( R.string.youCannotAlterUnfinishedEvent, route.getParentEventName() )));
            done();
        } else if (track != null && track.getRoute() != null) {
            // Need to unbind the other previous route first.
            insertBeforeSelfInChain( new McRouteUnBind().setTrack( track ).confirm() );
        } else if (track == null && dataSet().getTrackInProgress() != null && dataSet().getTrackInProgress().getRoute() != null) {
            // The same for the route already bound to the track in progress.
            insertBeforeSelfInChain( new McRouteUnBind().setTrack( dataSet().getTrackInProgress() ).confirm() );
        } else if (track == null && dataSet().getTrackInProgress() == null) {

            // No track to bind to: start a new recording with this route
            addAfterSelfInChain( new McGoToScreen().toRoot(),
                    new McDataSetInitiateNewRecording().setRoute( route ));

            done();
        } else {
            // Binding is two-way, with the track taking the route and the route taking the track.
            // The tracks adapter is told of the change, and a track still in progress also makes
            // this the route in progress.
            if (track == null) {
                track = dataSet().getTrackInProgress();
            }
            track.bindRoute( route );
            route.setTrack( track );
            route.setVisible( true );
            dataSet().notifyTracksAdapterTrackChanged( track );
            if (track.isInProgress()) {
                dataSet().setRouteInProgress( route );
            }
            addAfterSelfInChain( new McGoToScreen().toRoot() );
            done();
        }
    }

    public McRouteBind setRoute( Route route ) {
        this.route = route;
        return this;
    }

    public McRouteBind setTrack( Track track ) {
        this.track = track;
        return this;
    }

}
