// Engine stand-in: the root of the display tree, the screen.
package rs.lib.mp.pixi;

public class Stage extends Container {
    private final float width;

    public Stage(float width) { this.width = width; }

    public float getWidth() { return width; }
    public Stage getRenderer() { return this; }

    /** The landscape view the stage shows (the first in the tree), and its context. */
    public landscape.LandscapeView getLandscapeView() {
        for (DisplayObject c : getChildren()) if (c instanceof landscape.LandscapeView v) return v;
        return null;
    }

    public yo.lib.mp.gl.landscape.core.LandscapeContext getContext() { return getLandscapeView().getContext(); }

    /** Maps ground coordinates to world ones; the stand-in's ground is flat, so they are equal. */
    public static class Projector {
        public float projectZ(float z) { return z; }
        public float projectX(float x, float z) { return x; }
    }

    private final Projector projector = new Projector();

    /** The screen's size as the stage's owners report it: its full width in pixels. */
    public static class Rect {
        private final float width;
        Rect(float width) { this.width = width; }
        public float fullXDpi() { return width; }
        public float width() { return width; }
    }

    public static class Size {
        public final Rect rect;
        Size(Rect rect) { this.rect = rect; }
    }

    public static class Game {
        public final Rect screen;
        Game(Rect screen) { this.screen = screen; }
    }

    public Size crossSize() { return new Size(new Rect(width)); }
    public Game game() { return new Game(new Rect(width)); }

    public Projector getProjector() { return projector; }
}
