// Engine stand-in: a display node with children.
package rs.lib.mp.pixi;

import java.util.ArrayList;
import java.util.List;

public class Container extends DisplayObject {
    private final List<DisplayObject> children = new ArrayList<>();

    public List<DisplayObject> getChildren() { return children; }

    public void addChild(DisplayObject child) {
        if (child.parent != null) child.parent.removeChild(child);
        children.add(child);
        child.parent = this;
    }

    public void removeChild(DisplayObject child) {
        if (children.remove(child)) child.parent = null;
    }

    public DisplayObject getChildByName(String name) {
        for (DisplayObject c : children) if (name.equals(c.getName())) return c;
        return null;
    }

    public DisplayObject getChildByNameOrNullRecursive(String name) {
        DisplayObject found = getChildByName(name);
        for (int i = 0; found == null && i < children.size(); i++)
            if (children.get(i) instanceof Container c) found = c.getChildByNameOrNullRecursive(name);
        return found;
    }

    public void disposeChildren() {
        for (DisplayObject c : new ArrayList<>(children)) c.dispose();
    }

    @Override
    public void dispose() {
        disposeChildren();
        super.dispose();
    }
}
