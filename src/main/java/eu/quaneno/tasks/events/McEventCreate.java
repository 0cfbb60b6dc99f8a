/*
 * Builds a new Event from the values on an event edit page and sets it as the parent event of the
 * chosen route. The event is then added to the data set. setEventItem must be called before
 * enqueueing.
 */
package eu.quaneno.tasks.events;

import eu.quaneno.core.UserSettings;
import eu.quaneno.model.Event;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.ui.pages.EventEditPage;

public class McEventCreate
    extends Mc_Task
{

    private EventEditPage.EventItem eventItem;

    public McEventCreate()
    {
        super.setThreadType( 0 );
    }

    @Override
    public void process()
    {
        Utils.checkNonNull( this.eventItem, "Need to call setEventItem before enqueueing task" );

        // eventItem.route must be non-null, since its remote id is read here and it is given the
        // parent event below. The owner name comes from user settings. The remaining numeric
        // arguments are fixed for every created event.
        Event event = new Event( dataSet(), true, 0, 0, 0, 0, eventItem.name, 0, eventItem.visibility, 0,
                                 eventItem.startDate, eventItem.endDate,
                                 eventItem.route.getRemoteId(), eventItem.routeVisibility,
                                 eventItem.routeVisibilityParam, 1,
                                 10, 60,
                                 10, -1,
                                 UserSettings.getInstance().getUserName(), 0,0
        );
        eventItem.route.setParentEvent( event  );
        // The event is added with false, whereas the batch load in McDataSetSetLists passes true
        // for each event.
        dataSet().addEvent( event, false );
        done();
    }

    public McEventCreate setEventItem( EventEditPage.EventItem eventItem )
    {
        Utils.checkNonNull( eventItem, "Event cannot be null" );
        this.eventItem = eventItem;
        return this;
    }
}
