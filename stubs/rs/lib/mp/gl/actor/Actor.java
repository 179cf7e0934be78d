// Engine stand-in: an actor of the landscape's display tree, placed in the world and seen in perspective.
package rs.lib.mp.gl.actor;

import geom.Transform;
import geom.Vector2;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.DisplayObject;
import script.ScriptBase;

public class Actor extends Container {
    private static final float FOCAL = 1000f;
    private float worldX, worldY, worldZ, pseudoZ = Float.NaN;
    private int direction = 2;
    private boolean zOrderUpdateEnabled;
    private DisplayObject content;
    private ScriptBase script;

    public Actor() {}

    private float perspective() { return FOCAL / (FOCAL + worldZ); }

    private void project() {
        setX(worldX * perspective());
        setY(-worldY * perspective());
        if (zOrderUpdateEnabled && parent != null) ActorHelper.sort(parent);
    }

    float depth() { return Float.isNaN(pseudoZ) ? worldZ : pseudoZ; }

    public float getWorldX() { return worldX; }
    public void setWorldX(float v) { worldX = v; project(); }
    public float getWorldY() { return worldY; }
    public void setWorldY(float v) { worldY = v; project(); }
    public float getWorldZ() { return worldZ; }
    public void setWorldZ(float v) { worldZ = v; project(); }
    public float getPseudoZ() { return pseudoZ; }
    public void setPseudoZ(float v) { pseudoZ = v; project(); }
    public float getScreenX() { return getX(); }
    public void setScreenX(float v) { setWorldX(v / perspective()); }
    public float getDistanceMeters() { return (FOCAL + worldZ) / 100f; }

    public Transform getWorldPosition() { return new Transform(worldX, worldY, worldZ); }
    public void setWorldPosition(Transform t) { worldX = t.getX(); worldY = t.getY(); setWorldZ(t.getZ()); }
    public Vector2 getWorldPositionXZ() { return new Vector2(worldX, worldZ); }
    public void setWorldPositionXZ(Vector2 v) { worldX = v.getX(); setWorldZ(v.getY()); }
    public Vector2 getWorldPositionXY() { return new Vector2(worldX, worldY); }
    public void setWorldPositionXY(Vector2 v) { worldX = v.getX(); setWorldY(v.getY()); }

    public int getDirection() { return direction; }
    public void setDirection(int direction) { this.direction = direction; }
    public void setZOrderUpdateEnabled(boolean enabled) { zOrderUpdateEnabled = enabled; }

    public DisplayObject getContent() { return content; }

    public void setContent(DisplayObject c) {
        if (content != null) removeChild(content);
        content = c;
        if (c != null) addChild(c);
    }

    @Override
    public void removeChild(DisplayObject child) {
        if (child == content) content = null;
        super.removeChild(child);
    }

    public ScriptBase getScript() { return script; }

    public void runScript(ScriptBase s) {
        if (script != null && script.isRunning()) script.cancel();
        script = s;
        s.start();
    }

    @Override
    public void dispose() {
        if (script != null && script.isRunning()) script.cancel();
        super.dispose();
    }
}
