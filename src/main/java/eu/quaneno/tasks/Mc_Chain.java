/*
 * An ordered list of tasks that run one after another: the orchestrator considers only the head
 * from getFirstTask, so each task waits until the ones before it leave the list. Each insertion
 * points the task back at this chain. Every method locks on the chain except getTaskList, which
 * returns the live list, so callers must lock on the chain themselves.
 */
package eu.quaneno.tasks;

import java.util.LinkedList;
import java.util.ListIterator;

public class Mc_Chain {

	private LinkedList<Mc_Task> mcTasks = new LinkedList<>();

	/**
	 * Inserts right after the first identical task; if none matches, nothing is inserted but
	 * newTask still points at this chain.
	 */
	public synchronized void addTaskAfter(Mc_Task task, Mc_Task newTask) {
		newTask.setMcChain(this);
		ListIterator<Mc_Task> it = mcTasks.listIterator();
		while (it.hasNext()) {
			Mc_Task nextTask = it.next();
			if (nextTask == task) {
				it.add(newTask);
				break;
			}
		}
	}

	/**
	 * After the match is found, the iterator steps back one place so the new task lands just
	 * before it; matching is by identity, and nothing is inserted when there is no match.
	 */
	public synchronized void addTaskBefore(Mc_Task task, Mc_Task newTask) {
		newTask.setMcChain(this);
		ListIterator<Mc_Task> it = mcTasks.listIterator();
		while (it.hasNext()) {
			Mc_Task nextTask = it.next();
			if (nextTask == task) {
				it.previous();
				it.add(newTask);
				break;
			}
		}
	}

	public synchronized void cancel() {
		mcTasks.clear();
	}

	public synchronized Mc_Chain enqueueTask(Mc_Task task) {
		task.setMcChain(this);
		mcTasks.add(task);
		return this;
	}

	public synchronized Mc_Task getFirstTask() {
		return mcTasks.peek();
	}

	public LinkedList<Mc_Task> getTaskList() {
		return mcTasks;
	}

	/**
	 * Removes the first element that equals the task under its equals method, which may be a
	 * different instance.
	 */
	public synchronized void markTaskDone(Mc_Task mcTask) {
		mcTasks.remove(mcTask);
	}

	public synchronized void removeTask(Mc_Task task) {
		mcTasks.remove(task);
	}

	@Override
	public synchronized String toString() {
		StringBuilder result = new StringBuilder();
		for (Mc_Task mcTask : mcTasks) {
			if (mcTask != null) {
				result.append(" > ");
				result.append(mcTask.getClass().getSimpleName());
				long remaining = mcTask.nextExecutionTime - System.currentTimeMillis();
				if (remaining > 0) {
					result.append(" ");
					result.append(remaining / 1000);
				}
			} else {
				result.append(" > null");
			}
		}
		// Drops the leading separator: tasks A, due in 5.2 s, and B give " > A 5 > B", which
		// becomes "A 5 > B".
		result.delete(0, 3);
		if (result.length() == 0) {
			result.append("[empty]");
		}
		return result.toString();
	}

}
