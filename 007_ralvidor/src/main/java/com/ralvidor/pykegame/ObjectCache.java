/*
 * Reference-counted cache of ObjectData or TileData entries, one slot per id from baseId upward.
 * The kind field chooses which type is built and how it is torn down. acquire builds an entry on
 * first use with count 1 and raises the count on later calls. release lowers the count and, only
 * while autoRelease is true, frees the entry at zero. flushUnused frees every loaded entry whose
 * count is zero, and dispose zeroes all counts first so that every entry goes.
 */
package com.ralvidor.pykegame;

public class ObjectCache
{
	public static final int OBJECT_DATA = 2;
	public static final int TILE_DATA = 3;

	public PykeGame game;
	public Object [] entries;
	public short [] refCounts;
	public int capacity;
	public int baseId;
	public boolean autoRelease;
	public int kind;

	public ObjectCache(PykeGame game, int capacity, int baseId, int kind)
	{
		this.game = game;
		this.capacity = capacity;
		this.baseId = baseId;
		this.kind = kind;
		entries = new Object[capacity];
		refCounts = new short[capacity];
		autoRelease = false;
	}

	public void dispose()
	{
		for (int i = 0; i < capacity; i++)
			refCounts[i] = 0;
		flushUnused();
		refCounts = null;
		entries = null;
	}

	public void flushUnused()
	{
		for (int i = 0; i < capacity; i++)
		{
			if ((refCounts[i] != 0) || (entries[i] == null))
				continue;
			switch (kind)
			{
			case OBJECT_DATA:
				((ObjectData)entries[i]).clearParts();
				break;
			case TILE_DATA:
				((TileData)entries[i]).releaseCells();
				break;
			}
			entries[i] = null;
		}
	}

	/**
	 * The id must lie in baseId to baseId + capacity - 1; with baseId 100, id 103 uses slot 3.
	 */
	public Object acquire(short id)
	{
		if (entries[id - baseId] != null)
		{
			refCounts[id - baseId]++;
		}
		else
		{
			switch (kind)
			{
			case OBJECT_DATA:
				entries[id - baseId] = new ObjectData(game, id);
				break;
			case TILE_DATA:
				entries[id - baseId] = new TileData(game, id);
				break;
			}
			refCounts[id - baseId] = 1;
		}
		return entries[id - baseId];
	}

	public void release(Object entry)
	{
		if (entry == null)
			return;
		short id = 0;
		switch (kind)
		{
		case OBJECT_DATA:
			id = ((ObjectData)entry).objectId;
			break;
		case TILE_DATA:
			id = ((TileData)entry).index;
			break;
		}

		// The slot is found from the id stored in the entry itself, so the entry must be one that
		// acquire handed out.
		refCounts[id - baseId]--;
		if ((refCounts[id - baseId] == 0) &&
				(autoRelease == true))
		{
			switch (kind)
			{
			case OBJECT_DATA:
				((ObjectData)entries[id - baseId]).clearParts();
				break;
			case TILE_DATA:
				((TileData)entries[id - baseId]).releaseCells();
				break;
			}
			entries[id - baseId] = null;
		}
	}
}
