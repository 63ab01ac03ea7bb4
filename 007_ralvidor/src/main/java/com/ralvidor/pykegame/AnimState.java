/*
 * Holds one object's animation fields, with reset defaults, a tagged loader that reads from a
 * ByteReader and a one-level snapshot. An instance built with a non-null owner gets a second
 * instance with no owner as its snapshot, and saveState copies the current fields into it.
 */
package com.ralvidor.pykegame;

public class AnimState
{
	public int state;
	public byte type;
	public int index;
	public int phase;
	public int timer;
	public boolean paused;
	public int priority;
	public boolean looping;
	public boolean hidden;
	public boolean flipped;
	public Level owner;
	public AnimState snapshot;

	public AnimState(Level owner)
	{
		this.owner = owner;
		// The snapshot is built with a null owner, so it gets no snapshot of its own; without this
		// the constructor would recurse without end.
		if (this.owner != null)
			snapshot = new AnimState(null);
		else
			snapshot = null;
		reset();
	}

	public void tick()
	{
	}

	public void reset()
	{
		state = -1;
		type = 0;
		index = 24;
		phase = 0;
		timer = 0;
		paused = false;
		priority = -1;
		looping = false;
		hidden = false;
		flipped = false;
	}

	public void readState(ByteReader reader)
	{
		// Only a leading tag of 1 reads the record, and any other tag leaves every field as it
		// was. Each boolean is stored as a short, and any nonzero short means true.
		switch ((int)reader.readUnsignedInt())
		{
		case 1:
			state = reader.readInt();
			type = (byte)reader.readShort();
			index = reader.readInt();
			phase = reader.readInt();
			timer = reader.readInt();
			paused = reader.readShort() != 0;
			priority = reader.readInt();
			looping = reader.readShort() != 0;
			hidden = reader.readShort() != 0;
			flipped = reader.readShort() != 0;
			break;
		}
	}

	public void saveState()
	{
		copyFrom(snapshot, this);
	}

	public void copyFrom(AnimState dst, AnimState src)
	{
		dst.state = src.state;
		dst.type = src.type;
		dst.index = src.index;
		dst.phase = src.phase;
		dst.timer = src.timer;
		dst.paused = src.paused;
		dst.priority = src.priority;
		dst.looping = src.looping;
		dst.hidden = src.hidden;
		dst.flipped = src.flipped;
	}

	public void setIndex(int newIndex)
	{
		index = newIndex;
	}
}
