/*
 * Tells the user that the tile database is corrupt and acts on their choice. The first run builds
 * a message, adds the technical cause when one was set, puts a three-option selection dialog ahead
 * of itself with itself as the result listener, and logs the warning. Once the dialog confirms
 * with an index, the next run logs the choice. It then queues either an immediate reinitialisation
 * or a database recreation after itself; any other index just ends the task.
 */
package eu.quaneno.tasks.tiles;

import eu.quaneno.R;
import eu.quaneno.core.UsageLogger;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.ReinitialiseTileProviderDb;
import eu.quaneno.tasks.ui.McUiSelect;

public class McTilesCorruptDb extends Mc_Task {
    /**
     * Index of the chosen dialog item: 0 and 1 each queue a reset task, while 2, the third item,
     * queues nothing.
     */
    private int selectedOption;
    private String technicalCause;

    private static final int NOTIFIED_USER_OPTION_RESET_NOW = 0;
    private static final int NOTIFIED_USER_OPTION_RESET_ON_EXIT = 1;

    @Override
    public Mc_Task confirm(int index) {
        selectedOption = index;

        return this.confirm();
    }

    @Override
    public void process() {
        if (!isConfirmed()) {
            // With no cause, the base text and the options text are joined by a single space; with
            // a cause, the extra-cause text and the cause sit between them, with a space on each
            // side.
            String message = getString(R.string.tiles_db_corrupt_message_base)
                    + ((technicalCause != null) ? " " + getString(R.string.tiles_db_corrupt_message_extra_cause) + technicalCause + " " : " ")
                    + getString(R.string.tiles_db_corrupt_message_options);

            insertBeforeSelfInChain(new McUiSelect()
                    .setTitle(getString(R.string.tiles_db_corrupt_title))
                    .setMessage(message)
                    .setItems(new String[]{
                            getString(R.string.tiles_db_corrupt_option_reset_now),
                            getString(R.string.tiles_db_corrupt_option_reset_next_exit),
                            getString(R.string.tiles_db_corrupt_option_do_not_reset)})
                    .setResultListener(this));

            UsageLogger.getInstance().logUsage("tiles", "Tiles db corrupt, displaying warning and options");
        } else {
            UsageLogger.getInstance().logUsage("tiles", "User selected option " + selectedOption);

            if (selectedOption == NOTIFIED_USER_OPTION_RESET_NOW) {
                addAfterSelfInChain(new ReinitialiseTileProviderDb());
            } else if (selectedOption == NOTIFIED_USER_OPTION_RESET_ON_EXIT) {
                addAfterSelfInChain(new McTilesRecreateDb());
            }

            done();
        }
    }

    public McTilesCorruptDb setTechnicalCause(String technicalCause) {
        this.technicalCause = technicalCause;

        return this;
    }
}
