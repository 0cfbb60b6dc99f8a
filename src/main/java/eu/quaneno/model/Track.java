/*
 * Holds one track, either recorded on this device or received from the server, and mirrors its
 * metadata and points into the local database through DataSetDbAdapter while queuing background
 * tasks on Mc_Orchestrator to register, upload, update or delete it on the server. Location
 * samples enter through processNewLocation, which uses the tail heuristics recomputed by
 * updateTrackingHeuristics to turn them into moving points or pause points, stores each one and
 * advances progress along a bound Route. Points are loaded lazily: setVisible queues
 * McTrackLoadPoints, and setTrackPointsInMemory later installs the list and rebuilds the summary
 * fields. changedFlags records which metadata still has to be pushed to the server until
 * clearChangedFlags removes those bits.
 */
package eu.quaneno.model;

import android.location.Location;
import android.util.Xml;

import eu.quaneno._CONFIG;
import eu.quaneno.core.UsageLogger;
import eu.quaneno.core.UserSettings;
import eu.quaneno.core.UserSettingsObserver;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Orchestrator;
import eu.quaneno.tasks.events.McEventLifecycleComplete;
import eu.quaneno.tasks.events.McEventsDownload;
import eu.quaneno.tasks.tiles.McTilesUnlock;
import eu.quaneno.tasks.tracks.McTrackDelete;
import eu.quaneno.tasks.tracks.McTrackLoadPoints;
import eu.quaneno.tasks.tracks.McTrackRecalculateProgress;
import eu.quaneno.tasks.tracks.McTrackRegister;
import eu.quaneno.tasks.tracks.McTrackUpdateOnServer;
import eu.quaneno.tasks.tracks.McTrackUploadPoints;
import eu.quaneno.tasks.ui.McUiWarning;
import eu.quaneno.ui.FrontEndProxy;
import eu.quaneno.ui.StatusMessage;
import eu.quaneno.ui.map.PathDrawable;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Objects;

import org.xmlpull.v1.XmlSerializer;

/**
 * Extends PathDrawable so the map can draw it through the getSize, getPoint, isLoaded and
 * isVisible overrides below. Implements UserSettingsObserver so that, while recording, it reacts
 * to setting changes in onUserSettingsChanged.
 */
public class Track extends PathDrawable implements UserSettingsObserver {
    // Database data, mirrored
    private int localId;
    private final boolean local; // if true this is a locally started track to which we send location updates;
                                 // if false, it is only displayed, never updated
    private int remoteId;
    /**
     * Minimum distance in metres that a sample must add to count as progress; also sets
     * referenceDistance and pauseDetectionDelay.
     */
    private int minDistance;
    private boolean inProgress;
    /**
     * deleteLocally sets 1 and deleteFully sets 2; a track rebuilt with 1 queues a confirmed
     * McTrackDelete in the first constructor.
     */
    private int deletedStatus;
    /**
     * Bit 1 marks a name change and bit 2 a route change; setMinDistance with local true sets both
     * bits. A nonzero value at construction queues McTrackUpdateOnServer.
     */
    private int changedFlags;
    private int size; // this holds the full number from server, regardless of whether points are loaded or not
    /**
     * processNewLocation lowers this to size-1 when it rewrites a tail point the server already
     * has, so the uploader sends that point again.
     */
    private int sizeOnServer; // this is what the server knows of *contiguous* from index 0, for this track
    private long date; // when the track was started, in full ms from the epoch; 0 has no significance, just null
    private long duration; // track duration: since date (above), if inProgress and size > 0, to current time, if not
                           // inProgress and size > 0 difference of date from last trackPoint, if size == 0, 0
    private double distance;
    private double distanceRoute; // along the route
    private String name;
    private int routeLocalId; // the route this track tries to record, if any
    /**
     * Event and route remote ids stay 0 while there is no link.
     */
    private int eventRemoteId; // the event this track is part of, if it has been integrated on server
    private int routeRemoteId; // the route this track tries to record, if it has been integrated on server
    private Event event; // redundant, helps displaying this track's event (if any) at route level

    private Route route; // the route this track tries to record, if any

    private final DataSet dataSet;
    private final DataSetDbAdapter dataSetDbAdapter;

    // the trackPoints are the location samples we have, in memory
    // it always goes in sync with size
    private boolean isLoaded; // when true the trackPoints are in memory
    private ArrayList<TrackPoint> trackPoints;
    // the always-current goodies
    private TrackPoint tailTrackPoint;

    private Track predecessorTrack;

    // route tracking
    private int routePointReached = -1;
    /**
     * Speed in metres per second, measured over the last referenceDistance behind the tail; it
     * starts at 2 km/h until updateTrackingHeuristics runs.
     */
    private double usualSpeedAtTail = 0.5555555555555556; // 2km/h
    /**
     * Milliseconds a sample must be apart from the tail before a pause can be recorded; derived
     * from minDistance and usualSpeedAtTail.
     */
    private long pauseDetectionDelay = _CONFIG.MIN_PAUSE_DETECTION_DELAY;
    private boolean isVisible;

    // constructor, when track is loaded from db or received from server
    public Track(
        DataSet dataSet, boolean toDb, int localId, int remoteId, int minDistance, String name, int deletedStatus,
        boolean local, boolean inProgress, int changedFlags, int size, int sizeOnServer, long date, double distance, long duration,
        int routeLocalId, int routeRemoteId, int routePointReached, double distanceRoute, int eventRemoteId
    )
    {
        // The db adapter is assigned before setMinDistance runs, because that method writes
        // through it.
        this.dataSet = dataSet;
        this.dataSetDbAdapter = dataSet.getDataSetDbAdapter();
        this.localId = localId;
        this.remoteId = remoteId;
        // minDistance starts at 0, so any nonzero value runs setMinDistance fully, but with local
        // false it neither flags a change nor queues a server update; size is still 0 here, so the
        // heuristics take their empty-track branch.
        setMinDistance(minDistance, false);
        this.name = name;
        this.local = local;
        this.inProgress = inProgress;
        this.deletedStatus = deletedStatus;
        this.changedFlags = changedFlags;
        this.sizeOnServer = sizeOnServer;
        this.eventRemoteId = eventRemoteId;
        this.routeLocalId = routeLocalId;
        this.routeRemoteId = routeRemoteId;
        this.size = size;
        this.date = date;
        this.distance = distance;
        this.distanceRoute = distanceRoute;
        this.routePointReached = routePointReached;
        this.duration = duration;
        // When toDb is false the row is written with insertOrUpdateTrack; when true the write is
        // skipped.
        if (!toDb) {
            dataSetDbAdapter.insertOrUpdateTrack(this);
        }

        // Only a track with no points locally or on the server counts as loaded here; any other
        // track stays unloaded until setTrackPointsInMemory is called.
        if ((size == 0) && (sizeOnServer == 0)) {
            // nothing to load: an empty track
            trackPoints = new ArrayList<>();
            isLoaded = true;
        }

        // A remoteId of 0 means the server has not assigned an id yet, so registration is queued.
        if (remoteId == 0) {
            Mc_Orchestrator.enqueue(new McTrackRegister().setTrack(this));
        }
        
        // Upload is needed when the server holds fewer contiguous points than are known, or while
        // the track is still recording.
        if (local && ((sizeOnServer < size) || inProgress)) {
            Mc_Orchestrator.enqueueIfNotQueued(new McTrackUploadPoints().setTrack(this));
        }

        // Subscribing lets onUserSettingsChanged see tracking and minDistance changes while
        // recording; close unsubscribes.
        if (inProgress) {
            UserSettings.getInstance().subscribe(this);
        }

        if (changedFlags != 0) {
            Mc_Orchestrator.enqueue(new McTrackUpdateOnServer().setTrack(this));
        }

        if (deletedStatus == 1) {
            Mc_Orchestrator.enqueue(new McTrackDelete().setTrack(this).confirm());
        }
    }

    // constructor from two fused tracks
    public Track(
        Track track1, Track track2, boolean inProgress
    )
    {
        // track1 = past, track2 = present.
        Utils.checkNonNull(track1, "Track1 needs to be non-null");
        // The merge requires two non-null, finished tracks with at least one point each, because
        // their points are read through getPoint.
        Utils.checkNonNull(track2, "Track2 needs to be non-null");
        Utils.checkPositive(track1.size, "Track1 needs to be of size > 0");
        Utils.checkPositive(track2.size, "Track2 needs to be of size > 0");
        Utils.checkTrue(!track1.inProgress, "Track1 cannot be in progress");
        Utils.checkTrue(!track2.inProgress, "Track2 cannot be in progress");

        dataSet = DataSet.getInstance();
        dataSetDbAdapter = dataSet.getDataSetDbAdapter();
        // The merged track keeps the smaller of the two minimum distances.
        setMinDistance(Math.min(track1.minDistance, track2.minDistance), false);
        // Name examples: both null gives "merged"; "A" and "A" gives "A"; "A" and null gives "A +
        // ?".
        if ((track1.name == null) && (track2.name == null))
            name = "merged";
        else if (Objects.equals(track1.name, track2.name))
            name = track1.name;
        else
            name = (track1.name!=null? track1.name : "?") + " + " + (track2.name!=null? track2.name : "?");
        this.local = true;
        this.inProgress = inProgress;
        // Event and route links are taken from track2, the later track.
        this.eventRemoteId = track2.eventRemoteId;
        this.routeLocalId = track2.routeLocalId;
        this.routeRemoteId = track2.routeRemoteId;
        trackPoints = new ArrayList<>();
        tailTrackPoint = null;
        TrackPoint trackPoint;
        // Each point is copied into a new TrackPoint chained to the previous copy, so the chain
        // runs without a break from track1's first point to track2's last.
        for (int i=0; i<track1.size; ++i) {
            trackPoint = track1.getPoint(i);
            trackPoints.add(tailTrackPoint = new TrackPoint(
                tailTrackPoint, trackPoint.getX(), trackPoint.getY(), trackPoint.getT(), trackPoint.getBearing(), trackPoint.getSpeed(), trackPoint.getAccuracy())
            );
        }
        for (int i=0; i<track2.size; ++i) {
            trackPoint = track2.getPoint(i);
            trackPoints.add(tailTrackPoint = new TrackPoint(
                tailTrackPoint, trackPoint.getX(), trackPoint.getY(), trackPoint.getT(), trackPoint.getBearing(), trackPoint.getSpeed(), trackPoint.getAccuracy()));
        }
        // Sets size, date, tail, distance and durations from the combined list; this must happen
        // before the database writes below, which read these fields.
        calculateTrackSummary();
        isLoaded = true;
        dataSetDbAdapter.insertOrUpdateTrack(this);
        dataSetDbAdapter.storeTrackPoints(this);
        // The merged track is visible if either source track was.
        setVisible(track1.isVisible || track2.isVisible);
        if (this.inProgress) {
            UserSettings.getInstance().subscribe(this);
        }
    }

    /**
     * Sets both route ids and marks the route bit even if the route is the same one, then persists
     * the metadata and queues a server update.
     */
    public void bindRoute(Route route) {
        this.route = route;
        routeRemoteId = route.getRemoteId();
        routeLocalId = route.getLocalId();
        changedFlags |= 2;
        dataSetDbAdapter.updateTrackMetadata(this);
        Mc_Orchestrator.enqueue(new McTrackUpdateOnServer().setTrack(this));
    }

    public void clearChangedFlags(int mask)
    {
        // Clears only the bits in mask; for example, flags 3 with mask 1 leaves 2, so the route
        // change is still pending.
        changedFlags &= ~mask;
        dataSetDbAdapter.updateTrackChangedFlags(this);
    }

    /**
     * Stops recording: the metadata is saved with inProgress false before the settings
     * subscription is dropped and the list is notified.
     */
    public void close() {
        inProgress = false;
        dataSetDbAdapter.updateTrackMetadata(this);
        UserSettings.getInstance().unsubscribe(this);
        dataSet.notifyTracksAdapterTrackChanged(this);
    }

    public void deleteFully() {
        deletedStatus = 2;
        dataSetDbAdapter.updateTrackDeletedStatus(this);
    }

    /**
     * Frees the in-memory points and marks the track as deleted locally (1); it is hidden first so
     * the map stops drawing it.
     */
    public void deleteLocally() {

        setVisible(false);
        isLoaded = false;
        trackPoints = null;
        deletedStatus = 1;
        dataSetDbAdapter.updateTrackDeletedStatus(this);
    }

    /**
     * Distance in metres times 3600 over milliseconds gives km/h; for example, 1000 m in 3,600,000
     * ms of moving time gives 1.0.
     */
    public double getAverageMoving() {
        if (durationMoving > 0)
            return distance * 3600 / durationMoving;
        else
            return 0.0;
    }

    /**
     * Uses the stored duration, not the live value from getDuration, and returns 0 when that
     * duration is 0.
     */
    public double getAverageRoute() {
        if (duration > 0)
            return distanceRoute * 3600 / duration;
        else
            return 0.0;
    }

    public double getAverageTrack() {
        if (duration > 0)
            return distance * 3600 / duration;
        else
            return 0.0;
    }

    public int getChangedFlags() {
        return changedFlags;
    }

    public long getDate() {
        return date;
    }

    /**
     * A date of 0 or less counts as unset, so the current time is returned instead.
     */
    public long getDateOrNow() {
        return date<=0? System.currentTimeMillis() : date;
    }

    public int getDeletedStatus() {
        return deletedStatus;
    }

    @Override
    public double getDistance() {
        return distance;
    }
    /**
     * Route length minus the route distance covered so far; 0 when no route object is bound.
     */
    public double getDistanceRemaining() {
        return route!=null? route.getDistance() - distanceRoute : 0;
    }
    public double getDistanceRoute() {
        return distanceRoute;
    }

    /**
     * While recording with points, the duration runs live from the start date to now; otherwise
     * the stored value is returned.
     */
    public long getDuration() {
        if (inProgress && size > 0)
            return System.currentTimeMillis() - date;
        else
            return duration;
    }

    @Override
    public TrackPoint getPoint(int i) {
        // Only valid while the points are loaded; trackPoints is null before loading and after
        // deleteLocally.
        return trackPoints.get(i);
    }

    public long getDurationAtRest() {
        // Total duration minus moving time, both in milliseconds.
        return duration-durationMoving;
    }

    public Event getEvent() {
        return event;
    }

    public String getEventName() {
        return event!=null? event.getName() : "[no event]";
    }

    public int getEventRemoteId() {
        return eventRemoteId;
    }

    /**
     * Uses the name when set; otherwise the start date, or the current time if no date is set.
     */
    public String getFileName() {
        if (name != null)
            return Utils.stringToFilename(name);
        else {
            return Utils.formatDateToFileName(date<=0? System.currentTimeMillis() : date);
        }
    }

    public String getFingerPrint() {
        return Utils.formatDistanceWithUnits(distance) + (date > 0? " created " + Utils.formatDateTimeAndZone(date) : "");
    }

    public long getFutureDate() {
        return date > 0? date : System.currentTimeMillis();
    }

    public int getLocalId() {
        return localId;
    }

    public int getMinDistance() {
        return minDistance;
    }

    public String getName() {
        return name;
    }

    public String getNameOrDefault() {
        return name==null? "noname" : name;
    }

    public long getPauseDetectionDelay() {
        return pauseDetectionDelay;
    }

    public Track getPredecessorTrack() {
        return predecessorTrack;
    }

    public int getRemoteId() {
        return remoteId;
    }

    /**
     * Resolves the route lazily, preferring the remote id over the local id; if neither lookup
     * finds it, route stays null and the next call tries again.
     */
    public Route getRoute() {
        if (route == null) {
            if (routeRemoteId != 0)
                route = dataSet.getRouteByRemoteId(routeRemoteId);
            else if (routeLocalId != 0)
                route = dataSet.getRouteByLocalId(routeLocalId);
        }
        return route;
    }

    public int getRouteLocalId() {
        return routeLocalId;
    }

    public int getRoutePointReached() {
        return routePointReached;
    }

    public int getRouteRemoteId() {
        return routeRemoteId;
    }

    @Override
    public int getSize() {
        return size;
    }

    public int getSizeOnServer() {
        return sizeOnServer;
    }

    @Override
    public int getSizeToDisplay() {
        return size;
    }

    public TrackPoint getTailTrackPoint() {
        return tailTrackPoint;
    }

    public double getTailTrackPointDistanceFromPrevious() {
        // Difference in cumulative track distance between the last two points; 0 when there is at
        // most one point.
        return size>1? tailTrackPoint.getDistanceTrack() - getPoint(size-2).getDistanceTrack() : 0;
    }

    public String getTailTrackPointTimeFromPrevious() {
        return size>1? Utils.formatDurationDaysToSeconds(tailTrackPoint.getT() - getPoint(size-2).getT()) : "0s";
    }

    public String getTailTrackPointType() {
        // A tail that does not reach minDistance from the point before it is reported as a pause;
        // a track with fewer than two points reports progressive.
        return (size<2 || tailTrackPoint.isProgressive(trackPoints.get(size-2), minDistance)? "progressive" : "pause");
    }

    @Override
    public int getUsageType() {
        // Returns 0 while recording and 3 otherwise.
        return inProgress? 0 : 3;
    }

    public String getUserFriendlyId() {
        return
            (name!=null? name : "noname") + " | " +
            Utils.formatDistanceWithUnits(distance)
            + (date > 0? " |   " + Utils.formatDateTimeAndZone(date) : "")
        ;
    }

    public double getUsualSpeedAtTail() {
        return usualSpeedAtTail;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    @Override
    public boolean isLoaded() {
        return isLoaded;
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isMinDistanceChanged() {
        // Tests both bits, so a name-only or route-only change also reports true.
        return (changedFlags & 3) > 0;
    }

    public boolean isNameChanged() {
        return (changedFlags & 1) > 0;
    }

    public boolean isReportedVisible() {
        return isVisible;
    }

    public boolean isRouteChanged() {
        return (changedFlags & 2) > 0;
    }

    @Override
    public boolean isVisible() {
        return isVisible;
    }

    public void notifyMapViewAboutVisibility(boolean onlyDisplayed) {
        // The map is notified when a visible track has its points loaded, or, when onlyDisplayed
        // is false, when the track is hidden.
        if ((isVisible && isLoaded) || (!onlyDisplayed && !isVisible)) {
            dataSet.notifyMapViewPathVisible(this);
        }
    }

    // reacts to tracking being enabled and to minDistance changes
    @Override
    public void onUserSettingsChanged(int type) {
        // Type 7 with tracking enabled queues a point upload unless one is queued already; type 2
        // takes the new minDistance from settings as a local change, which is flagged and sent to
        // the server.
        if ((type == 7) && UserSettings.getInstance().isTrackingEnabled()) {
            Mc_Orchestrator.enqueueIfNotQueued(new McTrackUploadPoints().setTrack(this));
        } else if (type == 2) {
            setMinDistance(UserSettings.getInstance().getMinDistance(), true);
        }
    }

    public boolean processNewLocation(Location location)
    {
        // Only a local track that is still recording accepts samples; each check passes a failure
        // message to Utils.checkTrue.
        Utils.checkTrue(local, "Cannot record new locations to a server originated track");
        Utils.checkTrue(inProgress, "Cannot record new locations to a track that is not in progress");

        // Samples that arrive before the points are loaded are not recorded, and the method
        // returns false.
        if (isLoaded) {
            TrackPoint newTrackPoint = new TrackPoint(tailTrackPoint, location);
            long t = newTrackPoint.getT(), potentialImplicitPause;
            boolean shouldAddNewTrackPoint = true;
            boolean isProgressive = true;
            // The first point of a track has no tail to compare with and is always added.
            if (tailTrackPoint != null) {
                // not first point in track
                boolean isPauseAtTail = isPauseAt(size - 1);
                long dt = timeDelta(tailTrackPoint, newTrackPoint);
                double ds = distanceDelta(tailTrackPoint, newTrackPoint);
                // Leaving a pause needs 10 m more than minDistance; for example, with minDistance
                // 20 a sample must be 30 m past a pause tail but only 20 m past a moving tail.
                isProgressive = isProgressive(ds, minDistance, isPauseAtTail);

                if (isPauseAtTail) {
                    if (isProgressive) {
                        // based on the determined speed, determine the time at which the distance would have been reached
                        // this leaves the tail at the correct distance (without consuming extra CPU), but the t may be a bit off
                        // because the db is intrinsically t ordered, this must also be updated
                        // this requires the record in the db to be updated, and size, sizeOnServer too, if needed
                        long period = usualPeriodOf(ds, usualSpeedAtTail);
                        // The pause end moves back by the time usual speed needs to cover ds, but
                        // not before the previous point; for example, ds 50 m at 1 m/s gives 50000
                        // ms, so a sample at t=200000 puts the pause end at 150000.
                        long newt = Math.max(getPoint(size-2).getT(), newTrackPoint.getT() - period);
                        tailTrackPoint.setT(newt);
                        // Writes the changed tail at index size-1 again so the stored time matches
                        // memory.
                        storePoint(size - 1);
                        duration = tailTrackPoint.getT() - date;

                        // If the server already had this tail, sizeOnServer drops by one so the
                        // uploader sends the changed point.
                        if (size == sizeOnServer) {
                            setSizeOnServer(size-1); // we have to send this
                        }
                        // The new point was built against the old tail time, so its moving
                        // duration is recomputed against the moved tail.
                        newTrackPoint.recalculateDurationMovingBasedOnUpdated(tailTrackPoint);
                    } else {
                        // just update the tail pause t (save in DB + setSizeOnServer)
                        tailTrackPoint.setT(t);
                        storePoint(size - 1);
                        duration = t - date;
                        if (size == sizeOnServer) {
                            setSizeOnServer(size-1); // we have to send this
                        }
                        shouldAddNewTrackPoint = false;
                    }
                } else {
                    if (isProgressive) {
                        // check to see if there is enough delta to insert an additional pause trackPoint
                        potentialImplicitPause = implicitPauseOf(ds, dt, usualSpeedAtTail / 2d);
                        if ((dt >= pauseDetectionDelay) && (potentialImplicitPause>0)) {
                            // The inserted pause is sized at full usual speed: in the same example
                            // 100 m takes 50000 ms, so the pause lasts 110000 ms from the tail
                            // time.
                            long pauseDuration = implicitPauseOf(ds, dt, usualSpeedAtTail);
                            TrackPoint pauseTrackPoint = new TrackPoint(
                                tailTrackPoint, tailTrackPoint.getX(), tailTrackPoint.getY(), tailTrackPoint.getT()+pauseDuration, tailTrackPoint.getBearing(), tailTrackPoint.getSpeed(), tailTrackPoint.getAccuracy()
                            );
                            // The pause point keeps the tail's route progress, since it is at the
                            // same place.
                            pauseTrackPoint.setRoutePointReached(tailTrackPoint.getRoutePointReached());
                            trackPoints.add(pauseTrackPoint);
                            // Stores the pause point at the old size, then increments size, so
                            // size keeps matching the list length.
                            storePoint(size++);
                            updateTrackingHeuristics(); // get impacted by the new pause
                            tailTrackPoint = pauseTrackPoint; // this needs to happen here for the newTrackPoint below to be correctly preconstructed
                            newTrackPoint = new TrackPoint(
                                tailTrackPoint, location
                            );
                            // Only dt changes against the pause point; ds is kept because the
                            // pause sits at the tail's coordinates.
                            dt = timeDelta(tailTrackPoint,newTrackPoint);
                            
                            // recalculate against the new pause tail
                            isProgressive = isProgressive(ds, minDistance, true);
                            potentialImplicitPause = implicitPauseOf(ds, dt, usualSpeedAtTail);
                            if (potentialImplicitPause > 0) { // logged for diagnostics
                                UsageLogger.getInstance().logUsage("tracking filter", "Implicit pause was not eliminated, still " + potentialImplicitPause);
                            }
                            
                            // Not far enough past the new pause: the pause end moves to the sample
                            // time instead of a point being added.
                            if (!isProgressive) {
                                // not far enough from the new pause: just extend the pause tail
                                this.tailTrackPoint.setT(t);
                                storePoint(size - 1);
                                duration = t - date;
                                shouldAddNewTrackPoint = false;
                            }
                        }

                    } else {
                        // long enough at the same place: record a pause point at the tail location
                        if (dt >= pauseDetectionDelay) {
                            newTrackPoint = new TrackPoint(
                                tailTrackPoint, tailTrackPoint.getX(), tailTrackPoint.getY(), newTrackPoint.getT(), newTrackPoint.getBearing(), newTrackPoint.getSpeed(), newTrackPoint.getAccuracy()
                            );
                        } else {
                            shouldAddNewTrackPoint = false;
                        }
                    }
                }
            }

            if (shouldAddNewTrackPoint) {
                // The previous tail is kept because the route matcher compares the new point with
                // it.
                TrackPoint prevTailTrackPoint = tailTrackPoint;
                trackPoints.add(newTrackPoint);
                // Stores at index size, then increments, so list, database index and size stay in
                // step.
                storePoint(size++);
                tailTrackPoint = newTrackPoint;
                updateTrackingHeuristics();
                // The first stored point sets the track start date.
                if (size == 1) {
                    date = t;
                }
                // Totals are read from the new tail, whose cumulative values come from the chained
                // TrackPoint.
                distance = newTrackPoint.getDistanceTrack();
                durationMoving = newTrackPoint.getDurationMoving();
                duration = t - date;

                // update route if needed
                if (route != null) {
                    int prevRoutePointReached = routePointReached;
                    int newRoutePointReached = route.getRoutePointReached(newTrackPoint, prevTailTrackPoint);
                    tailTrackPoint.setRoutePointReached(newRoutePointReached);
                    // Moving backwards along the route is only logged; the tail point keeps the
                    // lower value but routePointReached and distanceRoute are not lowered.
                    if (isProgressive && (newRoutePointReached < prevRoutePointReached)) {
                        // going back along the route is not supported, only logged
                        UsageLogger.getInstance().logUsage("tracking filter", "routePointReached " + newRoutePointReached + " lower than previously " + prevRoutePointReached + " on route " + route.getRemoteId() + " track=" + remoteId + " trackPoint " + (size - 1));
                    } else if (newRoutePointReached > prevRoutePointReached) {
                        routePointReached = newRoutePointReached;
                        // Route distance is the cumulative distance of the reached route point, or
                        // 0 when none is reached (-1).
                        distanceRoute = routePointReached>-1? route.getPoint(routePointReached).getDistance() : 0;
                        // cues for interested parties
                        if (event != null) {
                            if ((this.event.getRouteDisplay() == 3) && this.event.getUserStatus() == 3) {
                                // Integer division makes tile unlocking fire each time progress
                                // crosses a multiple of 20; for example, 38 to 41 gives 1 < 2 and
                                // queues McTilesUnlock, while 41 to 45 does not.
                                if (prevRoutePointReached / 20 < routePointReached / 20) {
                                    Mc_Orchestrator.enqueue(new McTilesUnlock().setEvent(event));
                                }
                            }
                            // Reaching the route's last point queues the event lifecycle
                            // completion.
                            if (routePointReached >= route.getSize() - 1) {
                                Mc_Orchestrator.enqueue(new McEventLifecycleComplete().setEvent(event));
                            }
                        }
                    }
                }
                dataSet.notifyTracksAdapterTrackChanged(this);
                return true;
            }
        }
        // Also returned when a sample only extended a pause or was dropped.
        return false;
    }

    public void recalculateTrackProgress() {
        // Reads the route field directly, so a route not yet resolved by getRoute or bound takes
        // the reset branch.
        if ((route != null) && (route.getSize() > 0)) {
            // reinitialise things at the route level
            route.resetHeuristics();
            
            routePointReached = -1;
            distanceRoute = 0;
            TrackPoint prevPoint = null;
            // Replays every loaded point through the reset route matcher; routePointReached ends
            // as the last returned value, even when that is lower than an earlier one.
            for (int i=0, s=size-1; i<=s; ++i) {
                TrackPoint point = getPoint(i);
                routePointReached = route.getRoutePointReached(point, prevPoint);
                point.setRoutePointReached(routePointReached);
                // A value below 0 leaves distanceRoute at the last reached route point.
                if (routePointReached >= 0)
                    distanceRoute = route.getPoint(routePointReached).getDistance();
                prevPoint = point;
            }
            if (event != null) {
                // Completion is queued only when the final point matches exactly the last route
                // point.
                if (routePointReached == route.getSize() - 1) {
                    Mc_Orchestrator.enqueue(new McEventLifecycleComplete().setEvent(event));
                }
            }
            FrontEndProxy.getInstance().notifyTrackInProgressChanged();
        } else {
            routePointReached = -1;
            distanceRoute = 0;
            FrontEndProxy.getInstance().notifyTrackInProgressChanged();
        }
    }

    public void setEvent(Event event) {
        // The event is accepted only when its remote id equals eventRemoteId; otherwise the
        // mismatch is logged and the event is left unchanged.
        if (eventRemoteId == event.getRemoteId())
            this.event = event;
        else
            UsageLogger.getInstance().logError("Trying to set event remoteId " + event.getRemoteId() + " on track remoteId " + remoteId + " that references routeRemoteId " + eventRemoteId);

    }

    public void setLocalIdFromDb(int localId) {
        this.localId = localId;
        dataSet.notifyTracksAdapterTrackChanged(this);
    }

    public void setMinDistance(int minDistance, boolean local) {
        // Equal values change nothing and trigger no writes or notifications.
        if (this.minDistance != minDistance) {
            this.minDistance = minDistance;
            // The heuristic window is three times minDistance; for example, 10 m gives a 30 m
            // window behind the tail.
            referenceDistance = minDistance * 3;
            updateTrackingHeuristics();
            // local true means the change was made on this device, so both change bits are set and
            // a server update is queued after the value is stored.
            if (local) {
                changedFlags |= 3;
            }
            dataSetDbAdapter.updateTrackMinDistance(this);
            if (local) {
                Mc_Orchestrator.enqueue(new McTrackUpdateOnServer().setTrack(this));
            }
            dataSet.notifyTracksAdapterTrackChanged(this);
        }
    }

    public void setName(String name) {
        // A new name sets change bit 1, is saved and is queued for the server; an equal name does
        // nothing.
        if (!Utils.equals(this.name, name)) {
            this.name = name;
            changedFlags |= 1;
            dataSetDbAdapter.updateTrackName(this);
            Mc_Orchestrator.enqueue(new McTrackUpdateOnServer().setTrack(this));
            dataSet.notifyTracksAdapterTrackChanged(this);
        }
    }

    public void setPredecessorTrack(Track predecessorTrack) {
        this.predecessorTrack = predecessorTrack;
    }

    /**
     * Stores the id the server assigned, then tells the data set that this track is registered.
     */
    public void setRemoteId(int remoteId) {
        this.remoteId = remoteId;
        dataSetDbAdapter.updateTrackRemoteId(this);
        dataSet.notifySelfTrackRegistered(this);
        dataSet.notifyTracksAdapterTrackChanged(this);
    }

    public void setRoute(Route route) {
        // Only the remote id is compared, so the route bit is set only when it changes;
        // routeLocalId is not touched here.
        int oldRouteRemoteId = routeRemoteId;
        if (route == null)
            this.routeRemoteId = 0;
        else
            this.routeRemoteId = route.getRemoteId();
        if (this.routeRemoteId != oldRouteRemoteId)
            changedFlags |= 2;
        this.route = route;
        dataSetDbAdapter.updateTrackMetadata(this);
    }
    /**
     * Persists the count and refreshes the track list, for example after an upload or when
     * processNewLocation lowers it.
     */
    public void setSizeOnServer(int sizeOnServer) {
        this.sizeOnServer = sizeOnServer;
        dataSetDbAdapter.updateTrackSizeOnServer(this);
        dataSet.notifyTracksAdapterTrackChanged(this);
    }

    // no db storeTrackPoints operation is needed here
    public void setTrackPointsInMemory(ArrayList<TrackPoint> trackPoints) {
        // A null list installs an empty list and skips calculateTrackSummary, so size and the
        // totals keep their earlier values.
        if (trackPoints == null) {
            this.trackPoints = new ArrayList<>();
        } else {
            this.trackPoints = trackPoints;
            calculateTrackSummary();
        }
        isLoaded = true;
        // A loaded recording track is reported to the data set so it can resume recording.
        if (inProgress) {
            dataSet.onTrackInProgressLoaded();
        }
        dataSet.notifyTracksAdapterTrackChanged(this);
        // onlyDisplayed true means the map is told only if the track is visible now that it is
        // loaded.
        notifyMapViewAboutVisibility(true);

    }

    public void setVisible(boolean visible) {
        // A point load is queued whenever visible is true and the points are not loaded, even if
        // visibility did not change; notifications are sent only on a real change.
        boolean notifyForPaths = (isVisible != visible);
        isVisible = visible;
        if (isVisible) {
            if (!isLoaded)
                Mc_Orchestrator.enqueue(new McTrackLoadPoints().setTrack(this));
        }
        if (notifyForPaths) {
            dataSet.notifyTracksAdapterTrackChanged(this);
            notifyMapViewAboutVisibility(false);
        }
    }
    
    public void storeTrackPoints() {
        dataSetDbAdapter.storeTrackPoints(this);
    }
    public void unBindRoute() {
        // Does nothing when no route is linked; otherwise the route is hidden and detached, and
        // the route bit is set and saved.
        if (routeLocalId != 0 || routeRemoteId != 0) {
            this.routeLocalId = 0;
            this.routeRemoteId = 0;
            if (route != null) {

                route.setVisible(false);
                route.setTrack(null);
                dataSet.notifyRoutesAdapterRouteChanged(route);

                route = null;
            }
            changedFlags |= 2;
            dataSetDbAdapter.updateTrackMetadata(this);
            dataSet.notifyTracksAdapterTrackChanged(this);
        }
    }

    // applies the properties received from the server and stores the track
    public void updateFromServer(
        int minDistance, String name, int eventRemoteId, int routeRemoteId, int sizeOnServer, long date, double distance, long duration
    )
    {
        // Server values are applied as non-local, so no change bits are set and nothing is sent
        // back.
        setMinDistance(minDistance, false);
        // While recording, the server's minDistance is also written into the user settings.
        if (inProgress) {
            UserSettings.getInstance().setMinDistance(minDistance);
        }
        this.name = name;

        this.distance = distance;
        this.duration = duration;
        this.date = date;
        this.sizeOnServer = sizeOnServer;

        // An event change is reported to the user and logged; removal leaves event null.
        if (this.eventRemoteId != eventRemoteId) {
            Event newEvent = null;
            String message;
            if (eventRemoteId == 0) {
                message = "Track " + getUserFriendlyId() + " removed from event " + getEventName();
                Mc_Orchestrator.enqueue(new McUiWarning().setTitle("Correction received from server").setMessage(message));
                UsageLogger.getInstance().logUsage("server change", message);
            } else {
                newEvent = dataSet.getEventByRemoteId(eventRemoteId);
                // An unknown event gets a placeholder with only its remote id, added to the data
                // set, and a full event download is queued.
                if (newEvent == null) {
                    UsageLogger.getInstance().logError("Track remoteId=" + remoteId + " references event remoteId=" + eventRemoteId + " that has not yet been loaded from server: this should not happen, will request it now");
                    newEvent = new Event(dataSet, true, 0, eventRemoteId, 0, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 1, 10, 60, 0, 0, null, 0, 0);
                    dataSet.addEvent(newEvent, false);
                    Mc_Orchestrator.enqueue(new McEventsDownload());
                }
                message = "Track " + getUserFriendlyId() + " moved from event " + getEventName() + " to new event " + newEvent.getName();
                Mc_Orchestrator.enqueue(new McUiWarning().setTitle("Correction received from server").setMessage(message));
                UsageLogger.getInstance().logUsage("server change", message);
            }
            this.eventRemoteId = eventRemoteId;
            event = newEvent;
        }

        // A changed route is resolved by remote id, or created as a placeholder; then progress
        // along it is recalculated in a queued task.
        if (this.routeRemoteId != routeRemoteId) {
            this.routeRemoteId = routeRemoteId;
            if (routeRemoteId == 0) {
                routeLocalId = 0;
                route = null;
            } else {
                Route newRoute = dataSet.getRouteByRemoteId(routeRemoteId);
                if (newRoute == null) {
                    newRoute = new Route(
                        dataSet,
                        false, 0, routeRemoteId, 0,
                        0, null,
                        0,
                        false, false,
                        0, 0, 0,
                        0, 0, 0
                    );
                    dataSet.addRoute(newRoute, false);
                }
                route = newRoute;
                routeLocalId = route.getLocalId();
                Mc_Orchestrator.enqueue(new McTrackRecalculateProgress().setTrack(this));
            }
        }

        // All applied fields are stored in one insertOrUpdateTrack call after the changes above.
        dataSetDbAdapter.insertOrUpdateTrack(this);
        dataSet.notifyTracksAdapterTrackChanged(this);
    }

    public void writeGpx(
        OutputStreamWriter outputStreamWriter, StatusMessage statusMessage
    )
        throws IOException
    {
        // Export needs the points in memory, so an unloaded track is rejected with
        // IllegalStateException.
        if (!this.isLoaded) {
            throw new IllegalStateException("Should be loaded");
        }
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(outputStreamWriter);
        // size is copied so the loop count is fixed before writing starts.
        int size = this.size;
        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "gpx");
        serializer.attribute("", "version", "1.1");
        serializer.attribute("", "creator", "quaneno.eu");
        serializer.attribute("", "xmlns", "http://www.topografix.com/GPX/1/1");
        serializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        serializer.attribute("", "xsi:schemaLocation", "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd");
        serializer.startTag("", "trk");
        serializer.startTag("", "name");
        serializer.text(this.getUserFriendlyId());
        serializer.endTag("", "name");
        serializer.startTag("", "trkseg");
        for (int i=0; i<size; ++i) {
            TrackPoint trackPoint = trackPoints.get(i);
            serializer.startTag("", "trkpt");
            serializer.attribute("", "lat", Double.toString(trackPoint.getLat()));
            serializer.attribute("", "lon", Double.toString(trackPoint.getLon()));
            serializer.startTag("", "time");
            serializer.text(Utils.formatUTF(trackPoint.getT()));
            serializer.endTag("", "time");
            serializer.endTag("", "trkpt");
            // Progress is reported at points 0, 100, 200 and so on.
            if (i%100 == 0) {
                statusMessage.setProgress(i);
            }
        }
        serializer.endTag("", "trkseg");
        serializer.endTag("", "trk");
        serializer.endTag("", "gpx");
        serializer.endDocument();
    }

    @Override
    public int getOriginType() {
        // Returns 0 for every track.
        return 0;
    }

    // region Track processing heuristics
    private long durationMoving;
    /**
     * Index of the first point within referenceDistance behind the tail; -1 until
     * updateTrackingHeuristics first computes it.
     */
    private int indexTrackPoint30mAgo = -1;
    private int referenceDistance; // 3 times minDistance

    /**
     * Metres times 1000 over milliseconds gives metres per second; for example, 30 m in 15000 ms
     * gives 2.0. A time gap of 0 or less gives 0.
     */
    private static double averageSpeedBetween(TrackPoint tail, TrackPoint head) {
        long dt = timeDelta(tail, head);
        if (dt > 0)
            return distanceDelta(tail, head) * 1000 / dt;
        else
            return 0.0;
    }

    /**
     * Rebuilds size, start date, tail and totals from the point list; an empty list zeroes the
     * totals but leaves date as it was.
     */
    private void calculateTrackSummary() {
        size = trackPoints.size();
        if (size > 0) {
            date = trackPoints.get(0).getT();
            tailTrackPoint = trackPoints.get(size-1);
            distance = tailTrackPoint.getDistanceTrack();
            duration = tailTrackPoint.getT() - trackPoints.get(0).getT();
            durationMoving = tailTrackPoint.getDurationMoving();

            updateTrackingHeuristics();

        } else {
            tailTrackPoint = null;
            distance = 0;
            duration = 0;
            durationMoving = 0;
        }
    }
    private static double distanceDelta(TrackPoint tail, TrackPoint head) {
        return head.getDistanceTrack() - tail.getDistanceTrack();
    }
    /**
     * The time left over after travel at the given speed, never below 0.
     */
    private static long implicitPauseOf(double ds, long dt, double speed) {
        return Math.max(dt - usualPeriodOf(ds, speed), 0);
    }
    /**
     * A pause tail needs 10 m beyond the given distance before a sample counts as progress.
     */
    private static boolean isProgressive(double ds, double distance, boolean isPauseTail) { return ds >= (isPauseTail? distance + 10.0 : distance); }
    /**
     * Milliseconds needed to cover ds metres at speed m/s; for example, 50 m at 1 m/s gives 50000.
     */
    private static long usualPeriodOf(double ds, double speed) { return (long)(ds * 1000 / speed); }

    /**
     * Index 0 is never a pause, since it has no previous point to share a location with.
     */
    private boolean isPauseAt(int i) {
        if (i >= size)
            throw new IllegalArgumentException("Out of bound: i="+ i + "size=" + size);
        else if (i == 0)
            return false;
        else
            return trackPoints.get(i).isAtSameLocationAs(trackPoints.get(i-1));
    }

    private void storePoint(int i) {
        TrackPoint point = trackPoints.get(i);
        // Writes point i under this track's localId with i as its position.
        dataSetDbAdapter.insertTrackPoint(localId, i, point);
    }

    private static long timeDelta(TrackPoint tail, TrackPoint head) { return head.getT() - tail.getT(); }

    // recalculates the usual speed at the tail of the track, over the last referenceDistance,
    // and the pause detection delay derived from it
    private void updateTrackingHeuristics() {
        // An empty track uses the minimum speed of 0.5 km/h.
        if (size == 0)
            usualSpeedAtTail = 0.1388888888888889; // 0.5km/h
        else {
            // First call: walks back from the tail until a point is at least referenceDistance
            // behind it, or index 0 is reached.
            if (indexTrackPoint30mAgo == -1) {
                indexTrackPoint30mAgo = size - 1;
                while ((indexTrackPoint30mAgo > 0) && (distanceDelta(getPoint(indexTrackPoint30mAgo), tailTrackPoint) < referenceDistance))
                    --indexTrackPoint30mAgo;
            } else {
                // Later calls only move forward, while the next point is still more than
                // referenceDistance behind the new tail, so the window slides with the tail.
                while (
                    (indexTrackPoint30mAgo < size - 1) && ((distanceDelta(getPoint(indexTrackPoint30mAgo + 1), tailTrackPoint)) > referenceDistance)
                )
                    ++indexTrackPoint30mAgo;
            }
            // kept between 0.5km/h and 250km/h
            usualSpeedAtTail = Utils.trimToRange(averageSpeedBetween(getPoint(indexTrackPoint30mAgo), tailTrackPoint), 0.1388888888888889, 69.44444444444444);
        }
        // The delay is the time needed to cover twice minDistance at the usual speed, but not less
        // than the configured minimum; for example, 10 m at 1 m/s gives 20000 ms.
        pauseDetectionDelay = Math.max((long) (minDistance * 2000L / usualSpeedAtTail), _CONFIG.MIN_PAUSE_DETECTION_DELAY);
    }
    // endregion
}
