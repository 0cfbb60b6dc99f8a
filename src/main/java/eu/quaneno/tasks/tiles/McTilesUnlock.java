/*
 * Decides how much of an event's map tiles to unlock and asks the tile provider to do it. The
 * whole event is unlocked in three cases: the event status is 2 or the user status is 6, the user
 * role is 1, 10, 11 or 12, or the route display is 1 or 2 and the last minute has passed. When the
 * route display is 3 and the user status is 3, only the waypoint tiles returned by the event are
 * unlocked. Otherwise nothing is requested. setEvent must be called before the task runs.
 */
package eu.quaneno.tasks.tiles;

import eu.quaneno.model.Event;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.ui.map.TileProvider;

public class McTilesUnlock extends Mc_Task {
    private Event event;

    private boolean eventDone() {
        return event.getEventStatus() == 2 || event.getUserStatus() == 6;
    }

    private boolean tilesAllowedAtStart() {
        return (event.getRouteDisplay() == 1 || event.getRouteDisplay() == 2) && event.hasLastMinutePassed();
    }

    private boolean userCanSeeAll() {
        return event.getUserRole() == 10 || event.getUserRole() == 11 ||
                event.getUserRole() == 12 || event.getUserRole() == 1;
    }

    @Override
    public void process() {
        Utils.checkNonNull(event, "Need to call setEvent before enqueueing task");

        if (eventDone() || userCanSeeAll() || tilesAllowedAtStart()) {
            TileProvider.getInstance().requestTilesUnlocking(event.getRemoteId());
        } else if (event.getRouteDisplay() == 3 && event.getUserStatus() == 3) {
            // only the tiles around the waypoints reached so far
            TileProvider.getInstance().requestTilesUnlocking(event.getRemoteId(), event.unlockWaypoints());
        }

        done();
    }

    public McTilesUnlock setEvent(Event event) {
        Utils.checkNonNull(event, "Event cannot be null");
        this.event = event;
        return this;
    }
}
