/**
 * Ship stats are derived from parts and cargo through the ItemData tables, which must be loaded
 * first.
 */
public class Ship {

    public int flagBits = 0;
    public String shipName = "SHIP";
    // weapon table index in the high 16 bits, count in the low 16 bits
    public int cargo;
    public int parts;

    /**
     * Bits 2, 3 and 8 quadruple yield, tax and cargo income respectively.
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
     * Part 28 set to 5 marks a colonist ship, which isSettled tests and getYield prices by engine
     * rate alone.
     */
    public final void initFrom(Player2 p) {
        cargo = 0;
        parts = 0;
        shipName = MainMidlet.getPref("colonist");
        setPart(28, 5);
        setPart(20, p.getBestLevelA());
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
    public final void setPart(int position, int w) {
        int mask = 0xF;
        if (position == 0 || position == 12) {
            mask = 0xFF;
        }
        parts &= ~(mask << position);
        parts |= (w << position);
    }

    public final void setCargo(int dw, int dw2) {
        cargo = (dw << 16) | dw2;
    }

    /**
     * size is the corporation amount / 100, raised to at least 1, and it multiplies only the armor
     * term.
     */
    private int computeValue() {
        int size = ItemData.corporations[(int) getPart(28)].amount / 100;
        if (size <= 0) {
            size = 1;
        }
        int amount = (ItemData.engines[(int) getPart(20)].amount * getPart(12) +
                ItemData.armors[(int) getPart(8)].amount * getPart(0) * size +
                ItemData.commodities[(int) getPart(24)].amount) +
                ItemData.weapons[(int) cargo >> 16].amount * (cargo & 0xFFFF);
        return amount;
    }

    /**
     * A negative result makes getYield, getTax and getCargoValue return 0.
     */
    public final int getRemaining() {
        return ItemData.corporations[(int) getPart(28)].amount - computeValue();
    }

    public final int getYield() {
        if (getRemaining() < 0) {
            return 0;
        }
        if (getPart(28) == 5) {
            return ItemData.engines[(int) getPart(20)].rate;
        }
        // Engine rate x count per 100 units of used capacity: rate 4, count 2 and value 40 give
        // 20.
        int amount = (ItemData.engines[(int) getPart(20)].rate * getPart(12)) * 100 /
                computeValue();
        if (hasFlag(2)) {
            amount <<= 2;
        }
        return amount;
    }

    public final int getTax() {
        if (getRemaining() < 0) {
            return 0;
        }
        int size = ItemData.corporations[(int) getPart(28)].amount / 100;
        if (size <= 0) {
            size = 1;
        }
        int amount = ItemData.armors[(int) getPart(8)].rate * getPart(0) * size;
        if (hasFlag(3)) {
            amount <<= 2;
        }
        return amount;
    }

    public final int getCargoValue() {
        if (getRemaining() < 0) {
            return 0;
        }
        return getCargoRate((int) cargo & 0xFFFF);
    }

    public final int getCargoRate(int r) {
        if (getRemaining() < 0) {
            return 0;
        }
        int amount = (ItemData.weapons[(int) cargo >> 16].rate) * r;
        if (hasFlag(8)) {
            amount <<= 2;
        }
        return amount;
    }

    public final int getPrice(int owner) {
        // Unlike computeValue and getTax, size is not raised to 1 here, so a corporation amount
        // under 100 removes the armor term.
        int size = ItemData.corporations[(int) getPart(28)].amount / 100;
        int amount =
                (ItemData.engines[(int) getPart(20)].yieldValue *
                getPart(12) +
                ItemData.armors[(int) getPart(8)].yieldValue * getPart(0) * size +
                ItemData.commodities[(int) getPart(24)].yieldValue) +
                ItemData.weapons[(int) cargo >> 16].yieldValue * (cargo & 0xFFFF)
                + ItemData.corporations[(int) getPart(28)].yieldValue;
        // Planet flag 2 gives 25% off, so 200 becomes 150.
        if (Planet.hasPlanetFlag(owner, 2)) {
            amount -= amount / 4;
        }
        return amount;
    }

    public final int getIncome() {
        return getTax() + getCargoValue();
    }
}
