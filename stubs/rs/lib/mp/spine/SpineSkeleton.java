// Engine stand-in: the skeleton (skin, bones, slots) of a skeleton instance.
package rs.lib.mp.spine;

import geom.Vector2;
import java.util.HashMap;
import java.util.Map;

public class SpineSkeleton {
    private final Map<String, Bone> bones = new HashMap<>();
    private final Map<String, Slot> slots = new HashMap<>();
    private String skin = "default";
    private int direction = 2;

    public String getSkin() { return skin; }
    public void setSkin(String skin) { this.skin = skin; }
    public int getDirection() { return direction; }
    public void setDirection(int direction) { this.direction = direction; }

    public void setToSetupPose() {
        for (Slot s : slots.values()) {
            s.attachment = null;
            s.color = null;
        }
    }

    /**
     * An unknown name makes a new bone at (0, 0) here, whereas Spine's Skeleton.findBone gives
     * null. Bones never move, so every bone and slot position stays (0, 0).
     */
    public Bone findBone(String name) { return bones.computeIfAbsent(name, k -> new Bone()); }
    public Vector2 getBonePosition(String name) { return findBone(name).getWorldPosition(); }

    Slot slot(String name) { return slots.computeIfAbsent(name, Slot::new); }

    public static class Bone {
        float x, y;

        public Vector2 getWorldPosition() { return new Vector2(x, y); }
    }

    static class Slot {
        String bone, attachment;
        float[] color, placement;
        boolean combined, handItem;
        SpineObject attached;

        Slot(String name) { bone = name; }
    }
}
