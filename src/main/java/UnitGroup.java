/*
 * Tracks the units of one side: collectUnits gathers the indices of players 0 to 24 whose stats[3]
 * equals side, and the other methods apply an action to each gathered unit. Those loops only see
 * units as of the last collectUnits or load, since they read unitIds and unitCount. sideFlags
 * records which sides this group counts as allied, and save and load persist only idle units. The
 * empty methods are hooks for subclasses.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class UnitGroup {
   /**
    * Shared game reference, set from GameState.instance by every constructor.
    */
   public static GameState world;
   public int side;
   public int unitCount;
   public byte[] unitIds;
   /**
    * One flag per side, 1 meaning allied; the constructor marks the group's own side.
    */
   public byte[] sideFlags;
   public int status;
   public short maxMoves;

   public UnitGroup(int side) {
      this.side = side;
      this.unitIds = new byte[16];
      this.maxMoves = 10;
      world = GameState.instance;
      this.sideFlags = new byte[3];
      this.sideFlags[this.side] = 1;
   }

   public void refresh() {
      this.collectUnits();
   }

   public final void collectUnits() {
      this.unitCount = 0;

      // Scanning from 24 down stores the indices in descending order.
      for(int i = 24; i >= 0; --i) {
         if(world.players[i].stats[3] == this.side) {
            this.unitIds[this.unitCount++] = (byte)i;
         }
      }

   }

   public void onAttack(Player defender, Player attacker) {
   }

   public final boolean isAllied(Player unit) {
      // Looks up the unit's own group and asks whether that group counts this side as allied, so
      // the relation is read from the unit's side.
      return world.groups[unit.stats[3]].sideFlags[this.side] == 1;
   }

   public final boolean allDone() {
      for(int i = this.unitCount - 1; i >= 0; --i) {
         Player unit;
         // Returns false as soon as a unit has stats[25] above 0 and stats[26] still 0; an empty
         // group counts as done.
         if((unit = world.players[this.unitIds[i]]).stats[25] > 0 && unit.stats[26] == 0) {
            return false;
         }
      }

      return true;
   }

   public final int countReady() {
      int count = 0;

      for(int i = this.unitCount - 1; i >= 0; --i) {
         if(world.players[this.unitIds[i]].isIdle()) {
            ++count;
         }
      }

      return count;
   }

   public final void recoverAll() {
      for(int i = this.unitCount - 1; i >= 0; --i) {
         Player unit;
         if((unit = world.players[this.unitIds[i]]).stats[26] == 0) {
            unit.revertItem(unit.stats[0]);
         }
      }

   }

   public void onActivate() {
   }

   public void onDeactivate() {
   }

   public void activate() {
      for(int i = this.unitCount - 1; i >= 0; --i) {
         world.players[this.unitIds[i]].rest();
      }
   }

   public final void deactivate() {
      for(int i = this.unitCount - 1; i >= 0; --i) {
         world.players[this.unitIds[i]].resetTimer();
      }
   }

   public final void applyBuilding(int type) {
      for(int i = this.unitCount - 1; i >= 0; --i) {
         world.players[this.unitIds[i]].applyEffects(world.buildingTypes[type], 7);
      }
   }

   public final void removeBuilding(int type) {
      for(int i = this.unitCount - 1; i >= 0; --i) {
         world.players[this.unitIds[i]].revertEffects(world.buildingTypes[type], 7);
      }
   }

   public final void save(DataOutputStream out) {
      try {
         // The count written equals the number of units saved below, and load reads it back as
         // unitCount.
         out.writeByte(this.countReady());

         for(int i = this.unitCount - 1; i >= 0; --i) {
            Player unit;
            if((unit = world.players[this.unitIds[i]]).isIdle()) {
               unit.save(out);
            }
         }
      } catch (Exception e) {
      }

   }

   public void load(DataInputStream in, boolean fromSave) {
      try {
         // Each record is a player index followed by that player's own data; ids fill unitIds from
         // the end, and a read error leaves the group partly loaded because the exception is
         // ignored.
         this.unitCount = in.readByte();

         for(int i = this.unitCount - 1; i >= 0; --i) {
            short id;
            world.players[id = in.readByte()].load(in, id, fromSave);
            this.unitIds[i] = (byte)id;
         }
      } catch (Exception e) {
      }

   }
}
