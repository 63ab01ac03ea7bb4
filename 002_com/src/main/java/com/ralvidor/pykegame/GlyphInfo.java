package com.ralvidor.pykegame;

/**
 * Per-glyph source coordinates, advance and signed bearings read by Font.
 */
public final class GlyphInfo {
   public short srcX;
   public short srcY;
   public short advance;
   public byte bearingX;
   public byte bearingY;
}
