/*
 * Lazily loaded sprite sheet that holds, for each sequence, each frame's offset pair, tile id and
 * rectangle index, plus an optional script. Loading acquires the table for every frame through the
 * bank, and SlicBank.unloadSet later releases those tables one by one.
 */
package com.ralvidor.slic;

import com.ralvidor.maglet.GameMidlet;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SpriteSheetData
{
	public boolean loaded = false;
	public short[][] extras;
	public short[][] offsets;
	public short[][] tiles;
	public short[][] tileFlags;
	private String path;

	SpriteSheetData(String path)
	{
		this.path = path;
	}

	void load(SlicBank holder) throws IOException
	{
		GameMidlet.getInstance();
		InputStream stream = GameMidlet.openResource(path);
		DataInputStream input = new DataInputStream(stream);

		short length = input.readShort();

		extras = new short[length][];
		offsets = new short[length][];
		tiles = new short[length][];
		tileFlags = new short[length][];

		for (int i = 0; i < length; i++)
		{
			short rectCount = input.readShort();

			// Each frame has an x,y pair, so frame j uses offsets[2j] and offsets[2j + 1].
			offsets[i] = new short[rectCount * 2];

			tiles[i] = new short[rectCount];
			tileFlags[i] = new short[rectCount];

			for (int j = 0; j < rectCount; j++)
			{
				offsets[i][j * 2] = input.readShort();
				offsets[i][j * 2 + 1] = input.readShort();

				tiles[i][j] = input.readShort();
				tileFlags[i][j] = input.readShort();

				holder.acquireTable(tiles[i][j]);
			}

			short listLength = input.readShort();
			// A zero-length script leaves extras[i] null, which Animator treats as having no
			// script.
			if (listLength != 0)
			{
				extras[i] = new short[listLength];
				for (int j = 0; j < listLength; j++)
					extras[i][j] = input.readShort();
			}
		}

		stream.close();
		
		loaded = true;
	}

	void unload()
	{
		extras = null;
		offsets =null;
		tiles = null;
		tileFlags = null;

		loaded = false;
	}
}
