// Engine stand-in: what changed in a landscape context.
package context;

public class LandscapeContextDelta {
    public final boolean all, season;

    public LandscapeContextDelta(boolean all, boolean season) { this.all = all; this.season = season; }
}
