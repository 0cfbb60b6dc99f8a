/*
 * Robolectric tests that drive the app's route features through its screens against the test
 * server: GPX import from the document picker and from an opened file, a file that is not GPX,
 * listing and showing a route made by another client, renaming, deleting, binding a route to a
 * recording, and tasks that have nothing to do. Each test builds a Host through start(), which
 * sets up the GPX provider, grants location and waits until the device is known to the server. It
 * then registers a user with register() and acts on views, dialogs or intents, waiting for results
 * with Host.runUntil. GpxFiles serves test files by content URI, Peer talks to the server as a
 * second client over a WebSocket, and routeNamed reads the routes from the DataSet singleton.
 * tearDown turns recording off and lets the loopers run before it stops the host.
 */
package eu.quaneno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import eu.quaneno.com.Message;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import eu.quaneno.core.UserSettings;
import eu.quaneno.model.DataSet;
import eu.quaneno.model.Route;
import eu.quaneno.tasks.Mc_Orchestrator;
import eu.quaneno.tasks.user.McUserRegister;
import eu.quaneno.ui.MainActivity;
import eu.quaneno.ui.pages.RoutesPage;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-port-xhdpi")
public class RoutesTest {
    /**
     * Set by start() and used by the helpers and by tearDown, which stops it after each test.
     */
    private Host host;

    /** What a document provider gives the app: the file's name and size, and its bytes. */
    public static class GpxFiles extends ContentProvider {
        /**
         * Shared by put and query; it is made on the first put and kept for the rest of the run,
         * so a later put with the same name overwrites that file.
         */
        static File dir;

        static Uri put(String name, String content) throws IOException {
            if (dir == null) {
                dir = java.nio.file.Files.createTempDirectory("gpx").toFile();
            }
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write(content.getBytes(StandardCharsets.UTF_8));
            }
            Uri uri = Uri.parse("content://gpx.files/" + name);
            File file = new File(dir, name);
            // The supplier opens a new FileInputStream on each call, so every read of the URI
            // starts at the first byte; IOException is wrapped because the supplier cannot throw a
            // checked exception.
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
                try {
                    return new FileInputStream(file);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            });
            return uri;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Projection, selection and order are ignored: one row with the name and length of the
            // file named by the URI's last segment, e.g. ("ride.gpx", its byte count).
            File file = new File(dir, uri.getLastPathSegment());
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI gets the GPX MIME type.
            return "application/gpx+xml";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Nothing can be written through this provider: insert, delete and update change
            // nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** A GPX track of the given points (lat, lon pairs), with the track's name under trk. */
    static String gpx(double... latLon) {
        // Takes lat and lon pairs, so the count must be even; an odd count makes latLon[i + 1] run
        // past the end. For example gpx(50.0, 14.0) gives one trkpt with lat="50.0", lon="14.0"
        // and an ele of 100.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" creator=\"test\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
                + " <metadata><name>meta</name></metadata>\n <trk><name>a track</name><trkseg>\n");
        for (int i = 0; i < latLon.length; i += 2) {
            sb.append("  <trkpt lat=\"").append(latLon[i]).append("\" lon=\"").append(latLon[i + 1])
                    .append("\"><ele>100</ele></trkpt>\n");
        }
        return sb.append(" </trkseg></trk>\n</gpx>\n").toString();
    }


    /** Another client of the server (another device or user): sends Message frames, takes the answers. */
    static class Peer extends WebSocketListener {
        /**
         * Filled on OkHttp's listener thread and drained by ask on the test thread; a
         * LinkedBlockingQueue lets both threads share it.
         */
        final BlockingQueue<Message> inbox = new LinkedBlockingQueue<>();
        final WebSocket webSocket;

        Peer(Host host) {
            // The connection opens asynchronously; frames sent before it is open are queued by
            // OkHttp and go out once it is.
            webSocket = new OkHttpClient().newWebSocket(new Request.Builder().url(host.server.url()).build(), this);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            // Only binary frames become Messages; text frames fall to the listener's default
            // handler.
            inbox.add(new Message(bytes.toByteArray()));
        }

        /** Sends the request and returns its answer (the frame whose ticket is the request's id). */
        Message ask(Message request) throws InterruptedException {
            // Polls in 100 ms steps for up to 5 s; frames with another ticket are taken from the
            // inbox and dropped, so an answer to an earlier request cannot be picked up later.
            webSocket.send(ByteString.of(request.close().getBytes()));
            for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
                Message m = inbox.poll(100, TimeUnit.MILLISECONDS);
                if (m != null && m.getTicket() == request.getId())
                    return m;
            }
            // No answer in time fails the test with the request's subject.
            throw new AssertionError("no answer to subject " + request.getSubject());
        }

        void close() {
            // 1000 is the WebSocket status code for a normal closure.
            webSocket.close(1000, null);
        }
    }

    /** The latest dialog shown, or null. */
    static Dialog dialog() {
        // This may be a dialog that is already dismissed, so callers check isShowing.
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the latest (alert) dialog. */
    static void press(Host host, int which) {
        // The app shows both AndroidX and framework alert dialogs; any other Dialog type would
        // fail the cast. The 300 ms run lets the click's work finish.
        Dialog d = dialog();
        if (d instanceof androidx.appcompat.app.AlertDialog)
            ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
        else
            ((android.app.AlertDialog) d).getButton(which).performClick();
        host.run(300);
    }

    static void waitDialog(Host host, String text) {
        // Looks only at the latest dialog, for up to 10 s.
        host.runUntil(() -> {
            // The loaded test machine can lag the looper's clock behind the real one: the
            // watchdog then reports a gap while recording; the user closes that warning.
            if (dialog() != null && dialog().isShowing() && dialogText(dialog()).contains("Tracking was interrupted"))
                press(host, DialogInterface.BUTTON_POSITIVE);
            return dialog() != null && dialog().isShowing() && dialogText(dialog()).contains(text);
        }, 10000);
    }

    /** All texts of the dialog's views. */
    static String dialogText(Dialog d) {
        StringBuilder sb = new StringBuilder();
        // Depth-first through the dialog's views; each text is followed by a newline, so
        // contains() matches a title, a message or a button label.
        collect(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(android.view.View v, StringBuilder sb) {
        // Buttons are TextViews too, so their labels are part of the text.
        if (v instanceof TextView)
            sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                collect(((android.view.ViewGroup) v).getChildAt(i), sb);
    }

    /** The row of the page's list that shows this route's name. */
    static android.view.View row(Host host, RecyclerView list, String name) {
        // Waits up to 5 s for the row to be bound, then looks it up once more to return it.
        host.runUntil(() -> findRow(list, name) != null, 5000);
        return findRow(list, name);
    }

    private static android.view.View findRow(RecyclerView list, String name) {
        // A fixed 800 by 1600 px measure and layout makes the RecyclerView bind its rows in the
        // test; only rows laid out in that area are searched.
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1600, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.route_name);
            if (t != null && name.equals(t.getText().toString()))
                return list.getChildAt(i);
        }
        return null;
    }

    @After
    public void tearDown() throws Exception {
        // recording off before leaving, so the app closes all its parts (it keeps running while tracking)
        UserSettings.getInstance().setTrackingEnabled(false);
        // the app closes the track on its background threads before the user leaves
        host.run(1000);
        // Stopped only after the run above, so the track is closed first.
        host.stop();
    }

    private MainActivity start() throws Exception {
        host = new Host();
        return start(host);
    }

    /** Launches the app with a document provider for the test's GPX files and location granted; waits for the device to identify. */
    static MainActivity start(Host host) {
        // The authority gpx.files matches the URIs made by GpxFiles.put.
        Robolectric.setupContentProvider(GpxFiles.class, "gpx.files");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = host.launch();
        // Waits up to 30 s until the server has seen the device.
        host.runUntil(() -> !host.server.devices().isEmpty(), 30000);
        return activity;
    }

    /** Registers a new user through the app's own task, as the user page does. */
    static void register(Host host, String email) {
        // The callback does nothing; the wait below needs both a user id above 0 and this email,
        // so the wait ends only once this registration is stored.
        Mc_Orchestrator.enqueue(new McUserRegister().setUserEmail(email).setUserPassword("secret").setCallback(() -> {
        }));
        host.runUntil(() -> UserSettings.getInstance().getUserId() > 0
                && email.equals(UserSettings.getInstance().getUserEmail()), 10000);
    }

    static Route routeNamed(String name) {
        // Scans the routes in their order and returns the first with this name, or null if none
        // has it.
        DataSet ds = DataSet.getInstance();
        for (int i = 0; i < ds.getRoutesCount(); i++) {
            Route r = ds.getRouteByOrder(i);
            if (r != null && name.equals(r.getName()))
                return r;
        }
        return null;
    }

    private RoutesPage openRoutesPage(MainActivity activity) {
        activity.findViewById(R.id.button_config_routes).performClick();
        // Waits until a RoutesPage is resumed before returning the first RoutesPage among the
        // fragments.
        host.runUntil(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof RoutesPage && f.isResumed()), 5000);
        return (RoutesPage) activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof RoutesPage).findFirst().get();
    }

    /** The page's import button opens the document picker; the picked GPX becomes a route, stored and uploaded. */
    @Test
    public void importsGpxFromThePicker() throws Exception {
        MainActivity activity = start();
        register(host, "picker@example.com");
        RoutesPage page = openRoutesPage(activity);
        page.getView().findViewById(R.id.create_routes_import_button).performClick();
        host.run(200);
        ShadowActivity.IntentForResult picked = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(picked);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picked.intent.getAction());
        // three points, the last one far from the others: the app offers to fill the gap
        Uri uri = GpxFiles.put("ride.gpx", gpx(50.0, 14.0, 50.0001, 14.0, 50.0002, 14.0, 50.0102, 14.0));
        // Hands the picked URI back to the activity as the picker's result.
        shadowOf(activity).receiveResult(picked.intent, Activity.RESULT_OK, new Intent().setData(uri));
        host.runUntil(() -> dialog() != null && dialog().isShowing(), 30000);
        // The positive button accepts the offer to fill the gap.
        press(host, DialogInterface.BUTTON_POSITIVE);
        // The file holds 4 points, so more than 4 on the server means that the gap was filled with
        // extra points before the upload.
        host.runUntil(() -> routeNamed("ride") != null && routeNamed("ride").getRemoteId() > 0
                && routeNamed("ride").getSizeOnServer() > 4, 10000);
        Route route = routeNamed("ride");
        // Equal sizes mean that every local point reached the server.
        assertEquals(route.getSize(), route.getSizeOnServer());
        row(host, list(activity), "ride");
    }

    /** Opens a GPX file with the app (ACTION_VIEW): the routes page shows and the file becomes a route. */
    private Route openWithTheApp(MainActivity activity, String file, String name, double... latLon) throws Exception {
        return openWithTheApp(host, activity, file, name, latLon);
    }

    /**
     * Waits until the server holds as many points as the file has pairs, e.g. 4 values give 2
     * points.
     */
    static Route openWithTheApp(Host host, MainActivity activity, String file, String name, double... latLon) throws Exception {
        Uri uri = GpxFiles.put(file, gpx(latLon));
        // Delivered as a new intent, as when the running app is asked to open the file.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/gpx+xml"));
        host.runUntil(() -> routeNamed(name) != null && routeNamed(name).getSizeOnServer() == latLon.length / 2, 10000);
        return routeNamed(name);
    }

    private static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.routes_recycler_view);
    }

    @Test
    public void importsGpxOpenedWithTheApp() throws Exception {
        MainActivity activity = start();
        register(host, "viewer@example.com");
        // the name given inside trkseg replaces the file's name, and the points after it are read
        Uri uri = GpxFiles.put("file.gpx", gpx(50.0, 14.0, 50.0001, 14.0, 50.0002, 14.0, 50.0003, 14.0).replace("<trkseg>", "<trkseg><name>walk</name>"));
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/gpx+xml"));
        // The route is found by the name from the trkseg tag, with all 4 points uploaded.
        host.runUntil(() -> routeNamed("walk") != null && routeNamed("walk").getSizeOnServer() == 4, 10000);
        Route route = routeNamed("walk");
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof RoutesPage && f.isResumed()));
        // A route imported on this device shows its origin as local.
        assertEquals("local", ((TextView) row(host, list(activity), "walk").findViewById(R.id.origin)).getText().toString());
        assertTrue(host.server.routes().stream().anyMatch(r -> r.id == route.getRemoteId() && r.points.size() == 4 && "walk".equals(r.name)));
    }

    /** A file that is not GPX gives the warning that it holds no route points. */
    @Test
    public void aFileThatIsNotGpxGivesItsWarning() throws Exception {
        MainActivity activity = start();
        register(host, "notgpx@example.com");
        Uri uri = GpxFiles.put("notes.gpx", "these are notes, not a GPX file");
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/gpx+xml"));
        // The warning appears and the test closes it with the positive button.
        waitDialog(host, activity.getString(R.string.gpxHasNoRoutePoints));
        press(host, DialogInterface.BUTTON_POSITIVE);
        // No route reached the server.
        assertTrue(host.server.routes().isEmpty());
    }

    /** Refresh lists a route the user made on another device (29/30); showing it loads its points from the server (7/8) and fits the map to it. */
    @Test
    public void refreshListsServerRoutesAndShowsOneWithItsPoints() throws Exception {
        MainActivity activity = start();
        register(host, "lister@example.com");
        int me = UserSettings.getInstance().getUserId();
        Peer other = new Peer(host);
        // Registers a route under this user through the other client; the first int of the answer
        // is used as the route's id in the upload below.
        int id = other.ask(new Message(0, (short) 19, (short) 1, me).append("from elsewhere").append(System.currentTimeMillis())).readInt();
        // The upload carries the route id and a count of 3, then for each point its index, x, y
        // and a time: lon 14.000, 14.001 and 14.002, all at lat 50.0, 10 s apart.
        Message upload = new Message(0, (short) 27, (short) 1, me).append(id).append(3);
        for (int i = 0; i < 3; i++)
            upload.append(i).append(eu.quaneno.model.Point.lonToX(14.0 + i * 0.001)).append(eu.quaneno.model.Point.latToY(50.0)).append(i * 10000L);
        other.ask(upload);
        // Closed before the refresh, so the route reaches the app only through the refresh.
        other.close();
        openRoutesPage(activity);
        activity.findViewById(R.id.refresh_button).performClick();
        android.view.View row = row(host, list(activity), "from elsewhere");
        assertEquals("server", ((TextView) row.findViewById(R.id.origin)).getText().toString());
        // The row shows the 3 points held on the server.
        assertEquals("3", ((TextView) row.findViewById(R.id.size_on_server)).getText().toString());
        Route route = routeNamed("from elsewhere");
        assertEquals(id, route.getRemoteId());
        row.findViewById(R.id.icon_to_visible).performClick();
        // Showing the route loads its 3 points and marks it visible.
        host.runUntil(() -> route.isLoaded() && route.getSize() == 3 && route.isReportedVisible(), 10000);
        host.runUntil(() -> activity.getMainFragment().isResumed(), 5000);
    }

    /** Row tap: the new name is kept and sent to the server (21/22). */
    @Test
    public void renamesARoute() throws Exception {
        MainActivity activity = start();
        register(host, "renamer@example.com");
        Route route = openWithTheApp(activity, "hill.gpx", "hill", 50.0, 14.0, 50.0001, 14.0);
        row(host, list(activity), "hill").findViewById(R.id.route_info).performClick();
        // Waits for the dialog with the name input, which starts with the current name.
        host.runUntil(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.dialogInput_editText_input) != null, 5000);
        EditText input = dialog().findViewById(R.id.dialogInput_editText_input);
        assertEquals("hill", input.getText().toString());
        input.setText("Hill loop");
        press(host, DialogInterface.BUTTON_POSITIVE);
        row(host, list(activity), "Hill loop");
        // The new name must reach the server's copy of the route.
        host.runUntil(() -> host.server.routes().stream().anyMatch(r -> r.id == route.getRemoteId() && "Hill loop".equals(r.name)), 10000);
    }

    /** Delete icon: after the confirmation the route goes from the list and from the server (23/24). */
    @Test
    public void deletesARoute() throws Exception {
        MainActivity activity = start();
        register(host, "deleter@example.com");
        Route route = openWithTheApp(activity, "gone.gpx", "gone", 50.0, 14.0, 50.0001, 14.0);
        row(host, list(activity), "gone").findViewById(R.id.icon_delete).performClick();
        waitDialog(host, "Delete route?");
        press(host, DialogInterface.BUTTON_POSITIVE);
        // Gone from the DataSet and from the list; the server is then checked for the route marked
        // as deleted.
        host.runUntil(() -> routeNamed("gone") == null && findRow(list(activity), "gone") == null, 10000);
        host.runUntil(() -> host.server.routes().stream().anyMatch(r -> r.id == route.getRemoteId() && r.deleted), 10000);
    }

    /** MainWidget's route button: the picker's choice is bound to a new recording, progress follows the fixes; the button again unbinds it. */
    @Test
    public void bindsARouteToTheRecordingAndUnbindsIt() throws Exception {
        MainActivity activity = start();
        register(host, "rider@example.com");
        Route route = openWithTheApp(activity, "lane.gpx", "lane", 50.0, 14.0, 50.0001, 14.0, 50.0002, 14.0, 50.0003, 14.0, 50.0004, 14.0, 50.0005, 14.0);
        activity.onBackPressed();
        host.runUntil(() -> activity.getMainFragment().isResumed(), 5000);
        activity.findViewById(R.id.button_action_route).performClick();
        host.runUntil(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.route_picker_recycler_view) != null, 5000);
        RecyclerView picker = dialog().findViewById(R.id.route_picker_recycler_view);
        row(host, picker, "lane").findViewById(R.id.route_info).performClick();
        // Picking the row binds that same Route object and turns recording on.
        host.runUntil(() -> DataSet.getInstance().getRouteInProgress() == route && UserSettings.getInstance().isTrackingEnabled(), 5000);
        // the rider moves along the route: a fix a second, 5.5 m apart
        long time = System.currentTimeMillis();
        // Eleven fixes, lat 50.0 to 50.0005 in steps of 0.00005, covering the route's six points,
        // which are 0.0001 apart.
        for (int i = 0; i <= 10; i++) {
            host.gpsFix(50.0 + i * 0.00005, 14.0, 5f, 5f, time += 1000);
            host.run(100);
        }
        // At least the third route point must count as reached.
        host.runUntil(() -> DataSet.getInstance().getTrackInProgress() != null && DataSet.getInstance().getTrackInProgress().getRoutePointReached() >= 3, 5000);
        assertTrue(DataSet.getInstance().getTrackInProgress().getRoute() == route);
        activity.findViewById(R.id.button_action_route).performClick();
        waitDialog(host, "Unbind route?");
        press(host, DialogInterface.BUTTON_POSITIVE);
        host.runUntil(() -> DataSet.getInstance().getRouteInProgress() == null, 5000);
    }

    /** Tasks with nothing to do end and their chains go on: the event of a route tied to none, the unbinding of a recording that follows no route. */
    @Test
    public void ensuringNoEventAndUnbindingNoRouteFinish() throws Exception {
        MainActivity activity = start();
        register(host, "plain@example.com");
        Route route = openWithTheApp(activity, "flat.gpx", "flat", 50.0, 14.0, 50.0001, 14.0);
        boolean[] ensured = {false};
        // The route is tied to no event; the test needs only that the callback runs.
        Mc_Orchestrator.enqueue(new eu.quaneno.tasks.routes.McRouteEnsureEvent().setRoute(route).setCallback(() -> ensured[0] = true));
        host.runUntil(() -> ensured[0], 5000);
        activity.onBackPressed();
        host.runUntil(() -> activity.getMainFragment().isResumed(), 5000);
        activity.findViewById(R.id.button_recording).performClick();
        host.runUntil(() -> UserSettings.getInstance().isTrackingEnabled(), 5000);
        long time = System.currentTimeMillis();
        for (int i = 0; i <= 5; i++) {
            host.gpsFix(50.0 + i * 0.00005, 14.0, 5f, 5f, time += 1000);
            host.run(100);
        }
        host.runUntil(() -> DataSet.getInstance().getTrackInProgress() != null, 5000);
        boolean[] unbound = {false};
        // The track follows no route; confirm() is set, so the unbind runs without asking, and its
        // callback must still be called.
        Mc_Orchestrator.enqueue(new eu.quaneno.tasks.routes.McRouteUnBind().setTrack(DataSet.getInstance().getTrackInProgress())
                .confirm().setCallback(() -> unbound[0] = true));
        host.runUntil(() -> unbound[0], 5000);
        // Unbinding nothing leaves the track and the recording running.
        assertTrue(DataSet.getInstance().getTrackInProgress() != null && UserSettings.getInstance().isTrackingEnabled());
    }

    /** A GPX file from an app whose provider answers no query (no name, no size): the route is still made, named by its name tag. */
    @Test
    public void importsGpxWhoseProviderTellsNoName() throws Exception {
        MainActivity activity = start();
        register(host, "shared@example.com");
        byte[] content = gpx(50.0, 14.0, 50.0001, 14.0, 50.0002, 14.0).replace("<trkseg>", "<trkseg><name>shared walk</name>").getBytes(StandardCharsets.UTF_8);
        // No provider is set up for this authority; only an input stream is registered, so the app
        // gets the bytes but no name or size.
        Uri uri = Uri.parse("content://other.app/document/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new java.io.ByteArrayInputStream(content));
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/gpx+xml"));
        // The route takes the name from the trkseg tag and uploads its 3 points.
        host.runUntil(() -> routeNamed("shared walk") != null && routeNamed("shared walk").getSizeOnServer() == 3, 10000);
    }
}
