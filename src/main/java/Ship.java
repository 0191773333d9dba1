/**
 * Ship stats are derived from parts and weapons through the ItemData tables, which must be loaded
 * first.
 */
public class Ship {

    public int flagBits = 0;
    public String shipName = "SHIP";
    // weapon table index in the high 16 bits, count in the low 16 bits
    public int weapons;
    public int parts;

    /**
     * Bits 2, 3 and 8 quadruple speed, defence and attack respectively.
     */
    private boolean hasFlag(int b) {
        if ((flagBits & (1 << b)) != 0) {
            return true;
        }
        return false;
    }

    public Ship() {
        super();
        setPart(28, 1);
    }

    /**
     * Part 28 set to 5 marks a colonist ship, which isColonist tests and getSpeed prices by engine
     * rate alone.
     */
    public final void initFrom(Player2 p) {
        weapons = 0;
        parts = 0;
        shipName = MainMidlet.getPref("colonist");
        setPart(28, 5);
        setPart(20, p.getBestEngine());
        setPart(12, 1);
    }

    // parts packs 4-bit fields, except the 8-bit fields at bits 0 and 12
    public final int getPart(int position) {
        int mask = 0xF;
        if (position == 0 || position == 12) {
            mask = 0xFF;
        }
        return (parts >> position) & mask;
    }

    /**
     * w is not masked, so a value wider than its field spills into the neighbouring field.
     */
    public final void setPart(int position, int value) {
        int mask = 0xF;
        if (position == 0 || position == 12) {
            mask = 0xFF;
        }
        parts &= ~(mask << position);
        parts |= (value << position);
    }

    public final void setWeapons(int type, int count) {
        weapons = (type << 16) | count;
    }

    /**
     * size is the hull amount / 100, raised to at least 1, and it multiplies only the armor
     * term.
     */
    private int getUsedSpace() {
        int size = ItemData.hulls[getPart(28)].amount / 100;
        if (size <= 0) {
            size = 1;
        }
        int amount = (ItemData.engines[getPart(20)].amount * getPart(12) +
                ItemData.armors[getPart(8)].amount * getPart(0) * size +
                ItemData.computers[getPart(24)].amount) +
                ItemData.weapons[weapons >> 16].amount * (weapons & 0xFFFF);
        return amount;
    }

    /**
     * A negative result makes getSpeed, getDefence and getAttack return 0.
     */
    public final int getRemaining() {
        return ItemData.hulls[getPart(28)].amount - getUsedSpace();
    }

    public final int getSpeed() {
        if (getRemaining() < 0) {
            return 0;
        }
        if (getPart(28) == 5) {
            return ItemData.engines[getPart(20)].rate;
        }
        // Engine rate x count per 100 units of used capacity: rate 4, count 2 and value 40 give
        // 20.
        int amount = (ItemData.engines[getPart(20)].rate * getPart(12)) * 100 /
                getUsedSpace();
        if (hasFlag(2)) {
            amount <<= 2;
        }
        return amount;
    }

    public final int getDefence() {
        if (getRemaining() < 0) {
            return 0;
        }
        int size = ItemData.hulls[getPart(28)].amount / 100;
        if (size <= 0) {
            size = 1;
        }
        int amount = ItemData.armors[getPart(8)].rate * getPart(0) * size;
        if (hasFlag(3)) {
            amount <<= 2;
        }
        return amount;
    }

    public final int getAttack() {
        if (getRemaining() < 0) {
            return 0;
        }
        return getAttackFor(weapons & 0xFFFF);
    }

    public final int getAttackFor(int count) {
        if (getRemaining() < 0) {
            return 0;
        }
        int amount = (ItemData.weapons[weapons >> 16].rate) * count;
        if (hasFlag(8)) {
            amount <<= 2;
        }
        return amount;
    }

    public final int getPrice(int owner) {
        // Unlike getUsedSpace and getDefence, size is not raised to 1 here, so a hull amount
        // under 100 removes the armor term.
        int size = ItemData.hulls[getPart(28)].amount / 100;
        int amount =
                (ItemData.engines[getPart(20)].cost *
                getPart(12) +
                ItemData.armors[getPart(8)].cost * getPart(0) * size +
                ItemData.computers[getPart(24)].cost) +
                ItemData.weapons[weapons >> 16].cost * (weapons & 0xFFFF)
                + ItemData.hulls[getPart(28)].cost;
        // Planet flag 2 gives 25% off, so 200 becomes 150.
        if (Planet.hasSpecialTech(owner, 2)) {
            amount -= amount / 4;
        }
        return amount;
    }

    public final int getStrength() {
        return getDefence() + getAttack();
    }
}
