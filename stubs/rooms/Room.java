// Engine stand-in: a room of a scene layout, with its visual, actions, links and doors.
package rooms;

import java.util.ArrayList;
import java.util.List;
import rs.core.Ticker;
import scenery.DoorActor;
import scenery.SceneBase;

public class Room {
    public static class Visual {
        private boolean visible = true;
        private float offsetX, offsetY, from = 1f, target = 1f;
        private long fadeStart;
        private int fadeMs;

        /** Fades alpha to the given value over ms of ticker time. */
        public void fade(float alpha, int ms) {
            from = getAlpha();
            target = alpha;
            fadeStart = Ticker.main.getTime();
            fadeMs = ms;
        }

        public float getAlpha() {
            if (fadeMs <= 0) return target;
            float k = Math.min(1f, (Ticker.main.getTime() - fadeStart) / (float) fadeMs);
            return from + (target - from) * k;
        }

        public float getFadeTarget() { return target; }
        public int getFadeMs() { return fadeMs; }
        public boolean getVisible() { return visible; }
        public void setVisible(boolean visible) { this.visible = visible; }
        public float getOffsetX() { return offsetX; }
        public void setOffsetX(float x) { offsetX = x; }
        public float getOffsetY() { return offsetY; }
        public void setOffsetY(float y) { offsetY = y; }
    }

    private final SceneBase scene;
    private final String name;
    private final Visual visual = new Visual();
    private final List<RoomAction> actions = new ArrayList<>();
    private final List<String> links = new ArrayList<>();
    private final List<DoorActor> doors = new ArrayList<>();
    private boolean hidden;

    public Room(SceneBase scene, String name) {
        this.scene = scene;
        this.name = name;
        scene.director().getLayout().add(this);
    }

    public Room(SceneBase scene, int number) { this(scene, String.valueOf(number)); }

    public SceneBase getScene() { return scene; }
    public String getName() { return name; }
    public Visual getVisual() { return visual; }
    public List<RoomAction> getActions() { return actions; }
    public List<String> getLinks() { return links; }
    public List<DoorActor> getDoors() { return doors; }

    public boolean isHidden() { return hidden; }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        if (hidden) visual.setVisible(false);
    }

    public void add(RoomAction action) { actions.add(action); }
    public void add(DoorActor door) { doors.add(door); }
}
