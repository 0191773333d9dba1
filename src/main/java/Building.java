/**
 * levels packs four 8-bit values: A in bits 24-31, C in 16-23, B in 8-15 and D in 0-7.
 */
public final class Building {

    public int owner;
    public int levels;
    public int builtFlags; //unlocked flags
    public int unlockFlags = 0;
    public int typeId;
    public int countdown;
    public int stock;
    public int capacity;
    public int progress = 0;
    public boolean changed = false;

    public Building(int owner) {
        this.owner = owner;
        this.levels = 0;
        this.builtFlags = 0;
        // 511 is B_COMMODITIES. The start levels 3, 1, 1, 1 leave getFreeLevels at 0.
        this.typeId = 511;
        this.countdown = 0;
        this.stock = 0;
        this.capacity = 550;
        this.setLevelA(3);
        this.setLevelC(1);
        this.setLevelB(1);
        this.setLevelD(1);
    }

    public final void setLevelA(int v) {
        // XOR with the masked bits clears just that byte before the OR. v must be 0..255, or it
        // spills into the next byte.
        int mask = levels & 0xFF000000;
        levels ^= mask;
        levels |= v << 24;
    }

    public final void setLevelC(int v) {
        int mask = levels & 0xFF0000;
        levels ^= mask;
        levels |= v << 16;
    }

    public final void setLevelB(int v) {
        int mask = levels & 0xFF00;
        levels ^= mask;
        levels |= v << 8;
    }

    public final void setLevelD(int v) {
        int mask = levels & 0xFF;
        levels ^= mask;
        levels |= v;
    }

    /**
     * b must be 0..31, because Java masks the shift count, so 1 << 32 equals 1 << 0.
     */
    public final void markUnlocked(int b) {
        this.builtFlags |= 1 << b;
    }

    public final boolean isUnlocked(int b) {
        if ((builtFlags & (1 << b)) != 0) {
            return true;
        }
        return false;
    }

    public final boolean hasFlag(int b) {
        if ((unlockFlags & (1 << b)) != 0) {
            return true;
        }
        return false;
    }
    public static final int B_HOUSES = 0xFF,B_COMMODITIES = 0x1FF,B_COLONIST = 0x2FF;

    public final int getLevelC() {
        int val = (levels >> 16) & 0xFF;
        return val;
    }

    public final int getLevelB() {
        int val = (levels >> 8) & 0xFF;
        return val;
    }

    public final int getLevelD() {
        int val = (levels) & 0xFF;
        return val;
    }

    public final int getLevelA() {
        // The unsigned shift lets A read 128..255 without turning negative.
        return levels >>> 24;
    }

    public final int getFreeLevels() {
        // Can go negative when B, C and D together exceed A.
        return getLevelA() - getLevelB() - getLevelD() - getLevelC();
    }

    /**
     * Below 0xFF, typeId indexes the building table. 0xFFF and above index the current player's
     * ships. Values in between yield "NULL".
     */
    public final String getTypeName() {
        if (this.typeId == B_HOUSES) {
            return MainMidlet.getPref("houses");
        }
        if (this.typeId == B_COMMODITIES) {
            return MainMidlet.getPref("trade");
        }
        if (this.typeId == B_COLONIST) {
            return MainMidlet.getPref("colonist");
        }
        if (this.typeId >= 0xFFF) {
            return MainMidlet.gameEngine.player.ships[this.typeId - 0xFFF].shipName;
        }
        if (this.typeId < 0xFF) {
            return ItemData.buildings[this.typeId].label;
        }
        return "NULL";
    }

    /**
     * Cost still unpaid after stock, never below 0. Houses and commodities always need 0.
     */
    private int getNeed(int type) {
        int cost = 0;
        if (type == B_COLONIST) {
            cost = 100 - stock;
        }
        if (type >= 0xFFF) {
            cost = MainMidlet.gameEngine.player.ships[type - 0xFFF].getPrice(owner) - stock;
        }
        if (type < 0xFF) {
            cost = ItemData.buildings[type].cost - stock;
        }
        if (cost < 0) {
            cost = 0;
        }
        return cost;
    }

    public final int getUpkeepCost() { //upkeep
        int m = 3;
        Player2 p = MainMidlet.gameEngine.findPlayer(owner);
        if (p != null && p.autoUpgrade) {
            m = 1;
        }
        // The owner pays triple, or the bare need when its player has autoUpgrade set. An unknown
        // owner pays triple.
        int val = getNeed(typeId) * m;
        return val;
    }

    /**
     * The cost is taken before stock rises, so stock gains the need while the player pays the
     * multiplied cost. A second call charges nothing. The owner's player must exist.
     */
    public final void applyUpkeep() {
        int val = getUpkeepCost();
        Player2 p = MainMidlet.gameEngine.findPlayer(owner);
        p.index -= val;
        stock += getNeed(typeId);
    }

    /**
     * An upkeep of 0 means no progress and reports 999. Otherwise the result is need / upkeep + 1,
     * so need 250 at 100 gives 3 and need 0 gives 1. The result is capped at 999.
     */
    public final int getTurnsLeft(int type, int upkeep) {
        if (upkeep == 0) {
            return 999;
        }
        if (type == B_HOUSES || type == B_COMMODITIES) {
            return 0;
        }
        int amount = getNeed(type);
        int turnsLeft = amount / upkeep;
        if (turnsLeft < 0) {
            turnsLeft = 1;
        } else {
            turnsLeft += 1;
        }
        if (turnsLeft > 999) {
            turnsLeft = 999;
        }
        return turnsLeft;
    }

    public final int getVisibleLevel() {
        if (Planet.hasPlanetFlag(this.owner, 7)) {
            return 0;
        }
        return getLevelA();
    }
}
