package com.ralvidor.pykegame;

public class CharPosition {
    /**
     * One character with its screen position, stored as shorts.
     */
    public char c;
    public short x;
    public short y;
}
