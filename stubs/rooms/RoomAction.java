// Engine stand-in: an action of a room that leads to another room by name.
package rooms;

public class RoomAction {
    private final Room room;
    private final String target;

    public RoomAction(Room room, String target) {
        this.room = room;
        this.target = target;
    }

    public Room getRoom() { return room; }
    public String getTarget() { return target; }

    /** Runs the action: the room it leads to, found (or made) in the layout. */
    public Room run() { return room.getScene().director().getLayout().findRoom(target); }
}
