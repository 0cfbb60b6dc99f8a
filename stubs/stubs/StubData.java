/*
 * What the QuaneNo server stand-in (QuaneNoServerStub) keeps in memory for its run: users,
 * devices, tracks and routes with their points, events with each user's relation, chat messages,
 * the usage log and the newest app version. A stand-in for the app's server, written from the
 * client's code (../shared/protocol.md §7.1); nothing here comes from the real server.
 */
package stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubData {

    public static class User {
        public int id;
        public String email, password, name;
        public int token;
    }

    /** Last identity seen from a device (75 identify, 15 usage log). */
    public static class Device {
        public String deviceId;
        public int userId, appVersion;
    }

    /** A track point as it travels: bearing ×10, speed ×100 and accuracy kept in their wire form. */
    public static class TrackPt {
        public double x, y;
        public long t;
        public short bearing, speed;
        public byte accuracy;
    }

    /** A route point: t is an offset in ms from the route start. */
    public static class RoutePt {
        public double x, y;
        public long t;
    }

    public static class Track {
        public int id, ownerUserId, minDistance, eventId, routeId;
        public String name;
        public boolean deleted;
        /** Points by index, always contiguous from index 0. */
        public final List<TrackPt> points = new ArrayList<>();
    }

    public static class Route {
        public int id, ownerUserId, parentEventId;
        public String name;
        public long lastDate;
        public boolean deleted;
        /** Points by index, always contiguous from index 0. */
        public final List<RoutePt> points = new ArrayList<>();
    }

    /** One user's relation to an event: roles and statuses as in the client's Event. */
    public static class Relation {
        public int role = -1, status = -1;
        public String nick = "";
    }

    public static class Event {
        public int id, version, ownerUserId;
        public String name;
        public int type, visibility, eventStatus;
        public long start, end;
        public int routeId, routeDisplay, routeDisplayParam, gpsInterval, minDistance, syncInterval;
        public boolean deleted;
        /** By user id. */
        public final Map<Integer, Relation> relations = new LinkedHashMap<>();
    }

    public static class ChatMessage {
        public int id, eventId, userId;
        public byte type;
        public short marker;
        public double x, y;
        public long t;
        public String content;
    }

    public static class UsageEntry {
        public String deviceId;
        public long date;
        public int appVersion, userId;
        public String tag, message;
    }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<Integer, Track> tracks = new LinkedHashMap<>();
    final Map<Integer, Route> routes = new LinkedHashMap<>();
    final Map<Integer, Event> events = new LinkedHashMap<>();
    final List<ChatMessage> chat = new ArrayList<>();
    final List<UsageEntry> usage = new ArrayList<>();

    /** Newest app version offered by subject 4; 278 is the app's own, so no upgrade. */
    int appVersion = 278;
    String appUrl = "";
    int appSize = 0;

    int lastUserId, lastTrackId, lastRouteId, lastEventId, lastChatId;

    User userByEmail(String email) {
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    Track track(int id) {
        Track track = tracks.get(id);
        return (track == null || track.deleted) ? null : track;
    }

    Route route(int id) {
        Route route = routes.get(id);
        return (route == null || route.deleted) ? null : route;
    }

    Event event(int id) {
        Event event = events.get(id);
        return (event == null || event.deleted) ? null : event;
    }
}
