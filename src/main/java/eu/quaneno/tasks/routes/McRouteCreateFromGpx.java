/*
 * Imports a GPX document from a content Uri as a new route. process opens a status message, and
 * parseFile reads the file name and size through the content resolver and streams the file into an
 * XML pull parser. readFeed then walks the gpx, trk, trkseg and trkpt nesting to build the route
 * and its chained route points. If a route was made, process queues tasks that put the points in
 * memory, check for normalising, store them, add the route to the data set and upload it;
 * otherwise it queues a warning.
 */
package eu.quaneno.tasks.routes;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.Xml;

import eu.quaneno.R;
import eu.quaneno.core.UsageLogger;
import eu.quaneno.core.UserSettings;
import eu.quaneno.model.DataSet;
import eu.quaneno.model.Point;
import eu.quaneno.model.Route;
import eu.quaneno.model.RoutePoint;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.ui.McUiWarning;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The meat of a GPX support: reads an input GPX document and creates a new Route out of it.
 */
public class McRouteCreateFromGpx extends Mc_Task {

    private Uri uri;
    /**
     * Created by readFeed at a trkseg start tag; stays null when none is read, which process turns
     * into a warning.
     */
    private Route route;
    /**
     * Points collected by readFeed in document order, each linked to the one before it.
     */
    private ArrayList<RoutePoint> routePoints;


    /**
     * Looks up the display name for the log message written when opening fails. Returns null when
     * the query gives no cursor or no row, and closes the cursor in every case.
     */
    private String getDisplayName( Uri uri ) {
        Cursor cursor = getMainActivity().getContentResolver()
                .query( uri, null, null, null, null, null );

        String displayName = null;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int nameColumnIndex = cursor.getColumnIndex( OpenableColumns.DISPLAY_NAME );
                displayName = cursor.getString( nameColumnIndex );
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return displayName;
    }

    /**
     * Reads the name and size first, then parses the stream. The progress maximum is the size
     * divided by 1000, so a file of 250000 bytes gives 250. Without a cursor the size stays 0 and
     * the file name stays null.
     */
    private void parseFile() {
        getStatusMessage().setText( getString( R.string.readingGpx ));

        InputStream inputStream;
        String fileName = null;

        try {
            long size = 0;
            Cursor cursor = getMainActivity().getContentResolver()
                    .query( uri, null, null, null, null );
            if (cursor != null) {
                int nameIndex = cursor.getColumnIndex( OpenableColumns.DISPLAY_NAME );
                int sizeIndex = cursor.getColumnIndex( OpenableColumns.SIZE );

                cursor.moveToFirst();
                size = cursor.getLong( sizeIndex );
                fileName = cursor.getString( nameIndex );
                cursor.close();
            }

            getStatusMessage().setMax( (int) (size / 1000) );
            inputStream = getMainActivity().getContentResolver().openInputStream( uri );

            try {
                XmlPullParser xmlPullParser = Xml.newPullParser();
                xmlPullParser.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES, false );
                xmlPullParser.setInput( inputStream, null );
                readFeed( xmlPullParser, fileName );
            } catch (XmlPullParserException e) {
                String message = "Could not initiate parsing of the file: " + Log.getStackTraceString( e );
                UsageLogger.getInstance().logUsage( "gpx error", message );
            } catch (IOException e) {
                String message = "Could not fully read the file: " + Log.getStackTraceString( e );
                UsageLogger.getInstance().logUsage( "gpx error", message );
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        } catch (IOException e) {
            String message = "Could not open the file " + getDisplayName( uri );
            UsageLogger.getInstance().logUsage( "gpx error", message );
        }
    }

    @SuppressLint("SetTextI18n")
    private void readFeed( XmlPullParser xmlPullParser, String fileName ) throws IOException, XmlPullParserException {
        DataSet ds = DataSet.getInstance();
        RoutePoint rp = null;
        int nodes = 0;
        routePoints = new ArrayList<>();

        int depth = 0;
        // expecting
        // gpx
        //   trk
        //     trkseg
        //       name
        //       trkpt
        //       trkpt

        while (xmlPullParser.next() != XmlPullParser.END_DOCUMENT) {
            if (xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
                String tagName = xmlPullParser.getName();

                if (depth == 0 && tagName.equals( "gpx" ) ||
                        depth == 1 && tagName.equals( "trk" )) {
                    depth++;
                } else if (depth == 2 && tagName.equals( "trkseg" )) {
                    // Expect exactly one trkseg anyway
                    String name = fileName != null ? fileName.replaceFirst( "\\.gpx$", "" ) : "";
                    // The route is named after the file without a trailing ".gpx": "ride.gpx"
                    // gives "ride"; without a file name it is empty. A later name tag can replace it.
                    route = new Route( ds, false, 0, 0,
                            UserSettings.getInstance().getUserId(), 0, name,
                            0, true, false,
                             0, 0, 0, 0.0,
                            0, System.currentTimeMillis() );
                    depth++;
                } else if (depth == 3 && tagName.equals( "trkpt" )){
                    // depth rises even when the point is dropped, so its end tag still brings
                    // depth back to 3.
                    depth++;
                    int attrCount = xmlPullParser.getAttributeCount();
                    // A point needs at least two attributes, and lat and lon are each read from
                    // their first matching attribute.
                    if (attrCount > 1) {
                        double lat = 100.0, lon = 100.0;  // 100.0 marks a missing coordinate
                        for (int i=0; i<attrCount; i++) {
                            if (xmlPullParser.getAttributeName(i).equals( "lat" )) {
                                lat = Double.parseDouble( xmlPullParser.getAttributeValue( i ));
                                break;
                            }
                        }
                        for (int i=0; i<attrCount; i++) {
                            if (xmlPullParser.getAttributeName(i).equals( "lon" )) {
                                lon = Double.parseDouble( xmlPullParser.getAttributeValue( i ));
                                break;
                            }
                        }

                        if (lat != 100.0 && lon != 100.0) {
                            nodes++;
                            // Converts lon and lat to x and y through Point and links the point to
                            // the previous one. The third argument is 0, since no time is read
                            // from the file.
                            rp = new RoutePoint( rp,
                                    Point.lonToX( lon ), Point.latToY( lat ), 0);
                            routePoints.add( rp );
                            // Progress is updated every 100 points (at 100, 200, 300 and so on),
                            // with the bar position set to the current line number divided by 4.
                            if (nodes % 100 == 0) {
                                getStatusMessage().setProgress( xmlPullParser.getLineNumber() / 4 );
                                getStatusMessage().setText( getString( R.string.pointsLoaded ) + nodes );
                            }
                        }
                    }
                } else if (depth == 3 && tagName.equals( "name" )) {
                    // depth 3 is only reached inside trkseg, so route is already set here.
                    // nextText() also consumes the end tag.
                    String name = xmlPullParser.nextText().trim();
                    // A name longer than 100 characters is cut to its first 99.
                    if (name.length() > 100) {
                        name = name.substring( 0, 99 );
                    }
                    route.setName( name );
                } else {
                    // Consumes the whole element up to its matching end tag, so neither its
                    // children nor its end tag reach this loop.
                    skipWholeTag( xmlPullParser );
                }
            } else if (xmlPullParser.getEventType() == XmlPullParser.END_TAG) {
                String tagName = xmlPullParser.getName();

                // End tags of skipped elements were already consumed by skipWholeTag, and the end
                // tag of name by nextText, so only the levels counted in depth arrive here.
                if (depth == 4 && tagName.equals( "trkpt" ) ||
                        depth == 3 && tagName.equals( "trkseg" ) ||
                        depth == 2 && tagName.equals( "trk" ) ||
                        depth == 1 && tagName.equals( "gpx" )) {
                    depth--; // the close tag
                }
            }
        }
        getStatusMessage().setText( getString( R.string.pointsLoaded ) + nodes );
    }

    /**
     * Must be called on a start tag. It counts nested start and end tags until the matching end
     * tag is read, so <a><b/></a> moves the count 1, 2, 1, 0.
     */
    private void skipWholeTag( XmlPullParser xmlPullParser )
            throws IOException, XmlPullParserException {
        if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (xmlPullParser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    @Override
    public void process() {
        Utils.checkNonNull( uri, "Need to call setUri before enqueueing task" );

        obtainNewStatusMessage();
        parseFile();

        if (route != null) {
            // The tasks run in this order: the points go into memory first, and the check can add
            // a normalise task directly after itself, ahead of storing. The status message is
            // passed to the check and store tasks, and the route joins the data set before upload.
            addAfterSelfInChain(
                    new McRouteSetPointsInMemory().setRoute( route ).setRoutePoints( routePoints ),
                    new McRouteCheckIfNormalised().setRoute( route ).setStatusMessage( getStatusMessage() ),
                    new McRouteStorePoints().setRoute( route ).setStatusMessage( getStatusMessage() ),
                    new McRouteAddToDataSet().setRoute( route ), // add to the data set
                    new McRouteUploadPoints().setRoute( route )
            );
        } else {
            // route is null when no trkseg was read, which includes a file that could not be
            // opened or parsed up to one.
            addAfterSelfInChain( new McUiWarning().setTitle( getString(R.string.noRoutePoints) ).setMessage( getString(R.string.gpxHasNoRoutePoints) ) );
        }

        done();
    }

    public McRouteCreateFromGpx setUri( Uri uri ) {
        Utils.checkNonNull( uri, "Uri cannot be null" );
        this.uri = uri;
        return this;
    }

}
