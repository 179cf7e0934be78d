// Engine stand-in: a skeleton instance of the skeleton-animation runtime.
package rs.lib.mp.spine;

import geom.Vector2;
import rs.lib.mp.pixi.DisplayObject;

public class SpineObject extends DisplayObject {
    private String skeletonFile;
    private final SpineAnimationState state = new SpineAnimationState(this);
    private SpineSkeleton skeleton = new SpineSkeleton();
    private float[] colorTransform = {1, 1, 1, 1, 0, 0, 0, 0};
    private float defaultMix;
    private boolean useCulling = true;
    private boolean paused;

    public SpineObject(String name) { setName(name); }

    /** Advances the animation state by dt seconds, unless its spine manager is paused. */
    public void update(float dt) { if (!isDisposed() && !paused) state.update(dt); }

    public boolean isPaused() { return paused; }
    public void setPaused(boolean paused) { this.paused = paused; }

    public SpineAnimationState getState() { return state; }
    public SpineSkeleton getSkeleton() { return skeleton; }

    public String getSkeletonFile() { return skeletonFile; }

    /**
     * The file is only stored, and no skeleton data is read from it. The new skeleton starts with
     * no bones or slots.
     */
    public void setSkeleton(String file) {
        skeletonFile = file;
        skeleton = new SpineSkeleton();
    }

    public SpineTrackEntry setAnimation(int track, String name, boolean loop) { return state.setAnimation(track, name, loop); }

    public SpineTrackEntry setAnimation(int track, String name, boolean loop, boolean queue) {
        return queue ? state.addAnimation(track, name, loop, 0) : state.setAnimation(track, name, loop);
    }

    public float getDefaultMix() { return defaultMix; }
    public void setDefaultMix(float mix) { defaultMix = mix; }
    public boolean getUseCulling() { return useCulling; }
    public void setUseCulling(boolean useCulling) { this.useCulling = useCulling; }
    public boolean isLoaded() { return !isDisposed(); }

    @Override
    public void dispose() {
        super.dispose();
        state.clear();
    }

    public float[] getColorTransform() { return colorTransform; }
    public void setColorTransform(float[] ct) { colorTransform = ct; }
    public float[] requestColorTransform() { return colorTransform; }
    /** Pushes the transform to the renderer, which is not rebuilt: nothing to do. */
    public void applyColorTransform() {}

    public void setSlotColorTransform(String slot, float[] ct) { setSlotColorTransform(slot, ct, false); }

    public void setSlotColorTransform(String slot, float[] ct, boolean combined) {
        SpineSkeleton.Slot s = skeleton.slot(slot);
        s.color = ct;
        s.combined = combined;
    }

    public void setAttachment(String slot, String attachment) { skeleton.slot(slot).attachment = attachment; }

    public void attachSkeletonToSlot(String slot, String bone, float scaleX, float scaleY, float angle, float startX, float startY,
                                     float x, float y, float depth, boolean handItem, SpineObject child) {
        SpineSkeleton.Slot s = skeleton.slot(slot);
        s.bone = bone;
        s.placement = new float[]{scaleX, scaleY, angle, startX, startY, x, y, depth};
        s.handItem = handItem;
        s.attached = child;
    }

    public void removeSkeletonFromSlot(String slot) { skeleton.slot(slot).attached = null; }

    public SpineObject getSkeletonInSlot(String slot) { return skeleton.slot(slot).attached; }

    public Vector2 getSlotPosition(String slot) { return skeleton.getBonePosition(skeleton.slot(slot).bone); }
}
