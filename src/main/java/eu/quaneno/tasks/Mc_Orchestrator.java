/*
 * A singleton scheduler that keeps a deque of task chains and runs each chain's head task on one
 * of three loopers, the main UI looper or one of two HandlerThreads, chosen by the task's thread
 * type. scheduleNextTaskProcessing finds, for each looper, the earliest next execution time among
 * eligible head tasks and posts message 1 with that delay. The handler then calls processTask on
 * that looper, which runs at most one matching task and reschedules. Eligibility depends on data
 * connectivity and on an attached, unlocked UI. The static enqueue helpers use instance directly,
 * so getInstance must be called first.
 */
package eu.quaneno.tasks;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import eu.quaneno.coms.ApiClient;
import eu.quaneno.coms.ApiClientStatusObserver;
import eu.quaneno.coms.ConnectivityWatchDog;
import eu.quaneno.core.QuaneNoApplication;
import eu.quaneno.core.UsageLogger;
import eu.quaneno.ui.MainActivity;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedDeque;

public class Mc_Orchestrator implements ApiClientStatusObserver {

	private static Mc_Orchestrator instance;

	/**
	 * Holds the orchestrator weakly so queued messages do not keep it alive; only message 1
	 * triggers processing, on this handler's own looper.
	 */
	public static class McOrchestratorHandler extends Handler {

		private final WeakReference<Mc_Orchestrator> mcOrchestratorWeakReference;

		public McOrchestratorHandler(Mc_Orchestrator mcOrchestrator, Looper looper) {
			super(looper);
			mcOrchestratorWeakReference = new WeakReference<>(mcOrchestrator);
		}

		@Override
		public void handleMessage(Message msg) {
			Mc_Orchestrator mcOrchestrator = mcOrchestratorWeakReference.get();
			if (mcOrchestrator != null) {
				switch (msg.what) {
				case 1:
					Mc_Orchestrator.runTaskProcessing(mcOrchestrator);
					break;
				}
			}
		}

	};

	private MainActivity mainActivity;

	private boolean uiInUse;

	/**
	 * A concurrent deque, because chains are added from any thread and iterated on all three
	 * loopers.
	 */
	private final ConcurrentLinkedDeque<Mc_Chain> chainList;

	private HandlerThread dataSetThread;

	private Looper dataSetLooper;

	private McOrchestratorHandler dataSetHandler;

	private HandlerThread bgThread;

	private Looper bgLooper;

	private McOrchestratorHandler bgHandler;

	private final Looper uiLooper;

	private McOrchestratorHandler uiHandler;

	/**
	 * Set while processTask runs so that enqueueTaskChain skips scheduling, since processTask
	 * reschedules when it finishes.
	 */
	private volatile boolean taskInProgress = false;

	@SuppressLint("NewApi")
	private Mc_Orchestrator() {
		dataSetThread = new HandlerThread("DataSetThread");
		dataSetThread.start();
		dataSetLooper = dataSetThread.getLooper();
		dataSetHandler = new McOrchestratorHandler(this, dataSetLooper);
		bgThread = new HandlerThread("BgThread");
		bgThread.start();
		bgLooper = bgThread.getLooper();
		bgHandler = new McOrchestratorHandler(this, bgLooper);
		uiLooper = Looper.getMainLooper();
		uiHandler = new McOrchestratorHandler(this, uiLooper);
		chainList = new ConcurrentLinkedDeque<>();
		ApiClient.getInstance().subscribe(this);
	}

	public static void runTaskProcessing(Mc_Orchestrator mcOrchestrator) {
		mcOrchestrator.processTask();
	}

	/**
	 * Wraps the tasks in a new chain in argument order, so the first argument runs first.
	 */
	public static void enqueue(Mc_Task... mcTasks) {
		Mc_Chain chain = new Mc_Chain();
		for (Mc_Task task : mcTasks) {
			chain.enqueueTask(task);
		}
		instance.enqueueTaskChain(chain);
	}

	/**
	 * Cancels queued tasks equal to this one but not the same instance, then enqueues it as its
	 * own chain.
	 */
	public static void enqueueByReplacing(Mc_Task task) {
		instance.cancelOtherTasksByExample(task);
		enqueue(task);
	}

	public static void enqueueIfNotQueued(Mc_Task oneDistinctTask) {
		// The check ignores the task instance itself, so only another, equal task already queued
		// prevents enqueueing.
		if (instance.findOtherTasksByExample(oneDistinctTask).isEmpty()) {
			enqueue(oneDistinctTask);
		}
	}

	public static Mc_Orchestrator getInstance() {
		if (instance == null) {
			instance = new Mc_Orchestrator();
		}
		return instance;
	}

	private boolean isUiAvailable() {
		// The UI counts as available only when an activity is attached and interaction is not
		// locked.
		return !uiInUse && mainActivity != null;
	}

	private void launchTask(Mc_Task mcTask) {
		// A task caught in an endless loop is not run; its whole chain is cleared instead, and the
		// next scheduling pass drops the empty chain.
		if (mcTask.isNotInEndlessLoop()) {
			if (mcTask.isReady()) {
				mcTask.process();
			} else {
				// processTask admits tasks that are either ready or timed out, so a task that is
				// not ready gets onTimeout instead of process.
				mcTask.onTimeout();
			}
			// The execution time is recorded after process and after onTimeout alike.
			mcTask.setPreviousExecutionTime(System.currentTimeMillis());
		} else {
			UsageLogger.getInstance().logError(
					"McTask of type " + mcTask.getClass().getSimpleName()
							+ " is in endless loop. Cancelling the whole chain: " + mcTask.getChain().toString());
			mcTask.getChain().cancel();
		}
	}

	@SuppressLint("NewApi")
	private void processTask() {
		taskInProgress = true;
		boolean isNetwork = ConnectivityWatchDog.getInstance().isDataConnectionAvailable();
		boolean isUi = isUiAvailable();
		Mc_Task taskFound = null;
		// Only chain heads are checked, in deque order, and only those whose thread type matches
		// the looper this call runs on, so chains on other loopers are left to their own handlers.
		for (Mc_Chain currentChain : chainList) {
			Mc_Task firstTaskInChain = currentChain.getFirstTask();
			if (firstTaskInChain != null
					&& firstTaskInChain.getThreadType() == onThreadType()
					&& firstTaskInChain.isToBeScheduled()
					&& firstTaskInChain.isReadyOrTimeout()
					&& (firstTaskInChain.doesNotUseData() || isNetwork)
					&& (firstTaskInChain.doesNotUseUi() || isUi)) {
				taskFound = firstTaskInChain;
				break;
			}
		}
		if (taskFound != null) {
			launchTask(taskFound);
		}
		// Reschedules after the task has run so its new state decides the next delay. The flag is
		// cleared first, so a chain enqueued from now on schedules itself.
		taskInProgress = false;
		scheduleNextTaskProcessing();
	}

	@SuppressLint("NewApi")
	private void resetTasksWaitingOnUiInput() {
		for (Mc_Chain currentChain : chainList) {
			Mc_Task firstTaskInChain = currentChain.getFirstTask();
			// When the UI returns, heads waiting for UI input are marked ready so they can be
			// scheduled again.
			if (firstTaskInChain != null && firstTaskInChain.isUiInputRequired()) {
				firstTaskInChain.markReady();
			}
		}
	}

	public <T extends Mc_Task> void cancelOtherTasksByExample(T sampleTask) {
		Collection<T> otherTasks = findOtherTasksByExample(sampleTask);
		for (Mc_Task task : otherTasks) {
			task.cancel();
		}
	}

	public void close() {
		ApiClient.getInstance().unsubscribe(this);
		// Clearing the singleton lets a later getInstance build fresh threads; pending messages
		// are removed before the threads quit.
		instance = null;
		if (dataSetHandler != null) {
			dataSetHandler.removeCallbacksAndMessages(null);
			dataSetHandler = null;
		}
		dataSetLooper = null;
		dataSetThread.quit();
		dataSetThread = null;
		if (bgHandler != null) {
			bgHandler.removeCallbacksAndMessages(null);
			bgHandler = null;
		}
		bgLooper = null;
		bgThread.quit();
		bgThread = null;
		uiHandler.removeCallbacksAndMessages(null);
		uiHandler = null;
	}

	public void enqueueTaskChain(Mc_Chain chain) {
		// The new chain goes to the tail, so it is checked after older chains.
		chainList.add(chain);
		if (!taskInProgress) {
			scheduleNextTaskProcessing();
		}
	}

	public <T extends Mc_Task> Collection<T> findOtherTasksByExample(T oneDistinctTask) {
		Collection<T> tasks = new LinkedList<>();
		for (Mc_Chain chain : chainList) {
			// Locks each chain because getTaskList returns its live list and the chain's own
			// methods lock on it.
			synchronized (chain) {
				for (Mc_Task t : chain.getTaskList()) {
					// Matches by equals but skips the sample instance itself.
					if (t.equals(oneDistinctTask) && t != oneDistinctTask) {
						@SuppressWarnings("unchecked")
						T found = (T) t;
						tasks.add(found);
					}
				}
			}
		}
		return tasks;
	}

	public Looper getBgLooper() {
		return bgLooper;
	}

	public Handler getDataSetHandler() {
		return dataSetHandler;
	}

	public Looper getDataSetLooper() {
		return dataSetLooper;
	}

	public MainActivity getMainActivity() {
		return mainActivity;
	}

	public void lockUiInteraction() {
		uiInUse = true;
	}

	@Override
	public void onApiStatusChanged(int status) {
		// Only status 1 triggers a scheduling pass; other values are ignored.
		if (status == 1) {
			scheduleNextTaskProcessing();
		}
	}

	// 0: UI thread, 1: data set thread, 2: background thread, -1: any other thread
	public int onThreadType() {
		// Compares loopers by identity; processTask uses the result to select only tasks meant for
		// the current looper.
		Looper currentLooper = Looper.myLooper();
		if (currentLooper == dataSetLooper) {
			return 1;
		} else if (currentLooper == uiLooper) {
			return 0;
		} else if (currentLooper == bgLooper) {
			return 2;
		}
		return -1;
	}

	public void onUiActive() {
		// Steps run in order: attach the activity, mark UI-waiting heads ready, then unlock, which
		// reschedules so those heads are considered.
		mainActivity = QuaneNoApplication.getInstance().getMainActivity();
		resetTasksWaitingOnUiInput();
		unlockUiInteraction();
	}

	public void onUiGone() {
		// Without an activity, UI-dependent tasks stop being eligible; only chain heads are told
		// the UI is gone.
		mainActivity = null;
		for (Mc_Chain currentChain : chainList) {
			Mc_Task firstTaskInChain = currentChain.getFirstTask();
			if (firstTaskInChain != null) {
				firstTaskInChain.onUiGone();
			}
		}
	}

	@SuppressLint("NewApi")
	public void scheduleNextTaskProcessing() {
		// For example, UI heads due at now+3000 ms and now+500 ms lead to one UI message in 500
		// ms, and a time already past is clamped to 0.
		if (!chainList.isEmpty()) {
			boolean isNetwork = ConnectivityWatchDog.getInstance().isDataConnectionAvailable();
			boolean isUi = isUiAvailable();
			long nextBackgroundTime = Long.MAX_VALUE, nextDataSetTime = Long.MAX_VALUE, nextUiTime = Long.MAX_VALUE;
			Iterator<Mc_Chain> chainIterator = chainList.iterator();
			while (chainIterator.hasNext()) {
				Mc_Task taskInChain = chainIterator.next().getFirstTask();
				if (taskInChain != null) {
					if (taskInChain.isToBeScheduled()
							&& (taskInChain.doesNotUseData() || isNetwork)
							&& (taskInChain.doesNotUseUi() || isUi)) {
						switch (taskInChain.getThreadType()) {
						// Heads whose thread type is not 0, 1 or 2 set no time and are never
						// triggered from here.
						case 0:
							nextUiTime = Math.min(nextUiTime, taskInChain.getNextExecutionTime());
							break;
						case 1:
							nextDataSetTime = Math.min(nextDataSetTime, taskInChain.getNextExecutionTime());
							break;
						case 2:
							nextBackgroundTime = Math.min(nextBackgroundTime, taskInChain.getNextExecutionTime());
							break;
						}
					}
				} else {
					// An empty chain leaves the deque only here, when its head is found to be
					// null.
					chainIterator.remove();
				}
			}
			if (dataSetHandler != null && nextDataSetTime < Long.MAX_VALUE) {
				long dataSetTimeToGo = nextDataSetTime - System.currentTimeMillis();
				// Removing the pending message first keeps a single trigger per looper, set to the
				// newest time.
				dataSetHandler.removeMessages(1);
				dataSetHandler.sendEmptyMessageDelayed(1, Math.max(0, dataSetTimeToGo));
			}
			if (uiHandler != null && nextUiTime < Long.MAX_VALUE) {
				long uiTimeToGo = nextUiTime - System.currentTimeMillis();
				uiHandler.removeMessages(1);
				uiHandler.sendEmptyMessageDelayed(1, Math.max(0, uiTimeToGo));
			}
			// The handlers are null after close.
			if (bgHandler != null && nextBackgroundTime < Long.MAX_VALUE) {
				long bgTimeToGo = nextBackgroundTime - System.currentTimeMillis();
				bgHandler.removeMessages(1);
				bgHandler.sendEmptyMessageDelayed(1, Math.max(0, bgTimeToGo));
			}
		}
	}

	public void unlockUiInteraction() {
		// Rescheduling is needed because unlocking can make UI-dependent tasks eligible, while
		// lockUiInteraction does not reschedule.
		uiInUse = false;
		scheduleNextTaskProcessing();
	}

}
