/*
 * Plain holder that pairs one character with a short x and y position.
 */
package com.ralvidor.pykegame;

public class CharPosition {
    public char character;
    public short x;
    public short y;
}
