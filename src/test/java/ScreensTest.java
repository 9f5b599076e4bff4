/*
 * Drives the title and map screens through key presses and checks the sizes, texts and layout
 * values they produce. The tests run in name order over one shared game: the first leaves the
 * splash, the second starts an EASY game on level 1, and later ones use that map, lose it, and
 * then write into the font's buffers directly.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title's texts, the options, the map's info screens and the unit menu on level 1, a lost level, and texts copied into entries. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {
    @Test
    public void a_titleMenuIsLaidOutFromTheFont() throws Exception {
        // The menu is as wide as the row of text 196 plus 8, and five rows of 13 plus 4 high; a
        // width above 40 rules out an empty row.
        GameState g = Game.start();
        Game.key(Game.SELECT);
        Game.waitState(60);
        assertEquals(g.font.getRowWidth(196) + 8, g.titleMenu.width);
        assertTrue(g.font.getRowWidth(196) > 40);
        assertEquals(5 * 13 + 4, g.titleMenu.height);

        Game.key(Game.DOWN, Game.SELECT);
        Game.waitState(61);
        // The fourth options entry, text 224, turns tips off; the cursor then moves to text 225
        // and the flag at 224 less 218 records the choice.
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

        // State 63 shows a text longer than one screen; one DOWN moves both the top line and the
        // text offset forward.
        Game.key(Game.DOWN, Game.SELECT);
        Game.waitState(63);
        assertTrue(g.lastLine > 0);
        Game.key(Game.DOWN);
        assertTrue(g.textLine > 0);
        assertTrue(g.textOffset > 0);
        Game.key(Game.BACK);
        Game.waitState(60);
    }

    @Test
    public void b_unitInfoAndMissionScreensShowTheLevel() throws Exception {
        Game.newGame(false);
        Game.toPlayerTurn();
        GameState g = Game.g;
        Player arden = g.players[1];
        Game.cursorTo(arden.stats[1], arden.stats[2]);
        // Key code 48, the MIDP 0 key, on Arden's tile opens his info on page 2; RIGHT steps
        // through pages 0 and 1, and MENU moves to another unit.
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
    public void c_unitMenuUsesItemsAndSwapsWeapons() throws Exception {
        GameState g = Game.g;
        Player mira = g.players[0], arden = g.players[1], bram = g.players[2], kael = g.players[3];
        // Arden, wounded by 10, uses an item with text 195; state 58 needs one SELECT before the
        // map returns.
        arden.changeHealth(-10);
        short hp = arden.stats[22];
        Game.act(1, arden.stats[1], arden.stats[2], 195);
        Game.waitState(58);
        Game.key(Game.SELECT);
        Game.waitState(29);
        assertTrue(arden.stats[22] > hp);

        assertEquals(1, g.distance(bram, mira));
        assertEquals(1, g.distance(bram, kael));
        // Using item 70 from Bram's slot 3 raises modifiers[7] by 3 for him and Kael but not for
        // Mira, though both stand one tile from him.
        bram.equip(3, g.addItem((byte) 70));
        int bramAttack = bram.modifiers[7], kaelAttack = kael.modifiers[7], miraAttack = mira.modifiers[7];
        Game.act(2, bram.stats[1], bram.stats[2], 195);
        Game.waitState(58);
        Game.key(Game.SELECT);
        Game.waitState(29);
        assertEquals(bramAttack + 3, bram.modifiers[7]);
        assertEquals(kaelAttack + 3, kael.modifiers[7]);
        assertEquals(miraAttack, mira.modifiers[7]);

        // Kael gets item 0 in slot 1; text 194, then DOWN and SELECT, swap the values in stats[16]
        // and stats[17].
        short lance = kael.stats[16];
        kael.equip(1, g.addItem((byte) 0));
        short sword = kael.stats[17];
        Game.act(3, kael.stats[1], kael.stats[2], 194);
        Game.waitState(57);
        Game.key(Game.DOWN, Game.SELECT);
        Game.waitState(29);
        assertEquals(sword, kael.stats[16]);
        assertEquals(lance, kael.stats[17]);
    }

    @Test
    public void d_defeatRestartsTheLevelFromNothing() throws Exception {
        GameState g = Game.g;
        // Losing unit 1 loses the level, which restarts from its start: the unit ready, stats[22]
        // equal to stats[27], 500 gold, and one item, in category 8 only.
        g.players[1].changeHealth(-99);
        Game.nudge();
        Game.waitFor(() -> g.state == 490 || g.state == 496, 5000);
        Game.toPlayerTurn();
        assertEquals(1, g.level);
        assertEquals(0, g.players[1].stats[26]);
        assertEquals(g.players[1].stats[27], g.players[1].stats[22]);
        assertEquals(500, g.gold);
        for (int n = 0; n < 10; n++)
            assertEquals(n == 8 ? 1 : 0, g.inventory[n].size());
        assertEquals(66, ((byte[]) g.inventory[8].elementAt(0))[0]);
    }

    @Test
    public void e_textsCopiedIntoAnEntryStayInsideIt() throws Exception {
        GameState g = Game.g;
        BitmapFont font = g.font;
        // A marker byte of 99 at the start of the next entry shows whether writing text 268 into
        // entry 38 spills past its end.
        int entry = g.textSlotBase + 38, next = font.charStart[entry + 1];
        font.charData[next] = 99;
        font.writeRow(268, entry, 0, (byte) 126);
        assertEquals(99, font.charData[next]);

        // An item info text made of -1 followed by text 120's first item makes wrapText return -1.
        font.rowItems[font.rowStart[g.itemInfoText]] = -1;
        font.rowItems[font.rowStart[g.itemInfoText] + 1] = font.rowItems[font.rowStart[120]];
        assertEquals(-1, font.wrapText(null, g.itemInfoText, 1, 0, 0, 106, 100, 4, 0));
    }
}
