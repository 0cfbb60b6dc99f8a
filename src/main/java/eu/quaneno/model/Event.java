/*
 * Holds one event together with the current user's role, status and nick in it, and keeps that
 * state in step with the local database (through the DataSet's db adapter), the orchestrator task
 * queue and DataSet listeners. The constructor may persist the event and queue tasks to register
 * it, check its lifecycle and push local changes. changedFlags is a bit set: update() and
 * setUserStatus set bits, the is*Changed methods read them and clearChangedFlags removes them.
 * routeDisplay and routeDisplayParam decide how much of the route is revealed, through
 * getEventLock and unlockWaypoints. isNotFollowedByUser keeps GPS matching state between calls.
 */
package eu.quaneno.model;

import android.os.Build;

import eu.quaneno._CONFIG;
import eu.quaneno.core.UsageLogger;
import eu.quaneno.core.UserSettings;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Orchestrator;
import eu.quaneno.tasks.events.McEventCheckLifecycle;
import eu.quaneno.tasks.events.McEventRegister;
import eu.quaneno.tasks.events.McEventUpdateOnServer;
import eu.quaneno.tasks.events.McEventsDownload;
import eu.quaneno.tasks.routes.McRouteEnsureRoute;
import eu.quaneno.tasks.tiles.McTilesUnlock;
import eu.quaneno.ui.FrontEndProxy;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Event {
    private DataSet dataSet;
    private DataSetDbAdapter dataSetDbAdapter;
    /**
     * Set after the first route inconsistency is logged, so each instance logs it at most once.
     */
    private boolean inconsistencyReportSent;

    // storage unique (primary) key
    private int localId;

    /**
     * changedFlags bits as the is*Changed methods read them: 1 user status, 2 role, 4 nick, 8
     * name, 0x10 type, 0x20 visibility, 0x40 event status, 0x80 start, 0x100 end, 0x200 route,
     * 0x400 route display, 0x800 route display param.
     */
    private int
        remoteId,
        deletedStatus,
        changedFlags;
    private String name;
    private int
        type,
        visibility,
        eventStatus,
        routeRemoteId,
        routeDisplay;
    private int
        routeDisplayParam,
        gpsInterval,
        minDistance,
        syncInterval;
    private int
        userRole,
        userStatus;
    private String userEventNick;
    private int
        version,
        versionOnServer;
    /**
     * Epoch milliseconds, compared directly with System.currentTimeMillis().
     */
    private long
        startDate,
        endDate,
        previousMatchTimestamp;
    /**
     * Together with previousMatchTimestamp, this holds the last forward match on the route between
     * isNotFollowedByUser calls; both are reset to 0 when the user is more than 100 from the
     * route.
     */
    private int previousClosestRoutePointIndex;

    private Route route;
    /**
     * Stays null until setParticipants is called; canBeDeleted treats null as "not loaded" and
     * refuses deletion.
     */
    private ArrayList<Participant> participants;

    public Event(
        DataSet dataSet,
        boolean isExistingInDb,
        int localId,
        int remoteId,
        int deletedStatus,
        int changedFlags,
        String name,
        int type,
        int visibility,
        int eventStatus,
        long startDate,
        long endDate,
        int routeRemoteId,
        int routeDisplay,
        int routeDisplayParam,
        int gpsInterval,
        int minDistance,
        int syncInterval,
        int userRole,
        int userStatus,
        String userEventNick,
        int version,
        int versionOnServer
    ) {
        this.dataSet = dataSet;
        // Cached once, so dataSet must not be null and every later persistence call goes through
        // this adapter.
        this.dataSetDbAdapter = dataSet.getDataSetDbAdapter();
        this.localId = localId;
        this.remoteId = remoteId;
        this.deletedStatus = deletedStatus;
        this.changedFlags = changedFlags;
        this.name = name;
        this.type = type;
        this.visibility = visibility;
        this.eventStatus = eventStatus;
        this.startDate = startDate;
        this.endDate = endDate;
        this.routeRemoteId = routeRemoteId;
        this.routeDisplay = routeDisplay;
        this.routeDisplayParam = routeDisplayParam;
        this.gpsInterval = gpsInterval;
        this.minDistance = minDistance;
        this.syncInterval = syncInterval;
        this.userStatus = userStatus;
        this.userRole = userRole;
        this.userEventNick = userEventNick;
        this.version = version;
        this.versionOnServer = versionOnServer;
        // user status -1: no relation to the user
        if(isExistingInDb && (userStatus != -1)) {
            dataSetDbAdapter.insertOrUpdateEvent(this);
        }
        // remote id 0: not registered on the server yet
        if(remoteId == 0) {
            // The register task gets this instance, so setRemoteId can later store the id the
            // server assigns.
            Mc_Orchestrator.enqueue(new McEventRegister().setEvent(this));
        }
        if(userStatus != -1) {
            Mc_Orchestrator.enqueue(new McEventCheckLifecycle().setEvent(this));
        }
        // Any pending flag bit left from an earlier session queues a push to the server right
        // away.
        if(changedFlags > 0) {
            requestEventUpdateOnServer();
        }
    }

    /**
     * The window is 30 min (1,800,000 ms) unless routeDisplay is 1, where routeDisplayParam is in
     * seconds. For example, param 600 gives 600,000 ms, so this returns true from 10 minutes
     * before startDate onward.
     */
    public boolean hasLastMinutePassed() {
        int lastMinuteWindow = 30*60*1000;
        if(this.routeDisplay == 1) {
            lastMinuteWindow = routeDisplayParam * 1000;
        }
        return this.startDate - lastMinuteWindow <= System.currentTimeMillis();
    }

    private void requestEventUpdateOnServer() {
        Mc_Orchestrator.enqueue(new McEventUpdateOnServer().setEvent(this));
    }

    public boolean canBeDeleted() {
        // event can be deleted when there is no relation towards it
        // or in case of relationship the only participant is the current user
        // and his status is -1 (no relation) or 0 (left)
        if(this.participants == null) {
            return false; // when the list is not loaded from db
        }
        if(this.participants.size() == 0) {
            return true; // when nobody joined yet
        }
        // One participant is still deletable only if it is the current user with status -1 or 0.
        return (this.participants.size() == 1)             // single user
            && (this.participants.get(0).getUserId() == UserSettings.getInstance().getUserId())
            && (this.participants.get(0).getUserStatus() == -1 || this.participants.get(0).getUserStatus() == 0);
    }

    /**
     * All five groups must hold: a suitable role or a public event (visibility 1); status -1, 0 or
     * 4; now before endDate minus MAX_TIME_TO_EVENT_END; now after startDate minus
     * MAX_TIME_TO_EVENT_START; and a nonzero route remote id.
     */
    public boolean canBeJoined() {
        long now = System.currentTimeMillis();
        return (
            (
                   this.userRole == 0
                || this.userRole == 10
                || this.userRole == 11
                || this.visibility == 1
            )
            && (
                   this.userStatus == -1
                || this.userStatus == 0
                || this.userStatus == 4
            )
            && (now < this.endDate - _CONFIG.MAX_TIME_TO_EVENT_END)
            && (now > this.startDate - _CONFIG.MAX_TIME_TO_EVENT_START)
            && (this.routeRemoteId != 0)      // either not assigned or not synced yet
        );
    }

    /**
     * Needs role 0 or 11, or a public event, and an active status of 1, 2 or 3.
     */
    public boolean canBeLeft() {
        return (this.userRole == 0 || this.userRole == 11 || this.visibility == 1) &&
            (
                this.userStatus == 1 ||
                this.userStatus == 2 ||
                this.userStatus == 3
            )
        ;
    }

    public boolean canChat() {

        // Every role label except -1 ("-") and 2 ("removed") may chat.
        return this.userRole == 0 || this.userRole == 1 || this.userRole == 10 || this.userRole == 11 || this.userRole == 12;
    }

    public void clearChangedFlags(int flagsToClear) {
        // Clears only the bits given and keeps the others. For example, flags 0x0C with
        // flagsToClear 4 leave 0x08; the result is then persisted.
        this.changedFlags = this.changedFlags & (~flagsToClear);
        dataSetDbAdapter.updateEventChangedFlags(this);
    }

    /**
     * Unlike canBeDeleted, this looks only at the user's own role and status, not at the
     * participant list.
     */
    public boolean couldBeDeleted() {
        return (
                this.userRole == 10 ||
                this.userRole == 11 ||
                this.userRole == 12
        ) && (
                this.userStatus == -1 ||
                this.userStatus == 0
        );
    }

    public void deleteFully() {
        // deletedStatus 2 is written here, 1 by deleteLocally and 0 by restore; each change is
        // persisted immediately.
        this.deletedStatus = 2;
        dataSetDbAdapter.updateEventDeletedStatus(this);
    }

    public void deleteLocally() {
        this.deletedStatus = 1;
        dataSetDbAdapter.updateEventDeletedStatus(this);
    }

    public int getChangedFlags() {
        return changedFlags;
    }

    public int getDeletedStatus() {
        return deletedStatus;
    }

    public long getEndDate() { return endDate; }

    // use for any required behaviour related to approaching event
    // returns the remote id while the route is locked, 0 otherwise
    public int getEventLock()
    {
        // Returns 0 (unlocked) when routeDisplay is 0; when the event is finished; for mode 3 or 2
        // with status 6; for mode 1 once now passes startDate minus param seconds (1000L keeps
        // that product in long); or for mode 2 when the user looks like a watcher and the
        // last-minute window has begun. Calling isFinished here may queue an event download.
        if(this.routeDisplay == 0 || this.isFinished() ||
            (this.routeDisplay == 3 && this.userStatus == 6) ||
            (this.routeDisplay == 1 && (System.currentTimeMillis() > this.startDate - this.getRouteDisplayParam() * 1000L)) ||
            (this.routeDisplay == 2 && this.userStatus == 6) ||
            (this.routeDisplay == 2 && this.isProbablyWatcher() && this.hasLastMinutePassed() )
        ) {
            return 0;
        } else {
            return this.remoteId;
        }
    }

    public int getEventStatus() {
        return eventStatus;
    }

    public String getFriendlyDateTime() {
        // The date and the time with zone of startDate, separated by one space.
        return Utils.formatDate(this.startDate) + " " + Utils.formatTimeAndZone(this.startDate);
    }

    public int getGpsInterval() {
        return gpsInterval;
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

    public ArrayList<Participant> getParticipants() {
        return participants;
    }

    public long getPreStartDate() {
        // EVENT_PRE_START_DELAY is subtracted in the same milliseconds as startDate.
        return startDate - _CONFIG.EVENT_PRE_START_DELAY;
    }

    public int getRemoteId() {
        return remoteId;
    }

    public Route getRoute() {
        return route;
    }

    public int getRouteDisplay() {
        return routeDisplay;
    }

    public String getRouteDisplayLabel() {
        if(this.routeDisplay == 0) {
            return "fully visible";
        } else if(this.routeDisplay == 1) {
            return "show last minute";
        } else if(this.routeDisplay == 2) {
            return "hide to competitors";
        } else if(this.routeDisplay == 3) {
            // In mode 3, routeDisplayParam is formatted as a distance; any other mode gives an
            // empty label.
            return "show " + Utils.formatDistanceWithUnits(this.routeDisplayParam) + " ahead";
        }
        return "";
    }

    public int getRouteDisplayParam() {
        return routeDisplayParam;
    }

    /**
     * With no route and no route id, the inconsistency is logged once and "" is returned. With an
     * id but no route loaded, one ensure-route task is queued (enqueueIfNotQueued avoids
     * duplicates) and "" is returned until setRoute attaches the route.
     */
    public String getRouteDistance() {
        if(this.route == null && this.routeRemoteId == 0) {
            reportInconsistencyRouteRemoteIdNull();
            return "";
        } else if(this.route == null) {
            Mc_Orchestrator.enqueueIfNotQueued(new McRouteEnsureRoute().setEvent(this));
            return "";
        }
        return Utils.formatDistanceWithUnits(this.route.getDistance());
    }

    public String getRouteName() {
        // Follows the same three cases as getRouteDistance.
        if(this.route == null && this.routeRemoteId == 0) {
            reportInconsistencyRouteRemoteIdNull();
            return "";
        } else if(this.route == null) {
            Mc_Orchestrator.enqueueIfNotQueued(new McRouteEnsureRoute().setEvent(this));
            return "";
        }
        return this.route.getName();
    }

    public int getRouteRemoteId() {
        return routeRemoteId;
    }

    public long getStartDate() {
        return startDate;
    }

    public int getSyncInterval() {
        return syncInterval;
    }

    public int getType() {
        return type;
    }

    public String getUserEventNick() {
        return userEventNick;
    }

    public String getUserFriendlyShortName() {
        // A null or empty name falls back to "noname".
        if(this.name != null && !this.name.equals("")) {
            return this.name;
        } else {
            return "noname";
        }
    }

    public int getUserRole() {
        return userRole;
    }

    public String getUserRoleLabel() {
        if(this.userRole == -1) {
            return "-";
        } else if(this.userRole == 0) {
            return "participant";
        } else if(this.userRole == 1) {
            return "spectator";
        } else if(this.userRole == 2) {
            return "removed";
        } else if(this.userRole == 10) {
            return "owner";
        } else if(this.userRole == 11) {
            return "owner participant";
        } else if(this.userRole == 12) {
            return "owner spectator";
        }
        // An unknown role gives null, whereas getUserStatusLabel falls back to a placeholder
        // string.
        return null;
    }

    public int getUserStatus() {
        return userStatus;
    }

    public String getUserStatusLabel() {
        if(this.userStatus == -1) {
            return "-";
        } else if(this.userStatus == 0) {
            // Status 0 reads "invited" only for visibility 0; for public events it shows as no
            // relation.
            if(this.visibility == 0) {
                return "invited";
            }
            return "-";
        } else if(this.userStatus == 1) {
            return "joined";
        } else if(this.userStatus == 2) {
            return "pre-start";
        } else if(this.userStatus == 3) {
            return "running";
        } else if(this.userStatus == 4) {
            return "abandoned";
        } else if(this.userStatus == 5) {
            return "kicked out";
        } else if(this.userStatus == 6) {
            return "completed";
        } else if(this.userStatus == 10) {
            return "ended";
        }
        return "<label missing>";
    }

    public int getVersion() {
        return version;
    }

    public int getVersionOnServer() {
        return versionOnServer;
    }

    public int getVisibility() {
        return visibility;
    }

    public boolean isEditable() {
        // only future events, only event creator (owner) and android >= 8.0
        return !isFinished() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (
                this.userRole == 10 ||
                this.userRole == 11 ||
                this.userRole == 12
        );
    }

    public boolean isEndDateChanged() {
        // Each is*Changed method tests one bit of changedFlags; "> 0" works because every mask is
        // below the sign bit.
        return (this.changedFlags & 0x100) > 0;
    }

    public boolean isEventStatusChanged() {
        return (this.changedFlags & 0x40) > 0;
    }

    /**
     * Only eventStatus 2 counts as finished. A past endDate alone still returns false, but every
     * such call queues a download of this event.
     */
    public boolean isFinished() {
        if(this.eventStatus == 2) {
            return true;
        } else if (this.endDate < System.currentTimeMillis()) {
            Mc_Orchestrator.enqueue(new McEventsDownload().setEventRemoteId(this.remoteId));
        }
        return false;
    }

    public boolean isNameChanged() {
        return (this.changedFlags & 8) > 0;
    }

    public boolean isRouteChanged() {
        return (this.changedFlags & 0x200) > 0;
    }

    public boolean isRouteDisplayChanged() {
        return (this.changedFlags & 0x400) > 0;
    }

    public boolean isRouteDisplayParamChanged() {
        return (this.changedFlags & 0x800) > 0;
    }

    public boolean isStartDateChanged() {
        return (this.changedFlags & 0x80) > 0;
    }

    public boolean isTypeChanged() {
        return (this.changedFlags & 0x10) > 0;
    }

    public boolean isUserNickChanged() {
        return (this.changedFlags & 4) > 0;
    }

    public boolean isUserRoleChanged() {
        return (this.changedFlags & 2) > 0;
    }

    public boolean isUserStatusChanged() {
        return (this.changedFlags & 1) > 0;
    }

    public boolean isVisibilityChanged() {
        return (this.changedFlags & 0x20) > 0;
    }

    public void restore() {
        this.deletedStatus = 0;
        dataSetDbAdapter.updateEventDeletedStatus(this);
    }

    public void setLocalIdFromDb(int localIdFromDb) {
        // The id arrives from the database after insertion; listeners are notified so they see the
        // new key.
        localId = localIdFromDb;
        dataSet.notifyEventChanged(this);
    }

    public void setParticipants(ArrayList<Participant> participants) {
        // The list reference is kept as given, so later changes to it show up in canBeDeleted.
        this.participants = participants;
    }

    // set user relationship
    public void setRelationship(int userRole, String userEventNick) {
        // This resets the status to 0 (no pending status change is flagged) and writes the whole
        // event.
        this.userStatus = 0;
        this.userRole = userRole;
        this.userEventNick = userEventNick;
        dataSetDbAdapter.insertOrUpdateEvent(this);
    }

    public void setRemoteId(int remoteId) {
        // The id is persisted first, then the DataSet is told about the registration and then
        // about the change.
        this.remoteId = remoteId;
        dataSetDbAdapter.updateEventRemoteId(this);
        dataSet.notifySelfEventRegistered(this);
        dataSet.notifyEventChanged(this);
    }

    public void setRoute(Route route) {
        this.route = route;
        dataSet.notifyEventChanged(this);
    }

    /**
     * A repeat of the current status does nothing. A real change sets bit 1, which later makes
     * update() keep this local status over the server's value, except for 5.
     */
    public void setUserStatus(int userStatus) {
        if(this.userStatus != userStatus) {
            this.userStatus = userStatus;
            this.changedFlags = this.changedFlags | 1;
            dataSetDbAdapter.updateEventMetadata(this);
            dataSet.onEventStatusChanged(this);
        }
    }

    /**
     * Only the watched event is judged, and with no GPS fix or no route loaded yet the user counts
     * as not following. The route is used only after these checks pass. Timestamps are in ms, so
     * 30000 is 30 s and 60000 is 60 s.
     */
    private boolean isNotFollowedByUser() {
        // Only the event being watched is judged; otherwise the user is never reported as not
        // following.
        if (dataSet.getEventWatching() != this) return false;
        if (dataSet.getLastGpsPoint() == null || route == null) return true;

        Route.SnapInfo nearestPoint = route.getDistanceTo(dataSet.getLastGpsPoint());

        // Being far off the route also clears the tracking state, so the next approach starts from
        // index 0 with no recent match.
        if (nearestPoint.distanceToRoute > 100) {
            previousClosestRoutePointIndex = 0;
            previousMatchTimestamp = 0;

            return true;
        }

        // Between 50 and 100 from the route, the user is not following if the last forward match
        // is over 30 s old. After a reset, previousMatchTimestamp is 0, so this is true at once.
        if (nearestPoint.distanceToRoute > 50 && previousMatchTimestamp < System.currentTimeMillis() - 30000) {
            return true;
        }
        // With no progress along the route, the user is judged not following after 60 s.
        if (nearestPoint.closestRoutePointIndex == previousClosestRoutePointIndex) {
            return previousMatchTimestamp < System.currentTimeMillis() - 60000;
        }

        if (nearestPoint.closestRoutePointIndex < previousClosestRoutePointIndex) {
            // moving backwards along the route
            previousMatchTimestamp = System.currentTimeMillis();
            previousClosestRoutePointIndex = nearestPoint.closestRoutePointIndex;
            return true;
        }

        // Forward progress records the match time and index, restarting both timers.
        previousMatchTimestamp = System.currentTimeMillis();
        previousClosestRoutePointIndex = nearestPoint.closestRoutePointIndex;
        return false;
    }

    private boolean isProbablyWatcher() {
        // Spectating or owner roles count as watchers outright; with no relation, the GPS track
        // decides; any other role is never a watcher.
        if (userRole == 1/*SPECTATOR*/ || userRole == 12/*OWNER_SPECTATING*/ || userRole == 10/*OWNER*/)
            return true;
        else if (userRole == -1 /*NO_RELATION*/) {
            return isNotFollowedByUser();
        }
        return false;
    }

    // route display:
    // 0 -> fully visible
    // 1 -> shown from routeDisplayParam seconds before start
    // 2 -> hidden to competitors
    // 3 -> shown routeDisplayParam meters ahead of the reached route point
    public List<Point> unlockWaypoints() {
        List<Point> points = new ArrayList<Point>();

        if(this.route == null) {
            return points;
        }

        Track track = dataSet.getTrackInProgress();

        // Waypoints are unlocked only while this event's track is running on this same Route
        // instance; routes are compared by reference.
        if(track == null || track.getEvent() != this || track.getRoute() != this.route) {
            return points;
        }

        // only for route display 3 (shown ahead)
        if(this.routeDisplay == 3) {
            // A negative reached index (nothing reached yet) is clamped to the first point.
            int index = Math.max(track.getRoutePointReached(), 0);
            // The threshold is a cumulative route distance. For example, a reached point at 1200
            // with param 500 unlocks points up to 1700.
            double distanceRequiredToBeRemoved = route.getPoint(index).getDistance() + routeDisplayParam;
            while(index < this.route.getSize() && route.getPoint(index).getDistance() <= distanceRequiredToBeRemoved) {
                points.add(route.getPoint(index));

                index++;
                // Together with index++ this advances 10 per step, so indexes 5, 15, 25 and so on
                // are taken until the route ends or the threshold is passed.
                index += 9;         // each 10th point
            }
        }

        return points;
    }

    public void update(
        int version,
        String name,
        int type,
        int visibility,
        int eventStatus,
        long startDate,
        long endDate,
        int routeRemoteId,
        int routeDisplay,
        int routeDisplayParam,
        int gpsInterval,
        int minDistance,
        int syncInterval,
        int newUserRole,
        int newUserStatus,
        String userEventNick,
        boolean shouldPersistChangedFlags
    ) {
        // Old values are captured before the assignments below, so the lifecycle and flag checks
        // can compare old with new.
        int
            oldType = this.type,
            oldVisibility = this.visibility,
            oldRouteRemoteId = this.routeRemoteId,
            oldRouteDisplay = this.routeDisplay,
            oldRouteDisplayParam = this.routeDisplayParam,
            oldUserRole = this.userRole,
            oldUserStatus = this.userStatus;
        String oldUserEventNick = this.userEventNick;
        String oldName = this.name;
        int oldEventStatus = this.eventStatus;
        long
            oldStartDate = this.startDate,
            oldEndDate = this.endDate;
        // On a change to status 2, the tiles are unlocked and a visible, non-fully-shown route is
        // redrawn. This must run before eventStatus is overwritten.
        if((eventStatus != this.eventStatus) && (eventStatus == 2)) {
            Mc_Orchestrator.enqueue(new McTilesUnlock().setEvent(this));
            if((this.route != null) && this.route.isVisible() && (this.routeDisplay != 0) ){
                FrontEndProxy.getInstance().notifyRouteUpdated();
            }
        }
        this.version = version;
        this.name = name;
        this.type = type;
        this.visibility = visibility;
        this.eventStatus = eventStatus;
        this.startDate = startDate;
        this.endDate = endDate;
        this.routeRemoteId = routeRemoteId;
        // A route is swapped only if one is already loaded; setRoute also notifies listeners.
        if(this.route != null) {
            this.setRoute(DataSet.getInstance().getRouteByRemoteId(routeRemoteId));
        }
        this.routeDisplay = routeDisplay;
        this.routeDisplayParam = routeDisplayParam;
        this.gpsInterval = gpsInterval;
        this.minDistance = minDistance;
        this.syncInterval = syncInterval;
        // A pending local role change (bit 2) takes precedence over the server's role.
        if(!isUserRoleChanged()) {
            this.userRole = newUserRole;
        }
        // A pending local status change is kept, but status 5 from the server is always applied.
        if(!isUserStatusChanged() || (newUserStatus == 5)) {
            this.userStatus = newUserStatus;
        }
        this.userEventNick = userEventNick;
        // The comparison uses the incoming role and status, so a lifecycle check is queued even
        // when a pending local value was kept.
        if(
            (oldRouteRemoteId != routeRemoteId)
            || (oldUserRole != newUserRole)
            || (oldUserStatus != newUserStatus)
            || (oldStartDate != startDate)
            || (oldEndDate != endDate)
        ) {
            Mc_Orchestrator.enqueue(new McEventCheckLifecycle().setEvent(this));
        }
        // Only fields compared here get bits; role and status bits come from elsewhere.
        // Objects.equals copes with null nick or name.
        if(shouldPersistChangedFlags) {
            if(!Objects.equals(oldUserEventNick, userEventNick)) {
                this.changedFlags = this.changedFlags | 4;
            }
            if(!Objects.equals(oldName, name)) {
                this.changedFlags = this.changedFlags | 8;
            }
            if(oldType != type) {
                this.changedFlags = this.changedFlags | 0x10;
            }
            if(oldVisibility != visibility) {
                this.changedFlags = this.changedFlags | 0x20;
            }
            if(oldEventStatus != eventStatus) {
                this.changedFlags = this.changedFlags | 0x40;
            }
            if(oldStartDate != startDate) {
                this.changedFlags = this.changedFlags | 0x80;
            }
            if(oldEndDate != endDate) {
                this.changedFlags = this.changedFlags | 0x100;
            }
            if(oldRouteRemoteId != routeRemoteId) {
                this.changedFlags = this.changedFlags | 0x200;
            }
            if(oldRouteDisplay != routeDisplay) {
                this.changedFlags = this.changedFlags | 0x400;
            }
            if(oldRouteDisplayParam != routeDisplayParam) {
                this.changedFlags = this.changedFlags | 0x800;
            }
        }
        // The event is written and listeners notified on every call, even when nothing changed.
        dataSetDbAdapter.insertOrUpdateEvent(this);
        dataSet.notifyEventChanged(this);
    }



    /**
     * Logs through UsageLogger once per instance; the message carries the event and route remote
     * ids and the name.
     */
    private void reportInconsistencyRouteRemoteIdNull() {
        if(!this.inconsistencyReportSent) {
            String s =
                    "Event " +
                            this.remoteId +
                            " (" + this.name + ") referencing route with remoteId " + routeRemoteId +
                            " and route is null as well.";
            UsageLogger.getInstance().logError(s);
            inconsistencyReportSent = true;
        }
    }
}
