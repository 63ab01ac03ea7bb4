/*
 * Plain holder pairing an x, y position with a text buffer.
 */
package com.ralvidor.pykegame;

public final class LabelInfo {
   public int x;
   public int y;
   public TextBuffer text;
}
