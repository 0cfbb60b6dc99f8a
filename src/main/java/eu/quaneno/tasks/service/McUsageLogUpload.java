package eu.quaneno.tasks.service;

import eu.quaneno._CONFIG;
import eu.quaneno.core.UsageLogger;
import eu.quaneno.tasks.Mc_ApiTask;

import java.util.ArrayList;

/**
 * Repeats at the configured upload interval.
 * Will upload the current usage log entries in the database to the server, and then delete them if the server
 *  confirms.
 */

public class McUsageLogUpload extends Mc_ApiTask {
    private ArrayList<UsageLogger.Entry> usageLogEntries;
    private int lastRowId;

    public McUsageLogUpload() {
        setRepeatInterval(_CONFIG.USAGE_LOG_UPLOAD_INTERVAL);
    }

    public ArrayList<UsageLogger.Entry> getEntries() {
        return usageLogEntries;
    }

    public void onServerConfirmation() {
        if (UsageLogger.getInstance() != null)
            UsageLogger.getInstance().deleteEntriesBelow(lastRowId);
        resetExecutionTimeToInterval();
        markReady();
        runScheduler();
    }

    @Override
    public void process() {
        if (UsageLogger.getInstance() == null)
            setExecutionDelay(1000L);

        else {
            usageLogEntries = UsageLogger.getInstance().getEntries();
            if (usageLogEntries.size() > 0) {
                lastRowId = getApiClient().uploadUsageLog(this);
                usageLogEntries = null;
                markWaitingInput();
            } else
                resetExecutionTimeToInterval();
        }
    }
}
