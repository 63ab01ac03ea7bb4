/*
 * Holds a character code with its signed horizontal and vertical offsets.
 */
package com.ralvidor.pykegame;

public final class GlyphInfo {
	public char charCode;
	public short offsetX;
	public short offsetY;
}
