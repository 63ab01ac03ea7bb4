/*
 * Lazily loaded table of rectangles, four shorts each, plus the id of the image they are cut from.
 * load reads the image id and acquires that image through the bank, then reads the count and the
 * rectangles. unload drops only the rectangles, and SlicBank.unloadTable releases the image.
 */
package com.ralvidor.slic;

import com.ralvidor.maglet.GameMidlet;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SlicRectTable
{
	public boolean loaded = false;
	public int imageId;
	public short[] rects;
	private String resourcePath;

	SlicRectTable(String resourcePath)
	{
		this.resourcePath = resourcePath;
	}

	void load(SlicBank holder) throws IOException
	{
		GameMidlet.getInstance();
		InputStream stream = GameMidlet.openResource(resourcePath);
		DataInputStream input = new DataInputStream(stream);

		imageId = input.readShort();
		holder.acquireImage(imageId);

		short length = input.readShort();
		// Rectangle i occupies rects[4i] to rects[4i + 3]; a count of 3 gives 12 shorts.
		rects = new short[length * 4];

		for (int i = 0; i < length; i++)
		{
			rects[i * 4 + 0] = input.readShort();
			rects[i * 4 + 1] = input.readShort();
			rects[i * 4 + 2] = input.readShort();
			rects[i * 4 + 3] = input.readShort();
		}

		stream.close();

		loaded = true;
	}

	void unload()
	{
		rects = null;
		loaded = false;
	}
}
