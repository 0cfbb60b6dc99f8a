/*
 * The protocol logic of the QuaneNo server stand-in (QuaneNoServerStub): reads each request frame
 * with the app's Message/McBuffer, changes StubData and writes the answer, reply subject = request
 * subject + 1, ticket = request id. A stand-in for the app's server, written from the client's
 * code (../shared/protocol.md §5-§7); no canned answers, each reply is computed from what is stored.
 */
package stubs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import eu.quaneno.com.Message;
import eu.quaneno.model.RoutePoint;
import eu.quaneno.model.TrackPoint;

/**
 * Answers each request frame while holding the lock on the shared StubData. handle records the
 * sender's user id on its session, and answer picks a reader by subject. The reply is sent first,
 * then any 77, 14 or 24 pushes queued in pushes during that request. A RuntimeException while
 * reading drops the queued pushes and is answered with subject 0 and the error text. A subject
 * with no case gets subject 1 with no payload, and subject 78 gets no answer. An event's version
 * rises, and 77 is pushed, only when its state() string differs after the change.
 */
class StubProtocol {
    /** Ids from 1 000 000 up are the client's own local chat ids. */
    private static final int CHAT_ID_LIMIT = 1000000;

    private final StubData d;
    private final Collection<QuaneNoServerStub.Session> sessions;
    private final Random random = new Random();
    /** Frames to push once the reply to the current request is sent. */
    private final List<Object[]> pushes = new ArrayList<>();

    StubProtocol(StubData data, Collection<QuaneNoServerStub.Session> sessions) {
        this.d = data;
        this.sessions = sessions;
    }

    void handle(QuaneNoServerStub.Session session, Message request) {
        synchronized (d) {
            session.userId = request.getUserId();
            pushes.clear();
            Message reply;
            try {
                reply = answer(session, request);
            } catch (RuntimeException e) {
                // a payload shorter or other than the subject's layout
                pushes.clear();
                reply = reply(request, 0, request.getUserId())
                        .append("Malformed " + request.getSubjectFriendlyName() + ": " + e).close();
            }
            if (reply != null) {
                session.send(reply);
            }
            for (Object[] push : pushes) {
                ((QuaneNoServerStub.Session) push[0]).send((Message) push[1]);
            }
            pushes.clear();
        }
    }

    private static Message reply(Message request, int subject, int userId) {
        return new Message(0, (short) subject, request.getVersion(), userId, request.getId());
    }

    private static Message reply(Message request) {
        return reply(request, request.getSubject() + 1, request.getUserId());
    }

    private Message answer(QuaneNoServerStub.Session session, Message q) {
        int me = q.getUserId();
        switch (q.getSubject()) {
            case 3: return appVersion(q);
            case 5: return trackPoints(q);
            case 7: return routePoints(q);
            case 9: return registerTrack(q, me);
            case 11: return trackUpload(q, me);
            case 13: return deleteTrack(q, me, session);
            case 15: return usage(q, me);
            case 17: return updateTrack(q, me);
            case 19: return registerRoute(q, me);
            case 21: return updateRoute(q, me);
            case 23: return deleteRoute(q, me, session);
            case 25: return tracks(q, me);
            case 27: return routeUpload(q, me);
            case 29: return routes(q, me);
            case 31: return events(q, me);
            case 33: return updateEvent(q, me);
            case 35: return competitors(q, me);
            case 37: return reply(q).append(System.currentTimeMillis()).close();
            case 39: return registerUser(q);
            case 41: return login(q);
            case 43: return changePassword(q, me);
            case 45: return changeName(q, me);
            case 47: return resetPassword(q);
            case 49: return registerEvent(q, me);
            case 51: return relationship(q, me);
            case 53: return participants(q);
            case 55: return deleteEvent(q, me);
            case 57: return putChat(q, me);
            case 59: return chat(q);
            case 67: return nicks(q);
            case 75: return identify(q, me);
            case 78: return null; // the client's answer to a push 77: nothing to do
            default: return reply(q, 1, me).close(); // notImplemented, no payload
        }
    }

    // ---- service ----------------------------------------------------------------------------

    private Message appVersion(Message q) {
        q.readInt(); // the app's own version code
        return reply(q).append(d.appVersion).append(d.appUrl).append(d.appSize).close();
    }

    private Message usage(Message q, int me) {
        String deviceId = q.readString();
        int n = q.readInt();
        for (int i = 0; i < n; i++) {
            StubData.UsageEntry entry = new StubData.UsageEntry();
            entry.deviceId = deviceId;
            entry.date = q.readLong();
            entry.appVersion = q.readShort();
            entry.userId = q.readInt();
            entry.tag = q.readString();
            entry.message = q.readString();
            d.usage.add(entry);
        }
        return reply(q).close();
    }

    private Message identify(Message q, int me) {
        StubData.Device device = new StubData.Device();
        device.deviceId = q.readString();
        device.appVersion = q.readInt();
        device.userId = me;
        d.devices.put(device.deviceId, device);
        return reply(q).close();
    }

    // ---- users ------------------------------------------------------------------------------

    private Message registerUser(Message q) {
        String email = q.readString(), password = q.readString();
        if (email == null || email.isEmpty() || d.userByEmail(email) != null) {
            return reply(q, 40, 0).close();
        }
        StubData.User user = new StubData.User();
        user.id = ++d.lastUserId;
        user.email = email;
        user.password = password;
        user.name = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
        user.token = random.nextInt();
        d.users.put(user.id, user);
        return reply(q, 40, user.id).append(user.name).append(user.token).close();
    }

    private Message login(Message q) {
        String email = q.readString(), password = q.readString();
        StubData.User user = email == null ? null : d.userByEmail(email);
        if (user == null || !Objects.equals(user.password, password)) {
            return reply(q, 42, 0).close();
        }
        return reply(q, 42, user.id).append(user.token).append(user.name).close();
    }

    private Message changePassword(Message q, int me) {
        String password = q.readString();
        StubData.User user = d.users.get(me);
        if (user != null) {
            user.password = password;
        }
        return reply(q).close();
    }

    private Message changeName(Message q, int me) {
        String name = q.readString();
        StubData.User user = d.users.get(me);
        if (user != null) {
            user.name = name;
        }
        return reply(q).close();
    }

    /** 1 = new password set and "mailed" (printed: the stand-in sends no mail), 0 = unknown e-mail. */
    private Message resetPassword(Message q) {
        String email = q.readString();
        StubData.User user = email == null ? null : d.userByEmail(email);
        if (user == null) {
            return reply(q).append((byte) 0).close();
        }
        user.password = Integer.toString(100000 + random.nextInt(900000));
        System.out.println("QuaneNoServerStub: mail to " + user.email + ": your new password is " + user.password);
        return reply(q).append((byte) 1).close();
    }

    // ---- tracks -----------------------------------------------------------------------------

    private StubData.Track trackOrCreate(int id, int me) {
        StubData.Track track = d.tracks.get(id);
        if (track == null) {
            // known to the device but not to this run of the stand-in
            track = new StubData.Track();
            track.id = id;
            track.ownerUserId = me;
            d.tracks.put(id, track);
            d.lastTrackId = Math.max(d.lastTrackId, id);
        }
        return track;
    }

    private Message registerTrack(Message q, int me) {
        StubData.Track track = new StubData.Track();
        track.minDistance = q.readShort();
        track.routeId = q.readInt();
        track.eventId = q.readInt();
        track.name = q.readString();
        track.id = ++d.lastTrackId;
        track.ownerUserId = me;
        d.tracks.put(track.id, track);
        return reply(q).append(track.id).close();
    }

    private Message trackUpload(Message q, int me) {
        int id = q.readInt(), first = q.readInt(), last = q.readInt();
        StubData.Track track = trackOrCreate(id, me);
        for (int i = 0; i <= last - first; i++) {
            int index = q.readInt();
            StubData.TrackPt point = new StubData.TrackPt();
            point.x = q.readDouble();
            point.y = q.readDouble();
            point.t = q.readLong();
            point.bearing = q.readShort();
            point.speed = q.readShort();
            point.accuracy = q.readByte();
            // by index, overwriting; a point past the contiguous end is dropped
            if (index >= 0 && index < track.points.size()) {
                track.points.set(index, point);
            } else if (index == track.points.size()) {
                track.points.add(point);
            }
        }
        return reply(q).append(id).append(track.points.size()).close();
    }

    private Message trackPoints(Message q) {
        StubData.Track track = d.track(q.readInt());
        List<StubData.TrackPt> points = track == null ? new ArrayList<>() : track.points;
        Message reply = reply(q).append(points.size());
        for (StubData.TrackPt point : points) {
            reply.append(point.x).append(point.y).append(point.t)
                    .append(point.bearing).append(point.speed).append(point.accuracy);
        }
        return reply.close();
    }

    private Message updateTrack(Message q, int me) {
        int id = q.readInt(), flags = q.readInt();
        String name = (flags & 1) != 0 ? q.readString() : null;
        int routeId = (flags & 2) != 0 ? q.readInt() : 0;
        int minDistance = (flags & 3) != 0 ? q.readByte() : 0;
        StubData.Track track = trackOrCreate(id, me);
        if (track.ownerUserId == 0) {
            track.ownerUserId = me; // a track made before login, claimed
        }
        if (track.ownerUserId == me) {
            if ((flags & 1) != 0) track.name = name;
            if ((flags & 2) != 0) track.routeId = routeId;
            if ((flags & 3) != 0) track.minDistance = minDistance;
        }
        return reply(q).append(flags).close();
    }

    private Message deleteTrack(Message q, int me, QuaneNoServerStub.Session session) {
        int id = q.readInt();
        StubData.Track track = d.track(id);
        if (track != null && (track.ownerUserId == me || track.ownerUserId == 0)) {
            track.deleted = true;
            pushToOtherSessions(session, me, 14, id);
        }
        return reply(q).append(id).close();
    }

    private Message tracks(Message q, int me) {
        List<StubData.Track> list = new ArrayList<>();
        for (StubData.Track track : d.tracks.values()) {
            if (me != 0 && track.ownerUserId == me && !track.deleted) {
                list.add(track);
            }
        }
        // the client refuses a version below 2
        Message reply = new Message(0, (short) 26, (short) Math.max(2, q.getVersion()), me, q.getId()).append(list.size());
        for (StubData.Track track : list) {
            List<TrackPoint> points = appPoints(track);
            int n = points.size();
            reply.append(track.id).append((byte) track.minDistance).append(track.name)
                    .append(track.eventId).append(track.routeId).append(n)
                    .append(n > 0 ? points.get(0).getT() : 0L)
                    .append(n > 0 ? points.get(n - 1).getDistanceTrack() : 0.0)
                    .append(n > 0 ? points.get(n - 1).getT() - points.get(0).getT() : 0L);
        }
        return reply.close();
    }

    /** The track's points as the app's TrackPoint chain, which sums the distance as the client does. */
    static List<TrackPoint> appPoints(StubData.Track track) {
        List<TrackPoint> list = new ArrayList<>(track.points.size());
        TrackPoint previous = null;
        for (StubData.TrackPt p : track.points) {
            previous = new TrackPoint(previous, p.x, p.y, p.t, Message.decodeBearing(p.bearing),
                    Message.decodeSpeed(p.speed), Message.decodeAccuracy(p.accuracy));
            list.add(previous);
        }
        return list;
    }

    // ---- routes -----------------------------------------------------------------------------

    private StubData.Route routeOrCreate(int id, int me) {
        StubData.Route route = d.routes.get(id);
        if (route == null) {
            route = new StubData.Route();
            route.id = id;
            route.ownerUserId = me;
            d.routes.put(id, route);
            d.lastRouteId = Math.max(d.lastRouteId, id);
        }
        return route;
    }

    private Message registerRoute(Message q, int me) {
        StubData.Route route = new StubData.Route();
        route.name = q.readString();
        route.lastDate = q.readLong();
        route.id = ++d.lastRouteId;
        route.ownerUserId = me;
        d.routes.put(route.id, route);
        return reply(q).append(route.id).close();
    }

    private Message routeUpload(Message q, int me) {
        int id = q.readInt(), n = q.readInt();
        StubData.Route route = routeOrCreate(id, me);
        for (int i = 0; i < n; i++) {
            int index = q.readInt();
            StubData.RoutePt point = new StubData.RoutePt();
            point.x = q.readDouble();
            point.y = q.readDouble();
            point.t = q.readLong();
            if (index >= 0 && index < route.points.size()) {
                route.points.set(index, point);
            } else if (index == route.points.size()) {
                route.points.add(point);
            }
        }
        return reply(q).append(id).append(route.points.size()).close();
    }

    private Message routePoints(Message q) {
        StubData.Route route = d.route(q.readInt());
        List<StubData.RoutePt> points = route == null ? new ArrayList<>() : route.points;
        Message reply = reply(q).append(points.size());
        for (StubData.RoutePt point : points) {
            reply.append(point.x).append(point.y).append(point.t);
        }
        return reply.close();
    }

    private Message updateRoute(Message q, int me) {
        int id = q.readInt(), flags = q.readInt();
        String name = (flags & 1) != 0 ? q.readString() : null;
        long lastDate = (flags & 2) != 0 ? q.readLong() : 0;
        StubData.Route route = routeOrCreate(id, me);
        // Participants following an event route send its last date too: only the owner's counts.
        if (route.ownerUserId == me) {
            if ((flags & 1) != 0) route.name = name;
            if ((flags & 2) != 0) route.lastDate = lastDate;
        }
        return reply(q).append(flags).close();
    }

    private Message deleteRoute(Message q, int me, QuaneNoServerStub.Session session) {
        int id = q.readInt();
        StubData.Route route = d.route(id);
        if (route != null) {
            boolean used = route.ownerUserId != me && route.ownerUserId != 0;
            for (StubData.Event event : d.events.values()) {
                used |= !event.deleted && event.routeId == id;
            }
            for (StubData.Track track : d.tracks.values()) {
                used |= !track.deleted && track.routeId == id && track.ownerUserId != me;
            }
            if (used) {
                return reply(q).append(0).close(); // the client restores the route
            }
            route.deleted = true;
            pushToOtherSessions(session, me, 24, id);
        }
        return reply(q).append(id).close();
    }

    private Message routes(Message q, int me) {
        int id = q.readInt();
        List<StubData.Route> list = new ArrayList<>();
        if (id > 0) {
            StubData.Route route = d.route(id); // whatever its owner
            if (route != null) list.add(route);
        } else {
            for (StubData.Route route : d.routes.values()) {
                if (me != 0 && route.ownerUserId == me && !route.deleted) list.add(route);
            }
            for (StubData.Event event : visibleEvents(me)) {
                StubData.Route route = d.route(event.routeId);
                if (route != null && !list.contains(route)) list.add(route);
            }
        }
        Message reply = reply(q).append(list.size());
        for (StubData.Route route : list) {
            List<RoutePoint> points = appPoints(route);
            RoutePoint last = points.isEmpty() ? null : points.get(points.size() - 1);
            reply.append(route.id).append(route.name).append(route.ownerUserId).append(route.parentEventId)
                    .append(0).append(points.size())
                    .append(last == null ? 0.0 : last.getDistance())
                    .append(last == null ? 0L : last.getT())
                    .append(route.lastDate);
        }
        return reply.close();
    }

    /** The route's points as the app's RoutePoint chain, which sums the distance as the client does. */
    static List<RoutePoint> appPoints(StubData.Route route) {
        List<RoutePoint> list = new ArrayList<>(route.points.size());
        RoutePoint previous = null;
        for (StubData.RoutePt p : route.points) {
            previous = new RoutePoint(previous, p.x, p.y, p.t);
            list.add(previous);
        }
        return list;
    }

    // ---- events -----------------------------------------------------------------------------

    /** Events the user is related to, or anyone may join. */
    private List<StubData.Event> visibleEvents(int me) {
        List<StubData.Event> list = new ArrayList<>();
        for (StubData.Event event : d.events.values()) {
            StubData.Relation relation = event.relations.get(me);
            boolean related = me != 0 && (event.ownerUserId == me
                    || (relation != null && (relation.role != -1 || relation.status != -1)));
            if (!event.deleted && (related || event.visibility == 1)) {
                list.add(event);
            }
        }
        return list;
    }

    private void setRouteOfEvent(StubData.Event event, int routeId) {
        StubData.Route old = d.routes.get(event.routeId);
        if (old != null && old.parentEventId == event.id) {
            old.parentEventId = 0;
        }
        event.routeId = routeId;
        StubData.Route route = d.routes.get(routeId);
        if (route != null) {
            route.parentEventId = event.id;
        }
    }

    private Message registerEvent(Message q, int me) {
        StubData.Event event = new StubData.Event();
        event.name = q.readString();
        event.type = q.readByte();
        event.visibility = q.readByte();
        event.eventStatus = q.readByte();
        event.start = q.readLong();
        event.end = q.readLong();
        int routeId = q.readInt();
        event.routeDisplay = q.readByte();
        event.routeDisplayParam = q.readInt();
        event.gpsInterval = q.readInt();
        event.minDistance = q.readShort();
        event.syncInterval = q.readInt();
        StubData.Relation relation = new StubData.Relation();
        relation.role = q.readByte();
        relation.status = q.readByte();
        relation.nick = nonNull(q.readString());
        event.id = ++d.lastEventId;
        event.version = 1;
        event.ownerUserId = me;
        event.relations.put(me, relation);
        setRouteOfEvent(event, routeId);
        d.events.put(event.id, event);
        return reply(q).append(event.id).close();
    }

    private Message events(Message q, int me) {
        int id = q.readInt();
        List<StubData.Event> list = new ArrayList<>();
        if (id > 0) {
            StubData.Event event = d.event(id);
            if (event != null) list.add(event);
        } else {
            list = visibleEvents(me);
        }
        Message reply = reply(q).append(list.size());
        long now = System.currentTimeMillis();
        for (StubData.Event event : list) {
            if (now > event.end) {
                event.eventStatus = 2; // finished
            }
            StubData.Relation relation = event.relations.get(me);
            if (relation == null) relation = new StubData.Relation();
            reply.append(event.id).append(event.version).append(event.name).append(event.type)
                    .append(event.visibility).append(event.eventStatus).append(event.start).append(event.end)
                    .append(event.routeId).append(event.routeDisplay).append(event.routeDisplayParam)
                    .append(event.gpsInterval).append(event.minDistance).append(event.syncInterval)
                    .append(relation.role).append(relation.status).append(relation.nick);
        }
        return reply.close();
    }

    private Message updateEvent(Message q, int me) {
        int id = q.readInt(), flags = q.readInt();
        StubData.Event event = d.event(id);
        StubData.Event e = event != null ? event : new StubData.Event(); // unknown: read and drop
        StubData.Relation relation = e.relations.get(me);
        if (relation == null && (flags & 7) != 0 && event != null && me != 0) {
            relation = new StubData.Relation();
            e.relations.put(me, relation);
        }
        StubData.Relation r = relation != null ? relation : new StubData.Relation();
        boolean owner = event != null && me != 0 && event.ownerUserId == me;
        StubData.Event f = owner ? e : new StubData.Event(); // others may not change the event
        String before = state(e);
        if ((flags & 1) != 0) r.status = q.readInt();
        if ((flags & 2) != 0) r.role = q.readInt();
        if ((flags & 4) != 0) r.nick = nonNull(q.readString());
        if ((flags & 8) != 0) f.name = q.readString();
        if ((flags & 0x10) != 0) f.type = q.readInt();
        if ((flags & 0x20) != 0) f.visibility = q.readInt();
        if ((flags & 0x40) != 0) f.eventStatus = q.readInt();
        if ((flags & 0x80) != 0) f.start = q.readLong();
        if ((flags & 0x100) != 0) f.end = q.readLong();
        if ((flags & 0x200) != 0) {
            int routeId = q.readInt();
            if (owner) setRouteOfEvent(e, routeId);
        }
        if ((flags & 0x400) != 0) f.routeDisplay = q.readInt();
        if ((flags & 0x800) != 0) f.routeDisplayParam = q.readInt();
        if (event != null && !before.equals(state(event))) {
            event.version++;
            pushEventChanged(event);
        }
        // every flag read is acknowledged, also those others may not change, so none is re-sent
        return reply(q).append(flags).close();
    }

    /** What a change of which is pushed (77). */
    private static String state(StubData.Event e) {
        StringBuilder s = new StringBuilder();
        s.append(e.name).append('|').append(e.type).append('|').append(e.visibility).append('|')
                .append(e.eventStatus).append('|').append(e.start).append('|').append(e.end).append('|')
                .append(e.routeId).append('|').append(e.routeDisplay).append('|').append(e.routeDisplayParam);
        e.relations.forEach((user, r) -> s.append('|').append(user).append(':').append(r.role)
                .append(':').append(r.status).append(':').append(r.nick));
        return s.toString();
    }

    private Message relationship(Message q, int me) {
        int id = q.readInt();
        String proposed = q.readString();
        StubData.Event event = d.event(id);
        if (event == null) {
            return reply(q, 0, me).append("No event " + id).close();
        }
        String before = state(event);
        StubData.Relation relation = event.relations.computeIfAbsent(me, user -> new StubData.Relation());
        // the lifecycle automation of the client runs for roles 0 and 11 only
        relation.role = event.ownerUserId == me ? 11 : 0;
        if (relation.status == -1) {
            relation.status = 0;
        }
        if (relation.nick.isEmpty()) {
            StubData.User user = d.users.get(me);
            relation.nick = proposed != null && !proposed.isEmpty() ? proposed
                    : user != null ? nonNull(user.name) : "";
        }
        if (!before.equals(state(event))) {
            event.version++;
            pushEventChanged(event);
        }
        return reply(q).append(relation.role).append(relation.nick).close();
    }

    private Message participants(Message q) {
        StubData.Event event = d.event(q.readInt());
        Message reply = reply(q).append(event == null ? 0 : event.relations.size());
        if (event != null) {
            event.relations.forEach((user, r) -> reply.append(user).append(r.nick)
                    .append((byte) r.role).append((byte) r.status));
        }
        return reply.close();
    }

    private Message deleteEvent(Message q, int me) {
        int id = q.readInt();
        StubData.Event event = d.event(id);
        if (event == null) {
            return reply(q).append(id).append("").close(); // already gone
        }
        if (event.ownerUserId != me) {
            return reply(q).append(0).append("only its owner may delete an event").close();
        }
        for (java.util.Map.Entry<Integer, StubData.Relation> relation : event.relations.entrySet()) {
            if (relation.getKey() != me && relation.getValue().status >= 2) {
                return reply(q).append(0).append("participants have already started").close();
            }
        }
        event.deleted = true;
        setRouteOfEvent(event, 0);
        return reply(q).append(id).append(nonNull(event.name)).close();
    }

    private void pushEventChanged(StubData.Event event) {
        for (QuaneNoServerStub.Session session : sessions) {
            int user = session.userId;
            if (user != 0 && (user == event.ownerUserId || event.relations.containsKey(user))) {
                pushes.add(new Object[]{session, new Message(0, (short) 77, (short) 1, user, 0)
                        .append(event.id).append(event.version).close()});
            }
        }
    }

    /** 14 / 24 to the user's other open sockets: his other devices delete the track / route too. */
    private void pushToOtherSessions(QuaneNoServerStub.Session from, int me, int subject, int id) {
        for (QuaneNoServerStub.Session session : sessions) {
            if (me != 0 && session != from && session.userId == me) {
                pushes.add(new Object[]{session, new Message(0, (short) subject, (short) 1, me, 0).append(id).close()});
            }
        }
    }

    // ---- chat -------------------------------------------------------------------------------

    private Message putChat(Message q, int me) {
        StubData.ChatMessage message = new StubData.ChatMessage();
        message.eventId = q.readInt();
        message.type = q.readByte();
        message.marker = q.readShort();
        message.x = q.readDouble();
        message.y = q.readDouble();
        message.t = q.readLong();
        message.content = q.readString();
        message.userId = me;
        for (StubData.ChatMessage old : d.chat) {
            if (old.userId == me && old.eventId == message.eventId && old.t == message.t
                    && Objects.equals(old.content, message.content)) {
                return reply(q).append(-1).close(); // duplicate
            }
        }
        if (d.lastChatId + 1 >= CHAT_ID_LIMIT) {
            return reply(q).append(-3).close();
        }
        message.id = ++d.lastChatId;
        d.chat.add(message);
        return reply(q).append(message.id).close();
    }

    private Message chat(Message q) {
        int eventId = q.readInt(), lastId = q.readInt();
        List<StubData.ChatMessage> list = new ArrayList<>();
        for (StubData.ChatMessage message : d.chat) { // stored in ascending id order
            if (message.eventId == eventId && message.id > lastId) list.add(message);
        }
        Message reply = reply(q).append(list.size());
        for (StubData.ChatMessage m : list) {
            reply.append(m.id).append(m.userId).append(m.type).append(m.marker)
                    .append(m.x).append(m.y).append(m.t).append(m.content);
        }
        return reply.close();
    }

    private Message nicks(Message q) {
        int n = q.readInt();
        List<StubData.User> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            StubData.User user = d.users.get(q.readInt());
            if (user != null) list.add(user);
        }
        Message reply = reply(q).append(list.size());
        for (StubData.User user : list) {
            reply.append(user.id).append(nonNull(user.name));
        }
        return reply.close();
    }

    // ---- competitors ------------------------------------------------------------------------

    private Message competitors(Message q, int me) {
        int eventId = q.readInt();
        boolean displayOthers = q.readByte() == 1;
        List<StubCompetitors.Entry> list = StubCompetitors.compute(d, me, eventId, displayOthers, System.currentTimeMillis());
        Message reply = reply(q).append(list.size());
        for (StubCompetitors.Entry c : list) {
            reply.append(c.userId).append(c.nick).append(c.x).append(c.y)
                    .append((int) (c.t / 1000)).append((int) (c.duration / 1000))
                    .append(Float.floatToIntBits((float) c.distanceTrack)) // f32: McBuffer has no append(float)
                    .append(Float.floatToIntBits((float) c.distanceRoute))
                    .append((byte) c.role).append((short) c.rank).append((int) (c.gap / 1000))
                    .append(c.trackId).append(c.eventId);
        }
        return reply.close();
    }

    static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
