// Engine stand-in: a landscape actor holding a skeleton; it loads on its first tick and updates the skeleton every tick.
package yo.lib.mp.gl.landscape.parts.skeleton;

import java.util.ArrayList;
import java.util.List;
import geom.Vector2;
import landscape.LandscapeView;
import rs.core.Ticker;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.spine.SpineObject;
import yo.lib.mp.gl.landscape.actor.LandscapeActor;
import yo.lib.mp.gl.landscape.core.LandscapeContext;

public class SpineActor extends LandscapeActor {
    public interface ReadyCallback { void onReady(SpineActor actor); }

    private final List<ReadyCallback> waiting = new ArrayList<>();
    private final Ticker.Listener tick = this::onTick;
    private SpineObject spineObject;
    private String atlas, folder, file, defaultAnimation;
    private int variant;
    private boolean loaded;

    public SpineActor(LandscapeView view) {
        super(view, new DisplayObject());
        Ticker.main.add(tick);
    }

    public SpineActor(LandscapeView view, SpineObject spineObject) {
        this(view);
        hold(spineObject);
    }

    public SpineActor(LandscapeContext context) { this(context.getView()); }

    public SpineActor(rs.lib.mp.pixi.Stage stage) { this(stage.getLandscapeView()); }

    public void setAtlasName(String name) { atlas = name; }
    public void setAtlasFolder(String name) { atlas = name; }
    public void setSkeletonFolder(String dir) { folder = dir; }
    public void setSkeletonDir(String dir) { folder = dir; }
    public void setSkeletonFiles(String[] files) { file = files[0]; }
    public String getDefaultAnimation() { return defaultAnimation; }
    public void setDefaultAnimation(String name) { defaultAnimation = name; }
    public void setVariant(int variant) { this.variant = variant; }

    public SpineObject getSpineObject() {
        if (spineObject == null) {
            SpineObject so = new SpineObject(getName() != null ? getName() : file != null ? file.replace(".skel", "") : "skeleton");
            if (file != null) so.setSkeleton(folder == null ? file : folder + "/" + file);
            hold(so);
        }
        return spineObject;
    }

    private void hold(SpineObject so) {
        spineObject = so;
        so.getSkeleton().setDirection(getDirection());
        setContent(so);
    }

    public SpineObject getSpine() { return getSpineObject(); }

    @Override
    public void setDirection(int direction) {
        super.setDirection(direction);
        if (spineObject != null) spineObject.getSkeleton().setDirection(direction);
    }

    public Vector2 getSlotPosition(String slot) {
        Vector2 p = getSpineObject().getSlotPosition(slot);
        return new Vector2(getWorldX() + p.getX() * getScale(), getWorldY() + p.getY() * getScale());
    }

    public void whenLoaded(ReadyCallback cb) {
        if (loaded) cb.onReady(this);
        else waiting.add(cb);
    }

    public void onReady(ReadyCallback cb) { whenLoaded(cb); }
    public void runWhenReady(ReadyCallback cb) { whenLoaded(cb); }
    public void doWhenLoaded(ReadyCallback cb) { whenLoaded(cb); }
    public void load(ReadyCallback cb) { whenLoaded(cb); }

    private void onTick(float dt) {
        if (!loaded) {
            loaded = true;
            SpineObject so = getSpineObject();
            // An animation a script set before the load (its SpineObject reports loaded) is kept.
            if (defaultAnimation != null && so.getState().getCurrent(0) == null) so.setAnimation(0, defaultAnimation, true);
            for (ReadyCallback cb : new ArrayList<>(waiting)) if (!isDisposed()) cb.onReady(this);
            waiting.clear();
        }
        if (!isDisposed()) getSpineObject().update(dt);
    }

    @Override
    public void dispose() {
        Ticker.main.remove(tick);
        waiting.clear();
        super.dispose();
    }
}
