/*
 * Passes a received chat message list and its event id to the data set for processing.
 */
package eu.quaneno.tasks.chat;

import eu.quaneno.model.ChatMessage;
import eu.quaneno.model.DataSet;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

import java.util.List;

class McChatProcessListReceived extends Mc_Task {
	private List<ChatMessage> chatMessages;
	/**
	 * Stays 0 unless `setEventRemoteId` is called.
	 */
	private int eventRemoteId;

	public McChatProcessListReceived() {
		setThreadType(0);
	}
	
	@Override
	public void process() {
		Utils.checkNonNull(chatMessages, "Need to call setChatMessages before enqueueing task");
		DataSet.getInstance().processChatMessagesFromServer(eventRemoteId, chatMessages);
		done();
	}
	
	public McChatProcessListReceived setChatMessages(List<ChatMessage> chatMessages) {
		Utils.checkNonNull(chatMessages, "chatMessages cannot be null");
		this.chatMessages = chatMessages;
		return this;
	}
	
	public McChatProcessListReceived setEventRemoteId(int eventRemoteId) {
		this.eventRemoteId = eventRemoteId;
		return this;
	}
}
