/*
 * Deletes all stored map tiles after the user agrees. The first run puts a confirmation dialog
 * ahead of itself in the chain, with itself as the listener. A later run ends quietly on
 * rejection, or on confirmation queues a database recreation after itself and ends.
 */
package eu.quaneno.tasks.tiles;

import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.ui.McUiConfirm;

public class McTilesClearDb extends Mc_Task {
    @Override
    public void process() {
        if (!isConfirmed() && !isRejected()) {
            insertBeforeSelfInChain(new McUiConfirm()
                    .setTitle("Delete all map tiles?")
                    .setMessage("All downloaded map tiles will be deleted. You will be able to download map tiles again but this might take some time and data usage.")
                    .setConfirmListener(this));
            return;
        } else if (isRejected()) {
            done();
            return;
        }
        //can I delete the database while tasks using it are in progress?
        addAfterSelfInChain(new McTilesRecreateDb());
        done();
    }
}
