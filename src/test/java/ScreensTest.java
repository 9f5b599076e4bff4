import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title's texts, the options, the map's info screens on level 1, and a lost level. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {
    @Test
    public void a_titleMenuIsLaidOutFromTheFont() throws Exception {
        GameState g = Game.start();
        Game.key(Game.SELECT);
        Game.waitState(60);
        assertEquals(g.font.getRowWidth(196) + 8, g.titleMenu.reserveA);
        assertTrue(g.font.getRowWidth(196) > 40);
        assertEquals(5 * 13 + 4, g.titleMenu.reserveB);

        Game.key(Game.DOWN, Game.SELECT);
        Game.waitState(61);
        Game.key(Game.DOWN, Game.DOWN, Game.DOWN);
        assertEquals(224, g.optionsMenu.ids[g.optionsMenu.index]);
        Game.key(Game.SELECT);
        assertFalse(g.tutorialOn);
        assertEquals(225, g.optionsMenu.ids[g.optionsMenu.index]);
        assertEquals(1, g.optionsMenu.flags[224 - 218]);
        Game.key(Game.BACK);
        Game.waitState(60);

        Game.key(Game.DOWN, Game.SELECT);
        Game.waitState(62);
        short version = g.font.rowItems[g.font.rowStart[268] + 5];
        byte[] expected = {1, 50, 0, 50, 0, 126};
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], g.font.charData[g.font.charStart[version] + 2 + i]);
        Game.key(Game.BACK);
        Game.waitState(60);

        Game.key(Game.DOWN, Game.SELECT);
        Game.waitState(63);
        assertTrue(g.lastLine > 0);
        Game.key(Game.DOWN);
        assertEquals(1, g.textLine);
        assertTrue(g.textOffset > 0);
        Game.key(Game.BACK);
        Game.waitState(60);
    }

    @Test
    public void b_unitInfoAndMissionScreensShowTheLevel() throws Exception {
        Game.newGame();
        Game.toPlayerTurn();
        GameState g = Game.g;
        Player arden = g.players[1];
        Game.cursorTo(arden.stats[1], arden.stats[2]);
        Game.key(48);
        Game.waitState(506);
        assertEquals(1, g.infoUnit);
        assertEquals(2, g.infoPage);
        assertEquals(g.itemData[1][10] + 0, g.layouts[7][6][1]);
        assertEquals(35, g.layouts[1][1][1]);
        Game.key(Game.RIGHT);
        assertEquals(0, g.infoPage);
        assertEquals(48 + 1, g.layouts[4][6][1]);
        assertEquals(158, g.layouts[4][7][1]);
        Game.key(Game.RIGHT);
        assertEquals(1, g.infoPage);
        assertEquals(g.categoryIcons[0], g.layouts[9][0][1]);
        Game.key(Game.MENU);
        assertNotEquals(1, g.infoUnit);
        Game.key(Game.BACK);
        Game.waitState(29);

        Game.gameMenu(208, 67, g.infoMenu, 212);
        Game.waitState(210);
        assertEquals(292, g.layouts[16][2][1]);
        Game.key(Game.BACK);
        Game.waitState(29);
    }

    @Test
    public void c_defeatRestartsTheLevel() throws Exception {
        GameState g = Game.g;
        g.players[1].changeHealth(-99);
        Game.nudge();
        Game.waitFor(() -> g.state == 490 || g.state == 496, 5000);
        Game.toPlayerTurn();
        assertEquals(1, g.level);
        assertEquals(0, g.players[1].stats[26]);
        assertEquals(g.players[1].stats[27], g.players[1].stats[22]);
    }
}
