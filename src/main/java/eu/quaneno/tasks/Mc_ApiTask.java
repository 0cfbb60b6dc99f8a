/*
 * Abstract task base whose constructor marks every subclass as requiring data.
 */
package eu.quaneno.tasks;

public abstract class Mc_ApiTask extends Mc_Task {

	public Mc_ApiTask() {
		setDataRequired(true);
	}

}
