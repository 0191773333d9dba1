/*
 * Boots the game once inside a windowless MicroEmulator, then drives it the way a player would.
 * Keys go in through MainMidlet.canvas, and progress is read back from StarGame's fields, private
 * ones by reflection. Every helper polls its condition every 10 ms against a deadline. The
 * navigation helpers build on each other: newGame and toMainMenu call toMap, and nextTurn calls
 * toMap and finishBattle, so each can be called from whatever screen the previous step left open.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

/** Starts MainMidlet once per JVM in MicroEmulator without a window, presses keys, waits. */
final class Game {
    /**
     * The soft keys use fixed codes. The direction and fire codes are read from the canvas in
     * start, because getKeyCode maps game actions per device.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static int UP, DOWN, LEFT, RIGHT, FIRE;
    /**
     * Guarded by the synchronized start, so a second caller returns at once and the emulator is
     * never booted twice.
     */
    private static boolean started;

    static synchronized void start() {
        if (started) return;
        started = true;
        // Set before the emulator loads any AWT class, so nothing tries to open a display.
        System.setProperty("java.awt.headless", "true");
        // Record stores are kept in memory, and the MIDlet is loaded by the system class loader,
        // so the MainMidlet statics the tests read are the ones the emulator runs.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MainMidlet"});
        // Up to 60 s for splashes and loading; screen mode 3 with a panel is the main menu.
        waitFor("main menu", () -> MainMidlet.gameEngine != null && mode() == 3 && engine().panel != null, 60000);
        // this thread also reads and writes the MIDlet's record stores
        org.microemu.MIDletBridge.setThreadMIDletContext(org.microemu.MIDletBridge.getMIDletContext(MainMidlet.instance));
        // The canvas exists only after the main menu has come up, so the key codes are looked up
        // here.
        UP = MainMidlet.canvas.getKeyCode(Canvas.UP);
        DOWN = MainMidlet.canvas.getKeyCode(Canvas.DOWN);
        LEFT = MainMidlet.canvas.getKeyCode(Canvas.LEFT);
        RIGHT = MainMidlet.canvas.getKeyCode(Canvas.RIGHT);
        FIRE = MainMidlet.canvas.getKeyCode(Canvas.FIRE);
    }

    static StarGame engine() { return MainMidlet.gameEngine; }
    static Panel panel() { return engine().panel; }
    /**
     * screenMode is private. The helpers treat 1 as the map, 2 as a battle and 3 as the main menu.
     */
    static int mode() { return (Integer) get("screenMode"); }

    static Object get(String field) { return get(engine(), field); }

    /**
     * getDeclaredField only searches the object's own class, so inherited fields cannot be read.
     * Any reflection failure becomes an AssertionError, which fails the calling test.
     */
    static Object get(Object o, String field) {
        try {
            Field f = o.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) { throw new AssertionError(e); }
    }

    static Object call(String method) { return call(engine(), method); }

    static Object call(Object o, String method) {
        try {
            Method m = o.getClass().getDeclaredMethod(method);
            m.setAccessible(true);
            return m.invoke(o);
        } catch (Exception e) { throw new AssertionError(e); }
    }

    /** Presses a key, waits until the game loop has taken it (it clears the key or starts keyDelay), releases it. */
    static void press(int key) {
        // First waits, at most 1.5 s and without failing, for the delay of the previous press to
        // run out; otherwise the new press could be swallowed.
        waitQuietly(() -> StarGame.keyDelay <= 0, 1500);
        MainMidlet.canvas.keyPressed(key);
        // The game loop has taken the press once it starts keyDelay or clears every held flag.
        // Only then is the key released, so that no press is lost.
        waitQuietly(() -> StarGame.keyDelay > 0 || !anyHeld(), 10000);
        MainMidlet.canvas.keyReleased(key);
    }

    static void press(int key, int times) { for (int i = 0; i < times; i++) press(key); }

    /** In the main menu: moves to the entry with the text of pref key and chooses it. */
    static void menu(String key) {
        waitFor("main menu", () -> mode() == 3 && panel() != null && panel().kind == 15 && panel().isOpen, 10000);
        String text = MainMidlet.getPref(key);
        int target = -1;
        // The last matching entry wins if a text appears twice.
        for (int i = 0; i < panel().items.size(); i++) if (((MenuItem) panel().items.elementAt(i)).text.equals(text)) target = i;
        if (target < 0) throw new AssertionError("no main menu entry " + key);
        // At most 20 DOWN presses, then the check below fails with the current state.
        for (int i = 0; i < 20 && panel().selectedIndex != target; i++) press(DOWN);
        if (panel().selectedIndex != target) throw new AssertionError("cannot select " + key + " in " + state());
        press(FIRE);
    }

    /** Closes help, overlays, screens and battles until the idle star map shows. */
    static void toMap() {
        long end = System.currentTimeMillis() + 60000;
        // Stops on the idle map, on the main menu, or after 60 s. The branches are ordered so that
        // a battle, then help, then news boxes are dealt with before ordinary overlays.
        while (!idleMap() && mode() != 3 && System.currentTimeMillis() < end) {
            StarGame g = engine();
            Panel p = g.panel;
            if (mode() == 2) finishBattle();
            else if (get("helpPanel") != null) press(FIRE);
            else if (p != null && p.kind == 13 && !p.hasContent) waitQuietly(() -> g.panel != p, 1000);
            else if (p != null && (p.kind == 13 || p.kind == 6 || p.kind == 14)) press(FIRE);
            else if (mode() == 1 && (p != null || get("fleet") != null || get("economyScreen") != null)) press(LEFT_SOFT);
            else waitQuietly(Game::idleMap, 300);
        }
        if (!idleMap() && mode() != 3) throw new AssertionError("could not reach the star map from " + state());
    }

    /** Closes the battle's intro banner, and its result banner once the fight is over. */
    static void finishBattle() {
        Battle b = engine().currentBattle;
        // b is captured first, so a battle that ends and is replaced on its own also ends the
        // wait. If b is still running, its banner is showing and FIRE dismisses it.
        waitQuietly(() -> b != engine().currentBattle || get(b, "banner") != null, 90000);
        if (b == engine().currentBattle) press(FIRE);
    }

    /** Ends the turn on the idle map; returns when the next human turn has opened its news. */
    static void nextTurn() {
        toMap();
        // The month is captured before the end-turn key, so the wait below can tell that a new
        // month has started.
        int m = engine().month;
        press(RIGHT_SOFT);
        waitFor("next month", () -> engine().month != m && !(Boolean) get("endTurnPending"), 20000);
        long end = System.currentTimeMillis() + 60000;
        // The computer turns may bring several battles, and each one is finished until the human
        // turn shows its intro. The final waitFor turns a 60 s timeout into a failure.
        while (!(mode() == 1 && (Boolean) get("turnIntroShown")) && System.currentTimeMillis() < end) {
            if (engine().currentBattle != null) finishBattle();
            else waitQuietly(() -> engine().currentBattle != null || (Boolean) get("turnIntroShown"), 1000);
        }
        waitFor("next turn", () -> mode() == 1 && (Boolean) get("turnIntroShown"), 1000);
    }

    static String state() {
        StarGame g = engine();
        // Only used to make timeout and assertion messages readable.
        return "mode " + mode() + " panel " + (g.panel == null ? "-" : g.panel.kind + "/" + g.panel.selectedIndex + " sub "
            + (g.panel.subPanel == null ? "-" : "" + g.panel.subPanel.listType) + " popup " + g.panel.popup) + " fleet " + get("fleet")
            + " economyScreen " + get("economyScreen") + " help " + get("helpPanel") + " currentBattle " + g.currentBattle + " month " + g.month
            + " player " + (g.player == null ? "-" : g.player.ownerId + (g.player.computerControlled ? "ai" : "")) + " delay " + StarGame.keyDelay;
    }

    static boolean idleMap() {
        StarGame g = engine();
        // Also requires a human player's turn whose intro has been shown, so computer turns never
        // count as idle.
        return mode() == 1 && g.panel == null && get("fleet") == null && get("economyScreen") == null
            && get("helpPanel") == null && g.currentBattle == null && !g.player.computerControlled && (Boolean) get("turnIntroShown");
    }

    /** From anywhere to the main menu, through the game menu's exit. */
    static void toMainMenu() {
        if (mode() != 3) toMap();
        if (mode() != 3) {
            press(LEFT_SOFT);
            waitFor("game menu", () -> panel() != null && panel().kind == 2, 5000);
            while (panel().selectedIndex != panel().items.size() - 1) press(UP);
            press(FIRE);
        }
        waitFor("main menu", () -> mode() == 3 && panel() != null && panel().kind == 15, 10000);
        // At most 20 presses. Popups and the score screen close with FIRE; sub-panels and the
        // setup screen close with the left soft key.
        for (int i = 0; i < 20 && (panel().subPanel != null || panel().popup != null || engine().setupActive || engine().showScores); i++) {
            if (panel().popup != null || engine().showScores) press(FIRE); else press(LEFT_SOFT);
        }
    }

    /** A new game against the given number of computer players, through the prologue, to the idle map. */
    static void newGame(int opponents) {
        toMainMenu();
        menu("new_game");
        waitFor("setup", () -> engine().setupActive, 5000);
        // From the start row, two rows up is the opponent count, and two rows down returns to the
        // start row.
        press(UP, 2);
        while (engine().opponentCount != opponents) press(LEFT);
        press(DOWN, 2);
        press(FIRE);
        waitFor("prologue", () -> panel().subPanel != null, 5000);
        press(FIRE);
        waitFor("first turn's help", () -> mode() == 1 && engine().inGame && get("helpPanel") != null, 20000);
        toMap();
    }

    /**
     * Any flag still set means the game loop has not yet consumed the press.
     */
    static boolean anyHeld() {
        return MainMidlet.upHeld || MainMidlet.downHeld || MainMidlet.leftHeld || MainMidlet.rightHeld
            || MainMidlet.fireHeld || MainMidlet.softLeftHeld || MainMidlet.softRightHeld || MainMidlet.action1Held
            || MainMidlet.action3Held || MainMidlet.action7Held || MainMidlet.action9Held;
    }

    static void waitFor(String what, Callable<Boolean> c, long ms) {
        if (!waitQuietly(c, ms)) {
            throw new AssertionError("timed out waiting for " + what + " in " + state());
        }
    }

    static boolean waitQuietly(Callable<Boolean> c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // A condition that throws counts as not yet true, since fields can be read halfway
            // through a game-loop update.
            try { if (Boolean.TRUE.equals(c.call())) return true; } catch (Exception e) { /* state in flux */ }
            // The condition is tried once before the deadline is checked, so even ms of 0
            // evaluates it.
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(10); } catch (InterruptedException e) { return false; }
        }
    }
}
