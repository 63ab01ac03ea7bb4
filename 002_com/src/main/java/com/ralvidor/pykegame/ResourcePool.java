/*
 * Caches game assets by short index in a fixed-size table, creating a DataBlock, LevelObject or
 * TileSet on first request according to kind, and counts how many holders use each one. Callers
 * pair each acquire with a release. Release finds the slot through the object's own id field, so
 * that id must equal the index it was loaded under. While releaseUnused is false, entries whose
 * count reaches zero stay cached until disposeUnused frees them in one sweep.
 */
package com.ralvidor.pykegame;

public final class ResourcePool
{
    public PykeGame game;
    
    public Object[] entries;
    
    public short[] refCounts;
    
    public int capacity;
    
    public boolean releaseUnused;
    
    // 1 = DataBlock, 2 = LevelObject, 3 = TileSet
    public int kind;
    
    public ResourcePool(PykeGame game, int capacity, int kind)
    {
        this.game = game;
        this.capacity = capacity;
        this.kind = kind;
        entries = new Object[capacity];
        refCounts = new short[capacity];
        // Starting false keeps zero-count entries loaded, so a quick re-acquire reuses them.
        releaseUnused = false;
    }
    
    /**
     * Frees every loaded entry whose reference count is zero.
     */
    public final void disposeUnused()
    {
        // Ignores releaseUnused and frees every zero-count entry that is still loaded.
        for(int i = 0; i < capacity; i++)
            if(refCounts[i] == 0 && entries[i] != null)
            {
                switch(kind)
                {
                case 1:
                    ((DataBlock)entries[i]).release();
                    break;
                
                case 2:
                    ((LevelObject)entries[i]).clearParts();
                    break;
                
                case 3:
                    ((TileSet)entries[i]).dispose();
                    break;
                
                default:
                    break;
                }
                // An emptied slot makes the next acquire of this index build a fresh object.
                entries[i] = null;
            }
    }
    
    /**
     * Returns the entry at the index, loading it on first use, and counts
     * the reference.
     */
    public final Object acquire(short index)
    {
        // A cached entry only gains a count, and a new one starts at 1: two acquires of index 3
        // and then one release leave refCounts[3] at 1.
        if(entries[index] != null)
            refCounts[index]++;
        else
        {
            switch(kind)
            {
            case 1:
                entries[index] = new DataBlock(game, index);
                break;
            
            case 2:
                entries[index] = new LevelObject(game, index);
                break;
            
            case 3:
                entries[index] = new TileSet(game, index);
                break;
            
            default:
                break;
            }
            refCounts[index] = 1;
        }
        return entries[index];
    }
    
    /**
     * Drops a reference; when no reference is left and releaseUnused is
     * set, the entry is freed.
     */
    public final void release(Object obj)
    {
        if(obj != null)
        {
            // The slot index comes from the object itself; entries is not searched.
            short index = 0;
            switch(kind)
            {
            case 1:
                index = ((DataBlock)obj).id;
                break;
            
            case 2:
                index = ((LevelObject)obj).id;
                break;
            
            case 3:
                index = ((TileSet)obj).id;
                break;
            
            default:
                break;
            }
            refCounts[index]--;
            if(refCounts[index] == 0 && releaseUnused)
            {
                switch(kind)
                {
                case 1:
                    ((DataBlock)entries[index]).release();
                    break;
                
                case 2:
                    ((LevelObject)entries[index]).clearParts();
                    break;
                
                case 3:
                    ((TileSet)entries[index]).dispose();
                    break;
                
                default:
                    break;
                }
                entries[index] = null;
            }
        }
    }
}
