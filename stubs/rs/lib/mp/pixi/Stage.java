// Engine stand-in: the root of the display tree, the screen.
package rs.lib.mp.pixi;

public class Stage extends Container {
    private final float width;

    public Stage(float width) { this.width = width; }

    public float getWidth() { return width; }

    /** Maps ground coordinates to world ones; the stand-in's ground is flat, so they are equal. */
    public static class Projector {
        public float projectZ(float z) { return z; }
        public float projectX(float x, float z) { return x; }
    }

    private final Projector projector = new Projector();

    public Projector getProjector() { return projector; }
}
