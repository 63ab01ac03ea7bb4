/*
 * Loads a tile grid from the slot's "map" script: a version, width, height and wrap flag, then
 * width*height tiles, each read as an int and truncated to short. If the script is missing, every
 * field keeps its previous value. unload drops only the tile array.
 */
package com.ralvidor.pykegame;

import com.ralvidor.DataReader;

public final class MapData {

    public short width;
    public short height;
    public short version;
    public boolean wrapEdges;
    public short[] tiles;

    public final void unload() {
        tiles = null;
    }

    public final void load(PykeGame game, short slot) {
        DataReader reader = game.loadScript(slot, "map");
        if (reader != null) {
            version = (short) reader.readInt();
            width = (short) reader.readInt();
            height = (short) reader.readInt();
            wrapEdges = reader.readUnsignedByte() != 0;
            // The tile count is width times height; for example, 20 by 15 reads 300 ints.
            int size = width * height;
            tiles = new short[size];
            for (int i = 0; i < size; i++)
                tiles[i] = (short) reader.readInt();
            reader.close();
        }
    }
}
