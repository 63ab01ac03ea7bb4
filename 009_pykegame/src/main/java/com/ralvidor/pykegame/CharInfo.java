package com.ralvidor.pykegame;

/**
 * Result record filled by the text script decoder.
 * For each string position it tells whether the unit is literal text or a
 * control code and exposes the raw code value.
 */
public class CharInfo {
	public int offset;
	public int code;
	public char character;
	/**
	 * This is true for codes 245 and above, in which case character holds '\0'.
	 */
	public boolean special;
}
