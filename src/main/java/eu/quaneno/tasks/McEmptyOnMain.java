/*
 * A task that only marks itself done, set to run on the UI thread.
 */
package eu.quaneno.tasks;

public class McEmptyOnMain extends Mc_Task {

	public McEmptyOnMain() {
		setThreadType(0);
	}

	@Override
	public void process() {
		done();
	}

}
