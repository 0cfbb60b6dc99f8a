package eu.quaneno.tasks.events;

import android.util.SparseArray;

import eu.quaneno.coms.ApiClient;
import eu.quaneno.core.UserSettings;
import eu.quaneno.model.Event;
import eu.quaneno.model.Route;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.dataset.McDataSetSetEventWatching;
import eu.quaneno.tasks.routes.McRouteEnsureRoute;

import java.util.ArrayList;

/**
 * Merges an event list received from the server into the local data set. Before merging, it checks
 * whether the event in progress has switched to a route that is missing or not loaded. In that
 * case it inserts McRouteEnsureRoute for that route ahead of itself and returns without finishing,
 * so the merge happens on a later run. The merge updates known events, adds unknown ones, and
 * queues McDataSetSetEventWatching for the event whose remote id UserSettings records as watched.
 */
public class McEventsProcessListReceived extends Mc_Task {

    private ArrayList<ApiClient.EventItem> eventsReceived;

    public McEventsProcessListReceived() {
        setThreadType(0);
    }

    @Override
    public void process() {
        Utils.checkNonNull(eventsReceived, "Need to call setEvents before enqueueing task");
        // Ensure the in progress event has its route loaded before processing
        Event inProgressEvent = dataSet().getEventInProgress();
        int routeToEnsure = 0;
        if (inProgressEvent != null) {
            for (ApiClient.EventItem eventItem : eventsReceived) {
                // For example, if the in-progress event has remote id 12 and route 40 and the list
                // reports route 41 for id 12, then route 41 must be present and loaded. Otherwise
                // routeToEnsure becomes 41.
                if (eventItem.id == inProgressEvent.getRemoteId()) {
                    if (inProgressEvent.getRouteRemoteId() != eventItem.routeId) {
                        // Route changed
                        Route updatedRoute = dataSet().getRouteByRemoteId(eventItem.routeId);
                        if (updatedRoute == null || !updatedRoute.isLoaded()) {
                            routeToEnsure = eventItem.routeId;
                        }
                    }
                }
            }
        }
        if (routeToEnsure != 0) {
            insertBeforeSelfInChain(
                    new McRouteEnsureRoute().setRouteRemoteId(routeToEnsure));
        } else {
            // Existing events are looked up in a clone taken once before the loop, not in the live
            // data set that addEvent() changes.
            SparseArray<Event> clone = dataSet().getEventsByRemoteIdClone();
            for (ApiClient.EventItem eventItem : eventsReceived) {
                Event existingEvent = clone.get(eventItem.id);
                if (existingEvent != null) {
                    // The last argument is false here, whereas McEventSave passes true for its
                    // local edit.
                    existingEvent.update(eventItem.version, eventItem.name, eventItem.type, eventItem.visibility, eventItem.status,
                            eventItem.startDate, eventItem.endDate, eventItem.routeId,
                            eventItem.routeDisplay, eventItem.routeDisplayParam,
                            eventItem.gpsInterval, eventItem.minDistance, eventItem.syncInterval, eventItem.userRole, eventItem.userStatus, eventItem.userEventNick,
                            false);
                } else {
                    Event event = new Event(dataSet(), true, 0, eventItem.id, 0, 0, eventItem.name,
                            eventItem.type, eventItem.visibility, eventItem.status, eventItem.startDate, eventItem.endDate,
                            eventItem.routeId, eventItem.routeDisplay, eventItem.routeDisplayParam,
                            eventItem.gpsInterval, eventItem.minDistance, eventItem.syncInterval, eventItem.userRole, eventItem.userStatus, eventItem.userEventNick, eventItem.version, 0);

                    // Received events that are not known locally are added, with false passed to
                    // addEvent().
                    dataSet().addEvent(event, false);
                }
            }
            addAfterSelfInChain(
                    new McDataSetSetEventWatching()
                            .setEvent(dataSet().getEventByRemoteId(UserSettings.getInstance().getEventWatched())));
            done();
        }
    }

    public McEventsProcessListReceived setEventsReceived(ArrayList<ApiClient.EventItem> events) {
        Utils.checkNonNull(events, "Events cannot be null");
        this.eventsReceived = events;
        return this;
    }
}
