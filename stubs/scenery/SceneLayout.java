// Engine stand-in: a scene's layout, its rooms by name, links and hidden rooms.
package scenery;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import rooms.Room;

public class SceneLayout {
    private final SceneBase scene;
    private final Map<String, Room> rooms = new LinkedHashMap<>();

    SceneLayout(SceneBase scene) { this.scene = scene; }

    public Collection<Room> getRooms() { return rooms.values(); }

    /** Registers a new room and tells the scene of it. */
    public void add(Room room) {
        rooms.put(room.getName(), room);
        scene.onRoomCreated(room);
    }

    public Room findRoom(String name) {
        Room room = rooms.get(name);
        return room != null ? room : new Room(scene, name);
    }

    public void link(Room room, String target) { room.getLinks().add(target); }

    public void hide(String name) { findRoom(name).setHidden(true); }
}
