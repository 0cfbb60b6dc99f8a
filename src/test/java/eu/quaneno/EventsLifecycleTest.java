/*
 * Runs events end to end across the app and the stub server. A RoutesTest.Peer, acting as another
 * client, creates a second user, routes and events. The test then drives MainActivity through the
 * events page, the main widget's event button and its dialogs. Each step waits with runUntil on
 * two things: the server's relation for me, read through serverEvent and relation, and the
 * DataSet's planned, in-progress or watched event. The peer is closed once its requests are sent;
 * some tests keep it open until a later request, such as moving the end or starting the event, has
 * been made.
 */
package eu.quaneno;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import eu.quaneno.com.Message;
import eu.quaneno.core.UserSettings;
import eu.quaneno.model.DataSet;
import eu.quaneno.model.Event;
import eu.quaneno.ui.MainActivity;
import eu.quaneno.ui.pages.EventsPage;
import stubs.StubData;

/** Events joined, left, deleted and run through their lifecycle, with a second user on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-port-xhdpi")
public class EventsLifecycleTest extends EventsBase {
    /**
     * Depth-first search of a view tree for the first TextView whose text equals the given string,
     * returning null when none matches.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = findText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * MainWidget's event button: the picker, then the join (51/52, 37/38, 33/34); the button again
     * leaves. The owner who left deletes the event.
     */
    @Test
    public void joinsThroughThePickerLeavesAndDeletes() throws Exception {
        start("joiner@example.com");
        RoutesTest.Peer other = new RoutesTest.Peer(host);
        otherUser(other, "host@example.com");
        long now = System.currentTimeMillis();
        // The event is owned by me but created from the peer, so the app learns of it only through
        // the refresh on the events page.
        int eventId = serverEvent(other, me, "Evening run", serverRoute(other, me, "park"), now + 3 * 3600000, now + 5 * 3600000);
        other.close();
        openEventsPage();
        activity.findViewById(R.id.refresh_button).performClick();
        // Waiting for the row makes sure the refreshed event is in the data set before the main
        // widget's picker is opened.
        eventRow("Evening run");
        activity.onBackPressed();
        host.runUntil(() -> activity.getMainFragment().isResumed(), 5000);
        activity.findViewById(R.id.button_action_event).performClick();
        RoutesTest.waitDialog(host, "Evening run");
        // The click goes to the parent of the matching text, which is where the picker row takes
        // clicks.
        View choice = findText(RoutesTest.dialog().getWindow().getDecorView(), "Evening run");
        ((View) choice.getParent()).performClick();
        // The server must record me with status 1 before the local planned event is checked.
        host.runUntil(() -> serverEvent(eventId).relations.containsKey(me) && serverEvent(eventId).relations.get(me).status == 1, 10000);
        host.runUntil(() -> DataSet.getInstance().getEventPlanned() == eventNamed("Evening run"), 5000);
        RoutesTest.waitDialog(host, activity.getString(R.string.event_joined_title));
        RoutesTest.press(host, DialogInterface.BUTTON_POSITIVE);
        // With an event now planned, the same button leads to the leave dialog instead of the
        // picker.
        activity.findViewById(R.id.button_action_event).performClick();
        RoutesTest.waitDialog(host, activity.getString(R.string.event_leave_title));
        RoutesTest.press(host, DialogInterface.BUTTON_POSITIVE);
        // Both sides must change: no planned event locally, and a status other than 1 on the
        // server.
        host.runUntil(() -> DataSet.getInstance().getEventPlanned() == null && serverEvent(eventId).relations.get(me).status != 1, 10000);
        openEventsPage();
        // The delete succeeds only once both the server's deleted flag is set and the event is
        // gone from the data set.
        eventRow("Evening run").findViewById(R.id.listItemEventDeleteEvent).performClick();
        host.runUntil(() -> serverEvent(eventId).deleted && eventNamed("Evening run") == null, 10000);
    }

    /** Delete icon: refused where another user has started the event; deleted (53/54, 55/56) where nobody joined. */
    @Test
    public void deletesAnEventUnlessOthersStarted() throws Exception {
        start("deleter@example.com");
        RoutesTest.Peer other = new RoutesTest.Peer(host);
        // b is the second user, who joins and starts the first event while me stays its owner.
        int b = otherUser(other, "starter@example.com");
        long now = System.currentTimeMillis();
        int eventId = serverEvent(other, me, "Mine", serverRoute(other, me, "my loop"), now + 3 * 3600000, now + 5 * 3600000);
        int spareId = serverEvent(other, me, "Spare", serverRoute(other, me, "spare loop"), now + 3 * 3600000, now + 5 * 3600000);
        // the other user joins "Mine" and starts (status 2)
        other.ask(new Message(0, (short) 51, (short) 1, b).append(eventId).append(""));
        // Both of b's requests are sent before the app refreshes, so the list and the delete check
        // already see b's started state.
        other.ask(new Message(0, (short) 33, (short) 1, b).append(eventId).append(1).append(2));
        openEventsPage();
        activity.findViewById(R.id.refresh_button).performClick();
        eventRow("Mine").findViewById(R.id.listItemEventDeleteEvent).performClick();
        // The refusal is matched by part of its text; after it is dismissed, the server event must
        // still exist and not be marked deleted.
        RoutesTest.waitDialog(host, "cannot be deleted");
        RoutesTest.press(host, DialogInterface.BUTTON_POSITIVE);
        assertTrue(serverEvent(eventId) != null && !serverEvent(eventId).deleted);
        // The spare event has no other user attached, so its delete goes through on both the
        // server and the device.
        other.close();
        eventRow("Spare").findViewById(R.id.listItemEventDeleteEvent).performClick();
        host.runUntil(() -> serverEvent(spareId).deleted && eventNamed("Spare") == null, 10000);
    }

    /** Joined within 30 min of the start: pre-start at once and an alarm for the start; at the start the recording follows the event; the end closes it when the owner moves it near. */
    @Test
    public void theLifecycleRunsFromPreStartThroughStartToEnd() throws Exception {
        start("racer@example.com");
        RoutesTest.Peer other = new RoutesTest.Peer(host);
        int b = otherUser(other, "timer@example.com");
        // The start is 15 s ahead, well inside 30 minutes, so joining takes the starts-soon path
        // and an alarm at startAt.
        long startAt = System.currentTimeMillis() + 15000;
        int eventId = serverEvent(other, b, "Sprint", serverRoute(other, b, "straight"), startAt, startAt + 2 * 3600000);
        openEventsPage();
        activity.findViewById(R.id.refresh_button).performClick();
        eventRow("Sprint").findViewById(R.id.listItemEventJoinEvent).performClick();
        // Read right after the join click; the later identity checks compare against this same
        // Event object.
        Event event = eventNamed("Sprint");
        // the user closes the "joined, starts soon" warning; the pre-start follows it
        RoutesTest.waitDialog(host, activity.getString(R.string.event_joined_starts_soon));
        RoutesTest.press(host, DialogInterface.BUTTON_POSITIVE);
        // Status 2 on the server follows the dismissed warning, and by then tracking must be on
        // with the event planned.
        host.runUntil(() -> relation(eventId) != null && relation(eventId).status == 2, 10000);
        assertTrue(DataSet.getInstance().getEventPlanned() == event && UserSettings.getInstance().isTrackingEnabled());
        android.app.AlarmManager alarms = (android.app.AlarmManager) activity.getSystemService(android.content.Context.ALARM_SERVICE);
        // An alarm must be scheduled at exactly startAt, the same millisecond value that was sent
        // to the server.
        assertTrue(org.robolectric.Shadows.shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a -> a.getTriggerAtMs() == startAt));
        // start
        host.runUntil(() -> relation(eventId).status == 3, 25000);
        assertTrue(DataSet.getInstance().getEventInProgress() == event);
        assertTrue(DataSet.getInstance().getRouteInProgress() == event.getRoute());
        assertTrue(UserSettings.getInstance().isTrackingEnabled());
        // the owner moves the end near: pushed (77), downloaded, and the end comes
        other.ask(new Message(0, (short) 33, (short) 1, b).append(eventId).append(0x100).append(System.currentTimeMillis() + 5000));
        other.close();
        // The end shows as status 10 on the server and as no event in progress on the device.
        host.runUntil(() -> relation(eventId).status == 10, 20000);
        assertTrue(DataSet.getInstance().getEventInProgress() == null);
    }

    /**
     * Null when the event is gone from the server or me has no relation yet, which is why the
     * waits check for null before reading status.
     */
    private StubData.Relation relation(int eventId) {
        StubData.Event e = serverEvent(eventId);
        return e == null ? null : e.relations.get(me);
    }

    /** McEventCheckLifecycle on start-up: an event joined before the app was closed is planned again when it starts anew. */
    @Test
    public void aJoinedEventIsPlannedAgainAfterARestart() throws Exception {
        start("returner@example.com");
        RoutesTest.Peer other = new RoutesTest.Peer(host);
        int b = otherUser(other, "keeper@example.com");
        long now = System.currentTimeMillis();
        // Three hours ahead, so the join shows the plain joined dialog rather than the starts-soon
        // one.
        int eventId = serverEvent(other, b, "Night ride", serverRoute(other, b, "hill"), now + 3 * 3600000, now + 5 * 3600000);
        other.close();
        openEventsPage();
        activity.findViewById(R.id.refresh_button).performClick();
        eventRow("Night ride").findViewById(R.id.listItemEventJoinEvent).performClick();
        RoutesTest.waitDialog(host, activity.getString(R.string.event_joined_title));
        RoutesTest.press(host, DialogInterface.BUTTON_POSITIVE);
        // Status 1 on the server is confirmed before quitting, so the restart begins from a stored
        // join.
        host.runUntil(() -> relation(eventId) != null && relation(eventId).status == 1, 10000);
        host.quit();
        // The relaunched activity replaces the field, because the helpers and tearDown work
        // through activity and host.
        activity = host.launch();
        // Compared by name rather than by object identity after the restart.
        host.runUntil(() -> DataSet.getInstance().getEventPlanned() != null && "Night ride".equals(DataSet.getInstance().getEventPlanned().getName()), 10000);
    }

    /** The started event's route not loaded (its link dropped, as when the event's route changes) when the first fix comes: a track of the event still starts. */
    @Test
    public void aStartedEventWhoseRouteIsNotLoadedStillGetsItsTrack() throws Exception {
        start("follower@example.com");
        RoutesTest.Peer other = new RoutesTest.Peer(host);
        int b = otherUser(other, "setter@example.com");
        long startAt = System.currentTimeMillis() + 15000;
        // The start is 15 s ahead, so the event reaches status 3 within the 30 s wait below.
        int eventId = serverEvent(other, b, "Dash", serverRoute(other, b, "short"), startAt, startAt + 2 * 3600000);
        other.close();
        openEventsPage();
        activity.findViewById(R.id.refresh_button).performClick();
        eventRow("Dash").findViewById(R.id.listItemEventJoinEvent).performClick();
        Event event = eventNamed("Dash");
        RoutesTest.waitDialog(host, activity.getString(R.string.event_joined_starts_soon));
        RoutesTest.press(host, DialogInterface.BUTTON_POSITIVE);
        // Besides status 3 and the event in progress, the wait requires that no
        // McDataSetSetEventWatching task remains in the orchestrator, so none runs between the
        // route being dropped and the fix.
        host.runUntil(() -> relation(eventId) != null && relation(eventId).status == 3 && DataSet.getInstance().getEventInProgress() == event
                && eu.quaneno.tasks.Mc_Orchestrator.getInstance().findOtherTasksByExample(new eu.quaneno.tasks.dataset.McDataSetSetEventWatching()).isEmpty(), 30000);
        // the route is not loaded when the first fix comes (the data set takes both at once, before any redraw loads it)
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        // The fix is placed at 48.2, 16.37, well away from the route's points near 50.0, 14.0.
        fix.setLatitude(48.2);
        fix.setLongitude(16.37);
        fix.setSpeed(5f);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        // Both steps run as one block on the data set's handler, so nothing else on that thread
        // runs between dropping the route and delivering the fix.
        eu.quaneno.tasks.Mc_Orchestrator.getInstance().getDataSetHandler().post(() -> {
            event.setRoute(null);
            DataSet.getInstance().onNewLocation(fix, fix);
        });
        // The track must still be tied to the event through its remote id, within 5 s.
        host.runUntil(() -> DataSet.getInstance().getTrackInProgress() != null
                && DataSet.getInstance().getTrackInProgress().getEventRemoteId() == eventId, 5000);
    }
}
