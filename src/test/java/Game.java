import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet the way the host does (MicroEmulator, headless, classes from this class path)
 * and plays it through its key handlers.
 */
final class Game {
    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, SELECT = -5, MENU = -6, BACK = -7;
    static GameState g;

    static GameState start() throws Exception {
        if (g == null) {
            Thread host = new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                    "--propertiesjad", "src/test/resources/game.jad", "GM"}));
            host.setDaemon(true);
            host.start();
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
        waitFor(() -> g.state == state && g.dialogType == 0, 20000);
    }

    /** One key, held for two frames so the 62 ms loop sees it. */
    static void key(int... codes) throws InterruptedException {
        for (int code : codes) {
            g.keyPressed(code);
            Thread.sleep(140);
            g.keyReleased(code);
            Thread.sleep(140);
        }
    }

    /** From the splash: title, options with tips off, then New game on the first difficulty. */
    static void newGame() throws Exception {
        start();
        if (g.state == 26)
            key(SELECT);
        waitState(60);
        if (g.tutorialOn) {
            key(DOWN, SELECT);
            waitState(61);
            key(DOWN, DOWN, DOWN, SELECT, BACK);
            waitState(60);
            key(UP);
        }
        key(SELECT);
        waitState(66);
        key(SELECT);
    }

    /** Closes the mission screen and the turn popups until the player's turn runs. */
    static void toPlayerTurn() throws Exception {
        waitState(300);
        key(BACK);
        waitFor(() -> g.state == 29 && g.currentGroup == 0 && g.dialogType == 0, 20000);
    }

    /** Moves the map cursor onto a tile, one key per tile. */
    static void cursorTo(int tileX, int tileY) throws InterruptedException {
        while (GameState.pixelToTileX(g.cursorX) != tileX)
            key(GameState.pixelToTileX(g.cursorX) < tileX ? RIGHT : LEFT);
        while (GameState.pixelToTileY(g.cursorY) != tileY)
            key(GameState.pixelToTileY(g.cursorY) < tileY ? DOWN : UP);
    }
}
