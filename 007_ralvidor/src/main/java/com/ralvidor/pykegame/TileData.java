package com.ralvidor.pykegame;

import com.ralvidor.DataReader;

/**
 * TILEBLOCK: a block of tile data.
 */
public class TileData {
    public short index;

    public short x;
    public short width;
    public short height;
    public short layers;
    public short[] cells;   // layers * width * height tile values

    public TileData(PykeGame game, short index) {
        this.index = index;
        DataReader in = game.loadResource(index, "tb");
        // With no resource, cells stays null and the size fields stay 0.
        if (in != null) {
            x = (short) in.readInt();
            width = (short) in.readInt();
            height = (short) in.readInt();
            layers = (short) in.readInt();
            // Cells are stored as ints in the stream and narrowed to short; for example 2 layers
            // of 10 by 8 need 160 values.
            int cellCount = layers * width * height;
            cells = new short[cellCount];

            for (int k = 0; k < cellCount; k++) {
                cells[k] = (short) in.readInt();
            }
            in.close();
        }
    }

    /**
     * Discards the tile cell data, but preserves positioning and
     * dimensioning data.
     */
    public void releaseCells() {
        cells = null;
    }
}
