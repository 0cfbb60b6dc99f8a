/*
 * Base class for queued work items that run one at a time inside a chain. The scheduler reads the
 * readiness flags and `nextExecutionTime`, then calls `process`. A subclass either calls `done` to
 * leave the chain, or marks itself waiting and later becomes ready again through `confirm`,
 * `reject`, `setText`, `markReady` or a timeout. Timeout handling uses the shared ticket number,
 * the timeout length and the grace flag to choose between a retry, a one-off grace delay and
 * finishing. Helpers insert follow-up tasks before or after this one in its chain.
 */
package eu.quaneno.tasks;

import eu.quaneno._CONFIG;
import eu.quaneno.coms.ApiClient;
import eu.quaneno.coms.ConnectivityWatchDog;
import eu.quaneno.core.QuaneNoApplication;
import eu.quaneno.core.UsageLogger;
import eu.quaneno.model.DataSet;
import eu.quaneno.model.DataSetDbAdapter;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.ui.McUiWarning;
import eu.quaneno.ui.FrontEndProxy;
import eu.quaneno.ui.MainActivity;
import eu.quaneno.ui.StatusMessage;

import java.util.Collection;

public abstract class Mc_Task {
	private int ticketNumber;
	private Mc_Chain mcChain;
	private long timeout;
	private int invocationCounter;
	private int invocationPeriodId;
	/**
	 * Defaults to 1; several chat tasks set 0 in their constructors.
	 */
	private int threadType = 1;
	private boolean ready = true;
	private boolean uiInputRequired = false;
	private boolean dataRequired = false;
	private boolean uiRequired = false;
	private boolean timeoutActive = false;
	private boolean gracePeriodGranted = false;
	private boolean shouldRepeatOnTimeout = true;
	private String text = null;
	private boolean confirmed = false;
	private boolean rejected = false;
	private boolean cancelled = false;
	private StatusMessage statusMessage;
	private Runnable callback;
	/**
	 * Both times start at construction, so a new task is due at once.
	 */
	protected long nextExecutionTime = System.currentTimeMillis();
	protected long previousExecutionTime = nextExecutionTime;
	protected long repeatInterval = 0;
	
	public abstract void process();
	
	private Mc_Task grantGracePeriodTimeout() {
		// The grace deadline is counted from the previous run, not from now, and `timeoutActive`
		// stays set so the scheduler still picks the task up.
		nextExecutionTime = previousExecutionTime + _CONFIG.API_TASKS_GRACE_PERIOD_ON_TIMEOUT;
		gracePeriodGranted = true;
		return this;
	}

	public Mc_Task activateTimeoutFromNow() {
		nextExecutionTime = System.currentTimeMillis() + timeout;
		// Each new activation allows one more grace period in `onTimeout`.
		gracePeriodGranted = false;
		timeoutActive = true;
		return this;
	}
	
	public void addAfterSelfInChain(Mc_Task... tasks) {
		// Walks the arguments from last to first. If `addTaskAfter` puts each task directly after
		// this one, they end up in argument order.
		for (int i = tasks.length - 1; i >= 0; i--) {
			mcChain.addTaskAfter(this, tasks[i]);
		}
	}
	
	public void cancel() {
		cancelled = true;
		mcChain.removeTask(this);
	}
	
	public void cancelChain() {
		mcChain.cancel();
	}
	
	public Mc_Task cancelSimilarTasksQueued() {
		Mc_Orchestrator.getInstance().cancelOtherTasksByExample(this);
		return this;
	}

	public Mc_Task clearConfirmationFlags() {
		confirmed = false;
		rejected = false;
		return this;
	}

	public Mc_Task confirm() {
		confirmed = true;
		markReady();
		return this;
	}

	/**
	 * Same effect as `confirm()`; `selection` is not stored.
	 */
	public Mc_Task confirm(int selection) {
		confirm();
		return this;
	}

	public DataSet dataSet() {
		return DataSet.getInstance();
	}
	
	public DataSetDbAdapter dataSetDbAdapter() {
		return DataSet.getInstance().getDataSetDbAdapter();
	}

	public Mc_Task deactivateTimeout() {
		timeoutActive = false;
		// Zero means "not scheduled": `isReadyOrTimeout` returns false until `markReady` or a
		// setter gives a time again.
		nextExecutionTime = 0;
		return this;
	}

	public boolean doesNotUseData() {
		return ! dataRequired;
	}

	public boolean doesNotUseUi() {
		return ! uiRequired;
	}
	
	public Mc_Task done() {
		if (callback != null) {
			// Off the main thread, the callback is handed to a follow-up task that carries it,
			// instead of running here.
			if (Utils.onMainThread()) {
				callback.run();
			} else {
				addAfterSelfInChain(
					new McEmptyOnMain().setCallback(callback)
				);
			}
		}
		mcChain.markTaskDone(this);
		return this;
	}

	/**
	 * Order: finish this task, then each task in `tasks`, then ask the orchestrator to schedule.
	 */
	public void done_all_schedule(Collection<Mc_Task> tasks) {
		done();
		markDoneToo(tasks);
		runScheduler();
	}
	
	@Override
	public boolean equals(Object obj) {
		// Compares only the concrete class, so any two instances of one subclass are equal unless
		// the subclass overrides this.
		return obj.getClass() == getClass();
	}
	
	public ApiClient getApiClient() {
		return ApiClient.getInstance();
	}
	
	public Runnable getCallback() {
		return callback;
	}
	
	public Mc_Chain getChain() {
		return mcChain;
	}

	public MainActivity getMainActivity() {
		return Mc_Orchestrator.getInstance().getMainActivity();
	}
	
	public long getNextExecutionTime() {
		return nextExecutionTime;
	}

	public long getRepeatInterval() {
		return repeatInterval;
	}

	public StatusMessage getStatusMessage() {
		return statusMessage;
	}

	public String getString(int resourceId) {
		return QuaneNoApplication.getInstance().getString(resourceId);
	}

	public String getString(int resourceId, Object... formatArgs) {
		return QuaneNoApplication.getInstance().getString(resourceId, formatArgs);
	}

	public String getText() {
		return text;
	}

	public int getThreadType() {
		return threadType;
	}
	
	public int getTicketNumber() {
		return ticketNumber;
	}

	public void insertBeforeSelfInChain(Mc_Task... tasks) {
		// Each task goes in front of this one. Taken in argument order, they run in that order,
		// followed by this task.
		for (Mc_Task mcTask : tasks) {
			mcChain.addTaskBefore(this, mcTask);
		}
	}

	public boolean isCancelled() {
		return cancelled;
	}
	
	public boolean isConfirmed() {
		return confirmed;
	}
	
	
	public boolean isMainActivityStarted() {
		return getMainActivity() != null;
	}

	
	/**
	 * Example: if calls 1 to 50 fall in the same 5000 ms window, they return true and call 51
	 * returns false. The first call in a new window resets the counter to 1.
	 */
	public boolean isNotInEndlessLoop() {
		// allows at most 50 invocations per 5 second period
		int currentPeriodId = (int) (System.currentTimeMillis() / 5000);
		
		if (currentPeriodId == invocationPeriodId) {
			return ++invocationCounter > 50 ? false : true;
		} else {
			invocationPeriodId = currentPeriodId;
			invocationCounter = 1;
			return true;
		}
	}
	
	public boolean isReady() {
		return ready;
	}
	
	public boolean isReadyOrTimeout() {
		if (ready || timeoutActive) {
			// Being ready is not enough: the time must be set (non-zero) and already reached.
			if (nextExecutionTime != 0 && nextExecutionTime <= System.currentTimeMillis()) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isRejected() {
		return rejected;
	}
	
	public boolean isToBeScheduled() {
		return ready || timeoutActive;
	}

	public boolean isUiInputRequired() {
		return uiInputRequired;
	}
	
	public Mc_Task lockUiInteraction() {
		Mc_Orchestrator.getInstance().lockUiInteraction();
		return this;
	}
	
	public void markDoneToo(Collection<Mc_Task> tasks) {
		for (Mc_Task task : tasks) {
			task.done();
		}
	}
	
	public Mc_Task markReady() {
		ready = true;
		uiInputRequired = false;
		// An existing future time is kept. Only a cleared time (zero) becomes "now".
		if (nextExecutionTime == 0) {
			nextExecutionTime = System.currentTimeMillis();
		}
		return this;
	}

	public Mc_Task markWaitingInput() {
		ready = false;
		return this;
	}
	
	public Mc_Task markWaitingUiInput() {
		ready = false;
		uiInputRequired = true;
		return this;
	}
	
	public Mc_Task obtainNewStatusMessage() {
		statusMessage = FrontEndProxy.getInstance().getNewStatusMessage();
		return this;
	}
	
	public Mc_Task obtainNewStatusMessage(String text, int maximum, int progress, long statusRotateInterval) {
		statusMessage = FrontEndProxy.getInstance().getNewStatusMessage(text, maximum, progress, statusRotateInterval);
		return this;
	}
	
	/**
	 * Cancels the whole chain by default.
	 */
	public void onError() {
		mcChain.cancel();
	}
	
	/**
	 * Can be repeated or ended, is task-specific behaviour.
	 */
	 public void onTimeout() {
		// A grace period needs three things: a ticket is pending, the signal level is below 2, and
		// no grace was granted since the last `activateTimeoutFromNow`.
		int networkLevel = ConnectivityWatchDog.getInstance().getSignalLevel();
		
		boolean willGrantGracePeriod =
				(
					ticketNumber != 0
					&& networkLevel < 2
					&& ! gracePeriodGranted
				);
		if (willGrantGracePeriod) {
			UsageLogger.getInstance().logUsage(
				"api",
				"Granting a grace period for task of type "+ getClass().getSimpleName() +
				" because network level is "+ networkLevel
			);
			grantGracePeriodTimeout();
		} else {
			if (gracePeriodGranted) {
				UsageLogger.getInstance().logUsage(
					"api",
					"Grace will not be prolonged for task of type "+ getClass().getSimpleName() +
					" (network is now at level "+ networkLevel +")"
				);
			}
			
			UsageLogger.getInstance().logUsage(
				"api", "Timeout of "+ timeout +" handled for task of type "+ getClass().getSimpleName() +" > retrying"
			);
			// A pending ticket is dropped from the `ApiClient` waiting list and zeroed, so a late
			// response no longer reaches this task.
			if (ticketNumber != 0) {
				ApiClient.getInstance().unregisterTaskFromWaitingTasksOnResponse(this);
				setTicketNumber(0);
				ApiClient.getInstance().onTimeoutExperiencedOnAnyTasks();
			}
			
			// With repeat enabled, the timeout is cleared and the task becomes ready and due now.
			// Otherwise it finishes through `done`.
			if (shouldRepeatOnTimeout) {
				timeoutActive = false;
				ready = true;
				resetExecutionTimeToNow();
			} else {
				done();
			}
		}
	}

	public void onUiGone() {
		if (usesUi()) {
			// A UI task whose UI went away runs again with neither confirmed nor rejected set.
			clearConfirmationFlags();
			markReady();
		}
	}
	
	public Mc_Task reject() {
		rejected = true;
		markReady();
		return this;
	}
	
	public Mc_Task removeStatusMessage() {
		if (statusMessage != null) {
			statusMessage.remove();
		}
		return this;
	}
	
	public Mc_Task replaceSimilarTasksQueued() {
		Mc_Orchestrator.getInstance().cancelOtherTasksByExample(this);
		return this;
	}
	
	public Mc_Task resetExecutionTimeToInterval() {
		// Example: previous run at 1000, interval 500. At now = 1200 the result is 1500; at now =
		// 2000 it is 2000, so the time is never in the past.
		nextExecutionTime = Math.max(previousExecutionTime + repeatInterval, System.currentTimeMillis());
		return this;
	}
	
	public Mc_Task resetExecutionTimeToNow() {
		nextExecutionTime = System.currentTimeMillis();
		return this;
	}

	public Mc_Task runScheduler() {
		Mc_Orchestrator.getInstance().scheduleNextTaskProcessing();
		return this;
	}
	
	public Mc_Task setCallback(Runnable callback) {
		this.callback = callback;
		return this;
	}

	public Mc_Task setDataRequired(boolean setting) {
		dataRequired = setting;
		return this;
	}

	public Mc_Task setExecutionDelay(long delay) {
		nextExecutionTime = System.currentTimeMillis() + delay;
		return this;
	}
	
	public Mc_Task setExecutionTime(long timestamp) {
		nextExecutionTime = timestamp;
		return this;
	}

	public Mc_Task setExecutionTimeWithAlarm(long timestamp) {
		nextExecutionTime = timestamp;
		// Only future times request a wake-up from the application. A time at or before now just
		// makes the task due.
		if (nextExecutionTime > System.currentTimeMillis()) {
			//ensure QuaneNo is started at the given time
			try {
				QuaneNoApplication.getInstance().scheduleStartAtLatest(timestamp);
			} catch (SecurityException e) {
				// If the wake-up cannot be scheduled, a warning task is queued to run after this
				// one.
				addAfterSelfInChain(
					new McUiWarning().setTitle("Scheduler not accessible")
						.setMessage("QuaneNo was unable to schedule automated wake-up. Be sure to have QuaneNo started at event start / end.")
				);
			}
		}
		return this;
	}
	
	public void setMcChain(Mc_Chain mcChain) {
		this.mcChain = mcChain;
	}
	
	public Mc_Task setPreviousExecutionTime(long previousExecutionTime) {
		this.previousExecutionTime = previousExecutionTime;
		return this;
	}

	public Mc_Task setRepeatIfTimeout(boolean repeat) {
		shouldRepeatOnTimeout = repeat;
		return this;
	}

	public Mc_Task setRepeatInterval(long interval) {
		repeatInterval = interval;
		return this;
	}
	
	
	public Mc_Task setStatusMessage(StatusMessage statusMessage) {
		this.statusMessage = statusMessage;
		return this;
	}
	
	/**
	 * Stores the text input and confirms the task.
	 */
	public Mc_Task setText(String text) {
		this.text = text;
		confirm();
		return this;
	}
	
	public Mc_Task setThreadType(int threadType) {
		this.threadType = threadType;
		return this;
	}

	public void setTicketNumber(int ticketNumber) {
		this.ticketNumber = ticketNumber;
	}
	
	public Mc_Task setTimeout(long timeoutDuration) {
		timeout = timeoutDuration;
		return this;
	}
	
	public Mc_Task setTimeoutIfNotSet(long timeoutDuration) {
		// Zero counts as "not set", so an explicit `setTimeout(0)` can still be overwritten here.
		if (timeout == 0) {
			timeout = timeoutDuration;
		}
		return this;
	}

	public Mc_Task setUiRequired(boolean setting) {
		uiRequired = setting;
		return this;
	}
	
	public Mc_Task unlockUiInteraction() {
		Mc_Orchestrator.getInstance().unlockUiInteraction();
		return this;
	}

	public boolean usesUi() {
		return uiRequired;
	}
}
