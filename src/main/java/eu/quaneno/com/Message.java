/*
 * Builds outgoing network messages and reads received ones on top of the McBuffer byte buffer. A
 * new message starts with a 20-byte header holding a client-side sequence id, the client id,
 * subject, subject version, user id and ticket. The header getters read it back at fixed offsets.
 * close() finishes the buffer and stores a hash of the bytes inside the header. Static helpers
 * pack bearing, speed and accuracy floats into small integer fields and unpack them.
 */
package eu.quaneno.com;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class Message extends McBuffer<Message> {
    /**
     * Indexed by subject code, so subject 3 maps to "requestAppVersion"; the trailing empty
     * strings and the final null fall back to the numeric form.
     */
    public static String[] subjectFriendlyNames = {
            "Error",
            "notImplemented",
            "Dummy",
            "requestAppVersion",
            "takeAppVersion",
            "requestTrackPoints",
            "takeTrackPoints",
            "requestRoutePoints",
            "takeRoutePoints",
            "registerTrack",
            "takeTrackServerId",
            "newTrackPoints",
            "takeTrackSizeOnServer",
            "deleteTrack",
            "trackDeleted",
            "putUsage",
            "confirmUsage",
            "updateTrack",
            "confirmTrackUpdated",
            "registerRoute",
            "takeRouteServerId",
            "updateRoute",
            "confirmRouteUpdated",
            "deleteRoute",
            "routeDeleted",
            "requestTracks",
            "takeTracks",
            "newRoutePoints",
            "takeRouteSizeOnServer",
            "requestRoutes",
            "takeRoutes",
            "requestEvents",
            "takeEvents",
            "updateEvent",
            "confirmEventUpdated",
            "getCompetitors",
            "takeCompetitors",
            "getTime",
            "takeTime",
            "registerUser",
            "userRegistered",
            "requestAuthToken",
            "takeAuthToken",
            "updateUserPass",
            "confirmUserPassUpdated",
            "updateUser",
            "confirmUserUpdated",
            "resetPassword",
            "passwordReset",
            "registerEvent",
            "takeEventServerId",
            "getEventRelationship",
            "takeEventRelationship",
            "getParticipants",
            "takeParticipants",
            "deleteEvent",
            "eventDeleted",
            "putMessage",
            "takeMessageId",
            "getMessages",
            "takeMessages",
            "getWatchers",
            "takeWatchers",
            "getTracksUpdate",
            "takeTracksUpdate",
            "getFullTrack",
            "takeFullTrack",
            "getNicks",
            "takeNicks",
            "getEventInfo",
            "takeEventInfo",
            "serialUpdate",
            "serialResponse",
            "clientBurstUpdate",
            "serverBurstUpdate",
            "identify",
            "identified",
            "queryState",
            "state",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            null
    };
    /** Generator of the sequence numbers (client-side) */
    private static final AtomicInteger idGenerator = new AtomicInteger();
    private int transferTries = 0;

    private final int id; // unique

    public Message(int clientId, short subject, short subjectVersion, int userId, int ticket) {
        super();
        // incrementAndGet is atomic, so messages built on different threads get distinct ids,
        // starting at 1.
        id = idGenerator.incrementAndGet();
        // Appended in this order, the header lands at: id 0-3, clientId 4-7, subject 8-9, version
        // 10-11, userId 12-15, ticket 16-19, matching the getters' offsets.
        append(id);
        append(clientId);
        append(subject);
        append(subjectVersion);
        append(userId);
        append(ticket);
    }

    public static float decodeAccuracy(byte accuracy) {
        return accuracy;
    }

    /**
     * Bearing travels in tenths of a degree: a stored 902 decodes to 90.2.
     */
    public static float decodeBearing(short bearing) {
        return bearing / 10.0F;
    }

    /**
     * Speed travels in hundredths, so 3.5 is stored as 350.
     */
    public static float decodeSpeed(short speed) {
        return speed / 100.0F;
    }

    /**
     * The float is truncated to an int and only its low 8 bits are kept: 5.9 becomes 5, and 200.0
     * becomes -56.
     */
    public static byte encodeAccuracy(float accuracy) {
        return (byte) accuracy;
    }

    /**
     * The cast truncates toward zero: 90.25 becomes 902.5, then 902, so the last hundredth is
     * lost.
     */
    public static short encodeBearing(float bearing) {
        return (short) (bearing * 10.0F);
    }

    /**
     * Only speeds between -327.68 and 327.67 fit the short. Larger values wrap around after the
     * conversion to int.
     */
    public static short encodeSpeed(float speed) {
        return (short) (speed * 100.0F);
    }

    /**
     * Arrays.hashCode runs over the whole bytes array and its 4-byte result overwrites offsets 4
     * to 7, the slot the constructor filled with clientId.
     */
    private void writeHash () {
        System.arraycopy(intToBytes(Arrays.hashCode(bytes)), 0, bytes, 4, 4);
    }

    @Override
    public Message close() {
        super.close();
        // Places the cursor at the end of the 20-byte header, as the reply constructor does,
        // before the hash is stored.
        cursor = 20;
        writeHash ();
        return this;
    }

    public int getId() {
        return this.id;
    }

    public short getSubject() {
        // Reads at a fixed offset whatever the cursor is; with status 1 it calls
        // throwExceptionNotReadable, and 0 is returned only if that call returns.
        if (this.status != 1) {
            return readShort(this.bytes, 8);
        }
        throwExceptionNotReadable();
        return 0;
    }

    /** Should deliver the name without the ID noted but fall back to ID if no translation */
    public String getSubjectFriendlyName() {
        String name;
        try {
            // A negative or too large subject is caught below, so subject 500 gives
            // "unknown(500)".
            name = subjectFriendlyNames[getSubject ()];
            if (name != null && !"".equals (name)) return name;
        }
        catch (ArrayIndexOutOfBoundsException ignored) {}
        return "unknown(" + getSubject() + ")";
    }

    public int getTicket() {
        if (this.status != 1) {
            return readInt(this.bytes, 16);
        }
        throwExceptionNotReadable();
        return 0;
    }

    public int getUserId() {
        if (this.status != 1) {
            return readInt(this.bytes, 12);
        }
        throwExceptionNotReadable();
        return 0;
    }

    public short getVersion() {
        if (this.status != 1) {
            return readShort(this.bytes, 10);
        }
        throwExceptionNotReadable();
        return 0;
    }

    public boolean isShippable() {
        return this.status == 2;
    }

    public Message(int clientId, short subject, short subjectVersion, int userId) {
        this(clientId, subject, subjectVersion, userId, 0);
    }

    public Message(byte[] reply) {
        super(reply);
        // The id comes from the reply's first int rather than from the generator; the cursor then
        // skips the header so later reads start at the payload.
        id = readInt();
        cursor = 20;
    }
}
