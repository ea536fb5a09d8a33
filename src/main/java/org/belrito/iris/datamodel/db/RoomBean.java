/*
 * An immutable room record of id, type and bridge number, as MessageStore reads it from the rooms
 * table.
 */
package org.belrito.iris.datamodel.db;

/**
 * A stored room of a contact: a chat room or, with TYPE_BRIDGE, the contact's conference bridge.
 */
public class RoomBean {

    /** Type of the conference bridge room. */
    public static final int TYPE_BRIDGE = 3;

    private String roomId;
    /**
     * Boxed, but set only from the int constructor argument, so getType never returns null.
     */
    private Integer type;
    private String bridge;

    public RoomBean(String roomId, int type, String bridge) {
        this.roomId = roomId;
        this.type = type;
        this.bridge = bridge;
    }

    public String getRoomId() {
        return roomId;
    }

    public Integer getType() {
        return type;
    }

    /** The bridge's dial-in number of a bridge room, null for other rooms. */
    public String getBridge() {
        return bridge;
    }
}
