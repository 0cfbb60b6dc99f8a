package eu.quaneno.model;

/**
 * A data holder for one competitor's position, progress, rank and gap. Its single piece of logic
 * is the choice of distance in getDistance.
 */
public class Competitor {
    private double distanceRoute;
    private double distanceTrack;
    private long duration;
    private long gap;
    private double x;
    private double y;
    private int eventId;
    private int id;
    private int trackId;
    private int rank;
    private int role;
    private long t;
    private String nick;

    /**
     * All fields are set only here, and the class has no setters.
     */
    public Competitor(int id, String nick, double x, double y, long t, long duration, double distanceTrack, double distanceRoute, int role, int rank, long gap, int trackId, int eventId) {
        this.id = id;
        this.nick = nick;
        this.x = x;
        this.y = y;
        this.t = t;
        this.duration = duration;
        this.distanceTrack = distanceTrack;
        this.distanceRoute = distanceRoute;
        this.role = role;
        this.rank = rank;
        this.gap = gap;
        this.trackId = trackId;
        this.eventId = eventId;
    }

    public double getDistance() {
        // A positive eventId selects the distance along the event route. Otherwise, including 0 or
        // negative ids, the tracked distance is returned.
        return (eventId > 0) ? distanceRoute : distanceTrack;
    }

    public long getDuration() {
        return duration;
    }

    public int getEventId() {
        return eventId;
    }

    public long getGap() {
        return gap;
    }

    public int getId() {
        return id;
    }

    public String getNick() {
        return nick;
    }

    public int getRank() {
        return rank;
    }

    public int getRole() {
        return role;
    }

    public long getT() {
        return t;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
