package com.ralvidor.sprite;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.ralvidor.graphics.SpriteImage;
import com.ralvidor.engine.BaseGameMidlet;

/**
 * Loads and reference-counts the images, frame sets and map data that form
 * the images of sprites.
 */
public final class ResourceBank {

	private boolean loaded = false;

	private Animatable callback;

	/**
	 * Array of images to load, created from the image paths after parsing the
	 * configuration file.
	 */
	SpriteImage[] images;

	private int[] imageUsage;

	/**
	 * Paths to the images, extracted from the configuration file.
	 */
	private String[] imageNames;

	/**
	 * Array of frame sets to use, created from the frame set paths after parsing
	 * the configuration file.
	 */
	FrameSet[] frameSets;
	private int[] frameSetUsage;
	private TileMapData[] mapData;
	private int[] mapDataUsage;

	private int memoryUsed = 0;

	/**
	 * Constructs a ResourceBank, reading the paths of its images, frame sets and
	 * map data from the given index file.
	 * 
	 * @param configFile
	 *          Path to the index file
	 * @throws IOException
	 *          if the file is missing or cannot be read
	 */
	public ResourceBank(String configFile) throws IOException {
		InputStream inputStream;
		if ((inputStream = BaseGameMidlet.openResource(configFile)) != null) {
			loadIndex(inputStream);
		} else {
			throw new IOException("File not found: " + configFile);
		}
	}

	public final void releaseUnused() {
		if (mapData != null) {
			for (int id = 0; id < mapData.length; id++) {
				// Entries are only unloaded at use zero; counts never go below zero for images,
				// but frame set and map counts have no such floor.
				if (id == 0) {
					continue;
				}
				if (mapDataUsage[id] == 0) {
					unloadMapData(id);
				}
			}
		}

		if (frameSets != null) {
			for (int id = 0; id < frameSets.length; id++) {
				if (id == 0) {
					continue;
				}
				if (frameSetUsage[id] == 0) {
					unloadFrameSet(id);
				}
			}
		}

		if (images != null) {
			for (int id = 0; id < images.length; id++) {
				if (id == 0 || images[id] == null) {
					continue;
				}
				if (imageUsage[id] == 0) {
					unloadImage(id);
				}
			}
		}
	}

	private void unloadMapData(int id) {
		if (id == 0) {
			return;
		}
		TileMapData tileMapData = mapData[id];
		if (tileMapData.loaded) {
			// Gives back one frame set use per frame, matching the touches taken in
			// TileMapData.load.
			for (int s = 0; s < tileMapData.scripts.length; s++) {
				int numFrames = tileMapData.frameIds[s].length;
				for (int f = 0; f < numFrames; f++) {
					releaseFrameSet(tileMapData.tileIds[s][f]);
				}
			}

			tileMapData.scripts = null;
			tileMapData.offsets = null;
			tileMapData.tileIds = null;
			tileMapData.frameIds = null;
			tileMapData.loaded = false;
		}
	}

	private void unloadFrameSet(int id) {
		if (id == 0 || !frameSets[id].loaded) {
			return;
		}
		// The image use taken by FrameSet.load is given back before the frame data is dropped.
		releaseImage(frameSets[id].imageIndex);

		FrameSet frameSet = frameSets[id];
		frameSet.frameData = null;
		frameSet.loaded = false;
	}

	private void unloadImage(int id) {
		// memoryUsed counts pixels, width times height, of the images currently held.
		memoryUsed -= images[id].getWidth() * images[id].getHeight();
		images[id] = null;
	}

	/**
	 * Reads the resource paths from the index file.
	 * 
	 * @param inputStream
	 *          Stream of the index file
	 * @throws IOException
	 */
	private void loadIndex(InputStream inputStream) throws IOException {
		DataInputStream dis = new DataInputStream(inputStream);
		short numImages = dis.readShort();
		// Arrays are one longer than the count so ids 1 to n index directly; for example, 5 images
		// give a length of 6.
		images = new SpriteImage[numImages + 1];
		imageUsage = new int[numImages + 1];
		imageNames = new String[numImages + 1];
		for (int id = 1; id < numImages + 1; id++) {
			imageNames[id] = dis.readUTF();
		}

		short numFrameSets = dis.readShort();
		frameSets = new FrameSet[numFrameSets + 1];
		frameSetUsage = new int[numFrameSets + 1];
		for (int id = 1; id < numFrameSets + 1; id++) {
			String path = dis.readUTF();
			frameSets[id] = new FrameSet(path);
		}

		short numMapData = dis.readShort();
		mapData = new TileMapData[numMapData + 1];
		mapDataUsage = new int[numMapData + 1];
		for (int id = 1; id < numMapData + 1; id++) {
			String path = dis.readUTF();
			mapData[id] = new TileMapData(path);
		}
	}

	/**
	 * Deletes the arrays of frames and frame sets, and the callback class. This
	 * frees memory associated with the ResourceBank.
	 */
	public final void clear() {
		// Usage counts for frame sets and map data are kept, and every lookup will fail afterwards
		// until a new bank is built.
		images = null;
		imageUsage = null;
		imageNames = null;
		frameSets = null;

		mapData = null;

		callback = null;
	}

	final SpriteImage getImage(int id) {
		if (id == 0) {
			return null;
		}
		if (images[id] == null) {
			// Images load lazily on first use and stay until releaseUnused finds their count at
			// zero.
			images[id] = SpriteImage.load(imageNames[id]);

			memoryUsed += images[id].getWidth() * images[id].getHeight();
		}
		imageUsage[id]++;
		return images[id];
	}

	private void releaseImage(int id) {
		if (id == 0 || images[id] == null) {
			return;
		}

		imageUsage[id]--;
		// The count never drops below zero, so extra releases cannot leave it negative.
		if (imageUsage[id] <= 0) {
			imageUsage[id] = 0;
		}
	}

	final FrameSet getFrameSet(int id) {
		if (id == 0) {
			return null;
		}

		try {
			if (!frameSets[id].loaded) {
				frameSets[id].load(this);
			}
		} catch (IOException e) {
			// A failed load returns null without adding a use; callers that dereference the result
			// must allow for this.
			return null;
		}
		frameSetUsage[id]++;

		return frameSets[id];
	}

	final void releaseFrameSet(int id) {
		if (id == 0) {
			return;
		}

		// Releases of unloaded entries are ignored, so a count can only fall while its data is
		// held.
		if (frameSets[id].loaded) {
			frameSetUsage[id]--;
		}
	}

	final TileMapData getMapData(int id) {
		if (id == 0) {
			return null;
		}

		try {
			if (!mapData[id].loaded) {
				mapData[id].load(this);
			}
		} catch (IOException e) {
			// On a read error the map data stays unloaded and null is returned, which Sprite does
			// not check.
			return null;
		}

		mapDataUsage[id]++;
		return mapData[id];
	}

	final void releaseMapData(int id) {
		if (id == 0) {
			return;
		}
		if (mapData[id].loaded) {
			mapDataUsage[id]--;
		}
	}
}
