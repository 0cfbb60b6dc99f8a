/*
 * Runs the app's single WebSocket link to the server. Request methods write a task's data into a
 * closed Message, register the task under the message's ticket and queue the message; the queue is
 * sent only while the status is CONNECTED, otherwise it waits for onOpen to flush it. Incoming
 * binary frames become Messages that are matched back to their task by ticket, dispatched by
 * subject to a parser that reads the payload in the order it was written, and handed to that task.
 * The connection status (0 idle, 1 connected, 2 connecting, 3 no data, 4 error) changes only
 * through setConnectionStatus, driven by OkHttp callbacks, connectivity and offline-setting
 * events, and each change is pushed to subscribed observers. Reconnects are scheduled as delayed
 * McApiConnect tasks and failures are judged later by McApiDelayedFailureCheck, while an API wake
 * lock is held as long as requests wait for replies; initialise must run before any other method
 * because it fetches the collaborators they use.
 */
package eu.quaneno.coms;

import android.telephony.CellSignalStrength;
import android.util.Log;

import eu.quaneno._CONFIG;
import eu.quaneno.com.Message;
import eu.quaneno.core.QuaneNoApplication;
import eu.quaneno.core.UsageLogger;
import eu.quaneno.core.UserSettings;
import eu.quaneno.core.UserSettingsObserver;
import eu.quaneno.core.WakefulnessWatchDog;
import eu.quaneno.model.ChatMessage;
import eu.quaneno.model.Competitor;
import eu.quaneno.model.DataSet;
import eu.quaneno.model.Event;
import eu.quaneno.model.Participant;
import eu.quaneno.model.Route;
import eu.quaneno.model.RoutePoint;
import eu.quaneno.model.Track;
import eu.quaneno.model.TrackPoint;
import eu.quaneno.plus.Utils;
import eu.quaneno.tasks.Mc_Orchestrator;
import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.chat.McChatMessagesGet;
import eu.quaneno.tasks.chat.McChatNicksGet;
import eu.quaneno.tasks.chat.McChatUploadMessage;
import eu.quaneno.tasks.competitors.McCompetitorsGet;
import eu.quaneno.tasks.coms.McApiConnect;
import eu.quaneno.tasks.coms.McApiDelayedFailureCheck;
import eu.quaneno.tasks.coms.McGetServerTime;
import eu.quaneno.tasks.coms.McIdentify;
import eu.quaneno.tasks.coms.ServerTimeRequester;
import eu.quaneno.tasks.events.McEventDelete;
import eu.quaneno.tasks.events.McEventGetRelationship;
import eu.quaneno.tasks.events.McEventLoadParticipants;
import eu.quaneno.tasks.events.McEventRegister;
import eu.quaneno.tasks.events.McEventUpdateOnServer;
import eu.quaneno.tasks.events.McEventsDownload;
import eu.quaneno.tasks.events.McEventsProcessListReceived;
import eu.quaneno.tasks.events.McStatusQuery;
import eu.quaneno.tasks.routes.McRouteDelete;
import eu.quaneno.tasks.routes.McRouteLoadPoints;
import eu.quaneno.tasks.routes.McRouteRegister;
import eu.quaneno.tasks.routes.McRouteUpdateOnServer;
import eu.quaneno.tasks.routes.McRouteUploadPoints;
import eu.quaneno.tasks.routes.McRoutesDownload;
import eu.quaneno.tasks.service.McUpgradeCheck;
import eu.quaneno.tasks.service.McUsageLogUpload;
import eu.quaneno.tasks.tracks.McTrackDelete;
import eu.quaneno.tasks.tracks.McTrackLoadPoints;
import eu.quaneno.tasks.tracks.McTrackRegister;
import eu.quaneno.tasks.tracks.McTrackUpdateOnServer;
import eu.quaneno.tasks.tracks.McTrackUploadPoints;
import eu.quaneno.tasks.tracks.McTracksDownload;
import eu.quaneno.tasks.ui.McUiWarning;
import eu.quaneno.tasks.user.McUserChangeName;
import eu.quaneno.tasks.user.McUserChangePassword;
import eu.quaneno.tasks.user.McUserLogin;
import eu.quaneno.tasks.user.McUserRegister;
import eu.quaneno.tasks.user.McUserResetPassword;
import eu.quaneno.ui.StatusMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * WebSocket based client of the server API: serializes requests, parses responses, keeps track of the
 * connection status and of the tasks waiting for a response.
 */
public class ApiClient extends WebSocketListener implements ConnectivityObserver, UserSettingsObserver, ServerTimeRequester {

    /**
     * Shared instance, created lazily by getInstance and cleared by close, so a getInstance call
     * after close yields a fresh client that needs initialise again.
     */
    private static ApiClient instance;

    // singleton
    private ApiClient() {
    }

    /**
     * Hands out the same object until close clears it; the private constructor sets nothing up, so
     * a newly created client is unusable until initialise has run.
     */
    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * Indexed directly by connectionStatus, so every status passed to setConnectionStatus must
     * stay within 0 to 4; NONE, CONNECTED and CONNECTING name slots 0 to 2, and the code uses the
     * bare literals 3 for no data and 4 for error.
     */
    static final String[] CONNECTION_STATUS_FRIENDLY_NAME =
            {"idle",               // 0
             "connected",          // 1
             "connecting",         // 2
             "no data",  // 3
             "error",              // 4
            };

    /**
     * Counters fed by the socket callbacks and by connectivity gain and loss.
     */
    private final ApiStats apiStats = new ApiStats();

    /**
     * Set once by close; the OkHttp and connectivity callbacks test it first, so events that
     * arrive during or after teardown, including those caused by close's own disconnect, do
     * nothing.
     */
    private boolean closing = false;

    /**
     * Time of the last connectivity loss, first set in initialise; it is used only to log how long
     * the device stayed offline when connectivity returns.
     */
    private long connectionLostAt;
    private String deviceId;
    private Mc_Orchestrator mcOrchestrator;
    /**
     * True while notifyObservers walks the observer list; subscribe and unsubscribe then defer
     * their change into pendingSubscriptionChanges instead of touching the list.
     */
    private boolean notifying;
    private OkHttpClient okHttpClient;
    /**
     * Null until the first ensureConnected, which builds it together with okHttpClient, so a
     * non-null value means both exist.
     */
    private Request request;
    private UsageLogger usageLogger;
    private UserSettings userSettings;
    /**
     * The socket currently treated as live; onFailure ignores callbacks from any other socket, and
     * disconnect sets it back to null.
     */
    private WebSocket webSocket;


    /**
     * Fetches the collaborators from their singletons and subscribes to connectivity and settings
     * changes, then schedules the first connection attempt, which reads userSettings and so must
     * come after it is set. Setting connectionLostAt here makes the first "connectivity gained"
     * log measure from start-up.
     */
    public void initialise() {
        mcOrchestrator = Mc_Orchestrator.getInstance();
        usageLogger = UsageLogger.getInstance();
        userSettings = UserSettings.getInstance();
        deviceId = QuaneNoApplication.getInstance().getMyDeviceId();
        connectionLostAt = System.currentTimeMillis();

        ConnectivityWatchDog.getInstance().subscribe(this);
        userSettings.subscribe(this);

        scheduleConnectionAttempt();
    }


    /**
     * closing is set before unsubscribing and disconnecting so that callbacks fired by the
     * cancelled socket return early; disconnect still pushes one final status change to observers.
     * Clearing instance makes the next getInstance build a new client, which has to be initialised
     * before use.
     */
    public synchronized void close() {

        closing = true;

        ConnectivityWatchDog.getInstance().unsubscribe(this);
        if (userSettings != null) {
            userSettings.unsubscribe(this);
        }
        disconnect();
        userSettings = null;
        usageLogger = null;
        mcOrchestrator = null;
        instance = null;
    }


    /**
     * Runs some time after the failure that queued it, when a reconnect may already have settled
     * things, so it acts only if the status is still CONNECTED or CONNECTING. It then marks the
     * status as error (4) and schedules a new attempt; in idle, no data or error it returns
     * without any effect.
     */
    public synchronized void delayedFailureCheck(String reason) {

        if (connectionStatus == CONNECTED || connectionStatus == CONNECTING) {

            usageLogger.logUsage("api error", "Delayed check after " + reason +
                    " data = " + ConnectivityWatchDog.getInstance().isDataConnectionAvailable() +
                    " | signal level " + ConnectivityWatchDog.getInstance().getSignalLevel() +
                    " | status = " + getConnectionStatusFriendlyName() + ": there setting status to ERROR");

            setConnectionStatus(4);

            // scheduleConnectionAttempt refuses to act while the status is CONNECTING or
            // CONNECTED, so the status has to be moved to error first or no attempt would be
            // queued.
            scheduleConnectionAttempt();

        }

    }

    /**
     * Cancels and drops the socket, then picks the resting status from the data connection: idle
     * (NONE) when data is available, no data (3) when it is not. It schedules no reconnect of its
     * own.
     */
    private synchronized void disconnect() {

        if (webSocket != null) {
            // Once webSocket is null, a late failure callback from the cancelled socket no longer
            // matches the current socket, and onFailure ignores it.
            webSocket.cancel();
            webSocket = null;
        }

        // now we need to figure out what should be the final status of the connection
        if (ConnectivityWatchDog.getInstance().isDataConnectionAvailable()) {
            setConnectionStatus(NONE);
        }
        else {
            setConnectionStatus(3);
        }

    }


    /**
     * On first use it builds the OkHttp client, with the connect timeout taken from the round-trip
     * setting and the read and write timeouts from the socket setting, and then acts according to
     * the current status. Without a data connection it only records no data (3) and schedules
     * nothing.
     */
    public synchronized void ensureConnected() {
        if (request == null) {

            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(_CONFIG.API_ROUND_TRIP_TIMEOUT, TimeUnit.MILLISECONDS)
                    .writeTimeout(_CONFIG.API_SOCKET_TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(_CONFIG.API_SOCKET_TIMEOUT, TimeUnit.MILLISECONDS)
                    .build();

            // The server URL comes from the quaneno.server.url system property, with the literal
            // fallback used when that property is unset; it is read only once, because request is
            // built only while it is still null.
            request = new Request.Builder().url(System.getProperty("quaneno.server.url", "ws://server.example:8080")).build();
        }

        if (ConnectivityWatchDog.getInstance().isDataConnectionAvailable()) {
            // Idle, error and no data each open a fresh socket with this object as listener, so
            // onOpen, onMessage, onClosed and onFailure all report back to this client.
            if (connectionStatus == NONE || connectionStatus == 4 || connectionStatus == 3) {

                usageLogger.logUsage("api", "Initiating new connection");
                setConnectionStatus(CONNECTING);
                // a socket left open when the data connection was lost must not live on beside the new one
                if (webSocket != null) {
                    webSocket.cancel();
                }
                webSocket = okHttpClient.newWebSocket(request, this);
            } else if (connectionStatus == CONNECTED) {
                // The client is already connected, so nothing is reopened; a ping request is
                // enqueued to exercise the existing link instead.
                usageLogger.logUsage("api", "Connect() called while CONNECTED > triggering ping test");
                sendPing();
            } else {
                // Only CONNECTING reaches this branch: a call made while an attempt is still
                // pending cancels that socket rather than opening a second one beside it.
                usageLogger.logError("Connect() was called when status was " + getConnectionStatusFriendlyName() + " > cancelling the websocket to actually trigger new connection");

                if (webSocket != null) {
                    webSocket.cancel();
                } else {
                    // With no socket to cancel, no callback will arrive, so the status is reset to
                    // idle before scheduling; scheduleConnectionAttempt would do nothing while the
                    // status still read CONNECTING.
                    usageLogger.logError("Websocket null when trying to cancel");
                    setConnectionStatus(NONE);
                    scheduleConnectionAttempt();
                }

            }

        } else {

            // With no data the status becomes no data (3), and the retry is left to
            // onConnectivityGained or onConnectivityChanged, both of which schedule connection
            // attempts.
            setConnectionStatus(3);

        }

    }

    /**
     * Maps the current status to its label, for example 4 gives "error"; the status must lie
     * within 0 to 4 for the array lookup to succeed.
     */
    public synchronized String getConnectionStatusFriendlyName() {
        return CONNECTION_STATUS_FRIENDLY_NAME[connectionStatus];
    }


    /**
     * Holder for one event row read by parseEvents; the constructor takes its fields in the same
     * order the parser reads them, and the filled list goes to McEventsDownload or to
     * McEventsProcessListReceived.
     */
    public static class EventItem {
        public int id;
        public int version;
        public String name;
        public int type;
        public int visibility;
        public int status;
        public long startDate;
        public long endDate;
        public int routeId;
        public int routeDisplay;
        public int routeDisplayParam;
        public int gpsInterval;
        public int minDistance;
        public int syncInterval;

        public int userRole;
        public int userStatus;
        public String userEventNick;


        public EventItem(int id, int version, String name, int type, int visibility, int status, long startDate, long endDate, int routeId, int routeDisplay, int routeDisplayParam, int gpsInterval, int minDistance, int syncInterval, int userRole, int userStatus, String userEventNick) {
            this.id = id;
            this.version = version;
            this.name = name;
            this.type = type;
            this.visibility = visibility;
            this.status = status;
            this.startDate = startDate;
            this.endDate = endDate;
            this.routeId = routeId;
            this.routeDisplay = routeDisplay;
            this.routeDisplayParam = routeDisplayParam;
            this.gpsInterval = gpsInterval;
            this.minDistance = minDistance;
            this.syncInterval = syncInterval;
            this.userRole = userRole;
            this.userStatus = userStatus;
            this.userEventNick = userEventNick;
        }
    }

    /**
     * Holder for one route row read by parseRoutes; parentEventRemoteId is filled from the int
     * read right after the owning user id.
     */
    public static class RouteItem {
        public int id;
        public String name;
        public int owningUserId;
        public int parentEventRemoteId;
        public int size;
        public double distance;
        public long duration;
        public long lastDate;


        public RouteItem(int id, String name, int owningUserId, int parentEventRemoteId, int size, double distance, long duration, long lastDate) {
            this.id = id;
            this.name = name;
            this.owningUserId = owningUserId;
            this.parentEventRemoteId = parentEventRemoteId;
            this.size = size;
            this.distance = distance;
            this.duration = duration;
            this.lastDate = lastDate;
        }
    }

    /**
     * Holder for one track row read by parseTracks; minDistance arrives as a single byte and is
     * widened to int, and date receives the first timestamp read for the row.
     */
    public static class TrackItem {
        public int id;
        public int minDistance;
        public String name;
        public int eventId;
        public int routeId;
        public int size;
        public long date;

        public double distance;
        public long duration;


        public TrackItem(int id, int minDistance, String name, int eventId, int routeId, int size, long date, double distance, long duration) {
            this.id = id;
            this.minDistance = minDistance;
            this.name = name;
            this.eventId = eventId;
            this.routeId = routeId;
            this.size = size;
            this.date = date;
            this.distance = distance;
            this.duration = duration;
        }
    }


    /**
     * A subscribe or unsubscribe deferred while notifyObservers runs; notifyObservers replays
     * action 1 as subscribe and any other value (2 is used) as unsubscribe.
     */
    public static class SubscriptionChange {

        int action;
        ApiClientStatusObserver observer;

        public SubscriptionChange(int action, ApiClientStatusObserver observer) {
            this.action = action;
            this.observer = observer;
        }
    }

    /**
     * Invoked by OkHttp once a close has been completed; with data available the client returns to
     * idle and schedules a reconnect, and without data it rests at no data (3) until a
     * connectivity event schedules one.
     */
    @Override
    public synchronized void onClosed(WebSocket webSocket, int code, String reason) {
        if (closing) {
            return;
        }
        apiStats.onDisconnected();
        boolean dataAvailable = ConnectivityWatchDog.getInstance().isDataConnectionAvailable();
        usageLogger.logUsage("api", "Closed (data = " + dataAvailable + " | connectionStatus = " + getConnectionStatusFriendlyName() + ") | reason: " + reason);

        if (dataAvailable) {
            setConnectionStatus(NONE);
            scheduleConnectionAttempt();
        } else {
            setConnectionStatus(3);
        }


    }

    /**
     * Schedules an attempt only when the signal climbs from none or poor (level 0 or 1): 0 to 1
     * and 1 to 3 qualify, while 2 to 4 and 1 to 0 do not. Falling signal is not handled here;
     * onConnectivityLost covers losing the data connection.
     */
    @Override
    public synchronized void onConnectivityChanged(int previousLevel, int currentLevel) {
        if (closing) {
            return;
        }
        // the signal improved from none or poor
        if (previousLevel <= CellSignalStrength.SIGNAL_STRENGTH_POOR && currentLevel > previousLevel) {
            scheduleConnectionAttempt();
        }

    }

    /**
     * Logs the offline time measured from connectionLostAt and schedules an attempt, whose delay
     * is chosen from the signal level at that moment.
     */
    @Override
    public synchronized void onConnectivityGained() {
        if (closing) {
            return;
        }
        apiStats.onNetworkGained();
        long now = System.currentTimeMillis();
        usageLogger.logUsage("api", "Connectivity gained after " + Utils.formatDurationDaysToSeconds(now - connectionLostAt));

        scheduleConnectionAttempt();
    }

    /**
     * Records the time of the loss and sets no data (3) without cancelling the socket;
     * ensureConnected cancels any leftover socket before it opens a new one.
     */
    @Override
    public synchronized void onConnectivityLost() {
        if (closing) {
            return;
        }
        apiStats.onNetworkLost();
        usageLogger.logUsage("api", "Connectivity lost");

        connectionLostAt = System.currentTimeMillis();
        setConnectionStatus(3);
    }


    /**
     * Ignores failures after close, failures while idle, and failures from any socket other than
     * the current one, which covers a socket replaced by ensureConnected and one dropped by
     * disconnect. Otherwise it changes no status itself: it logs the failure and enqueues a
     * McApiDelayedFailureCheck after API_DELAY_CALLBACK_TO_DATA_STATUS, so the decision is made
     * later against the status as it stands then.
     */
    @Override
    public synchronized void onFailure(WebSocket webSocket, Throwable t, Response response) {

        if (closing || connectionStatus == NONE || webSocket != this.webSocket) {
            return;
        }


        apiStats.onConnectionFailed();

        boolean dataAvailable = ConnectivityWatchDog.getInstance().isDataConnectionAvailable();

        usageLogger.logUsage("api", "Failure ( data = " + dataAvailable +
                " | signal level " + ConnectivityWatchDog.getInstance().getSignalLevel() +
                " | status = " + getConnectionStatusFriendlyName() + ") | response: " + response + " | exception: " + Log.getStackTraceString(t)
        );

        Mc_Orchestrator.enqueue(new McApiDelayedFailureCheck()
                .setReason("onFailure callback")
                .setExecutionDelay(_CONFIG.API_DELAY_CALLBACK_TO_DATA_STATUS));

    }


    /**
     * Consecutive task timeouts since the last frame was received or the last socket opened;
     * onMessage and onOpen reset it to 0.
     */
    private int timeoutCount;

    /**
     * Any incoming frame shows the link is alive, so the timeout streak is cleared before the
     * bytes are wrapped in a Message and passed to the private onMessage. Unlike the other
     * callbacks this method is not synchronized, so dispatch and parsing run without holding the
     * client's lock.
     */
    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {

        if (closing) {
            return;
        }

        timeoutCount = 0;

        Message message = new Message(bytes.toByteArray());

        onMessage(message);
    }

    /**
     * The status must be CONNECTED before processOutgoingQueue runs, because that method returns
     * early in any other status; the flush then sends everything queued while the client was
     * disconnected, in queue order, followed by a ping and a delayed identification.
     */
    @Override
    public synchronized void onOpen(WebSocket webSocket, Response response) {

        if (closing) {
            return;
        }

        setConnectionStatus(CONNECTED);

        timeoutCount = 0; // reset the timeout count

        apiStats.onConnected();

        processOutgoingQueue();

        // checking data validity
        sendPing();

        identify();
    }

    /**
     * Counts timeouts reported by tasks: counts 1 and 2 do nothing, and the third, and every later
     * one while no frame arrives, logs and cancels a CONNECTED socket. The count is not reset
     * here; only onOpen or onMessage clears it.
     */
    public synchronized void onTimeoutExperiencedOnAnyTasks() {

        if (++timeoutCount >= 3) {
            usageLogger.logUsage("api", "Timeout threshold of 3 counts reached, initiating disconnect/reconnect on webSocketClient level");
            // cancel the current websocket
            if (connectionStatus == CONNECTED) {
                // Only a connected socket is cancelled; in any other status the threshold is
                // logged and nothing else happens.
                webSocket.cancel();
            }
        }

    }


    /**
     * Going offline tears the socket down through disconnect, and going back online schedules an
     * attempt. While offline, scheduleConnectionAttempt refuses every request, so the client stays
     * down until this setting flips back; all other settings are ignored.
     */
    @Override
    public void onUserSettingsChanged(int setting) {
        // setting 5 is the offline mode
        if (setting == 5) {
            if (userSettings.isOffline()) {
                disconnect();
            } else {
                scheduleConnectionAttempt();
            }
        }
    }


    /**
     * Answers a server-initiated query with the event id and version. It goes through
     * queueResponse, so no task is registered, no reply is awaited and no wake lock is acquired
     * for it.
     */
    public void replyToStatusQuery(int eventRemoteId, int eventVersion) {
        Message responseMessage = new Message(0, (short) 78, (short) 1, userSettings.getUserId());
        responseMessage.append(eventRemoteId);
        responseMessage.append(eventVersion);
        responseMessage.close();
        queueResponse(responseMessage);
    }

    /**
     * Asks for one event's chat messages, passing the task's last message remote id; the reply is
     * read by parseChatMessages.
     */
    public void requestChatMessages(McChatMessagesGet correspondingTask) {
        int eventRemoteId = correspondingTask.getEventRemoteId();
        int lastMessageRemoteId = correspondingTask.getLastMessageRemoteId();
        Message requestMessage = new Message(0, (short) 59, (short) 1, userSettings.getUserId());
        requestMessage.append(eventRemoteId);
        requestMessage.append(lastMessageRemoteId);
        requestMessage.close();
        queueRequest(requestMessage, correspondingTask);
    }

    /**
     * A task without an event sends remote id 0, and the display-others choice travels as a single
     * byte, 1 or 0.
     */
    public void requestCompetitors(McCompetitorsGet correspondingTask) {

        Event event = correspondingTask.getEvent();
        int eventRemoteId = (event != null)? event.getRemoteId() : 0;

        Message requestMessage = new Message(0, (short) 35, (short) 6, userSettings.getUserId());
        requestMessage.append(eventRemoteId);
        requestMessage.append(correspondingTask.getDisplayOthers() ? (byte) 1 : (byte) 0);

        requestMessage.close();
        queueRequest(requestMessage, correspondingTask);
    }

    /**
     * Returns 1 without sending anything when an equal task is already waiting for a reply;
     * otherwise it queues the request and returns 0. The other int-returning request methods use
     * the same two codes.
     */
    public int requestEventDeletion(McEventDelete correspondingTask) {

        Event event = correspondingTask.getEvent();

        if (wasSimilarRequestSent(correspondingTask))
            return 1;

        // DELETE EVENT REQUEST
        Message requestMessage = new Message(0, (short) 55, (short) 1, userSettings.getUserId());
        requestMessage.append(event.getRemoteId());
        requestMessage.close();
        queueRequest(requestMessage, correspondingTask);
        return 0;
    }


    /**
     * Always returns 0: unlike most int-returning requests it has no duplicate check, so each call
     * queues another request.
     */
    public int requestEventParticipants(McEventLoadParticipants correspondingTask) {

        Event event = correspondingTask.getEvent();
        // EVENT PARTICIPANTS DOWNLOAD **********
        Message requestMessage = new Message(0, (short) 53, (short) 1, userSettings.getUserId());
        requestMessage.append(event.getRemoteId());
        requestMessage.close();
        queueRequest(requestMessage, correspondingTask);
        return 0;
    }


    /**
     * Sends the event remote id with the current user name; it returns 1 when an equal task is
     * already waiting and 0 once the request is queued.
     */
    public int requestEventRelationship(McEventGetRelationship correspondingTask) {
        if (wasSimilarRequestSent(correspondingTask))
            return 1;

        // GET RELATIONSHIP WITH EVENT
        Event event = correspondingTask.getEvent();
        Message requestMessage = new Message(0, (short) 51, (short) 1,
                userSettings.getUserId());
        requestMessage.append(event.getRemoteId());
        requestMessage.append(userSettings.getUserName());
        requestMessage.close();
        queueRequest(requestMessage, correspondingTask);
        return 0;
    }

    /**
     * Serializes the whole event for registration. The casts fix the field widths, so type,
     * visibility, status, route display, role and user status go as one byte each and min distance
     * as a short; values outside those ranges wrap, for example a min distance of 40000 sent as a
     * short reads back as -25536.
     */
    public int requestEventRemoteId(McEventRegister correspondingTask) {
        Event event = correspondingTask.getEvent();

        if (wasSimilarRequestSent(correspondingTask))
            return 1;

        // GET EVENT NUMBER REMOTE **********
        Message requestMessage = new Message(0, (short) 49, (short) 2, userSettings.getUserId());
        requestMessage.append(event.getName());
        requestMessage.append((byte) event.getType());
        requestMessage.append((byte) event.getVisibility());
        requestMessage.append((byte) event.getEventStatus());
        requestMessage.append(event.getStartDate());
        requestMessage.append(event.getEndDate());
        requestMessage.append(event.getRouteRemoteId());
        requestMessage.append((byte) event.getRouteDisplay());
        requestMessage.append(event.getRouteDisplayParam());
        requestMessage.append(event.getGpsInterval());
        requestMessage.append((short) event.getMinDistance());
        requestMessage.append(event.getSyncInterval());
        requestMessage.append((byte) event.getUserRole());
        requestMessage.append((byte) event.getUserStatus());
        requestMessage.append(event.getUserEventNick());

        requestMessage.close();
        queueRequest(requestMessage, correspondingTask);
            return 0;
    }

    /**
     * Writes the changed-flags word first and then only the changed fields, in this fixed order. A
     * reader can decode the payload only by testing the flags in the same order, so a new field
     * has to keep that order on both sides.
     */
    public void requestEventUpdate(McEventUpdateOnServer correspondingTask) {
        Event event = correspondingTask.getEvent();
        // UPDATE EVENT ON SERVER: only the changed attributes are sent
        Message requestMessage = new Message(0, (short) 33, (short) 2, userSettings.getUserId());
        requestMessage.append(event.getRemoteId());
        requestMessage.append(event.getChangedFlags());
        if (event.isUserStatusChanged()) {
            requestMessage.append(event.getUserStatus());
        }
        if (event.isUserRoleChanged()) {
            requestMessage.append(event.getUserRole());
        }
        if (event.isUserNickChanged()) {
            requestMessage.append(event.getUserEventNick());
        }
        if (event.isNameChanged()) {
            requestMessage.append(event.getName());
        }
        if (event.isTypeChanged()) {
            requestMessage.append(event.getType());
        }
        if (event.isVisibilityChanged()) {
            requestMessage.append(event.getVisibility());
        }
        if (event.isEventStatusChanged()) {
            requestMessage.append(event.getEventStatus());
        }
        if (event.isStartDateChanged()) {
            requestMessage.append(event.getStartDate());
        }
        if (event.isEndDateChanged()) {
            requestMessage.append(event.getEndDate());
        }
        if (event.isRouteChanged()) {
            requestMessage.append(event.getRouteRemoteId());
        }
        if (event.isRouteDisplayChanged()) {
            requestMessage.append(event.getRouteDisplay());
        }
        if (event.isRouteDisplayParamChanged()) {
            requestMessage.append(event.getRouteDisplayParam());
        }

        requestMessage.close();
        queueRequest(requestMessage, correspondingTask);
    }

    /**
     * Sends the task's event remote id; the reply is read by parseEvents as a list of EventItem
     * rows.
     */
    public int requestEvents(McEventsDownload correspondingTask) {
        if (wasSimilarRequestSent(correspondingTask))
            return 1;

        Message requestMessage = new Message(0, (short) 31, (short) 4, userSettings.getUserId());
        requestMessage.append(correspondingTask.getEventRemoteId());
        requestMessage.close();
        queueRequest(requestMessage, correspondingTask);
        return 0;
    }

    /**
     * Reports this client's version code as the literal 278, the same value identify sends.
     */
    public void requestNewestAppVersion(McUpgradeCheck correspondingTask) {
        Message requestMessage = new Message(0, (short) 3, (short) 1, userSettings.getUserId());
        int currentVersionCode = 278;
        requestMessage.append(currentVersionCode);

        requestMessage.close();
        queueRequest(requestMessage, correspondingTask);
    }

    /**
     * Writes the number of missing user ids and then the ids in the set's iteration order; an
     * empty set still sends a request with count 0.
     */
    public void requestNicks(McChatNicksGet correspondingTask) {
        Set<Integer> userIds = correspondingTask.getMissingUserIds();

        Message requestMessage = new Message(0, (short) 67, (short) 1, userSettings.getUserId());
        requestMessage.append(userIds.size());
        for (int userId : userIds) {
            requestMessage.append(userId);
        }
        requestMessage.close();
        queueRequest(requestMessage, correspondingTask);
    }

    /**
     * Deletes by route remote id, returning 1 when an equal task is already waiting and 0 once the
     * request is queued.
     */
    public int requestRouteDeletion(McRouteDelete correspondingTask) {
        Route route = correspondingTask.getRoute();

        if (wasSimilarRequestSent(correspondingTask))
            return 1;

        // DELETE ROUTE REQUEST
        Message requestMessage = new Message(0, (short) 23, (short) 1, userSettings.getUserId());
        requestMessage.append(route.getRemoteId());
        requestMessage.close();
        queueRequest(requestMessage, correspondingTask);
        return 0;
    }

    /**
     * Has three outcomes: -1 with an error log when the route has no remote id yet (0), 1 when an
     * equal task is already waiting, and 0 when the request is queued. The zero check runs first,
     * so an unregistered route is reported even if a similar task is pending.
     */
    public int requestRoutePoints(McRouteLoadPoints correspondingTask) {
        Route route = correspondingTask.getRoute();

        // ask to download the route points
        int routeRemoteId = route.getRemoteId();
        if (routeRemoteId == 0) {
            usageLogger.logError("Called requestRoutePoints with routeRemoteId=0");
            return -1;
        }


        if (wasSimilarRequestSent(correspondingTask))
            return 1;

        Message requestMessage = new Message(0, (short) 7, (short) 1, userSettings.getUserId());
        requestMessage.append(routeRemoteId);
        requestMessage.close();
        queueRequest(requestMessage, correspondingTask);

        return 0;
    }

    /**
     * Registers the route by name and last date, returning 1 when an equal task is waiting and 0
     * once queued; parseRouteRemoteId hands the server's id back to the task.
     */
    public int requestRouteRemoteId(McRouteRegister correspondingTask) {

        Route route = correspondingTask.getRoute();

        if (wasSimilarRequestSent(correspondingTask))
            return 1;

        // GET ROUTE NUMBER REMOTE **********
        Message requestMessage = new Message(0, (short) 19, (short) 1, userSettings.getUserId());
        requestMessage.append(route.getName());
        requestMessage.append(route.getLastDate());
        requestMessage.close();
        queueRequest(requestMessage, correspondingTask);
        return 0;
    }

    // UPDATE ROUTE ON SERVER: only the changed attributes are sent
    public void requestRouteUpdate(McRouteUpdateOnServer correspondingTask) {
        // The flags word comes before the optional name and last date, which appear only when
        // their change flag is set, and always in this order.
        Route route = correspondingTask.getRoute();

        Message requestMessage = new Message(0, (short) 21, (short) 1, userSettings.getUserId());
        requestMessage.append(route.getRemoteId());
        requestMessage.append(route.getChangedFlags());
        if (route.isNameChanged()) {
            requestMessage.append(route.getName());
        }
        if (route.isLastDateChanged()) {
            requestMessage.append(route.getLastDate());
        }
        requestMessage.close();
        queueRequest(requestMessage, correspondingTask);
    }

    /**
     * Sends the task's route remote id, returning 1 when an equal task is already waiting and 0
     * once queued.
     */
    public int requestRoutes(McRoutesDownload correspondingTask) {

        if (wasSimilarRequestSent(correspondingTask))
            return 1;

        Message requestMessage = new Message(0, (short) 29, (short) 3, userSettings.getUserId());
        requestMessage.append(correspondingTask.getRouteRemoteId());
        requestMessage.close();
        queueRequest(requestMessage, correspondingTask);
        return 0;

    }


    // PING
    public void requestServerTime(McGetServerTime correspondingTask) {
        // GET SERVER TIME
        Message requestMessage = new Message(0, (short) 37, (short) 1, userSettings.getUserId());
        // The local send time goes in the payload; parseServerTime reads the server's time from
        // the reply and hands it to the task.
        requestMessage.append(System.currentTimeMillis());
        requestMessage.close();

        queueRequest(requestMessage, correspondingTask);
    }

    /**
     * Deletes by track remote id, returning 1 when an equal task is already waiting and 0 once the
     * request is queued.
     */
    public int requestTrackDeletion(McTrackDelete correspondingTask) {
        Track track = correspondingTask.getTrack();
        if (wasSimilarRequestSent(correspondingTask))
            return 1;

        // DELETE TRACK REQUEST
        Message requestMessage = new Message(0, (short) 13, (short) 1, userSettings.getUserId());
        requestMessage.append(track.getRemoteId());
        requestMessage.close();
        queueRequest(requestMessage, correspondingTask);
        return 0;
    }

    /**
     * Same three outcomes as requestRoutePoints: -1 for a track with remote id 0, 1 when an equal
     * task is waiting, 0 when queued.
     */
    public int requestTrackPoints(McTrackLoadPoints correspondingTask) {
        Track track = correspondingTask.getTrack();

        int trackRemoteId = track.getRemoteId();
        if (trackRemoteId == 0) {
            usageLogger.logError("Called requestTrackPoints with trackRemoteId=0");
            return -1;
        }


        if (wasSimilarRequestSent(correspondingTask))
            return 1;

        Message requestMessage = new Message(0, (short) 5, (short) 1, userSettings.getUserId());
        requestMessage.append(trackRemoteId);
        requestMessage.close();
        queueRequest(requestMessage, correspondingTask);
        return 0;
    }

    /**
     * Payload order is min distance as a short, then route remote id, event remote id and name;
     * returns 1 when an equal task is waiting, else 0.
     */
    public int requestTrackRemoteId(McTrackRegister correspondingTask) {

        Track track = correspondingTask.getTrack();

        if (wasSimilarRequestSent(correspondingTask))
            return 1;

        // GET TRACK NUMBER REMOTE **********
        Message requestMessage = new Message(0, (short) 9, (short) 2, userSettings.getUserId());
        requestMessage.append((short) track.getMinDistance());
        requestMessage.append(track.getRouteRemoteId());
        requestMessage.append(track.getEventRemoteId());
        requestMessage.append(track.getName());
        requestMessage.close();
        queueRequest(requestMessage, correspondingTask);
        return 0;
    }

    // UPDATE TRACK ON SERVER: only the changed attributes are sent
    public void requestTrackUpdate(McTrackUpdateOnServer correspondingTask) {
        // Flags come first, then name, route remote id and min distance, each only when its flag
        // is set. Min distance is cast to a single byte here, so a value above 127 wraps, for
        // example 200 reads back as -56.
        Track track = correspondingTask.getTrack();
        Message requestMessage = new Message(0, (short) 17, (short) 2, userSettings.getUserId());
        requestMessage.append(track.getRemoteId());
        requestMessage.append(track.getChangedFlags());
        if (track.isNameChanged()) {
            requestMessage.append(track.getName());
        }
        if (track.isRouteChanged()) {
            requestMessage.append(track.getRouteRemoteId());
        }
        if (track.isMinDistanceChanged()) {
            requestMessage.append((byte) track.getMinDistance());
        }
        requestMessage.close();

        queueRequest(requestMessage, correspondingTask);
    }

    /**
     * The request carries no payload beyond its header; returns 1 when an equal task is already
     * waiting and 0 once queued.
     */
    public int requestTracks(McTracksDownload correspondingTask) {

        if (wasSimilarRequestSent(correspondingTask))
            return 1;

        Message requestMessage = new Message(0, (short) 25, (short) 2, userSettings.getUserId());
        requestMessage.close();
        queueRequest(requestMessage, correspondingTask);
        return 0;

    }

    /**
     * Sends the new user name; parseUserUpdateConfirmation reports back to the task.
     */
    public void requestUserChangeName(McUserChangeName correspondingTask) {
        String newUserName = correspondingTask.getUserName();
        Message requestMessage = new Message(0, (short) 45, (short) 1, userSettings.getUserId());
        requestMessage.append(newUserName);
        requestMessage.close();
        queueRequest(requestMessage, correspondingTask);
    }

    /**
     * Sends the new password string exactly as the task supplies it; no encoding happens in this
     * method.
     */
    public void requestUserChangePassword(McUserChangePassword correspondingTask) {
        String encryptedPassword = correspondingTask.getNewPassword();
        Message requestMessage = new Message(0, (short) 43, (short) 1, userSettings.getUserId());
        requestMessage.append(encryptedPassword);
        requestMessage.close();
        queueRequest(requestMessage, correspondingTask);
    }

    /**
     * Login, registration and password reset pass 0 where every other request passes
     * userSettings.getUserId(); the user id checked by parseUserLoginResult comes back in the
     * reply's header.
     */
    public void requestUserLogin(McUserLogin correspondingTask) {
        String encryptedPassword = correspondingTask.getUserPassword();
        Message requestMessage = new Message(0, (short) 41, (short) 1, 0);
        requestMessage.append(correspondingTask.getUserEmail());
        requestMessage.append(encryptedPassword);
        requestMessage.close();
        queueRequest(requestMessage, correspondingTask);
    }

    /**
     * Sends only the e-mail address; parseUserPasswordReset reads a one-byte result code from the
     * reply.
     */
    public void requestUserPasswordReset(McUserResetPassword correspondingTask) {
        Message requestMessage = new Message(0, (short) 47, (short) 1, 0);
        requestMessage.append(correspondingTask.getUserEmail());
        requestMessage.close();
        queueRequest(requestMessage, correspondingTask);
    }

    /**
     * Sends e-mail and password; parseUserRegistrationResult takes success from the user id in the
     * reply's header.
     */
    public void requestUserRegistration(McUserRegister correspondingTask) {
        String encryptedPassword = correspondingTask.getUserPassword();
        Message requestMessage = new Message(0, (short) 39, (short) 1, 0);
        requestMessage.append(correspondingTask.getUserEmail());
        requestMessage.append(encryptedPassword);
        requestMessage.close();
        queueRequest(requestMessage, correspondingTask);
    }

    /**
     * sendPing names this client as the ServerTimeRequester of its ping task; when the time
     * arrives it is only logged and no clock is adjusted.
     */
    @Override
    public void setServerTime(long time) {
        usageLogger.logUsage("api", "Pong received with server time: " + Utils.formatDateTimeAndZone(time));
    }

    /**
     * Outside a notification it adds the observer once and immediately sends it the current
     * status, so a new subscriber does not wait for the next change; a repeated subscription is
     * ignored and triggers no call. During a notification the change is queued and replayed by
     * notifyObservers after its loop.
     */
    public synchronized void subscribe(ApiClientStatusObserver observer) {


        if (notifying) {
            pendingSubscriptionChanges.add(new SubscriptionChange(1, observer));

        } else if (!observers.contains(observer)) {
            observers.add(observer);

            // upon subscribing pass the current connectivity status
            observer.onApiStatusChanged(connectionStatus);
        }
    }

    /**
     * Drops a task from the waiting map by its ticket, so a later reply no longer finds it and is
     * handled like an unrequested one; the wake-lock release check is not run here.
     */
    public void unregisterTaskFromWaitingTasksOnResponse(Mc_Task task) {
        tasksWaitingForResponse.remove(task.getTicketNumber());
    }

    /**
     * Removing an observer that is not subscribed has no effect; a removal made during a
     * notification is deferred, so that observer still receives the current round.
     */
    public synchronized void unsubscribe(ApiClientStatusObserver observer) {

        if (notifying) {
            pendingSubscriptionChanges.add(new SubscriptionChange(2, observer));

        } else {
            observers.remove(observer);
        }
    }

    /**
     * Passes Utils.checkTrue the condition that the message id is at least 1000000, which the
     * check's text treats as not yet a server-side id; the id assigned by the server comes back
     * through parseChatMessageId.
     */
    public void uploadChatMessage(McChatUploadMessage correspondingTask) {
        ChatMessage message = correspondingTask.getMessage();

        Utils.checkTrue(message.getMessageId() >= 1000000, "Called uploaChatMessage with messageRemoteId already set to server side id");
        Message requestMessage = new Message(0, (short) 57, (short) 1, userSettings.getUserId());
        requestMessage.append(message.getEventRemoteId());
        requestMessage.append(message.getType());
        requestMessage.append(message.getMarkerRemoteId());
        requestMessage.append(message.getX());
        requestMessage.append(message.getY());
        requestMessage.append(message.getT());
        requestMessage.append(message.getContent());

        requestMessage.close();

        queueRequest(requestMessage, correspondingTask);

    }

    /**
     * Sends every point the server does not have yet: offset is the server's count and count is
     * the remainder, so 3 on the server and 10 locally sends indices 3 to 9 with count 7. Each
     * point carries its index; when nothing is new, count is 0 and only the route id and count are
     * sent.
     */
    public void uploadRoutePoints(McRouteUploadPoints correspondingTask) {

        Route route = correspondingTask.getRoute();
        int routeRemoteId = route.getRemoteId();
        Utils.checkPositive(routeRemoteId, "Called uploadRoutePoints with routeRemoteId=0");

        int offset = route.getSizeOnServer();
        int count = route.getSize() - offset;

        // route id, count of points to send, then for each point: index, x, y, t
        Message requestMessage = new Message(0, (short) 27, (short) 1, userSettings.getUserId());
        requestMessage.append(routeRemoteId);
        requestMessage.append(count);
        for (int i = offset; i < (offset + count); i++) {
            RoutePoint point = route.getPoint(i);
            requestMessage.append(i);
            requestMessage.append(point.getX());
            requestMessage.append(point.getY());
            requestMessage.append(point.getT());
        }
        requestMessage.close();
        queueRequest(requestMessage, correspondingTask);

    }

    /**
     * Sends one batch from the server's count to the last local index, capped at 10000 points past
     * the offset: 5 on the server of 8 sends indices 5 to 7, and 0 on the server of 20000 sends 0
     * to 10000. When the server already holds everything, for example 5 of 5, offset is pulled
     * back to the last index, so point 4 is sent again rather than an empty range.
     */
    public void uploadTrackPoints(McTrackUploadPoints correspondingTask) {

        Track track = correspondingTask.getTrack();

        int trackRemoteId = track.getRemoteId();
        Utils.checkPositive(trackRemoteId, "Called uploadTrackPoints with trackRemoteId=0");

        int offset = track.getSizeOnServer();
        int sizeMax = offset + 10000;
        int trackSize = track.getSize() - 1; // the pointer to last point
        int offsetTo = Math.min(sizeMax, trackSize);

        if (offset > offsetTo) {
            offset = offsetTo;
        }

        // track id, first and last index sent, then for each point: index, x, y, t, bearing, speed, accuracy
        Message requestMessage = new Message(0, (short) 11, (short) 2, userSettings.getUserId());
        requestMessage.append(trackRemoteId);
        requestMessage.append(offset);
        requestMessage.append(offsetTo);

        // The bounds are inclusive, matching the first and last index written just above.
        for (int i = offset; i <= offsetTo; i++) {
            TrackPoint point = track.getPoint(i);
            requestMessage.append(i);
            requestMessage.append(point.getX());
            requestMessage.append(point.getY());
            requestMessage.append(point.getT());

            // Bearing, speed and accuracy are packed with Message's encoders, and parseTrackPoints
            // applies the matching decoders on download.
            requestMessage.append(Message.encodeBearing(point.getBearing()));
            requestMessage.append(Message.encodeSpeed(point.getSpeed()));
            requestMessage.append(Message.encodeAccuracy(point.getAccuracy()));

        }

        requestMessage.close();

        queueRequest(requestMessage, correspondingTask);
    }


    /**
     * Writes at most 20 entries and returns the id of the last one written, or 0 for an empty
     * list; for example 35 entries send the first 20 and return the id of entry 19. The request is
     * already queued when the id is returned.
     */
    public int uploadUsageLog(McUsageLogUpload correspondingTask) {

        ArrayList<UsageLogger.Entry> entries = correspondingTask.getEntries();

        // The count written into the header must equal the number of entries the loop writes,
        // which is why both use the same cap of 20.
        int entriesCountMax = Math.min(entries.size(), 20);

        Message requestMessage = (new Message(0, (short) 15, (short) 3, userSettings.getUserId()))
                .append(deviceId)
                .append(entriesCountMax);

        UsageLogger.Entry lastSerialised = null;

        for (int i = 0; i < entries.size(); i++) {

            if (i >= 20) break;

            UsageLogger.Entry entry = entries.get(i);

            lastSerialised = entry;

            requestMessage.append(entry.date);
            requestMessage.append((short)entry.version);
            requestMessage.append(entry.userId);
            requestMessage.append(entry.tag);
            requestMessage.append(entry.message);

        }


        requestMessage.close();

        queueRequest(requestMessage, correspondingTask);

        // id of the last entry sent, 0 if none
        if (lastSerialised != null) {
            return lastSerialised.id;
        }

        return 0;

    }




    /**
     * Sends the device id and the version code 278; parseIdentificationConfirmation completes the
     * task together with the similar tasks found by example.
     */
    public void identify(McIdentify correspondingTask) {
        Message requestMessage = new Message(0, (short) 75, (short) 1, userSettings.getUserId());
        requestMessage.append(deviceId);
        requestMessage.append(278);
        requestMessage.close();
        queueRequest(requestMessage, correspondingTask);
    }

    /****************************** PRIVATE *********************************************/


    private static final int CONNECTING = 2;
    /**
     * Status codes index CONNECTION_STATUS_FRIENDLY_NAME; besides these three constants the code
     * sets the literals 3 (no data) and 4 (error).
     */
    private static final int CONNECTED = 1;

    private static final int NONE = 0;

    /**
     * Closed messages waiting to be sent; a message leaves the queue only after webSocket.send
     * accepts it, so anything queued while disconnected is sent at the next onOpen.
     */
    private final ConcurrentLinkedQueue<Message> outgoingQueue = new ConcurrentLinkedQueue<>();
    /**
     * Tasks waiting for a reply, keyed by ticket number; the request methods add to it and the
     * unsynchronized onMessage removes from it, hence a concurrent map. While it is not empty the
     * API wake lock stays held.
     */
    private final ConcurrentHashMap<Integer, Mc_Task> tasksWaitingForResponse = new ConcurrentHashMap<>();

    /**
     * Guarded by the synchronized subscribe, unsubscribe and notifyObservers; it must not change
     * while notifyObservers iterates over it, or the iteration would fail.
     */
    private final LinkedList<ApiClientStatusObserver> observers = new LinkedList<>();
    /**
     * Changes requested during a notification, replayed in arrival order once the notification
     * loop ends.
     */
    private final LinkedList<SubscriptionChange> pendingSubscriptionChanges = new LinkedList<>();
    /**
     * Written only through setConnectionStatus, so each change reaches the observers.
     */
    private int connectionStatus = NONE;

    /**
     * Scans every task still waiting for a reply and compares with equals, so what counts as
     * similar is decided by Mc_Task.equals; a task that has been answered is gone from the map and
     * no longer blocks a new request.
     */
    private boolean wasSimilarRequestSent(Mc_Task myTask) {

        for (Mc_Task taskInQueue : tasksWaitingForResponse.values()) {
            if (taskInQueue.equals(myTask)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Asks the orchestrator for other tasks like the answered one, which the parsers pass along so
     * one reply can settle all of them.
     */
    private Collection<Mc_Task> findTaskByExample(Mc_Task task) {
        return mcOrchestrator.findOtherTasksByExample(task);
    }

    /**
     * Looks the task up without removing it, unlike popWaitingTaskByTicket, so the reply can still
     * find it after onMessageSent has used it.
     */
    private Mc_Task findTaskByTicket(int ticketNumber) {
        return tasksWaitingForResponse.get(ticketNumber);
    }

    /**
     * Releases the API wake lock only when no task waits for a reply and no message is queued; it
     * runs after every dispatched message.
     */
    private void checkWakeLockNeededAndReleaseIfNot() {

        if (tasksWaitingForResponse.isEmpty())
            if (outgoingQueue.isEmpty()) {
                WakefulnessWatchDog.getInstance().releaseApiWakeLock();
            }
    }

    /**
     * Enqueues identification through enqueueByReplacing, delayed by the initialisation delay used
     * for the ping as well.
     */
    private void identify() {
        Mc_Orchestrator.enqueueByReplacing(new McIdentify().setExecutionDelay(_CONFIG.API_DELAY_INITIALISATION));
    }


    /**
     * Logs a reply that has no waiting task, named by its subject.
     */
    private void logRequestMissingWarning(String subjectFriendlyName) {
        String logMessage = "Received response " + subjectFriendlyName + " but request already gone";
        usageLogger.logUsage("api", logMessage);
    }

    /**
     * The notification needs to be suspended while observers are called so to avoid unsubscribe
     * or subscribe calls to interfere with the notification run
     */
    private synchronized void notifyObservers() {

        // Observers run on the caller's thread with the client's lock held; the flag diverts any
        // subscribe or unsubscribe they make into the pending list.
        notifying = true;
        for (ApiClientStatusObserver observer : observers) {
            observer.onApiStatusChanged(connectionStatus);
        }
        notifying = false;

        // Pending changes are replayed after the flag is cleared, so subscribe and unsubscribe
        // take their direct path; an observer that subscribed during the loop therefore gets the
        // current status exactly once, here.
        SubscriptionChange change = pendingSubscriptionChanges.poll();
        while (change != null) {
            if (change.action == 1) {
                subscribe(change.observer);
            } else {
                unsubscribe(change.observer);
            }
            change = pendingSubscriptionChanges.poll();
        }

    }

    /**
     * Starts the reply timeout only once the message has actually been sent, so time spent queued
     * while disconnected does not count; a timeout the task already set is kept, otherwise the
     * round-trip default applies. Responses have no waiting task and are skipped.
     */
    private void onMessageSent(Message message) {
        Mc_Task waitingTask = findTaskByTicket(message.getId());
        if (waitingTask != null) {
            waitingTask.setTimeoutIfNotSet(_CONFIG.API_ROUND_TRIP_TIMEOUT);
            waitingTask.activateTimeoutFromNow();
        }
    }

    // dispatches a received message to its parser by subject
    private void onMessage(Message msg) {
        // Removing the task by the reply's ticket matches each request at most once; a reply whose
        // task is gone, such as a push from the server, arrives here with a null task, which most
        // parsers only log as missing.
        Mc_Task correspondingTask = popWaitingTaskByTicket(msg.getTicket());
        Collection<Mc_Task> otherTasks = null;
        if (correspondingTask != null) {
            correspondingTask.deactivateTimeout();
            // Tasks similar to the matched one are collected so the parser can settle them with
            // the same reply; the collection stays null when no task matched.
            otherTasks = findTaskByExample(correspondingTask);
        }

        // Each case casts the task to the type whose request leads to that subject; subjects 0 and
        // 1 are errors for any task, and 77 is a server query with no task. Each parser must read
        // the payload in exactly the order and widths in which it was written.
        switch (msg.getSubject()) {
            case 0:
            case 1:
                parseError(msg, correspondingTask);
                break;
            case 4:
                parseNewestAppVersion(msg, (McUpgradeCheck) correspondingTask);
                break;
            case 6:
                parseTrackPoints(msg, (McTrackLoadPoints) correspondingTask, otherTasks);
                break;
            case 8:
                parseRoutePoints(msg, (McRouteLoadPoints) correspondingTask, otherTasks);
                break;
            case 10:
                parseTrackRemoteId(msg, (McTrackRegister) correspondingTask, otherTasks);
                break;
            case 12:
                parseTrackSizeOnServer(msg, (McTrackUploadPoints) correspondingTask);
                break;
            case 14:
                parseTrackDeleted(msg, (McTrackDelete) correspondingTask, otherTasks);
                break;
            case 16:
                parseUsageConfirmation(msg, (McUsageLogUpload) correspondingTask);
                break;
            case 18:
                parseTrackUpdatedConfirmation(msg, (McTrackUpdateOnServer) correspondingTask);
                break;
            case 20:
                parseRouteRemoteId(msg, (McRouteRegister) correspondingTask, otherTasks);
                break;
            case 22:
                parseRouteUpdatedConfirmation(msg, (McRouteUpdateOnServer) correspondingTask);
                break;
            case 24:
                parseRouteDeleted(msg, (McRouteDelete) correspondingTask, otherTasks);
                break;
            case 26:
                parseTracks(msg, (McTracksDownload) correspondingTask, otherTasks);
                break;
            case 28:
                parseRouteSizeOnServer(msg, (McRouteUploadPoints) correspondingTask);
                break;
            case 30:
                parseRoutes(msg, (McRoutesDownload) correspondingTask, otherTasks);
                break;
            case 32:
                parseEvents(msg, (McEventsDownload) correspondingTask, otherTasks);
                break;
            case 34:
                parseEventUpdatedConfirmation(msg, (McEventUpdateOnServer) correspondingTask);
                break;
            case 36:
                parseCompetitors(msg, (McCompetitorsGet) correspondingTask);
                break;
            case 38:
                parseServerTime(msg, (McGetServerTime) correspondingTask);
                break;
            case 40:
                parseUserRegistrationResult(msg, (McUserRegister) correspondingTask, otherTasks);
                break;
            case 42:
                parseUserLoginResult(msg, (McUserLogin) correspondingTask, otherTasks);
                break;
            case 44:
                parseUserPasswordUpdateConfirmation(msg, (McUserChangePassword) correspondingTask);
                break;
            case 46:
                parseUserUpdateConfirmation(msg, (McUserChangeName) correspondingTask);
                break;
            case 48:
                parseUserPasswordReset(msg, (McUserResetPassword) correspondingTask);
                break;
            case 50:
                parseEventRemoteId(msg, (McEventRegister) correspondingTask, otherTasks);
                break;
            case 52:
                parseEventRelationship(msg, (McEventGetRelationship) correspondingTask);
                break;
            case 54:
                parseEventParticipants(msg, (McEventLoadParticipants) correspondingTask, otherTasks);
                break;
            case 56:
                parseEventDeleted(msg, (McEventDelete) correspondingTask, otherTasks);
                break;
            case 58:
                parseChatMessageId(msg, (McChatUploadMessage) correspondingTask, otherTasks);
                break;
            case 60:
                parseChatMessages(msg, (McChatMessagesGet) correspondingTask);
                break;
            case 68:
                parseNicks(msg, (McChatNicksGet) correspondingTask, otherTasks);
                break;
            case 76:
                parseIdentificationConfirmation(msg, (McIdentify) correspondingTask, otherTasks);
                break;
            case 77:
                parseStatusQuery(msg);
                break;
            default:
                String errorMessage = "Received unknown message " + msg.getSubjectFriendlyName();
                usageLogger.logError(errorMessage);
                break;
        }

        // Runs after every dispatch, including errors and unknown subjects, so the wake lock is
        // released as soon as nothing is pending.
        checkWakeLockNeededAndReleaseIfNot();
    }

    /**
     * Reads the server-assigned message id and passes it, with the similar tasks, to the upload
     * task.
     */
    private void parseChatMessageId(Message msg, McChatUploadMessage correspondingTask, Collection<Mc_Task> otherTasks) {

        if (correspondingTask != null) {
            int messageRemoteId = msg.readInt();
            correspondingTask.setMessageRemoteId(messageRemoteId, otherTasks);
        } else {
            logRequestMissingWarning(msg.getSubjectFriendlyName());
        }

    }

    /**
     * Each message is read as id, user id, type byte, marker short, x, y, time and content; the
     * event id is taken from the task rather than the payload.
     */
    private void parseChatMessages(Message msg, McChatMessagesGet correspondingTask) {

        if (correspondingTask != null) {

            LinkedList<ChatMessage> messages = new LinkedList<>();
            int eventRemoteId = correspondingTask.getEventRemoteId();

            int chatSize = msg.readInt();

            for (int i = 0; i < chatSize; i++) {
                int messageRemoteId = msg.readInt();
                int userRemoteId = msg.readInt();
                byte type = msg.readByte();

                short markerRemoteId = msg.readShort();

                double x = msg.readDouble();
                double y = msg.readDouble();

                long t = msg.readLong();

                String content = msg.readString();
                messages.add(new ChatMessage(false, eventRemoteId, messageRemoteId, userRemoteId, type, markerRemoteId, x, y, t, content));
            }
            correspondingTask.setChatMessages(messages);

        } else {
            logRequestMissingWarning(msg.getSubjectFriendlyName());
        }
    }

    /**
     * Time, duration and gap come as int counts scaled by 1000 into longs, so 90 becomes 90000;
     * the multiplication is done in long, so large values do not overflow int. The route distance
     * is read as a float and widened to double.
     */
    private void parseCompetitors(Message msg, McCompetitorsGet correspondingTask) {
        if (correspondingTask != null) {


            int size = msg.readInt();
            ArrayList<Competitor> competitors = new ArrayList<>(size);

            for (int i = 0; i < size; i++) {
                int id = msg.readInt();
                String nick = msg.readString();
                double x = msg.readDouble();
                double y = msg.readDouble();
                long t = msg.readInt() * 1000L;
                long duration = msg.readInt()* 1000L;
                float distanceTrack = msg.readFloat();
                double distanceRoute = msg.readFloat();

                byte role = msg.readByte();

                short rank = msg.readShort();
                long gap = msg.readInt() * 1000L;

                int trackId = msg.readInt();
                int eventId = msg.readInt();


                Competitor competitor = new Competitor(id, nick, x, y, t, duration, distanceTrack, distanceRoute, role, rank, gap, trackId, eventId);
                competitors.add(competitor);
            }

            correspondingTask.setCompetitors(competitors);

        } else {
            logRequestMissingWarning(msg.getSubjectFriendlyName());
        }
    }

    /**
     * Subject 1 carries no text and is reported with a fixed message, while subject 0 carries the
     * error string. A matched task gets onError and its chain is named in the warning; in both
     * cases a UI warning task is enqueued and the error is logged.
     */
    private void parseError(Message msg, Mc_Task correspondingTask) {

        String errorMsg = (msg.getSubject() == 1)? "Function not implemented" : msg.readString();

        String errorDetails;

        if (correspondingTask != null) {

            errorDetails = "When processing the task of type " + correspondingTask.getClass().getSimpleName() + " the server responded with an error:\n"
                    + errorMsg + "\nThe following application logic chain will be abandoned: " + correspondingTask.getChain().toString();

            correspondingTask.onError();

        } else {
            // the task which triggered the error could not be located
            errorDetails = "The server sent an error but unable to locate what was the trigger from the client side: " + errorMsg;
        }

        Mc_Orchestrator.enqueue(new McUiWarning().setTitle("Server error").setMessage(errorDetails));

        usageLogger.logError(errorDetails);

    }

    /**
     * Id and title are read before the null check, so the payload is consumed either way; only a
     * matched task is told about the deletion.
     */
    private void parseEventDeleted(Message msg, McEventDelete correspondingTask, Collection<Mc_Task> otherTasks) {

        int responseEventRemoteId = msg.readInt();
        String responseTitle = msg.readString();

        if (correspondingTask != null) {
            correspondingTask.onDeletedOnServer(responseEventRemoteId, responseTitle, otherTasks);

        } else {
            logRequestMissingWarning(msg.getSubjectFriendlyName());
        }

    }

    /**
     * Each participant is read as user id, nick, role byte and status byte; a count of 0 yields an
     * empty list that is still handed on.
     */
    private void parseEventParticipants(Message msg, McEventLoadParticipants correspondingTask, Collection<Mc_Task> otherTasks) {

        if (correspondingTask != null) {

            ArrayList<Participant> joiners = new ArrayList<>();
            int countOfUsers = msg.readInt();

            for (int u = 0; u < countOfUsers; u++) {
                int userRemoteId = msg.readInt();
                String userNick = msg.readString();
                byte role = msg.readByte();
                byte status = msg.readByte();
                joiners.add(new Participant(userRemoteId, userNick, role, status));
            }
            correspondingTask.setParticipants(joiners, otherTasks);
        } else {
            logRequestMissingWarning(msg.getSubjectFriendlyName());
        }
    }

    /**
     * Role arrives as an int in this reply, followed by the nick.
     */
    private void parseEventRelationship(Message msg, McEventGetRelationship correspondingTask) {

        if (correspondingTask != null) {
            int responseRole = msg.readInt();
            String responseNick = msg.readString();
            correspondingTask.setEventRelationship(responseRole, responseNick);
        } else {
            logRequestMissingWarning(msg.getSubjectFriendlyName());
        }
    }

    /**
     * Reads the event id the server assigned and passes it, with the similar tasks, to the
     * registration task.
     */
    private void parseEventRemoteId(Message msg, McEventRegister task, Collection<Mc_Task> otherTasks) {

        if (task != null) {
            int responseRemoteId = msg.readInt();

            task.setRemoteId(responseRemoteId, otherTasks);

        } else {
            logRequestMissingWarning(msg.getSubjectFriendlyName());
        }

    }

    /**
     * Passes the flags word from the reply to the update task.
     */
    private void parseEventUpdatedConfirmation(Message msg, McEventUpdateOnServer correspondingTask) {

        if (correspondingTask != null) {

            int flags = msg.readInt();

            correspondingTask.setAttributesChangedOnServer(flags);

        } else {
            logRequestMissingWarning(msg.getSubjectFriendlyName());
        }
    }

    /**
     * The list is parsed whether or not a task matched: without a task it goes to a new
     * McEventsProcessListReceived, so an event list the server sends unprompted is still
     * processed. Every row field is read as an int except the two strings and the start and end
     * dates, which are longs.
     */
    private void parseEvents(Message msg, McEventsDownload correspondingTask, Collection<Mc_Task> otherTasks) {

        int length = msg.readInt();
        ArrayList<EventItem> list = new ArrayList<>();

        for (int i = 0; i < length; i++) {

            int id = msg.readInt();
            int version = msg.readInt();
            String title = msg.readString();
            int type = msg.readInt();
            int visibility = msg.readInt();
            int status = msg.readInt();

            long startDate = msg.readLong();
            long endDate = msg.readLong();
            int routeId = msg.readInt();

            int routeDisplay = msg.readInt();
            int routeDisplayParam = msg.readInt();

            int gpsInterval = msg.readInt();
            int minDistance = msg.readInt();
            int syncInterval = msg.readInt();

            int userRole = msg.readInt();
            int userStatus = msg.readInt();

            String userEventNick = msg.readString();

            EventItem item = new EventItem(id, version, title, type, visibility, status, startDate, endDate, routeId, routeDisplay, routeDisplayParam, gpsInterval, minDistance, syncInterval, userRole, userStatus, userEventNick);

            list.add(item);
        }

        if (correspondingTask != null) {
            correspondingTask.setEvents(list, otherTasks);
        } else {
            // the list was not requested, process it anyway
            Mc_Orchestrator.enqueue(new McEventsProcessListReceived().setEventsReceived(list));
        }


    }


    /**
     * No payload is read; done_all_schedule completes the task together with the similar ones.
     */
    private void parseIdentificationConfirmation(Message msg, McIdentify correspondingTask, Collection<Mc_Task> otherTasks) {

        if (correspondingTask != null) {

            correspondingTask.done_all_schedule(otherTasks);

        } else {
            logRequestMissingWarning(msg.getSubjectFriendlyName());
        }

    }


    /**
     * Version code, name and build are read before the task check, so the payload is consumed even
     * when no task matches.
     */
    private void parseNewestAppVersion(Message msg, McUpgradeCheck correspondingTask) {
        int incomingAppVersionCode = msg.readInt();
        String incomingAppVersionName = msg.readString();
        int incomingAppBuild = msg.readInt();

        if (correspondingTask != null) {
            correspondingTask.setNewestAppVersion(incomingAppVersionCode, incomingAppVersionName, incomingAppBuild);
        } else {
            logRequestMissingWarning(msg.getSubjectFriendlyName());
        }
    }


    /**
     * Nicks come as id and nick pairs and are wrapped in otherwise empty Competitor objects with
     * -1 in the role position; only id and nick carry data.
     */
    private void parseNicks(Message msg, McChatNicksGet correspondingTask, Collection<Mc_Task> otherTasks) {
        if (correspondingTask != null) {
            LinkedList<Competitor> competitors = new LinkedList<>();
            int competitorsSize = msg.readInt();
            for (int i = 0; i < competitorsSize; i++) {

                int userRemoteId = msg.readInt();

                String nick = msg.readString();
                competitors.add(new Competitor(userRemoteId, nick, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0));
            }

            correspondingTask.setCompetitors(competitors, otherTasks);
        } else {
            logRequestMissingWarning(msg.getSubjectFriendlyName());
        }

    }


    /**
     * With no matching task the server is reporting a deletion this client did not request: if the
     * route exists locally, a new McRouteDelete is created and enqueued, and that same task is
     * told the route is gone on the server. A route unknown locally only produces the
     * missing-request log.
     */
    private void parseRouteDeleted(Message msg, McRouteDelete correspondingTask, Collection<Mc_Task> otherTasks) {

        int responseRouteRemoteId = msg.readInt();

        // the deletion was not requested by this client: delete the local route too
        if (correspondingTask == null) {
            Route route = DataSet.getInstance().getRouteByRemoteId(responseRouteRemoteId);
            if (route != null) {
                correspondingTask = new McRouteDelete().setRoute(route);
                Mc_Orchestrator.enqueue(correspondingTask);
            }
        }

        if (correspondingTask != null) {
            correspondingTask.onDeletedOnServer(responseRouteRemoteId, otherTasks);
        } else {
            logRequestMissingWarning(msg.getSubjectFriendlyName());
        }

    }


    /**
     * Points are read as x, y and time, each linked to the previous one; progress advances every
     * 100 points, so at i equal to 0, 100 and 200 it shows 1, 101 and 201.
     */
    private void parseRoutePoints(Message msg, McRouteLoadPoints correspondingTask, Collection<Mc_Task> otherTasks) {


        if (correspondingTask != null) {
            ArrayList<RoutePoint> points = new ArrayList<>();
            int entries = msg.readInt();

            StatusMessage statusMessage = correspondingTask.getStatusMessage();

            statusMessage.setText("Parsing received route");
            statusMessage.setMax(entries);

            RoutePoint previous = null;
            for (int i = 0; i < entries; i++) {
                double x = msg.readDouble();
                double y = msg.readDouble();
                long t = msg.readLong();
                RoutePoint point = new RoutePoint(previous, x, y, t);
                points.add(point);
                previous = point;

                if (i % 100 == 0) {
                    statusMessage.setProgress(i + 1);
                }
            }

            correspondingTask.setRoutePoints(points, otherTasks);

        } else {
            logRequestMissingWarning(msg.getSubjectFriendlyName());
        }


    }

    /**
     * Reads the route id the server assigned and passes it, with the similar tasks, to the
     * registration task.
     */
    private void parseRouteRemoteId(Message msg, McRouteRegister correspondingTask, Collection<Mc_Task> otherTasks) {


        if (correspondingTask != null) {

            int responseRouteRemoteId = msg.readInt();
            correspondingTask.setRemoteId(responseRouteRemoteId, otherTasks);

        } else {
            logRequestMissingWarning(msg.getSubjectFriendlyName());
        }

    }

    /**
     * The size is read only after the route id in the reply matches the task's route; on a
     * mismatch the error is logged, the size is left unread and the task is not updated.
     */
    private void parseRouteSizeOnServer(Message msg, McRouteUploadPoints correspondingTask) {

        // check that the route ids are still in sync
        if (correspondingTask != null) {
            int expectedRouteId = correspondingTask.getRoute().getRemoteId();
            int receivedRouteId = msg.readInt();
            if (receivedRouteId == expectedRouteId) {
                correspondingTask.setSizeOnServer(msg.readInt());
            } else {
                String errorMessage = "Data inconsistency: received response for route id=" + receivedRouteId + " while sending route points for route id=" + correspondingTask.getRoute().getRemoteId();
                usageLogger.logError(errorMessage);
            }
        } else {
            logRequestMissingWarning(msg.getSubjectFriendlyName());
        }


    }

    /**
     * Passes the flags word from the reply to the route update task.
     */
    private void parseRouteUpdatedConfirmation(Message msg, McRouteUpdateOnServer correspondingTask) {

        if (correspondingTask != null) {
            int flags = msg.readInt();
            correspondingTask.setAttributesChangedOnServer(flags);

        } else {
            logRequestMissingWarning(msg.getSubjectFriendlyName());
        }

    }


    /**
     * Each row is id, title, owner, parent event, one int that is skipped, size, distance,
     * duration and last date; the skipped read must stay, or every following field would shift.
     */
    private void parseRoutes(Message msg, McRoutesDownload correspondingTask, Collection<Mc_Task> otherTasks) {


        if (correspondingTask != null) {

            ArrayList<RouteItem> list = new ArrayList<>();

            int length = msg.readInt();
            for (int i = 0; i < length; i++) {

                int id = msg.readInt();
                String title = msg.readString();
                int owningUserId = msg.readInt();
                int parentEventId = msg.readInt();
                msg.readInt(); // value not used
                int size = msg.readInt();
                double distance = msg.readDouble();
                long duration = msg.readLong();
                long lastDate = msg.readLong();

                RouteItem routeItem = new RouteItem(id, title, owningUserId, parentEventId, size, distance, duration, lastDate);

                list.add(routeItem);
            }

            correspondingTask.setRoutes(list, otherTasks);
        } else {
            logRequestMissingWarning(msg.getSubjectFriendlyName());
        }
    }

    /**
     * The server time is read before the task check; sendPing's tasks end up here too, since they
     * are McGetServerTime tasks.
     */
    private void parseServerTime(Message msg, McGetServerTime correspondingTask) {
        final long serverTime = msg.readLong();

        if (correspondingTask != null) {
            correspondingTask.setServerTime(serverTime);
        } else {
            logRequestMissingWarning(msg.getSubjectFriendlyName());
        }
    }


    /**
     * A server push with no task: the event id and version are read and a McStatusQuery is
     * enqueued carrying them.
     */
    private void parseStatusQuery(Message msg) {

        int eventRemoteId = msg.readInt();
        int eventVersion = msg.readInt();

        Mc_Orchestrator.enqueue(new McStatusQuery().setEventRemoteId(eventRemoteId).setVersionOnServer(eventVersion));

    }

    /**
     * With no matching task, a locally known track gets a new McTrackDelete that is enqueued and
     * told the track is gone on the server; an unknown track only produces the missing-request
     * log.
     */
    private void parseTrackDeleted(Message msg, McTrackDelete correspondingTask, Collection<Mc_Task> otherTasks) {
        int trackRemoteId = msg.readInt();

        // the deletion was not requested by this client: delete the local track too
        if (correspondingTask == null) {
            Track track = DataSet.getInstance().getTrackByRemoteId(trackRemoteId);
            if (track != null) {
                correspondingTask = new McTrackDelete().setTrack(track);
                Mc_Orchestrator.enqueue(correspondingTask);
            }
        }

        if (correspondingTask != null) {
            correspondingTask.onDeletedOnServer(otherTasks);
        } else {
            logRequestMissingWarning(msg.getSubjectFriendlyName());
        }


    }

    /**
     * Each point is x, y and time, then bearing and speed as shorts and accuracy as a byte, all
     * decoded by Message's decoders and linked to the previous point.
     */
    private void parseTrackPoints(Message msg, McTrackLoadPoints correspondingTask, Collection<Mc_Task> otherTasks) {

        if (correspondingTask != null) {

            ArrayList<TrackPoint> points = new ArrayList<>();
            int entries = msg.readInt();
            TrackPoint previous = null;

            for (int i = 0; i < entries; i++) {
                double x = msg.readDouble();
                double y = msg.readDouble();
                long t = msg.readLong();
                TrackPoint point = new TrackPoint(previous, x, y, t,
                        Message.decodeBearing(msg.readShort()),
                        Message.decodeSpeed(msg.readShort()),
                        Message.decodeAccuracy(msg.readByte()));
                previous = point;
                points.add(point);
            }

            correspondingTask.setTrackPoints(points, otherTasks);
        } else {
            logRequestMissingWarning(msg.getSubjectFriendlyName());
        }


    }

    /**
     * Reads the track id the server assigned and passes it, with the similar tasks, to the
     * registration task.
     */
    private void parseTrackRemoteId(Message msg, McTrackRegister correspondingTask, Collection<Mc_Task> otherTasks) {

        if (correspondingTask != null) {
            int responseTrackRemoteId = msg.readInt();
            correspondingTask.setRemoteId(responseTrackRemoteId, otherTasks);
        } else {
            logRequestMissingWarning(msg.getSubjectFriendlyName());
        }


    }

    /**
     * As with routes, the size is read only when the track id in the reply matches the task's
     * track; a mismatch is logged and the task is left unchanged.
     */
    private void parseTrackSizeOnServer(Message msg, McTrackUploadPoints correspondingTask) {

        if (correspondingTask != null) {
            int trackCurrentlyBeingUploadedId = correspondingTask.getTrack().getRemoteId();
            int trackInResponseId = msg.readInt();
            if (trackInResponseId == trackCurrentlyBeingUploadedId) {
                correspondingTask.setSizeOnServer(msg.readInt());
            } else {
                String errorMessage = "Data inconsistency: received response for track id=" + trackInResponseId + " while sending track points for track id=" + correspondingTask.getTrack().getRemoteId();
                usageLogger.logError(errorMessage);
            }

        } else {
            logRequestMissingWarning(msg.getSubjectFriendlyName());
        }


    }

    /**
     * Passes the flags word from the reply to the track update task.
     */
    private void parseTrackUpdatedConfirmation(Message msg, McTrackUpdateOnServer correspondingTask) {


        if (correspondingTask != null) {
            int flags = msg.readInt();
            correspondingTask.setAttributesChangedOnServer(flags);
        } else {
            logRequestMissingWarning(msg.getSubjectFriendlyName());
        }


    }

    /**
     * The version check runs before anything else, so an old-format reply is checked even when no
     * task waits; within each row, min distance arrives as a single byte.
     */
    private void parseTracks(Message msg, McTracksDownload correspondingTask, Collection<Mc_Task> otherTasks) {

        Utils.checkTrue(msg.getVersion() >= 2, "Server responded with an old version of message that cannot be understood");

        if (correspondingTask != null) {
            ArrayList<TrackItem> list = new ArrayList<>();

            int length = msg.readInt();
            for (int i = 0; i < length; i++) {

                int id = msg.readInt();
                byte minDistance = msg.readByte();
                String name = msg.readString();
                int eventRemoteId = msg.readInt();
                int routeRemoteId = msg.readInt();
                int size = msg.readInt();
                long fromDate = msg.readLong();

                double totalDistance = msg.readDouble();
                long totalDuration = msg.readLong();

                TrackItem trackItem = new TrackItem(id, minDistance, name, eventRemoteId, routeRemoteId, size, fromDate, totalDistance, totalDuration);
                list.add(trackItem);
            }

            correspondingTask.setTracks(list, otherTasks);
        } else {
            logRequestMissingWarning(msg.getSubjectFriendlyName());
        }

    }

    /**
     * Only the arrival of the confirmation matters; no payload is read.
     */
    private void parseUsageConfirmation(Message msg, McUsageLogUpload correspondingTask) {

        if (correspondingTask != null) {
            correspondingTask.onServerConfirmation();
        } else {
            logRequestMissingWarning(msg.getSubjectFriendlyName());
        }


    }


    /**
     * Success is signalled by a positive user id in the message header, not in the payload, and
     * only then are the numeric id and name read; otherwise the task receives 0, 0 and null.
     */
    private void parseUserLoginResult(Message msg, McUserLogin correspondingTask, Collection<Mc_Task> otherTasks) {

        if (correspondingTask != null) {
            int responseUserId = msg.getUserId();
            if (responseUserId > 0) {
                int responseUserNumericId = msg.readInt();
                String responseUserName = msg.readString();
                correspondingTask.setUserLoginResult(responseUserId, responseUserNumericId, responseUserName, otherTasks);
            } else {
                correspondingTask.setUserLoginResult(0, 0, null, otherTasks);
            }
        } else {
            logRequestMissingWarning(msg.getSubjectFriendlyName());
        }


    }


    /**
     * Passes the one-byte result code to the reset task.
     */
    private void parseUserPasswordReset(Message msg, McUserResetPassword correspondingTask) {

        if (correspondingTask != null) {
            byte resultCode = msg.readByte();
            correspondingTask.setUserPasswordResetResult(resultCode);

        } else {
            logRequestMissingWarning(msg.getSubjectFriendlyName());
        }



    }


    /**
     * No payload is read; the task is only told the password changed.
     */
    private void parseUserPasswordUpdateConfirmation(Message msg, McUserChangePassword correspondingTask) {


        if (correspondingTask != null) {
            correspondingTask.onUserPasswordChanged();
        } else {
            logRequestMissingWarning(msg.getSubjectFriendlyName());
        }


    }


    /**
     * As with login, the header user id decides success, but in this reply the name comes before
     * the numeric id.
     */
    private void parseUserRegistrationResult(Message msg, McUserRegister correspondingTask, Collection<Mc_Task> otherTasks) {

        if (correspondingTask != null) {
            int responseUserId = msg.getUserId();
            if (responseUserId > 0) {
                String responseUserName = msg.readString();
                int responseUserNumericId = msg.readInt();

                correspondingTask.setUserRegistrationResult(responseUserId, responseUserNumericId, responseUserName, otherTasks);
            } else {
                correspondingTask.setUserRegistrationResult(0, 0, null, otherTasks);
            }
        } else {
            logRequestMissingWarning(msg.getSubjectFriendlyName());
        }




    }

    /**
     * No payload is read; the task is only told the name changed.
     */
    private void parseUserUpdateConfirmation(Message msg, McUserChangeName correspondingTask) {

        if (correspondingTask != null) {
            correspondingTask.onUserNameChanged();
        } else {
            logRequestMissingWarning(msg.getSubjectFriendlyName());
        }

    }

    /**
     * Removes the task as it finds it, so a second reply with the same ticket finds nothing.
     */
    private Mc_Task popWaitingTaskByTicket(int ticketNumber) {
        return tasksWaitingForResponse.remove(ticketNumber);
    }

    /**
     * Sends in queue order until the queue is empty or a send is refused. A message is peeked and
     * removed only after send returns true, so a refused one stays at the head for the next flush,
     * and stopping there keeps later messages behind it; the field is copied to a local so the
     * checks and all sends use the same socket.
     */
    private void processOutgoingQueue() {

        WebSocket webSocket = this.webSocket;
        if (webSocket == null || connectionStatus != CONNECTED) {
            return;
        }

        /**
         * The queue is synchronized so that a message added while sending is not removed
         * together with the sent one
         */
        synchronized (outgoingQueue) {

            while (outgoingQueue.size() > 0) {

                Message message = outgoingQueue.peek();

                // OkHttp's send only enqueues the frame and returns false when the socket is
                // closing or closed or its outgoing buffer is full; it does not wait for delivery.
                boolean result = webSocket.send(ByteString.of(message.getBytes()));

                if (result) {

                    // sending successful
                    onMessageSent(message);

                    outgoingQueue.remove(message);

                } else {

                    // sending failed: schedule a delayed check of the connection
                    Mc_Orchestrator.enqueue(new McApiDelayedFailureCheck().setReason("webSocket.send failure").setExecutionDelay(_CONFIG.API_DELAY_CALLBACK_TO_DATA_STATUS));

                    break;
                }
            }
        }
    }


    /**
     * Rejects a message that is not shippable with an IllegalStateException, so every builder must
     * call close first. The offer is made under the queue's lock so it does not interleave with a
     * flush, and the flush right after sends the message at once when connected or leaves it for
     * onOpen.
     */
    private void queueMessage(Message message) {

        if (!message.isShippable()) {
            throw new IllegalStateException("The message is not shippable probably because it has not been closed");
        }

        synchronized (outgoingQueue) {
            outgoingQueue.offer(message);
        }

        processOutgoingQueue();

    }

    /**
     * The ticket is set from the message id before registering because the waiting map is keyed by
     * it, and registering happens before queueing so that an immediate reply already finds its
     * task.
     */
    private void queueRequest(Message message, Mc_Task task) {

        task.setTicketNumber(message.getId());
        registerTaskAsWaitingForResponse(task);

        queueMessage(message);
    }


    private void queueResponse(Message message) {
        queueMessage(message);
    }


    /**
     * Each registered request acquires the API wake lock; checkWakeLockNeededAndReleaseIfNot
     * releases it once nothing is waiting.
     */
    private void registerTaskAsWaitingForResponse(Mc_Task correspondingTask) {
        tasksWaitingForResponse.put(correspondingTask.getTicketNumber(), correspondingTask);

        WakefulnessWatchDog.getInstance().acquireApiWakeLock();

    }

    /**
     * Does nothing while offline or while the status is CONNECTING or CONNECTED. Otherwise it
     * enqueues a McApiConnect through enqueueByReplacing, delayed according to the signal level,
     * with separate delays for no signal, poor signal and anything better.
     */
    private void scheduleConnectionAttempt() {

        if (userSettings.isOffline()) {
            return;
        }

        if (connectionStatus != CONNECTING && connectionStatus != CONNECTED) {

            long delay;

            int signalLevel = ConnectivityWatchDog.getInstance().getSignalLevel();

            switch (signalLevel) {
                case CellSignalStrength.SIGNAL_STRENGTH_NONE_OR_UNKNOWN:
                    // 0 means no signal
                    delay = _CONFIG.API_DELAY_TO_RECONNECT_SIGNAL_NONE;
                    break;
                case CellSignalStrength.SIGNAL_STRENGTH_POOR:
                    // 1 means poor signal
                    delay = _CONFIG.API_DELAY_TO_RECONNECT_SIGNAL_POOR;
                    break;
                default:
                    delay = _CONFIG.API_DELAY_TO_RECONNECT_DEFAULT;
                    break;
            }

            Mc_Orchestrator.enqueueByReplacing(new McApiConnect().setExecutionDelay(delay));

        }

    }


    /**
     * Pings by requesting the server time with this client as requester, without repeating on
     * timeout and after the initialisation delay; the answer is only logged by setServerTime.
     */
    private void sendPing() {

        Mc_Task request = new McGetServerTime().setServerTimeRequester(this).setRepeatIfTimeout(false).setExecutionDelay(_CONFIG.API_DELAY_INITIALISATION);
        Mc_Orchestrator.enqueue(request);
    }


    /**
     * Notifies the observers on every call, even when the status has not changed; for example a no
     * data (3) set by onConnectivityLost and again by disconnect reaches every observer twice.
     */
    private synchronized void setConnectionStatus(int status) {
        connectionStatus = status;
        notifyObservers();
    }
}
