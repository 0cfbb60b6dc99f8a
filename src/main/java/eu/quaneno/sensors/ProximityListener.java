/*
 * Forwards proximity sensor readings to a consumer as close or far events, listening only while
 * the display-on-proximity user setting is on. The constructor subscribes to user settings and
 * starts the listener only when the device reports the proximity feature. After that,
 * onUserSettingsChanged starts or stops the listener as the setting flips, and close stops it and
 * unsubscribes.
 */
package eu.quaneno.sensors;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import eu.quaneno.core.UserSettings;
import eu.quaneno.core.UserSettingsObserver;

public class ProximityListener implements UserSettingsObserver, SensorEventListener {

	private final ProximityConsumer proximityConsumer;

	private final SensorManager sensorManager;

	private final Sensor proximitySensor;

	public ProximityListener(Context context, ProximityConsumer proximityConsumer) {
		this.proximityConsumer = proximityConsumer;
		PackageManager packageManager = context.getPackageManager();
		if (packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY)) {
			sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			// Requests the wake-up variant of the proximity sensor; this can be null even when the
			// feature exists, which hasSensor reports.
			proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY, true);
			UserSettings.getInstance().subscribe(this);
			if (UserSettings.getInstance().getDisplayOnProximity()) {
				startListener();
			}
		} else {
			// Both stay null without the feature, and close checks this before touching the sensor
			// manager.
			sensorManager = null;
			proximitySensor = null;
		}
	}

	private void startListener() {
		sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	private void stopListener() {
		sensorManager.unregisterListener(this, proximitySensor);
	}

	/**
	 * Unsubscribes only when the feature is present, mirroring the constructor, which subscribes
	 * only then; stopping a missing sensor does nothing.
	 */
	public void close() {
		if (sensorManager != null) {
			stopListener();
			if (UserSettings.getInstance() != null) {
				UserSettings.getInstance().unsubscribe(this);
			}
		}
	}

	public boolean hasSensor() {
		return proximitySensor != null;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
			// Any reading below the maximum range counts as close: with a range of 5, a reading of
			// 0 is close and 5 is far.
			if (Math.abs(event.values[0]) < event.sensor.getMaximumRange()) {
				proximityConsumer.onProximityClose();
			} else {
				proximityConsumer.onProximityFar();
			}
		}
	}

	@Override
	public void onUserSettingsChanged(int setting) {
		// 11: the "display on proximity" setting
		if (setting == 11) {
			if (UserSettings.getInstance().getDisplayOnProximity()) {
				startListener();
			} else {
				stopListener();
			}
		}
	}

}
