/*
 * Holds one user's id, nick, role and status within an event; Event.canBeDeleted reads the id and
 * status to decide whether the event can be deleted.
 */
package eu.quaneno.model;

public class Participant {
    private int userId;
    private String userNick;
    private int userRole;
    private int userStatus;

    public Participant(int userId, String userNick, int userRole, int userStatus) {
        this.userId = userId;
        this.userNick = userNick;
        this.userRole = userRole;
        this.userStatus = userStatus;
    }

    public int getUserId() {
        return userId;
    }

    public int getUserStatus() {
        return userStatus;
    }
}
