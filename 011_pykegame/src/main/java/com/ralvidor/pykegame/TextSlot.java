/*
 * Pairs a TextBuffer with an anchor position; it holds data only.
 */
package com.ralvidor.pykegame;

public final class TextSlot {

    public int anchorX;
    public int anchorY;
    public TextBuffer text;
}
