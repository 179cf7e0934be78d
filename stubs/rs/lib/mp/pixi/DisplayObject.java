// Engine stand-in: a node of the display tree.
package rs.lib.mp.pixi;

import geom.Vector2;
import hash.NameHash;

public class DisplayObject {
    protected Container parent;
    private String name;
    private float x, y, pivotY, rotation, scale = 1f, alpha = 1f;
    private boolean visible = true, disposed;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public long getNameHash() { return name == null ? 0 : NameHash.fromString(name); }
    public float getX() { return x; }
    public void setX(float x) { this.x = x; }
    public float getY() { return y; }
    public void setY(float y) { this.y = y; }
    public float getPivotY() { return pivotY; }
    public void setPivotY(float pivotY) { this.pivotY = pivotY; }
    public float getRotation() { return rotation; }
    public void setRotation(float rotation) { this.rotation = rotation; }
    public float getScale() { return scale; }
    public void setScale(float scale) { this.scale = scale; }
    public float getAlpha() { return alpha; }
    public void setAlpha(float alpha) { this.alpha = alpha; }
    public boolean isVisible() { return visible; }
    public boolean getVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isDisposed() { return disposed; }

    public void dispose() {
        if (parent != null) parent.removeChild(this);
        disposed = true;
    }

    public Container getParent() { return parent; }

    public Stage getStage() {
        DisplayObject d = this;
        while (d.parent != null) d = d.parent;
        return d instanceof Stage ? (Stage) d : null;
    }

    public Vector2 localToGlobal(Vector2 p) {
        Vector2 q = new Vector2(p.getX() * scale + x, (p.getY() - pivotY) * scale + y);
        return parent == null ? q : parent.localToGlobal(q);
    }

    public Vector2 globalToLocal(Vector2 p) { return globalToLocal(p, new Vector2()); }

    public Vector2 globalToLocal(Vector2 p, Vector2 out) {
        Vector2 q = parent == null ? p.copy() : parent.globalToLocal(p, out);
        out.setX((q.getX() - x) / scale);
        out.setY((q.getY() - y) / scale + pivotY);
        return out;
    }
}
