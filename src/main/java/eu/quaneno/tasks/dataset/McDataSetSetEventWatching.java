package eu.quaneno.tasks.dataset;

import eu.quaneno.core.UserSettings;
import eu.quaneno.model.Event;
import eu.quaneno.model.Route;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.routes.McRouteEnsureRoute;

/**
 * Switches the watched event over several runs: clear adapters, ensure the event has a route, then
 * configure everything for it.
 */
public class McDataSetSetEventWatching extends Mc_Task {

    private boolean adaptersCleared = false;
    private Event event;

    @Override
    public void process() {
        if (!adaptersCleared) {
            // Clear adapters first; this task runs again afterwards and
            // then sets up the new event being watched.

            adaptersCleared = true;

            // The previous event is notified and its route hidden before the adapters are cleared.
            Event eventWatching = dataSet().getEventWatching();
            if (eventWatching != null) {
                dataSet().notifyEventChanged(eventWatching);

                // Hide any previous route
                Route route = eventWatching.getRoute();
                if (route != null) {
                    route.setVisible(false);
                }
            }

            // Runs before this task, which then runs again with adaptersCleared set.
            insertBeforeSelfInChain(new McDataSetClearEventWatchingAdapters());
        } else if (event != null && event.getRoute() == null)  {
            // the event has no route, insert get route task
            insertBeforeSelfInChain(new McRouteEnsureRoute().setEvent(event));
        } else {
            // make the route visible
            if (event != null) {
                // Reached only with a null event or one that has a route. A missing route first
                // queues McRouteEnsureRoute and reruns this task.
                event.getRoute().setVisible(true);
            }

            // If we are here it means the adapters have been cleared, so we
            // should go ahead and update all the tasks that depend on the
            // event being watched.
            dataSet().setEventWatched(event);
            // Chat room and downloads are configured only after the new event has been set.
            dataSet().configureChatRoom();
            dataSet().configureDownloadTasks();
            // store the watched event in the user settings as well
            UserSettings userSettings = UserSettings.getInstance();
            // 0 is stored when no event is watched.
            userSettings.setEventWatched(event != null ? event.getRemoteId() : 0);

            // Stored messages for the new event are loaded after this task.
            addAfterSelfInChain(new McDataSetGetMessages());

            done();
        }
    }

    public McDataSetSetEventWatching setEvent(Event event) {
        this.event = event;
        return this;
    }
}
