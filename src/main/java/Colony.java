/**
 * people packs four 8-bit values: population in bits 24-31, farmers in 16-23, workers in 8-15
 * and scientists in 0-7.
 */
public final class Colony {

    public int owner;
    public int people;
    public int builtFlags; //built buildings
    public int artifactFlags = 0;
    public int production;
    public int growthProgress;
    public int stock;
    public int morale;
    public int threat = 0;
    public boolean targeted = false;

    public Colony(int owner) {
        this.owner = owner;
        this.people = 0;
        this.builtFlags = 0;
        // 511 is B_COMMODITIES. The start people 3, 1, 1, 1 leave getFreePeople at 0.
        this.production = B_COMMODITIES;
        this.growthProgress = 0;
        this.stock = 0;
        this.morale = 550;
        this.setPopulation(3);
        this.setFarmers(1);
        this.setWorkers(1);
        this.setScientists(1);
    }

    public final void setPopulation(int v) {
        // XOR with the masked bits clears just that byte before the OR. v must be 0..255, or it
        // spills into the next byte.
        int mask = people & 0xFF000000;
        people ^= mask;
        people |= v << 24;
    }

    public final void setFarmers(int v) {
        int mask = people & 0xFF0000;
        people ^= mask;
        people |= v << 16;
    }

    public final void setWorkers(int v) {
        int mask = people & 0xFF00;
        people ^= mask;
        people |= v << 8;
    }

    public final void setScientists(int v) {
        int mask = people & 0xFF;
        people ^= mask;
        people |= v;
    }

    /**
     * building must be 0..31, because Java masks the shift count, so 1 << 32 equals 1 << 0.
     */
    public final void markBuilt(int building) {
        this.builtFlags |= 1 << building;
    }

    public final boolean isBuilt(int building) {
        if ((builtFlags & (1 << building)) != 0) {
            return true;
        }
        return false;
    }

    public final boolean hasArtifact(int artifact) {
        if ((artifactFlags & (1 << artifact)) != 0) {
            return true;
        }
        return false;
    }
    public static final int B_HOUSES = 0xFF,B_COMMODITIES = 0x1FF,B_COLONIST = 0x2FF;

    public final int getFarmers() {
        int val = (people >> 16) & 0xFF;
        return val;
    }

    public final int getWorkers() {
        int val = (people >> 8) & 0xFF;
        return val;
    }

    public final int getScientists() {
        int val = (people) & 0xFF;
        return val;
    }

    public final int getPopulation() {
        // The unsigned shift lets A read 128..255 without turning negative.
        return people >>> 24;
    }

    public final int getFreePeople() {
        // Can go negative when farmers, workers and scientists together exceed the population.
        return getPopulation() - getWorkers() - getScientists() - getFarmers();
    }

    /**
     * Below 0xFF, production indexes the building table. 0xFFF and above index the current player's
     * ships. Values in between yield "NULL".
     */
    public final String getProductionName() {
        if (this.production == B_HOUSES) {
            return MainMidlet.getPref("houses");
        }
        if (this.production == B_COMMODITIES) {
            return MainMidlet.getPref("trade");
        }
        if (this.production == B_COLONIST) {
            return MainMidlet.getPref("colonist");
        }
        if (this.production >= 0xFFF) {
            return MainMidlet.gameEngine.player.designs[this.production - 0xFFF].shipName;
        }
        if (this.production < 0xFF) {
            return ItemData.buildings[this.production].label;
        }
        return "NULL";
    }

    /**
     * Cost still unpaid after stock, never below 0. Houses and commodities always need 0.
     */
    private int getRemainingCost(int type) {
        int cost = 0;
        if (type == B_COLONIST) {
            cost = 100 - stock;
        }
        if (type >= 0xFFF) {
            cost = MainMidlet.gameEngine.player.designs[type - 0xFFF].getPrice(owner) - stock;
        }
        if (type < 0xFF) {
            cost = ItemData.buildings[type].cost - stock;
        }
        if (cost < 0) {
            cost = 0;
        }
        return cost;
    }

    public final int getBuyPrice() {
        int multiplier = 3;
        Player2 p = MainMidlet.gameEngine.findPlayer(owner);
        if (p != null && p.computerControlled) {
            multiplier = 1;
        }
        // The owner pays triple, or the bare need when its player has computerControlled set. An unknown
        // owner pays triple.
        int val = getRemainingCost(production) * multiplier;
        return val;
    }

    /**
     * The cost is taken before stock rises, so stock gains the need while the player pays the
     * multiplied cost. A second call charges nothing. The owner's player must exist.
     */
    public final void buyProduction() {
        int val = getBuyPrice();
        Player2 p = MainMidlet.gameEngine.findPlayer(owner);
        p.money -= val;
        stock += getRemainingCost(production);
    }

    /**
     * A netProduction of 0 means no progress and reports 999. Otherwise the result is need /
     * netProduction + 1, so need 250 at 100 gives 3 and need 0 gives 1. The result is capped at
     * 999.
     */
    public final int getTurnsLeft(int type, int netProduction) {
        if (netProduction == 0) {
            return 999;
        }
        if (type == B_HOUSES || type == B_COMMODITIES) {
            return 0;
        }
        int amount = getRemainingCost(type);
        int turnsLeft = amount / netProduction;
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

    public final int getFoodConsumption() {
        if (Planet.hasSpecialTech(this.owner, 7)) {
            return 0;
        }
        return getPopulation();
    }
}
