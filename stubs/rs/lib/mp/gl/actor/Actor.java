// Engine stand-in: an actor of the landscape's display tree.
package rs.lib.mp.gl.actor;

public class Actor {
    public Actor() {}
}
