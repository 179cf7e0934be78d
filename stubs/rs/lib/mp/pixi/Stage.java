// Engine stand-in: the root of the display tree, the screen.
package rs.lib.mp.pixi;

public class Stage extends Container {
    private final float width;

    public Stage(float width) { this.width = width; }

    public float getWidth() { return width; }
}
