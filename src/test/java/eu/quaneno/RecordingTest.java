package eu.quaneno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import eu.quaneno.core.QuaneNoService;
import eu.quaneno.core.UserSettings;
import eu.quaneno.model.DataSet;
import eu.quaneno.model.Track;
import stubs.StubData;

/** Issue 6: recording a track with GPS fixes from Robolectric's location manager. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-port-xhdpi")
public class RecordingTest {
    private Host host;
    private long fixTime;
    private double latitude = 48.2;

    @After
    public void tearDown() throws Exception {
        // The user leaves the app, so the next test's app starts afresh and connects to its own server.
        host.quit();
        host.stop();
    }

    // ---- what the user and the device do ----

    static void click(Host host, int id) {
        host.activity.findViewById(id).performClick();
        host.run(150);
    }

    /**
     * Runs until the condition holds. On a slow machine the loopers' clock falls behind the wall clock, and the app
     * takes that for the phone having slept: its warning waits for OK, which the user gives.
     */
    static void runUntil(Host host, java.util.function.BooleanSupplier condition, long millis) {
        String sleptPrefix = host.activity.getString(R.string.alarm_timeout_msg, "\u0000").split("\u0000")[0];
        host.runUntil(() -> {
            for (android.app.Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof AlertDialog && d.isShowing() && String.valueOf(message((AlertDialog) d)).startsWith(sleptPrefix))
                    ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            return condition.getAsBoolean();
        }, millis);
    }

    /** Waits for the shown dialog with this message. */
    static AlertDialog dialog(Host host, String text) {
        AlertDialog[] found = {null};
        runUntil(host, () -> {
            for (android.app.Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof AlertDialog && d.isShowing() && text.equals(message((AlertDialog) d)))
                    found[0] = (AlertDialog) d;
            return found[0] != null;
        }, 8000);
        return found[0];
    }

    static String message(AlertDialog dialog) {
        TextView view = dialog.findViewById(android.R.id.message);
        return view == null ? null : view.getText().toString();
    }

    static void answer(Host host, AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        host.run(200);
    }

    static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Start while logged out: the app proposes an account, the user registers on the user page and goes back. */
    static void registerThroughStart(Host host, String email) {
        runUntil(host, () -> !host.server.devices().isEmpty(), 30000);
        click(host, R.id.button_recording);
        AlertDialog proposal = dialog(host, host.activity.getString(R.string.sales_argument_tracks));
        answer(host, proposal, DialogInterface.BUTTON_POSITIVE);
        runUntil(host, () -> host.activity.findViewById(R.id.input_login_email) != null, 5000);
        ((EditText) host.activity.findViewById(R.id.input_login_email)).setText(email);
        ((EditText) host.activity.findViewById(R.id.input_login_password)).setText("secret12");
        click(host, R.id.button_register);
        runUntil(host, () -> UserSettings.getInstance().getUserId() != 0, 10000);
        host.activity.getOnBackPressedDispatcher().onBackPressed();
        host.run(300);
    }

    /** One fix a second of GPS time, 5 m north each; the fixes come in quicker than real time. */
    static long fixes(Host host, long fixTime, double[] latitude, int n) {
        for (int i = 0; i < n; i++) {
            fixTime += 1000;
            latitude[0] += 0.000045;
            host.gpsFix(latitude[0], 16.37, 5f, 5f, fixTime);
            host.run(100);
        }
        return fixTime;
    }

    private void fixes(int n) {
        double[] lat = {latitude};
        fixTime = fixes(host, fixTime, lat, n);
        latitude = lat[0];
    }

    private void startRecording() {
        grantLocation();
        host.launch();
        fixTime = System.currentTimeMillis();
        registerThroughStart(host, "walker@example.com");
        click(host, R.id.button_recording);
    }

    private static int storedPoints(int trackLocalId) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("QuaneNo-Trace.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM positions WHERE tid = ?", new String[]{String.valueOf(trackLocalId)})) {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            db.close();
        }
    }

    private String text(int id) {
        return ((TextView) host.activity.findViewById(id)).getText().toString();
    }

    // ---- the jobs ----

    /** Logged out, Start asks for an account; once registered, Start records the fixes into a track that is stored and shown. */
    @Test
    public void startRecordsTheFixesIntoAStoredTrackShownOnTheWidgets() throws Exception {
        host = new Host();
        grantLocation();
        host.launch();
        fixTime = System.currentTimeMillis();
        registerThroughStart(host, "walker@example.com");
        assertFalse(UserSettings.getInstance().isTrackingEnabled());

        click(host, R.id.button_recording);
        assertTrue(UserSettings.getInstance().isTrackingEnabled());
        assertEquals("Stop", ((Button) host.activity.findViewById(R.id.button_recording)).getText().toString());
        fixes(20);
        Track track = DataSet.getInstance().getTrackInProgress();
        assertNotNull(track);
        runUntil(host, () -> track.getSize() > 5 && storedPoints(track.getLocalId()) == track.getSize(), 3000);
        double distance = DataSet.getInstance().getDistanceTrack();
        assertTrue("distance " + distance, distance > 50 && distance < 100);
        host.run(1200);
        assertEquals(((int) distance) + "m", text(R.id.text_value_distance_recorded));
        ((ViewPager) host.activity.findViewById(R.id.viewpager)).setCurrentItem(4);
        host.run(1200);
        assertEquals("18.0", text(R.id.text_value_speed));
    }

    /** Pause asks first, then stops recording and sends the points at once; Resume goes on. */
    @Test
    public void pauseConfirmsAndUploadsTheTrackThenResumeGoesOn() throws Exception {
        host = new Host();
        startRecording();
        fixes(20);
        Track track = DataSet.getInstance().getTrackInProgress();
        click(host, R.id.button_pause);
        AlertDialog confirm = dialog(host, host.activity.getString(R.string.tracking_pause_confirm_message));
        answer(host, confirm, DialogInterface.BUTTON_POSITIVE);
        assertFalse(UserSettings.getInstance().isTrackingEnabled());
        assertEquals("Resume", ((Button) host.activity.findViewById(R.id.button_pause)).getText().toString());
        runUntil(host, () -> track.getRemoteId() > 0 && track.getSizeOnServer() == track.getSize(), 10000);
        StubData.Track onServer = host.server.tracks().get(0);
        assertEquals(track.getRemoteId(), onServer.id);
        assertEquals(track.getSize(), onServer.points.size());

        click(host, R.id.button_pause);
        assertTrue(UserSettings.getInstance().isTrackingEnabled());
        assertEquals("Pause", ((Button) host.activity.findViewById(R.id.button_pause)).getText().toString());
        int size = track.getSize();
        fixes(4);
        assertTrue(track.getSize() > size);
    }

    /** Stop asks first; a track under 50 m is then dropped. */
    @Test
    public void stopConfirmsAndDropsATooShortTrack() throws Exception {
        host = new Host();
        startRecording();
        fixes(8);
        Track track = DataSet.getInstance().getTrackInProgress();
        assertNotNull(track);
        click(host, R.id.button_recording);
        AlertDialog confirm = dialog(host, host.activity.getString(R.string.tracking_stop_confirm_message, 50));
        answer(host, confirm, DialogInterface.BUTTON_POSITIVE);
        runUntil(host, () -> DataSet.getInstance().getTracksCount() == 0, 5000);
        assertFalse(UserSettings.getInstance().isTrackingEnabled());
        assertNull(DataSet.getInstance().getTrackInProgress());
        assertEquals("Start", ((Button) host.activity.findViewById(R.id.button_recording)).getText().toString());
    }

    /** New track asks first, closes the track in progress (kept, long enough) and records the next fixes into a new one. */
    @Test
    public void newTrackClosesTheCurrentOneAndStartsAnother() throws Exception {
        host = new Host();
        startRecording();
        fixes(20);
        Track first = DataSet.getInstance().getTrackInProgress();
        click(host, R.id.button_new);
        AlertDialog confirm = dialog(host, host.activity.getString(R.string.new_recording_confirm_message));
        answer(host, confirm, DialogInterface.BUTTON_POSITIVE);
        runUntil(host, () -> !first.isInProgress(), 5000);
        assertTrue(UserSettings.getInstance().isTrackingEnabled());
        fixes(3);
        Track second = DataSet.getInstance().getTrackInProgress();
        assertNotNull(second);
        assertNotSame(first, second);
        assertEquals(2, DataSet.getInstance().getTracksCount());
    }

    /** The service that the app starts runs in the foreground; its notification follows the recording. */
    @Test
    public void serviceRunsInTheForegroundAndItsNotificationFollowsTheRecording() throws Exception {
        host = new Host();
        grantLocation();
        host.launch();
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(QuaneNoService.ACTION_START_FROM_APPLICATION, started.getAction());
        org.robolectric.android.controller.ServiceController<QuaneNoService> controller = Robolectric.buildService(QuaneNoService.class, started).create().startCommand(0, 1);
        QuaneNoService service = controller.get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("Recording: off", shadowOf(notification).getContentText().toString());
        registerThroughStart(host, "walker@example.com");
        click(host, R.id.button_recording);
        android.app.NotificationManager manager = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Recording: ON ... \u2193", shadowOf(shadowOf(manager).getNotification(1)).getContentText().toString());
        assertNotNull(manager.getNotificationChannel("QuaneNo channel"));
        controller.destroy();
    }

    /** A long GPS interval: after a fix the sensor sleeps; WakefulnessWatchDog's alarm wakes it up. */
    @Test
    public void longGpsIntervalSleepsTheSensorUntilTheWatchDogAlarm() throws Exception {
        host = new Host();
        grantLocation();
        host.launch();
        fixTime = System.currentTimeMillis();
        UserSettings.getInstance().setGpsInterval(600);
        host.run(300);
        fixes(12);
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        long delay = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue("delay " + delay, delay > 580000 && delay <= 592000);
        double seen = DataSet.getInstance().getLastGpsPoint().getY();
        fixes(1);
        assertEquals(seen, DataSet.getInstance().getLastGpsPoint().getY(), 0);
        alarm.operation.send();
        host.run(300);
        fixes(1);
        assertNotEquals(seen, DataSet.getInstance().getLastGpsPoint().getY());
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    /** The battery's readings reach the dashboard. */
    @Test
    public void batteryReadingsReachTheDashboard() throws Exception {
        host = new Host();
        grantLocation();
        host.launch();
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
        ((ViewPager) host.activity.findViewById(R.id.viewpager)).setCurrentItem(4);
        host.run(300);
        fixTime = System.currentTimeMillis();
        fixes(1);
        host.run(300);
        assertEquals("57%", text(R.id.dashboard1_text_battery_level));
    }

    /** GPS silent after the screen went off: the lost-GPS dialog and sound; the next fix clears the dialog. */
    @Test
    public void lostGpsWarnsWithDialogAndSoundAndANewFixClearsIt() throws Exception {
        List<DataSource> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        host = new Host();
        startRecording();
        fixes(8);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AlertDialog lost = dialog(host, host.activity.getString(R.string.mappingonline_notfound_message2));
        assertEquals(1, played.size());
        fixes(1);
        runUntil(host, () -> !lost.isShowing(), 3000);
    }

    /** Without the location permission the app asks for it; denied, it tells the user. */
    @Test
    public void deniedLocationPermissionIsRequestedAndWarned() throws Exception {
        host = new Host();
        host.launch();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(1, request.requestCode);
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        host.activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        dialog(host, host.activity.getString(R.string.authorization_denied_gps_message));
    }

    /** Walking with a fix a second, then a fix 5 s later, 15 m on, where the walker has stopped: a plausible slowing down, recorded. */
    @Test
    public void aStopAfterAGapBetweenFixesIsRecorded() throws Exception {
        host = new Host();
        startRecording();
        fixes(12);
        Track track = DataSet.getInstance().getTrackInProgress();
        host.run(500);
        int size = track.getSize();
        fixTime += 5000;
        latitude += 0.000135;
        host.gpsFix(latitude, 16.37, 0f, 5f, fixTime);
        runUntil(host, () -> track.getSize() == size + 1, 3000);
    }

    /** Fixes of poor accuracy (over 25 m) go into the track averaged four by four, for as long as they come. */
    @Test
    public void poorFixesAreRecordedAveragedFourByFour() throws Exception {
        host = new Host();
        startRecording();
        fixes(12);
        Track track = DataSet.getInstance().getTrackInProgress();
        host.run(500);
        int size = track.getSize();
        for (int i = 0; i < 8; i++) {
            fixTime += 1000;
            latitude += 0.000045;
            host.gpsFix(latitude, 16.37, 5f, 28f, fixTime);
            host.run(100);
        }
        runUntil(host, () -> track.getSize() == size + 2, 3000);
    }

    /** A GPS interval of 10 s: the app asks the location manager for a fix each 10 s, not each 10 ms. */
    @Test
    public void gpsIntervalIsAskedInSeconds() throws Exception {
        host = new Host();
        RuntimeEnvironment.getApplication().getSharedPreferences("QuaneNoPreferences", Context.MODE_PRIVATE).edit().putInt("gpsInterval", 10).commit();
        grantLocation();
        host.launch();
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        runUntil(host, () -> !shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty(), 5000);
        assertEquals(10000, shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
    }

    /** New track asked for when no track is in progress (the track closed meanwhile): recording starts, with no route. */
    @Test
    public void newTrackWithNoTrackInProgressStartsRecording() throws Exception {
        host = new Host();
        grantLocation();
        host.launch();
        fixTime = System.currentTimeMillis();
        registerThroughStart(host, "walker@example.com");
        assertNull(DataSet.getInstance().getTrackInProgress());
        eu.quaneno.ui.widgets.MainWidget.handleNewTrackClick(host.activity.findViewById(R.id.button_new));
        runUntil(host, () -> UserSettings.getInstance().isTrackingEnabled(), 5000);
        fixes(8);
        runUntil(host, () -> DataSet.getInstance().getTrackInProgress() != null, 5000);
        assertNull(DataSet.getInstance().getRouteInProgress());
    }
}
