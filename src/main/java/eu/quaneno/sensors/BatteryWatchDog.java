/*
 * Tracks battery level and charge state from battery-changed broadcasts and derives a drain rate
 * and a remaining time from them. processIntent updates the level and, whenever the device stops
 * charging, resets the baseline level and time that getConsumptionOverallValue and
 * getRemainingTime measure from. initialise must run first: it creates the main-thread handler,
 * registers for broadcasts and reads the current battery intent. Separately, getValues samples
 * BatteryManager current and charge properties and posts message 0 to itself with a one-second
 * delay, so each run schedules the next.
 */
package eu.quaneno.sensors;

import handler.MessageDispatcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import eu.quaneno.core.QuaneNoApplication;
import eu.quaneno.plus.Utils;

public class BatteryWatchDog extends BroadcastReceiver {

	private static BatteryWatchDog instance;

	BatteryManager batteryManager;

	/**
	 * True while the status is charging or full; a change from true to false resets the baseline.
	 */
	private boolean charging;

	private Handler mainHandler;

	private final Handler.Callback handlerCallback = new MessageDispatcher(this, 1);

	private int initialBatteryLevel;

	private long initialTime;

	private float currentAverageSoftware;

	private int currentNow;

	private int currentAverage;

	private int remainingBatteryCapacity;

	private float consumptionEstimate;

	private int currentBatteryLevel;

	public static BatteryWatchDog getInstance() {
		if (instance == null) {
			instance = new BatteryWatchDog();
		}
		return instance;
	};

	/**
	 * Static entry point that forwards a handler message to processMessage.
	 */
	public static boolean dispatchMessage(BatteryWatchDog watchDog, Message msg) {
		return watchDog.processMessage(msg);
	}

	private void getValues() {
		currentNow = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
		currentAverage = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE);
		remainingBatteryCapacity = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
		// Exponential moving average with weight 1/300 per sample: starting from 0 with currentNow
		// at 300, it becomes (300 + 299 * 0) / 300 = 1.
		currentAverageSoftware = (currentNow + 299 * currentAverageSoftware) / 300;
		consumptionEstimate = currentAverageSoftware
				/ remainingBatteryCapacity
				/ batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
		mainHandler.sendEmptyMessageDelayed(0, 1000);
	}

	private boolean processMessage(Message msg) {
		switch (msg.what) {
		case 0:
			getValues();
			break;

		default:
			throw new IllegalStateException("Unexpected value: " + msg.what);
		}
		// Returns false, so the message is not reported as consumed by this callback.
		return false;
	}

	private void processIntent(Intent intent) {
		if (intent != null) {
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
					|| status == BatteryManager.BATTERY_STATUS_FULL;
			// Converts level and scale to a percentage: level 45 of scale 50 gives 90.
			currentBatteryLevel =
					(int) (100 * intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / (float) intent.getIntExtra(
							BatteryManager.EXTRA_SCALE, -1));
			// Only the charging-to-discharging transition sets the baseline; while discharging,
			// the baseline stays where it is.
			if (charging && !isCharging) {
				initialBatteryLevel = currentBatteryLevel;
				initialTime = System.currentTimeMillis();
				charging = false;
			} else if (isCharging) {
				charging = true;
			}
		}
	}

	public String getConsumptionOverall() {
		return charging ? "charging" : Utils.valueOf2D(getConsumptionOverallValue());
	}

	public float getConsumptionOverallValue() {
		long currentTime = System.currentTimeMillis();
		// Equal times would divide by zero, so 0 is returned in that case.
		if (initialTime != currentTime) {
			// Gives percentage points lost per hour: going from 80 to 60 over 7,200,000 ms gives
			// 20 * 3,600,000 / 7,200,000 = 10.
			return (initialBatteryLevel - currentBatteryLevel) * 60 * 60 * 1000f / (currentTime - initialTime);
		}
		return 0;
	}

	public String getLevel() {
		return currentBatteryLevel + "%";
	}

	public String getRemainingTime() {
		long currentTime = System.currentTimeMillis();
		// There is no estimate when the level has not dropped since the baseline or when no time
		// has passed.
		if (currentBatteryLevel >= initialBatteryLevel || currentTime <= initialTime) {
			return "?";
		}
		// Extrapolates the observed drain linearly: 20 points lost in 2 hours with 60 left gives
		// 60 * 2 h / 20 = 6 hours, passed on in milliseconds.
		return Utils.formatDurationHours((long) ((float) currentBatteryLevel * (currentTime - initialTime)
				/ (initialBatteryLevel - currentBatteryLevel)));
	}

	public void initialise() {
		mainHandler = new Handler(Looper.getMainLooper(), handlerCallback);
		IntentFilter ifilter = new IntentFilter();
		ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		ifilter.addAction(Intent.ACTION_POWER_CONNECTED);
		ifilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		// Power connect and disconnect actions are registered too, but onReceive acts only on
		// battery changes.
		QuaneNoApplication.getInstance().registerReceiver(this, ifilter);
		IntentFilter battfilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// A null receiver returns the current sticky battery intent without registering anything,
		// which gives an immediate reading.
		Intent intent = QuaneNoApplication.getInstance().registerReceiver(null, battfilter);
		// Setting charging to true first makes processIntent treat a discharging start as a
		// transition, so the baseline is taken right away.
		charging = true;
		processIntent(intent);
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action != null && Intent.ACTION_BATTERY_CHANGED.equals(action)) {
			processIntent(intent);
		}
	}

}
