package com.ralvidor.pykegame;

import io.buffer.BinaryStream;

/**
 * Static descriptor for one sprite resource.
 */
public class SpriteData {
    public int width;
    public int byteCount;
    public int height;
    public short resourceId;
    public byte[] pixels;
    public boolean looping;
    public boolean mirrored;

    /**
     * Builds a sprite from one engine resource.
     * The loader reads the packed dimensions, two flags, and the pixel
     * payload from a single blob referenced by numeric id.
     */
    public SpriteData(PykeGame game, short id) {
        resourceId = id;
        String str = "cs";
        // If the resource cannot be opened, every field keeps its default and pixels stays null.
        BinaryStream draSprites = game.loadData(resourceId, str);
        if (draSprites != null) {
            // The fields are read in this order: width, byte count, height, the two flag bytes,
            // then the skipped short.
            width = (int) draSprites.readUnsignedInt();
            byteCount = (int) draSprites.readUnsignedInt();
            height = (int) draSprites.readUnsignedInt();
            int value = draSprites.readUnsignedByte();
            looping = (value != 0);
            value = draSprites.readUnsignedByte();
            mirrored = (value != 0);
            // These two bytes are read only to move past them to the pixel data.
            draSprites.readUnsignedShort();
            pixels = new byte[byteCount];
            draSprites.readBytes(pixels);
            draSprites.close();
        }
    }

    /**
     * Drops the pixel buffer while keeping lightweight sprite metadata.
     */
    public final void release() {
        pixels = null;
    }

}
