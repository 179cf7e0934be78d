// Engine stand-in: the font manager, handing out fonts by name.
package font;

public class FontManager {
    public record Font(String name) {}

    private static final Font DEFAULT = new Font("default");

    public static Font defaultFont() { return DEFAULT; }
}
