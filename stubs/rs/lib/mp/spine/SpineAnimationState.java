// Engine stand-in: the animation tracks of a skeleton instance.
package rs.lib.mp.spine;

import java.util.ArrayList;

public class SpineAnimationState {
    final SpineObject owner;
    private final ArrayList<SpineTrackEntry> tracks = new ArrayList<>();

    SpineAnimationState(SpineObject owner) { this.owner = owner; }

    public SpineTrackEntry getCurrent(int track) { return track < tracks.size() ? tracks.get(track) : null; }

    /** Replaces the track's entry and its queue; the old entry ends. */
    public SpineTrackEntry setAnimation(int track, String name, boolean loop) {
        SpineTrackEntry old = getCurrent(track), e = entry(track, name, loop);
        if (old == null) e.mixDuration = 0;
        put(track, e);
        if (old != null) old.fire(SpineTrackEntry.END, "");
        return e;
    }

    /** Queues an entry that starts delay seconds after the last one on the track completes. */
    public SpineTrackEntry addAnimation(int track, String name, boolean loop, float delay) {
        return queue(entry(track, name, loop), delay);
    }

    public SpineTrackEntry addEmptyAnimation(int track, float mixDuration, float delay) {
        SpineTrackEntry e = new SpineTrackEntry(this, track, "<empty>", false, 0);
        e.mixDuration = mixDuration;
        return queue(e, delay);
    }

    public void clearTrack(int track) {
        SpineTrackEntry old = getCurrent(track);
        if (old == null) return;
        tracks.set(track, null);
        old.fire(SpineTrackEntry.END, "");
    }

    /**
     * Any non-empty name counts as present here, whereas Spine looks an animation up by name in
     * the skeleton data and finds none for a name it does not have.
     */
    public boolean hasAnimation(String name) { return !name.isEmpty(); }
    public float getAnimationDuration(String name) { return SpineClips.duration(name); }

    /** Advances every track by dt seconds; a queued entry takes over when the one before completes. */
    public void update(float dt) {
        for (int i = 0; i < tracks.size(); i++) {
            SpineTrackEntry e = tracks.get(i);
            float t = dt;
            while (e != null) {
                float wait = Math.min(e.delay, t);
                e.delay -= wait;
                t -= wait;
                if (e.delay > 0) break;
                t = e.advance(t, e.next != null);
                if (t < 0 || tracks.get(i) != e || e.next == null) break;
                tracks.set(i, e.next);
                e.fire(SpineTrackEntry.END, "");
                e = tracks.get(i);
            }
        }
    }

    void clear() { tracks.replaceAll(e -> null); }

    private SpineTrackEntry entry(int track, String name, boolean loop) {
        SpineTrackEntry e = new SpineTrackEntry(this, track, name, loop, SpineClips.duration(name));
        e.mixDuration = owner.getDefaultMix();
        return e;
    }

    private SpineTrackEntry queue(SpineTrackEntry e, float delay) {
        e.delay = Math.max(delay, 0);
        SpineTrackEntry last = getCurrent(e.track);
        if (last == null) {
            put(e.track, e);
            return e;
        }
        while (last.next != null) last = last.next;
        last.next = e;
        return e;
    }

    private void put(int track, SpineTrackEntry e) {
        while (tracks.size() <= track) tracks.add(null);
        tracks.set(track, e);
    }
}
