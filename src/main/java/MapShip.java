/*
 * A ship placed on the star map: it copies parts and weapons from a design, packs owner and number
 * into code and map coordinates into position and target, and keeps names in a shared static list.
 * moveTowardTarget advances position toward target by up to the range from minSpeedOnRoute, with a
 * jump between own colonies that both have building 24 and a one-square cap at a foreign colony
 * with building 25. Static helpers draw faction flags and animated dotted route lines.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapShip extends Ship {

    public int code;
    /**
     * x sits in the low 16 bits and y in the high 16, so x 5, y 3 is 0x30005; readers take x with
     * & 0xFFFF and y with >> 16.
     */
    public int position; //x,y
    public int target; //x,y
    public int routeId,nameIndex;
    public byte damagePercent;
    public byte rank;
    public byte rankProgress;
    public boolean drawsRoute;
    public boolean selected;
    public boolean hidden;
    public boolean visible;
    public boolean atStar;
    /**
     * Shared by every MapShip; it must hold a Vector before the first ship is built, and nameIndex
     * points into it.
     */
    public static Vector nameList = null;

    public MapShip(int owner, int number, Ship from, int x, int y) {
        this.damagePercent = 0;
        this.rank = 0;
        this.rankProgress = 0;
        // The owner is in the low 8 bits and number is above it, so owner 2, number 3 gives 770.
        // Code elsewhere recovers the owner with (byte) code and number with code >> 8.
        this.code = (owner | (number << 8));
        parts = from.parts;
        shipName = "";
        int listIndex = -1;
        String name = from.shipName;
        for (int i = 0; i < nameList.size(); i++) {
            // == compares references, so only the very same String object is reused; an equal
            // string held by another object gets a new entry.
            if (((String) nameList.elementAt(i)) == name) {
                listIndex = i;
                break;
            }
        }
        this.nameIndex = listIndex;
        if (this.nameIndex == -1) {
            nameList.addElement(name);
            this.nameIndex = nameList.size() - 1;
        }
        this.weapons = from.weapons;
        this.setPosition(x,y);
        // With target equal to position, isMoving is false until a target is set.
        this.target = position;
        this.routeId = 0;
        this.drawsRoute = false;
        this.selected = false;
        this.hidden = false;
    }

    public MapShip() {
        this.routeId = 0;
        this.drawsRoute = false;
        this.selected = false;
        this.hidden = false;
        shipName = "";
    }

    public final String getShipName() {
        if (this.nameIndex >= 0 && this.nameIndex < nameList.size())
           return (String) nameList.elementAt(this.nameIndex);
        return "XS";
    }

    private void setPosition(int x, int y) {
        position = x | (y << 16);
    }
    /**
     * Draws a small flag: a four-pixel bar in the faction colour, darker short strokes above,
     * below and to the right, and one pixel darker still at the lower left.
     */
    public static void drawFlag(Graphics g,int x,int y,int factionColor) {
        g.setColor(factionColor);
        g.drawLine(x+1, y+1,x + 4, y + 1);
        int fc = darkenColor(factionColor);
        g.setColor(fc);
        g.drawLine(x+1, y,x+2, y);
        g.drawLine(x+1, y+2,x+2, y+2);
        g.drawLine(x+4, y+1,x+5, y+1);
        fc = darkenColor(fc);
        g.setColor(fc);
        g.drawLine(x, y+2, x, y + 2);
    }
    /**
     * Steps one pixel along the longer axis and computes the other coordinate from the start, so
     * rounding never builds up; the start pixel is skipped and the end pixel drawn. The colour
     * counter starts at startOffset >> 3 and counts down, wrapping from -1 to 5, so 16 gives mid,
     * bright, bright, dark, dark, mid green and so on; changing startOffset shifts the dashes.
     * Counts above 5 draw black until they fall to 5.
     */
    public static void drawRoute(Graphics g, int  x, int y, int x2, int y2,int startOffset) {
        int sx = x;
        int sy = y;
        int counter = startOffset>>3;
        while (true) {
            // Equal endpoints exit before any pixel is drawn; on diagonals, sx reaching x2 makes
            // sy exactly y2, so the loop ends.
            if (sx == x2 && sy == y2) {
                break;
            }
            int dx = (x2 - x), dy = (y2 - y);
            if (x == x2) {
                if (y2 > y) {
                    sy++;
                }
                if (y2 < y) {
                    sy--;
                }
            }
            if (y == y2) {
                if (x2 > x) {
                    sx++;
                }
                if (x2 < x) {
                    sx--;
                }
            }
            if (dx != 0 && dy != 0) {
                if (Math.abs(dx) > Math.abs(dy)) {
                    if (x2 > x) {
                        sx++;
                    }
                    if (x2 < x) {
                        sx--;
                    }
                    sy = y + dy * (sx - x) / dx;
                } else {
                    if (y2 > y) {
                        sy++;
                    }
                    if (y2 < y) {
                        sy--;
                    }
                    sx = x + dx * (sy - y) / dy;
                }
            }
            switch (counter) {
                case 0:
                case 1:
                    g.setColor(0x00ff00);
                    break;
                case 2:
                case 3:
                    g.setColor(0x1ab900);
                    break;
                case 4:
                case 5:
                    g.setColor(0x117700);
                    break;
                default:
                     g.setColor(0x000000);
                    break;
            }
            g.drawLine(sx, sy, sx, sy);
            counter--;
            if (counter < 0) {
                counter = 5;
            }
        }
    }
    /**
     * Lowers the strictly largest channel by 50 and the others by 20, clamped at 0, so 0xFF0000
     * becomes 0xCD0000. With no single largest channel the colour comes back unchanged, and bits
     * above 24 are dropped.
     */
    private static int darkenColor(int color) {
        int r = (color >> 16) & 255;
        int green = (color >> 8) & 255;
        int blue = color & 255;
        if (r > green && r > blue) {
            r = r - 50;
            green = green - 20;
            blue = blue - 20;
        } else if (green > r && green > blue) {
            green = green - 50;
            r = r - 20;
            blue = blue - 20;
        } else if (blue > r && blue > green) {
            blue = blue - 50;
            r = r - 20;
            green =  green - 20;
        }
        if (r < 0) {
            r = 0;
        }
        if (green < 0) {
            green = 0;
        }
        if (blue < 0) {
            blue = 0;
        }
        return (r << 16) | (green << 8) | blue;
    }

    public final boolean isMoving() {
        return (position & 0xFFFF) != (target & 0xFFFF) || (position >> 16) != (target >> 16);
    }

    public final void moveTowardTarget() {
        if (!isMoving()) {
            return;
        }

        Planet start = MainMidlet.gameEngine.systemAt(position & 0xFFFF, position >> 16);
        Planet destination = MainMidlet.gameEngine.systemAt(target & 0xFFFF, target >> 16);
        if (start != null && destination != null) {
            if (destination.colony != null && destination.colony.owner == (byte) code) {
                if (start.colony != null && start.colony.owner == (byte) code) {
                    // own colonies at both ends with building 24: jump straight to the target
                    if (start.colony.isBuilt(24) && destination.colony.isBuilt(24)) {
                        this.setPosition(target & 0xFFFF, target >> 16);
                    }

                }

            }
        }

        // After a jump dx and dy are 0, so the step below adds nothing and the ship stays on the
        // target.
        int px = position & 0xFFFF;
        int py = position >> 16;
        int dx = (target & 0xFFFF) - (position & 0xFFFF);
        int dy = (target >> 16) - (position >> 16);
        int range = MainMidlet.gameEngine.minSpeedOnRoute(routeId);
        Planet p = MainMidlet.gameEngine.systemAt(target & 0xFFFF, target >> 16);
        // a foreign colony with building 25 at the target slows the ship to one step
        if (p != null && p.colony != null && p.colony.owner != (byte) code && p.colony.isBuilt(25)) {
            range = 1;
        }
        if (dx == 0) {
            if (Math.abs(dy) < range) {
                range = Math.abs(dy);
            }
            if (dy > 0) {
                py += range;
            }
            if (dy < 0) {
                py -= range;
            }
        } else if (dy == 0) {
            if (Math.abs(dx) < range) {
                range = Math.abs(dx);
            }
            if (dx > 0) {
                px += range;
            }
            if (dx < 0) {
                px -= range;
            }

        } else {
            // The longer axis moves by the smaller of range and its distance, and the other is
            // interpolated from the old position with truncating division: from (0,0) toward
            // (10,4) with range 3 the ship lands on (3,1). Finishing the long axis lands exactly
            // on the target.
            if (Math.abs(dx) > Math.abs(dy)) {
                if (Math.abs(dx) < range) {
                    range = Math.abs(dx);
                }
                if (dx > 0) {
                    px += range;
                }
                if (dx < 0) {
                    px -= range;
                }
                py += dy * (px - (position & 0xFFFF)) / dx;
            } else {
                if (Math.abs(dy) < range) {
                    range = Math.abs(dy);
                }
                if (dy > 0) {
                    py += range;
                }
                if (dy < 0) {
                    py -= range;
                }
                px += dx * (py - (position >> 16)) / dy;

            }

        }
        this.setPosition(px, py);
    }

    public final boolean isColonist() {
        if (getPart(28) == 5) {
            return true;
        }
        return false;
    }

    public final String describe() {
        return MainMidlet.getPref("a") + ":" + getAttack() + " " + MainMidlet.getPref("z") + ":" + getDefence()+ " " + MainMidlet.getPref("s") + ":" + getSpeed();
    }

    public final int getSaleValue() {
        // Price scaled by remaining hull: 400 at 25% damage gives 300, and away from a colony of
        // this ship's owner it drops to 30.
        int value = getPrice((byte) code) * (100 - damagePercent) / 100;
        Planet p = MainMidlet.gameEngine.systemAt(position & 0xFFFF, position >> 16);
        if (p == null || p.colony == null || p.colony.owner != (byte) code) {
            value /= 10;
        }
        return value;
    }

    public final boolean canSwapRankWith(MapShip other) {
        // Both need the same hull part, owner and packed position but a different number, so a
        // ship never matches itself.
        if (this.getPart(28) == other.getPart(28) && other.code >> 8 != this.code >> 8 && ((byte) other.code) == ((byte) this.code) &&
                other.position == this.position) {
            return true;
        }
        return false;
    }
}
