/*
 * Plays one game through its levels in the order that NAME_ASCENDING gives the method names, so
 * each test starts from the screen and level the one before it left, and all of them share the
 * GameState held in g. Units are removed with defeat, and levels are jumped to by setting
 * savedLevel and continuing from the title. The player's moves go through Game's key presses and
 * its waits for a state. The checks cover winning by rout, by the leader and by seizing,
 * continuing a save, the shop and inventory, deployment, the buildings overview, the last level, a
 * taught skill and the computer's sides.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Levels in order through the running game: win, save, continue, seize, the preparation screens, and the computer's sides. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {
    /**
     * Set only in the first test, so a later test run on its own meets null here.
     */
    static GameState g;

    /**
     * A 99 point loss is taken as enough to remove any unit these levels hold; the level's
     * conditions are checked only later, so callers nudge the cursor or act afterwards.
     */
    static void defeat(int unitId) {
        g.players[unitId].changeHealth(-99);
    }

    /** From the title: continue a save set to the level, which opens its preparation menu. */
    static void continueSavedLevel(int level) throws Exception {
        // Only savedLevel changes; continuing from the title then loads that level as if a save
        // had reached it.
        g.savedLevel = level;
        Game.choose(g.titleMenu, 197);
        Game.waitState(507);
    }

    /** From the map: quit to the title, continue a save set to the level, and start it from the preparation menu. */
    static void playSavedLevel(int level) throws Exception {
        // Waiting for the title state before continuing keeps the following key presses off the
        // map.
        Game.gameMenu(209, 68, g.quitMenu, 215);
        Game.waitState(60);
        continueSavedLevel(level);
        // Text 232 starts the level from its preparation menu, then the mission screen and turn
        // popups are closed.
        Game.choose(g.preparationMenu, 232);
        Game.toPlayerTurn();
    }

    @Test
    public void a_levelOneLoadsAndIsWonByRout() throws Exception {
        Game.newGame(false);
        Game.toPlayerTurn();
        g = Game.g;
        assertEquals(1, g.level);
        assertEquals(8, g.mapWidth);
        assertEquals(4, g.groups[0].unitCount);
        // Each deployed unit's id must sit in layer 1 of its own tile, the layer SideGroup reads
        // unit ids from.
        for (int i = 0; i < 4; i++) {
            Player unit = g.players[g.groups[0].unitIds[i]];
            assertEquals(unit.stats[0], g.tileGrid[unit.stats[1]][unit.stats[2]][1]);
        }
        assertEquals(500, g.gold);

        // Two of the three enemies go first; with one left, the action below must return the map
        // to state 29 with the level still 1.
        defeat(13);
        defeat(14);
        Player arden = g.players[1];
        Game.act(1, arden.stats[1], arden.stats[2], 193);
        assertEquals(29, g.state);
        assertEquals(1, g.level);

        // With the last enemy gone, the cursor move makes the game check the level's conditions;
        // level 2 is also written as the saved level and brings a fifth party member.
        defeat(15);
        Game.nudge();
        Game.toPlayerTurn();
        assertEquals(2, g.level);
        assertEquals(2, g.savedLevel);
        assertEquals(5, g.groups[0].unitCount);
    }

    @Test
    public void b_continueResumesTheSavedLevel() throws Exception {
        // After the quit, the title menu's flag at index 1 must be 0 before continue, text 197, is
        // chosen.
        Game.gameMenu(209, 68, g.quitMenu, 215);
        Game.waitState(60);
        assertEquals(0, g.titleMenu.flags[1]);
        Game.choose(g.titleMenu, 197);
        Game.toPlayerTurn();
        assertEquals(2, g.level);
        assertEquals(5, g.groups[0].unitCount);
        assertEquals(0, g.players[13].stats[5]);
    }

    @Test
    public void c_levelTwoIsWonByDefeatingTheLeader() throws Exception {
        // Only unit 13 is removed, yet the level advances.
        defeat(13);
        Game.nudge();
        Game.toPlayerTurn();
        assertEquals(3, g.level);
    }

    @Test
    public void d_levelThreeIsWonBySeizingTheCastle() throws Exception {
        // Every unit of side 1 is removed first, so no enemy stands on the rider's way.
        for (int i = 0; i < g.groups[1].unitCount; i++)
            defeat(g.groups[1].unitIds[i]);
        // The castle is the building whose column 2 holds 2; if several match, the last is kept.
        // Columns 0 and 1 give its tile.
        byte castle = -1;
        for (byte b = 0; b < GameState.buildingCount; b++)
            if (g.buildings[b][2] == 2)
                castle = b;
        int castleX = g.buildings[castle][0], castleY = g.buildings[castle][1];
        Player rider = g.players[3];
        // Each turn the rider moves to the reachable tile nearest the castle in Manhattan
        // distance, keeping its own tile on ties; from 5 tiles away with 3 straight tiles of move
        // it stops 2 away. The loop ends only on the castle tile itself.
        while (true) {
            int bestX = rider.stats[1], bestY = rider.stats[2];
            Game.select(rider);
            for (int x = 0; x < g.mapWidth; x++)
                for (int y = 0; y < g.mapHeight; y++)
                    if (g.canMoveTo(rider, x, y)
                            && Math.abs(x - castleX) + Math.abs(y - castleY) < Math.abs(bestX - castleX) + Math.abs(bestY - castleY)) {
                        bestX = x;
                        bestY = y;
                    }
            Game.moveTo(bestX, bestY);
            if (bestX == castleX && bestY == castleY)
                break;
            // Flags are indexed by text id less 189, so this is the flag for text 192, which must
            // be 1 before the rider waits out the turn.
            assertEquals(1, g.unitActionMenu.flags[192 - 189]);
            Game.choose(g.unitActionMenu, 193);
            // Game.endTurn waits for the player's next turn, so the rider is ready again.
            Game.endTurn();
        }
        // Text 192 on the castle tile ends the level; the advance to level 4 and its preparation
        // menu take many frames, hence the long wait.
        Game.choose(g.unitActionMenu, 192);
        Game.waitFor(() -> g.level == 4, 20000);
        Game.waitState(507);
    }

    @Test
    public void e_shopBuysAndInventorySells() throws Exception {
        Game.choose(g.preparationMenu, 230);
        Game.waitState(511);
        byte[] item = (byte[]) g.shopStock[0].elementAt(0);
        // The price is the item's column 2 times 50; a column value of 3 costs 150 gold, and
        // selling returns half, 75.
        int price = g.itemData[item[0]][2] * 50;
        int gold = g.gold, owned = g.inventory[0].size();
        Game.key(Game.SELECT);
        Game.waitState(75);
        Game.choose(g.itemActionMenu, 240);
        Game.waitState(511);
        assertEquals(gold - price, g.gold);
        assertEquals(owned + 1, g.inventory[0].size());

        // MENU moves from the shop in state 511 to the inventory in state 510, where text 239
        // sells the selected entry.
        Game.key(Game.MENU);
        Game.waitState(510);
        Game.key(Game.SELECT);
        Game.waitState(75);
        Game.choose(g.itemActionMenu, 239);
        Game.waitState(510);
        // Integer division halves the price, so an odd price rounds down: 150 returns 75, but 175
        // would return 87.
        assertEquals(gold - price + price / 2, g.gold);
        assertEquals(owned, g.inventory[0].size());
        Game.key(Game.BACK);
        Game.waitState(507);
    }

    @Test
    public void f_itemsAreRemovedAndEquipped() throws Exception {
        // Text 228 opens the party list, and text 35 is Arden's entry, whose items are shown after
        // MENU.
        Game.choose(g.preparationMenu, 228);
        Game.waitState(508);
        Game.choose(g.unitListMenu, 35);
        Game.key(Game.MENU);
        Game.waitState(509);
        Player arden = g.players[1];
        assertEquals(1, g.infoUnit);
        // Three DOWNs reach item slot 3; taking its item out with text 237 adds one entry to
        // inventory category 8.
        Game.key(Game.DOWN, Game.DOWN, Game.DOWN);
        assertEquals(3, g.listIndex);
        int stock = g.inventory[8].size();
        Game.key(Game.SELECT);
        Game.waitState(75);
        Game.choose(g.itemActionMenu, 237);
        Game.waitState(509);
        assertNull(arden.items[3]);
        assertEquals(stock + 1, g.inventory[8].size());

        // Three DOWNs again reach the now empty slot 3; text 236 opens the inventory at category
        // 8, and SELECT puts the selected entry back in the slot.
        Game.key(Game.DOWN, Game.DOWN, Game.DOWN, Game.SELECT);
        Game.waitState(75);
        Game.choose(g.itemActionMenu, 236);
        Game.waitState(510);
        assertEquals(8, g.category);
        Game.key(Game.SELECT);
        Game.waitState(509);
        assertNotNull(arden.items[3]);
        assertEquals(stock, g.inventory[8].size());

        Game.key(Game.BACK);
        Game.waitState(508);
    }

    @Test
    public void g_deployLeavesOutTheRemovedMemberOnly() throws Exception {
        // Choosing Arden's entry leaves the count as it was, while choosing Kael's lowers it by
        // one.
        int count = g.selectedCount;
        Game.choose(g.unitListMenu, 35);
        assertEquals(count, g.selectedCount);
        Player kael = g.players[3];
        Game.choose(g.unitListMenu, kael.getNameId());
        assertEquals(count - 1, g.selectedCount);

        Game.key(Game.BACK);
        Game.waitState(507);
        Game.choose(g.preparationMenu, 232);
        Game.toPlayerTurn();
        assertEquals(4, g.level);
        // Counts side 0 units over the map's unit layer, where a negative id is an empty tile;
        // Kael's id must appear on no tile.
        int onMap = 0;
        for (int x = 0; x < g.mapWidth; x++)
            for (int y = 0; y < g.mapHeight; y++) {
                byte id = g.tileGrid[x][y][1];
                assertNotEquals(kael.stats[0], id);
                if (id >= 0 && g.players[id].stats[3] == 0)
                    onMap++;
            }
        assertEquals(count - 1, onMap);
    }

    @Test
    public void h_buildingsOverviewListsEachSide() throws Exception {
        // Text 213 opens the buildings overview on group 0 with no kinds listed; LEFT wraps back
        // from group 0 to group 3, which lists one.
        Game.gameMenu(208, 67, g.infoMenu, 213);
        Game.waitState(513);
        assertEquals(0, g.transferGroup);
        assertEquals(0, g.buildingKinds);
        Game.key(Game.LEFT);
        assertEquals(3, g.transferGroup);
        assertEquals(318, g.layouts[2][0][1]);
        assertEquals(1, g.buildingKinds);
        assertEquals(1, g.layouts[14][0][1]);
        assertEquals(1, g.layouts[14][6][1]);
        Game.key(Game.BACK);
        Game.waitState(29);
    }

    @Test
    public void i_winningTheLastLevelReturnsToTheTitle() throws Exception {
        // Level 15 is entered from a save; defeating unit 13 there leads back to the title, state
        // 60, and not to another level.
        playSavedLevel(15);
        assertEquals(15, g.level);
        defeat(13);
        Game.nudge();
        Game.waitState(60);
    }

    @Test
    public void j_levelNineTeachesTheRuneSkillForAPoint() throws Exception {
        continueSavedLevel(9);
        Player arden = g.players[1];
        // Level 9 gives one point in reviveCount; text 231 and then Arden's entry spend it and set
        // his stats[15] to 100.
        assertEquals(1, g.reviveCount);
        Game.choose(g.preparationMenu, 231);
        Game.waitState(518);
        Game.choose(g.unitListMenu, 35);
        assertEquals(0, g.reviveCount);
        assertEquals(100, arden.stats[15]);
        // The point is put back by hand and Arden chosen again; it stays unspent and stats[15]
        // stays 100, so the skill is taught once.
        g.reviveCount = 1;
        Game.key(Game.SELECT);
        assertEquals(1, g.reviveCount);
        assertEquals(100, arden.stats[15]);

        Game.key(Game.BACK);
        Game.waitState(507);
        Game.choose(g.preparationMenu, 228);
        Game.waitState(508);
        Game.choose(g.unitListMenu, 35);
        Game.key(Game.MENU);
        Game.waitState(509);
        // DOWN and SELECT pick item slot 1; text 236 opens the inventory, MENU moves on to state
        // 511, and LEFT steps to category 9, whose item ends up in slot 1.
        Game.key(Game.DOWN, Game.SELECT);
        Game.waitState(75);
        Game.choose(g.itemActionMenu, 236);
        Game.waitState(510);
        Game.key(Game.MENU);
        Game.waitState(511);
        Game.key(Game.LEFT);
        assertEquals(9, g.category);
        Game.key(Game.SELECT);
        Game.waitState(509);
        assertEquals(9, g.itemData[arden.items[1][0]][0]);
        Game.key(Game.BACK);
        Game.waitState(508);
        Game.key(Game.BACK);
        Game.waitState(507);
    }

    @Test
    public void k_computerHealerHealsAWoundedAlly() throws Exception {
        Game.choose(g.preparationMenu, 232);
        Game.toPlayerTurn();
        // Unit 13 is wounded by 8 so the computer's healer, unit 16, has a target; after that
        // side's turn the ally has more health in stats[22] and the healer stands one tile from
        // it.
        Player healer = g.players[16], wounded = g.players[13];
        assertEquals(5, healer.stats[4]);
        wounded.changeHealth(-8);
        short hp = wounded.stats[22];
        Game.endTurn();
        assertTrue(wounded.stats[22] > hp);
        assertEquals(1, g.distance(healer, wounded));
    }

    @Test
    public void l_thirdSideTakesItsTurnAndHandsItOn() throws Exception {
        // Level 5 has a third side with two units; after the player's turn both must hold 5 in
        // stats[26], so that side took its turn before the player's next one.
        playSavedLevel(5);
        assertEquals(2, g.groups[2].unitCount);
        Game.endTurn();
        for (int i = 0; i < 2; i++)
            assertEquals(5, g.players[g.groups[2].unitIds[i]].stats[26]);
    }
}
