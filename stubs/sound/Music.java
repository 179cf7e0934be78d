// Engine stand-in: a music track, a sound that usually loops.
package sound;

public class Music extends audio.Sound {
    public Music(String name, boolean loop) { super(name, loop); }
}
