// Engine stand-in: a text label of the display tree, its text and style.
package text;

import rs.lib.mp.pixi.DisplayObject;

public class TextField extends DisplayObject {
    private final TextStyle style;
    private String text = "";

    public TextField(TextStyle style) { this.style = style; }

    public TextStyle getStyle() { return style; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
}
