import java.io.DataInputStream;
import java.util.Vector;

/**
 * A side the computer plays (groups 1 and 2). Each ready unit in turn moves to a tile from which
 * its weapon reaches a target, or on HARD toward the nearest one, then attacks, heals, seizes or
 * waits through the same GameState calls as the player's menus.
 */
public class SideGroup extends UnitGroup {

   public SideGroup(int side) {
      super(side);
   }

   public final void clear() {
      this.unitCount = 0;
   }

   /**
    * Puts the side's units on their tiles; a side without units in the level is marked 13, so
    * endTurn skips it.
    */
   public void load(DataInputStream in, boolean fromSave) {
      super.load(in, fromSave);
      for(int i = this.unitCount - 1; i >= 0; --i) {
         world.players[this.unitIds[i]].enterLevel();
      }

      this.status = this.unitCount == 0 ? 13 : 0;
   }

   /**
    * Moves the elements from start up to end of one vector to the end of the other.
    */
   public static void moveElements(Vector from, Vector to, int start, int end) {
      for(int i = start; i < end; ++i) {
         // Always index start: each removal shifts the next element down, so end - start elements
         // move in their original order. from must hold at least end elements.
         to.addElement(from.elementAt(start));
         from.removeElementAt(start);
      }
   }

   /**
    * Runs every frame of the side's turn: the next ready unit moves, and with none left the turn
    * ends.
    */
   public void onActivate() {
      for(int i = this.unitCount - 1; i >= 0; --i) {
         Player unit = world.players[this.unitIds[i]];
         // A stats[26] of 0 marks a unit that has not yet acted this turn.
         if(unit.stats[26] == 0) {
            this.moveTowardTarget(unit);
            // Only one unit is handled per call; the next ready unit is taken on a later frame.
            return;
         }
      }

      world.endTurn();
   }

   private void moveTowardTarget(Player unit) {
      world.computeMoveRange(unit);
      int bestX = unit.stats[1];
      int bestY = unit.stats[2];
      // The current tile is scored first, and the test below is a strict less-than, so the unit
      // stays put unless another tile scores lower. Among equal scores the first tile in x-then-y
      // order wins.
      int bestScore = this.targetScore(unit, bestX, bestY);

      for(int x = 0; x < world.mapWidth; ++x) {
         for(int y = 0; y < world.mapHeight; ++y) {
            if(world.canMoveTo(unit, x, y)) {
               int score = this.targetScore(unit, x, y);
               if(score < bestScore) {
                  bestScore = score;
                  bestX = x;
                  bestY = y;
               }
            }
         }
      }

      // On EASY (difficulty 0) a unit that reaches no target this turn holds its tile.
      if(bestScore > 0 && world.difficulty == 0) {
         bestX = unit.stats[1];
         bestY = unit.stats[2];
      }

      // onDeactivate finds the unit through selectedUnit, so it is set before the move starts.
      world.selectedUnit = unit.stats[0];
      world.moveUnit(unit, bestX, bestY);
   }

   /**
    * 0 when the slot 0 weapon reaches a target from the tile, else the distance to the nearest
    * target plus one.
    */
   private int targetScore(Player unit, int x, int y) {
      // With no target on the map every tile scores this value, so no tile beats the current one.
      int best = Integer.MAX_VALUE - 1;

      for(int tileX = 0; tileX < world.mapWidth; ++tileX) {
         for(int tileY = 0; tileY < world.mapHeight; ++tileY) {
            byte id = world.tileGrid[tileX][tileY][1];
            if(world.isEnemy(unit, id) && GameState.canUseOn(unit, world.players[id], 0)) {
               int steps = Math.abs(x - tileX) + Math.abs(y - tileY);
               // Distances are Manhattan, and reach is inclusive at both bounds. With range 1 to
               // 1, a target 1 step away scores 0 and one 3 steps away scores 4. A target nearer
               // than the minimum range also scores steps + 1.
               if(steps >= unit.getItemStat(0, 0) && steps <= unit.getItemStat(0, 1)) {
                  return 0;
               }

               best = Math.min(best, steps + 1);
            }
         }
      }

      return best;
   }

   /**
    * Runs when the move has ended: attack or heal a target in reach, else seize the building
    * underneath where the player could, else wait. The state the action leaves is where the
    * move animation returns.
    */
   public void onDeactivate() {
      Player unit = world.players[world.selectedUnit];
      byte building = world.tileGrid[GameState.pixelToTileX(unit.posX)][GameState.pixelToTileY(unit.posY)][2];
      // This runs before attackInReach, which walks world.candidateIds.
      world.computeAttackRange(unit);

      if(!this.attackInReach(unit)) {
         // A building index of -1 means no building. A seize needs entry 6 of the building's type
         // to be set and an owner (entry 3) other than the unit's side.
         if(building != -1 && world.buildingTypes[world.buildings[building][2]][6] != 0 && world.buildings[building][3] != unit.stats[3]) {
            world.captureBuilding(unit);
         } else {
            world.finishUnitTurn();
         }
      }

      world.returnState = world.state;
   }

   /**
    * Starts a battle with the first listed target that a weapon slot reaches; false when none.
    */
   private boolean attackInReach(Player unit) {
      for(int n = 0; n < world.candidateCount; ++n) {
         Player target = world.players[world.candidateIds[n]];
         for(int slot = 0; slot < 2; ++slot) {
            // Targets are tried in list order, and slot 0 before slot 1; the first usable pair
            // starts the battle.
            if(unit.items[slot] != null && GameState.canUseOn(unit, target, slot) && world.inRange(unit, target, slot)) {
               world.startBattle(unit.stats[0], target.stats[0], slot);
               return true;
            }
         }
      }

      return false;
   }
}
