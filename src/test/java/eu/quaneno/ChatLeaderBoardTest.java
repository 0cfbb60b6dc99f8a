package eu.quaneno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.ArrayList;
import java.util.List;

import eu.quaneno.com.Message;
import eu.quaneno.core.UserSettings;
import eu.quaneno.model.ChatMessage;
import eu.quaneno.model.DataSet;
import eu.quaneno.model.Event;
import eu.quaneno.model.Point;
import eu.quaneno.tasks.Mc_Orchestrator;
import eu.quaneno.tasks.dataset.McDataSetSetEventWatching;
import eu.quaneno.tasks.events.McEventsDownload;
import eu.quaneno.tasks.events.McEventsProcessListReceived;
import eu.quaneno.ui.MainActivity;
import eu.quaneno.ui.pages.EventsPage;
import eu.quaneno.ui.pages.UserPage;

/** The chat and the leaderboard of the watched event, with a second user in the event speaking to the server stand-in from a plain client. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(qualifiers = "w400dp-h800dp-port-xhdpi", shadows = ChatLeaderBoardTest.RecordingCanvas.class)
public class ChatLeaderBoardTest {
    /** Route points along a meridian, about 55 m apart. */
    private static final int ROUTE_POINTS = 5;

    private Host host;
    private MainActivity activity;
    private RoutesTest.Peer peer;
    private int me, rival, eventId;

    /** Canvas that also keeps the colour of each point and each text drawn (the map draws competitors as points with labels). */
    @Implements(Canvas.class)
    public static class RecordingCanvas extends ShadowLegacyCanvas {
        static final List<String> drawn = new ArrayList<>();

        @Implementation
        protected void drawPoint(float x, float y, Paint paint) {
            synchronized (drawn) {
                drawn.add("point " + paint.getColor());
            }
        }

        @Override
        @Implementation
        protected void drawText(String text, float x, float y, Paint paint) {
            synchronized (drawn) {
                drawn.add("text " + text);
            }
            super.drawText(text, x, y, paint);
        }
    }

    @After
    public void tearDown() throws Exception {
        if (peer != null)
            peer.close();
        host.stop();
    }

    private static double x() {
        return Point.lonToX(14.0);
    }

    private static double y(int i) {
        return Point.latToY(50.0 + i * 0.0005);
    }

    /** The app runs, its user registered; a second user ("rival") on another client. */
    private void start(String email) throws Exception {
        host = new Host();
        activity = RoutesTest.start(host);
        RoutesTest.register(host, email);
        me = UserSettings.getInstance().getUserId();
        peer = new RoutesTest.Peer(host);
        rival = peer.ask(new Message(0, (short) 39, (short) 1, 0).append("rival@example.com").append("secret")).getUserId();
    }

    /** The rival makes an event with a route (19/27, 49); the app's user joins it from another device (51). */
    private void event() throws Exception {
        int routeId = peer.ask(new Message(0, (short) 19, (short) 1, rival).append("hill").append(System.currentTimeMillis())).readInt();
        Message points = new Message(0, (short) 27, (short) 1, rival).append(routeId).append(ROUTE_POINTS);
        for (int i = 0; i < ROUTE_POINTS; i++)
            points.append(i).append(x()).append(y(i)).append(i * 10000L);
        peer.ask(points);
        long now = System.currentTimeMillis();
        eventId = peer.ask(new Message(0, (short) 49, (short) 2, rival).append("Hill race").append((byte) 0).append((byte) 1).append((byte) 0)
                .append(now + 3 * 3600000L).append(now + 5 * 3600000L).append(routeId).append((byte) 0).append(0).append(1).append((short) 10).append(10)
                .append((byte) 11).append((byte) -1).append("")).readInt();
        peer.ask(new Message(0, (short) 51, (short) 1, me).append(eventId).append(""));
    }

    /** A track of the user (9, 11) along the first points of the route, one fix per step, the last one taken at lastFix. */
    private void track(int user, int event, int routePoints, long step, long lastFix) throws Exception {
        int trackId = peer.ask(new Message(0, (short) 9, (short) 2, user).append((short) 0).append(0).append(event).append((String) null)).readInt();
        Message upload = new Message(0, (short) 11, (short) 2, user).append(trackId).append(0).append(routePoints - 1);
        for (int i = 0; i < routePoints; i++)
            upload.append(i).append(x()).append(y(i)).append(lastFix - (routePoints - 1 - i) * step)
                    .append((short) 0).append((short) 0).append((byte) 5);
        peer.ask(upload);
    }

    private boolean shown(Class<?> page) {
        return activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> page.isInstance(f) && f.isResumed());
    }

    /** The user watches the event: events page, refresh, the event's eye icon. */
    private void watch() {
        activity.findViewById(R.id.button_config_events).performClick();
        host.runUntil(() -> shown(EventsPage.class), 5000);
        activity.findViewById(R.id.refresh_button).performClick();
        // the user waits for the refreshed list: its answer restores the watched event kept in the settings
        host.runUntil(() -> Mc_Orchestrator.getInstance().findOtherTasksByExample(new McEventsDownload()).isEmpty()
                && Mc_Orchestrator.getInstance().findOtherTasksByExample(new McEventsProcessListReceived()).isEmpty()
                && Mc_Orchestrator.getInstance().findOtherTasksByExample(new McDataSetSetEventWatching()).isEmpty(), 10000);
        View row = row(R.id.events_recycler_view, R.id.listItemEventName, "Hill race");
        row.findViewById(R.id.listItemEventVisibility).performClick();
        host.runUntil(() -> DataSet.getInstance().getEventWatching() != null
                && DataSet.getInstance().getEventWatching().getRemoteId() == eventId
                && activity.getMainFragment().isResumed(), 10000);
    }

    /** The first row of the list whose text view shows a text starting with (or containing, for the chat) this text. */
    private View row(int list, int text, String start) {
        host.runUntil(() -> findRow(list, text, start) != null, 10000);
        return findRow(list, text, start);
    }

    private View findRow(int listId, int text, String start) {
        RecyclerView list = activity.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(text);
            if (t != null && t.getText().toString().contains(start))
                return list.getChildAt(i);
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The chat messages on the server for the event (59/60), as "id userId marker content". */
    private List<String> serverChat() throws Exception {
        Message answer = peer.ask(new Message(0, (short) 59, (short) 1, rival).append(eventId).append(-1));
        List<String> list = new ArrayList<>();
        for (int n = answer.readInt(), i = 0; i < n; i++) {
            int id = answer.readInt(), user = answer.readInt();
            answer.readByte();
            short marker = answer.readShort();
            answer.readDouble();
            answer.readDouble();
            answer.readLong();
            list.add(id + " " + user + " " + marker + " " + answer.readString());
        }
        return list;
    }

    /** The rival's message in the watched event arrives (59/60) and shows with the rival's nick, asked for the unknown sender (67/68). */
    @Test
    public void messagesOfTheWatchedEventShowWithTheSendersNick() throws Exception {
        start("reader@example.com");
        event();
        peer.ask(new Message(0, (short) 57, (short) 1, rival).append(eventId).append((byte) 0).append((short) 0)
                .append(x()).append(y(0)).append(System.currentTimeMillis()).append("hello from the top"));
        watch();
        row(R.id.view_chat_recycler, R.id.listItemChatMessageContent, "rival: hello from the top");
    }

    /** Typed "@12 …" and sent: the message goes to the server (57/58) addressed to 12 without the marker, and the local copy takes the server's id. */
    @Test
    public void typedMessageIsSentAndTakesTheServerId() throws Exception {
        start("sender@example.com");
        event();
        watch();
        EditText input = activity.findViewById(R.id.input_new_message);
        input.setText("@12 see you at the top");
        host.run(100);
        activity.findViewById(R.id.button_send_chat).performClick();
        host.runUntil(() -> DataSet.getInstance().getChatMessagesCount() == 1
                && DataSet.getInstance().getChatMessage(0).getMessageId() < 1000000, 10000);
        ChatMessage sent = DataSet.getInstance().getChatMessage(0);
        assertEquals(List.of(sent.getMessageId() + " " + me + " 12 see you at the top"), serverChat());
        assertEquals("", input.getText().toString());
        row(R.id.view_chat_recycler, R.id.listItemChatMessageContent, "me: [12] see you at the top");
    }

    /** The chat's extend button moves the chat over the map and back. */
    @Test
    public void chatExtendButtonExtendsAndCollapses() throws Exception {
        host = new Host();
        activity = RoutesTest.start(host);
        host.runUntil(() -> ((Button) activity.findViewById(R.id.button_extend_chat)).hasOnClickListeners(), 5000);
        View content = activity.findViewById(R.id.layout_chat_content);
        View own = activity.findViewById(R.id.layout_nested_chat);
        Button extend = activity.findViewById(R.id.button_extend_chat);
        extend.performClick();
        host.run(100);
        assertTrue(content.getParent() == activity.getMainFragment().getView());
        assertEquals("\u25BC", extend.getText().toString());
        extend.performClick();
        host.run(100);
        assertTrue(content.getParent() == own);
        assertEquals("\u25B2", extend.getText().toString());
    }

    /** Logged out, typing into the chat proposes registration; accepted, the account page opens. */
    @Test
    public void typingLoggedOutLeadsToTheAccountPage() throws Exception {
        host = new Host();
        activity = RoutesTest.start(host);
        host.runUntil(() -> ((Button) activity.findViewById(R.id.button_extend_chat)).hasOnClickListeners(), 5000);
        EditText input = activity.findViewById(R.id.input_new_message);
        input.setText("hi all");
        assertEquals("", input.getText().toString());
        RoutesTest.waitDialog(host, activity.getString(R.string.sales_argument_chat));
        RoutesTest.press(host, DialogInterface.BUTTON_POSITIVE);
        host.runUntil(() -> shown(UserPage.class), 5000);
    }

    /** Both users' tracks in the event: the stand-in ranks them (35/36); the board shows rank, nick, route distance and gap. */
    @Test
    public void leaderBoardShowsTheCompetitorsOfTheWatchedEvent() throws Exception {
        start("runner@example.com");
        event();
        long now = System.currentTimeMillis();
        track(rival, eventId, ROUTE_POINTS, 10000, now - 5000);
        track(me, eventId, 3, 20000, now - 5000);
        watch();
        View first = row(R.id.leaderboard_list, R.id.leaderboard_key, "1");
        View second = row(R.id.leaderboard_list, R.id.leaderboard_key, "2");
        assertEquals("rival", text(first, R.id.leaderboard_nick));
        assertEquals((int) (Point.distanceMeters(x(), y(0), x(), y(ROUTE_POINTS - 1))) + "m", text(first, R.id.leaderboard_distance));
        assertEquals("0:00:00", text(first, R.id.leaderboard_gap));
        assertEquals("runner", text(second, R.id.leaderboard_nick));
        assertEquals((int) (Point.distanceMeters(x(), y(0), x(), y(2))) + "m", text(second, R.id.leaderboard_distance));
        // at the third route point after 40 s, where the rival was after 20 s
        assertEquals("+0:00:20", text(second, R.id.leaderboard_gap));
    }

    /** The leaderboard's extend button moves the board over the map and back. */
    @Test
    public void leaderBoardExtendButtonExtendsAndCollapses() throws Exception {
        host = new Host();
        activity = RoutesTest.start(host);
        host.runUntil(() -> ((Button) activity.findViewById(R.id.button_extend_leaderboard)).hasOnClickListeners(), 5000);
        View content = activity.findViewById(R.id.leader_board_content);
        View own = activity.findViewById(R.id.leader_board_layout);
        Button extend = activity.findViewById(R.id.button_extend_leaderboard);
        extend.performClick();
        host.run(100);
        assertTrue(content.getParent() == activity.getMainFragment().getView());
        assertEquals("\u25BC", extend.getText().toString());
        extend.performClick();
        host.run(100);
        assertTrue(content.getParent() == own);
        assertEquals("\u25B2", extend.getText().toString());
    }

    /** The competitors are drawn on the map, labelled rank•nick, each dot in the colour of its last fix's age. */
    @Test
    public void competitorsAreDrawnOnTheMapByTheAgeOfTheirFix() throws Exception {
        start("walker@example.com");
        event();
        long now = System.currentTimeMillis();
        track(rival, eventId, ROUTE_POINTS, 10000, now - 10000);
        track(me, eventId, 3, 10000, now - 30 * 60000L);
        synchronized (RecordingCanvas.drawn) {
            RecordingCanvas.drawn.clear();
        }
        watch();
        int fresh = activity.getResources().getColor(R.color.competitorColorAge1);
        int old = activity.getResources().getColor(R.color.competitorColorAge4);
        host.runUntil(() -> drawnBefore("1•rival", fresh) && drawnBefore("2•walker", old), 10000);
    }

    /** Whether the label was drawn right after a point of this colour. */
    private static boolean drawnBefore(String label, int colour) {
        synchronized (RecordingCanvas.drawn) {
            for (int i = 1; i < RecordingCanvas.drawn.size(); i++)
                if (RecordingCanvas.drawn.get(i).equals("text " + label) && RecordingCanvas.drawn.get(i - 1).equals("point " + colour))
                    return true;
        }
        return false;
    }

    /** Without a watched event the board lists no other users; "display others" on the settings page asks again (35/36) and adds the other users with a recent fix. */
    @Test
    public void displayOthersShowsOtherUsersWithoutAnEvent() throws Exception {
        host = new Host();
        activity = RoutesTest.start(host);
        peer = new RoutesTest.Peer(host);
        rival = peer.ask(new Message(0, (short) 39, (short) 1, 0).append("rival@example.com").append("secret")).getUserId();
        track(rival, 0, 3, 10000, System.currentTimeMillis() - 5000);
        long before = System.currentTimeMillis();
        // registering reloads the data and with it asks for the competitors
        RoutesTest.register(host, "loner@example.com");
        host.runUntil(() -> DataSet.getInstance().getCompetitorsLastUpdate() > before, 10000);
        assertEquals(0, DataSet.getInstance().getCompetitorsCount());
        activity.findViewById(R.id.button_fragment_left).performClick();
        host.runUntil(() -> activity.findViewById(R.id.button_config_settings) != null
                && activity.findViewById(R.id.button_config_settings).hasOnClickListeners(), 5000);
        activity.findViewById(R.id.button_config_settings).performClick();
        host.runUntil(() -> activity.findViewById(R.id.checkDisplayOthersId) != null && activity.findViewById(R.id.checkDisplayOthersId).isShown(), 5000);
        activity.findViewById(R.id.checkDisplayOthersId).performClick();
        activity.onBackPressed();
        host.runUntil(() -> activity.getMainFragment().isResumed(), 5000);
        View other = row(R.id.leaderboard_list, R.id.leaderboard_nick, "rival");
        assertEquals("\u273F", text(other, R.id.leaderboard_key));
        assertEquals("0:00:20", text(other, R.id.leaderboard_gap));
    }

    /** Logged out, one typed character and a tap on the dimmed send button: nothing is sent and the character stays. */
    @Test
    public void dimmedSendButtonSendsNothing() throws Exception {
        host = new Host();
        activity = RoutesTest.start(host);
        host.runUntil(() -> ((Button) activity.findViewById(R.id.button_extend_chat)).hasOnClickListeners(), 5000);
        EditText input = activity.findViewById(R.id.input_new_message);
        input.setText("h");
        View send = activity.findViewById(R.id.button_send_chat);
        assertEquals(0.5f, send.getAlpha(), 0f);
        send.performClick();
        host.run(300);
        assertEquals("h", input.getText().toString());
    }

    /** The data of an old version of the app (database version 5) is upgraded at start: the chat's table is there. */
    @Test
    public void anOldDatabaseIsUpgradedWithTheChatTable() throws Exception {
        java.io.File file = org.robolectric.RuntimeEnvironment.getApplication().getDatabasePath("QuaneNo-Trace.db");
        file.getParentFile().mkdirs();
        android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE properties (key TEXT, value TEXT, PRIMARY KEY (key))");
        old.setVersion(5);
        old.close();
        host = new Host();
        activity = RoutesTest.start(host);
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(file.getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
        try (android.database.Cursor c = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = 'messages'", null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        } finally {
            db.close();
        }
    }

    /** A message of several lines, a later one starting with a word and a number, is sent whole and to nobody in particular. */
    @Test
    public void multiLineMessageIsSentWhole() throws Exception {
        start("lines@example.com");
        event();
        watch();
        EditText input = activity.findViewById(R.id.input_new_message);
        input.setText("see you at the top\nbring 2 bottles");
        host.run(100);
        activity.findViewById(R.id.button_send_chat).performClick();
        host.runUntil(() -> DataSet.getInstance().getChatMessagesCount() == 1
                && DataSet.getInstance().getChatMessage(0).getMessageId() < 1000000, 10000);
        ChatMessage sent = DataSet.getInstance().getChatMessage(0);
        assertEquals(List.of(sent.getMessageId() + " " + me + " 0 see you at the top\nbring 2 bottles"), serverChat());
    }
}
