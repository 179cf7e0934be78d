// Engine stand-in: keeps a container's actors in depth order (far first), now and as they move.
package rs.lib.mp.gl.actor;

import java.util.Comparator;
import rs.lib.mp.pixi.Container;

public class ActorHelper {
    public static void prepare(Container container) {
        for (Object c : container.getChildren()) if (c instanceof Actor a) a.setZOrderUpdateEnabled(true);
        sort(container);
    }

    static void sort(Container container) {
        container.getChildren().sort(Comparator.comparingDouble(c -> c instanceof Actor a ? -a.depth() : Float.NEGATIVE_INFINITY));
    }
}
