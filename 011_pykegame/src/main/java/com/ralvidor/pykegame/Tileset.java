/*
 * Loads a tileset. First the slot's image from AssetPaths.imagePaths goes into game.images at
 * game.slotIndex. Then the slot's "ts" script supplies header values, a pixel block, an optional
 * colour map and a map block. If the script is missing, the image is still stored but every array
 * stays null. unload drops the three arrays.
 */
package com.ralvidor.pykegame;

import com.ralvidor.DataReader;
import com.ralvidor.ui.ImageLoader;

public final class Tileset {

    public byte[] pixels;
    public byte[] colorMap;
    public byte[] mapData;
    public short frameCount;
    public short startX;
    public short startY;
    public short frameDelay;
    public short flags;
    public short tileWidth;
    public short tileHeight;
    public short mapWidth;
    public short mapHeight;

    public final void unload() {
        pixels = null;
        colorMap = null;
        mapData = null;
    }

    public Tileset(PykeGame game, short slot) {
        loadTileset(this, game, slot);
    }

    private static void loadTileset(Tileset ts, PykeGame game, short slot) {
        game.images[game.slotIndex] = ImageLoader.load(AssetPaths.imagePaths[slot]);
        DataReader reader = game.loadScript(slot, "ts");
        if (reader != null) {
            ts.frameCount = (short) reader.readInt();
            ts.startX = (short) reader.readInt();
            ts.startY = (short) reader.readInt();
            ts.frameDelay = (short) reader.readInt();
            // flags alone is read with readShort while the other header values are ints, so the
            // field order and widths must match the file.
            ts.flags = reader.readShort();
            ts.tileWidth = (short) reader.readInt();
            ts.tileHeight = (short) reader.readInt();
            ts.mapWidth = (short) reader.readInt();
            ts.mapHeight = (short) reader.readInt();

            // pixels and colorMap both hold tileWidth*tileHeight bytes; 16 by 16 gives 256.
            int size = ts.tileWidth * ts.tileHeight;
            ts.pixels = new byte[size];
            reader.readFully(ts.pixels);

            ts.colorMap = new byte[size];
            boolean hasMap = reader.readUnsignedByte() != 0;
            if (hasMap)
                reader.readFully(ts.colorMap);
            else
                for (int i = 0; i < size; i++)
                    ts.colorMap[i] = (byte) i;

            // The map block is read after the optional colour map, so the flag byte must come
            // between them in the file.
            ts.mapData = new byte[ts.mapWidth * ts.mapHeight];
            reader.readFully(ts.mapData);
            reader.close();
        }
    }
}
