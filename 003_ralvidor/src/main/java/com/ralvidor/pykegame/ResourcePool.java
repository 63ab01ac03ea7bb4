/*
 * Caches loaded definitions in a fixed array indexed by id - firstId, with a reference count per
 * slot. acquire loads on a miss and starts the count at 1, or raises it on a hit. release finds
 * the slot from the item's own id and lowers the count. evictUnused then drops slots whose count
 * is exactly 0, clearing their large arrays. Each release must match one acquire, and ids must lie
 * within capacity.
 */
package com.ralvidor.pykegame;

// Reference-counted cache; kind 2 holds GameObjectDef entries, kind 3 TileSheet entries.
public final class ResourcePool {
    private PykeGame game;
    /**
     * firstId is 0, so ids map straight onto slots.
     */
    private Object[] items;
    private short[] refCounts;
    private int capacity;
    private int firstId;
    private boolean locked;
    private int kind;

    public ResourcePool(PykeGame game, int capacity, int sizeHint, int kind) {
        this.game = game;
        this.capacity = capacity;
        this.firstId = 0;
        this.kind = kind;
        this.items = new Object[capacity];
        this.refCounts = new short[capacity];
        this.locked = false;
    }

    /**
     * Zeroes every count so evictUnused frees every item, then drops both arrays; the pool cannot
     * be used after this.
     */
    public final void clear() {
        int index = 0;
        while (index < (this.capacity)) {
            this.refCounts[index] = 0;
            index += 1;
        }
        this.evictUnused();
        this.refCounts = null;
        this.items = null;
    }

    public final void evictUnused() {
        int index = 0;
        while (index < (this.capacity)) {
            // Only a count of exactly 0 is freed; a slot whose count never returns to 0 stays
            // loaded.
            if ((this.refCounts[index]) == 0 && (this.items[index]) != null) {
                switch (this.kind) {
                    case 2: {
                        GameObjectDef def = (GameObjectDef) this.items[index];
                        int frame = 0;
                        while (frame < (def.frameCount)) {
                            // The nested arrays are cleared on the shared object itself, so any
                            // holder still referencing this def sees them emptied too.
                            def.frames[frame].triggers = null;
                            frame += 1;
                        }
                        def.frames = null;
                        break;
                    }
                    case 3: {
                        ((TileSheet) this.items[index]).pixels = null;
                        break;
                    }
                    default:
                        break;
                }
                this.items[index] = null;
            }
            index += 1;
        }
    }

    public final Object acquire(short id) {
        // A hit only raises the count and returns the same object to every caller.
        if ((this.items[(id - this.firstId)]) != null) {
            this.refCounts[(id - this.firstId)]++;
        } else {
            switch (this.kind) {
                case 2:
                    this.items[(id - this.firstId)] = new GameObjectDef(this.game, id);
                    break;
                case 3:
                    this.items[(id - this.firstId)] = new TileSheet(this.game, id);
                    break;
                default:
                    break;
            }
            // A fresh load starts at 1, counting this caller.
            this.refCounts[(id - this.firstId)] = 1;
        }
        return this.items[(id - this.firstId)];
    }

    public final void release(Object item) {
        if (item != null) {
            short id = 0;
            switch (this.kind) {
                case 2:
                    id = ((GameObjectDef) item).id;
                    break;
                case 3:
                    id = ((TileSheet) item).resourceId;
                    break;
                default:
                    break;
            }
            this.refCounts[(id - this.firstId)]--;
        }
    }
}
