/**
 * One row of a Panel: an item, a label or a list choice. Panel's particles reuse it too, with y as
 * the shade, rowY as the row and endX as the x where the particle is removed.
 */
public final class MenuItem {
    public int x;
    public int y;
    public String text;
    // For items and labels: true draws with font 0, false with font 1.
    public boolean largeFont;
    // The value a list choice stands for.
    public int value;
    public int rowY;
    public int endX;
}
