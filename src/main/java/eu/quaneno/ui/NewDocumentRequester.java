package eu.quaneno.ui;

import android.net.Uri;

/* Receives the Uri of a requested new document. */

public interface NewDocumentRequester {
    /**
     * Called with the Uri of the document that was requested.
     */
    void handle(Uri uri);
}
