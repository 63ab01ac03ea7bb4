package com.ralvidor.pykegame;

import io.buffer.BinaryStream;

/**
 * Level map data — tile layout and dimensions for a single level.
 *
 */
public final class MapData {

    public short version;

    // tile grid width
    public short width;

    // tile grid height
    public short height;

    public boolean wrapping;

    public short[] tiles;

    public MapData() {
    }

    public final void load(PykeGame game, short levelId) {
        BinaryStream in = game.loadData(levelId, "map");
        if (in != null) {
            // Read map header
            version = (short) in.readUnsignedShort();
            width = (short) in.readUnsignedShort();
            height = (short) in.readUnsignedShort();
            wrapping = in.readUnsignedByte() != 0;
            // Example: 20 x 15 gives 300 tile shorts, 600 bytes.
            int size = width * height;
            tiles = new short[size];
            int j = 0;
            while (j < size) {
                tiles[j] = (short) in.readUnsignedShort();
                j++;
            }
            in.close();
        }
    }

    public final void clear() {
        // Only the tiles are dropped. The header fields keep their last values.
        tiles = null;
    }
}
