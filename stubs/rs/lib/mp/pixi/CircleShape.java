// Engine stand-in: a filled circle, pivoted at its centre.
package rs.lib.mp.pixi;

public class CircleShape extends DisplayObject {
    private int color;

    public void setColor(int color) { this.color = color; }

    /**
     * Only the pivot is set here: the radius is not kept and nothing is drawn.
     */
    public void setRadius(float radius) { setPivotY(radius); }
}
