/**
 * A rectangle: StarGame's map viewport and its loading bar.
 */
public final class Rect {
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int width;
    public int height;
}
