/*
 * Holds per-tile properties. It has no methods, so its fields can only be filled and read from
 * outside the class.
 */
package com.ralvidor.pykegame;

public final class TileAttributes
{
	public int value;
	public byte kind;
	public byte direction;
	public byte altImageIndex;
	public byte variant;
	public int extraValue;
	public boolean solid;
	public boolean slippery;
	public boolean hazardous;
	public boolean climbable;
	public boolean breakable;
	public boolean animated;
	public short duration;
	public boolean switchTile;
}
