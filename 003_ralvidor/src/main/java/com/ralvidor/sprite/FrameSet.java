/*
 * Lazily loads a frame table from a resource: an image index, then four shorts per frame, which
 * the sprite's paint reads as x, y, width and height. Loading also takes a usage count on that
 * image in the bank.
 */
package com.ralvidor.sprite;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.ralvidor.engine.BaseGameMidlet;

public final class FrameSet {
	private String path;
	public boolean loaded;
	public int imageIndex;
	public short[] frameData;

	FrameSet(String path) {
		loaded = false;
		this.path = path;
	}

	final void load(ResourceBank resourceBank) throws IOException {
		InputStream inputStream = BaseGameMidlet.openResource(path);
		DataInputStream dis = new DataInputStream(inputStream);

		imageIndex = dis.readShort();

		resourceBank.getImage(imageIndex); // mark it as used

		int numFrames = dis.readShort();
		// Four shorts per frame, so frame f starts at f << 2; for example, frame 3 starts at index
		// 12.
		frameData = new short[numFrames << 2];
		for (int f = 0; f < numFrames; f++) {
			frameData[f << 2] = dis.readShort();
			frameData[(f << 2) + 1] = dis.readShort();
			frameData[(f << 2) + 2] = dis.readShort();
			frameData[(f << 2) + 3] = dis.readShort();
		}

		inputStream.close();

		loaded = true;
	}

}
