/*
 * Drives the tracks page of the running app under Robolectric. Each test builds its own Host.
 * start() grants location, launches the app and registers a user. record() then makes a track from
 * fed location fixes, openTracksPage() opens the list, and row() finds a track's row to tap.
 * Checks look at both DataSet and host.server's track list, so tests that check the server first
 * wait for the track's upload. Dialogs that have no known text are found by counting the shown
 * dialogs before an action with dialogs() and waiting for a later one with newDialog().
 */
package eu.quaneno;

import static eu.quaneno.RecordingTest.answer;
import static eu.quaneno.RecordingTest.click;
import static eu.quaneno.RecordingTest.dialog;
import static eu.quaneno.RecordingTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import eu.quaneno.com.Message;
import eu.quaneno.core.UserSettings;
import eu.quaneno.model.DataSet;
import eu.quaneno.model.Track;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;
import stubs.StubData;

/** Issue 7: the tracks page, on tracks recorded on the device and tracks only the server holds. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-port-xhdpi")
public class TracksPageTest {
    private Host host;
    /**
     * Time of the next location fix. start() sets it to now, and each record() stores what
     * RecordingTest.fixes returns, so a second recording's fixes follow the first's.
     */
    private long fixTime;
    /**
     * One-element array handed to RecordingTest.fixes on every recording, so all recordings in a
     * test share the same array.
     */
    private final double[] latitude = {48.2};

    @After
    public void tearDown() throws Exception {
        // quit runs before stop after every test.
        host.quit();
        host.stop();
    }

    /** The user's other phone: records a track of n points and uploads it (9, 11) as that user. */
    static class OtherPhone extends RoutesTest.Peer {
        OtherPhone(Host host) {
            super(host);
        }

        /**
         * Message 9 creates the track on the server, and the first int of the reply is taken as
         * its id. Message 11 then carries all n points at once, announced as indexes 0 to n-1.
         */
        int recordTrack(int userId, String name, int n) throws InterruptedException {
            int trackId = ask(new Message(0, (short) 9, (short) 2, userId).append((short) 10).append(0).append(0).append(name)).readInt();
            Message points = new Message(0, (short) 11, (short) 2, userId).append(trackId).append(0).append(n - 1);
            // Points start one hour back and are 5 s apart: the 12 points of the refresh test span
            // 55 s, all before now.
            long t = System.currentTimeMillis() - 3_600_000;
            // The first coordinate grows by 1e-6 per point while the second stays 0.3550. Bearing
            // 0, speed 3 and accuracy 5 pass through Message's encoders.
            for (int i = 0; i < n; i++)
                points.append(i).append(0.5446 + i * 1e-6).append(0.3550).append(t + i * 5000L)
                    .append(Message.encodeBearing(0)).append(Message.encodeSpeed(3)).append(Message.encodeAccuracy(5));
            ask(points);
            // Closes this peer's connection once both requests are done, before handing back the
            // id.
            close();
            return trackId;
        }
    }

    /**
     * Order of steps: the location grant comes before launch, fixTime is read right after launch
     * so fixes are timed from then, and registration comes last.
     */
    private void start() {
        RecordingTest.grantLocation();
        host.launch();
        fixTime = System.currentTimeMillis();
        RecordingTest.registerThroughStart(host, "walker@example.com");
    }

    /** Records a track of 20 fixes (about 75 m) and stops it. */
    private Track record() {
        // The same button starts and stops recording. The track is fetched between the two taps,
        // while it is still the track in progress.
        click(host, R.id.button_recording);
        fixTime = RecordingTest.fixes(host, fixTime, latitude, 20);
        Track track = DataSet.getInstance().getTrackInProgress();
        click(host, R.id.button_recording);
        // Stopping asks for confirmation. The dialog is matched by its full message, built with 50
        // as the format argument.
        answer(host, dialog(host, host.activity.getString(R.string.tracking_stop_confirm_message, 50)), DialogInterface.BUTTON_POSITIVE);
        // The stop completes asynchronously, so the track is returned only once it is no longer in
        // progress.
        runUntil(host, () -> !track.isInProgress(), 5000);
        return track;
    }

    /**
     * Page 2 of the view pager holds the tracks button. The short runs let the pager settle and
     * the list lay out before it is used.
     */
    private RecyclerView openTracksPage() {
        ((ViewPager) host.activity.findViewById(R.id.viewpager)).setCurrentItem(2);
        host.run(300);
        click(host, R.id.button_config_tracks);
        runUntil(host, () -> host.activity.findViewById(R.id.tracks_recycler_view) != null, 5000);
        RecyclerView list = host.activity.findViewById(R.id.tracks_recycler_view);
        host.run(300);
        return list;
    }

    /**
     * Finds the adapter position by object identity in DataSet's order, which assumes the list
     * shows tracks in that same order. position stays -1 if the track is not in DataSet.
     */
    private View row(RecyclerView list, Track track) {
        int position = -1;
        for (int i = 0; i < DataSet.getInstance().getTracksCount(); i++)
            if (DataSet.getInstance().getTrackByOrder(i) == track)
                position = i;
        // Scrolling first binds the row, so findViewHolderForAdapterPosition can return its
        // holder.
        list.scrollToPosition(position);
        host.run(200);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return holder.itemView;
    }

    private void tap(View view) {
        view.performClick();
        host.run(200);
    }

    /** Waits for a dialog shown after the first `before` ones (the app's sleep warning aside). */
    private AlertDialog newDialog(int before) {
        // Only dialogs from index before onward are scanned. Later matches overwrite earlier ones,
        // so the newest showing AlertDialog is returned. The wait lasts up to 5 s.
        AlertDialog[] found = {null};
        runUntil(host, () -> {
            java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
            for (int i = before; i < shown.size(); i++)
                if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing())
                    found[0] = (AlertDialog) shown.get(i);
            return found[0] != null;
        }, 5000);
        return found[0];
    }

    /**
     * Count of dialogs shown so far, taken as the before index for newDialog.
     */
    private static int dialogs() {
        return org.robolectric.shadows.ShadowDialog.getShownDialogs().size();
    }

    private static Track byRemoteId(int id) {
        return DataSet.getInstance().getTrackByRemoteId(id);
    }

    /** The page lists the device's tracks; refresh brings in the server's; showing one loads its points onto the map. */
    @Test
    public void refreshBringsTheServerTracksWhosePointsLoadWhenShown() throws Exception {
        host = new Host();
        start();
        Track local = record();
        int serverOnly = new OtherPhone(host).recordTrack(UserSettings.getInstance().getUserId(), "From the old phone", 12);
        RecyclerView list = openTracksPage();
        // Before the refresh only the recorded track is listed, marked as local.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("local", ((TextView) row(list, local).findViewById(R.id.textViewTrackOrigin)).getText().toString());

        // The download button fetches the server's tracks. The wait ends once DataSet knows the
        // other phone's track by its remote id.
        click(host, R.id.button_download_tracks);
        runUntil(host, () -> byRemoteId(serverOnly) != null, 5000);
        host.run(300);
        assertEquals(2, list.getAdapter().getItemCount());
        Track other = byRemoteId(serverOnly);
        View otherRow = row(list, other);
        assertEquals("server", ((TextView) otherRow.findViewById(R.id.textViewTrackOrigin)).getText().toString());
        assertEquals("From the old phone", ((TextView) otherRow.findViewById(R.id.textViewTrackName)).getText().toString());
        // A track brought in by the refresh is listed without its points, so isLoaded is still
        // false.
        assertFalse(other.isLoaded());

        // Showing the track loads its points, and the count must match the 12 that the other phone
        // uploaded.
        tap(otherRow.findViewById(R.id.iconVisibility));
        runUntil(host, () -> other.isLoaded() && other.isVisible(), 5000);
        assertEquals(12, other.getSize());
    }

    /** A row tap renames the track; the name is stored and sent to the server (17/18). */
    @Test
    public void rowTapRenamesTheTrackAndSendsTheName() throws Exception {
        host = new Host();
        start();
        Track track = record();
        RecyclerView list = openTracksPage();
        // Waits for the upload to give the track a remote id, so the server holds the track whose
        // name is checked later.
        runUntil(host, () -> track.getRemoteId() > 0, 5000);
        tap(row(list, track).findViewById(R.id.itemTracks));
        AlertDialog[] input = {null};
        // The rename dialog is recognised by its input field, not by any text.
        runUntil(host, () -> {
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
                if (d.isShowing() && d.findViewById(R.id.dialogInput_editText_input) != null)
                    input[0] = (AlertDialog) d;
            return input[0] != null;
        }, 5000);
        ((EditText) input[0].findViewById(R.id.dialogInput_editText_input)).setText("Morning walk");
        answer(host, input[0], DialogInterface.BUTTON_POSITIVE);
        runUntil(host, () -> "Morning walk".equals(track.getName()), 5000);
        // host.server.tracks().get(0) is this test's only uploaded track.
        runUntil(host, () -> "Morning walk".equals(host.server.tracks().get(0).name), 5000);
        host.run(300);
        assertEquals("Morning walk", ((TextView) row(list, track).findViewById(R.id.textViewTrackName)).getText().toString());
    }

    /** The combine icon merges a track with the preceding one after a confirm: one track of both points, uploaded; the two old ones deleted. */
    @Test
    public void combineMergesWithThePrecedingTrack() throws Exception {
        host = new Host();
        start();
        Track first = record();
        Track second = record();
        // Both tracks are uploaded before merging, since the old ones must later show as deleted
        // on the server.
        runUntil(host, () -> first.getRemoteId() > 0 && second.getRemoteId() > 0, 5000);
        // Expected size of the merged track, for example 20 + 20 = 40 if each recording stored
        // twenty points.
        int points = first.getSize() + second.getSize();
        RecyclerView list = openTracksPage();
        int before = dialogs();
        // The second recorded track's combine icon is drawn at alpha 0.3; the first track's icon
        // is the one tapped.
        assertEquals(0.3f, row(list, second).findViewById(R.id.iconCombine).getAlpha(), 0);
        tap(row(list, first).findViewById(R.id.iconCombine));
        AlertDialog confirm = newDialog(before);
        answer(host, confirm, DialogInterface.BUTTON_POSITIVE);
        // Done when one track is left and its server size equals the summed count. 30 s leaves
        // time for the merge and its upload.
        runUntil(host, () -> DataSet.getInstance().getTracksCount() == 1 && DataSet.getInstance().getTrackByOrder(0).getSizeOnServer() == points, 30000);
        Track merged = DataSet.getInstance().getTrackByOrder(0);
        assertEquals(points, merged.getSize());
        // The two old tracks stay in the server's list, flagged deleted.
        runUntil(host, () -> host.server.tracks().stream().filter(t -> t.deleted).count() == 2, 5000);
        // get() throws if no server track has the merged track's remote id.
        StubData.Track onServer = host.server.tracks().stream().filter(t -> t.id == merged.getRemoteId()).findFirst().get();
        assertEquals(points, onServer.points.size());
    }

    /** The create-route icon makes a route of the track; it is stored, uploaded and listed with the routes. */
    @Test
    public void createRouteMakesARouteOfTheTrack() throws Exception {
        host = new Host();
        start();
        Track track = record();
        RecyclerView list = openTracksPage();
        int before = dialogs();
        tap(row(list, track).findViewById(R.id.iconCreateRoute));
        answer(host, newDialog(before), DialogInterface.BUTTON_POSITIVE);
        // Done when one route exists locally and the server's first route has as many points as
        // that local route.
        runUntil(host, () -> DataSet.getInstance().getRoutesCount() == 1 && !host.server.routes().isEmpty()
            && host.server.routes().get(0).points.size() == DataSet.getInstance().getRouteByOrder(0).getSize(), 10000);
        assertTrue(DataSet.getInstance().getRouteByOrder(0).getSize() > 1);
    }

    /** The export icon writes GPX to the document the user picks, then offers to share it. */
    @Test
    public void exportWritesGpxToThePickedDocumentAndSharesIt() throws Exception {
        host = new Host();
        start();
        Track track = record();
        RecyclerView list = openTracksPage();
        tap(row(list, track).findViewById(R.id.iconExport));
        // Export first starts a create-document picker for a result, with a title ending in .gpx.
        ShadowActivity.IntentForResult pick = shadowOf(host.activity).getNextStartedActivityForResult();
        assertNotNull(pick);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
        assertTrue(pick.intent.getStringExtra(Intent.EXTRA_TITLE).endsWith(".gpx"));
        // The document the user picks, as the device's document provider gives it.
        Uri document = Uri.parse("content://com.android.providers.downloads.documents/document/42");
        java.io.ByteArrayOutputStream file = new java.io.ByteArrayOutputStream();
        shadowOf(host.activity.getContentResolver()).registerOutputStream(document, file);
        int before = dialogs();
        // Delivering RESULT_OK with the Uri makes the app write the GPX and then show the share
        // question answered next.
        shadowOf(host.activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(document));
        answer(host, newDialog(before), DialogInterface.BUTTON_POSITIVE);
        // The share chooser wraps an ACTION_SEND whose stream is the same document Uri.
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(document, send.getParcelableExtra(Intent.EXTRA_STREAM));
        String gpx = new String(file.toByteArray(), StandardCharsets.UTF_8);
        assertTrue(gpx, gpx.contains("<gpx") && gpx.contains("</gpx>"));
        // n occurrences of <trkpt split the text into n + 1 pieces, so this asserts one trkpt per
        // track point.
        assertEquals(track.getSize(), gpx.split("<trkpt").length - 1);
    }

    /** The delete icon asks, then deletes the track on the device and on the server (13/14). */
    @Test
    public void deleteRemovesTheTrackHereAndOnTheServer() throws Exception {
        host = new Host();
        start();
        Track track = record();
        // Without a remote id the server would hold no track to flag as deleted.
        runUntil(host, () -> track.getRemoteId() > 0, 5000);
        RecyclerView list = openTracksPage();
        int before = dialogs();
        tap(row(list, track).findViewById(R.id.iconDelete));
        answer(host, newDialog(before), DialogInterface.BUTTON_POSITIVE);
        // Done when the device has no tracks left and the server's only track is flagged deleted.
        runUntil(host, () -> DataSet.getInstance().getTracksCount() == 0 && host.server.tracks().get(0).deleted, 5000);
        host.run(300);
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
