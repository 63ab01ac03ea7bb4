/*
 * Index of images, rectangle tables and sprite sheets read from one resource file; each item is
 * loaded lazily and reference counted. Index 0 in each array is reserved to mean none, so every
 * array is one longer than its stored count and slot 0 is never filled. Acquiring a sheet loads
 * it, which acquires every table its frames use, and loading a table acquires its image; unloading
 * walks the same chain back down. autoUnload is private and stays false, so counts reaching zero
 * free nothing until unloadUnused runs.
 */
package com.ralvidor.slic;

import com.ralvidor.maglet.GameMidlet;
import com.ralvidor.ui.UiImage;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SlicBank
{
	private boolean autoUnload = false;
	private ScriptListener listener;
	UiImage[] images;
	private int[] imageRefs;
	private String[] imageNames;
	SlicRectTable[] tables;
	private int[] tableRefs;
	private SpriteSheetData[] sets;
	private int[] setRefs;
	private int totalPixels = 0;

	public SlicBank(String path) throws IOException
	{
		load(path);
	}

	/**
	 * Sheets go first because unloading a sheet releases its tables, and tables go before images
	 * because unloading a table releases its image; any other order would find counts still above
	 * zero and leave items loaded.
	 */
	public void unloadUnused()
	{
		if (sets != null)
		{
			for (int i = 0; i < sets.length; i++)
				if ((i != 0) && (setRefs[i] == 0))
					unloadSet(i);
		}
		if (tables != null)
		{
			for (int i = 0; i < tables.length; i++)
				if ((i != 0) && (tableRefs[i] == 0))
					unloadTable(i);
		}
		if (images != null)
		{
			for (int i = 0; i < images.length; i++)
				if ((i != 0) && (images[i] != null) && (imageRefs[i] == 0))
					unloadImage(i);
		}
	}

	/**
	 * Reads three sections, each a short count followed by that many UTF strings: image names,
	 * table resource names and sheet resource names. A count of 2 gives arrays of length 3 with
	 * entries at 1 and 2.
	 */
	private void parse(InputStream stream) throws IOException
	{
		DataInputStream input = new DataInputStream(stream);

		short length = input.readShort();
		images = new UiImage[length + 1];
		imageRefs = new int[length + 1];
		imageNames = new String[length + 1];

		for (int i = 1; i < length + 1; i++)
			imageNames[i] = input.readUTF();

		length = input.readShort();
		tables = new SlicRectTable[length + 1];
		tableRefs = new int[length + 1];

		for (int i = 1; i < length + 1; i++)
		{
			String resName = input.readUTF();
			tables[i] = new SlicRectTable(resName);
		}

		length = input.readShort();
		sets = new SpriteSheetData[length + 1];
		setRefs = new int[length + 1];

		for (int i = 1; i < length + 1; i++)
		{
			String resName = input.readUTF();
			sets[i] = new SpriteSheetData(resName);
		}
	}

	/**
	 * Loads resources from the SLIC format file.
	 * 
	 * @param path
	 * @throws IOException
	 */
	private void load(String path) throws IOException
	{
		GameMidlet.getInstance();
		InputStream stream = GameMidlet.openResource(path);
		if (stream != null)
			parse(stream);
		else
			throw new IOException("File not found: " + path);
	}

	public void clear()
	{
		images = null;
		imageRefs = null;
		imageNames = null;
		tables = null;
		sets = null;
		listener = null;
	}

	void dispatch(Animator animator, int scriptOffset, int argCount, short[] args)
	{
		if (listener != null)
			listener.onEvent(animator, scriptOffset, argCount, args);
	}

	UiImage acquireImage(int index)
	{
		if (index == 0)
			return null;
		if (images[index] == null)
		{
			images[index] = UiImage.load(imageNames[index]);
			// totalPixels adds the width times height of each image when it is loaded, and
			// unloadImage subtracts it again.
			int bytes = images[index].getWidth() * images[index].getHeight();
			totalPixels += bytes;
		}
		imageRefs[index]++;
		return images[index];
	}

	void releaseImage(int index)
	{
		if (images[index] == null)
			;
		else if (--imageRefs[index] <= 0)
		{
			imageRefs[index] = 0;
			if (autoUnload)
				unloadImage(index);
		}
	}

	void unloadImage(int index)
	{
		int bytes = images[index].getWidth() * images[index].getHeight();
		totalPixels -= bytes;
		images[index] = null;
	}

	SlicRectTable acquireTable(int index)
	{
		if (index == 0)
			return null;
		// If loading fails, the method returns null without counting the reference.
		try
		{
			if (tables[index].loaded == false)
				tables[index].load(this);
		}
		catch (IOException exception)
		{
			return null;
		}
		tableRefs[index]++;
		return tables[index];
	}

	void releaseTable(int index)
	{
		if (index == 0)
			return;
		if (tables[index].loaded == false)
			;
		else
		{
			tableRefs[index]--;
			if (tableRefs[index] == 0)
			{
				if (autoUnload)
					unloadTable(index);
			}
		}
	}

	void unloadTable(int index)
	{
		if ((index == 0) || (tables[index].loaded == false))
			return;
		// Gives back the hold on the image that SlicRectTable.load took.
		releaseImage(tables[index].imageId);
		tables[index].unload();
	}

	SpriteSheetData acquireSet(int index)
	{
		if (index == 0)
			return null;
		try
		{
			if (sets[index].loaded == false)
				sets[index].load(this);
		}
		catch (IOException exception)
		{
			return null;
		}
		setRefs[index]++;
		return sets[index];
	}

	void releaseSet(int index)
	{
		if (index == 0)
			return;
		if (sets[index].loaded == false)
			;
		else
		{
			setRefs[index]--;
			if (setRefs[index] == 0)
			{
				if (autoUnload)
					unloadSet(index);
			}
		}
	}

	void unloadSet(int index)
	{
		if (index == 0)
			return;
		SpriteSheetData set = sets[index];
		if (set.loaded == false)
			;
		else
		{
			// Releases one table reference per frame, matching the acquireTable call made for each
			// frame in SpriteSheetData.load. Tile id 0 is passed over by releaseTable, just as
			// acquireTable passed over it.
			for (int i = 0; i < set.extras.length; i++)
			{
				int tileCount = set.tileFlags[i].length;
				for (int x = 0; x < tileCount; x++)
					releaseTable(set.tiles[i][x]);
			}
			set.unload();
		}
	}
}
