/*
 * Plays the game through its keys, one test per player task, in MicroEmulator. The tests share one
 * emulator booted by Game.start. They run in name order, and most begin with Game.newGame or
 * Game.toMainMenu, so each one sets up its own starting point. Star positions are packed with x in
 * the low 16 bits and y in the high 16. Helpers move the map cursor onto a star, open the home
 * colony, or send picked ships from the home star. Some tests change game fields directly to reach
 * a case quickly, such as moving enemy ships or granting an artifact.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One test per thing a player does, each played through MainMidlet's keys in MicroEmulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Jobs {
    @BeforeClass
    public static void start() { Game.start(); }

    static StarGame g() { return Game.engine(); }
    static Player2 me() { return g().player; }
    /**
     * The first system is the player's home; j02 checks that its colony belongs to the player.
     */
    static Planet home() { return (Planet) g().systems.elementAt(0); }

    /** The fire key on the home star opens the fleet window (ships stand there), fire again the colony. */
    static void openHomeColony() {
        Game.toMap();
        // Ships stand on the home star, so the first FIRE opens the fleet overlay. Its action row
        // is the colony entry, because actionType is 0 on an own colony; the second FIRE opens
        // panel kind 7.
        moveCursorTo(home());
        Game.press(Game.FIRE);
        Game.waitFor("fleet window", () -> Game.get("fleet") != null, 3000);
        Game.press(Game.FIRE);
        Game.waitFor("colony screen", () -> g().panel != null && g().panel.kind == 7, 3000);
    }

    static void moveCursorTo(Planet p) {
        int x = p.coords & 0xffff, y = p.coords >> 16;
        // While the fleet overlay is choosing a destination, the map cursor moves under it, so
        // toMap must not close it.
        if (Game.get("fleet") == null) Game.toMap();
        // Each axis takes at most 60 steps. The assertion compares the packed position, so for
        // example x 5 and y 3 give 5 | 3 << 16.
        for (int i = 0; i < 60 && g().cursorX != x; i++) Game.press(g().cursorX < x ? Game.RIGHT : Game.LEFT);
        for (int i = 0; i < 60 && g().cursorY != y; i++) Game.press(g().cursorY < y ? Game.DOWN : Game.UP);
        assertEquals(p.coords, g().cursorX | g().cursorY << 16);
    }

    static Planet nearestFreeStar() {
        Planet best = null;
        int hx = home().coords & 0xffff, hy = home().coords >> 16, bestD = 999;
        for (int i = 0; i < g().systems.size(); i++) {
            Planet p = (Planet) g().systems.elementAt(i);
            // Chebyshev distance, so a diagonal step counts as one. bestD starts at 999, and the
            // method returns null if no star lacks a colony.
            int d = Math.max(Math.abs((p.coords & 0xffff) - hx), Math.abs((p.coords >> 16) - hy));
            if (p.colony == null && d < bestD) { best = p; bestD = d; }
        }
        return best;
    }

    @Test
    public void j01_startShowsSplashesThenMainMenu() {
        Game.toMainMenu();
        // loadStep 9 means every splash step was shown.
        assertEquals("every splash step shown", 9, Game.get(MainMidlet.instance, "loadStep"));
        List<String> want = new ArrayList<>(), got = new ArrayList<>();
        // The continue entry exists only while a save or a running game exists.
        if (g().hasSave || g().inGame) want.add("continue");
        for (String k : new String[] {"tutorial", "new_game", "load", "options", "score_list", "main_help", "exit"}) want.add(k);
        for (int i = 0; i < want.size(); i++) want.set(i, MainMidlet.getPref(want.get(i)));
        for (Object o : Game.panel().items) got.add(((MenuItem) o).text);
        assertEquals(want, got);
        // The letter table comes from the settings, so a short table means they were not read.
        assertTrue("settings read from r", Panel.alphabet.length() > 20);
    }

    @Test
    public void j02_newGameSetupPrologueGalaxyFirstTurnHelp() {
        Game.toMainMenu();
        Game.menu("new_game");
        Game.waitFor("setup", () -> g().setupActive, 5000);
        // Four rows above the start row is the name row.
        Game.press(Game.UP, 4);
        Game.press(Game.FIRE);                       // name row: the letter editor
        assertNotNull(Game.panel().textEditor);
        String name = g().newPlayer.name;
        int c = Panel.alphabet.indexOf(name.charAt(0));
        // Inside the letter editor, DOWN moves the first letter one step along the alphabet and
        // FIRE confirms it. For example, if the name starts at index c, the expected name starts
        // with alphabet[c + 1]; trim drops trailing blanks.
        Game.press(Game.DOWN);                       // next letter
        Game.press(Game.FIRE);
        String want = (Panel.alphabet.charAt(c + 1) + name.substring(1)).trim();
        assertEquals(want, g().newPlayer.name);
        Game.press(Game.DOWN);
        int race = g().newPlayer.race;
        Game.press(Game.RIGHT);                      // race
        Game.press(Game.DOWN);
        Game.press(Game.LEFT);                       // opponents 3 -> 2
        Game.press(Game.DOWN);
        Game.press(Game.RIGHT);                      // difficulty 1 -> 2
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);                       // start: the prologue
        Game.waitFor("prologue", () -> Game.panel().subPanel != null && Game.panel().subPanel.listType == 42, 3000);
        Game.press(Game.FIRE);
        Game.waitFor("first turn's help", () -> Game.mode() == 1 && g().inGame && Game.get("helpPanel") != null, 20000);
        assertEquals(want, me().name);
        // One RIGHT press moves the race one step, wrapping at the number of species.
        assertEquals((race + 1) % Player2.speciesNames.length, me().race);
        // Two computer players plus the human make three.
        assertEquals(3, g().players.size());
        assertEquals(2, Game.get("gameDifficulty"));
        assertEquals(1, g().month);
        assertTrue(g().systems.size() >= 3);
        assertEquals(me().ownerId, home().colony.owner);
        assertEquals(4, g().countShipsAt(home().coords & 0xffff, home().coords >> 16));
        // The first help text is the first ';'-separated part of HELP0.
        assertEquals(MainMidlet.splitPref("HELP0", true, ';')[0], Game.get("helpText"));
    }

    @Test
    public void j03_tutorialMissionsShownAndCheckedInTurn() {
        Game.toMainMenu();
        Game.menu("tutorial");
        Game.waitFor("mission 0", () -> g().tutorialMode && Game.get("helpPanel") != null && Game.mode() == 1, 20000);
        assertEquals(0, Game.get("missionStep"));
        Game.press(Game.FIRE);                       // close the mission text
        openHomeColony();
        // Opening the colony screen advances the tutorial to mission 1.
        Game.waitFor("mission 1", () -> (Integer) Game.get("missionStep") == 1 && Game.get("helpPanel") != null, 5000);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);                       // construction row: the build list
        Panel list = g().panel.subPanel;
        assertNotNull(list);
        while (list.selectedValue() != 0) Game.press(Game.DOWN);
        Game.press(Game.FIRE);                       // Hydroponic Farm
        assertEquals(0, home().colony.production);
        Game.waitFor("mission 2", () -> (Integer) Game.get("missionStep") == 2 && Game.get("helpPanel") != null, 5000);
        Planet quessa = (Planet) g().systems.elementAt(16);
        // Colonizing system 16 directly stands in for mission 5. The six turns then check that no
        // computer ship targets it or the home star.
        g().colonize(me(), quessa);                  // as mission 5 founds it: the computer keeps away
        for (int t = 0; t < 6; t++) {
            Game.nextTurn();
            for (int i = 0; i < g().ships.size(); i++) {
                MapShip s = (MapShip) g().ships.elementAt(i);
                assertFalse("a computer fleet heads for Quessa or Alara", (byte) s.code != me().ownerId && (s.target == quessa.coords || s.target == home().coords));
            }
        }
    }

    @Test
    public void j04_starMapCursorScrollInfoBarAndShortcutKeys() throws Exception {
        Game.newGame(1);
        moveCursorTo(home());
        // The star info bar has reached its full height of 14.
        Game.waitFor("star info bar", () -> g().infoBarHeight == 14, 3000);
        // The direction is chosen so that 12 steps stay on the map. For example, with x 3 the
        // cursor moves right to 15; with x 20 it moves left to 8.
        int x = g().cursorX, sx = (Integer) Game.get("scrollX"), step = x < 15 ? Game.RIGHT : Game.LEFT;
        Game.press(step, 12);
        assertEquals(x + (x < 15 ? 12 : -12), g().cursorX);
        Game.waitFor("map scrolled", () -> (Integer) Game.get("scrollX") != sx, 3000);
        int back = step == Game.RIGHT ? Game.LEFT : Game.RIGHT, from = g().cursorX;
        Game.waitQuietly(() -> StarGame.keyDelay <= 0, 1500);
        long held = System.currentTimeMillis();
        // The key is pressed without Game.press, so it stays held for about 1 s.
        MainMidlet.canvas.keyPressed(back);          // a held key steps at once, then once per 8 ticks of 60 ms
        Thread.sleep(1000);
        MainMidlet.canvas.keyReleased(back);
        int steps = Math.abs(g().cursorX - from);
        // One step at once, then one per 480 ms (8 ticks of 60 ms). About 1000 ms held allows at
        // most 1 + 2 = 3 steps.
        assertTrue(steps + " steps", steps >= 1 && steps <= 1 + (System.currentTimeMillis() - held) / 480);
        // The shortcut keys '1', '3' and '9' open panel kinds 10, 9 and 3 in that order.
        int[] keys = {'1', '3', '9'}, kinds = {10, 9, 3};
        for (int i = 0; i < keys.length; i++) {
            Game.toMap();
            Game.press(keys[i]);
            int k = kinds[i];
            Game.waitFor("screen " + k, () -> g().panel != null && g().panel.kind == k, 3000);
        }
        Game.toMap();
        Game.press('7');
        Game.waitFor("economy screen", () -> Game.get("economyScreen") != null, 3000);
        Game.toMap();
    }

    @Test
    public void j05_colonyScreenPeopleBuildBuyDetails() {
        Game.newGame(1);
        openHomeColony();
        Colony col = home().colony;
        Panel p = g().panel;
        // The panel is drawn off-screen over a fill in the Graphics default colour, so any white
        // pixel must come from the panel.
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        shot.getGraphics().fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        p.paint(shot.getGraphics());
        int[] rgb = new int[24 * 16];
        // Reads a 24×16 block at x 79 (13 + 90 − 24), y 40, which is left of the food icon.
        shot.getRGB(rgb, 0, 24, 13 + 90 - 24, 40, 24, 16);  // left of the food icon: its figure in white
        boolean figure = false;
        for (int c : rgb) figure |= (c & 0xffffff) == 0xffffff;
        assertTrue("the food figure beside its icon", figure);
        Game.press(Game.DOWN, 2);                    // construction -> farmers
        assertEquals(1, p.selectedIndex);
        int farmers = col.getFarmers(), all = col.getPopulation();
        Game.press(Game.RIGHT);
        assertEquals(farmers + 1, col.getFarmers());
        // Moving one person into farming keeps the total population: farmers, workers, scientists
        // and free people still add up to it.
        assertEquals(all, col.getFarmers() + col.getWorkers() + col.getScientists() + col.getFreePeople());
        Game.press(Game.UP);
        Game.press(Game.RIGHT);                      // one colony: switching stays on it
        Game.press(Game.FIRE);                       // details
        assertTrue(p.isOpen);
        Game.press(Game.UP);                         // wraps to construction
        Game.press(Game.FIRE);
        while (p.subPanel.selectedValue() != 0) Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(0, col.production);
        // Money and price are read before buying, so the test can check that exactly the price was
        // paid and that the stock equals the farm's cost.
        int money = me().money, price = col.getBuyPrice();
        Game.press(Game.RIGHT);                      // buy
        Game.waitFor("buy question", () -> p.popup != null && p.popup.kind == 12, 3000);
        Game.press(Game.FIRE);
        assertEquals(money - price, me().money);
        assertEquals(ItemData.buildings[0].cost, col.stock);
        assertSame(home(), g().panel.planet);
    }

    /** Fire on the home star, pick the ships of the given grid cells, move, choose dest, fire. */
    static void sendShips(Planet dest, int... cells) {
        Game.toMap();
        moveCursorTo(home());
        Game.press(Game.FIRE);
        Fleet f = (Fleet) Game.get("fleet");
        // With nothing picked, DOWN skips the "move" row and goes straight to the grid.
        Game.press(Game.DOWN);                       // the grid (move is skipped while none is picked)
        assertEquals(2, f.state);
        for (int c : cells) {
            while (f.cursor != c) Game.press(f.cursor < c ? Game.RIGHT : Game.LEFT);
            Game.press(Game.FIRE);
        }
        // Once a ship is picked, UP reaches the "move" row.
        Game.press(Game.UP);
        assertEquals(1, f.state);
        Game.press(Game.FIRE);                       // move: choose the destination
        assertEquals(3, f.state);
        moveCursorTo(dest);
        Game.press(Game.FIRE);
        // Sending the fleet closes the overlay.
        assertNull(Game.get("fleet"));
    }

    /**
     * n counts from 1, as in getShipAt, so grid cell c holds ship c + 1.
     */
    static MapShip homeShip(int n) { return g().getShipAt(home().coords & 0xffff, home().coords >> 16, n); }

    @Test
    public void j06_fleetPickSendFoundColonySeeFigures() {
        Game.newGame(1);
        Planet dest = nearestFreeStar();
        // Ship 1 is the scout and ship 4 the colonist, which are grid cells 0 and 3.
        MapShip scout = homeShip(1), colonist = homeShip(4);
        assertTrue(colonist.isColonist());
        sendShips(dest, 0, 3);
        assertEquals(dest.coords, scout.target);
        assertEquals(dest.coords, colonist.target);
        // Ship 2 was not picked, so it keeps the home star as its target.
        assertEquals(home().coords, homeShip(2).target);
        // At most 15 turns for the colonist to arrive.
        for (int i = 0; i < 15 && colonist.position != dest.coords; i++) Game.nextTurn();
        assertEquals(dest.coords, colonist.position);
        moveCursorTo(dest);
        Game.press(Game.FIRE);
        // actionType 1 means a free star with one of the player's colonist ships on it.
        assertEquals(1, ((Fleet) Game.get("fleet")).actionType);
        Game.press(Game.FIRE);                       // found a colony? shows the star's figures
        Panel ask = g().panel;
        assertEquals(5, ask.kind);
        List<String> labels = new ArrayList<>();
        for (Object o : (java.util.Vector) Game.get(ask, "labels")) labels.add(((MenuItem) o).text);
        // The question box lists the star's food and capacity among its labels.
        assertTrue(labels.toString(), labels.contains("" + dest.getFood()) && labels.contains("" + dest.getCapacity()));
        Game.press(Game.FIRE);                       // yes
        assertNotNull(dest.colony);
        assertEquals(me().ownerId, dest.colony.owner);
        // Founding the colony uses up the colonist, so only the scout is left on the star.
        assertEquals(1, g().countShipsAt(dest.coords & 0xffff, dest.coords >> 16));
    }

    @Test
    public void j07_endOfTurnComputerPlaysColoniesGrowResearchShipsMoveExploreArtifacts() {
        Game.newGame(1);
        Player2 ai = (Player2) g().players.elementAt(1);
        // System 1 is the computer's home, and system 2 holds artifact 0, whose bonus is that
        // star's position.
        Planet aiHome = (Planet) g().systems.elementAt(1), art = (Planet) g().systems.elementAt(2);
        assertEquals(art.coords, ItemData.artifacts[0].bonus);
        MapShip scout = homeShip(1);
        sendShips(art, 0);
        // The expected money, research progress and growth are computed before the turn ends, from
        // the engine's own income and rate methods.
        int money = me().money + g().netIncome(me()), research = me().researchProgress + g().researchIncome(me());
        int growth = home().colony.growthProgress + home().getGrowthRate(), month = g().month;
        Game.nextTurn();
        assertEquals(month + 1, g().month);
        assertEquals(money, me().money);
        assertEquals(research, me().researchProgress);
        assertEquals(growth, home().colony.growthProgress);
        boolean aiMoved = false;
        for (int i = 0; i < g().ships.size(); i++) {
            MapShip s = (MapShip) g().ships.elementAt(i);
            // The computer counts as having moved if any of its ships stands away from its home.
            aiMoved |= (byte) s.code == ai.ownerId && s.position != aiHome.coords;
        }
        assertTrue("the computer player sent a ship", aiMoved);
        for (int i = 0; i < 10 && scout.position != art.coords; i++) Game.nextTurn();
        assertEquals(art.coords, scout.position);
        assertTrue("explored", art.isExploredBy(me().ownerId));
        assertTrue("artifact found", me().hasArtifact(0));
        // The artifact's label equals the star's name.
        assertEquals(art.name, ItemData.artifacts[0].label);
        assertTrue("the turn's news are shown", g().panel != null && g().panel.kind == 13 && g().panel.hasContent);
        Game.toMap();
    }

    @Test
    public void j08_battleOnOneCellIsShownAndTheColonyGoesToTheWinner() {
        Game.newGame(1);
        Player2 ai = (Player2) g().players.elementAt(1);
        for (int i = 0; i < g().ships.size(); i++) {       // the computer's fleet has arrived at our home
            MapShip s = (MapShip) g().ships.elementAt(i);
            // Every armed computer ship is placed on the home star with its target there too, so
            // the next turn starts a battle there.
            if ((byte) s.code == ai.ownerId && s.getStrength() > 0) s.position = s.target = home().coords;
        }
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("battle shown", () -> Game.mode() == 2 && g().currentBattle != null, 20000);
        Battle b = g().currentBattle;
        // The battle's map cell, packed the same way as coords, must be the home star.
        assertEquals(home().coords, (Integer) Game.get(b, "mapX") | (Integer) Game.get(b, "mapY") << 16);
        Game.waitFor("intro", () -> Game.get(b, "banner") != null, 5000);
        Game.press(Game.FIRE);
        Game.waitFor("result", () -> (Boolean) Game.get(b, "resultReady") && Game.get(b, "banner") != null, 90000);
        // The winner is read before closing the result banner, while the battle still exists.
        int winner = (Integer) Game.call(b, "winnerSide");
        Game.press(Game.FIRE);
        Game.waitFor("map again", () -> Game.mode() == 1 && g().currentBattle == null, 5000);
        int n = g().countShipsAt(home().coords & 0xffff, home().coords >> 16);
        // After the battle, every ship on the home star and the colony belong to the winning side.
        for (int i = 1; i <= n; i++) assertEquals(winner, (byte) homeShip(i).code);
        assertEquals(winner, home().colony.owner);
    }

    @Test
    public void j09_economyBranchRatesResearchShareChooseTechnologyAndArtifact() {
        Game.newGame(1);
        Game.press('7');
        Game.waitFor("economy", () -> Game.get("economyScreen") != null && !((EconomyScreen) Game.get("economyScreen")).isSlidingIn(), 3000);
        EconomyScreen b = (EconomyScreen) Game.get("economyScreen");
        Game.press(Game.DOWN);
        int r0 = me().rates[0], r1 = me().rates[1];
        // RIGHT moves 5 points from the second rate to the first.
        Game.press(Game.RIGHT);
        assertEquals(r0 + 5, me().rates[0]);
        assertEquals(r1 - 5, me().rates[1]);
        Game.press(Game.DOWN, 5);
        int share = me().researchShare;
        Game.press(Game.RIGHT);
        // The research share rises by 10, and the screen's research income must match the engine's
        // figure.
        assertEquals(share + 10, me().researchShare);
        assertEquals(g().researchIncome(me()), b.researchIncome);
        Game.press(Game.DOWN);                       // wraps to the heading
        Game.press(Game.RIGHT);                      // level 1 technologies
        assertEquals(1, b.stage);
        Game.press(Game.DOWN);
        while (((int[]) Game.get(b, "rows"))[b.selectedIndex - 1] != 1) Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertNotNull(b.subPanel);
        Game.press(Game.FIRE);                       // research
        assertEquals(1, me().researchTarget);
        me().addArtifact(3);                           // an artifact found on a star
        // Two LEFT presses go from level 1 through the economy page to the artifacts page, stage
        // 10.
        Game.press(Game.LEFT, 2);                    // level 1 -> economy -> artifacts
        assertEquals(10, b.stage);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        // Researching artifact 3 sets the target to 255 + 3.
        assertEquals(255 + 3, me().researchTarget);
        Game.toMap();
    }

    @Test
    public void j10_shipDesignNameHullEngineArmorComputerWeapon() {
        Game.newGame(1);
        Game.press('9');
        Game.waitFor("designs", () -> g().panel != null && g().panel.kind == 3, 3000);
        Game.press(Game.FIRE);
        Panel p = g().panel;
        assertEquals(4, p.kind);
        Ship d = p.design;
        assertSame(me().designs[0], d);
        String name = d.shipName;
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        // Editing a letter must change the design's name.
        assertNotEquals(name, d.shipName);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);                       // hulls
        while (p.subPanel.selectedValue() != 1) Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(1, d.getPart(28));
        // Parts 12 and 0 are each raised by one with RIGHT on their rows.
        int[] parts = {12, 0};
        for (int part : parts) {
            Game.press(Game.DOWN);
            int n = d.getPart(part);
            Game.press(Game.RIGHT);
            assertEquals(n + 1, d.getPart(part));
        }
        // Computer 3 is not known to the player. Choosing the only offered entry sets part 24 back
        // to 0.
        d.setPart(24, 3);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);                       // computers: only the known one is offered
        Game.press(Game.FIRE);
        assertEquals(0, d.getPart(24));
        Game.press(Game.DOWN);
        Game.press(Game.RIGHT);
        // The weapon count is kept in the low 16 bits.
        assertEquals(2, d.weapons & 0xffff);
        Game.toMap();
    }

    @Test
    public void j11_shipListSwapCommandSellInstallArtifact() {
        Game.newGame(1);
        MapShip s1 = homeShip(1), s2 = homeShip(2);
        s1.rank = 2;                                // a veteran scout
        Game.press('1');
        Game.waitFor("ship list", () -> g().panel != null && g().panel.kind == 10, 3000);
        Panel p = g().panel;
        assertEquals(4, p.counter);
        Game.press(Game.FIRE);
        Game.press(Game.UP, 2);                      // change command
        Game.press(Game.FIRE);
        assertEquals(1, p.selectionMode);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals(0, p.selectionMode);
        // Swapping commands exchanges the ranks of the two ships, so the veteran's rank 2 moves to
        // s2.
        assertEquals(0, s1.rank);
        assertEquals(2, s2.rank);
        Game.press(Game.FIRE);
        Game.press(Game.UP);                         // sell
        Game.press(Game.FIRE);
        // The expected money is computed before the sale, from s2's sale value.
        int money = me().money + s2.getSaleValue();
        Game.press(Game.FIRE);                       // yes
        assertEquals(money, me().money);
        assertEquals(3, g().countShipsOf(me().ownerId));
        // A sold ship is removed from the ship list.
        assertEquals(-1, g().ships.indexOf(s2));
        me().addArtifact(2);                           // a ship artifact, found and researched to the end
        me().researchTarget = 255 + 2;
        // Research for artifact 2 is already complete, so the next turn ends it and offers the
        // install.
        me().researchProgress = ItemData.artifacts[2].cost;
        int speed = s1.getSpeed();
        Game.toMap();
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("news", () -> g().panel != null && g().panel.kind == 13 && g().panel.hasContent, 20000);
        Game.press(Game.FIRE);
        assertEquals(14, g().panel.kind);
        Game.press(Game.FIRE);
        assertEquals(10, g().panel.kind);
        Game.press(Game.FIRE);
        assertEquals(-1, me().installSlot);
        // The installed artifact multiplies the scout's speed by four.
        assertEquals(4 * speed, s1.getSpeed());
        Game.toMap();
    }

    @Test
    public void j12_starMapOverviewTaxAndScoreScreens() {
        Game.newGame(1);
        Game.press('3');
        Game.waitFor("star map", () -> g().panel != null && g().panel.kind == 9, 3000);
        // Steps along the larger distance first. On this screen the cursor must land on a star
        // after every press.
        for (int i = 0; i < 20 && g().systemAt(g().cursorX, g().cursorY) != home(); i++) {
            int dx = (home().coords & 0xffff) - g().cursorX, dy = (home().coords >> 16) - g().cursorY;
            Game.press(Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? Game.RIGHT : Game.LEFT) : (dy > 0 ? Game.DOWN : Game.UP));
            assertNotNull(g().systemAt(g().cursorX, g().cursorY));
        }
        Game.press(Game.FIRE);
        assertEquals(7, g().panel.kind);
        assertSame(home(), g().panel.planet);
        Game.toMap();
        Game.press(Game.LEFT_SOFT);
        // The tax screen is six entries down the game menu; the score screen, below, is seven.
        Game.press(Game.DOWN, 6);
        Game.press(Game.FIRE);
        assertEquals(16, g().panel.kind);
        int tax = me().tax;
        Game.press(Game.RIGHT);
        assertEquals(tax + 10, me().tax);
        Game.toMap();
        Game.press(Game.LEFT_SOFT);
        Game.press(Game.DOWN, 7);
        Game.press(Game.FIRE);
        assertEquals(17, g().panel.kind);
        int[] ids = (int[]) Game.get(g().panel, "playerIds"), scores = (int[]) Game.get(g().panel, "scores");
        assertEquals(2, ids.length);
        assertTrue(scores[0] >= scores[1]);
        // Scores are sorted from highest to lowest, and each matches its player's total score.
        for (int i = 0; i < 2; i++) assertEquals(g().findPlayer(ids[i]).getTotalScore(), scores[i]);
        Game.toMap();
    }

    @Test
    public void j13_saveInASlotLoadItAndContinue() {
        Game.newGame(1);
        Game.press(Game.LEFT_SOFT);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);                       // save: the six slots
        Panel slots = g().panel.subPanel;
        // Two DOWN presses from the first of the six slots select the third.
        assertEquals(6, ((java.util.Vector) Game.get(slots, "choices")).size());
        Game.press(Game.DOWN, 2);
        Game.press(Game.FIRE);                       // slot 3
        assertNull(g().panel.subPanel);
        int month = g().month, year = g().year, ships = g().ships.size(), money = me().money;
        String name = me().name;
        Game.nextTurn();
        // Money is changed after the save, so the load below must restore the saved amount.
        me().money += 1000;
        Game.toMainMenu();
        Game.menu("load");
        Game.waitFor("slots", () -> Game.panel().subPanel != null, 3000);
        Panel list = Game.panel().subPanel;
        MenuItem third = (MenuItem) ((java.util.Vector) Game.get(list, "choices")).elementAt(2);
        // A slot is labelled with the player's name and the saved month and year.
        assertEquals(name + " " + month + "." + year, third.text);
        Game.press(Game.DOWN, 2);
        Game.press(Game.FIRE);
        Game.waitFor("loaded game", () -> Game.mode() == 1, 10000);
        assertEquals(month, g().month);
        assertEquals(ships, g().ships.size());
        assertEquals(money, me().money);
        assertEquals(name, me().name);
        Game.toMainMenu();
        Game.menu("continue");
        Game.waitFor("game again", () -> Game.mode() == 1, 5000);
        assertEquals(month, g().month);
        Game.toMap();
    }

    @Test
    public void j14_musicOptionIsKeptBetweenRuns() throws Exception {
        Game.toMainMenu();
        boolean on = SoundPlayer.isEnabled();
        Game.menu("options");
        Game.waitFor("options", () -> Game.panel().popup != null && Game.panel().popup.kind == 21, 3000);
        Game.press(Game.FIRE);
        assertEquals(!on, SoundPlayer.isEnabled());
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);                       // close: kept in the record store
        assertNull(Game.panel().popup);
        // Sound is set back to the default to imitate a fresh start; loading the common record
        // must bring back the stored setting.
        SoundPlayer.setEnabled(on);                  // a new run starts with the default ...
        Game.call("loadCommonRecord");               // ... and reads the stored setting
        assertEquals(!on, SoundPlayer.isEnabled());
        SoundPlayer.setEnabled(on);
        // Restores and stores the original setting, so later runs start the same way.
        Game.call("saveCommonRecord");
    }

    @Test
    public void j15_mainMenuHelpTopicsAndInGameHelpKey() {
        Game.toMainMenu();
        Game.menu("main_help");
        Panel p = Game.panel();
        Game.waitFor("topics", () -> p.subPanel != null && p.subPanel.listType == 40, 3000);
        // There is one topic choice per ';'-separated part of TOPICS.
        assertEquals(MainMidlet.splitPref("TOPICS", true, ';').length, ((java.util.Vector) Game.get(p.subPanel, "choices")).size());
        Game.press(Game.FIRE);
        assertEquals(42, p.subPanel.listType);
        Game.press(Game.LEFT_SOFT);
        assertEquals(40, p.subPanel.listType);
        Game.press(Game.LEFT_SOFT);
        assertNull(p.subPanel);
        Game.newGame(1);
        Game.press('1');
        Game.waitFor("ship list", () -> g().panel != null && g().panel.kind == 10, 3000);
        // The right soft key opens help for the screen that is showing, which is HELP6 for the
        // ship list.
        Game.press(Game.RIGHT_SOFT);
        assertNotNull(Game.get("helpPanel"));
        assertEquals(MainMidlet.splitPref("HELP6", true, ';')[0], Game.get("helpText"));
        Game.toMap();
    }

    @Test
    public void j16_victoryEpilogueAndScoreListEntry() {
        Game.newGame(1);
        Player2 ai = (Player2) g().players.elementAt(1);
        // Removes every colony and ship of the computer player, so the next turn ends in victory.
        // The ship loop runs backwards, so removals do not skip elements.
        for (int i = 0; i < g().systems.size(); i++) {   // the last enemy colony and ships fall
            Planet p = (Planet) g().systems.elementAt(i);
            if (p.colony != null && p.colony.owner == ai.ownerId) p.colony = null;
        }
        for (int i = g().ships.size() - 1; i >= 0; i--)
            if ((byte) ((MapShip) g().ships.elementAt(i)).code == ai.ownerId) g().ships.removeElementAt(i);
        // Fills slot 0 with the running game, so the test can check that the ending clears it.
        g().saveGame(0);                             // the continue slot holds the game, as an exit leaves it
        Game.nextTurn();
        assertTrue(me().victorious);
        // Closes up to five news boxes before the victory box.
        for (int i = 0; i < 5 && g().panel != null && g().panel.kind == 13; i++) Game.press(Game.FIRE);
        Game.waitFor("victory box", () -> g().panel != null && g().panel.kind == 6, 5000);
        Game.press(Game.FIRE);
        Game.waitFor("epilogue", () -> Game.mode() == 3 && Game.panel() != null && Game.panel().subPanel != null, 5000);
        Game.press(Game.FIRE);
        assertNull(Game.panel().subPanel);
        // After the epilogue, no game is running and no save is left to continue.
        assertFalse("the exit save writes no finished game", g().inGame);
        assertFalse(g().hasSave);
        assertEquals("nothing left to continue", false, Game.call("hasSaveRecord"));
        boolean listed = false;
        // The score list must have an entry with the player's name and total score.
        for (ItemData h : g().highScores) listed |= h.name.equals(me().name) && h.amount == me().getTotalScore();
        assertTrue("score list entry", listed);
    }

    @Test
    public void j16b_leftSoftKeyOnTheVictoryBoxAlsoEndsTheGame() {
        Game.newGame(1);
        Player2 ai = (Player2) g().players.elementAt(1);
        for (int i = 0; i < g().systems.size(); i++) {
            Planet p = (Planet) g().systems.elementAt(i);
            if (p.colony != null && p.colony.owner == ai.ownerId) p.colony = null;
        }
        for (int i = g().ships.size() - 1; i >= 0; i--)
            if ((byte) ((MapShip) g().ships.elementAt(i)).code == ai.ownerId) g().ships.removeElementAt(i);
        Game.nextTurn();
        for (int i = 0; i < 5 && g().panel != null && g().panel.kind == 13; i++) Game.press(Game.FIRE);
        Game.waitFor("victory box", () -> g().panel != null && g().panel.kind == 6, 5000);
        Game.press(Game.LEFT_SOFT);
        // The left soft key on the victory box also leads to the main menu.
        Game.waitFor("main menu with the epilogue", () -> Game.mode() == 3 && Game.panel() != null, 5000);
    }

    @Test
    public void j17_cheatCodeGivesEveryTechnology() {
        Game.newGame(1);
        assertFalse(me().hasTechBit(30));
        // The code keys are pressed and released directly, without waiting for the game loop
        // between them.
        for (char c : "137922466".toCharArray()) {
            MainMidlet.canvas.keyPressed(c);
            MainMidlet.canvas.keyReleased(c);
        }
        // Every bit of both tech masks is set, which gives -1.
        assertEquals(-1, me().knownTechsLow);
        assertEquals(-1, me().knownTechsHigh);
        Game.toMap();
    }

    @Test
    public void j18_exitFromGameMenuThenMainMenu() {
        // Runs last in name order; a game is started if none is running, so that exiting has one
        // to save.
        if (!g().inGame) Game.newGame(1);
        Game.toMainMenu();                           // the game menu's exit
        assertTrue(g().inGame);
        Game.menu("exit");
        // The MIDlet has ended once its running flag is cleared and its thread field is null.
        Game.waitFor("MIDlet ended", () -> !MainMidlet.running && Game.get(MainMidlet.instance, "thread") == null, 10000);
        assertEquals("saved on the way out", true, Game.call("hasSaveRecord"));
    }
}
