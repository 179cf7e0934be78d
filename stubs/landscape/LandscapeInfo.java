// Engine stand-in: the saved record of a landscape, with the custom data its parts keep in it.
package landscape;

import kotlinx.serialization.json.JsonObject;

public class LandscapeInfo {
    private JsonObject customJson;
    private int applied;

    public JsonObject getCustomJson() { return customJson; }
    public void setCustomJson(JsonObject json) { customJson = json; }

    /** Commits the changes (the stand-in keeps them in memory); counts the commits. */
    public void apply() { applied++; }

    public int getAppliedCount() { return applied; }
}
