// Engine stand-in: makes text fields.
package text;

public class TextFieldFactory {
    public static TextField create(TextStyle style) { return new TextField(style); }
}
