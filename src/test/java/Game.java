import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet the way the host does (MicroEmulator, headless, classes from this class path)
 * and plays it through its key handlers.
 */
final class Game {
    /**
     * Handset key codes as the game's keyPressed receives them; MENU and BACK are the soft keys.
     */
    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, SELECT = -5, MENU = -6, BACK = -7;
    static GameState g;

    static GameState start() throws Exception {
        // One host per JVM, so all test classes share this game and its state.
        if (g == null) {
            // The system class loader makes the test see the same GameState.instance as the game.
            // An in-memory store means saves last only for this run.
            Thread host = new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                    "--propertiesjad", "src/test/resources/game.jad", "GM"}));
            // A daemon thread lets the JVM exit while the host still runs.
            host.setDaemon(true);
            host.start();
            // 26 is the splash state.
            waitFor(() -> GameState.instance != null && GameState.instance.state == 26, 30000);
            g = GameState.instance;
        }
        return g;
    }

    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out; state " + (g == null ? -1 : g.state));
            Thread.sleep(20);
        }
    }

    static void waitState(int state) throws InterruptedException {
        // The state alone is not enough; an open dialog (dialogType not 0) still takes the keys.
        waitFor(() -> g.state == state && g.dialogType == 0, 20000);
    }

    /** One key, held for two frames so the 62 ms loop sees it. */
    static void key(int... codes) throws InterruptedException {
        for (int code : codes) {
            g.keyPressed(code);
            Thread.sleep(140);
            g.keyReleased(code);
            // The release is also held, so the next press of the same key reads as new.
            Thread.sleep(140);
        }
    }

    /** From the splash: title, options with tips off, then New game on EASY or HARD. */
    static void newGame(boolean hard) throws Exception {
        start();
        // Skips the splash only if it is still showing, so this also works after other tests.
        if (g.state == 26)
            key(SELECT);
        waitState(60);
        if (g.tutorialOn) {
            key(DOWN, SELECT);
            waitState(61);
            key(DOWN, DOWN, DOWN, SELECT, BACK);
            waitState(60);
        }
        choose(g.titleMenu, 196);
        waitState(66);
        choose(g.difficultyMenu, hard ? 217 : 216);
    }

    /** Closes the mission screen and the turn popups until the player's turn runs. */
    static void toPlayerTurn() throws Exception {
        waitState(300);
        key(BACK);
        waitFor(() -> g.state == 29 && g.currentGroup == 0 && g.dialogType == 0, 20000);
    }

    /** Moves the map cursor onto a tile, one step a key press. */
    static void cursorTo(int tileX, int tileY) throws InterruptedException {
        while (GameState.pixelToTileX(g.cursorX) != tileX || GameState.pixelToTileY(g.cursorY) != tileY) {
            int x = g.cursorX, y = g.cursorY;
            // Steps horizontally first, then vertically.
            int code = GameState.pixelToTileX(x) < tileX ? RIGHT : GameState.pixelToTileX(x) > tileX ? LEFT
                    : GameState.pixelToTileY(y) < tileY ? DOWN : UP;
            g.keyPressed(code);
            // Waits until the cursor has moved rather than for a fixed time.
            waitFor(() -> g.cursorX != x || g.cursorY != y, 2000);
            g.keyReleased(code);
            Thread.sleep(130);
        }
    }

    /** Moves the map cursor one tile, which has the game check the level's conditions. */
    static void nudge() throws InterruptedException {
        // Steps right from column 0, so the move never pushes against the left edge.
        key(GameState.pixelToTileX(g.cursorX) == 0 ? RIGHT : LEFT);
    }

    /** Picks a menu entry by its text id. */
    static void choose(SlotSelector menu, int textId) throws InterruptedException {
        // Only presses DOWN. An entry above the cursor is found only if the list wraps, and the
        // search fails after more than size presses.
        for (int tries = 0; menu.ids[menu.index] != textId; tries++) {
            if (tries > menu.size)
                throw new AssertionError("no entry " + textId + " in state " + g.state + ", at " + menu.ids[menu.index]);
            key(DOWN);
        }
        key(SELECT);
    }

    /** Selects the player's unit, which shows its move range. */
    static void select(Player unit) throws InterruptedException {
        cursorTo(unit.stats[1], unit.stats[2]);
        key(SELECT);
        waitState(501);
    }

    /** Moves the selected unit to a tile, which opens the unit menu. */
    static void moveTo(int tileX, int tileY) throws InterruptedException {
        cursorTo(tileX, tileY);
        key(SELECT);
        waitState(502);
    }

    /** The player's unit moves to a tile and takes an action from the unit menu. */
    static void act(int unitId, int tileX, int tileY, int actionText) throws InterruptedException {
        select(g.players[unitId]);
        moveTo(tileX, tileY);
        choose(g.unitActionMenu, actionText);
    }

    /** Opens a game menu entry (208 info, 209 quit) and, in its submenu, another. */
    static void gameMenu(int entry, int submenuState, SlotSelector submenu, int subEntry) throws InterruptedException {
        key(MENU);
        waitState(65);
        choose(g.gameMenu, entry);
        waitState(submenuState);
        choose(submenu, subEntry);
    }

    /** Ends the player's turn from the game menu and waits for the player's next turn. */
    static void endTurn() throws InterruptedException {
        int turn = g.turnNumber;
        key(MENU);
        waitState(65);
        choose(g.gameMenu, 204);
        // Allows 60 s, since every computer side plays between the two player turns.
        waitFor(() -> g.turnNumber > turn && g.currentGroup == 0 && g.state == 29 && g.dialogType == 0, 60000);
    }
}
