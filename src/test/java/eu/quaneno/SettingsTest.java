/*
 * Robolectric tests that drive MainActivity end to end through a Host, checking settings, screen
 * timeout, volume keys, start-up prompts, the widget pager and how settings observers behave. Each
 * test first assigns a new Host to the shared field, and only then launches it or changes
 * settings; tearDown stops that host after every test. launch waits until the test server has
 * recorded a device before the test acts. Tests then work on views, key events, sensor events or
 * permission results, let the loopers run with run or runUntil, and assert on the UserSettings and
 * ApiClient singletons, window attributes and dialogs. These singletons outlive a single activity,
 * so each test sets the settings it relies on itself.
 */
package eu.quaneno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import eu.quaneno.coms.ApiClient;
import eu.quaneno.core.UserSettings;
import eu.quaneno.model.DataSet;
import eu.quaneno.ui.pages.ConfigPage;

/**
 * The fixed 400 by 800 dp portrait screen gives the views real sizes, which tap and the dashboard
 * touch rely on to land on a control.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-port-xhdpi")
public class SettingsTest {
    /**
     * Each test sets this to a new Host in its first line, so tearDown always has a host to stop.
     */
    private Host host;

    @After
    public void tearDown() throws Exception {
        // Stopping here frees what the Host started, even when the test failed partway.
        host.stop();
    }

    /** Launches the app and waits until it has identified itself to this test's server. */
    private void launch() {
        host.launch();
        // The app must have identified itself to the server before any test reads connection
        // state, and this can take a while at start, hence the long limit of 30000 ms.
        host.runUntil(() -> !host.server.devices().isEmpty(), 30000);
    }

    private void click(int id) {
        host.activity.findViewById(id).performClick();
        // Running the loopers for 200 ms lets work posted by the click handler happen before the
        // caller asserts.
        host.run(200);
    }

    /** A tap on the bar at this share of its width, as a finger would give it. */
    private void tap(SeekBar bar, float share) {
        long t = SystemClock.uptimeMillis();
        // The point is the given share of the width at half the height, so share 1f hits the right
        // end and 0f the left end of the track.
        float x = bar.getWidth() * share, y = bar.getHeight() / 2f;
        bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down at the same point, so the bar takes it as a tap
        // and not a drag.
        bar.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private ConfigPage openConfigPage() {
        // The settings button only exists, with a listener, once the left pager button has moved
        // to the page that holds it, so the wait checks both.
        click(R.id.button_fragment_left);
        host.runUntil(() -> host.activity.findViewById(R.id.button_config_settings) != null
                && host.activity.findViewById(R.id.button_config_settings).hasOnClickListeners(), 5000);
        click(R.id.button_config_settings);
        // The page is swapped in by a fragment transaction, so the wait polls the fragment in
        // R.id.main; the extra 300 ms lets its views be bound before the caller finds them.
        host.runUntil(() -> host.activity.getSupportFragmentManager().findFragmentById(R.id.main) instanceof ConfigPage, 5000);
        host.run(300);
        return (ConfigPage) host.activity.getSupportFragmentManager().findFragmentById(R.id.main);
    }

    /** The settings page saves what the user picks and the server connection follows "offline". */
    @Test
    public void configPageSavesSettingsAndOfflineReachesTheConnection() throws Exception {
        host = new Host();
        launch();
        openConfigPage();
        UserSettings settings = UserSettings.getInstance();

        SeekBar minDistance = host.activity.findViewById(R.id.seekMinDistanceId);
        // Tapping at the right end picks each bar's largest value and at the left end its
        // smallest, which is why the assertions expect 100, 7200 and 3600 from the right-end taps
        // and 15 from the left-end one.
        tap(minDistance, 1f);
        tap(host.activity.findViewById(R.id.seekGpsIntervalId), 1f);
        tap(host.activity.findViewById(R.id.seekSyncIntervalId), 0f);
        tap(host.activity.findViewById(R.id.seekKeepDisplayOnId), 1f);
        host.run(200);
        assertEquals(100, settings.getMinDistance());
        assertEquals(7200, settings.getGpsInterval());
        assertEquals(15, settings.getSyncInterval());
        assertEquals(3600, settings.getKeepDisplayOn());

        // Each checkbox starts unchecked here, so one click each must turn the matching setting
        // true.
        click(R.id.checkDisplayOnProximityId);
        click(R.id.checkSimulateCallId);
        click(R.id.checkDimInsteadOfOffId);
        click(R.id.checkDisplayOthersId);
        assertTrue(settings.getDisplayOnProximity());
        assertTrue(settings.getSimulateCall());
        assertTrue(settings.getDimInsteadOfOff());
        assertTrue(settings.getDisplayOthers());

        int connections = host.server.devices().size();
        click(R.id.checkOfflineId);
        assertTrue(settings.isOffline());
        // After 2500 ms with offline on, the client must have dropped to idle; turning it off
        // again must bring it back to connected within 10000 ms.
        host.run(2500);
        assertEquals("idle", ApiClient.getInstance().getConnectionStatusFriendlyName());
        click(R.id.checkOfflineId);
        assertFalse(settings.isOffline());
        host.runUntil(() -> "connected".equals(ApiClient.getInstance().getConnectionStatusFriendlyName()), 10000);
    }

    private Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private AlertDialog waitDialog() {
        // Only a dialog that is both an AlertDialog and showing counts, so a dialog that was
        // already dismissed cannot satisfy the wait.
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 5000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        // AlertDialog shows its message text in the view with the platform id
        // android.R.id.message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void dismiss(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(200);
    }

    private boolean touch() {
        long t = SystemClock.uptimeMillis();
        // Only the down event's result is returned; the up at the same point 20 ms later ends the
        // gesture.
        boolean consumed = host.activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        host.activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 10, 0));
        return consumed;
    }

    private boolean keepScreenOn() {
        // The keep-screen-on state is read from the window flags, so it tracks what the activity
        // sets on its window and not a field of its own.
        return (host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private Sensor proximitySensor() {
        // The feature flag, the sensor and its range are set up before launch in every test that
        // uses them. With a maximum range of 5, a reading of 0 is below the range, which Android
        // takes as something near.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY, true);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(sensor).setWakeUpFlag(true);
        shadowOf(sensor).setMaximumRange(5f);
        shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
        return sensor;
    }

    /** A touch keeps the display on for the set time; then it goes off, or dims; covering the sensor wakes it. */
    @Test
    public void screenStaysOnAfterTouchThenGoesOffOrDimsAndProximityWakesIt() throws Exception {
        host = new Host();
        Sensor sensor = proximitySensor();
        launch();
        UserSettings settings = UserSettings.getInstance();
        // Each of these settings is set explicitly because the UserSettings singleton may keep
        // values from earlier tests.
        settings.setDimInsteadOfOff(false);
        settings.setSimulateCall(false);
        settings.setKeepDisplayOn(2);
        settings.setDisplayOnProximity(true);
        host.run(300);
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.statusIconProximity).getVisibility());

        touch();
        // With the hold set to 2, the flag must still be set 1000 ms after the touch and must
        // clear within the next 3000 ms.
        assertTrue(keepScreenOn());
        host.run(1000);
        assertTrue(keepScreenOn());
        host.runUntil(() -> !keepScreenOn(), 3000);

        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // A reading of 0 from the proximity sensor stands for a covered sensor and must set the
        // flag again at once.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{0f}).build());
        host.run(100);
        assertTrue(keepScreenOn());
        host.runUntil(() -> !keepScreenOn(), 4000);

        settings.setDimInsteadOfOff(true);
        touch();
        // A brightness of -1f means no override of the system brightness; when dimming, the app
        // lowers it to 0f and keeps the flag set instead of clearing it.
        assertEquals(-1f, host.activity.getWindow().getAttributes().screenBrightness, 0f);
        host.runUntil(() -> host.activity.getWindow().getAttributes().screenBrightness == 0f, 4000);
        assertTrue(keepScreenOn());
        touch();
        // The next touch must lift the dim back to -1f.
        assertEquals(-1f, host.activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    /** Volume up locks touches and shows the lock icon; volume down switches display-on-proximity. */
    @Test
    public void volumeKeysLockTouchesAndToggleDisplayOnProximity() throws Exception {
        host = new Host();
        proximitySensor();
        launch();
        UserSettings.getInstance().setDisplayOnProximity(false);
        host.run(300);
        View screen = host.activity.findViewById(R.id.main_activity_screen);
        int[] touches = {0};
        // The listener counts every touch that reaches the screen view, so a count of zero shows
        // the lock swallowed it.
        screen.setOnTouchListener((v, e) -> { touches[0]++; return true; });

        // Volume up acts as a toggle: the first press locks touches and shows the icon, the second
        // unlocks and hides it.
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.statusIconWakeLock).getVisibility());
        touch();
        assertEquals(0, touches[0]);
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(View.GONE, host.activity.findViewById(R.id.statusIconWakeLock).getVisibility());
        touch();
        assertTrue(touches[0] > 0);

        // Volume down toggles display-on-proximity; the proximity icon follows the setting after
        // the 200 ms run.
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        host.run(200);
        assertTrue(UserSettings.getInstance().getDisplayOnProximity());
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.statusIconProximity).getVisibility());
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        host.run(200);
        assertFalse(UserSettings.getInstance().getDisplayOnProximity());
        assertEquals(View.GONE, host.activity.findViewById(R.id.statusIconProximity).getVisibility());
    }

    /** At start the app asks to be spared battery optimisation and warns of location power saving; the connectivity icon explains itself. */
    @Test
    public void startAsksBatteryOptimisationWarnsPowerSaveAndShowsConnectivityLegend() throws Exception {
        host = new Host();
        // Power save mode with location off when the screen is off is the case in which the app
        // must warn at start.
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setLocationPowerSaveMode(PowerManager.LOCATION_MODE_GPS_DISABLED_WHEN_SCREEN_OFF);
        launch();
        boolean asked = false;
        // All activities started so far are drained, and any one of them matching counts, so other
        // intents started before or after do not matter.
        for (Intent i = shadowOf(app()).getNextStartedActivity(); i != null; i = shadowOf(app()).getNextStartedActivity())
            asked |= Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(i.getAction())
                    && ("package:" + app().getPackageName()).equals(String.valueOf(i.getData()));
        assertTrue(asked);
        AlertDialog warning = waitDialog();
        assertEquals(app().getString(R.string.mappinggps_gps_power_save_mode), message(warning));
        dismiss(warning);

        TextView icon = host.activity.findViewById(R.id.statusIconConnectivity);
        // The test waits until the connectivity icon shows this exact text; its legend dialog must
        // then list the same text before the onboarding "good" string.
        host.runUntil(() -> "\uD83D\uDC9A".equals(icon.getText().toString()), 3000);
        icon.performClick();
        AlertDialog legend = waitDialog();
        assertTrue(message(legend).contains("\uD83D\uDC9A " + app().getString(R.string.mainactivity_onboarding_good)));
        dismiss(legend);
    }

    /** The pager buttons walk the widgets and stop at both ends; dashboard values and legend, debug text, release notes. */
    @Test
    public void widgetPagerDashboardLegendDebugTextAndReleaseNotes() throws Exception {
        host = new Host();
        launch();
        ViewPager pager = host.activity.findViewById(R.id.viewpager);
        Button left = host.activity.findViewById(R.id.button_fragment_left);
        Button right = host.activity.findViewById(R.id.button_fragment_right);
        // The pager buttons get their listeners only after start-up, so clicking earlier would do
        // nothing.
        host.runUntil(right::hasOnClickListeners, 5000);

        right.performClick();
        host.run(300);
        // One click right lands on item 4, so the pager starts on item 3.
        assertEquals(4, pager.getCurrentItem());
        TextView distance = host.activity.findViewById(R.id.dashboard1_text_distance_track);
        host.runUntil(() -> distance.getText().length() > 0, 3000);
        String value = distance.getText().toString();
        assertEquals("-", ((TextView) host.activity.findViewById(R.id.dashboard1_text_eta)).getText().toString());
        View dashboard = (View) distance.getParent();
        // Climbing the parents stops at the pager's direct child, the page itself, so the touch
        // goes to the whole dashboard and not to one text view.
        while (dashboard.getParent() != pager && dashboard.getParent() instanceof View)
            dashboard = (View) dashboard.getParent();
        long t = SystemClock.uptimeMillis();
        dashboard.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        host.run(200);
        // While the finger is down the dashboard shows its legend title in place of the value; the
        // up event 300 ms later must bring the value back.
        assertEquals(app().getString(R.string.legend_dashboard1_title_distance_track), distance.getText().toString());
        dashboard.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 5, 5, 0));
        host.run(100);
        assertEquals(value, distance.getText().toString());

        right.performClick();
        right.performClick();
        host.run(300);
        assertEquals(6, pager.getCurrentItem());
        // From 4, two clicks reach 6, and the right button is then disabled, so a further click
        // could not move past it.
        assertFalse(right.isEnabled());

        for (int i = 0; i < 4; i++)
            left.performClick();
        host.run(300);
        // Four clicks left from 6 end on item 2, where the release notes button is.
        assertEquals(2, pager.getCurrentItem());
        assertTrue(right.isEnabled());
        host.activity.findViewById(R.id.button_release_notes).performClick();
        AlertDialog notes = waitDialog();
        assertEquals("Release notes", ((TextView) notes.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        notes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(200);
        assertFalse(notes.isShowing());

        left.performClick();
        left.performClick();
        host.run(300);
        assertEquals(0, pager.getCurrentItem());
        // Two more clicks reach item 0, where the left button is disabled.
        assertFalse(left.isEnabled());
        TextView debug = host.activity.findViewById(R.id.text_monitor);
        // The debug text must equal DataSet's debug info before its version prefix is checked.
        host.runUntil(() -> debug.getText().toString().equals(DataSet.getInstance().getDebugInfo()), 3000);
        assertTrue(debug.getText().toString().startsWith("App version: 278"));
    }

    /** At start the app asks for notifications and exact alarms; refusing either brings its warning. */
    @Test
    public void refusedNotificationAndExactAlarmPermissionsAreWarnedAbout() throws Exception {
        host = new Host();
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // Location is granted before launch, so the last permission request the assertions read is
        // the notification one, with code 4.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        launch();
        host.run(300);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(4, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // A refusal is fed straight into onRequestPermissionsResult with the same code and
        // permissions, since no system dialog exists to answer it.
        host.activity.onRequestPermissionsResult(4, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog warning = waitDialog();
        assertEquals(app().getString(R.string.authorization_denied_notifications), message(warning));
        dismiss(warning);

        // The exact alarm refusal is given with code 2 and must bring its own warning after the
        // notification warning is dismissed.
        host.activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.SCHEDULE_EXACT_ALARM}, new int[]{PackageManager.PERMISSION_DENIED});
        warning = waitDialog();
        assertEquals(app().getString(R.string.authorization_denied_exact_alarm_message), message(warning));
        dismiss(warning);
    }

    /** Exact alarms not allowed: the app opens the system's page for that special access, which no runtime request can grant. */
    @Test
    public void exactAlarmAccessIsAskedOnTheSystemPage() throws Exception {
        host = new Host();
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        launch();
        host.run(300);
        boolean opened = false;
        // The same drain as in the battery test: any started activity asking for exact alarm
        // access for this package counts.
        for (Intent i = shadowOf(app()).getNextStartedActivity(); i != null; i = shadowOf(app()).getNextStartedActivity())
            opened |= Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM.equals(i.getAction())
                    && ("package:" + app().getPackageName()).equals(String.valueOf(i.getData()));
        assertTrue(opened);
    }

    /** The proximity wake lock taken after the timeout is let go when the user leaves the app, and taken again after the next timeout once back. */
    @Test
    public void leavingTheAppReleasesTheProximityWakeLock() throws Exception {
        host = new Host();
        proximitySensor();
        launch();
        UserSettings settings = UserSettings.getInstance();
        settings.setDimInsteadOfOff(false);
        settings.setSimulateCall(true);
        // Simulate-call with a hold of 1 makes the app take the proximity wake lock once the
        // timeout runs out, which the wait checks within 3000 ms.
        settings.setKeepDisplayOn(1);
        settings.setDisplayOnProximity(true);
        host.run(300);
        // The wake lock is fetched by its member name, as no public accessor is used.
        PowerManager.WakeLock proximity = (PowerManager.WakeLock) MapTest.member(host.activity, "screenOffWakeLock");
        touch();
        host.runUntil(proximity::isHeld, 3000);
        org.robolectric.android.controller.ActivityController<?> controller = (org.robolectric.android.controller.ActivityController<?>) MapTest.member(host, "controller");
        // Pausing and stopping the activity, as leaving the app does, must release the lock.
        controller.pause().stop();
        host.run(100);
        assertFalse(proximity.isHeld());
        controller.start().resume();
        host.run(100);
        // Coming back must not take the lock at once; it is held again only after the next
        // timeout.
        assertFalse(proximity.isHeld());
        host.runUntil(proximity::isHeld, 3000);
    }

    /** The activity made again (a rotation) while the app runs on: the old one no longer listens to the settings, the new one does. */
    @Test
    public void aRecreatedActivityLeavesTheSettings() throws Exception {
        host = new Host();
        launch();
        // the app's service runs, as on a device, so the app lives on while its activity is made again
        Intent intent = shadowOf(app()).getNextStartedService();
        // The service is built from the intent the app started and given start id 1, so it runs
        // alongside the activity while the activity is made again.
        org.robolectric.android.controller.ServiceController<eu.quaneno.core.QuaneNoService> service =
                org.robolectric.Robolectric.buildService(eu.quaneno.core.QuaneNoService.class, intent).create().startCommand(0, 1);
        host.run(500);
        eu.quaneno.ui.MainActivity old = host.activity;
        host.recreate();
        host.run(500);
        // The observer list is read by member name and must hold the new activity but no longer
        // the old one.
        java.util.List<?> observers = (java.util.List<?>) MapTest.member(UserSettings.getInstance(), "observers");
        assertFalse(observers.contains(old));
        assertTrue(observers.contains(host.activity));
        // The service is destroyed here because tearDown only stops the host.
        service.destroy();
    }

    /** An observer that changes another setting, then one that subscribes a new observer, both while the same setting is being told. */
    @Test
    public void observersMayChangeSettingsAndSubscribeWhileBeingTold() throws Exception {
        host = new Host();
        launch();
        UserSettings settings = UserSettings.getInstance();
        int[] told = {0};
        eu.quaneno.core.UserSettingsObserver late = change -> told[0]++;
        // This observer changes another setting from inside a notice, which starts a nested notice
        // while the first is still being sent.
        settings.subscribe(change -> {
            if (change == 12)
                settings.setDisplayOthers(!settings.getDisplayOthers());
        });
        // This one subscribes late from inside a notice; it does so each time change 12 is told,
        // so the count of 2 also fixes how a repeat subscribe of the same observer is counted.
        settings.subscribe(change -> {
            if (change == 12)
                settings.subscribe(late);
        });
        // Switching simulate-call on and then off gives two rounds of notices, and late must be
        // told exactly twice across them.
        settings.setSimulateCall(true);
        settings.setSimulateCall(false);
        assertEquals(2, told[0]);
    }

    /** The connection is closed; the user then switches "offline" on: the closed connection is no longer told. */
    @Test
    public void offlineSwitchedAfterTheConnectionClosedIsTakenQuietly() throws Exception {
        host = new Host();
        launch();
        // The connection is closed before offline is switched on; the test then passes only if
        // setOffline returns without throwing and the flag is set.
        ApiClient.getInstance().close();
        UserSettings.getInstance().setOffline(true);
        assertTrue(UserSettings.getInstance().isOffline());
    }
}
