/*
 * Asks the server for nicknames of a set of user ids and waits for the response. It then queues
 * processing of the received competitors, followed by a task that marks the given other tasks
 * done.
 */
package eu.quaneno.tasks.chat;

import eu.quaneno.model.Competitor;
import eu.quaneno.tasks.McSetOtherTasksDone;
import eu.quaneno.tasks.Mc_ApiTask;
import eu.quaneno.tasks.Mc_Task;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class McChatNicksGet extends Mc_ApiTask {
	private Set<Integer> missingUserIds;
	
	/**
	 * Equal when of the same type and asking for the same user ids.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean isMismatchedType = obj.getClass() != getClass();
		if (isMismatchedType) {
			return false;
		} else {
			// Compares the id sets by content.
			return ((McChatNicksGet) obj).missingUserIds.equals(missingUserIds);
		}
	}
	
	public Set<Integer> getMissingUserIds() {
		return missingUserIds;
	}

	@Override
	public void process() {
        getApiClient().requestNicks(this);
        markWaitingInput();
	}
	
	public void setCompetitors(List<Competitor> competitors, Collection<Mc_Task> otherTasks) {
		// With an empty list, neither follow-up task is queued, so `otherTasks` are not marked
		// done here.
		if (competitors.size() > 0) {
			addAfterSelfInChain(
				new McNicksProcessListReceived().setCompetitors(competitors),
				new McSetOtherTasksDone().setOtherTasks(otherTasks)
			);
		}
		done();
		runScheduler();
	}
	
	public McChatNicksGet setMissingUserIds(Set<Integer> ids) {
		missingUserIds = ids;
		return this;
	}	
}
