package com.ralvidor.pykegame;

/**
 * Holds a text buffer together with its start and count.
 */
public class TextSlot {
	public int start;
	public int count;
	/**
	 * A start and count, which read a part of text.
	 */
	public TextBuffer text;
}
