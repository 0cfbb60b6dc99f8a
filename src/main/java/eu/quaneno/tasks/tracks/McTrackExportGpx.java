/*
 * Exports a track as GPX to a document the user picks, then offers to share it. process is
 * re-entered across scheduler runs and picks one branch each time. An empty track gets a warning
 * and the task finishes. Without a document it asks the main activity for one and waits. An
 * unloaded track gets McTrackLoadPoints inserted ahead of this task. Otherwise it writes the GPX
 * with a progress status and chains a share task. handle receives the chosen Uri, and setting
 * exportedFileUri is what moves process past the document request.
 */
package eu.quaneno.tasks.tracks;

import android.net.Uri;

import eu.quaneno.R;
import eu.quaneno.model.Track;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Orchestrator;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.ui.McUiWarning;
import eu.quaneno.ui.NewDocumentRequester;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class McTrackExportGpx extends Mc_Task implements NewDocumentRequester {
    private Track track;
    /**
     * Null until handle receives a chosen document; process uses it to tell whether a document
     * still has to be requested.
     */
    private Uri exportedFileUri;

    public McTrackExportGpx setTrack(Track track) {
        Utils.checkNonNull(track, "Track cannot be null");
        this.track = track;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        // Two export tasks are equal only when both have this class and hold the very same Track
        // instance, since the tracks are compared by reference.
        return (o.getClass() == getClass()) ? ((McTrackExportGpx) o).track == track : false;
    }

    @Override
    public void process() {
        Utils.checkNonNull(track, "Need to call setTrack before enqueueing task");

        // Nothing to export only when both counts are 0. A track with 0 local but 5 server points
        // goes on, and the load step can fetch them.
        if (track.getSize() == 0 && track.getSizeOnServer() == 0) {
            addAfterSelfInChain(new McUiWarning().setTitle(getString(R.string.track_export_gpx_title))
                    .setMessage(getString(R.string.track_export_gpx_empty)));
            done();
        } else if (exportedFileUri == null) {
            getMainActivity().requestNewDocument(track.getFileName()+".gpx", this);

            // waiting for handle to be called
            markWaitingInput();

        } else if (!track.isLoaded()) {
            // done is not called here, so the task stays unfinished and its next process call
            // checks the load state again.
            insertBeforeSelfInChain(new McTrackLoadPoints().setTrack(track));

        } else {
            // Progress is measured against the local point count, and the status message is
            // removed below whether or not the write succeeds.
            obtainNewStatusMessage(getString(R.string.track_export_gpx_progress), track.getSize(), 0, 10000L);

            try (OutputStream out = getMainActivity().getContentResolver()
                        .openOutputStream(exportedFileUri)) {
                OutputStreamWriter writer = new OutputStreamWriter(out);
                track.writeGpx(writer, getStatusMessage());
                writer.close();
                // Sharing is chained only after a write that threw no exception.
                addAfterSelfInChain(new McTrackShareGpx().setUri(exportedFileUri));
            } catch (FileNotFoundException e) {
                // Failure warnings are enqueued on the orchestrator rather than chained after this
                // task, and the task still finishes below.
                Mc_Orchestrator.enqueue(new McUiWarning().setTitle(getString(R.string.track_export_gpx_title))
                        .setMessage(getString(R.string.track_export_gpx_file_not_found)));
            } catch (IOException e) {
                Mc_Orchestrator.enqueue(new McUiWarning().setTitle(getString(R.string.track_export_gpx_title))
                        .setMessage(getString(R.string.track_export_gpx_write_error)));
            }
            getStatusMessage().remove();
            done();
        }
    }

    // NewDocumentRequester callback with the chosen document uri, or null if none was chosen
    @Override
    public void handle(Uri uri) {
        if (uri != null) {
            exportedFileUri = uri;
            // Marking ready and running the scheduler lets process run again, now with a document
            // set.
            markReady();
            runScheduler();
        } else {
            done();
        }
    }
}
