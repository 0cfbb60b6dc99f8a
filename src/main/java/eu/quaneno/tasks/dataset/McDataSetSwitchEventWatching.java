/*
 * Toggles which event is watched. Choosing the event already being watched switches back to the
 * event in progress, and choosing any other event watches that one. When the chosen event has a
 * route, tile unlocking and a map fit to that route are chained. Then the watching event is set,
 * and the root screen and the leaderboard widget are opened with delays 200 and 800. Finally the
 * route of the event in progress is hidden if it is visible.
 */
package eu.quaneno.tasks.dataset;

import eu.quaneno.model.Event;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.tiles.McTilesUnlock;
import eu.quaneno.tasks.ui.McGoToScreen;
import eu.quaneno.tasks.ui.McMapFitToDrawable;

public class McDataSetSwitchEventWatching
    extends Mc_Task
{
    private Event event;

    @Override
    public void process()
    {
        Utils.checkNonNull( event, "Need to call setEvent before enqueueing task" );

        Event eventInProgress = dataSet().getEventInProgress();
        Event eventWatching = dataSet().getEventWatching();
        Event watchEvent = null;

        // Example: watching A with B in progress. Selecting A gives B, and selecting C gives C.
        // When B is both watched and in progress, selecting B gives null.
        if ( event == eventWatching )
        {
            if ( eventWatching != eventInProgress )
            {
                watchEvent = eventInProgress;
            }
        }
        else
        {
            watchEvent = event;
        }

        // A null watchEvent, or an event without a route, skips the tile and map tasks but still
        // goes through the screen changes below.
        if ( watchEvent != null && watchEvent.getRoute() != null )
        {
            addAfterSelfInChain( new McTilesUnlock().setEvent( watchEvent ),
                    new McMapFitToDrawable().setPathDrawable( watchEvent.getRoute() ) );
        }

        // A null watchEvent is passed to McDataSetSetEventWatching as is.
        addAfterSelfInChain( new McDataSetSetEventWatching().setEvent( watchEvent ),
                new McGoToScreen().toRoot().setExecutionDelay( 200L ),
                new McGoToScreen().toWidgetLeaderBoard().setExecutionDelay( 800L )
        );

        // hide the route of the event in progress
        if ( eventInProgress != null && eventInProgress.getRoute().isVisible() )
        {
            eventInProgress.getRoute().setVisible( false );
        }

        done();
    }

    public McDataSetSwitchEventWatching setEvent( Event event )
    {
        Utils.checkNonNull( event, "Event cannot be null" );
        this.event = event;
        return this;
    }
}
