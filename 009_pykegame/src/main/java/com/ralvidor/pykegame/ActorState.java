package com.ralvidor.pykegame;

/**
 * Mutable runtime state for one actor: flags, timers and indices.
 */
public class ActorState {
	/**
	 * Flags and counters for one actor; their meaning comes from the code that reads them.
	 */
	public boolean alive;
	public boolean solid;
	public boolean visible;
	public boolean dirty;
	public boolean blocking;
	public boolean hidden;
	public boolean active;
	public int lifetime;
	public short zOrder;
	public int timer;
	public byte facing;
	public byte stateIndex;
	public byte animIndex;
	public byte kind;
}
