// Engine stand-in: an actor that lives in a landscape view, showing a content display object.
package yo.lib.mp.gl.landscape.actor;

import landscape.LandscapeView;
import rs.lib.mp.gl.actor.Actor;
import rs.lib.mp.pixi.DisplayObject;

public class LandscapeActor extends Actor {
    private final LandscapeView landscapeView;

    public LandscapeActor(LandscapeView view, DisplayObject content) {
        landscapeView = view;
        setContent(content);
    }

    public LandscapeView getLandscapeView() { return landscapeView; }
}
