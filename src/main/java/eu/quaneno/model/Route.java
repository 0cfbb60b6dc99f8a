/*
 * Represents a route as an ordered list of route points that a recorded track follows, and works
 * out how far along the route each new track point has got. Metadata changes are written through
 * the data set's database adapter, and server work such as register, upload, update and delete is
 * queued on Mc_Orchestrator. Gap statistics computed after the points load set the fast-forward
 * thresholds that both snapping scans use to skip distant points. How much of the route is shown
 * depends on the parent event's lock and display settings. split and cancelSplit swap the single
 * drawable for separate passed and ahead drawables.
 */
package eu.quaneno.model;

import eu.quaneno.core.UserSettings;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Orchestrator;
import eu.quaneno.tasks.events.McEventsDownload;
import eu.quaneno.tasks.routes.McRouteDelete;
import eu.quaneno.tasks.routes.McRouteLoadPoints;
import eu.quaneno.tasks.routes.McRouteMoveToHeadOfList;
import eu.quaneno.tasks.routes.McRouteRegister;
import eu.quaneno.tasks.routes.McRouteUpdateOnServer;
import eu.quaneno.tasks.routes.McRouteUploadPoints;
import eu.quaneno.ui.StatusMessage;
import eu.quaneno.ui.map.DoubleRect;
import eu.quaneno.ui.map.PathDrawable;

import java.util.ArrayList;
import java.util.ListIterator;

/**
 * The constructor sets size from the stored count before any points exist, and points stays null
 * until setRoutePointsInMemory runs, so getPoint and getListIterator need a loaded route.
 */
public class Route extends PathDrawable {

    // Nested types

    public static class SnapInfo {
        /**
         * Meters from the queried point to the chosen route point; getDistanceTo returns 0 with
         * index 0 when the route is unloaded or empty.
         */
        double distanceToRoute;
        int closestRoutePointIndex;
        public SnapInfo(double distanceToRoute, int closestRoutePointIndex) {
            this.distanceToRoute = distanceToRoute;
            this.closestRoutePointIndex = closestRoutePointIndex;
        }
    }

    // Dependencies

    private final DataSet dataSet;
    /**
     * Taken from the data set at construction; every persisting setter writes through it.
     */
    private final DataSetDbAdapter dataSetDbAdapter;

    // Predictor

    private Track track;

    // Following the route

    private double distance;												// Total distance of the route

    /**
     * Filled by calculateStatsIfRequired, where maxGap of 0 marks the stats as not yet computed.
     */
    private double minGap, maxGap, averageGap;								// Gaps between consecutive route points
    /**
     * Copied from track.getMinDistance in setTrack and used to cap minDistanceToRoute at
     * trackMinDistance * forwardSearch after a failed scan.
     */
    private int trackMinDistance;											// Distance filter for track
    /**
     * Distance the track must still cover before the next scan is worth running; each step's
     * travel is subtracted from it, and a successful snap resets it to 0.
     */
    private double minDistanceToRoute;										// Min distance to the route
    /**
     * Widens the forward window through getForwardSearch and is reset to 0 on a successful snap.
     */
    private int offRouteCount;												// Counts the number of points during which user is off route
    /**
     * Only grows inside getSizeToDisplay, so the revealed part never shrinks until resetHeuristics
     * sets it back to 0.
     */
    private int sizeToDisplay;                                              // A limit to how many first points to show. Applicable for routes from events
    /**
     * Set to 45% of size by calculateStatsIfRequired, and applied only when offRouteCount is above
     * 5.
     */
    private int maxForwardSearch;                                           // Maximum count of points to lookup forward
    /**
     * A point farther than 6 maxGap allows skipping 5 points, because at most 5 gaps of maxGap
     * each are crossed, so every skipped point stays more than maxGap away. The same holds for
     * 11/10, 51/50 and 101/100; until the stats exist, all four thresholds equal 10 km.
     */
    private double thresholdFastForward5 = Point.squareOfNormalisedDistance(10000);       // Initial: nearly no fast forward ->   0 + fast-forward (0-5]
    private double thresholdFastForward10 = thresholdFastForward5;                  // Initial: nearly no fast forward ->  +5 fast-forward (5-10]
    private double thresholdFastForward50 = thresholdFastForward5;                  // Initial: nearly no fast forward -> +10 fast-forward (10-50]
    private double thresholdFastForward100 = thresholdFastForward5;                 // Initial: nearly no fast forward ->+50 fast-forward
    /**
     * True when the latest getRoutePointReached call ran a scan, false when it skipped one as too
     * far away.
     */
    private boolean scanDoneForTailTrackPoint;                              // Whether a scan was done for the last track point
    private long lastScanTime;                                              // Diagnostics
    /**
     * Measured in microseconds (nanoTime difference divided by 1000).
     */
    private int lastScanDuration;                                           // Diagnostics
    private int lastScanCount;                                              // Diagnostics
    private boolean lastScanResult;                                         // Diagnostics

    // Properties

    private int localId;
    private int remoteId;
    private int ownerId;
    /**
     * 0 means the route has no event; parentEvent is cached lazily by ensureParentEvent.
     */
    private int parentEventRemoteId;
    private Event parentEvent;
    private String name;
    private final boolean isLocal;
    private boolean inConstruction;
    /**
     * 0 after restore, 1 after deleteLocally (the constructor then queues McRouteDelete), 2 after
     * deleteFully.
     */
    private int deletedStatus;
    /**
     * Bit 1 marks a changed name and bit 2 a changed lastDate; clearChangedFlags removes bits.
     */
    private int changedFlags;
    /**
     * Count of points the server already holds; the constructor queues an upload for a local route
     * when this is below size.
     */
    private int sizeOnServer;
    private long duration;
    private long lastDate;

    // Hacking for splitting

	private RouteAhead routeAhead;
    /**
     * Both are set by split and cleared by cancelSplit; while they exist, isVisible() reports
     * false because the two halves are drawn instead.
     */
    private RoutePassed routePassed;

	// Part of PathDrawable

	private int size;   // Number of points

	// Visibility

	private boolean isLoaded;
	private boolean isVisible;

	// Points

	private ArrayList<RoutePoint> points;

	// Gets/Sets

    public int getChangedFlags() {
        return changedFlags;
    }

    public int getDeletedStatus() {
        return deletedStatus;
    }

    @Override
    public double getDistance() {
        return distance;
    }

	/**
	 * Scans the whole route and keeps the nearest point by approximate distance. Ties go to the
	 * later index because the comparison is <=. The fast-forward steps limit how many points are
	 * visited: with maxGap 20 m, a point 150 m away is above 120 and within 220, so the index
	 * jumps by 5.
	 */
	public SnapInfo getDistanceTo(Point point) {
		if (!isLoaded || size <= 0) return new SnapInfo(0, 0);

        int closestRoutePointIndex = -1;
        int pointIndex = 0;
        // Both factors depend only on the query point's Y, so they are computed once outside the
        // loop.
        final double diffX = Point.getDiffX(point.getY());
        final double diffY = Point.getDiffY(point.getY());
        double squareOfNormalisedDistance = Point.squareOfNormalisedDistance(1e10);

        while (pointIndex < size) {
            RoutePoint routePoint = points.get(pointIndex);
            double squareOfApproximatedNormalisedDistance = Point.squareOfNormalisedDistanceApprox(point.getX(), point.getY(), routePoint.getX(), routePoint.getY(), diffX, diffY);
            if (squareOfApproximatedNormalisedDistance <= squareOfNormalisedDistance) {
                squareOfNormalisedDistance = squareOfApproximatedNormalisedDistance;
                closestRoutePointIndex = pointIndex;
            }
            if (squareOfApproximatedNormalisedDistance <= thresholdFastForward5) {
                ++pointIndex;
            } else if (squareOfApproximatedNormalisedDistance <= thresholdFastForward10) {
                pointIndex += 5;
            } else if (squareOfApproximatedNormalisedDistance <= thresholdFastForward50) {
                pointIndex += 10;
            } else if (squareOfApproximatedNormalisedDistance <= thresholdFastForward100) {
                pointIndex += 50;
            } else {
                pointIndex += 100;
            }
        }

        // Only the chosen point is measured with the exact distanceMeters; the loop compares
        // approximations.
        return new SnapInfo(
            Point.distanceMeters(point, points.get(closestRoutePointIndex)),
            closestRoutePointIndex
        );
	}

    public long getDuration() {
        return duration;
    }

    /**
     * Returns 0 when there is no event, or when the event is not present locally yet, in which
     * case ensureParentEvent queues its download.
     */
    public int getEventLock() {
        if (parentEventRemoteId == 0) return 0;
        ensureParentEvent();
        return parentEvent != null ? parentEvent.getEventLock() : 0;
    }

    public long getLastDate() {
        return lastDate;
    }

    public int getLastScanCount() {
        return lastScanCount;
    }

    public int getLastScanDuration() {
        return lastScanDuration;
    }

    public boolean getLastScanResult() {
        return lastScanResult;
    }

    public long getLastScanTime() {
        return lastScanTime;
    }

    public ListIterator<? extends Point> getListIterator(int index) {
        return points.listIterator(index);
    }

    public int getLocalId() {
        return localId;
    }

    public double getMaxGap() {
        return maxGap;
    }

    public double getMinDistanceToRoute() {
        return minDistanceToRoute;
    }

    public double getMinGap() {
        return minGap;
    }

    public String getName() {
        return name;
    }

    public int getOffRouteCount() {
        return offRouteCount;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public Event getParentEvent() {
        return parentEvent;
    }

    /**
     * Unlike getEventLock, this does not trigger a download when the event is missing; it returns
     * a placeholder text instead.
     */
    public String getParentEventName() {
        if (parentEventRemoteId == 0) return null;
        Event event = dataSet.getEventByRemoteId(parentEventRemoteId);
        return event == null ? "Error: event not found" : event.getName();
    }

    public int getParentEventRemoteId() {
        return parentEventRemoteId;
    }

    /**
     * Always at least 20 m. Example: averageGap 30 and minGap 8 give min(max(10,15), max(10,8)) =
     * 10, doubled to 20.
     */
    public double getRecommendedMaxGap() {
        double maxGapDefault = 10.0;
        return 2 * Math.min(Math.max(maxGapDefault, averageGap / 2.0), Math.max(maxGapDefault, minGap));
    }

    public int getRemoteId() {
        return remoteId;
    }

    /**
     * Returns the index of the furthest route point reached, continuing from prevTrackPoint's
     * value, or -1 before any point is reached. A track's first point (no predecessor) stamps
     * lastDate. Once the last point is reached, the index is returned unchanged with no scan.
     */
    public int getRoutePointReached(TrackPoint tp, TrackPoint prevTrackPoint) {
        int routePointReached = -1;

        if (isLoaded && size != 0) {
            if (prevTrackPoint == null) {
                setLastDate(tp.getT());
            } else {
                routePointReached = prevTrackPoint.getRoutePointReached();
            }
            if (routePointReached < size - 1) {
                // The track cannot be closer to the route than its last distance minus the ground
                // it just covered, so subtracting the travel delays scans while the track is
                // clearly off route.
                double deltaDistanceTrack = prevTrackPoint == null ? 0 : tp.getDistanceTrack() - prevTrackPoint.getDistanceTrack();
                minDistanceToRoute -= deltaDistanceTrack;
                // Search radius grows with the current speed
                double searchRadius = 25 + tp.getSpeed();
                if (minDistanceToRoute <= searchRadius) {
                    scanDoneForTailTrackPoint = true;
                    lastScanTime = tp.getT();
                    long t = System.nanoTime();
                    // Example: offRouteCount 0 looks 5 points ahead, and 7 looks 25 ahead, capped
                    // by maxForwardSearch.
                    int forwardSearch = getForwardSearch(offRouteCount, maxForwardSearch);
                    int forwardSearchIndex = Math.min(size - 1, routePointReached + forwardSearch);
                    double squareOfNormalisedDistanceTolerance = Point.squareOfNormalisedDistance(searchRadius);
                    double squareOfNormalisedDistance = Point.squareOfNormalisedDistance(1e10);
                    int closestRoutePointIndex = -1;
                    // Starts at index 0 when nothing has been reached yet (-1).
                    int pointIndex = Math.max(routePointReached, 0);
                    int scanCount = 0;
                    double tlx = tp.getX(), tly = tp.getY();
                    double diffX = Point.getDiffX(tly);
                    double diffY = Point.getDiffY(tly);
                    while (pointIndex <= forwardSearchIndex) {
                        ++scanCount;
                        RoutePoint routePoint = getPoint(pointIndex);
                        double squareOfNormalisedApproximateDistance =
                                Point.squareOfNormalisedDistanceApprox(routePoint.getX(), routePoint.getY(), tlx, tly, diffX, diffY);
                        // Once the distance rises after a candidate already inside tolerance, the
                        // scan stops early; it continues while the best candidate is still
                        // outside.
                        if (squareOfNormalisedApproximateDistance <= squareOfNormalisedDistance) {
                            squareOfNormalisedDistance = squareOfNormalisedApproximateDistance;
                            closestRoutePointIndex = pointIndex;
                        } else { // Assume the function is unimodal
                            if (squareOfNormalisedDistance <= squareOfNormalisedDistanceTolerance) {
                                break;
                            }
                        }
                        if (squareOfNormalisedApproximateDistance <= thresholdFastForward5) {
                            ++pointIndex;
                        } else if (squareOfNormalisedApproximateDistance <= thresholdFastForward10) {
                            pointIndex += 5;
                        } else if (squareOfNormalisedApproximateDistance <= thresholdFastForward50) {
                            pointIndex += 10;
                        } else if (squareOfNormalisedApproximateDistance <= thresholdFastForward100) {
                            pointIndex += 50;
                        } else {
                            pointIndex += 100;
                        }
                    }
                    // Near the end of the route, step forward over the following points that are still close.
                    if (closestRoutePointIndex >= size - 5) {
                        pointIndex = closestRoutePointIndex + 1;
                        double searchDistance = Point.squareOfNormalisedDistance(25);
                        while (pointIndex < size) {
                            RoutePoint routePoint = getPoint(pointIndex);
                            if (Point.squareOfNormalisedDistanceApprox(routePoint.getX(), routePoint.getY(), tlx, tly, diffX, diffY) > searchDistance) break;
                            closestRoutePointIndex = pointIndex++;
                        }
                    }
                    lastScanDuration = (int) ((System.nanoTime() - t) / 1000);
                    lastScanCount = scanCount;
                    // On success the index is returned at once; otherwise control falls through to
                    // return the previous routePointReached, so progress never moves backward.
                    if (squareOfNormalisedDistance < squareOfNormalisedDistanceTolerance) {
                        lastScanResult = true;
                        minDistanceToRoute = 0;
                        offRouteCount = 0;
                        return closestRoutePointIndex;
                    }
                    else {
                        lastScanResult = false;
                        // Off-route time only counts while the user is moving, which keeps a
                        // standing user from widening the window.
                        if (deltaDistanceTrack > 0 || tp.getSpeed() > 0.5) {
                            offRouteCount++;
                        }
                        // Defers the next scan until the track covers this distance. Index -1 is
                        // clamped to 0. The cap is trackMinDistance * forwardSearch, e.g. 5 m * 5
                        // = 25 m.
                        minDistanceToRoute = Math.min(
                            Point.distanceMeters(tp, getPoint(Math.max(closestRoutePointIndex, 0))),
                            trackMinDistance * forwardSearch
                        );
                    }
                }
                else {
                    // Too far from the route to scan
                    scanDoneForTailTrackPoint = false;
                    if (deltaDistanceTrack > 0 || tp.getSpeed() > 0) {
                        offRouteCount++;
                    }
                }
            }
        }

        return routePointReached;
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
        // Event routes with display mode 3 are revealed progressively: up to the reached point's
        // distance plus a lookahead. Example: reached at 400 m with param 500 gives 400 + max(100,
        // 200) = 600 m; reached at 2000 m gives 2500 m. Roles 10, 12 and 1 see everything, and
        // other locked modes show nothing.
        if (parentEventRemoteId == 0) return size;
        if (parentEvent == null) ensureParentEvent();
        if (parentEvent == null) return 0;
        if (parentEvent.getEventLock() == 0) return size;
        if (parentEvent.getRouteDisplay() == 3 && isLoaded && size != 0) {
            int role = parentEvent.getUserRole();
            if (role == 10 || role == 12 || role == 1) {
                return size;
            }
            Track trackInProgress = dataSet.getTrackInProgress();
            double maxDistance = 0;
            if (dataSet.getEventInProgress() == parentEvent && trackInProgress != null) {
                int routePointReached = trackInProgress.getRoutePointReached();
                if (routePointReached > 0) {
                    // Clamps an index from the track that lies past this route's end.
                    if (routePointReached >= points.size()) routePointReached = points.size() - 1;
                    maxDistance = getPoint(routePointReached).getDistance();
                }
            }
            int routeDisplayParam = parentEvent.getRouteDisplayParam();
            maxDistance += maxDistance < 1000
                ? Math.max(100, routeDisplayParam * maxDistance / 1000)
                : routeDisplayParam;
            while (sizeToDisplay < size && getPoint(sizeToDisplay).getDistance() < maxDistance) {
                sizeToDisplay++;
            }
            return sizeToDisplay;
        } else {
            return 0;
        }
    }

    @Override
    public int getOriginType() {
        // Fixed origin type 1 for routes; getUsageType gives 1 for the route of the track in
        // progress and 3 otherwise.
        return 1;
    }

    @Override
    public int getUsageType() {
        Track trackInProgress = dataSet.getTrackInProgress();
        if (trackInProgress != null &&
            trackInProgress.getRoute() == this) return 1;
        return 3;
    }

    public String getUserFriendlyId() {
        StringBuilder builder = new StringBuilder();
        builder
                .append(name == null ? "noname" : name)
                .append(" | ").append(Utils.formatDistanceWithUnits(distance))
                .append(" | last used ").append(Utils.formatDateTimeAndZone(lastDate));
        return builder.toString();
    }

    public String getUserFriendlyShortName() {
        if (name != null) return name;
        StringBuilder builder = new StringBuilder();
        builder
                .append(Utils.formatDistanceWithUnits(distance))
                .append(" (noname)");
        return builder.toString();
    }

    public boolean isEditable() {
        // Only the owning user may edit.
        return ownerId == UserSettings.getInstance().getUserId();
    }

    public boolean isFlagVisibleTrue() {
        return isVisible;
    }

    public boolean isInConstruction() {
        return inConstruction;
    }

    public boolean isLastDateChanged() {
        return (changedFlags & 2) > 0;
    }

    @Override
    public boolean isLoaded() {
        return this.isLoaded;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public boolean isNameChanged() {
        return (changedFlags & 1) > 0;
    }

    public boolean isReferencedByNotDeletedTracks() {
        return dataSet.getTracksByRouteLocalId(this.localId).size() > 0;
    }

    public boolean isReportedVisible() {
        return isVisible;
    }

    @Override
    public boolean isVisible() {
        // Hidden as a whole while split, since the passed and ahead halves are notified instead.
        return routePassed == null && isVisible;
    }

    public boolean wasScanDoneForTailTrackPoint() {
        return scanDoneForTailTrackPoint;
    }

    // Constructors

    public Route(
        final DataSet dataSet,
        final boolean storedLocally,
        final int localId,
        final int remoteId,
        final int ownerId,
        final int parentEventRemoteId,
        final String name,
        final int deletedStatus,
        final boolean isLocal,
        final boolean inConstruction,
        final int changedFlags,
        final int size,
        final int sizeOnServer,
		final double distance,
		final long duration,
        final long lastDate
    ) {
        // Fields are assigned before any side effect because the adapter and tasks read them from
        // this. A route not yet stored is inserted, a route with remoteId 0 is registered, local
        // points missing on the server are uploaded, and a status-1 route gets its delete queued.
        this.dataSet = dataSet;
        this.dataSetDbAdapter = dataSet.getDataSetDbAdapter();

        this.localId = localId;
        this.remoteId = remoteId;
        this.ownerId = ownerId;
        this.parentEventRemoteId = parentEventRemoteId;
        this.name = name;
        this.isLocal = isLocal;
        this.inConstruction = inConstruction;
        this.deletedStatus = deletedStatus;
        this.changedFlags = changedFlags;
        this.size = size;
        this.sizeOnServer = sizeOnServer;
        this.distance = distance;
        this.duration = duration;
        this.lastDate = lastDate;

        // The points are loaded later through setRoutePointsInMemory, usually triggered by
        // McRouteLoadPoints.
        this.isLoaded = false;

        // Through setVisible this also queues point loading, since the route is not loaded yet.
        if (inConstruction) {
            setVisible(true);
        }

        if (!storedLocally) {
            dataSetDbAdapter.insertOrUpdateRoute(this);
        }

        if (remoteId == 0) {
			Mc_Orchestrator.enqueue(new McRouteRegister().setRoute(this));
        }

        if (isLocal && sizeOnServer < size) {
            Mc_Orchestrator.enqueue(new McRouteUploadPoints().setRoute(this));
        }

		if (deletedStatus == 1) {
			Mc_Orchestrator.enqueue(new McRouteDelete().setRoute(this).confirm());
		}
    }

	@Override
	public RoutePoint getPoint(final int index) {
        return points.get(index);
	}

	// Initial Setters

    public void resetHeuristics() {
        calculateStatsIfRequired(null);
        sizeToDisplay = 0;
        minDistanceToRoute = 0;
        lastScanTime = 0L;
        offRouteCount = 0;
    }

    /**
     * Distance and duration are taken from the last point's cumulative values; the database is
     * written only when one of them changed.
     */
    private void setSummaryFromRoutePoints() {
        size = points.size();
        if (size > 0) {
            double newDistance = getPoint(size - 1).getDistance();
            long newDuration = getPoint(size - 1).getT();
            boolean updated = false;
            if (distance != newDistance) {
                distance = newDistance;
                updated = true;
            }
            if (duration != newDuration) {
                duration = newDuration;
                updated = true;
            }
            if (updated) {
                dataSetDbAdapter.updateRouteSummary(this);
            }
        }
    }

    private void setLastDate(long lastDate) {
        // Only a real change sets bit 2, persists the value and queues both the server update and
        // the move to the head of the list.
        if (this.lastDate != lastDate) {
            this.lastDate = lastDate;
            changedFlags |= 2;
            dataSetDbAdapter.updateRouteMetadata(this);
			Mc_Orchestrator.enqueue(new McRouteUpdateOnServer().setRoute(this));
			Mc_Orchestrator.enqueue(new McRouteMoveToHeadOfList().setRoute(this));
        }
    }

    // Setters

    public void setLocalIdFromDb(int localId) {
        this.localId = localId;
        dataSet.notifyRoutesAdapterRouteChanged(this);
    }

	public void setName(String name) {
		// Only a real change sets bit 1, persists the name, queues the server update and refreshes
		// the list.
		if (!Utils.equals(this.name, name)) {
			this.name = name;
			changedFlags |= 1;
			dataSetDbAdapter.updateRouteName(this);
            Mc_Orchestrator.enqueue(new McRouteUpdateOnServer().setRoute(this));
            dataSet.notifyRoutesAdapterRouteChanged(this);
        }
	}

	public void setParentEvent(Event parentEvent) {
        // parentEvent must be non-null because its remote id is read directly.
        this.parentEvent = parentEvent;
        this.parentEventRemoteId = parentEvent.getRemoteId();
        dataSetDbAdapter.updateRouteParentEventId(this);
        dataSet.notifyRoutesAdapterRouteChanged(this);
    }

    public void setRemoteId(int remoteId) {
        // Called once the server has assigned an id; the data set is told the route is now
        // registered.
        this.remoteId = remoteId;
        dataSetDbAdapter.updateRouteRemoteId(this);
        dataSet.notifySelfRouteRegistered(this);
        dataSet.notifyRoutesAdapterRouteChanged(this);
    }

	public void setRoutePointsInMemory(ArrayList<RoutePoint> routePoints) {
        Utils.checkNonNull(routePoints, "RoutePoints should not be null");
		// Order matters: size must come from the new list before isLoaded is set, the map is
		// notified, and the stats loop reads getPoint.
		this.points = routePoints;
        setSummaryFromRoutePoints();
		isLoaded = true;
        dataSet.notifyRoutesAdapterRouteChanged(this);
        notifyMapViewAboutVisibility(true);
        calculateStatsIfRequired(null);
	}

    public void setSizeOnServer(int sizeOnServer) {
        this.sizeOnServer = sizeOnServer;
        dataSetDbAdapter.updateRouteSizeOnServer(this);
        dataSet.notifyRoutesAdapterRouteChanged(this);
    }

    public void setTrack(Track track) {
        this.track = track;
        // A null track keeps the previous trackMinDistance; the split halves always receive the
        // new track.
        if (track != null) trackMinDistance = track.getMinDistance();
        if (routePassed != null) {
            routePassed.setTrack(this.track);
            routeAhead.setTrack(this.track);
        }
    }

    public void setInConstruction(boolean inConstruction) {
        this.inConstruction = inConstruction;
    }

    public void setVisible(boolean isVisible) {
        if (this.isVisible != isVisible) {
            this.isVisible = isVisible;
            // Becoming visible while unloaded queues point loading; the map notification covers
            // both showing and hiding.
            if (isVisible && !isLoaded) {
                Mc_Orchestrator.enqueue(new McRouteLoadPoints().setRoute(this));
            }
            dataSet.notifyRoutesAdapterRouteChanged(this);
            notifyMapViewAboutVisibility(false);
        }
    }

    // Business Logic

	public void calculateStatsIfRequired(StatusMessage statusMessage) {
        // Runs once, because a non-zero maxGap marks the stats as done; the points must be loaded
        // when size > 1. Example: maxGap 20 m gives thresholds of 120, 220, 1020 and 2020 m. If
        // every gap is 0, maxGap stays 0 and the loop reruns on the next call.
        if (maxGap == 0 && size > 1) {
            if (statusMessage != null) {
                statusMessage.setText("Calculating stats");
                statusMessage.setMax(size);
            }
            if (size > 1) {
                minGap = Double.MAX_VALUE;
                for (int i = 1; i < size; i++) {
                    double gap = Point.distanceMeters(getPoint(i), getPoint(i - 1));
                    if (maxGap < gap) maxGap = gap;
                    if (minGap > gap) minGap = gap;
                    if (statusMessage != null && (i + 1) % 100 == 0) statusMessage.setProgress(i + 1);
                }
            }
            averageGap = getAverageGap();
            // Example: 1000 points allow at most 450 points of lookahead.
            maxForwardSearch = (int) (.45 * size);
            thresholdFastForward5 = Point.squareOfNormalisedDistance(6.*maxGap);
            thresholdFastForward10 = Point.squareOfNormalisedDistance(11.*maxGap);
            thresholdFastForward50 = Point.squareOfNormalisedDistance(51.*maxGap);
            thresholdFastForward100 = Point.squareOfNormalisedDistance(101.*maxGap);
        }
    }

	public void cancelSplit() {
		// Requires an active split. Hiding first and notifying lets the map drop the halves;
		// restoring the flag and notifying again brings back the whole route.
		boolean isVisible = this.isVisible;
		this.isVisible = false;
		notifyMapViewAboutVisibility(false);
		this.routePassed.dismiss();
		this.routeAhead.dismiss();
		this.routePassed = null;
		this.routeAhead = null;
		this.isVisible = isVisible;
		notifyMapViewAboutVisibility(false);
	}

	public void clearChangedFlags(int flagsToClear) {
		// Example: flags 3 with flagsToClear 1 leave 2.
		this.changedFlags = this.changedFlags & ~flagsToClear;
		dataSetDbAdapter.updateRouteChangedFlags(this);
	}

    public void close() {
        dataSetDbAdapter.updateRouteMetadata(this);
        dataSet.notifyRoutesAdapterRouteChanged(this);
    }

	public void deleteFully() {
		// Status 2 is only persisted; no task is queued here.
		this.deletedStatus = 2;
		dataSetDbAdapter.updateRouteDeletedStatus(this);
	}

	public void deleteLocally() {
		// Frees the points and marks the route unloaded, so setVisible(true) would queue a reload.
		this.points = null;
		this.isLoaded = false;
		this.deletedStatus = 1;
		dataSetDbAdapter.updateRouteDeletedStatus(this);
	}

    public boolean displayRoutePassed() {
        // Same event rules as getSizeToDisplay: no event or an unlocked event allows it, and a
        // missing event refuses it.
        if (parentEventRemoteId == 0) return true;
        if (parentEvent == null) ensureParentEvent();
        if (parentEvent == null) return false;
        if (parentEvent.getEventLock() == 0) return true;
        return parentEvent.getRouteDisplay() == 3;
    }

    public void restore() {
		this.deletedStatus = 0;
        dataSetDbAdapter.updateRouteDeletedStatus(this);
	}

	public void split() {
		// Same hide-then-restore sequence as cancelSplit, so the map swaps the whole route for the
		// two halves.
		boolean isVisible = this.isVisible;
		this.isVisible = false;
		notifyMapViewAboutVisibility(false);
		this.routeAhead = new RouteAhead(this, this.track);
		this.routePassed = new RoutePassed(this, this.track);
		this.isVisible = isVisible;
		notifyMapViewAboutVisibility(false);
	}

    public void storeRoutePoints(StatusMessage message) {
        dataSetDbAdapter.storeRoutePoints(this, message);
    }

    // NeedsMapViews

    @Override
    public DoubleRect getBoundingBox() {
        // For a locked event route with a display mode other than 0 that is not finished, only a
        // degenerate rectangle on the first point is given, or null when empty. The same applies
        // when the event is not present locally.
        if (parentEventRemoteId == 0) return super.getBoundingBox();
        ensureParentEvent();
        if (parentEvent != null && (parentEvent.getRouteDisplay() == 0 || parentEvent.isFinished())) {
            return super.getBoundingBox();
        }
        if (size > 0) {
            Point point = getPoint(0);
            double x = point.getX(), y = point.getY();
            return new DoubleRect(x, y, x, y);
        }
        return null;
    }

    public void notifyMapViewAboutVisibility(boolean onlyDisplayed) {
        // With onlyDisplayed true, only a visible and loaded route is reported; with false, a
        // hidden route is reported as well. A visible but unloaded route is never reported.
        if ((isVisible && isLoaded) || (!onlyDisplayed && !isVisible)) {
            if (routePassed != null) {
                dataSet.notifyMapViewPathVisible(routeAhead);
                dataSet.notifyMapViewPathVisible(routePassed);
            }
            else {
                dataSet.notifyMapViewPathVisible(this);
            }
        }
    }

    // Network

	public void updateFromServer(String name, int ownerId, int parentEventRemoteId, int sizeOnServer, double distance, long duration, long lastDate) {
        // Overwrites the fields from the server without setting changedFlags or queuing tasks, so
        // nothing is sent back.
        this.name = name;
        this.ownerId = ownerId;
        this.parentEventRemoteId = parentEventRemoteId;
        this.sizeOnServer = sizeOnServer;
        this.distance = distance;
        this.duration = duration;
        this.lastDate = lastDate;
		dataSetDbAdapter.insertOrUpdateRoute(this);
        dataSet.notifyRoutesAdapterRouteChanged(this);
    }

    // Private

    private void ensureParentEvent() {
        // Refreshes the cache from the data set on every call; when the event is missing, a
        // download is queued unless one already is.
        if (parentEventRemoteId != 0) {
			parentEvent = dataSet.getEventByRemoteId(parentEventRemoteId);
			if (parentEvent == null) {
				Mc_Orchestrator.enqueueIfNotQueued(new McEventsDownload().setEventRemoteId(parentEventRemoteId));
			}
		}
    }

    /**
     * The window grows piecewise and continuously: 0→5, 5→15, 10→40, 11→50. The cap applies only
     * above 5, so the first six values ignore maxForwardSearch.
     */
    private static int getForwardSearch(int offRouteCount, int maxForwardSearch) {
        int forwardSearch;
        if (offRouteCount <= 5) {
            forwardSearch = 2 * offRouteCount + 5;      //  0 ->  5,  5 -> 15
        } else {
            if (offRouteCount <= 10) {
                forwardSearch = 5 * offRouteCount - 10; //  5 -> 15, 10 -> 40
            } else {
                forwardSearch = 10 * offRouteCount - 60;//10 -> 40
            }
            forwardSearch = Math.min(forwardSearch, maxForwardSearch);
        }
        return forwardSearch;
    }

	// Creates a local copy of an existing route
	public Route(Route route) {
		// The copy shares the source's point list object, belongs to the current user and has no
		// event. Its summary and points are stored at once; unlike the main constructor, it queues
		// no tasks and computes no stats.
		this.dataSet = route.dataSet;
        this.dataSetDbAdapter = dataSet.getDataSetDbAdapter();

		this.localId = 0;
		this.remoteId = 0;
		this.ownerId = UserSettings.getInstance().getUserId();
		this.parentEventRemoteId = 0;
		this.name = route.name;
		this.isLocal = true;
		this.inConstruction = false;
		this.deletedStatus = 0;
		this.changedFlags = 0;
		this.size = route.size;
		this.sizeOnServer = 0;
		this.distance = route.distance;
		this.duration = route.duration;
		this.lastDate = System.currentTimeMillis();
		this.points = route.points;

		this.isLoaded = true;

		dataSetDbAdapter.insertOrUpdateRoute(this);
		dataSetDbAdapter.storeRoutePoints(this, null);
	}
}
