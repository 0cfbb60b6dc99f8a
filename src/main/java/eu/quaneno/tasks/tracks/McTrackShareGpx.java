/*
 * Offers to share an exported GPX document. The first process call inserts a confirmation dialog
 * ahead of itself with this task as listener. A later call, once the dialog has confirmed or
 * rejected, shares on confirm and finishes either way. Sharing sends an ACTION_SEND intent
 * carrying the document as its stream through the system chooser.
 */
package eu.quaneno.tasks.tracks;

import android.content.Intent;
import android.net.Uri;

import eu.quaneno.R;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.ui.McUiConfirm;

public class McTrackShareGpx extends Mc_Task {

    private Uri uri;

    public McTrackShareGpx setUri(Uri uri) {
        Utils.checkNonNull(uri, "Uri cannot be null");
        this.uri = uri;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only for the very same Uri instance, because the Uris are compared by reference,
        // not by value.
        return (o.getClass() == getClass()) ? ((McTrackShareGpx) o).uri == uri : false;
    }

    @Override
    public void process() {
        Utils.checkNonNull(uri, "Need to call setUri before enqueueing task");
        if (isConfirmed() || isRejected()) {
            if (isConfirmed()) {
                shareFile();
            }
            done();
        } else {
            insertBeforeSelfInChain(new McUiConfirm().setTitle(getString(R.string.track_share_gpx_title))
                    .setMessage(getString(R.string.track_share_gpx_message))
                    .setConfirmListener(this));
        }
    }

    private void shareFile() {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The GPX MIME type limits the chooser to apps that accept this kind of file.
        emailIntent.setType("application/gpx+xml");
        // attach the exported file
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "GPX export attached");
        getMainActivity().startActivity(Intent.createChooser(emailIntent, "GPX Export"));
    }
}
