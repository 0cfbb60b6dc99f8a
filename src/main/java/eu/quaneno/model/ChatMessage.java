/*
 * An immutable chat message record, apart from its event id and message id. ChatRoom sets these
 * when the message enters a room, and storeToDb saves the record through the database adapter.
 */
package eu.quaneno.model;

public class ChatMessage {

    private final short markerRemoteId;
    private int eventRemoteId;
    private int messageRemoteId;
    private final String content;
    private final double x;
    private final double y;
    private final long t;
    private final int userId;
    private final byte type;

    /**
     * The isRead argument is not stored.
     */
    public ChatMessage(boolean isRead, int eventRemoteId, int messageRemoteId, int userId, byte type, short markerRemoteId, double x, double y, long t, String content) {
        this.eventRemoteId = eventRemoteId;
        this.messageRemoteId = messageRemoteId;
        this.userId = userId;
        this.markerRemoteId = markerRemoteId;
        this.x = x;
        this.y = y;
        this.t = t;
        this.type = type;
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public int getEventRemoteId() {
        return eventRemoteId;
    }

    public short getMarkerRemoteId() {
        return markerRemoteId;
    }

    /**
     * Returns messageRemoteId, which is -1 for a message created locally until ChatRoom assigns it
     * a private id.
     */
    public int getMessageId() {
        return messageRemoteId;
    }

    public long getT() {
        return t;
    }

    public byte getType() {
        return type;
    }

    public int getUserId() {
        return userId;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public void setEventRemoteId(int currentEventRemoteId) {
        this.eventRemoteId = currentEventRemoteId;
    }

    public void setMessageId(int id) {
        this.messageRemoteId = id;
    }

    public void storeToDb() {
        // Insert-or-update, so calling it again for the same message goes through the same adapter
        // call.
        DataSetDbAdapter.getInstance().insertOrUpdateChatMessage(this);
    }
}
