// Engine stand-in: an animation playing on one track of a skeleton.
package rs.lib.mp.spine;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;

public class SpineTrackEntry {
    /** Listener event types: start, end, complete, named event. */
    static final int START = 0, END = 2, COMPLETE = 3, EVENT = 5;

    final SpineAnimationState state;
    final int track;
    private final String name;
    private final float duration;
    private boolean loop, started, completed;
    float delay, mixDuration;
    private float trackTime, timeScale = 1, alpha = 1;
    SpineTrackEntry next;
    private Function4<SpineAnimationState, Integer, SpineTrackEntry, String, Unit> listener;
    private Function0<Unit> onComplete;

    SpineTrackEntry(SpineAnimationState state, int track, String name, boolean loop, float duration) {
        this.state = state;
        this.track = track;
        this.name = name;
        this.loop = loop;
        this.duration = duration;
    }

    public String getAnimationName() { return name; }
    public float getTrackTime() { return trackTime; }
    public void setTrackTime(float time) { trackTime = time; }
    public float getAnimationStart() { return 0; }
    public float getAnimationEnd() { return duration; }
    public float getTrackDuration() { return duration; }

    public float getTrackRemainingTime() {
        return duration <= 0 ? 0 : loop ? duration - trackTime % duration : Math.max(0, duration - trackTime);
    }

    public boolean isComplete() { return trackTime >= duration; }
    public boolean getLoop() { return loop; }
    public void setLoop(boolean loop) { this.loop = loop; }
    public float getTimeScale() { return timeScale; }
    public void setTimeScale(float timeScale) { this.timeScale = timeScale; }
    public float getAlpha() { return alpha; }
    public void setAlpha(float alpha) { this.alpha = alpha; }
    public float getMixDuration() { return mixDuration; }
    public void setMixDuration(float mix) { mixDuration = mix; }
    public Function4<SpineAnimationState, Integer, SpineTrackEntry, String, Unit> getListener() { return listener; }
    public void setListener(Function4<SpineAnimationState, Integer, SpineTrackEntry, String, Unit> l) { listener = l; }
    /** Runs f once, when the entry next completes. */
    public void runOnComplete(Function0<Unit> f) { onComplete = f; }

    public void removeListener() {
        listener = null;
        onComplete = null;
    }

    void fire(int type, String event) {
        if (listener != null) listener.invoke(state, type, this, event);
        if (type == COMPLETE && onComplete != null) {
            Function0<Unit> f = onComplete;
            onComplete = null;
            f.invoke();
        }
    }

    /**
     * Plays dt seconds (times the time scale), telling the listener of the start, the named events
     * and each completion on the way. Returns the seconds left over past the entry's end (the end
     * of the current loop when another entry is queued), or -1 if it has not ended.
     */
    float advance(float dt, boolean queued) {
        if (!started) {
            started = true;
            if (track == 0) System.out.println(state.owner.getName() + " " + name + " loop=" + loop);
            fire(START, "");
            if (state.getCurrent(track) != this) return -1;
        }
        float d = duration, from = trackTime, to = from + dt * timeScale;
        trackTime = to;
        boolean cycles = loop && d > 0;
        float end = !cycles ? d : queued ? ((float) Math.floor(from / d) + 1) * d : Float.POSITIVE_INFINITY;
        SpineClips.Event ev = SpineClips.event(name);
        if (!cycles) {
            if (ev != null && from < ev.time && ev.time <= to) fire(EVENT, ev.name);
            if (!completed && to >= d) {
                completed = true;
                fire(COMPLETE, "");
            }
        } else {
            float lim = Math.min(to, end);
            for (float base = (float) Math.floor(from / d) * d; base < lim; base += d) {
                if (ev != null && from < base + ev.time && base + ev.time <= lim) fire(EVENT, ev.name);
                if (from < base + d && base + d <= lim) fire(COMPLETE, "");
            }
        }
        return to < end ? -1 : timeScale > 0 ? (to - Math.max(from, end)) / timeScale : dt;
    }
}
