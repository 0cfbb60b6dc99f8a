/*
 * Answers a server status query for one event by replying with the local version, using 0 when the
 * event is unknown. If the two versions differ, it first queues McEventsDownload for that event.
 * For example, with local version 3 and server version 5 it queues the download and replies 3. The
 * reply is sent in either case, before the task finishes.
 */
package eu.quaneno.tasks.events;

import eu.quaneno.model.Event;
import eu.quaneno.tasks.Mc_Task;

public class McStatusQuery extends Mc_Task {

    private int eventRemoteId;
    private int versionOnServer;

    @Override
    public void process() {
        Event event = dataSet().getEventByRemoteId(eventRemoteId);
        // 0 when the event is not known locally
        int versionHere = event != null ? event.getVersion() : 0;
        if (versionHere != versionOnServer) {
            addAfterSelfInChain(
                    new McEventsDownload().setEventRemoteId(eventRemoteId));
        }
        getApiClient().replyToStatusQuery(eventRemoteId, versionHere);
        done();
    }

    public McStatusQuery setEventRemoteId(int eventRemoteId) {
        this.eventRemoteId = eventRemoteId;
        return this;
    }

    public McStatusQuery setVersionOnServer(int versionOnServer) {
        this.versionOnServer = versionOnServer;
        return this;
    }
}
