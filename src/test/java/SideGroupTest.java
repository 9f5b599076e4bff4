import static org.junit.Assert.*;

import org.junit.Test;

public class SideGroupTest {
    private static int nearestPartyDistance(GameState g, Player enemy) {
        int best = 99;
        for (int i = 0; i < g.groups[0].unitCount; i++)
            best = Math.min(best, g.distance(enemy, g.players[g.groups[0].unitIds[i]]));
        return best;
    }

    @Test
    public void enemySideTakesItsTurnAndHandsBack() throws Exception {
        Game.newGame();
        Game.toPlayerTurn();
        GameState g = Game.g;
        assertEquals(13, g.groups[2].slot);
        assertEquals(3, g.groups[1].unitCount);
        int before = 0;
        for (int i = 0; i < 3; i++)
            before += nearestPartyDistance(g, g.players[g.groups[1].unitIds[i]]);

        Game.key(Game.MENU);
        Game.waitState(65);
        Game.key(Game.DOWN, Game.SELECT);
        Game.waitFor(() -> g.currentGroup == 1, 5000);
        Game.waitFor(() -> g.currentGroup == 0 && g.state == 29 && g.dialogType == 0, 30000);

        assertEquals(1, g.turnNumber);
        int after = 0;
        for (int i = 0; i < 3; i++) {
            Player enemy = g.players[g.groups[1].unitIds[i]];
            assertEquals(5, enemy.stats[26]);
            assertEquals(enemy.stats[0], g.tileGrid[enemy.stats[1]][enemy.stats[2]][1]);
            after += nearestPartyDistance(g, enemy);
        }
        assertTrue(before + " -> " + after, after < before);
    }
}
