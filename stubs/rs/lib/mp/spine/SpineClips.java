// Engine stand-in: placeholder lengths and named events of the missing animations (frames at 30 per second).
package rs.lib.mp.spine;

import java.util.HashMap;
import java.util.Map;

final class SpineClips {
    static final class Event {
        final String name;
        final float time;

        Event(String name, int frame) {
            this.name = name;
            time = frame / 30f;
        }
    }

    private static final Map<String, Integer> FRAMES = new HashMap<>();
    private static final Map<String, Event> EVENTS = new HashMap<>();

    private static void frames(int frames, String... names) { for (String n : names) FRAMES.put(n, frames); }
    private static void event(String event, int frame, String... names) { for (String n : names) EVENTS.put(n, new Event(event, frame)); }

    static {
        frames(240, "walk/transition/0-to-0_tree", "walk/transition/0_tree-to-0", "walk/transition/0_tree_to_0_bench",
                "walk/transition/0_bench_to_0_tree"); // CatBehavior: curve keys to frame 211, "an 8 s track"
        frames(150, "idle/tree/tree_up_bird_1a"); // TreeBirdScript: starts it at frame 120
        frames(60, "ski/push2"); // GrandpaSki: strides at frames 4-13 and 48-60
        frames(44, "ski/walk2"); // GrandpaSki: strides to frame 44
        frames(46, "ski/walk"); // GrandpaSki: strides to frame 46
        frames(135, "reading/reaction_fear"); // GrandpaBench: the book falls at frame 121
        frames(450, "fishing_success"); // GrandpaFishing: golden fish from frame 110, glow to frame 449
        frames(225, "winter_fishing/success"); // WinterFishingScene: glow to frames 185 and 213
        frames(60, "home_out/home_out_run"); // GrandpaSwimmingScene: steps after 1 s, leaves 0.6 s before the end
        event("stick", 20, "dog/throw_stick"); // GrandpaDogPlay: the stick leaves the hand at frame 20
        event("on", 15, "milk/start", "milk/start2"); // GrandmaMilkCow
        event("milk", 15, "milk/milk", "milk/milk2"); // GrandmaMilkCow
        event("off", 15, "milk/end", "milk/end2"); // GrandmaMilkCow
        event("snd", 15, "woodcutter/choop_wood", "woodcutter/choop_wood_fail", "woodcutter/choop_wood_fail_2"); // GrandpaWoodcutter
        event("snd", 15, "mini_scene/kick_the_apple_tree", "apple/shake_apple_tree", "apple/shake_apple_tree_mega",
                "mini_scene/kick_the_winter_tree", "mini_scene/shake_winter_tree_mega", "kick_apple_tree", "shake_apple_tree",
                "shake_apple_tree_mega", "shake_apple_tree_mega2", "kick_autumn_tree", "kick_winter_tree"); // AppleTreeScene
        event("snd_dig", 15, "diging/dig", "diging/dig_hole"); // DiggingScene
    }

    /**
     * Any clip not listed above lasts 30 frames (1 s) here, whereas Spine takes an animation's
     * duration from the loaded skeleton data.
     */
    static float duration(String name) { return FRAMES.getOrDefault(name, 30) / 30f; }
    static Event event(String name) { return EVENTS.get(name); }
}
