/*
 * Plays level 1 turn by turn on one shared game, first on HARD and then on EASY after quitting,
 * checking how SideGroup moves the computer's side and attacks with it. The helpers sum, over side
 * 1's units, each one's distance to the nearest party unit, so a smaller sum after a turn means
 * that side closed in. The last test calls Player's damage and level methods directly.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 1 played turn by turn: the computer's side on HARD and EASY, its attacks, the player's attack, and the damage and growth rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TurnTest {
    static GameState g;

    /**
     * Starting from 99 keeps any real distance smaller; with no party units 99 is returned.
     */
    private static int nearestPartyDistance(Player enemy) {
        int best = 99;
        for (int i = 0; i < g.groups[0].unitCount; i++)
            best = Math.min(best, g.distance(enemy, g.players[g.groups[0].unitIds[i]]));
        return best;
    }

    private static int enemyDistances() {
        int sum = 0;
        for (int i = 0; i < g.groups[1].unitCount; i++)
            sum += nearestPartyDistance(g.players[g.groups[1].unitIds[i]]);
        return sum;
    }

    @Test
    public void a_enemySideMovesTowardTheParty() throws Exception {
        Game.newGame(true);
        Game.toPlayerTurn();
        g = Game.g;
        // Group 2 has no units on level 1, so load marked it 13 and endTurn passes it by.
        assertEquals(13, g.groups[2].status);
        assertEquals(3, g.groups[1].unitCount);
        int before = enemyDistances();

        // On HARD a unit with no target in reach still moves toward the nearest one, so the summed
        // distances must drop; each enemy ends with 5 in stats[26] and stands in its tile's unit
        // layer.
        Game.endTurn();
        assertEquals(1, g.turnNumber);
        for (int i = 0; i < 3; i++) {
            Player enemy = g.players[g.groups[1].unitIds[i]];
            assertEquals(5, enemy.stats[26]);
            assertEquals(enemy.stats[0], g.tileGrid[enemy.stats[1]][enemy.stats[2]][1]);
        }
        assertTrue(enemyDistances() < before);
    }

    @Test
    public void b_enemyAttacksAUnitInReach() throws Exception {
        // Clearing attacker first leaves only a battle of this turn to be seen; the watcher thread
        // polls until turn 2 for dialog text 327 and a battle led by side 1.
        g.attacker = null;
        boolean[] seen = new boolean[2];
        Thread watch = new Thread(() -> {
            while (g.turnNumber < 2) {
                seen[0] |= g.dialogType == 2 && g.dialogText == 327;
                seen[1] |= g.state == 100 && g.attacker.stats[3] == 1;
                Thread.yield();
            }
        });
        watch.start();
        Game.endTurn();
        watch.join();
        assertTrue(seen[0]);
        assertTrue(seen[1]);
        assertEquals(0, g.defender.stats[3]);
        assertEquals(1, g.distance(g.attacker, g.defender));
    }

    @Test
    public void c_playerAttacksThroughThePreview() throws Exception {
        // Takes the first ready, non healer unit with a reachable tile whose Manhattan distance to
        // an idle enemy lies within getItemStat 0 and 1 of slot 0; a weapon with both at 1 needs
        // an adjacent tile.
        for (int i = 0; i < g.groups[0].unitCount; i++) {
            Player unit = g.players[g.groups[0].unitIds[i]];
            if (unit.stats[26] != 0 || unit.isHealer())
                continue;
            Game.select(unit);
            for (int x = 0; x < g.mapWidth; x++)
                for (int y = 0; y < g.mapHeight; y++)
                    for (int n = 0; n < g.groups[1].unitCount; n++) {
                        Player enemy = g.players[g.groups[1].unitIds[n]];
                        int steps = Math.abs(enemy.stats[1] - x) + Math.abs(enemy.stats[2] - y);
                        if (enemy.isIdle() && g.canMoveTo(unit, x, y) && steps >= unit.getItemStat(0, 0) && steps <= unit.getItemStat(0, 1)) {
                            Game.moveTo(x, y);
                            // Text 189 and three SELECTs pass states 56, 59 and 503, whose layouts
                            // show the attacker's and target's ids, before the battle in state
                            // 100.
                            Game.choose(g.unitActionMenu, 189);
                            Game.waitState(56);
                            Game.key(Game.SELECT);
                            Game.waitState(59);
                            Player target = g.players[g.candidateIds[g.candidateIndex]];
                            Game.key(Game.SELECT);
                            Game.waitState(503);
                            assertEquals(unit.stats[0], g.layouts[12][1][1]);
                            assertEquals(target.stats[0], g.layouts[13][1][1]);
                            assertTrue(g.font.charData[g.font.charStart[g.textSlotBase + 3]] < 10);
                            short hp = target.stats[22];
                            Game.key(Game.SELECT);
                            Game.waitFor(() -> g.state == 100, 5000);
                            Game.waitFor(() -> g.state == 29 && g.dialogType == 0, 30000);
                            // The unit is done, with 5 or 4 in stats[26], and the target lost
                            // health unless bit 4 of the first combatant's flags is set.
                            assertTrue(unit.stats[26] == 5 || unit.stats[26] == 4);
                            assertTrue(target.stats[22] < hp || (g.combatants[0][2] & 4) != 0);
                            return;
                        }
                    }
            // A unit with no such tile is let go with BACK before the next one is tried.
            Game.key(Game.BACK);
            Game.waitState(29);
        }
        fail("no unit could reach an enemy");
    }

    @Test
    public void d_onEasyEnemiesOutOfReachHoldTheirTiles() throws Exception {
        // After a new EASY game each enemy tile is packed as x times 100 plus y, so tile (3, 7)
        // becomes 307, unique while y stays below 100.
        Game.gameMenu(209, 68, g.quitMenu, 215);
        Game.waitState(60);
        Game.newGame(false);
        Game.toPlayerTurn();
        assertEquals(500, g.gold);
        int[] tiles = new int[3];
        for (int i = 0; i < 3; i++)
            tiles[i] = g.players[g.groups[1].unitIds[i]].stats[1] * 100 + g.players[g.groups[1].unitIds[i]].stats[2];

        Game.endTurn();
        for (int i = 0; i < 3; i++) {
            Player enemy = g.players[g.groups[1].unitIds[i]];
            assertEquals(5, enemy.stats[26]);
            assertEquals(tiles[i], enemy.stats[1] * 100 + enemy.stats[2]);
        }
    }

    @Test
    public void e_resistanceToTheWeaponsKindAndNegativeClassGrowth() throws Exception {
        // Setting the enemy's modifiers[11] to 3 must lower Bram's damage by exactly 3, which
        // holds only when it was at least 3.
        Player unit = g.players[2], enemy = g.players[13];
        unit.modifiers[7] = 10;
        unit.modifiers[8] = 2;
        int damage = unit.computeDamage(enemy);
        enemy.modifiers[11] = 3;
        assertTrue(damage >= 3);
        assertEquals(damage - 3, unit.computeDamage(enemy));

        // Unit 13 starts with 7 in stats[4] and -1 in stats[28]; four added levels lower it to -2,
        // and one more leaves it there.
        assertEquals(7, enemy.stats[4]);
        assertEquals(-1, enemy.stats[28]);
        enemy.addLevel(4);
        assertEquals(-2, enemy.stats[28]);
        enemy.addLevel(1);
        assertEquals(-2, enemy.stats[28]);
    }
}
