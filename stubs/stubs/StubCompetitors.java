/*
 * The competitors (subject 35/36) of the QuaneNo server stand-in (QuaneNoServerStub), computed from
 * the participants' tracks: last fix, duration, track distance, progress along the event's route,
 * rank and gap to the leader. A stand-in for the app's server, written from the client's code
 * (../shared/protocol.md §6.6, §7.2); distances use the app's own Point/TrackPoint/RoutePoint maths.
 */
package stubs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import eu.quaneno.model.Point;
import eu.quaneno.model.RoutePoint;
import eu.quaneno.model.TrackPoint;

class StubCompetitors {
    /** Without an event: users seen within this time. */
    private static final long RECENT_MS = 2 * 3600 * 1000L;
    /** A fix counts as on the route within this distance (m), plus its speed as in Route. */
    private static final double ROUTE_TOLERANCE = 25;
    /** How much further (m) than the distance moved the route is searched ahead of the last match. */
    private static final double ROUTE_LOOKAHEAD = 100;

    static class Entry {
        int userId, role = -1, rank, trackId, eventId;
        String nick;
        double x, y, distanceTrack, distanceRoute;
        /** ms: last fix, from first to last fix, behind the leader */
        long t, duration, gap;
        /** Route distance reached (m) and when (ms since the first fix), in order. */
        final List<double[]> progress = new ArrayList<>();
        long reachedAfter;
    }

    static List<Entry> compute(StubData d, int me, int eventId, boolean displayOthers, long now) {
        List<Entry> list = new ArrayList<>();
        if (eventId > 0) {
            StubData.Event event = d.event(eventId);
            if (event == null) {
                return list;
            }
            StubData.Route route = d.route(event.routeId);
            List<RoutePoint> routePoints = route == null ? new ArrayList<>() : StubProtocol.appPoints(route);
            for (StubData.Track track : latestTracks(d, eventId).values()) {
                Entry entry = entry(d, track);
                entry.eventId = eventId;
                StubData.Relation relation = event.relations.get(track.ownerUserId);
                entry.role = relation == null ? 0 : relation.role;
                if (relation != null && !relation.nick.isEmpty()) {
                    entry.nick = relation.nick;
                }
                progress(entry, StubProtocol.appPoints(track), routePoints);
                list.add(entry);
            }
            rank(list);
        } else {
            for (StubData.Track track : latestTracks(d, -1).values()) {
                StubData.TrackPt last = track.points.get(track.points.size() - 1);
                if (last.t >= now - RECENT_MS && (displayOthers || track.ownerUserId == me)) {
                    list.add(entry(d, track));
                }
            }
        }
        return list;
    }

    /** Per user (not anonymous), the newest track with points, of the event (-1: any track). */
    private static Map<Integer, StubData.Track> latestTracks(StubData d, int eventId) {
        Map<Integer, StubData.Track> latest = new LinkedHashMap<>();
        for (StubData.Track track : d.tracks.values()) {
            if (!track.deleted && track.ownerUserId != 0 && !track.points.isEmpty()
                    && (eventId < 0 || track.eventId == eventId)) {
                StubData.Track other = latest.get(track.ownerUserId);
                if (other == null || track.points.get(track.points.size() - 1).t > other.points.get(other.points.size() - 1).t) {
                    latest.put(track.ownerUserId, track);
                }
            }
        }
        return latest;
    }

    private static Entry entry(StubData d, StubData.Track track) {
        List<TrackPoint> points = StubProtocol.appPoints(track);
        TrackPoint first = points.get(0), last = points.get(points.size() - 1);
        Entry entry = new Entry();
        entry.userId = track.ownerUserId;
        StubData.User user = d.users.get(track.ownerUserId);
        entry.nick = user == null ? "" : StubProtocol.nonNull(user.name);
        entry.x = last.getX();
        entry.y = last.getY();
        entry.t = last.getT();
        entry.duration = last.getT() - first.getT();
        entry.distanceTrack = last.getDistanceTrack();
        entry.trackId = track.id;
        return entry;
    }

    /**
     * Follows the track along the route, never backwards: each fix is matched to the nearest route
     * point a little ahead of the last one reached, if close enough.
     */
    private static void progress(Entry entry, List<TrackPoint> track, List<RoutePoint> route) {
        if (route.isEmpty()) {
            return;
        }
        long start = track.get(0).getT();
        int reached = -1;
        double trackAtMatch = 0;
        for (TrackPoint tp : track) {
            int from = Math.max(reached, 0);
            double reach = route.get(from).getDistance() + tp.getDistanceTrack() - trackAtMatch + ROUTE_LOOKAHEAD;
            int best = -1;
            double bestDistance = Double.MAX_VALUE;
            for (int j = from; j < route.size() && route.get(j).getDistance() <= reach; j++) {
                double distance = Point.distanceMeters(tp, route.get(j));
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = j;
                }
            }
            if (best > reached && bestDistance <= ROUTE_TOLERANCE + tp.getSpeed()) {
                reached = best;
                trackAtMatch = tp.getDistanceTrack();
                entry.progress.add(new double[]{route.get(best).getDistance(), tp.getT() - start});
            }
        }
        if (reached >= 0) {
            double[] lastMatch = entry.progress.get(entry.progress.size() - 1);
            entry.distanceRoute = lastMatch[0];
            entry.reachedAfter = (long) lastMatch[1];
        }
    }

    /**
     * Participants by route distance (tie: who got there sooner); spectators (roles 1, 12) keep rank
     * 0. Gap = own time to reach the own distance minus the leader's time to reach it.
     */
    private static void rank(List<Entry> list) {
        List<Entry> ranked = new ArrayList<>();
        for (Entry entry : list) {
            if (entry.role != 1 && entry.role != 12) ranked.add(entry);
        }
        ranked.sort(Comparator.comparingDouble((Entry e) -> -e.distanceRoute).thenComparingLong(e -> e.reachedAfter));
        for (int i = 0; i < ranked.size(); i++) {
            Entry entry = ranked.get(i);
            entry.rank = i + 1;
            if (i > 0 && entry.distanceRoute > 0) {
                for (double[] p : ranked.get(0).progress) {
                    if (p[0] >= entry.distanceRoute) {
                        entry.gap = entry.reachedAfter - (long) p[1];
                        break;
                    }
                }
            }
        }
    }
}
