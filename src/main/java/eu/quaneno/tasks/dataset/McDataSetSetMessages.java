/*
 * Replaces the data set's chat messages for one event with a supplied list in a single call.
 * setMessageList must be called before enqueueing. setEventWatching is optional, and if it is
 * never called, a null event is handed to setChatMessages.
 */
package eu.quaneno.tasks.dataset;

import eu.quaneno.model.ChatMessage;
import eu.quaneno.model.Event;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

import java.util.ArrayList;

public class McDataSetSetMessages
    extends Mc_Task
{

    private ArrayList<ChatMessage> messageList;
    private Event eventWatching;

    public McDataSetSetMessages()
    {
        super.setThreadType( 0 );
    }

    @Override
    public void process()
    {
        Utils.checkNonNull( messageList, "Need to call setMessageList before enqueueing task" );
        dataSet().setChatMessages( eventWatching, messageList );
        done();
    }

    /**
     * Unlike setMessageList, this setter has no null check, so null is stored as given.
     */
    public McDataSetSetMessages setEventWatching( Event eventWatching )
    {
        this.eventWatching = eventWatching;
        return this;
    }

    public McDataSetSetMessages setMessageList( ArrayList<ChatMessage> list )
    {
        Utils.checkNonNull( list, "trackList cannot be null" );
        messageList = list;
        return this;
    }
}
