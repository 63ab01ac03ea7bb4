/*
 * Holds one character with a horizontal and a vertical short offset.
 */
package com.ralvidor.pykegame;

public final class CharEntry {
   public char character;
   public short xOffset;
   public short yOffset;
}
