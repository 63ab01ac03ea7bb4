/*
 * Reads values from a fixed 1024-byte array through ByteUtil helpers. Each call reads at the
 * shared position and then advances it by the width it consumed: four bytes for readLong and
 * readInt, one for readShort and readByte. Calls must therefore follow the order of the data's
 * layout.
 */
package com.ralvidor.pykegame;

public final class ByteReader {
    private byte[] data;
    private int position;

    public ByteReader(int length) {
        this.data = new byte[1024];
        this.position = 0;
    }

    public final long readLong() {
        long value = ByteUtil.readUInt32(this.data, this.position);
        this.position += 4;
        return value;
    }

    public final short readShort() {
        // A single byte is read and widened into a short, so the position moves by one, not two.
        short value = ByteUtil.readUByte(this.data, this.position);
        this.position++;
        return value;
    }

    public final int readInt() {
        int value = ByteUtil.readInt32(this.data, this.position);
        this.position += 4;
        return value;
    }

    public final byte readByte() {
        byte value = ByteUtil.readByte(this.data, this.position);
        this.position++;
        return value;
    }
}
