/*
 * Caches resources by id with reference counts, where kind selects the type: 1 for SpriteData, 2
 * for ObjectData, 3 for TileData. acquire builds an entry on first use and counts each later call.
 * release finds the slot from the id stored on the object and decrements it. A slot that reaches
 * zero is freed at once only when releaseWhenUnused is set; otherwise it stays cached until
 * releaseUnused sweeps it.
 */
package com.ralvidor.pykegame;

public class ResourcePool {
  public PykeGame game;
  public Object[] items;
  public short[] refCounts;
  public int capacity;
  public boolean releaseWhenUnused;
  public int kind;

  public ResourcePool(PykeGame game , int capacity , int kind) {
    this.game = game;
    this.capacity = capacity;
    this.kind = kind;
    this.items = new Object[ this.capacity];
    this.refCounts = new short[ this.capacity];
    this.releaseWhenUnused = false;
  }

  /**
   * Frees every slot whose count is zero, whether or not releaseWhenUnused is set.
   */
  public final void releaseUnused() {
    for ( int index = 0 ; index < this.capacity ; ++index) {
      if ( this.refCounts[ index] == 0 && this.items[ index] != null) {
        switch ( this.kind) {
          case 1:
            (( SpriteData)this.items[ index]).release();
            break;
          case 2:
            (( ObjectData)this.items[ index]).clearDefs();
            break;
          case 3:
            (( TileData)this.items[ index]).release();
            break;
        }

        this.items[ index] = null;
      }
    }

  }

  /**
   * id indexes the arrays directly, so it must lie in 0..capacity-1; a cached slot left at count
   * zero is reused and its count goes back to 1.
   */
  public final Object acquire(short id) {
    if ( this.items[ id] != null) {
      ++this.refCounts[ id];
    } else {
      switch ( this.kind) {
        case 1:
          this.items[ id] = new SpriteData(this.game , id);
          break;
        case 2:
          this.items[ id] = new ObjectData(this.game , id);
          break;
        case 3:
          this.items[ id] = new TileData(this.game , id);
          break;
      }

      this.refCounts[ id] = 1;
    }

    return this.items[ id];
  }

  public final void release(Object item) {
    if ( item != null) {
      short id = 0;
      switch ( this.kind) {
        case 1:
          id = (( SpriteData)item).resourceId;
          break;
        case 2:
          id = (( ObjectData)item).id;
          break;
        case 3:
          id = (( TileData)item).resourceId;
          break;
      }

      --this.refCounts[ id];
      if ( this.refCounts[ id] == 0 && this.releaseWhenUnused) {
        switch ( this.kind) {
          case 1:
            (( SpriteData)this.items[ id]).release();
            break;
          case 2:
            (( ObjectData)this.items[ id]).clearDefs();
            break;
          case 3:
            (( TileData)this.items[ id]).release();
            break;
        }

        this.items[ id] = null;
      }
    }

  }
}
