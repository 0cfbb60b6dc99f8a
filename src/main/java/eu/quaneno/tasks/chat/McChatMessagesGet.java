/*
 * Polls the server for chat messages of one event. It adapts the polling delay to frontend
 * visibility, user settings and competitor loading. It marks itself waiting, sends the request,
 * and becomes ready again in `setChatMessages`. Received messages go to a processing task placed
 * ahead of it.
 */
package eu.quaneno.tasks.chat;

import eu.quaneno.core.UserSettings;
import eu.quaneno.core.UserSettingsObserver;
import eu.quaneno.model.ChatMessage;
import eu.quaneno.model.Event;
import eu.quaneno.tasks.Mc_ApiTask;
import eu.quaneno.ui.FrontEndProxy;
import eu.quaneno.ui.FrontendObserver;

import java.util.List;

public class McChatMessagesGet extends Mc_ApiTask implements UserSettingsObserver, FrontendObserver {
	private Event event;
	private int lastMessageRemoteId;
	/**
	 * Set alongside `repeatInterval`, as six times it.
	 */
	private long repeatIntervalIfScreenOff;

	public McChatMessagesGet() {
		super();
		UserSettings.getInstance().subscribe(this);
		FrontEndProxy.getInstance().subscribe(this);
		// The sync interval is taken as seconds. Example: 30 gives 30000 ms while the frontend is
		// visible and 180000 ms while it is hidden.
		setPollingInterval(UserSettings.getInstance().getSyncInterval() * 1000L);
	}
	
	/**
	 * Equal when of the same type and bound to the same event.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean isMismatchedType = obj.getClass() != getClass();
		if (isMismatchedType) {
			return false;
		} else {
			// Compares event references, not remote ids, so two tasks for distinct but equivalent
			// event objects are not equal.
			return ((McChatMessagesGet) obj).event == event;
		}
	}
	
	public int getEventRemoteId() {
		return event != null ? event.getRemoteId() : 0;
	}
	
	public int getLastMessageRemoteId() {
		return lastMessageRemoteId;
	}
	
	public void onCompetitorsObtained() {
		// With the previous run time at 0, the next polling time computed from it lies in the
		// past, so the next reset makes the task due at once.
		previousExecutionTime = 0;
		resetExecutionTimeToNow();
		runScheduler();
	}

	public void onGettingCompetitors() {
		// Only pulls the time forward to 15 s from now if it was sooner. A later time is left as
		// it is.
		if (nextExecutionTime < System.currentTimeMillis() + 15000) {
			setExecutionDelay(15000);
		}
	}
	
	@Override
	public void onHidden() {
		// Skipped while waiting for a response; `setChatMessages` reschedules then.
		if (isReady()) {
			resetExecutionTimeToPollingInterval();
			runScheduler();
		}
	}
	
	@Override
	public void onShown() {
		if (isReady()) {
			resetExecutionTimeToPollingInterval();
			runScheduler();
		}
	}
	
	@Override
	public void onUserSettingsChanged(int settingType) {
		// Setting type 4 re-reads the sync interval and makes the task due now without running the
		// scheduler.
		if (settingType == 4) {
			setPollingInterval(UserSettings.getInstance().getSyncInterval() * 1000L);
			resetExecutionTimeToNow();
		}
	}

	@Override
	public void process() {
		// Marked before the request: the answer can come back before the request call returns.
		markWaitingInput();
		getApiClient().requestChatMessages(this);
	}
	
	public McChatMessagesGet resetExecutionTimeToPollingInterval() {
		if (FrontEndProxy.getInstance().isFrontendVisible()) {
			// Counted from the previous run, not from now. Example: previous 100000 and interval
			// 30000 give 130000, even if that has already passed.
			nextExecutionTime = previousExecutionTime + repeatInterval;
		} else {
			nextExecutionTime = previousExecutionTime + repeatIntervalIfScreenOff;
		}
		return this;
	}
	
	public void setChatMessages(List<ChatMessage> chatMessages) {
		if (chatMessages.size() > 0) {
			// Inserted before this task, so the messages are processed before the next poll.
			insertBeforeSelfInChain(
				new McChatProcessListReceived()
					.setEventRemoteId(getEventRemoteId())
					.setChatMessages(chatMessages)
			);
			// Remembers the id of the list's last element.
			lastMessageRemoteId = chatMessages.get(chatMessages.size() - 1).getMessageId();
		}
		// An empty list still reschedules the task and makes it ready.
		resetExecutionTimeToPollingInterval();
		markReady();
		runScheduler();
	}
	
	public McChatMessagesGet setEvent(Event event) {
		this.event = event;
		return this;
	}
	
	public McChatMessagesGet setLastMessageRemoteId(int remoteId) {
		lastMessageRemoteId = remoteId;
		return this;
	}
	
	public McChatMessagesGet setPollingInterval(long intervalInMilliseconds) {
		repeatInterval = intervalInMilliseconds;
		repeatIntervalIfScreenOff = intervalInMilliseconds * 6;
		return this;
	}	
}
