/*
 * Dispatches an event to the lifecycle task for its userStatus, but only when its remote id is
 * above 0 and its userRole is 0 or 11. Status 30 chains End, 2 chains PreStart, 3 chains Start, 20
 * and 24 chain Leave, and 1 chains Join. Any other status, role or id chains nothing. The task
 * finishes in every case.
 */
package eu.quaneno.tasks.events;

import eu.quaneno.model.Event;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

/**
 * Aims at moving an event through their lifecycle on the client app.
 */
public class McEventCheckLifecycle
    extends Mc_Task
{
    private Event event;


    @Override
    public void process()
    {
        Utils.checkNonNull( event, "Need to call setEvent before enqueueing task" );

        // Events with a remote id of 0 or less skip the dispatch entirely and only finish.
        if( event.getRemoteId()>0) {
            int userRole = event.getUserRole();
            if (userRole == 0 || userRole == 11) {

                switch (event.getUserStatus()) {
                    case 30:
                        addAfterSelfInChain(new McEventLifecycleEnd().setEvent(event));
                        break;
                    case 2:
                        addAfterSelfInChain(new McEventLifecyclePreStart().setEvent(event));
                        break;
                    case 3:
                        addAfterSelfInChain(new McEventLifecycleStart().setEvent(event));
                        break;
                    case 20:
                    case 24:

                        // Only the Leave task is created with confirm() already called. The other
                        // lifecycle tasks are chained without it.
                        addAfterSelfInChain(new McEventLifecycleLeave().setEvent(event).confirm());
                        break;
                    case 1:
                        addAfterSelfInChain(new McEventLifecycleJoin().setEvent(event));
                        break;

                }
            }
        }

        done();
    }

    public McEventCheckLifecycle setEvent( Event event )
    {
        Utils.checkNonNull( event, "Event cannot be null" );
        this.event = event;
        return this;
    }
}
