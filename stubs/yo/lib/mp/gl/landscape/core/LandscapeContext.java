// Engine stand-in: the state a landscape view shows: season, wind, weather, time and light.
package yo.lib.mp.gl.landscape.core;

import context.LandscapeContextDelta;
import landscape.LandscapeView;
import light.LightKt;
import light.LightModel;
import rs.core.Ticker;
import rs.core.event.DeltaEvent;

public class LandscapeContext {
    public static class Season { public String value = "summer"; }
    public static class Appearance { public final Season season; Appearance(Season s) { season = s; } }
    public static class Precipitation { boolean rain; public boolean isRain() { return rain; } }
    public static class Current { public final Precipitation precipitation = new Precipitation(); }

    public static class Weather {
        public final OnChange<Object> onChange = new OnChange<>();
        public final Current current = new Current();

        public void setRain(boolean rain) {
            current.precipitation.rain = rain;
            onChange.dispatch(this);
        }
    }

    public static class Moment {
        private final long start = System.currentTimeMillis();

        public long getTimeMs() { return start + Ticker.main.getTime(); }
    }

    public final OnChange<DeltaEvent> onChange = new OnChange<>();
    private final LandscapeView view;
    private final Season season = new Season();
    private final Appearance appearance = new Appearance(season);
    private final Weather weather = new Weather();
    private final Moment moment = new Moment();
    private final LightModel light = new LightModel();
    private float windSpeed;
    private final events.EventDispatcher events = new events.EventDispatcher();

    public LandscapeContext(LandscapeView view) { this.view = view; }

    public LandscapeView getView() { return view; }
    public Ticker getTicker() { return Ticker.main; }
    public Season getSeason() { return season; }
    public Appearance getAppearance() { return appearance; }
    public Weather getWeather() { return weather; }
    public Moment getMoment() { return moment; }
    public LightModel getLight() { return light; }
    public LightModel getLightModel() { return light; }
    public float getWindSpeed() { return windSpeed; }
    public events.EventDispatcher getEvents() { return events; }
    public platform.ThreadController getMainThread() { return platform.ThreadRegistry.getMainThread(); }
    public platform.ThreadController getThread() { return getMainThread(); }
    public platform.ThreadController getThreadController() { return getMainThread(); }
    public LandscapeContext getRenderer() { return this; }

    public void setSeason(String id) {
        season.value = id;
        onChange.dispatch(new DeltaEvent(new LandscapeContextDelta(false, true)));
    }

    public void setWindSpeed(float speed) {
        windSpeed = speed;
        view.getSky().onChange.dispatch(new DeltaEvent(new LandscapeContextDelta(false, false)));
    }

    public void apply(float[] c, float distanceMeters, String kind) { LightKt.applyLight(light, c, distanceMeters, kind); }
}
