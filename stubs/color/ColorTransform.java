// Engine stand-in: a colour transform.
package color;

public class ColorTransform {
    public ColorTransform() {}
}
