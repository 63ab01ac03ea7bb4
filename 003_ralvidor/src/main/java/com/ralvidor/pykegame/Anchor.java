/*
 * Plain holder for a position and a text buffer, with no behaviour.
 */
package com.ralvidor.pykegame;

public final class Anchor {
    public int x;
    public int y;
    public TextBuffer buffer;
}
