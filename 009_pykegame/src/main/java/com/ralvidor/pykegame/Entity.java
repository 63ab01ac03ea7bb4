/*
 * Common header for level entities: id, type, position and active flag, plus a type-specific
 * loader.
 */
package com.ralvidor.pykegame;

import io.buffer.BinaryStream;

public abstract class Entity {
    public int entityId;
    public short entityType;
    public short posX;
    public short posY;
    public boolean active;

    public abstract void load(BinaryStream data);
}
