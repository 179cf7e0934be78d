// Engine stand-in: a skeleton instance of the skeleton-animation runtime.
package rs.lib.mp.spine;

public class SpineObject {
    public SpineObject(String name) {}

    /** Advances the animation state by dt seconds. */
    public void update(float dt) {}
}
