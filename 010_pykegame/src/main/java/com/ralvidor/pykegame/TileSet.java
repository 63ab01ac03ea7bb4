/*
 * Loads one tile set: its image goes into the game's current image slot together with a drawable
 * copy, and its layout comes from the matching "ts" resource. The resource gives origin, pivot,
 * flags, pixel size and tile grid size, followed by per-pixel bytes, optional alpha bytes and the
 * tile grid. releaseData drops the three arrays after use and leaves the images in the game's
 * slots.
 */
package com.ralvidor.pykegame;

import com.ralvidor.DataStream;
import com.ralvidor.ui.Image;

public final class TileSet {
    public byte[] alpha;
    public short height;
    public boolean hasAlpha;
    public short originX;
    public short originY;
    public short pivotX;
    public short pivotY;
    public byte[] pixels;
    public byte[] tiles;
    public short tileCols;
    public short tileRows;
    public short width;
    public short flags = 0;

    public TileSet(PykeGame game, short id) {
        load(this, game, id);
    }

    /**
     * Overwrites the slot at game.imageIndex without moving the index. If openResource returns
     * null, the header fields stay 0 and the arrays stay null.
     */
    private static void load(TileSet tileSet, PykeGame game, short id) {
        game.images[game.imageIndex] = Image.load(Assets.spritePaths[id]);
        game.imageBuffers[game.imageIndex] = null;
        // Keep a drawable copy of the loaded image.
        Image source = game.images[game.imageIndex];
        Image tmpImage = new Image(source.getWidth(), source.getHeight());
        source.drawTo(tmpImage.getGraphics(), 0, 0);
        game.imageBuffers[game.imageIndex] = tmpImage;
        DataStream stream = game.openResource(id, "ts");
        if (stream != null) {
            tileSet.originX = (short) stream.readUnsignedShort();
            tileSet.originY = (short) stream.readUnsignedShort();
            tileSet.pivotX = (short) stream.readUnsignedShort();
            tileSet.pivotY = (short) stream.readUnsignedShort();
            tileSet.flags = stream.readShort();
            tileSet.width = (short) stream.readUnsignedShort();
            tileSet.height = (short) stream.readUnsignedShort();
            tileSet.tileCols = (short) stream.readUnsignedShort();
            tileSet.tileRows = (short) stream.readUnsignedShort();
            // Every array size comes from the header: width × height bytes each for pixels and
            // alpha, and tileCols × tileRows bytes for tiles.
            int count = tileSet.width * tileSet.height;
            tileSet.pixels = new byte[count];
            stream.readFully(tileSet.pixels);
            tileSet.alpha = new byte[count];
            tileSet.hasAlpha = stream.readUnsignedByte() != 0;
            if (tileSet.hasAlpha) {
                stream.readFully(tileSet.alpha);
            } else {
                // Without stored alpha, each entry holds its own index cast to a byte, so the
                // values wrap every 256 entries.
                for (int i = 0; i < count; i++) {
                    tileSet.alpha[i] = (byte) i;
                }
            }
            tileSet.tiles = new byte[tileSet.tileCols * tileSet.tileRows];
            stream.readFully(tileSet.tiles);
            stream.close();
        }
    }

    public final void releaseData() {
        this.pixels = null;
        this.alpha = null;
        this.tiles = null;
    }
}
