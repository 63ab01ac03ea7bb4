/*
 * A header record that render fills from a BinaryStream. The fields are read in this order: four
 * signature bytes, then width, height and flags as ints, one kind byte, two skipped bytes and a
 * short length.
 */
package com.ralvidor.pykegame;

import io.buffer.BinaryStream;

public final class StreamRecord extends Renderable {
    public byte[] signature = new byte[4];
    public int width;
    public int height;
    public int flags;
    public byte kind;
    public int length;

    public StreamRecord() {
    }

    public final void render(BinaryStream writer) {
        for (int i = 0; i < 4; i++) {
            this.signature[i] = (byte) writer.readUnsignedByte();
        }
        this.width = writer.readInt();
        this.height = writer.readInt();
        this.flags = writer.readInt();
        this.kind = (byte) writer.readUnsignedByte();
        // These two bytes are read and discarded so that length is read from the right place.
        writer.readUnsignedByte();
        writer.readUnsignedByte();
        this.length = writer.readShort();
    }
}
