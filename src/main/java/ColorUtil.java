import javax.microedition.lcdui.Graphics;

/**
 * The colour helper, and the object Battle uses for its shots and explosions. A shot flies from
 * (x, y) to (targetX, targetY); an explosion uses damage to count its paints.
 */
public final class ColorUtil {
    public int x;
    public int y;
    public int targetX;
    public int targetY;
    public int damage;
    // index into ItemData.weapons
    public byte kind;
    // null draws a short line instead
    public PackedImage sprite;

    public ColorUtil(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Lowers each of red, green and blue by amount, clamped to 0..255, so a negative amount
     * brightens. Example: darkenColor(0x80FF10, 32) is 0x60DF00.
     */
    public static int darkenColor(int color, int amount) {
        int r = clamp((color >> 16 & 0xFF) - amount);
        int g = clamp((color >> 8 & 0xFF) - amount);
        int b = clamp((color & 0xFF) - amount);
        return r << 16 | g << 8 | b;
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : (c > 255 ? 255 : c);
    }

    /**
     * Moves speed px along the longer axis toward the target, and the shorter axis in proportion.
     * Returns true once the shot is at its target. A speed of 0 never moves the shot.
     */
    public final boolean tick(int speed) {
        int dx = targetX - x;
        int dy = targetY - y;
        int far = Math.max(Math.abs(dx), Math.abs(dy));
        if (far <= speed) {
            x = targetX;
            y = targetY;
            return true;
        }
        x += dx * speed / far;
        y += dy * speed / far;
        return false;
    }

    public final boolean isDamaging() {
        return damage > 0;
    }

    /**
     * The sprite is centred on (x, y). Without one, a white 4 px line trails behind the shot.
     */
    public final void draw(Graphics g) {
        if (sprite != null) {
            sprite.draw(x - (sprite.width >> 1), y - (sprite.height >> 1), g);
        } else {
            g.setColor(16777215);
            g.drawLine(x, y, targetX < x ? x + 4 : x - 4, y);
        }
    }
}
