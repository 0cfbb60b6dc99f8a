/*
 * Tests of the app's background work run under Robolectric: a Host launches the app against a test
 * server (host.server) that records registered devices and uploaded usage entries, and `runUntil`
 * advances the app until a condition holds or its limit runs out. Each test assigns `host` itself,
 * launched or not, and tearDown stops it. The tests then check the results through UsageLogger,
 * the shadowed AlarmManager, the dialogs shown and the activities or services started.
 */
package eu.quaneno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import eu.quaneno.core.ErrorReportingActivity;
import eu.quaneno.core.QuaneNoApplication;
import eu.quaneno.core.QuaneNoService;
import eu.quaneno.core.UsageLogger;
import stubs.StubData;

/** Usage-log upload, app upgrade, crash report and the broadcast receiver, through the real classes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-port-xhdpi")
public class BackgroundJobsTest {
    /**
     * Set by each test before anything can fail; tearDown calls stop on it unconditionally.
     */
    private Host host;

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /**
     * Launches the app and waits, with a limit of 30000, until the server has at least one
     * registered device, so later steps can rely on a device id.
     */
    private void start() throws Exception {
        host = new Host();
        host.launch();
        host.runUntil(() -> !host.server.devices().isEmpty(), 30000);
    }

    /**
     * Keeps upload order and duplicates, so callers can use contains on the result.
     */
    private static List<String> tags(List<StubData.UsageEntry> entries) {
        List<String> tags = new ArrayList<>();
        for (StubData.UsageEntry entry : entries)
            tags.add(entry.tag);
        return tags;
    }

    /** The entries logged go up (15/16), at most 20 a message, and are deleted on the device once the stand-in confirms them; the rest wait for the next interval. */
    @Test
    public void uploadsTheUsageLog() throws Exception {
        start();
        // First waits until the startup entry reached the server, then until the local log is
        // empty or its oldest entry is newer than the last uploaded one, meaning the confirmed
        // entries were deleted locally.
        host.runUntil(() -> tags(host.server.usage()).contains("startup"), 30000);
        host.runUntil(() -> UsageLogger.getInstance().getEntries().isEmpty()
                || UsageLogger.getInstance().getEntries().get(0).date > host.server.usage().get(host.server.usage().size() - 1).date, 5000);
        // The first uploaded entry must carry the id of the device the server registered.
        assertEquals(host.server.devices().keySet().iterator().next(), host.server.usage().get(0).deviceId);

        // Twenty-five entries are more than one message of 20 can carry, so one upload cannot take
        // them all.
        for (int i = 0; i < 25; i++)
            UsageLogger.getInstance().logUsage("test", "entry " + i);
        // next start of the app: its first upload takes the oldest 20
        host.quit();
        // Counted after quitting, so only uploads of the next launch add to the difference.
        int before = host.server.usage().size();
        host.launch();
        host.runUntil(() -> host.server.usage().size() > before, 30000);
        // A further 1000 of running lets a second message arrive if one were sent; the exact count
        // of before + 20 proves only one batch went up in that time.
        host.run(1000);
        assertEquals(before + 20, host.server.usage().size());
        List<String> sent = new ArrayList<>();
        for (StubData.UsageEntry entry : host.server.usage().subList(before, before + 20))
            sent.add(entry.message);
        // With entry 0 sent and entry 24 not, the batch is shown to start from the oldest entries.
        assertTrue(sent.contains("entry 0") && !sent.contains("entry 24"));
        // Local entries drop below 25 only after the server confirms the batch; entry 24 must
        // still be kept for the next interval.
        host.runUntil(() -> UsageLogger.getInstance().getEntries().size() < 25, 5000);
        boolean kept = false;
        for (UsageLogger.Entry entry : UsageLogger.getInstance().getEntries())
            kept |= "entry 24".equals(entry.message);
        assertTrue(kept);
    }

    /** A newer version is offered (3/4): confirmed, the file comes over HTTP from the stand-in and goes to the installer through the FileProvider. */
    @Test
    public void upgradesWhenANewerVersionIsOffered() throws Exception {
        host = new Host();
        // Five thousand zero bytes; only the length matters, checked on the saved file at the end.
        byte[] apk = new byte[5000];
        String url = host.server.serveFile("quaneno-279.apk", apk);
        // The offered version comes with the download url and the byte length of the file.
        host.server.setAppVersion(279, url, apk.length);
        host.launch();
        host.runUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && ((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("Version 279");
        }, 15000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> started = new ArrayList<>();
        // getNextStartedActivity removes each intent it returns, so started activities other than
        // the install are read and dropped while the loop waits.
        host.runUntil(() -> {
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && "android.intent.action.INSTALL_PACKAGE".equals(intent.getAction()))
                started.add(intent);
            return !started.isEmpty();
        }, 15000);
        Intent install = started.get(0);
        // A content URI under the app's FileProvider authority, with the file under its downloads
        // path.
        assertEquals("content", install.getData().getScheme());
        assertEquals("eu.quaneno.fileprovider", install.getData().getAuthority());
        assertEquals("/downloads/quaneno-279.apk", install.getData().getPath());
        // A saved length of 5000 shows the whole file was downloaded.
        assertEquals(5000, new java.io.File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "quaneno-279.apk").length());
    }

    /** With the app's own version on the stand-in nothing is offered. */
    @Test
    public void offersNothingWithTheSameVersion() throws Exception {
        start();
        // 3000 of running gives the version check time to answer; then no dialog may be showing.
        host.run(3000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog == null || !dialog.isShowing());
    }

    /** An uncaught exception soon after start is logged and opens ErrorReportingActivity through its alarm, with the stack trace. */
    @Test
    public void reportsACrashSoonAfterStart() throws Exception {
        host = new Host();
        host.launch();
        // The exception escapes on a plain thread, so the app's uncaught-exception handling runs
        // there; join makes sure it finished before the log is read.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom in the background");
        });
        thread.start();
        thread.join();
        boolean logged = false;
        for (UsageLogger.Entry entry : UsageLogger.getInstance().getEntries())
            logged |= "crash".equals(entry.tag) && entry.message.contains("boom in the background");
        assertTrue(logged);
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Sending the alarm's PendingIntent stands for the alarm firing.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        alarm.operation.send();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ErrorReportingActivity.class.getName(), intent.getComponent().getClassName());
        // The activity is built with that intent, so the stack trace it shows comes from the
        // intent's extras.
        ErrorReportingActivity report = Robolectric.buildActivity(ErrorReportingActivity.class, intent).setup().get();
        String shown = ((TextView) report.findViewById(R.id.stack_trace)).getText().toString();
        assertTrue(shown.contains("boom in the background"));
    }

    /** Boot completed starts QuaneNoService; the exact-alarm permission change is logged; a scheduled start starts the service at its time. */
    @Test
    public void receiverAndScheduledStartStartTheService() throws Exception {
        start();
        Application app = RuntimeEnvironment.getApplication();
        // setPackage makes the broadcast explicit, so it reaches the app's own receiver.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        host.run(100);
        Intent boot = null;
        // Drains every started service, since the launch in start() may have started the service
        // too; only an intent with the boot action counts.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService())
            if (QuaneNoService.ACTION_BOOT_COMPLETE.equals(i.getAction()))
                boot = i;
        assertNotNull(boot);
        assertEquals(QuaneNoService.class.getName(), boot.getComponent().getClassName());

        assertExactAlarmPermissionChangeLogged(app);

        // One minute ahead; the alarm is found by this exact trigger time, so any other scheduled
        // alarms are ignored.
        long at = System.currentTimeMillis() + 60000;
        QuaneNoApplication.getInstance().scheduleStartAtLatest(at);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms())
            if (a.triggerAtTime == at)
                alarm = a;
        assertNotNull(alarm);
        alarm.operation.send();
        Intent scheduled = shadowOf(app).getNextStartedService();
        assertEquals(QuaneNoService.ACTION_SCHEDULED_START, scheduled.getAction());
    }

    /** A scheduled start cancelled (the user leaves the event) leaves room for a later one (joining a later event). */
    @Test
    public void aLaterStartIsScheduledAfterTheEarlierOneIsCancelled() throws Exception {
        start();
        long at = System.currentTimeMillis() + 60000;
        QuaneNoApplication.getInstance().scheduleStartAtLatest(at);
        // Cancelling before scheduling the later time must not leave the earlier alarm blocking
        // it.
        QuaneNoApplication.getInstance().cancelScheduledStart();
        QuaneNoApplication.getInstance().scheduleStartAtLatest(at + 60000);
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        boolean scheduled = false;
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms())
            scheduled |= a.triggerAtTime == at + 60000;
        assertTrue(scheduled);
    }

    /** The exact-alarm permission broadcast reaches a cold process, before anything of the app has started: it is logged. */
    @Test
    public void exactAlarmPermissionChangeIsLoggedInAColdProcess() throws Exception {
        // No launch: only the Host is built, so the broadcast reaches a process in which nothing
        // of the app has started.
        host = new Host();
        Application app = RuntimeEnvironment.getApplication();
        assertExactAlarmPermissionChangeLogged(app);
    }

    private void assertExactAlarmPermissionChangeLogged(Application app) {
        // The receiver runs during the following 100 of host time; any entry with the permissions
        // tag counts as logged.
        app.sendBroadcast(new Intent("android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED").setPackage(app.getPackageName()));
        host.run(100);
        boolean logged = false;
        for (UsageLogger.Entry entry : UsageLogger.getInstance().getEntries())
            logged |= "permissions".equals(entry.tag);
        assertTrue(logged);
    }
}
