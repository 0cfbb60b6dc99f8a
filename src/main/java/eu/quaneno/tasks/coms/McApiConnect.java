/*
 * Asks the shared ApiClient to ensure a connection, then finishes straight away.
 */
package eu.quaneno.tasks.coms;

import eu.quaneno.coms.ApiClient;
import eu.quaneno.tasks.Mc_ApiTask;

public class McApiConnect extends Mc_ApiTask {
    @Override
    public void process() {


        ApiClient.getInstance().ensureConnected();

        done();
    }
}
