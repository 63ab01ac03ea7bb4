package com.ralvidor.pykegame;

/**
 * A character paired with two short values.
 */
public class CharOffset {
    /**
     * The character of this entry.
     */
    public char character;
    /**
     * First value paired with the character.
     */
    public short offsetX;
    /**
     * Second value paired with the character.
     */
    public short offsetY;
}
