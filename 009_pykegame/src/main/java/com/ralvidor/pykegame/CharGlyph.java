/*
 * Holds one glyph's page position, width and drawing offsets, filled by BitmapFont.
 */
package com.ralvidor.pykegame;

public class CharGlyph {
   public short x;
   public short y;
   public short w;
   public byte offsetX;
   public byte offsetY;

}
