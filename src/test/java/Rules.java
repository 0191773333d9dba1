/*
 * JUnit tests that check the game's rules by calling its classes directly inside the running
 * emulator. A class-level setup starts the game once and keeps its engine in a static field that
 * every test shares. Before each test the engine's player, system and ship lists are replaced with
 * fresh vectors, and one human and one computer player are added. After each test the game returns
 * to the main menu. The helpers colony, ship and load build on that world, and each test advances
 * turns, fights, saves or loads, then compares results with figures derived from the same item
 * tables.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that play rests on, called directly on the game's classes inside the running emulator
 * (they need the tables read from r and MainMidlet.gameEngine). Each test builds a small world
 * while the main menu shows, which leaves the world alone.
 */
public class Rules {
    /**
     * Shared by every test, and world() empties its lists before each one, so no test may rely on
     * what an earlier test left in the engine.
     */
    static StarGame g;
    Player2 me, ai;

    @BeforeClass
    public static void start() {
        Game.start();
        // The menu is shown before the engine is taken, since the class comment says the world is
        // left alone while the menu shows.
        if (MainMidlet.running) Game.toMainMenu();
        g = Game.engine();
    }

    @Before
    public void world() {
        // nameList is static, so it is emptied here as well, or it would carry ship names over
        // from earlier tests.
        MapShip.nameList = new Vector();
        g.players = new Vector();
        g.systems = new Vector();
        g.ships = new Vector();
        g.mapSize = 30;
        // The first argument is the starting money: the buying test counts down from 100 for the
        // human and from 300 for the computer.
        me = new Player2(100, 0, 0);
        ai = new Player2(300, 1, 1);
        ai.computerControlled = true;
        me.name = "Me";
        ai.name = "Vorn";
        g.players.addElement(me);
        g.players.addElement(ai);
        // The human is set as the engine's current player, so tests that run a round see the
        // computer act after it.
        g.player = me;
    }

    @After
    public void backToMenu() {
        // Brings the menu back so the next test again builds its world while the menu shows.
        if (MainMidlet.running && Game.mode() != 3) Game.toMainMenu();
    }

    Planet colony(int type, int x, int y, Player2 owner) {
        // The last constructor argument is the current system count, which is the index the new
        // planet gets in g.systems; a null owner leaves the planet without a colony.
        Planet p = new Planet(type, x, y, g.systems.size());
        if (owner != null) p.colony = new Colony(owner.ownerId);
        g.systems.addElement(p);
        // The star grid is rebuilt after every addition so that it includes the new planet.
        Game.call("rebuildStarGrid");
        return p;
    }

    MapShip ship(Player2 owner, int design, Planet at) {
        // coords packs x in the low 16 bits and y in the high 16, so a planet at (5, 5) holds 5 |
        // 5 << 16 and is unpacked here.
        g.addShip(owner, design, at.coords & 0xffff, at.coords >> 16, false);
        // This relies on addShip appending the new ship to the end of g.ships.
        return (MapShip) g.ships.lastElement();
    }

    /** As the load list does: the menu closes, then StarGame.loadGame(slot). */
    static boolean load(int slot) throws Exception {
        Method m = StarGame.class.getDeclaredMethod("loadGame", int.class);
        m.setAccessible(true);
        g.panel = null;
        return (Boolean) m.invoke(g, slot);
    }

    // ---- growth, production and upkeep (Planet, Colony) ----

    @Test
    public void productionFinishesTheBuildingChargesItsCostThenTheColonyGrows() {
        Planet p = colony(0, 5, 5, me);
        Colony c = p.colony;
        c.production = 0;
        // Stock is one short of the first building's cost, so a positive net production finishes
        // it this turn.
        c.stock = ItemData.buildings[0].cost - 1;
        int net = p.getNetProduction(me);
        assertTrue(net > 0);
        p.advanceTurn();
        assertTrue(c.isBuilt(0));
        assertEquals(511, c.production);
        // The surplus carries over: (cost - 1) + net - cost = net - 1.
        assertEquals(net - 1, c.stock);
        assertEquals("growth counted with the new farm", p.getGrowthRate(), c.growthProgress);
        c.stock = 0;
        p.advanceTurn();                             // trade goods: no stock is kept
        assertEquals(0, c.stock);
    }

    @Test
    public void aThousandGrowthPointsAddALevelAndHungerTakesOneAway() {
        Planet p = colony(0, 5, 5, me);
        Colony c = p.colony;
        // After one turn the progress reaches 1002, so the population rises by one and 2 points
        // remain.
        c.growthProgress = 1000 - p.getGrowthRate() + 2;
        p.advanceTurn();
        assertEquals(4, c.getPopulation());
        assertEquals(2, c.growthProgress);
        c.setFarmers(0);                              // nobody farms
        int hunger = p.getGrowthRate();
        assertTrue(hunger < 0);
        p.advanceTurn();
        assertEquals(3, c.getPopulation());
        // With no farmers the rate is negative, so 2 + hunger drops below zero, one level is lost
        // and 1000 is added back; a hunger of -50 would leave 952.
        assertEquals(2 + hunger + 1000, c.growthProgress);
        assertTrue(c.getFreePeople() >= 0);
    }

    @Test
    public void fleetUpkeepAboveTheCommandPointsCostsTriple() {
        Planet p = colony(0, 5, 5, me);
        int taxes = p.getTaxYield(me);
        for (int i = 0; i < 5; i++) ship(me, 1, p);  // five escorts, 2 each: exactly the 10 command points
        assertEquals(10, g.fleetUpkeepOf(me.ownerId));
        assertEquals(taxes - 10, g.netIncome(me));
        ship(me, 1, p);
        // The sixth escort lies above the command points, so its upkeep of 2 is charged three
        // times, an extra 6.
        assertEquals(taxes - 10 - 2 * 3, g.netIncome(me));
    }

    @Test
    public void buyingCostsAHumanThreeTimesTheMissingStockAndAComputerOnce() {
        Colony mine = colony(0, 5, 5, me).colony, theirs = colony(0, 9, 9, ai).colony;
        // Both colonies start with 5 in stock, so each lacks cost - 5; the human pays three times
        // that amount and the computer pays it once.
        int need = ItemData.buildings[0].cost - 5;
        for (Colony c : new Colony[] {mine, theirs}) {
            c.production = 0;
            c.stock = 5;
            c.buyProduction();
            assertEquals(ItemData.buildings[0].cost, c.stock);
        }
        assertEquals(100 - 3 * need, me.money);
        assertEquals(300 - need, ai.money);
    }

    // ---- ship figures (Ship, MapShip) ----

    @Test
    public void shipFiguresComeFromItsPartsAndOverloadedShipsAreUseless() {
        Ship d = me.designs[1];                        // the escort design: 2 drives, 2 armor, 7 weapons
        ItemData hull = ItemData.hulls[d.getPart(28)], eng = ItemData.engines[d.getPart(20)];
        ItemData arm = ItemData.armors[d.getPart(8)], com = ItemData.computers[d.getPart(24)];
        // weapons packs the weapon type in the high 16 bits and the weapon count in the low 16.
        ItemData wea = ItemData.weapons[d.weapons >> 16];
        // Armor scales with the hull size, which is hull.amount / 100 and never less than 1,
        // whereas the price below multiplies armor cost by hull.amount / 100 without that floor.
        int size = Math.max(1, hull.amount / 100), n = d.weapons & 0xffff;
        int used = eng.amount * d.getPart(12) + arm.amount * d.getPart(0) * size + com.amount + wea.amount * n;
        assertEquals(hull.amount - used, d.getRemaining());
        assertEquals(eng.rate * d.getPart(12) * 100 / used, d.getSpeed());
        assertEquals(arm.rate * d.getPart(0) * size, d.getDefence());
        assertEquals(wea.rate * n, d.getAttack());
        assertEquals(eng.cost * d.getPart(12) + arm.cost * d.getPart(0) * (hull.amount / 100) + com.cost
            + wea.cost * n + hull.cost, d.getPrice(me.ownerId));
        // Ninety-nine weapons use more space than the hull holds, and an overloaded design must
        // report zero speed, defence and attack.
        d.setWeapons(d.weapons >> 16, 99);
        assertTrue(d.getRemaining() < 0);
        assertEquals(0, d.getSpeed() + d.getDefence() + d.getAttack());
    }

    @Test
    public void aShipSellsForItsUndamagedShareAndForATenthAwayFromItsColonies() {
        Planet home = colony(0, 5, 5, me), away = colony(1, 9, 9, null);
        MapShip s = ship(me, 1, home);
        s.damagePercent = 25;
        int price = s.getPrice(me.ownerId);
        // At 25 percent damage the ship sells for 75 percent of its price; for a price of 200 that
        // is 150, and 15 once it stands away from its owner's colonies.
        assertEquals(price * 75 / 100, s.getSaleValue());
        s.position = away.coords;
        assertEquals(price * 75 / 100 / 10, s.getSaleValue());
    }

    // ---- research and branch levels (Player2.advanceTurn) ----

    @Test
    public void researchCompletesWhenItsCostIsReached() {
        me.researchTarget = 2;
        me.researchProgress = ItemData.technologies[2].cost - 1;
        // The argument is the points added to the branches this turn, so with 0 the research stays
        // one short of its cost until the test adds the last point itself.
        me.advanceTurn(0);
        assertFalse(me.hasTechBit(2));
        me.researchProgress++;
        me.advanceTurn(0);
        assertTrue(me.hasTechBit(2));
        assertEquals(0, me.researchTarget);
        assertEquals(0, me.researchProgress);
        assertTrue("the economy screen opens for the next choice", me.dirty);
        // Finishing research must also log an event of type 20 as the player's newest event.
        assertEquals(20, me.getEventType(me.getEventCount() - 1));
    }

    @Test
    public void branchesGrowByTheirShareAndRiseAtMostOneLevelATurn() {
        me.rates[0] = 100;
        for (int i = 1; i < 5; i++) me.rates[i] = 0;
        // All points go to branch 0, which starts at level 1 with a cost of 10, so 9 points leave
        // it at 90 percent.
        me.advanceTurn(9);
        assertEquals(1, me.levels[0]);
        assertEquals(90, me.getProgressPercent(0));
        me.advanceTurn(1);                           // 10 reaches the level 1 cost
        assertEquals(2, me.levels[0]);
        // Even 10000 points raise the level only once, and the progress comes back at 0 percent,
        // so no surplus carries over; branch 1, whose rate is 0, stays at level 1.
        me.advanceTurn(10000);
        assertEquals(3, me.levels[0]);
        assertEquals(1, me.levels[1]);
        assertEquals(0, me.getProgressPercent(0));
    }

    @Test
    public void technologiesNeedTheBranchLevelsTheirDigitsName() {
        ItemData grid = ItemData.technologies[10];   // Defense Grid, rate 203: branch 3 level 2, branch 5 level 3
        assertEquals(203, grid.rate);
        assertFalse(me.meetsRequirements(grid));
        // The digits name branches counted from 1, so branch 3 is levels[2] and branch 5 is
        // levels[4].
        me.levels[2] = 2;
        me.levels[4] = 3;
        assertTrue(me.meetsRequirements(grid));
        me.levels[2] = 1;
        assertFalse(me.meetsRequirements(grid));
    }

    // ---- battle outcome (Battle) ----

    @Test
    public void theStrongerFleetWinsAndTakesTheColony() {
        me.computerControlled = true;                       // two computer sides: fought out at once
        colony(0, 20, 20, me);
        Planet p = colony(0, 5, 5, ai);
        ship(ai, 0, p);
        for (int i = 0; i < 3; i++) ship(me, 4, p);
        Battle.startBattle();
        Battle b = g.currentBattle;
        assertNotNull(b);
        // With both sides computer controlled, one paint call fights the battle to its end.
        b.paint(null);
        assertTrue(b.finished);
        assertEquals(3, g.countShipsAt(5, 5));
        // The low byte of a ship's code holds its owner id, and ship indices at a position start
        // at 1.
        for (int i = 1; i <= 3; i++) assertEquals(me.ownerId, (byte) g.getShipAt(5, 5, i).code);
        assertEquals(me.ownerId, p.colony.owner);
        assertEquals(0, p.colony.stock);
        assertEquals(275, p.colony.morale);
    }

    @Test
    public void aSideWithShipsButNoColonyStillFights() {
        Planet free = colony(1, 8, 8, null);
        colony(0, 20, 20, ai);
        ship(me, 1, free);
        ship(ai, 1, free);
        Battle.startBattle();
        assertNotNull(g.currentBattle);
    }

    // ---- save and load round trip (StarGame.saveGame/loadGame, Player2 save/load) ----

    @Test
    public void aSavedGameLoadsBackPlayersStarsShipsAndDate() throws Exception {
        Planet p = colony(2, 5, 5, me);
        colony(0, 20, 20, ai);
        // 4095 + 2 lies above the largest twelve-bit value, so the round trip shows that
        // production keeps more than twelve bits.
        p.colony.production = 4095 + 2;
        p.colony.stock = 33;
        p.markExploredBy(ai.ownerId);
        MapShip s = ship(me, 3, p);
        // Same packing as coords: x = 7 in the low half and y = 9 in the high half.
        s.target = 7 | 9 << 16;
        s.damagePercent = 40;
        me.levels[3] = 4;
        me.rates[0] = 60;
        me.researchTarget = 7;
        me.researchProgress = 12;
        me.knownTechsLow = 0x55;
        me.tax = 30;
        me.designs[2].shipName = "Kestrel";
        g.month = 7;
        g.year = 2503;
        assertTrue(g.saveGame(5));
        // The month is changed before loading, so reading 7 back proves the load restored it.
        g.month = 1;
        assertTrue(load(5));
        // Loading replaces the player objects, so the players are found again by id.
        Player2 me2 = g.findPlayer(me.ownerId), ai2 = g.findPlayer(ai.ownerId);
        assertEquals(2, g.players.size());
        assertEquals(7, g.month);
        assertEquals(2503, g.year);
        assertEquals(4, me2.levels[3]);
        assertEquals(60, me2.rates[0]);
        assertEquals(7, me2.researchTarget);
        assertEquals(12, me2.researchProgress);
        assertEquals(0x55, me2.knownTechsLow);
        assertEquals(30, me2.tax);
        assertEquals("Kestrel", me2.designs[2].shipName);
        assertEquals(me.designs[3].parts, me2.designs[3].parts);
        assertTrue(ai2.computerControlled);
        Planet p2 = g.systemAt(5, 5);
        assertEquals(p.stats, p2.stats);
        assertTrue(p2.isExploredBy(ai.ownerId));
        assertEquals(4095 + 2, p2.colony.production);
        assertEquals(33, p2.colony.stock);
        assertEquals(p.colony.people, p2.colony.people);
        MapShip s2 = g.getShipAt(5, 5, 1);
        assertEquals(s.parts, s2.parts);
        assertEquals(s.target, s2.target);
        assertEquals(40, s2.damagePercent);
        assertEquals(me.designs[3].shipName, s2.getShipName());
    }


    @Test
    public void savingThreeTimesInOneSlotLoadsOneGame() throws Exception {
        colony(0, 5, 5, me);
        colony(0, 20, 20, ai);
        // Each save must overwrite the slot, so the load yields two players and two systems, not
        // three copies of each.
        for (int i = 0; i < 3; i++) assertTrue(g.saveGame(4));
        load(4);
        assertEquals(2, g.players.size());
        assertEquals(2, g.systems.size());
    }


    @Test
    public void theTurnsNewsHoldOnlyThatTurnsEvents() {
        Planet p = colony(0, 5, 5, me);
        colony(0, 20, 20, ai);
        // Event type 7 is logged before the round; once the computer plays and the round ends, the
        // human's news must no longer contain it.
        me.addEvent(7, p.coords, "");
        Game.call("nextPlayer");                     // the computer plays, the round ends
        for (int i = 0; i < me.getEventCount(); i++) assertNotEquals(7, me.getEventType(i));
    }
}
