/*
 * Marks every task in the given collection done, then itself; with a null collection it only
 * completes itself.
 */
package eu.quaneno.tasks;

import java.util.Collection;

public class McSetOtherTasksDone extends Mc_Task {

	private Collection<Mc_Task> otherTasks;

	@Override
	public void process() {
		if (otherTasks != null) {
			for (Mc_Task task : otherTasks) {
				task.done();
			}
		}
		done();
	}

	public McSetOtherTasksDone setOtherTasks(Collection<Mc_Task> otherTasks) {
		this.otherTasks = otherTasks;
		return this;
	}

}
