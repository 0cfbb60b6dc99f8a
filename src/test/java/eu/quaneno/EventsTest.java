/*
 * Tests the event form and the events list. Helpers click a form field, wait with runUntil for the
 * Android date, time or route picker to show, set it and confirm it. openNewEventForm waits until
 * the create button is enabled, so input is given only to a ready form. The tests create, edit,
 * check, watch and receive pushed changes for events. They check results on the stub server
 * through serverEvent and on the device through eventNamed. Warnings are matched by their string
 * resource and dismissed with the positive button, so each step starts with no dialog open.
 */
package eu.quaneno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.time.ZoneId;

import eu.quaneno.com.Message;
import eu.quaneno.core.UserSettings;
import eu.quaneno.model.DataSet;
import eu.quaneno.model.Event;
import eu.quaneno.model.Point;
import eu.quaneno.ui.MainActivity;
import eu.quaneno.ui.pages.EventEditPage;
import eu.quaneno.ui.pages.EventsPage;
import stubs.StubData;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-port-xhdpi")
public class EventsTest extends EventsBase {
    /**
     * Waits until the open dialog is a showing DatePickerDialog before casting it, so a different
     * dialog cannot cause a class cast error.
     */
    private void pickDate(int field, LocalDate date) {
        activity.findViewById(field).performClick();
        host.runUntil(() -> RoutesTest.dialog() instanceof DatePickerDialog && RoutesTest.dialog().isShowing(), 5000);
        DatePickerDialog picker = (DatePickerDialog) RoutesTest.dialog();
        // DatePickerDialog counts months from 0 while LocalDate counts them from 1, so month value
        // 3 is passed as 2.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The 200 ms run lets the confirmed value reach the form before the next step.
        host.run(200);
    }

    /**
     * Same flow as pickDate, for the time fields with a 24-hour hour and a minute.
     */
    private void pickTime(int field, int hour, int minute) {
        activity.findViewById(field).performClick();
        host.runUntil(() -> RoutesTest.dialog() instanceof TimePickerDialog && RoutesTest.dialog().isShowing(), 5000);
        TimePickerDialog picker = (TimePickerDialog) RoutesTest.dialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(200);
    }

    /**
     * Waits for the dialog's route list, clicks the named row's info area, then waits until the
     * route field shows that name as proof the choice was applied.
     */
    private void pickRoute(String name) {
        activity.findViewById(R.id.editRoute).performClick();
        host.runUntil(() -> RoutesTest.dialog() != null && RoutesTest.dialog().isShowing() && RoutesTest.dialog().findViewById(R.id.route_picker_recycler_view) != null, 5000);
        RecyclerView picker = RoutesTest.dialog().findViewById(R.id.route_picker_recycler_view);
        RoutesTest.row(host, picker, name).findViewById(R.id.route_info).performClick();
        host.runUntil(() -> name.equals(((TextView) activity.findViewById(R.id.editRoute)).getText().toString()), 5000);
    }

    private void openNewEventForm() {
        openEventsPage();
        activity.findViewById(R.id.create_new_event_button).performClick();
        // The enabled create button marks the form as ready; filling it earlier could be
        // overwritten.
        host.runUntil(() -> shown(EventEditPage.class) && activity.findViewById(R.id.button_create_new_event) != null
                && activity.findViewById(R.id.button_create_new_event).isEnabled(), 5000);
    }

    /** Create through EventEditPage with the pickers (49/50), then edit the name from the row (33/34). */
    @Test
    public void createsAnEventAndEditsIt() throws Exception {
        start("owner@example.com");
        // Imports a three-point GPX route named course, so the route picker has a route to offer.
        RoutesTest.openWithTheApp(host, activity, "course.gpx", "course", 50.0, 14.0, 50.0001, 14.0, 50.0002, 14.0);
        openNewEventForm();
        ((EditText) activity.findViewById(R.id.input_event_name)).setText("Morning ride");
        pickRoute("course");
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        pickDate(R.id.input_event_date, tomorrow);
        pickTime(R.id.input_event_time, 10, 30);
        pickDate(R.id.input_event_end_date, tomorrow.plusDays(1));
        pickTime(R.id.input_event_end_time, 12, 0);
        activity.findViewById(R.id.button_create_new_event).performClick();
        // A positive remote id is awaited before the server record is looked up by it.
        host.runUntil(() -> eventNamed("Morning ride") != null && eventNamed("Morning ride").getRemoteId() > 0, 10000);
        Event event = eventNamed("Morning ride");
        StubData.Event onServer = serverEvent(event.getRemoteId());
        // The server must hold the picked local date and time converted with the system zone, for
        // example tomorrow at 10:30 as epoch milliseconds.
        assertEquals(tomorrow.atTime(10, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), onServer.start);
        assertEquals(tomorrow.plusDays(1).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), onServer.end);
        assertEquals(me, onServer.ownerUserId);
        // edit: the row opens the form with the event's values
        host.runUntil(() -> shown(EventsPage.class), 5000);
        // Clicking the row body, not one of its icons, opens the form filled with the event's
        // values.
        eventRow("Morning ride").findViewById(R.id.listItemEventViewGroup).performClick();
        host.runUntil(() -> shown(EventEditPage.class) && "Morning ride".equals(((EditText) activity.findViewById(R.id.input_event_name)).getText().toString()), 5000);
        ((EditText) activity.findViewById(R.id.input_event_name)).setText("Morning ride, longer");
        // The 200 ms run lets the form register the name change before Update is pressed.
        host.run(200);
        activity.findViewById(R.id.button_update_event).performClick();
        RoutesTest.waitDialog(host, "Change the event?");
        RoutesTest.press(host, DialogInterface.BUTTON_POSITIVE);
        // The new name must reach the server, and then the list must show it as a row.
        host.runUntil(() -> "Morning ride, longer".equals(serverEvent(event.getRemoteId()).name), 10000);
        eventRow("Morning ride, longer");
    }

    /** The form's checks in validateAndCreate: each first failure shows its warning and nothing is saved. */
    @Test
    public void theFormWarnsAboutWhatIsMissingOrWrong() throws Exception {
        start("checker@example.com");
        RoutesTest.openWithTheApp(host, activity, "track.gpx", "track", 50.0, 14.0, 50.0001, 14.0);
        openNewEventForm();
        EditText name = activity.findViewById(R.id.input_event_name);
        name.setText("No route yet");
        // With a name set but no route, the route warning comes first.
        expectWarning(R.string.chooseRouteToCreateEvent);
        pickRoute("track");
        // A name of spaces only counts as no name.
        name.setText("   ");
        expectWarning(R.string.enterEventName);
        // A 101-character name, built by replacing the nulls of a new char array, gets the
        // too-long warning.
        name.setText(new String(new char[101]).replace('\0', 'x'));
        expectWarning(R.string.eventNameTooLong);
        name.setText("Checked");
        // Yesterday as the start date gives the past-start warning; the steps below then set
        // tomorrow at 10:00.
        pickDate(R.id.input_event_date, LocalDate.now().minusDays(1));
        expectWarning(R.string.startDateInThePast);
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        pickDate(R.id.input_event_date, tomorrow);
        pickTime(R.id.input_event_time, 10, 0);
        pickDate(R.id.input_event_end_date, tomorrow);
        // An end only 30 minutes after the start gives eventEndsAfter.
        pickTime(R.id.input_event_end_time, 10, 30);
        expectWarning(R.string.eventEndsAfter);
        // An end 31 days after the start day gives eventContinuesAfter.
        pickDate(R.id.input_event_end_date, tomorrow.plusDays(31));
        expectWarning(R.string.eventContinuesAfter);
        // None of the failed attempts may have put an event on the server.
        assertTrue(host.server.events().isEmpty());
    }

    /**
     * Presses create, waits for that exact message and dismisses it.
     */
    private void expectWarning(int message) {
        activity.findViewById(R.id.button_create_new_event).performClick();
        RoutesTest.waitDialog(host, activity.getString(message));
        RoutesTest.press(host, DialogInterface.BUTTON_POSITIVE);
    }

    /** Refresh (31/32) lists another user's public event; its visibility icon makes it the watched one. */
    @Test
    public void refreshListsAnotherUsersEventAndWatchesIt() throws Exception {
        start("watcher@example.com");
        RoutesTest.Peer other = new RoutesTest.Peer(host);
        int b = otherUser(other, "organiser@example.com");
        long now = System.currentTimeMillis();
        // The other user's event starts in one hour and ends in two, so it is listed as upcoming.
        int eventId = serverEvent(other, b, "Club race", serverRoute(other, b, "club loop"), now + 3600000, now + 7200000);
        openEventsPage();
        activity.findViewById(R.id.refresh_button).performClick();
        View row = eventRow("Club race");
        // The row shows the server's id as its remote id text.
        assertEquals(String.valueOf(eventId), ((TextView) row.findViewById(R.id.listItemEventRemoteId)).getText().toString());
        row.findViewById(R.id.listItemEventVisibility).performClick();
        // Watching must show both in the data set and in the stored setting, within 15 s.
        host.runUntil(() -> DataSet.getInstance().getEventWatching() == eventNamed("Club race"), 15000);
        assertEquals(eventId, UserSettings.getInstance().getEventWatched());
        other.close();
    }

    /** The other user renames an event this user joined: the server pushes 77 and the app downloads the event again. */
    @Test
    public void anotherUsersChangeIsPushedAndDownloaded() throws Exception {
        start("follower@example.com");
        RoutesTest.Peer other = new RoutesTest.Peer(host);
        int b = otherUser(other, "changer@example.com");
        long now = System.currentTimeMillis();
        int eventId = serverEvent(other, b, "Old name", serverRoute(other, b, "lake"), now + 3 * 3600000, now + 5 * 3600000);
        openEventsPage();
        activity.findViewById(R.id.refresh_button).performClick();
        eventRow("Old name").findViewById(R.id.listItemEventJoinEvent).performClick();
        host.runUntil(() -> serverEvent(eventId).relations.containsKey(me) && serverEvent(eventId).relations.get(me).status == 1, 10000);
        RoutesTest.waitDialog(host, activity.getString(R.string.event_joined_title));
        RoutesTest.press(host, DialogInterface.BUTTON_POSITIVE);
        // The 33 request with 8 and the new name goes from b's connection; the app itself must
        // fetch the event again after the push for the new name to appear.
        other.ask(new Message(0, (short) 33, (short) 1, b).append(eventId).append(8).append("New name"));
        other.close();
        host.runUntil(() -> eventNamed("New name") != null, 10000);
        eventRow("New name");
    }

    /** Cancelling the event picker ends its task: the picker does not come back when the activity is made again (a rotation). */
    @Test
    public void aCancelledEventPickerStaysClosed() throws Exception {
        start("undecided@example.com");
        // the app's service runs, as on a device, so the app lives on while its activity is made again
        android.content.Intent intent = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Started from the intent the app itself asked to start, so the service runs as it would
        // on a device.
        org.robolectric.android.controller.ServiceController<eu.quaneno.core.QuaneNoService> service =
                Robolectric.buildService(eu.quaneno.core.QuaneNoService.class, intent).create().startCommand(0, 1);
        host.run(500);
        activity.findViewById(R.id.button_action_event).performClick();
        host.runUntil(() -> RoutesTest.dialog() != null && RoutesTest.dialog().isShowing(), 5000);
        android.app.Dialog picker = RoutesTest.dialog();
        // The dialog is kept before the press so that it can be checked as closed afterwards.
        RoutesTest.press(host, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(!picker.isShowing());
        host.recreate();
        host.run(1500);
        // After the recreate and 1.5 s, the last dialog must not be showing again.
        assertTrue(!RoutesTest.dialog().isShowing());
        // The test built the service itself, so it destroys it before tearDown runs.
        service.destroy();
    }

    /** Editing an own event: a route parameter typed as "-" or "." counts as 0, and changing only the event visibility enables Update. */
    @Test
    public void changingOnlyTheEventVisibilityEnablesUpdate() throws Exception {
        start("organiser@example.net");
        RoutesTest.Peer peer = new RoutesTest.Peer(host);
        long now = System.currentTimeMillis();
        // Owned by me but created from the peer, so only me's own app can edit it.
        serverEvent(peer, me, "Own race", serverRoute(peer, me, "own loop"), now + 3 * 3600000, now + 5 * 3600000);
        peer.close();
        openEventsPage();
        activity.findViewById(R.id.refresh_button).performClick();
        eventRow("Own race").findViewById(R.id.listItemEventViewGroup).performClick();
        host.runUntil(() -> shown(EventEditPage.class) && "Own race".equals(((EditText) activity.findViewById(R.id.input_event_name)).getText().toString()), 5000);
        // The 300 ms run lets the form finish filling before its state is read.
        host.run(300);
        android.widget.Button update = activity.findViewById(R.id.button_update_event);
        EditText param = activity.findViewById(R.id.input_route_display_param);
        String stored = param.getText().toString();
        // "-" and "." both count as 0 before the stored value returns, so Update must still be
        // disabled afterwards.
        param.setText("-");
        param.setText(".");
        param.setText(stored);
        host.run(200);
        assertTrue(!update.isEnabled());
        android.widget.Spinner visibility = activity.findViewById(R.id.view_event_visible_to_the_public);
        // One minus the current position swaps between positions 0 and 1, so only the visibility
        // differs from the stored event.
        visibility.setSelection(1 - visibility.getSelectedItemPosition());
        host.run(300);
        assertTrue(update.isEnabled());
    }

    /** Watching an event that hides its route from competitors, with a GPS fix, before its route is on the device: its lock is judged all the same. */
    @Test
    public void lockOfAWatchedEventIsJudgedBeforeItsRouteIsLoaded() throws Exception {
        // Starts without registering, setting host directly so tearDown can still stop it.
        host = new Host();
        activity = RoutesTest.start(host);
        long now = System.currentTimeMillis();
        // Built locally and set as watched directly, with no server round trip, so its route is
        // not on the device.
        Event event = new Event(DataSet.getInstance(), false, 0, 4242, 0, 0, "Night race", 0, 1, 1, now + 60000, now + 3600000,
                4343, 2, 0, 1, 10, 60, -1, 0, "", 1, 1);
        DataSet.getInstance().setEventWatched(event);
        host.gpsFix(50.0, 14.0, 1f, 5f);
        host.runUntil(() -> DataSet.getInstance().getLastGpsPoint() != null, 5000);
        // Once a GPS point is stored, the event's lock must already have been judged as 0.
        assertEquals(0, event.getEventLock());
    }
}
