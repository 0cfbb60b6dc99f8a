/*
 * Writes a chat message to the database, then finishes.
 */
package eu.quaneno.tasks.chat;

import eu.quaneno.model.ChatMessage;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

public class McChatStoreMessage extends Mc_Task {
	private ChatMessage chatMessage;
	
	@Override
	public void process() {
		Utils.checkNonNull(chatMessage, "Need to call setChatMessage before enqueuing task");
		chatMessage.storeToDb();
		done();
	}
	
	public McChatStoreMessage setChatMessage(ChatMessage chatMessage) {
		Utils.checkNonNull(chatMessage, "ChatMessage cannot be null");
		this.chatMessage = chatMessage;
		return this;
	}
}
