/*
 * Re-enables the save action on an event edit page. process has no null check, so setEventEditPage
 * must be called before the task is enqueued.
 */
package eu.quaneno.tasks.events;

import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.ui.pages.EventEditPage;

public class McEventEditEnable
    extends Mc_Task
{
    private EventEditPage eventEditPage;

    public McEventEditEnable()
    {
        super.setThreadType( 0 );
    }

    @Override
    public void process()
    {
        eventEditPage.enableSave();
        done();
    }

    public McEventEditEnable setEventEditPage( EventEditPage eventEditPage )
    {
        Utils.checkNonNull( eventEditPage, "eventEditPage cannot be null" );
        this.eventEditPage = eventEditPage;
        return this;
    }
}
