// Engine stand-in: the sound manager, keeping the sounds it hands out and plays.
package sound;

import java.util.ArrayList;
import java.util.List;

public class SoundManager {
    /** An ambient sound played by the manager: it loops, at the given volume (null: full). */
    public static class Sound extends audio.Sound {
        public Sound(String name, Float volume) {
            super(name, true);
            if (volume != null) setVolume(volume);
        }
    }

    private final List<audio.Sound> sounds = new ArrayList<>();
    /** The sounds of this manager that are playing now. */
    public List<audio.Sound> getPlaying() {
        List<audio.Sound> out = new ArrayList<>();
        for (audio.Sound s : sounds) if (s.isPlaying()) out.add(s);
        return out;
    }

    /** The sound of that file name, made once and kept. */
    public audio.Sound getSound(String name) {
        for (audio.Sound s : sounds) if (s.getName().equals(name)) return s;
        audio.Sound s = new audio.Sound(name);
        sounds.add(s);
        return s;
    }

    public void play(audio.Sound sound, int fadeInMs) {
        if (!sounds.contains(sound)) sounds.add(sound);
        sound.play(fadeInMs);
    }

    public boolean isPlaying(String name) {
        for (audio.Sound s : sounds) if (s.isPlaying() && s.getName().equals(name)) return true;
        return false;
    }

    public void stop(String name) {
        for (audio.Sound s : sounds) if (s.getName().equals(name)) s.stop();
    }

    public void stopAll() {
        for (audio.Sound s : sounds) s.stop();
    }

    public void dispose() {
        stopAll();
        sounds.clear();
    }
}
