package eu.quaneno.model;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import eu.quaneno.core.UsageLogger;
import eu.quaneno.core.UserSettings;
import eu.quaneno.core.UserSettingsObserver;
import eu.quaneno.core.WakefulnessWatchDog;
import eu.quaneno.plus.Utils;
import eu.quaneno.sensors.GpsReceiver;
import eu.quaneno.tasks.Mc_Orchestrator;
import eu.quaneno.tasks.chat.McChatMessagesGet;
import eu.quaneno.tasks.chat.McChatNicksGet;
import eu.quaneno.tasks.competitors.McCompetitorsGet;
import eu.quaneno.tasks.competitors.McEventConfigureDownloadTask;
import eu.quaneno.tasks.dataset.McDataSetClear;
import eu.quaneno.tasks.dataset.McDataSetClearDb;
import eu.quaneno.tasks.dataset.McDataSetGetLists;
import eu.quaneno.tasks.dataset.McDataSetStartNewTrackReally;
import eu.quaneno.tasks.events.McEventsDownload;
import eu.quaneno.tasks.routes.McRouteDeleteFromDataSet;
import eu.quaneno.tasks.routes.McRouteDeleteFully;
import eu.quaneno.tasks.routes.McRoutesDownload;
import eu.quaneno.tasks.tracks.McTrackRecalculateProgress;
import eu.quaneno.tasks.tracks.McTrackUploadPoints;
import eu.quaneno.tasks.tracks.McTracksDownload;
import eu.quaneno.tasks.ui.McUiWarning;
import eu.quaneno.ui.FrontEndProxy;
import eu.quaneno.ui.StatusMessage;
import eu.quaneno.ui.adapters.ChatAdapter;
import eu.quaneno.ui.adapters.EventsAdapter;
import eu.quaneno.ui.adapters.LeaderBoardAdapter;
import eu.quaneno.ui.adapters.RoutesAdapter;
import eu.quaneno.ui.adapters.TracksAdapter;
import eu.quaneno.ui.map.PathDrawable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Data model.
 */
public class DataSet implements UserSettingsObserver {
    /// Singleton instance attribute
    private static DataSet instance = null;
    /// Reference to the front end proxy
    private FrontEndProxy frontEndProxy;
    /// Reference to the db adapter
    private DataSetDbAdapter dataSetDbAdapter;
    /// Handler for the DATASET thread
    private DataSetHandler dataSetHandler;

    /**
     * Chat room
     */
    private final ChatRoom chatRoom = new ChatRoom();
    /// Competitors download task
    private McCompetitorsGet competitorsDownloadTask;
    /// Chat messages download task
    private McChatMessagesGet chatDownloadTask;
    /// Competitors list last update timestamp
    private long competitorsLastUpdate;


    /// Track adapter
    private TracksAdapter tracksAdapter;
    /// Route adapter
    private RoutesAdapter routesAdapter;
    /// Event adapter
    private EventsAdapter eventsAdapter;
    /// Chat adapter
    private ChatAdapter chatAdapter;
    /// Leader board adapter
    private LeaderBoardAdapter leaderBoardAdapter;

    /// Index of generated tracks: map<remote_id, track>
    private final SparseArray<Track> tracksByRemoteId = new SparseArray<>();
    /// Ordered list of generated tracks
    private final ArrayList<Track> tracksOrderedList = new ArrayList<>();

    /// Index of generated routes: map<local_id, route>
    private final SparseArray<Route> routesByLocalId = new SparseArray<>();
    /// Index of generated routes: map<remote_id, route>
    private final SparseArray<Route> routesByRemoteId = new SparseArray<>();
    /// Ordered list of generated routes
    private final ArrayList<Route> routesOrderedList = new ArrayList<>();

    /// Index of generated events: map<local_id, events>
    private final SparseArray<Event> eventsByLocalId = new SparseArray<>();
    /// Index of generated events: map<remote_id, events>
    private final SparseArray<Event> eventsByRemoteId = new SparseArray<>();
    /// Ordered list of generated events
    private final ArrayList<Event> eventsOrderedList = new ArrayList<>();

    /// Index of competitors: map<user_id, competitor>
    private final SparseArray<Competitor> competitorsByUserId = new SparseArray<>();
    /// Ordered list of competitors
    private final ArrayList<Competitor> competitorsOrderedList = new ArrayList<>();
    /// Extended list of competitors (with non-visible)
    private final ArrayList<Competitor> extendedCompetitorsList = new ArrayList<>();

    /// Flag for user settings: tracking enabled
    private boolean trackingEnabled;

    /// Location buffer
    private ArrayList<Location> locationBuffer;
    /// Flag for already requested new track
    private boolean newTrackRequested;

    /// Flag for already satisfied initialisation
    private boolean initialised;

    /// Upload points task for immediate upload (if user ask for upload)
    private McTrackUploadPoints uploadPointsTask;

    /// Current Track object in progress
    private Track trackInProgress;

    /// Current Route object in progress
    private Route routeInProgress;
    private boolean trackMergeInProgress;

    /// Last GPS point (possibly not yet merged into the current track)
    private TrackPoint lastGpsPoint;
    /// Last speed in m/s (possible taken from lastGpsPoint)
    private float lastSpeed;
    /// Last bearing in degrees (possible taken from lastGpsPoint)
    private float lastBearing;

    /// Status message for the event in progress
    private StatusMessage inProgressStatusMessage;
    /// Flagged among notification messages the one concerning the current planned event status
    private StatusMessage plannedStatusMessage;
    /// Flagged among notification messages the one concerning the current watched event status
    private StatusMessage watchingStatusMessage;

    /// Current Event object in progress
    private Event eventInProgress;
    /// Current Event object requested for planning
    private Event eventPlanned;
    /// Current Event object requested for watching
    private Event eventWatching;

    /**
     * Dispatches visibility notification of all objects
     *
     * @param dataSet DataSet object
     */
    public static void dispatchVisibilityNotification(final DataSet dataSet) {
        dataSet.notifyAboutObjectVisibility();
    }

    //region PRIVATE

    /**
     * Posts the visibility notification to the DataSet thread
     */
    private void bgNotifyAboutObjectVisibility() {
        dataSetHandler.sendMessage(Message.obtain(dataSetHandler,
                DataSetHandler.MSG_NOTIFY_ABOUT_OBJECT_VISIBILITY));
    }

    /**
     * Returns the remote ID of event watched. This is a convenient method for easy and safe access.
     *
     * @return remote ID of event watched or 0.
     */
    private int getEventWatchingRemoteId() {
        final Event event = getEventWatching();
        // 0 stands for "none watched", the same value addEvent treats as having no remote ID.
        return event != null ? event.getRemoteId() : 0;
    }

    /**
     * Convenient method to obtain instance of singleton.
     *
     * @return Instance of singleton class
     */
    public static DataSet getInstance() {
        // This creates the instance lazily and without locking. After close() clears it, the next
        // call builds a fresh instance, which needs initialise() before use.
        if (instance == null) {
            instance = new DataSet();
        }

        return instance;
    }

    /**
     * Returns number of points to upload
     *
     * @return Number of points to upload
     */
    private int getNumPointsToUpload() {
        // These are points not yet on the server. For example, 120 points with 100 on the server
        // gives 20. Without a track, the result is 0.
        return trackInProgress != null ? trackInProgress.getSize() - trackInProgress.getSizeOnServer() : 0;
    }

    /**
     * Returns current size of TrackInProgress
     *
     * @return Current size of TrackInProgress
     */
    private int getSizeOfTrackInProgress() {
        return trackInProgress != null ? trackInProgress.getSize() : 0;
    }

    /**
     * Checks current thread
     */
    private boolean isOnDataSetThread() {
        // Type 1 is the value the orchestrator reports for the DataSet thread.
        return Mc_Orchestrator.getInstance().onThreadType() == 1;
    }

    /**
     * Loads user configuration
     */
    private void loadUserConfig() {
        trackingEnabled = UserSettings.getInstance().isTrackingEnabled();
    }

    /**
     * Notifies all objects about their visibility
     */
    private void notifyAboutObjectVisibility() {
        // The loop over tracks and routes runs only on the DataSet thread. From any other thread,
        // a message is posted, and the handler calls back here once it is on that thread.
        if (isOnDataSetThread()) {
            for (Track track : tracksOrderedList) {
                track.notifyMapViewAboutVisibility(true);
            }
            for (Route route : routesOrderedList) {
                route.notifyMapViewAboutVisibility(true);
            }
        } else {
            bgNotifyAboutObjectVisibility();
        }
    }

    /**
     * Notifies the EventAdapter about insertion of new event and scrolls to it.
     *
     * @param event Inserted Event object
     */
    private void notifyEventsAdapterEventInserted(final Event event) {
        if (eventsAdapter != null && event.getDeletedStatus() == 0) {
            // Deleted items are skipped because they are never added to the ordered list.
            final int position = eventsOrderedList.indexOf(event);
            eventsAdapter.notifyItemInserted(eventsOrderedList.indexOf(event));
            eventsAdapter.scrollTo(position);
        }
    }

    /**
     * Notifies the EventAdapter about removal of event
     *
     * @param position Position of removed item
     */
    private void notifyEventsAdapterEventRemoved(final int position) {
        if (eventsAdapter != null) {
            eventsAdapter.notifyItemRemoved(position);
        }
    }

    /**
     * Notifies the adapter about insertion of new route
     */
    private void notifyRoutesAdapterRouteInserted(final Route route) {
        if (routesAdapter != null && route.getDeletedStatus() == 0) {
            final int position = routesOrderedList.indexOf(route);
            routesAdapter.notifyItemInserted(position);
            routesAdapter.scrollTo(position);
        }
    }

    /**
     * Notifies the RouteAdapter about removal of route
     *
     * @param position Position of removed item
     */
    private void notifyRoutesAdapterRouteRemoved(final int position) {
        if (routesAdapter != null) {
            routesAdapter.notifyItemRemoved(position);
        }
    }

    /**
     * Notifies the TrackAdapter about insertion of new track
     */
    private void notifyTracksAdapterTrackInserted(final Track track) {
        if (tracksAdapter != null && track.getDeletedStatus() == 0) {
            final int position = tracksOrderedList.indexOf(track);
            tracksAdapter.notifyItemInserted(tracksOrderedList.indexOf(track));
            tracksAdapter.scrollTo(position);
        }
    }

    /**
     * Notifies the TrackAdapter about removal of track
     *
     * @param position Position of removed item
     */
    private void notifyTracksAdapterTrackRemoved(final int position) {
        if (tracksAdapter != null) {
            tracksAdapter.notifyItemRemoved(position);
        }
    }

    /**
     * Obtains last location from trackInProgress (if any)
     */
    private void obtainLastLocation() {
        // The previous GPS point is kept when the track has no tail point. Speed and bearing are
        // refreshed from whichever point remains.
        if (trackInProgress != null) {
            TrackPoint trackPoint = trackInProgress.getTailTrackPoint();
            if (trackPoint != null) {
                lastGpsPoint = trackPoint;
            }

            if (lastGpsPoint != null) {
                lastBearing = lastGpsPoint.getBearing();
                lastSpeed = lastGpsPoint.getSpeed();
            }
        }
    }

    /**
     * Main user data loading function
     */
    private void setUserAndLoadData() {
        // A user ID of 0 clears memory and the DB. Otherwise, lists and downloads are enqueued.
        // Both branches end by configuring download tasks.
        if (UserSettings.getInstance().getUserId() == 0) {
            Mc_Orchestrator.enqueue(
                    new McDataSetClear(),
                    new McDataSetClearDb(),
                    new McEventConfigureDownloadTask()
            );
        } else {
            Mc_Orchestrator.enqueue(
                    new McDataSetGetLists(),
                    new McRoutesDownload(),
                    new McEventsDownload(),
                    new McTracksDownload(),
                    new McEventConfigureDownloadTask()
            );
        }
    }

    //endregion

    //region PUBLIC

    /**
     * Adds ChatMessage to the chatRoom object (checks if this message is unique).
     */
    public boolean addChatMessageIfUnique(final ChatMessage message) {
        return this.chatRoom.handleNewMessage(message);
    }

    /**
     * Adds an event to the data set.
     */
    public void addEvent(final Event event, final boolean fromServer) {
        eventsByLocalId.put(event.getLocalId(), event);
        if (event.getRemoteId() != 0) {
            eventsByRemoteId.put(event.getRemoteId(), event);
        }
        // Deleted events are indexed but never listed or shown.
        if (event.getDeletedStatus() == 0) {
            int position;

            // Server events are appended in the order received. Local events are inserted by start
            // date, latest first. With >=, a new event goes after any event with an equal date:
            // with dates 9, 5, 5 and a new 5, it lands at index 3.
            if (fromServer) {
                eventsOrderedList.add(event);
            } else {
                // Insert sorted by start date (latest first)
                for (position = 0; position < eventsOrderedList.size()
                        && eventsOrderedList.get(position).getStartDate() >= event.getStartDate()
                     ; position++) ;
                eventsOrderedList.add(position, event);
            }

            // Only local additions notify the adapter. A server batch is expected to refresh the
            // whole set.
            if (!fromServer) {
                notifyEventsAdapterEventInserted(event);
            }
        }
    }

    /**
     * Adds a route to the data set.
     */
    public void addRoute(final Route route, final boolean fromServer) {
        routesByLocalId.put(route.getLocalId(), route);
        if (route.getRemoteId() != 0) {
            routesByRemoteId.put(route.getRemoteId(), route);
        }
        if (route.getDeletedStatus() == 0) {
            // A route under construction always goes to the top.
            if (route.isInConstruction()) {
                routesOrderedList.add(0, route);
            } else if (fromServer) {
                routesOrderedList.add(route);
            } else {
                // Insert sorted by last date (latest first)
                int position;
                // The strict > puts a new route before any route with an equal last date: with
                // dates 9, 5 and a new 5, it lands at index 1. Events, by contrast, go after equal
                // dates.
                for (position = 0; position < routesOrderedList.size()
                        && routesOrderedList.get(position).getLastDate() > route.getLastDate()
                     ; position++) ;
                routesOrderedList.add(position, route);
            }

            if (!fromServer) {
                notifyRoutesAdapterRouteInserted(route);
            }
        }
    }

    /**
     * Adds a track to the dataSet
     */
    public void addTrack(final Track track, final boolean preLoading) {
        if (track.getRemoteId() != 0) {
            tracksByRemoteId.put(track.getRemoteId(), track);
        }
        if (track.getDeletedStatus() == 0) {
            // Track to be inserted before predecessor of this track
            // and after successor of the track
            final long thisTrackDate = track.getDateOrNow();
            int position;
            // Tracks are kept in ascending order of date, with each track's predecessor being the
            // track that follows it in the list. The scan runs from the end and stops at the last
            // track whose future date is at or before this track's date. For example, with future
            // dates 10, 20, 30 and a new date of 25, the scan stops at index 1. Index 1 then links
            // to the new track, and the new track links to the track with date 30. An empty list
            // leaves position at -1, so no links are made and the track goes in at 0.
            for (position = tracksOrderedList.size() - 1; position >= 0; position--) {
                if (tracksOrderedList.get(position).getFutureDate() <= thisTrackDate) {
                    break;
                }
            }
            if (position >= 0) {
                tracksOrderedList.get(position).setPredecessorTrack(track);
            }
            // The pre-increment turns the found index into the insert slot, so the track that
            // currently holds that slot becomes the new track's predecessor.
            if (tracksOrderedList.size() > ++position) {
                track.setPredecessorTrack(tracksOrderedList.get(position));
            }
            tracksOrderedList.add(position, track);

            // While preloading, the adapters and the front end get no notification per track.
            if (!preLoading) {
                notifyTracksAdapterTrackInserted(track);
                frontEndProxy.notifyNewTrackAllowedChanged();
            }
        }
    }

    public boolean canChat() {
        // With no watched event, chatting is allowed.
        return eventWatching == null || eventWatching.canChat();
    }

    /**
     * Clears the chat room.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void clearChatRoom() {
        chatRoom.clearMessages();

        if (chatAdapter != null) {
            chatAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Clears competitors list
     */
    @SuppressLint("NotifyDataSetChanged")
    public void clearCompetitorsList() {
        competitorsByUserId.clear();
        // The two lists are cleared under the lock shared with processCompetitorsFromServer. The
        // by-id map is cleared outside that lock.
        synchronized (competitorsOrderedList) {
            competitorsOrderedList.clear();
            extendedCompetitorsList.clear();
        }
        if (leaderBoardAdapter != null) {
            leaderBoardAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Clears data set.
     */
    public void clearData() {
        // The initialised flag drops first. The null setters remove status lines and reset the
        // route and track. Competitors and chat are not touched here.
        initialised = false;

        setTrackInProgress(null);
        setRouteInProgress(null);
        setEventInProgress(null);
        setEventPlanned(null);
        setEventWatched(null);

        tracksByRemoteId.clear();
        tracksOrderedList.clear();
        routesByLocalId.clear();
        routesByRemoteId.clear();
        routesOrderedList.clear();
        eventsByLocalId.clear();
        eventsByRemoteId.clear();
        eventsOrderedList.clear();

        notifyTracksSetChanged();
        notifyRoutesSetChanged();
        notifyEventsSetChanged();

        frontEndProxy.notifyNewDataSet();
    }

    public void clearDb() {
        dataSetDbAdapter.clearAll();
    }

    /**
     * Clean up resources
     */
    public void close() {
        // Tells the Instance Holder that he must returns a new instance on the next call
        instance = null;

        // Unregisters itself from the UserSettings.
        final UserSettings userSettings = UserSettings.getInstance();
        if (userSettings != null) {
            userSettings.unsubscribe(this);
        }
    }

    /**
     * Configures chat room
     */
    public void configureChatRoom() {
        chatRoom.setEventRemoteId(getEventWatchingRemoteId());
    }

    /**
     * Configures download tasks once the event to watch is known
     */
    public void configureDownloadTasks() {
        // Competitors download
        if (competitorsDownloadTask == null) {
            // Each task is created and enqueued only once. Later calls reuse it with the current
            // watched event.
            Mc_Orchestrator.enqueue(
                    this.competitorsDownloadTask = new McCompetitorsGet()
            );
        }

        // This clears the previous execution time and sets the next one to now, so the
        // reconfigured task runs on the next processing pass.
        competitorsDownloadTask
                .setEvent(eventWatching)
                .unsetPreviousExecutionTime()
                .resetExecutionTimeToNow();

        // Chat messages download
        if (chatDownloadTask == null) {
            Mc_Orchestrator.enqueue(
                    this.chatDownloadTask = new McChatMessagesGet()
                            .setEvent(this.eventWatching)
                            .setLastMessageRemoteId(-1)
            );
        }

        // The last message ID is reset to -1 on every call, including when the task already
        // existed.
        chatDownloadTask
                .setEvent(this.eventWatching)
                .setLastMessageRemoteId(-1);

        // Processing is rescheduled so the tasks that were reset to now are picked up.
        Mc_Orchestrator.getInstance().scheduleNextTaskProcessing();
    }

    /**
     * Deletes routes of other owners whose parent event is not known and which no track uses.
     */
    public void deleteUnusedRoutes() {
        final int ownerId = UserSettings.getInstance().getUserId();
        for (Route route : routesOrderedList) {
            int routeRemoteId = route.getRemoteId();
            int eventId = route.getParentEventRemoteId();

            // A route is deleted only when all of these hold: it has a parent event and a remote
            // ID, another user owns it, its parent event is not loaded, and no track refers to it.
            // The routes themselves are removed by queued tasks, not in this loop.
            if (eventId != 0
                    && routeRemoteId != 0
                    && route.getOwnerId() != ownerId
                    && getEventByRemoteId(eventId) == null) {
                boolean routeHasNoTracks = true;
                for (Track track : tracksOrderedList) {
                    if (track.getRouteRemoteId() == routeRemoteId) {
                        routeHasNoTracks = false;
                        break;
                    }
                }
                if (routeHasNoTracks) {
                    UsageLogger.getInstance()
                            .logUsage("cleaning", "Deleting unused route " + routeRemoteId + " with parentEvent " + eventId);
                    Mc_Orchestrator.enqueue(
                            new McRouteDeleteFromDataSet().setRoute(route),
                            new McRouteDeleteFully().setRoute(route)
                    );
                }
            }
        }
    }

    /**
     * Fetches GPS and upload intervals from Event object and escalates it into User settings.
     * This method guarantees safe operation (checks against null).
     */
    public DataSet escalateConfiguration() {
        final UserSettings userSettings = UserSettings.getInstance();
        // An event in progress takes priority over a planned one. With neither, the settings stay
        // unchanged and an error is logged.
        final Event event = eventInProgress != null ? eventInProgress : eventPlanned;

        if (event != null) {
            userSettings.setGpsInterval(
                    event.getGpsInterval());

            userSettings.setMinDistance(
                    event.getMinDistance());

            userSettings.setSyncInterval(
                    event.getSyncInterval());
        } else {
            UsageLogger.getInstance().logError("Escalating configuration but neither eventInProgress nor eventPlanned");
        }

        return this;
    }

    /**
     * Returns average speed for moving time (m/s)
     *
     * @return Avg. moving speed (m/s)
     */
    public double getAverageMoving() {
        return trackInProgress != null ? trackInProgress.getAverageMoving() : 0.0;
    }

    /**
     * Returns average speed for route (km/h)
     *
     * @return Avg. speed for route (km/h)
     */
    public double getAverageRoute() {
        return trackInProgress != null ? trackInProgress.getAverageRoute() : 0.0;
    }

    /**
     * Returns average speed for total distance (m/s)
     *
     * @return Avg. speed for total distance (m/s)
     */
    public double getAverageTotal() {
        return trackInProgress != null ? trackInProgress.getAverageTrack() : 0.0;
    }

    /**
     * Returns chatMessage by position in chatRoom.
     */
    public ChatMessage getChatMessage(int position) {
        return chatRoom.getMessageByPosition(position);
    }

    /**
     * Returns the number of messages in the chatRoom object.
     */
    public int getChatMessagesCount() {
        return chatRoom.getSize();
    }


    /**
     * Returns Competitor object by ID
     */
    public Competitor getCompetitorById(int id) {
        return competitorsByUserId.get(id);
    }

    /**
     * Returns competitor object by position in the ordered list
     */
    public Competitor getCompetitorByOrder(int position) {
        return competitorsOrderedList.get(position);
    }

    /**
     * Returns competitors
     */
    public ArrayList<Competitor> getCompetitors() {
        return competitorsOrderedList;
    }

    /**
     * Returns competitors list size
     */
    public int getCompetitorsCount() {
        return competitorsOrderedList.size();
    }

    /**
     * Returns competitors list last update timestamp
     */
    public long getCompetitorsLastUpdate() {
        return competitorsLastUpdate;
    }

    public DataSetDbAdapter getDataSetDbAdapter() {
        return dataSetDbAdapter;
    }

    /**
     * Returns common debug information
     */
    public String getDebugInfo() {
        final StringBuilder strbuffer = new StringBuilder();

        strbuffer.append(String.format(Locale.UK, "App version: %d", 278));
        if (UserSettings.getInstance().getUserId() != 0) {
            strbuffer.append(String.format(Locale.UK, " | User: %s (id:%d)\n",
                    UserSettings.getInstance().getUserName(),
                    UserSettings.getInstance().getUserId()));

            if (initialised) {
                strbuffer.append("Number of wakefulness checks: ");
                strbuffer.append(WakefulnessWatchDog.getInstance().getCheckCount());
                strbuffer.append("\n");

                Track track = getTrackInProgress();
                if (track != null) {
                    strbuffer.append(String.format(Locale.UK, "Track ids: %d", track.getLocalId()));

                    if (track.getRemoteId() != 0) {
                        strbuffer.append(String.format(Locale.UK, "/%d", track.getRemoteId()));
                    } else {
                        strbuffer.append(" / reg.pending");
                    }
                    int sizeInProgress = getSizeOfTrackInProgress();
                    int sizeForUpload = getNumPointsToUpload();

                    strbuffer.append(String.format(Locale.UK, " | Points: %d | to upload: %d\n",
                            sizeInProgress, sizeForUpload));
                }

                TrackPoint lastLocationPoint = getLastGpsPoint();
                if (lastLocationPoint != null) {
                    strbuffer.append(String.format(Locale.UK, "Last location: %.1fkm/h | accuracy: %.0fm\n",
                            lastLocationPoint.getSpeed() * 3.6,
                            lastLocationPoint.getAccuracy()
                    ));

                }
                if (track != null) {
                    TrackPoint tailTrackPoint = getTailTrackPoint();
                    if (tailTrackPoint != null) {
                        strbuffer.append(String.format(Locale.UK, "Last point: %s | %.1fm/%s | %.1fkm/h\n",
                                track.getTailTrackPointType(),
                                track.getTailTrackPointDistanceFromPrevious(),
                                track.getTailTrackPointTimeFromPrevious(),
                                tailTrackPoint.getSpeed() * 3.6));

                        strbuffer.append(String.format(Locale.UK, "Pause detection delay: %ds (~ speed: %.1fkm/h)\n",
                                (track.getPauseDetectionDelay() / 1000L),
                                (track.getUsualSpeedAtTail() * 3.6)
                        ));

                        Route route = track.getRoute();
                        if (route != null) {
                            strbuffer.append(String.format(Locale.UK, "Route points reached: %d / %d\n",
                                    track.getRoutePointReached() + 1, route.getSize()));

                            // Despite its name, this value is in whole seconds, matching the %ds
                            // in the format.
                            Long timeElapsedFromLastScanSeconds = (System.currentTimeMillis() - route.getLastScanTime()) / 1000L;
                            boolean lastScanResult = route.getLastScanResult();
                            strbuffer.append(String.format(Locale.UK, "Last scan (%ds ago): %s | %d p. scanned in %d\u03BCs\n",
                                    timeElapsedFromLastScanSeconds,
                                    lastScanResult ? "MATCH" : "off-track",
                                    route.getLastScanCount(),
                                    route.getLastScanDuration()));

                            String lastPointScanMessage = "Last point: ";
                            if (route.wasScanDoneForTailTrackPoint()) {
                                lastPointScanMessage += route.getLastScanResult() ? "MATCH" : "off-track";
                            } else {
                                lastPointScanMessage += "scan skipped";
                            }
                            strbuffer.append(lastPointScanMessage);

                            if (route.getOffRouteCount() > 0) {
                                strbuffer.append(String.format(Locale.UK, " | off-track: %d points \nDistance before rescan: %dm\n", route.getOffRouteCount(), (int) route.getMinDistanceToRoute()));
                            } else {
                                strbuffer.append("\n");
                            }
                        }
                    }
                }
            }
        }
        if (UsageLogger.getInstance().getLastError() != null) {
            strbuffer.append("Previous error (" +
                    Utils.formatDurationDaysToSecondsWithSign(System.currentTimeMillis() - UsageLogger.getInstance().getLastErrorTime()) +
                    " ago): " + UsageLogger.getInstance().getLastError());
        }

        return strbuffer.toString();
    }

    /**
     * Returns remaining distance to reach the route (m)
     *
     * @return remaining distance to reach the route (m)
     */
    public double getDistanceRemaining() {
        return trackInProgress != null ? trackInProgress.getDistanceRemaining() : 0.0;
    }

    /**
     * Returns total distance on the route (m)
     *
     * @return distance on the route (m)
     */
    public double getDistanceRoute() {
        return trackInProgress != null ? trackInProgress.getDistanceRoute() : 0.0;
    }

    /**
     * Returns total distance of track (m)
     *
     * @return Distance in meters
     */
    public double getDistanceTrack() {
        return trackInProgress != null ? trackInProgress.getDistance() : 0.0;
    }

    /**
     * Returns a reference to the Event object on selected position in the eventsOrderedList.
     */
    public Event getEventByOrder(int position) {
        return eventsOrderedList.get(position);
    }

    /**
     * Returns the Event object associated with the provided remote ID. Can be null if this event was
     * not found.
     */
    public Event getEventByRemoteId(int remoteEventId) {
        return eventsByRemoteId.get(remoteEventId);
    }

    /**
     * Returns the current Event object (if any only).
     *
     * @return Event object or null if none
     */
    public Event getEventInProgress() {
        return eventInProgress;
    }

    /**
     * Returns the planned event (or null if none).
     */
    public Event getEventPlanned() {
        return eventPlanned;
    }

    /**
     * Event route convenient method
     * This is a convenient method. It checks eventInProgress and eventPlanned, and looks for proper
     * route object by the route remote ID.
     *
     * @return Route for event in progress or event planned.
     */
    public Route getEventRoute() {
        // This uses the same priority as escalateConfiguration. The result is null when the
        // event's route is not loaded.
        return eventInProgress != null ?
                getRouteByRemoteId(eventInProgress.getRouteRemoteId()) :
                (eventPlanned != null ? getRouteByRemoteId(eventPlanned.getRouteRemoteId()) : null);
    }

    /**
     * Returns the Event object selected for watching.
     */
    public Event getEventWatching() {
        return eventWatching;
    }

    public SparseArray<Event> getEventsByRemoteIdClone() {
        return eventsByRemoteId.clone();
    }

    public int getEventsCount() {
        return eventsOrderedList.size();
    }

    public LinkedList<Event> getEventsToJoin() {
        LinkedList<Event> events = new LinkedList<>();
        for (Event event : eventsOrderedList) {
            if (event.canBeJoined()) {
                events.add(event);
            }
        }

        return events;
    }

    public ArrayList<Competitor> getExtendedCompetitors() {
        return extendedCompetitorsList;
    }

    /**
     * Returns user-friendly short name of the followed object (event in progress, else route in
     * progress)
     *
     * @return FollowedObjectUserFriendlyId or null
     */
    public String getFollowedObjectUserFriendlyId() {
        if (eventInProgress != null) {
            return eventInProgress.getUserFriendlyShortName();
        }
        if (routeInProgress != null) {
            return routeInProgress.getUserFriendlyShortName();
        }

        return null;
    }

    /**
     * Returns string label for user-friendly id about followed object (event, route)
     *
     * @return Label or null
     */
    public String getFollowedObjectUserFriendlyLabel() {
        if (eventInProgress != null) {
            return "Event in progress";
        }
        if (routeInProgress != null) {
            return "Following route";
        }

        return null;
    }

    /**
     * Returns last bearing of the location
     *
     * @return Bearing from getLastGpsPoint
     */
    public float getLastBearing() {
        return lastBearing;
    }

    /**
     * Returns last GPS point (if any)
     */
    public TrackPoint getLastGpsPoint() {
        return lastGpsPoint;
    }

    /**
     * Returns last speed from last location
     *
     * @return Speed from getLastGpsPoint
     */
    public float getLastSpeed() {
        return lastSpeed;
    }

    /**
     * Returns position of self in leader board
     */
    public int getPositionOfSelfInLeaderBoard() {
        // This returns -1 when the user is not in the map. indexOf also gives -1 when the user is
        // mapped but was filtered out of the leader board.
        Competitor competitorSelf = competitorsByUserId.get(UserSettings.getInstance().getUserId());
        if (competitorSelf != null) {
            return competitorsOrderedList.indexOf(competitorSelf);
        } else {
            return -1;
        }
    }

    /**
     * Returns a reference to the Route object associated with the provided local ID.
     */
    public Route getRouteByLocalId(int localId) {
        return routesByLocalId.get(localId);
    }

    /**
     * Returns a Route object on selected position in the routesOrderedList.
     */
    public Route getRouteByOrder(int position) {
        return routesOrderedList.get(position);
    }

    /**
     * Returns the Route object associated with the provided remote ID. Can be null if this route was
     * not found.
     */
    public Route getRouteByRemoteId(int remoteId) {
        return routesByRemoteId.get(remoteId);
    }

    /**
     * Returns the current Route object (if any only).
     *
     * @return Route object or null if none
     */
    public Route getRouteInProgress() {
        return routeInProgress;
    }

    public SparseArray<Route> getRoutesByRemoteIdClone() {
        return routesByRemoteId.clone();
    }

    public int getRoutesCount() {
        return routesOrderedList.size();
    }

    /**
     * Returns current speed (km/h)
     *
     * @return Current speed
     */
    public double getSpeed() {
        // The latest GPS point is preferred over the track tail. The factor 3.6 converts m/s to
        // km/h, so 5 m/s gives 18.0.
        TrackPoint trackPoint = getLastGpsPoint();
        if (trackPoint == null) {
            trackPoint = getTailTrackPoint();
        }

        return trackPoint != null ? trackPoint.getSpeed() * 3.6 : 0.0;
    }

    /**
     * Returns reference to the last track point (or current temp. point)
     *
     * @return Reference to the last track point (or current tmp point)
     */
    public TrackPoint getTailTrackPoint() {
        return trackInProgress != null ? trackInProgress.getTailTrackPoint() : null;
    }

    /**
     * Returns time spent on the route at rest (movement detection)
     *
     * @return Time (ms) spent on the route (ms)
     */
    public long getTimeAtRest() {
        return trackInProgress != null ? trackInProgress.getDurationAtRest() : 0;
    }

    /**
     * Returns time elapsed between track start and now
     *
     * @return Number of milliseconds from start of the track
     */
    public long getTimeElapsed() {
        // This is measured from the track's date to the current wall clock. Without a track, it is
        // 0.
        return trackInProgress != null ? System.currentTimeMillis() - trackInProgress.getDate() : 0;
    }

    /**
     * Returns time remaining (based on remaining distance and avg. on-route speed)
     *
     * @return Time remaining estimate based on the current avg. speed, or -1
     */
    public long getTimeRemainingEstimate() {
        // This returns -1 when the average is not positive, which avoids dividing by zero. For
        // example, a remaining distance of 1000 m with an average of 5 km/h gives 1000 / 5 * 3600 =
        // 720000 ms.
        return getAverageRoute() > 0.0 ? ((long) (getDistanceRemaining() / getAverageRoute() * 3600.0)) : -1;
    }

    /**
     * Returns a reference to the Track object on selected position in the Track ordered list.
     */
    public Track getTrackByOrder(int position) {
        return tracksOrderedList.get(position);
    }

    /**
     * Returns the Track object associated with the provided remote ID. Can be null if this track was
     * not found.
     */
    public Track getTrackByRemoteId(int id) {
        return tracksByRemoteId.get(id);
    }

    /**
     * Returns the current Track object (if any only).
     *
     * @return Track object or null if none
     */
    public Track getTrackInProgress() {
        return trackInProgress;
    }

    /**
     * Returns a copy of the tracks map indexed by remote ID.
     */
    public SparseArray<Track> getTracksByRemoteIdClone() {
        return tracksByRemoteId.clone();
    }

    /**
     * Returns a collection of non-deleted Tracks for specific route
     */
    public LinkedList<Track> getTracksByRouteLocalId(int routeLocalId) {
        LinkedList<Track> tracksList = new LinkedList<>();
        for (Track track : tracksOrderedList) {
            if (track.getRouteLocalId() == routeLocalId && track.getDeletedStatus() == 0) {
                tracksList.add(track);
            }
        }
        return tracksList;
    }

    /**
     * Returns the number of tracks.
     */
    public int getTracksCount() {
        return tracksOrderedList.size();
    }

    /**
     * Initialises the DataSet singleton. Loads user data, if any.
     */
    public void initialise() {
        // The proxy, the DB adapter, the handler and the location buffer are all set before data
        // loading is enqueued. onNewLocation depends on locationBuffer, which is first created
        // here.
        frontEndProxy = FrontEndProxy.getInstance();
        dataSetDbAdapter = DataSetDbAdapter.getInstance();
        dataSetHandler = new DataSetHandler(
                this,
                Mc_Orchestrator.getInstance().getDataSetLooper());
        UserSettings.getInstance().subscribe(this);
        locationBuffer = new ArrayList<>();

        loadUserConfig();
        setUserAndLoadData();
    }

    public boolean isInitialised() {
        return initialised;
    }

    /**
     * Returns if a new track may be started: the track in progress has points and either no event
     * is in progress or the user status in it is 0 or 2.
     *
     * @return isNewTrackAllowed
     */
    public boolean isNewTrackAllowed() {
        // This needs at least one point in the track in progress. With an event in progress, the
        // user status in it must be 0 or 2.
        return getSizeOfTrackInProgress() > 0
                && (eventInProgress == null
                || (eventInProgress.getUserStatus() == 0
                || eventInProgress.getUserStatus() == 2));
    }

    public boolean isTrackMergeInProgress() {
        return trackMergeInProgress;
    }

    public void notifyEventChanged(final Event event) {
        if (eventsAdapter != null) {
            eventsAdapter.postNotifyItemChanged(eventsOrderedList.indexOf(event));
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void notifyEventsSetChanged() {
        if (eventsAdapter != null) {
            eventsAdapter.postNotifyDataSetChanged();
        }
    }

    /**
     * Notifies the front end about changes in path visibility.
     */
    public void notifyMapViewPathVisible(PathDrawable pathDrawable) {
        frontEndProxy.notifyPathVisibilityChanged(pathDrawable);
    }

    public void notifyMcChatMessagesGetCompetitorsObtained() {
        if (chatDownloadTask != null) {
            chatDownloadTask.onCompetitorsObtained();
        }
    }

    public void notifyMcChatMessagesGetGettingCompetitors() {
        if (chatDownloadTask != null) {
            chatDownloadTask.onGettingCompetitors();
        }
    }


    /**
     * Notifies competitors get task about uploader status
     */
    public void notifyMcCompetitorsGetUploadDone() {
        if (competitorsDownloadTask != null) {
            competitorsDownloadTask.onTrackInProgressPointsUploaded();
        }
    }

    public void notifyMcCompetitorsGetUploadInProgress() {
        if (competitorsDownloadTask != null) {
            competitorsDownloadTask.onTrackInProgressPointsUploading();
        }
    }

    /**
     * Updates route item in route adapter.
     */
    public void notifyRoutesAdapterRouteChanged(final Route route) {
        if (routesAdapter != null) {
            routesAdapter.postNotifyItemChanged(routesOrderedList.indexOf(route));
        }
    }

    /**
     * Notifies the routes adapter that the whole set changed.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void notifyRoutesSetChanged() {
        if (routesAdapter != null) {
            routesAdapter.postNotifyDataSetChanged();
        }
    }

    /**
     * Replaces old event object (not in eventsOrderedList already) by newly registered
     * (only in main index structure).
     */
    public void notifySelfEventRegistered(final Event event) {
        // Only the remote-ID index is updated; the local index and the ordered list are left
        // unchanged.
        eventsByRemoteId.put(event.getRemoteId(), event);
    }

    /**
     * Replaces old route object by newly registered one in main index structure.
     */
    public void notifySelfRouteRegistered(final Route route) {
        routesByRemoteId.put(route.getRemoteId(), route);
    }

    public void notifySelfTrackRegistered(final Track track) {
        tracksByRemoteId.put(track.getRemoteId(), track);
    }

    public void notifyTracksAdapterTrackChanged(final Track track) {
        if (tracksAdapter != null && track.getDeletedStatus() == 0) {
            tracksAdapter.postNotifyItemChanged(tracksOrderedList.indexOf(track));
        }
    }

    /**
     * Notifies the tracks adapter that the whole set changed.
     */
    public void notifyTracksSetChanged() {
        if (tracksAdapter != null) {
            tracksAdapter.postNotifyDataSetChanged();
        }
    }

    /**
     * Triggers processors when the status of the event changes
     *
     * @param event Event object
     */
    public void onEventStatusChanged(final Event event) {
        notifyEventChanged(event);
        frontEndProxy.notifyEventStatusChanged();
        frontEndProxy.notifyNewTrackAllowedChanged();
    }

    /**
     * Notifies itself when MapView is configured and ready
     */
    public void onMapViewConfigured() {
        if (initialised) {
            notifyAboutObjectVisibility();
        }
    }

    /**
     * Handles a new location; the point location, if given and tracking is enabled, is added to
     * the track in progress or buffered until a track exists.
     */
    public void onNewLocation(final Location updatedLocation, final Location pointLocation) {
        // Each new point is chained to the previous GPS point. Speed and bearing are refreshed on
        // every call, even when tracking is off or no point location is given.
        lastGpsPoint = new TrackPoint(lastGpsPoint, updatedLocation);
        lastSpeed = lastGpsPoint.getSpeed();
        lastBearing = lastGpsPoint.getBearing();

        if (trackingEnabled && pointLocation != null) {
            // Conditionally adds the updated location to the path
            synchronized (this) {
                // Without a track, points are held in the buffer rather than dropped, and they are
                // replayed once a track is set. Only one start request is enqueued until the flag
                // is reset. No request is made before initialisation, but points are still
                // buffered during that time.
                if (trackInProgress == null) {
                    // Save location to the buffer
                    locationBuffer.add(pointLocation);

                    // Requests a new track right now (only once, up to validation)
                    if (initialised && !newTrackRequested) {
                        newTrackRequested = true;

                        Mc_Orchestrator.enqueue(
                                new McDataSetStartNewTrackReally()
                        );
                    }
                } else {
                    // These values are taken before processing, so the front end is told only when
                    // starting a new track changes from not allowed to allowed, and when the
                    // reached route point actually moves.
                    boolean newTrackWasAllowedBefore = isNewTrackAllowed();
                    int previousRoutePointReached = trackInProgress.getRoutePointReached();
                    if (trackInProgress.processNewLocation(pointLocation)) {
                        if (previousRoutePointReached != trackInProgress.getRoutePointReached()) {
                            frontEndProxy.notifyRouteUpdated();
                        }
                        frontEndProxy.notifyNewTrackPoint();
                    } else {
                        frontEndProxy.notifyNewLocation();
                    }
                    // The front end is notified only on the change from not allowed to allowed.
                    if (!newTrackWasAllowedBefore && isNewTrackAllowed()) {
                        frontEndProxy.notifyNewTrackAllowedChanged();
                    }
                }
            }
        } else {
            frontEndProxy.notifyNewLocation();
        }
    }

    public void onTrackInProgressLoaded() {
        obtainLastLocation();

        frontEndProxy.notifyTrackInProgressChanged();
    }

    @Override
    public void onUserSettingsChanged(final int property) {
        // Code 1 reloads user data, and code 7 only re-reads the tracking flag. Any other
        // value is ignored.
        if (property == 1) {
            setUserAndLoadData();
        } else if (property == 7) {
            trackingEnabled = UserSettings.getInstance().isTrackingEnabled();
        }
    }

    /**
     * Processes messages from the server.
     */
    public void processChatMessagesFromServer(final int eventId, final List<ChatMessage> messages) {
        // The cutoff is one hour before now: 60 * 60 * 1000 = 3,600,000 ms, which fits in an int.
        // Only messages newer than this can raise a warning.
        long oneHourAgo = System.currentTimeMillis() - 60 * 60 * 1000;

        // Messages for any event other than the one being watched are ignored.
        if (eventId == getEventWatchingRemoteId()) {
            Set<Integer> missingIds = null;
            for (ChatMessage message : messages) {
                // Only messages the chat room accepts as new are stored, so duplicates are never
                // written twice.
                boolean isNew = chatRoom.handleNewMessage(message);
                if (isNew) {
                    message.storeToDb();
                }
                int userId = message.getUserId();
                Competitor competitor = competitorsByUserId.get(userId);
                // Unknown senders are collected in a set that is created lazily, so every missing
                // user is requested once, in a single nicks request per batch. When every sender
                // is known, no request is enqueued.
                if (competitor == null) {
                    if (missingIds == null) {
                        missingIds = new HashSet<>();
                    }

                    missingIds.add(userId);
                } else {
                    // Recent new messages from roles 12 and 1 are shown as warnings
                    if (isNew && message.getT() > oneHourAgo && (competitor.getRole() == 12 || competitor.getRole() == 1)) {
                        Mc_Orchestrator.enqueue(
                                new McUiWarning()
                                        .setTitle(competitor.getNick() + ":")
                                        .setMessage(message.getContent())
                        );
                    }
                }
            }

            if (missingIds != null) {
                Mc_Orchestrator.enqueue(
                        new McChatNicksGet()
                                .setMissingUserIds(missingIds)
                );
            }
        }
    }

    /**
     * Updates or fills the competitors list
     */
    @SuppressLint("NotifyDataSetChanged")
    public void processCompetitorsFromServer(List<Competitor> competitors) {
        synchronized (competitorsOrderedList) {
            // With no watched event, eventId is 0. Every competitor then goes into the ordered
            // list, but the by-id map only receives competitors whose event ID is 0.
            int eventId = eventWatching != null ? eventWatching.getRemoteId() : 0;

            // Both lists are rebuilt under the same lock used by clearCompetitorsList. The by-id
            // map is never cleared here; entries are only added or overwritten, so it keeps
            // competitors from earlier results.
            competitorsOrderedList.clear();
            extendedCompetitorsList.clear();
            for (Competitor competitor : competitors) {
                if (competitor.getEventId() == eventId) {
                    competitorsByUserId.put(competitor.getId(), competitor);
                }

                extendedCompetitorsList.add(competitor);

                // When an event is watched, the leader board excludes roles 1 and 12. Those
                // competitors remain in the extended list.
                if (eventId == 0
                        || (competitor.getEventId() == eventId
                        && competitor.getRole() != 1
                        && competitor.getRole() != 12
                )) {
                    competitorsOrderedList.add(competitor);
                }

            }
        }

        competitorsLastUpdate = System.currentTimeMillis();
        frontEndProxy.notifyCompetitorsReceived();

        // Adapter work happens after the lock is released.
        if (leaderBoardAdapter != null) {
            leaderBoardAdapter.notifyDataSetChanged();
            leaderBoardAdapter.scrollToMyself();
        }
    }

    /**
     * Sets the track in progress and feeds it the buffered locations (the buffer is cleared)
     */
    public void processLocationBufferAndSetTrackInProgress(final Track track) {
        synchronized (this) {
            setTrackInProgress(track);

            // onNewLocation re-enters the same monitor, which Java allows because locks are
            // reentrant. Each buffered point is therefore fed to the now-set track in arrival
            // order, and a new location cannot be added to the buffer between draining it and
            // clearing it.
            for (Location trackPointLocation : locationBuffer) {
                onNewLocation(trackPointLocation, trackPointLocation);
            }

            locationBuffer.clear();
            // This allows the next gap without a track to request a new track again.
            newTrackRequested = false;
        }
    }

    /**
     * Updates users nicknames
     */
    @SuppressLint("NotifyDataSetChanged")
    public void processNicksFromServer(List<Competitor> competitors) {
        // An empty result changes nothing and does not refresh the chat adapter.
        if (competitors.size() > 0) {
            for (Competitor competitor : competitors) {
                competitorsByUserId.put(competitor.getId(), competitor);
            }

            if (chatAdapter != null) {
                chatAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Removes an event from the data set (but not the DB).
     */
    public void removeEvent(final Event event) {
        // The index is taken before removal so the adapter gets the old position. The ID indexes
        // still hold the event.
        int position = eventsOrderedList.indexOf(event);
        eventsOrderedList.remove(event);

        notifyEventsAdapterEventRemoved(position);
    }

    /**
     * Removes a route from the data set (but not the DB).
     */
    public void removeRoute(final Route route) {
        // The ID indexes still hold the route; only the list and the adapter change.
        int position = routesOrderedList.indexOf(route);
        routesOrderedList.remove(route);

        notifyRoutesAdapterRouteRemoved(position);
    }

    /**
     * Removes a track from the data set (but not the DB).
     */
    public void removeTrack(final Track track) {
        int position = tracksOrderedList.indexOf(track);
        // Track has neighbours on both sides: link previous and next track (to bypass deleted)
        if (position > 0 && (tracksOrderedList.size() > position + 1)) {
            tracksOrderedList.get(position - 1).setPredecessorTrack(tracksOrderedList.get(position + 1));

            tracksOrderedList.remove(track);
            notifyTracksAdapterTrackRemoved(position);
        } else {
            // Last track in the list: previous track loses its predecessor
            if (position > 0) {
                tracksOrderedList.get(position - 1).setPredecessorTrack(null);
            }
            tracksOrderedList.remove(track);

            notifyTracksAdapterTrackRemoved(position);
        }
    }

    public void setChatAdapter(ChatAdapter chatAdapter) {
        this.chatAdapter = chatAdapter;

        this.chatRoom.setChatAdapter(chatAdapter);
    }

    /**
     * Updates chat messages (chat download result callback).
     */
    public void setChatMessages(Event event, ArrayList<ChatMessage> messages) {
        // The comparison is by identity, so results for an event no longer watched are discarded.
        if (eventWatching == event) {
            // Messages the chat poll took in while the stored ones were loaded are kept: the poll
            // has already moved past them.
            ArrayList<ChatMessage> arrived = new ArrayList<>();
            for (int i = 0; i < chatRoom.getSize(); i++) {
                arrived.add(chatRoom.getMessageByPosition(i));
            }
            chatRoom.setChatMessages(messages);
            for (ChatMessage message : arrived) {
                chatRoom.handleNewMessage(message);
            }
        }
    }

    /**
     * Sets eventInProgress:
     * 1. Empties StatusBar through inProgressStatusMessage.
     * 2. Sets Event object as the eventInProgress.
     *
     * @return The owner DataSet object
     */
    public DataSet setEventInProgress(final Event event) {
        // The old status line is removed before the reference is replaced, so at most one "In
        // progress" line exists at a time. When the event is null, no new line is created.
        if (eventInProgress != null && inProgressStatusMessage != null) {
            inProgressStatusMessage.remove();
            inProgressStatusMessage = null;
        }

        eventInProgress = event;

        if (event != null) {
            inProgressStatusMessage = FrontEndProxy.getInstance().getNewStatusMessage(
                    "In progress: " + event.getName(),
                    0,
                    0
            );
        }

        return this;
    }

    /**
     * Sets eventPlanned:
     * 1. Empties StatusBar through plannedStatusMessage
     * 2. Sets eventPlanned
     *
     * @return The owner DataSet object
     */
    public DataSet setEventPlanned(final Event event) {
        // The same rule applies here as for the event in progress, but for the "Planned" status
        // line.
        if (eventPlanned != null && plannedStatusMessage != null) {
            plannedStatusMessage.remove();
            plannedStatusMessage = null;
        }

        eventPlanned = event;

        if (event != null) {
            plannedStatusMessage = FrontEndProxy.getInstance().getNewStatusMessage(
                    "Planned: " + event.getName(),
                    0,
                    0
            );
        }

        return this;
    }

    /**
     * Points the Event in the eventWatching object reference.
     *
     * @param event The event to watch, or null
     */
    public void setEventWatched(Event event) {
        if (eventWatching != null && watchingStatusMessage != null) {
            watchingStatusMessage.remove();
            watchingStatusMessage = null;
        }

        eventWatching = event;

        // No "Watching" line is added for the event already shown as in progress, so that event
        // never appears twice in the status bar.
        if (event != null && event != eventInProgress) {
            watchingStatusMessage = FrontEndProxy.getInstance().getNewStatusMessage(
                    "Watching: " + event.getName(),
                    0,
                    0
            );
        }
    }

    /**
     * Sets event adapter.
     */
    public void setEventsAdapter(EventsAdapter eventsAdapter) {
        this.eventsAdapter = eventsAdapter;
    }

    public void setInitialised() {
        initialised = true;
        frontEndProxy.notifyDataSetInitialised();
    }

    public void setLeaderBoardAdapter(LeaderBoardAdapter leaderBoardAdapter) {
        this.leaderBoardAdapter = leaderBoardAdapter;
    }

    public void setNewTrackRequested(boolean value) {
        newTrackRequested = value;
    }

    public DataSet setRouteInProgress(final Route route) {
        // Re-setting the same route does nothing. The old route has its split cancelled and is
        // hidden before the new route is split.
        if (route != routeInProgress) {
            if (routeInProgress != null) {
                routeInProgress.cancelSplit();
                routeInProgress.setVisible(false);
            }
            routeInProgress = route;
            if (route != null) {
                route.split();
            }

            // Trigger recalculate route progress
            if (trackInProgress != null) {
                Mc_Orchestrator.enqueue(
                        new McTrackRecalculateProgress().setTrack(trackInProgress)
                );
            }

            frontEndProxy.notifyRouteInProgressChanged();
        }

        return this;
    }

    /**
     * Sets route adapter.
     */
    public void setRoutesAdapter(RoutesAdapter routesAdapter) {
        this.routesAdapter = routesAdapter;
    }

    /**
     * Sets current trackInProgress
     */
    public void setTrackInProgress(final Track track) {
        // Setting the same track again does nothing. The GPS receiver is told before the swap.
        if (trackInProgress != track) {
            GpsReceiver.getInstance().onNewTrack();

            trackInProgress = track;

            // A null track keeps the last GPS point, speed and bearing as they are.
            if (trackInProgress != null) {
                obtainLastLocation();
            }

            frontEndProxy.notifyTrackInProgressChanged();
        }
    }

    public void setTrackMergeInProgress(boolean trackMergeInProgress) {
        this.trackMergeInProgress = trackMergeInProgress;
    }

    /**
     * Sets tracks adapter.
     */
    public void setTracksAdapter(TracksAdapter tracksAdapter) {
        this.tracksAdapter = tracksAdapter;
    }

    /**
     * Sets upload points task
     */
    public void setUploadTask(McTrackUploadPoints task) {
        this.uploadPointsTask = task;
    }

    /**
     * Triggers server synchronisation (upload)
     */
    public void triggerUpload() {
        // With no upload task registered, this does nothing.
        if (uploadPointsTask != null) {
            uploadPointsTask.resetExecutionTimeToNow();
            Mc_Orchestrator.getInstance().scheduleNextTaskProcessing();
        }
    }

    /**
     * Removes reference from the upload points task
     */
    public void unsetUploadTask(McTrackUploadPoints task) {
        // A finishing task clears the reference only if it is still the registered one, so a newer
        // task stays registered.
        if (uploadPointsTask == task) {
            uploadPointsTask = null;
        }
    }

    /**
     * Moves the route to the first position of the list
     */
    public void updateRoutePositionToFirst(Route route) {
        int routePosition = routesOrderedList.indexOf(route);
        // Because the index is an int, this calls remove(int). The route must be in the list,
        // since an index of -1 makes remove throw.
        routesOrderedList.remove(routePosition);
        routesOrderedList.add(0, route);
        if (routesAdapter != null) {
            routesAdapter.notifyItemMoved(routePosition, 0);
        }
    }

    //endregion

    public static class DataSetHandler extends Handler {
        private static final int MSG_NOTIFY_ABOUT_OBJECT_VISIBILITY = 11;

        /**
         * The weak reference keeps pending messages from keeping a closed DataSet alive. Once the
         * DataSet has been collected, those messages are dropped.
         */
        private final WeakReference<DataSet> dataSetWeakReference;

        public DataSetHandler(DataSet dataSet, Looper looper) {
            super(looper);

            this.dataSetWeakReference = new WeakReference<>(dataSet);
        }

        @Override
        public void handleMessage(Message msg) {
            DataSet dataSet = this.dataSetWeakReference.get();
            if (dataSet != null) {
                switch (msg.what) {
                    case MSG_NOTIFY_ABOUT_OBJECT_VISIBILITY:
                        DataSet.dispatchVisibilityNotification(dataSet);
                        break;
                }
            }
        }
    }
}
