/*
 * Entity type 1, which after the common header reads a signed and an unsigned 16-bit speed.
 */
package com.ralvidor.pykegame;

import io.buffer.BinaryStream;

public class StepEntity extends Entity {
    public short speedX;
    public short speedY;

    public final void load(BinaryStream data) {
        this.speedX = data.readShort();
        this.speedY = (short) data.readUnsignedShort();
    }
}
