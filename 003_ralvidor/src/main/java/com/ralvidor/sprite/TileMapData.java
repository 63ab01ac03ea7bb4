/*
 * Lazily loads a sprite's animation data from a resource. For each sequence it reads per-frame
 * offsets, frame-set ids and frame ids, then an optional script of shorts. Loading takes a usage
 * count on every frame set it references, and the bank's unload gives one back per frame.
 */
package com.ralvidor.sprite;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.ralvidor.engine.BaseGameMidlet;

public final class TileMapData {

	private String path;

	public boolean loaded;
	public short[][] scripts;
	public short[][] offsets;
	public short[][] tileIds;
	public short[][] frameIds;

	TileMapData(String path) {
		loaded = false;
		this.path = path;
	}

	final void load(ResourceBank resourceBank) throws IOException {
		InputStream inputStream = BaseGameMidlet.openResource(path);
		DataInputStream dis = new DataInputStream(inputStream);

		int numScripts = dis.readShort();
		scripts = new short[numScripts][];
		offsets = new short[numScripts][];
		tileIds = new short[numScripts][];
		frameIds = new short[numScripts][];
		for (int s = 0; s < numScripts; s++) {
			int numFrames = dis.readShort();
			// Two shorts per frame, x then y, so frame f's offset sits at f << 1.
			offsets[s] = new short[numFrames << 1];
			tileIds[s] = new short[numFrames];
			frameIds[s] = new short[numFrames];
			for (int f = 0; f < numFrames; f++) {
				offsets[s][f << 1] = dis.readShort();
				offsets[s][(f << 1) + 1] = dis.readShort();
				tileIds[s][f] = dis.readShort();
				frameIds[s][f] = dis.readShort();

				// Touch the frame to mark it as in use
				resourceBank.getFrameSet(tileIds[s][f]);
			}

			int scriptLength = dis.readShort();

			// A zero length leaves scripts[s] null, which the sprite treats as having no script
			// and so finished at once.
			if (scriptLength != 0) {
				scripts[s] = new short[scriptLength];
				for (int sc = 0; sc < scriptLength; sc++) {
					scripts[s][sc] = dis.readShort();
				}
			}
		}

		inputStream.close();

		loaded = true;
	}

}
