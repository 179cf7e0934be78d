// Engine stand-in: a text style, a font and a size.
package text;

import font.FontManager;

public record TextStyle(FontManager.Font font, int size) {}
