// Engine stand-in: the ticker that advances simulated time in frames of 1/30 s.
package rs.core;

import java.util.ArrayList;
import java.util.List;

public class Ticker {
    public interface Listener {
        void onTick(float dtSeconds);
    }

    public static final Ticker main = new Ticker();
    public static final long FRAME_MS = 1000 / 30;

    private final List<Listener> listeners = new ArrayList<>();
    private long time;

    public long getTime() {
        return time;
    }

    public void add(Listener l) {
        if (!listeners.contains(l)) listeners.add(l);
    }

    public void remove(Listener l) {
        listeners.remove(l);
    }

    /** Advances simulated time by ms, frame by frame, telling every listener of each frame. */
    public void advance(long ms) {
        long end = time + ms;
        while (time < end) {
            long step = Math.min(FRAME_MS, end - time);
            time += step;
            for (Listener l : new ArrayList<>(listeners)) {
                if (listeners.contains(l)) l.onTick(step / 1000f);
            }
        }
    }
}
