/*
 * Reads a "tb" resource holding frameCount blocks of tileWidth × tileHeight entries, each block
 * stored row by row. LevelView picks the entry at base + subX + subY × tileWidth, with base =
 * block × tileWidth × tileHeight. resourceId lets ResourcePool.release find the slot, and without
 * the resource pixels stays null.
 */
package com.ralvidor.pykegame;

import io.buffer.BinaryStream;

public final class TileSheet {
    public short resourceId;
    public short flags;
    public short tileWidth;
    public short tileHeight;
    private short frameCount;
    public short[] pixels;

    public TileSheet(PykeGame game, short id) {
        int index = 0;
        this.resourceId = id;
        BinaryStream reader = game.loadResource(id, "tb");
        if (reader != null) {
            this.flags = ((short)reader.readUnsignedShort());
            this.tileWidth = ((short)reader.readUnsignedShort());
            this.tileHeight = ((short)reader.readUnsignedShort());
            this.frameCount = ((short)reader.readUnsignedShort());
            int size = ((this.frameCount * this.tileWidth) * this.tileHeight);
            this.pixels = new short[size];
            while (index < size) {
                // Entries above 32767 become negative once cast to short.
                this.pixels[index] = ((short)reader.readUnsignedShort());
                index += 1;
            }
            reader.close();
        }
    }
}
