package com.ralvidor.pykegame;

/**
 * Cursor of a TextRenderer: a character and the index it stands at.
 */
public class GlyphEntry {
    public char character;
    /**
     * The position of character in the text being drawn.
     */
    public int index;
}
