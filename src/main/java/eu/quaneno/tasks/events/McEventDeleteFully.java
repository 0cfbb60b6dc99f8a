/*
 * Calls deleteFully on one event. McEventDelete chains this task once the server confirms the
 * deletion. The setter rejects null and process checks again.
 */
package eu.quaneno.tasks.events;

import eu.quaneno.model.Event;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;

public class McEventDeleteFully
      extends Mc_Task {

  private Event event;

  @Override
  public void process() {
    Utils.checkNonNull(event, "Need to call setEvent before enqueueing task");
    event.deleteFully();
    done();
  }

  public McEventDeleteFully setEvent( Event event )
  {
    Utils.checkNonNull( event, "Event cannot be null" );
    this.event = event;
    return this;
  }
}
