/*
 * Loads a tile set. It first replaces the game's stage image with the one listed for this id, then
 * parses the "ts" resource. The resource supplies cell size and spacing, a columns × rows grid in
 * three byte layers, and group records that are read past. Camera and LevelView use originX and
 * originY as the pixel width and height of one map cell, and release drops the three layers.
 */
package com.ralvidor.pykegame;

import io.buffer.BinaryStream;
import com.ralvidor.graphics.SpriteImage;

public final class TileSet {
    public short originX;
    public short originY;
    public short spacingX;
    public short spacingY;
    public short columns;
    private short rows;
    public byte[] pixels;
    private byte[] maskA;
    private byte[] maskB;
    private short groupCount;

    public TileSet(PykeGame game, short id) {
        readInto(this, game, id);
    }

    private static void readInto(TileSet tileSet, PykeGame game, short id) {
        // Clearing the old reference first means the game no longer holds the previous image while
        // the new one loads.
        game.stageImage = null;
        // The image is loaded even when the resource read below returns null.
        game.stageImage = SpriteImage.load(ResourceNames.tileImages[id]);
        BinaryStream reader = game.loadResource(id, "ts");
        if (reader != null) {
            tileSet.originX = ((short)reader.readUnsignedShort());
            tileSet.originY = ((short)reader.readUnsignedShort());
            tileSet.spacingX = ((short)reader.readUnsignedShort());
            tileSet.spacingY = ((short)reader.readUnsignedShort());
            tileSet.columns = ((short)reader.readUnsignedShort());
            tileSet.rows = ((short)reader.readUnsignedShort());
            // Four ints are read and discarded to reach the layer data.
            reader.readInt();
            reader.readInt();
            reader.readInt();
            reader.readInt();
            // All three layers share this size, and the arrays are read one after another, so the
            // layers lie back to back in the stream.
            int size = (tileSet.columns * tileSet.rows);
            tileSet.pixels = new byte[size];
            tileSet.maskA = new byte[size];
            tileSet.maskB = new byte[size];
            reader.readBytes(tileSet.pixels);
            reader.readBytes(tileSet.maskA);
            reader.readBytes(tileSet.maskB);
            tileSet.groupCount = ((short)reader.readUnsignedShort());
            // Group records are read past and not kept.
            int group = 0;
            while (group < (tileSet.groupCount)) {
                reader.readUnsignedShort();
                // Each group is an unsigned short, an entry count, and that many pairs of unsigned
                // shorts.
                short entries = ((short)reader.readUnsignedShort());
                int entry = 0;
                while (entry < entries) {
                    reader.readUnsignedShort();
                    reader.readUnsignedShort();
                    entry += 1;
                }
                group += 1;
            }
            reader.close();
        }
    }

    public final void release() {
        this.maskB = null;
        this.maskA = null;
        this.pixels = null;
    }
}
