/*
 * Models one unit on the grid map with three pieces of state: a 35-entry short stats array, a
 * 17-byte modifiers array and a pixel position used while moving. The stats array holds, among
 * other things, the tile position, class, equipped item indices, health, level, timer and state.
 * initStats, updateModifiers and applyStatGrowth rebuild stats and modifiers. applyItem and the
 * effect lists change modifiers step by step, so each apply needs the matching revert. setState
 * runs a small state machine in stats[26]; takeTurn advances it each tick, and states 1 and 9
 * remember the previous state so state 10 can return to it.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Player
{

    /**
     * Static and shared by every Player; each constructor sets it from GameState.instance.
     */
    public static GameState world;
    public short[] stats;
    /**
     * Indices 0 to 6 mirror stats 28 to 34, and 7 to 16 start at zero and are filled by effects.
     * Ids 8 and 9 are bit masks combined with OR; the others are added.
     */
    public byte[] modifiers;
    /**
     * Written by setState(1) or setState(9) and read back by setState(10) or when updateEffect
     * finishes.
     */
    public short savedState;
    public byte[][] items;
    public short targetX;
    public short targetY;
    public short posX;
    public short posY;
    /**
     * Per-axis sign of the current move, -1, 0 or 1; stepMove multiplies it by 5 pixels.
     */
    public byte stepX;
    public byte stepY;
    public static final byte[][] DIRECTIONS = {
        {
            0, 1
        }, {
            0, -1
        }, {
            -1, 0
        }, {
            1, 0
        }
    };
    /**
     * One row per class, indexed by stats[4]. Columns 0 to 4 are base values, column 5 times 100
     * goes to stats[11], and column 6 counts the (stat index, value) pairs after it, each value
     * times 100. Row 3 has count 2 with pairs (10,1) and (15,2), giving stats[10]=100 and
     * stats[15]=200.
     */
    public static final byte[][] CLASS_TABLE = {
        {
            20, 0, 1, 0, 6, 2, 3, 6, 1, 8, 1, 
            15, 1
        }, {
            22, 0, 0, 0, 4, 2, 4, 6, 1, 7, 1, 
            9, 1, 15, 1
        }, {
            18, 0, 0, 2, 3, 2, 3, 8, 1, 10, 1, 
            15, 1
        }, {
            16, 0, 2, 0, 4, 2, 2, 10, 1, 15, 2
        }, {
            16, 2, 0, 0, 5, 1, 3, 6, 1, 9, 1, 
            15, 1
        }, {
            14, 2, 0, 0, 4, 1, 1, 12, 1
        }, {
            14, 2, 0, 0, 3, 1, 1, 13, 1
        }, {
            14, -1, 0, 0, 4, 2, 2, 6, 1, 7, 1
        }, {
            18, 0, -1, 0, 4, 2, 4, 6, 1, 9, 1, 
            10, 1, 15, 1
        }, {
            16, 0, 0, 0, 5, 2, 3, 8, 1, 7, 1, 
            15, 1
        }
    };
    /**
     * Target stat for each of the first five class columns; applyStatGrowth only grows the first
     * four.
     */
    private static final int STAT_INDEX[] = {
        27, 28, 29, 34, 30
    };
    /**
     * Modifier slot mirroring each STAT_INDEX stat, or -1 for stats[27], which has none; this
     * agrees with updateModifiers copying stats[28+i] into modifiers[i].
     */
    private static final int STAT_MOD_SLOT[] = {
        -1, 0, 1, 6, 2
    };
    /**
     * Static, so the deltas from the latest applyStatGrowth call are shared by all units.
     */
    public static short statDeltas[] = new short[4];
    /**
     * Indexed by the whole part of a stat, stats value / 100, so it covers values 0 to 599.
     */
    private static final short EXPERIENCE_GAINS[] = {
        0, 15, 7, 5, 4, 0
    };
    /**
     * Set by incStat when the whole part of stats[24] plus one passes the level; cleared by
     * addLevel.
     */
    public static boolean needLevelUp = false;
    public short effectId;
    public byte effectValue;
    /**
     * Zero means no effect is playing, and updateEffect then does nothing.
     */
    public byte effectTimer;
    public byte effectStep;


    public final void updateModifiers()
    {
        // Rebuilds from scratch: all 17 modifiers are reset to the stat mirror or zero, so any
        // bonus applyItem added earlier is lost.
        for(int i = 16; i >= 0; i--)
            if(i < 7)
                modifiers[i] = (byte)stats[28 + i];
            else
                modifiers[i] = 0;

        // Each building whose column 3 equals stats[3] adds its type's effect list, read from byte
        // 7.
        for(int i = GameState.buildingCount - 1; i >= 0; i--)
            if(world.buildings[i][3] == stats[3])
            {
                byte dataIndex = world.buildings[i][2];
                applyEffects(world.buildingTypes[dataIndex], 7);
            }

    }


    /**
     * Undoes an item's effect list stored from byte 8 of its table row, plus the level penalty
     * that applyItem added, so the two must stay exact mirrors.
     */
    public final boolean revertItem(int slot)
    {
        int itemId;
        if((itemId = getItemId(slot)) >= 0)
        {
            // Uses the same test as applyItem, so item 70 on a healer is neither applied nor
            // reverted.
            if(itemId != 70 || !isHealer())
                revertEffects(world.itemData[itemId], 8);
            byte kind;
            int level;
            // level is the whole part of stats[6 + kind]; for example 350 gives 3, so the bonus
            // removed is 2.
            if((level = getWhole(6 + (kind = world.itemData[itemId][0]))) > 1)
            {
                if(kind == 5)
                    modifiers[0] = (byte)(modifiers[0] - (level - 1));
                if(slot < 2 && kind != 6 && kind != 7)
                    modifiers[1] = (byte)(modifiers[1] - (level - 1));
            }
            return true;
        } else
        {
            return false;
        }
    }


    public final void revertEffects(byte[] data, int offset)
    {
        // An effect list starts with a count at data[offset], followed by that many (id, value)
        // byte pairs.
        for(int i = data[offset] - 1; i >= 0; i--)
        {
            byte id = data[offset + i * 2 + 1];
            byte val = data[offset + i * 2 + 2];
            // Ids 17 and above are one-shot actions in applyEffects (health changes, rest, state
            // change), so nothing is undone for them.
            if(id < 17)
                if(id == 8 || id == 9)
                    modifiers[id] = (byte)(modifiers[id] & ~val);
                else
                    modifiers[id] = (byte)(modifiers[id] - val);
        }

    }


    /**
     * Gives percent of max health (stats[27]) clipped to the missing health. Max 40 and percent 25
     * give 10, but with health 35 only 5. Zero percent returns 0.
     */
    private int healAmount(int percent)
    {
        if(percent != 0)
        {
            short maxHealth = stats[27];
            short health;
            int amount = maxHealth * percent / 100;
            if((health = stats[22]) + amount > maxHealth)
                amount = maxHealth - health;
            return amount;
        } else
        {
            return 0;
        }
    }


    /**
     * At zero or below the unit dies: health is clamped to 0, state 4 is entered and true is
     * returned. Otherwise health is capped at max and false is returned.
     */
    public final boolean changeHealth(int amount)
    {
        stats[22] += amount;
        if(stats[22] <= 0)
        {
            stats[22] = 0;
            setState((short)4);
            return true;
        }
        if(stats[22] > stats[27])
            stats[22] = stats[27];
        return false;
    }


    public final boolean applyItem(int slot)
    {
        int itemId;
        if((itemId = getItemId(slot)) >= 0)
        {
            // Item 70 gives a healer no bonus, so revertItem reverts none.
            if(itemId != 70 || !isHealer())
                applyEffects(world.itemData[itemId], 8);
            byte kind;
            int level;
            // When the whole part of stats[6 + kind] exceeds 1, level - 1 is added to modifier 0
            // for kind 5. It is also added to modifier 1 in slots 0 and 1 unless kind is 6 or 7.
            if((level = getWhole(6 + (kind = world.itemData[itemId][0]))) > 1)
            {
                if(kind == 5)
                    modifiers[0] = (byte)(modifiers[0] + (level - 1));
                if(slot < 2 && kind != 6 && kind != 7)
                    modifiers[1] = (byte)(modifiers[1] + (level - 1));
            }
            return true;
        } else
        {
            return false;
        }
    }


    public final void applyEffects(byte[] data, int offset)
    {
        // Pairs are processed from last to first.
        for(int i = data[offset] - 1; i >= 0; i--)
        {
            byte id = data[offset + i * 2 + 1];
            byte val = data[offset + i * 2 + 2];
            switch(id)
            {
            case 20:
                // Takes health directly, without the zero check and state change that changeHealth
                // makes.
                stats[22] -= val;
                break;

            case 17:
                // Heals val percent of max health through healAmount, never past max.
                changeHealth(healAmount(val));
                break;

            case 18:
                rest();
                break;

            case 19:
                setState((short)13);
                break;

            case 8:
            case 9:
                // OR lets several sources set flags in the same byte.
                modifiers[id] = (byte)(modifiers[id] | val);
                break;

            default:
                modifiers[id] = (byte)(modifiers[id] + val);
                break;
            }
        }

    }


    /**
     * The written layout must match load with fromSave true: five bytes, a count of 10 with index
     * and short pairs, six item shorts, six shorts from stats 22, then 17 modifier bytes. Write
     * errors are swallowed.
     */
    public final void save(DataOutputStream dos)
    {
        try
        {
            // stats[0] is written ahead of the five bytes of stats 1 to 5.
            dos.writeByte(stats[0]);
            for(int i = 0; i < 5; i++)
                dos.writeByte(stats[1 + i]);

            dos.writeByte(10);
            // Stats 6 to 15 go out as explicit index/value pairs, which load reads back using the
            // stored count.
            for(short s = 0; s < 10; s++)
            {
                dos.writeByte(s + 6);
                dos.writeShort(stats[s + 6]);
            }

            // Item indices of the six slots, with -1 for an empty slot.
            for(int j = 0; j <= 5; j++)
                dos.writeShort(stats[j + 16]);

            for(int k = 0; k < 6; k++)
                dos.writeShort(stats[22 + k]);

            for(int l = 0; l < 17; l++)
                dos.write(modifiers[l]);

            return;
        }
        catch(Exception exception)
        {
            return;
        }
    }


    /**
     * With fromSave false the stream is an older layout whose values are bytes scaled by 100 and
     * whose item ids need decoding; any raise in a value also grants levels and points.
     */
    public final void load(DataInputStream dis, short id, boolean fromSave)
    {
        try
        {
            // Every stat is cleared and every slot is nulled first, so no value from a previous
            // unit survives.
            for(int i = 0; i < 35; i++)
                stats[i] = 0;

            for(int j = 0; j < 6; j++)
                items[j] = null;

            // Stats 1 to 5 come first because initStats reads the class from stats[4].
            for(int k = 0; k < 5; k++)
                stats[1 + k] = dis.readByte();

            initStats();
            byte count = dis.readByte();
            for(int l = 0; l < count; l++)
            {
                short index;
                short value;
                if(fromSave)
                {
                    index = dis.readByte();
                    value = dis.readShort();
                    stats[index] = value;
                } else
                {
                    index = dis.readByte();
                    // Old layout: each value is a byte times 100, and a rise above the class
                    // default also levels up. A default of 100 with a read of 3 gives 300,
                    // addLevel(2) and 200 added to stats[24].
                    if(stats[index] < (value = (short)(dis.readByte() * 100)))
                    {
                        addLevel((value - stats[index]) / 100);
                        stats[24] = (short)(stats[24] + (value - stats[index]));
                    }
                    stats[index] = value;
                }
            }

            for(int slot = 0; slot <= 5; slot++)
            {
                short itemIndex;
                if(fromSave)
                {
                    // A negative index leaves the slot empty. equip only stores the item and does
                    // not apply its effects.
                    if((itemIndex = dis.readShort()) >= 0)
                        equip(slot, itemIndex);
                    else
                        stats[16 + slot] = -1;
                } else
                {
                    byte encodedId;
                    if((encodedId = dis.readByte()) >= 0)
                        equip(slot, world.addItem(encodedId));
                    else
                        stats[16 + slot] = -1;
                }
            }

            // Needs the tile in stats 1 and 2 already read, because it derives the pixel position
            // from it.
            initLevel(id);
            if(fromSave)
            {
                // Overwrites the full health set by initLevel with the stored stats 22 to 27,
                // level included.
                for(int i = 0; i < 6; i++)
                    stats[22 + i] = dis.readShort();

                // Regrows class stats for the restored level without healing. The modifiers read
                // next then overwrite what this and updateModifiers wrote, so the saved modifiers
                // win.
                applyStatGrowth(false);
                for(int i = 0; i < 17; i++)
                    modifiers[i] = (byte)dis.read();

            }
            return;
        }
        catch(Exception exception)
        {
            // A read error stops loading midway and leaves the unit partly filled.
            return;
        }
    }


    private void initLevel(short id)
    {
        stats[0] = id;
        stats[22] = stats[27];
        updateModifiers();
        syncPosFromTile();
    }


    /**
     * Fills class defaults from row stats[4] of CLASS_TABLE, then sets level 1, no points and full
     * health.
     */
    private final void initStats()
    {
        for(int i = 0; i < 5; i++)
            stats[STAT_INDEX[i]] = CLASS_TABLE[stats[4]][i];

        stats[11] = (short)(CLASS_TABLE[stats[4]][5] * 100);
        for(int j = 0; j < CLASS_TABLE[stats[4]][6]; j++)
            stats[CLASS_TABLE[stats[4]][7 + j * 2]] = (short)(CLASS_TABLE[stats[4]][8 + j * 2] * 100);

        stats[23] = 1;
        stats[24] = 0;
        stats[22] = stats[27];
        // Descending order matters: unequipping slot 0 pulls slot 1's item into it, so slot 1 must
        // be cleared first.
        for(int k = 5; k >= 0; k--)
            unequip(k);

    }


    public Player()
    {
        effectTimer = 0;
        stats = new short[35];
        items = new byte[6][];
        // world must be set before setState(3), which writes to the tile grid through setTile.
        world = GameState.instance;
        stats[3] = -1;
        modifiers = new byte[17];
        // -1 in stats 16 to 21 marks an empty slot.
        for(int i = 5; i >= 0; i--)
            stats[16 + i] = -1;

        setState((short)3);
    }


    public final int getNameId()
    {
        // A negative stats[5] falls back to a number derived from the class.
        if(stats[5] < 0)
            return 12 + stats[4];
        else
            return stats[5] + 22;
    }


    public final void setTile(short value)
    {
        // Layer 1 of the tile at stats 1 and 2 holds the occupant's id; -1 clears it.
        world.tileGrid[stats[1]][stats[2]][1] = (byte)value;
    }


    /**
     * The target's modifier 6 is the base defense. It is halved when this unit's modifier 8 bits
     * overlap the target's modifier 9, and each of the low four bits set in modifier 8 adds the
     * target's modifier 10 to 13. Defense 6 halved to 3, plus target modifier 10 of 2, gives 5, so
     * attack 8 yields 3; results below 0 become 0.
     */
    public final int computeDamage(Player other)
    {
        short defense = other.modifiers[6];
        if((modifiers[8] & other.modifiers[9]) != 0)
            defense >>= 1;
        byte bit = 1;
        for(int i = 0; i < 4; i++)
        {
            if((modifiers[8] & bit) != 0)
                defense = (short)(defense + other.modifiers[10 + i]);
            bit = (byte)(bit << 1);
        }

        int result;
        if((result = getAttack() - defense) < 0)
            result = 0;
        return result;
    }


    /**
     * Modifier 7 reduced by modifier 16 percent, truncated: 10 with 30 gives 7.
     */
    public final short getAttack()
    {
        short base;
        return (short)((base = modifiers[7]) - base * modifiers[16] / 100);
    }


    /**
     * Healer classes always hit. Otherwise both values are floored at 0: own 5 against 3 gives
     * 100*2/8+50 = 75. Results are clamped to 5..95, and two zeros give 50.
     */
    public final int getHitChance(Player other)
    {
        if(isHealer())
            return 100;
        short otherValue = other.modifiers[0];
        short ownValue = modifiers[1];
        if(otherValue < 0)
            otherValue = 0;
        if(ownValue < 0)
            ownValue = 0;
        if(otherValue + ownValue == 0)
            return 50;
        int chance;
        if((chance = 100 * (ownValue - otherValue) / (ownValue + otherValue) + 50) < 5)
            chance = 5;
        if(chance > 95)
            chance = 95;
        return chance;
    }


    public final void takeTurn(boolean instant)
    {
        // State 1 steps toward the move target, state 2 follows the path and state 9 plays an
        // effect; other states do nothing here.
        switch(stats[26])
        {
        case 1:
            stepMove(instant);
            break;

        case 2:
            if(world.pathIndex >= 0)
            {
                byte tileX;
                byte tileY;
                short dir;
                short nextDir;
                // Pops waypoints from world.pathBuffer, highest index first. It keeps popping
                // while the following waypoint lies in the same direction, so a straight run
                // becomes one move; in instant mode it takes one waypoint.
                do
                {
                    tileX = world.pathBuffer[world.pathIndex][0];
                    tileY = world.pathBuffer[world.pathIndex][1];
                    dir = getDirection(GameState.pixelToTileX(posX), GameState.pixelToTileY(posY), tileX, tileY);
                    world.pathIndex--;
                    if(world.pathIndex >= 0)
                        nextDir = getDirection(tileX, tileY, world.pathBuffer[world.pathIndex][0], world.pathBuffer[world.pathIndex][1]);
                    else
                        nextDir = -1;
                } while(dir == nextDir && !instant);
                // The timer takes its value from layer 3 of the destination tile.
                stats[25] = (short)world.tileGrid[tileX][tileY][3];
                // moveTo enters state 1 and saves state 2, so stepMove's setState(10) comes back
                // here for the next segment.
                moveTo(GameState.tileToPixelX(tileX), GameState.tileToPixelY(tileY));
            } else
            {
                // Path used up.
                setState((short)6);
            }
            break;

        case 9:
            updateEffect();
            break;
        }
    }


    public final int getItemId(int slot)
    {
        if(items[slot] == null)
            return -1;
        else
            return items[slot][0];
    }


    /**
     * Reads the item column chosen by world.reachColumns[stat]. For stat 1, items with a positive
     * byte 7 add modifier 14; an empty slot gives 0.
     */
    public final int getItemStat(int slot, int stat)
    {
        int itemId;
        if((itemId = getItemId(slot)) >= 0)
        {
            int value = world.itemData[itemId][world.reachColumns[stat]];
            if(stat == 1 && world.itemData[itemId][7] > 0)
                value += modifiers[14];
            return value;
        } else
        {
            return 0;
        }
    }


    public final void equip(int slot, short itemIndex)
    {
        // Slot 1 is never filled while slot 0 is empty; such a request goes to slot 0. Modifiers
        // are left untouched.
        if(slot == 1 && items[0] == null)
            slot = 0;
        items[slot] = (byte[])world.items.elementAt(itemIndex);
        stats[16 + slot] = itemIndex;
    }


    /**
     * Returns the old index, or -1. Emptying slot 0 shifts slot 1 down so slot 0 stays the first
     * filled.
     */
    public final short unequip(int slot)
    {
        items[slot] = null;
        short itemIndex = stats[16 + slot];
        stats[16 + slot] = -1;
        if(slot == 0 && items[1] != null)
            equip(0, unequip(1));
        return itemIndex;
    }


    public final void setState(short state)
    {
        // Runs the new state's entry action, then records the state. State 10 records savedState
        // without rerunning that state's entry action.
        switch(state)
        {
        case 3:
            setTile((short)-1);
            // Resets byte 1 of each equipped item before dropping it, then sets stats[3] to -1.
            for(int i = 5; i >= 0; i--)
            {
                int itemId;
                if((itemId = getItemId(i)) >= 0)
                    items[i][1] = 0;
                unequip(i);
            }

            stats[3] = -1;
            break;

        case 2:
            setTile((short)-1);
            break;

        case 4:
            setTile((short)-1);
            // Units with stats[3] of 0 add their equipped item indices to world.inventory; the
            // slots themselves stay filled.
            if(stats[3] == 0)
            {
                for(int j = 0; j < 6; j++)
                    if(items[j] != null)
                        world.addToList(world.inventory, stats[16 + j]);

            }
            break;

        case 13:
        case 5:
            // Clears the timer, takes the tile from the pixel position and writes the unit into
            // that tile.
            stats[25] = 0;
            syncTileFromPos();
            setTile(stats[0]);
            break;

        case 0:
            enterLevel();
            break;

        case 1:
        case 9:
            // Remembers the state being left so state 10 or updateEffect can return to it.
            savedState = stats[26];
            break;

        case 10:
            state = savedState;
            break;
        }
        stats[26] = state;
    }


    private void moveTo(short x, short y)
    {
        stepX = GameState.sign(x - posX);
        stepY = GameState.sign(y - posY);
        // A target equal to the current position leaves the state unchanged.
        if(stepX != 0 || stepY != 0)
        {
            targetX = x;
            targetY = y;
            setState((short)1);
        }
    }


    /**
     * Moves 5 pixels per call and snaps to the target once either axis reaches or passes it. For x
     * from 0 to 12 it goes 5, 10, then 15, which passes the target and snaps to 12; state 10 then
     * restores the saved state.
     */
    private void stepMove(boolean instant)
    {
        byte dirX = GameState.sign(targetX - posX);
        byte dirY = GameState.sign(targetY - posY);
        posX += stepX * 5;
        posY += stepY * 5;
        if(instant || GameState.sign(targetX - posX) != dirX || GameState.sign(targetY - posY) != dirY)
        {
            posX = targetX;
            posY = targetY;
            setState((short)10);
        }
    }


    /**
     * The horizontal difference decides first: positive x gives 0 and negative gives 2. Otherwise
     * negative y gives 1, and anything else, including no change at all, gives 3.
     */
    private static short getDirection(int fromX, int fromY, int toX, int toY)
    {
        short direction;
        int delta;
        if((delta = toX - fromX) > 0)
            direction = 0;
        else
        if(delta < 0)
            direction = 2;
        else
        if((delta = toY - fromY) < 0)
            direction = 1;
        else
            direction = 3;
        return direction;
    }


    public final void resetTimer()
    {
        // The timer in stats[25] restarts from stats[30].
        stats[25] = stats[30];
    }


    public final void rest()
    {
        short state;
        // Nothing happens in state 4 (set by changeHealth at zero health) or state 8.
        if((state = stats[26]) != 4 && state != 8)
        {
            int amount = healAmount(modifiers[15]);
            if(state != 13)
                setState((short)0);
            else
                setState((short)5);
            if(amount > 0)
            {
                stats[22] = (short)(stats[22] + amount);
                startEffect(41, amount);
            }
        }
    }


    public final void syncTileFromPos()
    {
        stats[1] = (short)GameState.pixelToTileX(posX);
        stats[2] = (short)GameState.pixelToTileY(posY);
    }


    private void syncPosFromTile()
    {
        posX = GameState.tileToPixelX(stats[1]);
        posY = GameState.tileToPixelY(stats[2]);
    }


    /**
     * True unless the state is 3 or 4.
     */
    public final boolean isIdle()
    {
        if(stats[26] != 4 && stats[26] != 3)
            return true;
        else
            return false;
    }


    public final void enterLevel()
    {
        syncPosFromTile();
        setTile(stats[0]);
        resetTimer();
    }


    /**
     * Returns the class row's unscaled pair value for statIndex, or 0 when the row has no such
     * pair.
     */
    public final short getTableValue(int statIndex)
    {
        short classId = stats[4];
        for(int i = 0; i < CLASS_TABLE[classId][6]; i++)
            if(CLASS_TABLE[classId][7 + i * 2] == statIndex)
                return CLASS_TABLE[classId][8 + i * 2];

        return 0;
    }


    public final boolean hasActed()
    {
        // True when stats[3] matches world.currentGroup and the timer is 0, or when the state is
        // 13.
        if(stats[3] == world.currentGroup && stats[25] == 0 || stats[26] == 13)
            return true;
        else
            return false;
    }


    public final boolean isMounted()
    {
        if(stats[4] != 9 && stats[4] != 0)
            return false;
        else
            return true;
    }


    public final boolean isHealer()
    {
        short classId;
        if((classId = stats[4]) != 5 && classId != 6)
            return false;
        else
            return true;
    }


    /**
     * Scaled stats hold hundredths: 350 gives a whole part of 3 and a fraction of 50.
     */
    public final int getWhole(int index)
    {
        return stats[index] / 100;
    }


    public final int getFraction(int index)
    {
        return stats[index] % 100;
    }


    private void applyStatGrowth(boolean heal)
    {
        short classId = stats[4];
        for(int i = 0; i < 4; i++)
        {
            // Each target is base * (100 + (level - 1) * 25) / 100, so base 20 at level 3 gives
            // 30. Only the delta is added, to the stat and to its mirror modifier, so bonuses from
            // items and buildings survive.
            short target = (short)(CLASS_TABLE[classId][i] * (100 + (stats[23] - 1) * 25) / 100);
            statDeltas[i] = (short)(target - stats[STAT_INDEX[i]]);
            stats[STAT_INDEX[i]] += statDeltas[i];
            int slot;
            if((slot = STAT_MOD_SLOT[i]) >= 0)
                modifiers[slot] += statDeltas[i];
        }

        // With heal set, health rises by the same amount as max health.
        if(heal)
            stats[22] += statDeltas[0];
    }


    public final void addLevel(int levels)
    {
        stats[23] += levels;
        applyStatGrowth(true);
        needLevelUp = false;
    }


    /**
     * Raises the stat and stats[24] by one hundredth, returning true when the whole part steps up
     * (299 to 300). At level 2, stats[24] going from 199 to 200 sets needLevelUp, since 2 + 1 > 2.
     */
    public final boolean incStat(int index)
    {
        int before = getWhole(index);
        stats[index]++;
        stats[24]++;
        if(getWhole(24) + 1 > stats[23])
            needLevelUp = true;
        if(getWhole(index) > before)
            return true;
        else
            return false;
    }


    public final int getExperienceGain(int index, boolean doubled)
    {
        int whole = getWhole(index);
        // Whole parts 1 to 4 give 15, 7, 5 and 4, while 0 and 5 give nothing. With doubled, 495
        // gets 8, which the cap below cuts to 5.
        int gain = EXPERIENCE_GAINS[whole];
        if(doubled)
            gain *= 2;
        int remaining;
        // Caps the gain so the stat stops exactly at 500, its maximum.
        if((remaining = 500 - stats[index]) < gain && remaining > 0)
            gain = remaining;
        return gain;
    }


    public final void startEffect(int id, int value)
    {
        effectId = (short)id;
        effectValue = (byte)value;
        // A timer of -1 with step -4 starts the swing that updateEffect plays in state 9.
        effectTimer = -1;
        effectStep = -4;
        setState((short)9);
    }


    private void updateEffect()
    {
        // The timer goes -5, -9, clamps at -12 and turns, then climbs -8, -4, 0. After that it
        // holds at 1 while the step grows from 5. On the 16th call the step passes 14, the timer
        // goes to 0 and setState(savedState) reruns the saved state's entry action.
        if(effectTimer != 0)
        {
            effectTimer += effectStep;
            if(effectTimer < -12)
            {
                effectTimer = -12;
                effectStep = 4;
            } else
            if(effectTimer >= 0)
            {
                effectTimer = 1;
                effectStep++;
                if(effectStep > 14)
                {
                    effectTimer = 0;
                    setState(savedState);
                }
            }
        }
    }

}
