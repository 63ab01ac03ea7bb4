/*
 * Reads a map resource's header and tile grid from the game's "map" stream into public fields.
 * clearTiles later drops just the tile array.
 */
package com.ralvidor.pykegame;

import io.buffer.BinaryStream;

/** Tile grid loaded from the "map" section. */
public class MapData {
    public short mapId;
    public short w;
    public short h;
    public boolean wrap;
    public short[] t;

    public final void load(PykeGame game, short resourceId) {
        BinaryStream stream = game.loadData(resourceId, "map");
        if (stream != null) {
            mapId = (short) stream.readUnsignedShort();
            w = (short) stream.readUnsignedShort();
            h = (short) stream.readUnsignedShort();
            wrap = (stream.readUnsignedByte() != 0);
            // Tiles are read row after row, w*h values in all; e.g. w=20 and h=15 reads 300
            // shorts.
            int cells = w * h;
            t = new short[cells];
            for (int i = 0; i < cells; i++) {
                t[i] = (short) stream.readUnsignedShort();
            }
            stream.close();
        }
    }

    public final void clearTiles() {
        t = null;
    }
}
