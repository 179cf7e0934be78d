// Engine stand-in: the view of a landscape: its display root, context, sky and spawn settings.
package landscape;

import rs.core.event.DeltaEvent;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.Stage;
import yo.lib.mp.gl.landscape.core.LandscapeContext;
import yo.lib.mp.gl.landscape.core.OnChange;

public class LandscapeView extends Container {
    public static class SpawnSettings { public long delay; }
    public static class Sky { public final OnChange<DeltaEvent> onChange = new OnChange<>(); }

    private final Object landscape;
    private final LandscapeContext context = new LandscapeContext(this);
    private final SpawnSettings spawnSettings = new SpawnSettings();
    private final Sky sky = new Sky();
    private final LandscapeInfo info = new LandscapeInfo();

    public LandscapeView(Object landscape) { this.landscape = landscape; }

    public Object landscape() { return landscape; }
    public LandscapeContext landscapeContext() { return context; }
    public LandscapeContext getContext() { return context; }
    public SpawnSettings getSpawnSettings() { return spawnSettings; }
    public Sky getSky() { return sky; }
    public LandscapeInfo getInfo() { return info; }
    public Stage getViewport() { return getStage(); }

    public void applyLight(float[] c, float distanceMeters, String kind) { context.apply(c, distanceMeters, kind); }
}
