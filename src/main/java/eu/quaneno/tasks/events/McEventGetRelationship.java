/*
 * Asks the server for the user's relationship to an event, but only when the event's userStatus is
 * -1. It waits for input when the request call returns 0 and finishes at once otherwise. The
 * answer arrives through setEventRelationship, which chains McEventSetRelationship with the role
 * and nickname, finishes and runs the scheduler. Equality compares the class and the Event
 * instance.
 */
package eu.quaneno.tasks.events;

import eu.quaneno.model.Event;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

/**
 * Get the relationship between user and event.
 */
public class McEventGetRelationship
    extends Mc_Task
{
    private Event event;

    @Override
    public boolean equals( Object o )
    {
        if ( o.getClass() != this.getClass() )
        {
            return false;
        }

        McEventGetRelationship other = (McEventGetRelationship) o;
        return other.event == this.event;
    }


    public Event getEvent()
    {
        return event;
    }

    @Override
    public void process()
    {
        Utils.checkNonNull( event, "Need to call setEvent before enqueueing task" );
        if ( event.getUserStatus() == -1 )
        {
            // Only a return of 0 leaves the task waiting. Any other value finishes it immediately,
            // without a relationship being set.
            if ( getApiClient().requestEventRelationship( this )==0 )
            {
                markWaitingInput();
            }
            else
            {
                done();
            }
        }
        else
        {
            done();
        }
    }

    public McEventGetRelationship setEvent( Event event )
    {
        Utils.checkNonNull( event, "Event cannot be null" );
        this.event = event;
        return this;
    }

    /**
     * When called after a request, the task finishes and runs the scheduler from here, so the
     * chained McEventSetRelationship can proceed.
     */
    public void setEventRelationship( int userRole, String nick )
    {
        addAfterSelfInChain( new McEventSetRelationship().setEvent( event )
                                     .setUserRole( userRole ).setUserEventNick( nick )
        );
        done();
        runScheduler();
    }

}
