// Engine stand-in: a door of a room, with its open/close animations, place, layer and settings.
package scenery;

import geom.Vector2;
import rooms.Room;

public class DoorActor {
    public static class Settings {
        private float speed;
        private int variant;
        public float getSpeed() { return speed; }
        public void setSpeed(float speed) { this.speed = speed; }
        public int getVariant() { return variant; }
        public void setVariant(int variant) { this.variant = variant; }
    }

    private final Room room;
    private final String name;
    private final Settings settings = new Settings();
    private final Vector2 position = new Vector2();
    private String openAnimation, closeAnimation;
    private int layer;
    private boolean open;

    public DoorActor(Room room, String name) {
        this.room = room;
        this.name = name;
    }

    public Room getRoom() { return room; }
    public String getName() { return name; }
    public Settings settings() { return settings; }
    public Vector2 getPosition() { return position; }
    public void setPosition(Vector2 p) { position.setX(p.getX()); position.setY(p.getY()); }
    public String getOpenAnimation() { return openAnimation; }
    public void setOpenAnimation(String name) { openAnimation = name; }
    public String getCloseAnimation() { return closeAnimation; }
    public void setCloseAnimation(String name) { closeAnimation = name; }
    public int getLayer() { return layer; }
    public void setLayer(int layer) { this.layer = layer; }
    public boolean isOpen() { return open; }

    public void open() { play(true); }
    public void close() { play(false); }

    private void play(boolean open) {
        this.open = open;
        System.out.println("[door] " + name + " " + (open ? openAnimation : closeAnimation));
    }
}
