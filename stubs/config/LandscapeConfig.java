// Engine stand-in: the settings of a scene's landscape layer.
package config;

public class LandscapeConfig {
    private final String name;
    private float width, speed;
    private int layers, interval;

    public LandscapeConfig(String name) { this.name = name; }

    public String getName() { return name; }
    public float getWidth() { return width; }
    public void setWidth(float width) { this.width = width; }
    public int getLayers() { return layers; }
    public void setLayers(int layers) { this.layers = layers; }
    public int getInterval() { return interval; }
    public void setInterval(int interval) { this.interval = interval; }
    public float getSpeed() { return speed; }
    public void setSpeed(float speed) { this.speed = speed; }
}
