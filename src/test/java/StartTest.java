/*
 * Checks that starting the host brings up the game with its font and 72 item rows, and that
 * pausing stops key handling until the app is started again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void hostStartsTheLoopWhichPausesAndResumes() throws Exception {
        GameState g = Game.start();
        assertEquals(2, GM.instance.appState);
        assertNotNull(g.font);
        assertEquals(72, g.itemData.length);
        Game.key(Game.SELECT);
        Game.waitState(60);

        GM.instance.pauseApp();
        assertTrue(g.paused);
        Game.key(Game.DOWN);
        assertEquals(0, g.titleMenu.index);

        GM.instance.startApp();
        assertFalse(g.paused);
        Game.key(Game.DOWN);
        assertEquals(3, g.titleMenu.index);
    }
}
