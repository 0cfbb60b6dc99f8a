/*
 * Saves the event edit form, either creating a new event or updating an existing one. process()
 * runs as a sequence of gates and may run more than once. It first requires a stable data
 * connection, then a confirmation dialog. It then rejects a route locked by another event and
 * swaps a route used by another event for a copy. Only then does it chain McEventCreate or a local
 * update followed by McEventUpdateOnServer. Every early exit other than the confirm and copy steps
 * re-enables the edit page through McEventEditEnable.
 */
package eu.quaneno.tasks.events;

import eu.quaneno.coms.ConnectivityWatchDog;
import eu.quaneno.model.Event;
import eu.quaneno.model.Route;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.routes.McRouteGetCopy;
import eu.quaneno.tasks.ui.McGoToScreen;
import eu.quaneno.tasks.ui.McUiConfirm;
import eu.quaneno.tasks.ui.McUiWarning;
import eu.quaneno.ui.pages.EventEditPage;

public class McEventSave extends Mc_Task {

    private Event event;
    private EventEditPage.EventItem eventItem;
    private EventEditPage eventEditPage;

    /**
     * True when the form's route is not already this event's route, or the event is new, and the
     * route both belongs to an event (parent remote id nonzero) and carries a nonzero event lock.
     * Keeping the route the event already has never counts as locked.
     */
    private boolean routeIsLockedByOtherEvent() {
        return (event == null ||
                eventItem.route != event.getRoute())
                && eventItem.route.getParentEventRemoteId() != 0
                && eventItem.route.getEventLock() != 0;
    }

    /**
     * True when the route's parent event is neither zero nor this event. For example, when editing
     * event 7, a route with parent 9 is used by another event, while a route with parent 7 or 0 is
     * not. A null event, meaning a new event, counts any parent as other.
     */
    private boolean routeIsUsedByOtherEvent() {
        return eventItem.route.getParentEventRemoteId() != 0
                && (event == null || eventItem.route.getParentEventRemoteId() != event.getRemoteId());
    }

    /**
     * Used when getting a route copy is abandoned: it gives the edit page back to the user and
     * ends the save.
     */
    public void onNewRouteCancelled() {
        addAfterSelfInChain(
                new McEventEditEnable().setEventEditPage(eventEditPage));
        done();
    }

    @Override
    public void process() {
        Utils.checkNonNull(eventItem, "Need to call setEventItem before enqueueing task");
        if (!ConnectivityWatchDog.getInstance().isDataConnectionStable()) {
            addAfterSelfInChain(
                    new McUiWarning().setTitle("Need to have stable data")
                            .setMessage("To manage events you need to be online on a stable connection."),
                    new McEventEditEnable().setEventEditPage(eventEditPage));
            done();
            return;
        }

        // On the first run neither flag is set, so the else branch inserts McUiConfirm ahead of
        // this task with this task as its listener, and returns without done(). The task then runs
        // again after the dialog with one flag set. Only the confirmed path falls through.
        if (isConfirmed() || isRejected()){
            if (isRejected()) {
                addAfterSelfInChain(
                        new McEventEditEnable().setEventEditPage(eventEditPage));
                done();
                return;
            }
        } else {
            insertBeforeSelfInChain(
                    new McUiConfirm().setTitle("Change the event?")
                            .setMessage("Changing the event will be propagated to all participants (when connected) and progress will be recalculated accordingly. Sure to proceed?")
                            .setConfirmListener(this));
            return;
        }
        // The lock check comes before the copy check, so a locked route is refused rather than
        // copied.
        if (routeIsLockedByOtherEvent()) {
            addAfterSelfInChain(
                    new McUiWarning()
                            .setTitle("Route is locked")
                            .setMessage("Route is locked by a not yet finished event and hence cannot be used for a new event"),
                    new McEventEditEnable().setEventEditPage(eventEditPage));
            done();
            return;
        }
        if (routeIsUsedByOtherEvent()) {
            // Swap in a copy of the selected route, then start over
            insertBeforeSelfInChain(
                    new McRouteGetCopy().setRoute(eventItem.route).setMcEventSave(this));
            return;
        }
        // Below is creation or update
        if (event == null) {
            addAfterSelfInChain(
                    new McGoToScreen().toPrevious(),
                    new McEventCreate().setEventItem(eventItem));
            done();
            return;
        }
        // The update keeps the event's own version, type, status, GPS and sync settings and user
        // fields, and takes the name, visibility, dates, route and route display settings from the
        // form.
        eventItem.route.setParentEvent(event);
        event.update(
                event.getVersion(),
                eventItem.name,
                event.getType(),
                eventItem.visibility,
                event.getEventStatus(),
                eventItem.startDate,
                eventItem.endDate,
                eventItem.route.getRemoteId(),
                eventItem.routeVisibility,
                eventItem.routeVisibilityParam,
                event.getGpsInterval(),
                event.getMinDistance(),
                event.getSyncInterval(),
                event.getUserRole(),
                event.getUserStatus(),
                event.getUserEventNick(),
                true);
        // The local update is made first, then the screen goes back and the server update is
        // queued.
        addAfterSelfInChain(
                new McGoToScreen().toPrevious(),
                new McEventUpdateOnServer().setEvent(event));
        done();
    }

    public McEventSave setEvent(Event event) {
        this.event = event;
        return this;
    }

    public McEventSave setEventEditPage(EventEditPage eventEditPage) {
        Utils.checkNonNull(eventEditPage, "eventEditPage cannot be null");
        this.eventEditPage = eventEditPage;
        return this;
    }

    public McEventSave setEventFormData(EventEditPage.EventItem eventItem) {
        Utils.checkNonNull(eventItem, "Event cannot be null");
        this.eventItem = eventItem;
        return this;
    }

    /**
     * Replaces the form's route, such as with the copy produced for the used-by-other-event case.
     * McRouteGetCopy receives this task through setMcEventSave().
     */
    public void setNewRoute(Route route) {
        this.eventItem.route = route;
    }
}
