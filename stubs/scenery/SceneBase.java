// Engine stand-in: a scene loaded by path, with its layers, layout (rooms), stage and weather.
package scenery;

import config.LandscapeConfig;
import java.util.ArrayList;
import java.util.List;
import rooms.Room;

public class SceneBase {
    public static class Director {
        private final SceneLayout layout;
        Director(SceneBase scene) { layout = new SceneLayout(scene); }
        public SceneLayout getLayout() { return layout; }
    }

    public static class Weather {
        private boolean raining;
        public boolean isRaining() { return raining; }
        public void setRaining(boolean raining) { this.raining = raining; }
    }

    public static class Stage {
        private final Weather weather = new Weather();
        public Weather weather() { return weather; }
    }

    private final String path;
    private final float scale;
    private final List<LandscapeConfig> layers = new ArrayList<>();
    private final Director director = new Director(this);
    private final Stage stage = new Stage();
    private boolean started;

    public SceneBase(String path, float scale) {
        this.path = path;
        this.scale = scale;
    }

    public String getPath() { return path; }
    public float scaleFactor() { return scale; }
    public Director director() { return director; }
    public Stage stage() { return stage; }
    public List<LandscapeConfig> getLayers() { return layers; }
    public boolean isStarted() { return started; }

    public void addLayer(LandscapeConfig config) { layers.add(config); }

    /** Runs the build hook once, as the engine does when the scene is attached. */
    public void start() {
        if (started) return;
        started = true;
        onInit();
    }

    public void onInit() {}

    public void onRoomCreated(Room room) {}
}
