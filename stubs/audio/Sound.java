// Engine stand-in: a sound with its name, loop, volume and play state; one-shots end after oneShotMs.
package audio;

import rs.core.Ticker;

public class Sound implements Ticker.Listener {
    public static long oneShotMs = 1000;
    private final String name;
    private boolean loop, playing;
    private float volume = 1f, target = 1f, fadePerSecond;
    private long playedMs;

    public Sound(String name) { this.name = name; }

    public Sound(String name, boolean loop) {
        this(name);
        this.loop = loop;
    }

    public String getName() { return name; }
    public boolean isLoop() { return loop; }
    public void setLoop(boolean loop) { this.loop = loop; }
    public float getVolume() { return volume; }
    public void setVolume(float volume) { this.volume = target = volume; fadePerSecond = 0; }
    public boolean isPlaying() { return playing; }

    public void play() { play(0); }

    /** Starts the sound (restarting it if it plays), its volume rising from 0 over fadeInMs. */
    public void play(int fadeInMs) {
        playedMs = 0;
        if (fadeInMs > 0) {
            fadePerSecond = target * 1000f / fadeInMs;
            volume = 0;
        }
        if (playing) return;
        playing = true;
        Ticker.main.add(this);
        // This stub plays no audio, only prints, and stops a one-shot after the fixed oneShotMs,
        // where an engine sound plays its clip until it ends.
        System.out.println("[sound] play " + name + (loop ? " loop" : ""));
    }

    public void stop() {
        if (!playing) return;
        playing = false;
        Ticker.main.remove(this);
        System.out.println("[sound] stop " + name);
    }

    @Override
    public void onTick(float dt) {
        if (fadePerSecond > 0) {
            volume = Math.min(target, volume + fadePerSecond * dt);
            if (volume >= target) fadePerSecond = 0;
        }
        playedMs += Math.round(dt * 1000);
        if (!loop && playedMs >= oneShotMs) stop();
    }
}
