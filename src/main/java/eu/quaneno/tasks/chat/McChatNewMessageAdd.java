/*
 * Adds a new chat message to the data set and, only if it was not already there, queues a task to
 * store it.
 */
package eu.quaneno.tasks.chat;

import eu.quaneno.model.ChatMessage;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

public class McChatNewMessageAdd extends Mc_Task {
	private ChatMessage chatMessage;
	
	public McChatNewMessageAdd() {
		setThreadType(0);
	}
	
	@Override
	public void process() {
		Utils.checkNonNull(chatMessage, "Need to call setChatMessage before enqueuing task");
		// A duplicate message is neither stored nor re-queued.
		if (dataSet().addChatMessageIfUnique(chatMessage)) {
			addAfterSelfInChain(new McChatStoreMessage().setChatMessage(chatMessage));
		}
		done();
	}
	
	public McChatNewMessageAdd setChatMessage(ChatMessage chatMessage) {
		Utils.checkNonNull(chatMessage, "Content cannot be null");
		this.chatMessage = chatMessage;
		return this;
	}
}
