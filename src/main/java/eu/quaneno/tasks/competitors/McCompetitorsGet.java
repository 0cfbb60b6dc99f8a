package eu.quaneno.tasks.competitors;

import eu.quaneno.core.UserSettings;
import eu.quaneno.core.UserSettingsObserver;
import eu.quaneno.model.Competitor;
import eu.quaneno.model.Event;
import eu.quaneno.tasks.Mc_ApiTask;
import eu.quaneno.ui.FrontEndProxy;
import eu.quaneno.ui.FrontendObserver;

import java.util.List;

/**
 * Repeating request for the competitors of the watched event. Its pace follows the sync interval
 * setting and whether the frontend is visible.
 */
public class McCompetitorsGet extends Mc_ApiTask implements UserSettingsObserver, FrontendObserver {

    private Event event;
    private boolean displayOthers;
    private long repeatIntervalIfScreenOff;

    public McCompetitorsGet() {
        super();

        // These subscriptions keep the repeat interval and the cached displayOthers flag in step
        // with settings and visibility changes.
        UserSettings.getInstance().subscribe(this);
        FrontEndProxy.getInstance().subscribe(this);

        // The setting is multiplied by 1000 to get milliseconds.
        setRepeatInterval(
                UserSettings.getInstance().getSyncInterval() * 1000L
        );

        // Initialise cached setting

        displayOthers = UserSettings.getInstance().getDisplayOthers();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj.getClass() != getClass()) return false;

        // Tasks should be equal if the same event is being watched
        return ((McCompetitorsGet) obj).getEvent() == getEvent();
    }

    public boolean getDisplayOthers(){
        return displayOthers;
    }

    public Event getEvent() {
        return event;
    }

    @Override
    public void onHidden() {
        // Only a ready task is rescheduled. A task still waiting for a reply keeps its timing.
        if (isReady()) {
            resetExecutionTimeToInterval();
            runScheduler();
        }
    }

    @Override
    public void onShown() {
        if (isReady()) {
            resetExecutionTimeToInterval();
            runScheduler();
        }
    }

    public void onTrackInProgressPointsUploaded() {
        if (FrontEndProxy.getInstance().isFrontendVisible()) {
            // A track point has been sent, so by doing a get request we expect
            // to update the competitor's position.
            setExecutionDelay(2000L);
            runScheduler();
        }
    }

    /**
     * A track point is being uploaded so we don't want another
     * request sent to the server until that is complete.
     * Increase the delay if it is falling into the current window.
     */
    public void onTrackInProgressPointsUploading() {
        // A run due within the next 15000 ms is moved to a 15000 ms delay. A run already due later
        // is left as it is.
        if (nextExecutionTime < System.currentTimeMillis() + 15000L) {
            setExecutionDelay(15000L);
        }
    }

    @Override
    public void onUserSettingsChanged(int changedSettingKey) {
        // Key 4 reloads the interval and key 14 the displayOthers flag. Both make the task due
        // immediately.
        if (changedSettingKey == 4) {
            setRepeatInterval(UserSettings.getInstance().getSyncInterval() * 1000L);
            resetExecutionTimeToNow();
            runScheduler();
        } else if (changedSettingKey == 14) {
            displayOthers = UserSettings.getInstance().getDisplayOthers();
            resetExecutionTimeToNow();
            runScheduler();
        }
    }

    @Override
    public void process() {
        // Marked before the request: the answer can come back before the request call returns.
        markWaitingInput();
        dataSet().notifyMcChatMessagesGetGettingCompetitors();
        getApiClient().requestCompetitors(this);
    }

    /**
     * Counts from the previous run, not from now. After unsetPreviousExecutionTime the result is
     * just the interval, which lies in the past, so the task is due at once.
     */
    public McCompetitorsGet resetExecutionTimeToInterval() {
        if (FrontEndProxy.getInstance().isFrontendVisible()) {
            nextExecutionTime = previousExecutionTime + repeatInterval;
        } else {
            // We don't want constant updates when front end not visible
            nextExecutionTime = previousExecutionTime + repeatIntervalIfScreenOff;
        }
        return this;
    }

    public void setCompetitors(List<Competitor> competitors) {
        // The processing task is queued ahead of this one, so the list is handled before this task
        // repeats.
        insertBeforeSelfInChain(new McCompetitorsProcessListReceived()
                .setCompetitors(competitors)
        );
        dataSet().notifyMcChatMessagesGetCompetitorsObtained();
        resetExecutionTimeToInterval();
        markReady();
        runScheduler();
    }

    public McCompetitorsGet setEvent(Event event) {
        this.event = event;
        return this;
    }

    public McCompetitorsGet setRepeatInterval(long intervalMs) {
        repeatInterval = intervalMs;
        // Six times the interval while the screen is off
        repeatIntervalIfScreenOff = intervalMs * 6L;
        return this;
    }

    public McCompetitorsGet unsetPreviousExecutionTime() {
        previousExecutionTime = 0L;
        return this;
    }
}
