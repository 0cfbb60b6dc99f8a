/*
 * Shared setup and helpers for the Robolectric event tests. start() creates the Host, launches
 * MainActivity through RoutesTest and registers a user, keeping that user's id in me for later
 * server lookups. The UI helpers click and then poll the host with runUntil until the expected
 * page or row appears, so each step waits on the app's background work instead of on fixed delays.
 * The static builders send raw Message requests through a RoutesTest.Peer to put users, routes and
 * events on the stub server. tearDown switches tracking off and drains the host before stopping
 * it, so it needs host to have been set.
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

/** What the events tests share: the app with a registered user, the events page and a second user on the server. */
public abstract class EventsBase {
    /**
     * Set by start, or directly by a test; every helper that polls or reads the stub server goes
     * through it.
     */
    Host host;
    MainActivity activity;
    /**
     * The registered user's id, read from UserSettings only after registration; tests match it
     * against server relation keys and owner ids.
     */
    int me;

    @After
    public void tearDown() throws Exception {
        // recording off before leaving, so the app closes all its parts (it keeps running while tracking)
        UserSettings.getInstance().setTrackingEnabled(false);
        // the app closes the track on its background threads before the user leaves
        host.run(1000);
        host.stop();
    }

    /**
     * Order matters: the host must exist before the activity starts, and the user id can be read
     * only once register has returned.
     */
    void start(String email) throws Exception {
        host = new Host();
        activity = RoutesTest.start(host);
        RoutesTest.register(host, email);
        me = UserSettings.getInstance().getUserId();
    }

    /**
     * Scans the data set in its order, skips null slots and returns the first event with that
     * exact name, or null; tests use it both to wait for an event and to confirm it is gone.
     */
    static Event eventNamed(String name) {
        DataSet ds = DataSet.getInstance();
        for (int i = 0; i < ds.getEventsCount(); i++) {
            Event e = ds.getEventByOrder(i);
            if (e != null && name.equals(e.getName()))
                return e;
        }
        return null;
    }

    /**
     * Reads the stub server's event list directly, bypassing the app, and returns null for an
     * unknown id; lambdas that dereference the result assume the event exists.
     */
    StubData.Event serverEvent(int id) {
        return host.server.events().stream().filter(e -> e.id == id).findFirst().orElse(null);
    }

    /**
     * A fragment counts only while resumed, so a page still in the back stack does not satisfy the
     * wait.
     */
    boolean shown(Class<?> page) {
        return activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> page.isInstance(f) && f.isResumed());
    }

    void openEventsPage() {
        // The events button is on the main screen, so any page covering the main fragment is
        // popped first.
        if (!activity.getMainFragment().isResumed()) {
            activity.onBackPressed();
            host.runUntil(() -> activity.getMainFragment().isResumed(), 5000);
        }
        activity.findViewById(R.id.button_config_events).performClick();
        host.runUntil(() -> shown(EventsPage.class), 5000);
    }

    /**
     * The wait only yields true or false, so the row is searched once more to return the view
     * itself.
     */
    View eventRow(String name) {
        RecyclerView list = activity.findViewById(R.id.events_recycler_view);
        host.runUntil(() -> findEventRow(list, name) != null, 10000);
        return findEventRow(list, name);
    }

    static View findEventRow(RecyclerView list, String name) {
        // An exact 800 by 1600 pixel measure and layout makes the list bind its rows before the
        // children are read; only rows that fit in that area become children and can be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.listItemEventName);
            if (t != null && name.equals(t.getText().toString()))
                return list.getChildAt(i);
        }
        return null;
    }

    /** A route with points on the server, made by the given user on another device. */
    static int serverRoute(RoutesTest.Peer peer, int user, String name) throws Exception {
        // The reply to the first message carries the new id, and the second message repeats that
        // id followed by a point count of 3.
        int id = peer.ask(new Message(0, (short) 19, (short) 1, user).append(name).append(System.currentTimeMillis())).readInt();
        Message upload = new Message(0, (short) 27, (short) 1, user).append(id).append(3);
        // Each point keeps longitude 14.0 and steps the latitude by 0.0001, with times of i times
        // 10000 ms; for example i = 2 gives latitude 50.0002 at 20000.
        for (int i = 0; i < 3; i++)
            upload.append(i).append(Point.lonToX(14.0)).append(Point.latToY(50.0 + i * 0.0001)).append(i * 10000L);
        peer.ask(upload);
        return id;
    }

    /** An event registered (49) by the given user from another client; visibility 1 = anyone may join. */
    static int serverEvent(RoutesTest.Peer peer, int user, String name, int routeId, long start, long end) throws Exception {
        // The new event's id is read from the reply; start and end go out as epoch milliseconds,
        // the same unit the tests compare with the server's start and end.
        return peer.ask(new Message(0, (short) 49, (short) 1, user).append(name).append((byte) 0).append((byte) 1).append((byte) 0)
                .append(start).append(end).append(routeId).append((byte) 1).append(0).append(1).append((short) 10).append(60)
                .append((byte) 11).append((byte) -1).append("")).readInt();
    }

    /** A second user, registered (39) from a plain client. */
    static int otherUser(RoutesTest.Peer peer, String email) throws Exception {
        // The new user's id comes from the answer's user id field, not from its payload.
        Message answer = peer.ask(new Message(0, (short) 39, (short) 1, 0).append(email).append("secret"));
        return answer.getUserId();
    }
}
