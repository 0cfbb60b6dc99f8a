/*
 * Replaces a stored chat message's id with the id the server assigned. It deletes the stored
 * message, sets the new id, then stores it again.
 */
package eu.quaneno.tasks.chat;

import eu.quaneno.model.ChatMessage;
import eu.quaneno.model.DataSetDbAdapter;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

public class McChatSetMessageRemoteId extends Mc_Task {
	private ChatMessage chatMessage;
	/**
	 * The -1 default is meant to fail the zero-or-above check in `process` when the id was never
	 * set.
	 */
	private int chatMessageRemoteId = -1;
	
	public McChatSetMessageRemoteId() {
		setThreadType(0);
	}
	
	@Override
	public void process() {
		Utils.checkNonNull(chatMessage, "Need to call setMessage before enqueuing task");
		Utils.checkPositiveOrZero(chatMessageRemoteId, "Need to call setMessageRemoteId before enqueuing task");
		
		// The delete comes before the id change, so it acts on the message as stored under its old
		// id.
		DataSetDbAdapter.getInstance().deleteChatMessage(chatMessage);
		chatMessage.setMessageId(chatMessageRemoteId);
		chatMessage.storeToDb();
			
		done();
	}
	
	public McChatSetMessageRemoteId setMessage(ChatMessage chatMessage) {
		Utils.checkNonNull(chatMessage, "ChatMessage cannot be null");
		this.chatMessage = chatMessage;
		return this;
	}
	
	public McChatSetMessageRemoteId setMessageRemoteId(int chatMessageRemoteId) {
		Utils.checkPositiveOrZero(chatMessageRemoteId, "chatMessageRemoteId cannot be null");
		this.chatMessageRemoteId = chatMessageRemoteId;
		return this;
	}
}
