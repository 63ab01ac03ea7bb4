/*
 * Plain holder for one part of an ObjectData, filled field by field by the ObjectData constructor;
 * values always has five slots.
 */
package com.ralvidor.pykegame;

public class ObjectPart
{
	public PlayerStats[] subs;
	public short[] values = new short[5];
	public boolean solid;
	public boolean trigger;
	public boolean locked;
	public int ticks;
	public byte partKind;
	public int lifetime;
	public boolean active;
	public int delay;
	public short frameCount;
	public short subCount;
}
