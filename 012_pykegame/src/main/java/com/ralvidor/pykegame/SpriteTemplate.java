/*
 * Holds public fields only, with no logic of its own.
 */
package com.ralvidor.pykegame;

public final class SpriteTemplate {

	public short type;
	
	public short minLevel;
	
	public short maxLevel;
	
	public byte speed;
	
	public byte direction;
}
