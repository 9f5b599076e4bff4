/**
 * Tracks which slots are used (flag 1) or free (flag 0) and moves a selected index through the
 * free ones, wrapping at both ends. When total is set below size, advance also moves cursor, the
 * first position of a visible window, so the selection keeps a free slot of margin on each side.
 * ids and offset map external ids onto array positions for setSlot and setAll.
 */
public final class SlotSelector
{

    public int size;
    public int cursor;
    public int total;
    public byte[] flags;
    public short[] ids;
    public int index;
    public int width;
    public int height;
    public int offset;
    public int freeCount;


    private void allocate(int count)
    {
        size = count;
        total = size;
        freeCount = size;
        flags = new byte[size];
        ids = new short[size];
    }


    public SlotSelector(int count)
    {
        offset = 0;
        allocate(count);
    }


    public SlotSelector(int count, int base)
    {
        offset = base;
        allocate(count);
        for(int i = 0; i < size; i++)
            ids[i] = (short)(offset + i);

    }


    public final void setSlot(int id, boolean used)
    {
        // id is an external id; subtracting offset gives the array position. freeCount changes on
        // every call.
        flags[id - offset] = (byte)(used ? 1 : 0);
        if(used)
        {
            freeCount--;
            return;
        } else
        {
            freeCount++;
            return;
        }
    }


    public final void setAll(boolean used)
    {
        for(int i = ids.length - 1; i >= 0; i--)
            setSlot(ids[i], used);

    }


    /**
     * Counts free slots in positions 0 to end - 1.
     */
    private int countFreeBefore(int end)
    {
        int count = 0;
        int i = 0;
        while(i != end) 
            if(flags[i++] == 0)
                count++;
        return count;
    }


    /**
     * Returns the position just after the n-th free slot, so exactly n free slots lie before it; n
     * of 0 gives 0.
     */
    private int findNthFree(int n)
    {
        int found = 0;
        int i = 0;
        while(found != n) 
            if(flags[i++] == 0)
                found++;
        return i;
    }


    public final int countFreeInRange(int from, int to)
    {
        int count = 0;
        for(int i = from; i < to + 1; i++)
            if(flags[i] == 0)
                count++;

        return count;
    }


    private int countUsed()
    {
        return size - countFreeInRange(0, size - 1);
    }


    public final void reset(boolean moveIndex)
    {
        // cursor moves to the first free slot, or stays at 0 when every slot is used.
        cursor = 0;
        if(countUsed() != size)
            for(; flags[cursor] != 0; cursor++);
        if(moveIndex)
            index = cursor;
    }


    public final void advance(boolean backwards)
    {
        // With no free slot the search loop below would never end.
        if(countUsed() == size)
            return;
        int step = 1;
        if(backwards)
            step = -1;
        do
        {
            index += step;
            if(index >= size)
                index = 0;
            if(index < 0)
                index = size - 1;
        } while(flags[index] != 0);
        // Works in free-slot counts, keeping the index between cursorFree + 1 and cursorFree +
        // total - 2. With total 4, cursorFree 0 and 3 free slots before the index, 0+4 < 5, so
        // cursorFree becomes 1. It is then clamped so the window never runs past the last free
        // slot.
        if(total != size)
        {
            int indexFree = countFreeBefore(index);
            int cursorFree = countFreeBefore(cursor);
            if(indexFree - 1 < cursorFree)
            {
                if(indexFree != 0)
                    cursorFree = indexFree - 1;
                else
                    cursorFree = 0;
            }
            if(cursorFree + total < indexFree + 2)
            {
                cursorFree = indexFree - total + 2;
                int free = countFreeInRange(0, size - 1);
                if(cursorFree + total > free)
                    cursorFree = free - total;
            }
            cursor = findNthFree(cursorFree);
        }
    }

}
