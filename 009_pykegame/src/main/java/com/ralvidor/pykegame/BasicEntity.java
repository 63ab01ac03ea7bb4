/*
 * Reads the body of an object spawn marker from a binary stream in a fixed layout: four kind
 * bytes, a short starting action, six one-byte settings and a short next state, 14 bytes in all.
 */
package com.ralvidor.pykegame;

import io.buffer.BinaryStream;

/**
 * Entity type 0: an object spawn marker. The entity id is the object id to spawn.
 */
public class BasicEntity extends Entity {
    public byte[] kind = new byte[4];
    public short initialAction;
    public byte facing;
    public byte effect;
    public byte groupId;
    public byte range;
    public byte cooldown;
    public byte counter;
    public short nextState;

    /**
     * The reads must follow the resource's field order; reading any field out of turn would shift
     * every field after it.
     */
    public final void load(BinaryStream data) {
        data.readBytes(this.kind);
        this.initialAction = data.readShort();
        this.facing = data.readByte();
        this.effect = data.readByte();
        this.groupId = data.readByte();
        this.range = data.readByte();
        this.cooldown = data.readByte();
        this.counter = data.readByte();
        this.nextState = data.readShort();
    }
}
