package com.ralvidor.sprite;

import java.util.Random;

import com.ralvidor.graphics.Surface;
import com.ralvidor.graphics.SpriteImage;

/**
 * Implements a means of animating TileMap sprites and animated frames.
 */
public final class Sprite {

	private ResourceBank resources;

	/**
	 * TileMap that holds the animation sequences.
	 */
	private TileMapData data;

	/**
	 * Index of the map within the TileMap.
	 */
	private int animId;

	/**
	 * Index of the current sequence
	 */
	private int sequenceIndex;

	/**
	 * Index of the current frame
	 */
	private int frameIndex;

	private int carry;

	/**
	 * The current animation sequence
	 */
	private short[] script;

	/**
	 * Current position in the animation script.
	 */
	private int scriptPos;

	/**
	 * Amount of time spent so far in the current wait event
	 */
	private int repeatCount;
	private boolean advanced;
	private boolean finished;
	private boolean visible;
	private boolean released;

	static {
		// The instance is created and dropped at once.
		new Random();
	}

	/**
	 * Constructs a Sprite using the map data for the given animation.
	 * 
	 * @param resources
	 *            Resource bank holding the animation data
	 * @param animId
	 *            Index of the animation to load
	 */
	public Sprite(ResourceBank resources, int animId) {
		this.resources = resources;

		// The caller's resource bank must already hold this animation; id 0 gives null data and a
		// sprite that never draws.
		initAnimation(animId);
	}

	public final void release() {
		// Gives back the use taken in initAnimation; data is kept, so only update and paint calls
		// reliant on script stop acting.
		resources.releaseMapData(animId);
		released = true;
		script = null;
	}

	public final void setAnimation(int animId) {
		if (this.animId == animId) {
			return;
		}

		// The old map data is released before the new one is taken, keeping its count at one use
		// per sprite.
		if (!released) {
			resources.releaseMapData(this.animId);
		}

		initAnimation(animId);
	}

	private void initAnimation(int animId) {
		this.animId = animId;
		data = resources.getMapData(animId);
		released = false;

		visible = true;

		frameIndex = 0;
		scriptPos = 0;

		setSequence(0);
	}

	/**
	 * Sets the current animation sequence.
	 * 
	 * @param sequence
	 *            Index of the animation sequence to set
	 */
	public final void setSequence(int sequence) {
		sequenceIndex = sequence;

		// animId is checked first because data is null for id 0, and the later tests would then
		// throw.
		if (animId == 0 || data.scripts == null || data.scripts.length <= 0
				|| data.scripts[sequence] == null
				|| data.scripts[sequence].length <= 0) {
			script = null;
		} else {
			script = data.scripts[sequenceIndex];
		}

		frameIndex = 0;
		scriptPos = 0;
		repeatCount = 0;
		finished = (script == null || script.length == 0);

		// A zero step runs any leading zero-time codes, such as set frame or enable, before the
		// first paint.
		update(0);
	}

	/**
	 * Updates the current sprite frame for the given frame delta.
	 * 
	 * @param frameDelta
	 *            Amount of time to pass in frames
	 */
	public final void update(int frameDelta) {
		if (finished || script == null || script.length == 0) {
			return;
		}
		// Carry is the time left to spend; each wait consumes it, and what a wait does not need
		// passes on to the next codes in the same call.
		carry = frameDelta;
		do {
			advanced = false;
			switch (script[scriptPos]) {
			// WAIT
			case 0:
				short delay = script[scriptPos + 1];
				// A finished wait leaves no count behind, so only a delay of 0 or less passes here
				// at once.
				if (repeatCount >= delay) {
					// Wait already elapsed, carry not needed
					repeatCount -= delay;
					advanceScript(2);
					break;
				}
				repeatCount += carry;
				carry = 0;
				if (repeatCount >= delay) {
					// Overshoot moves on: with delay 4, count 3 and delta 3, the wait ends and 2
					// carries to the next code.
					carry = repeatCount - delay;
					repeatCount = 0;
					advanceScript(2);
				}
				break;
			case 2: // ELAPSE
				frameIndex++;
				if (frameIndex >= data.frameIds[sequenceIndex].length) {
					frameIndex = 0;
				}
				advanceScript(1);
				break;
			case 3:
				advanceScript(2);
				break;
			case 4: // GOTO
				// advanceScript(0) still checks the jump target is within the script and sets
				// advanced, so the loop continues at the target.
				scriptPos = script[scriptPos + 1];
				advanceScript(0);
				break;
			case 5: // set frame
				frameIndex = script[scriptPos + 1];
				advanceScript(2);
				break;
			case 6: // skip the given number of codes
				// Operand n skips the opcode, its operand and n more codes.
				advanceScript(2 + script[scriptPos + 1]);
				break;
			case 7: // ENABLE
				visible = true;
				advanceScript(1);
				break;
			case 8: // DISABLE
				visible = false;
				advanceScript(1);
				break;
			}
		} while (advanced);
	}

	private void advanceScript(int numCodes) {
		scriptPos += numCodes;

		// Running past the end stops the sprite for good; only setSequence or a new animation
		// clears finished.
		if (scriptPos >= script.length) {
			scriptPos = 0;
			advanced = false;
			finished = true;
			return;
		}
		advanced = true;
	}

	/**
	 * Draws the current frame of the sprite at the given position, shifted by
	 * the frame's offset.
	 * 
	 * @param surface
	 *            Surface to draw on
	 * @param x
	 *            X co-ordinate to draw the sprite at
	 * @param y
	 *            Y co-ordinate to draw the sprite at
	 */
	public final void paint(Surface surface, int x, int y) {
		if (!visible || animId == 0) {
			return;
		}

		short tileId = data.tileIds[sequenceIndex][frameIndex];
		// Tile id 0 marks an empty frame, so nothing is drawn.
		if (tileId == 0) {
			return;
		}
		short frameId = data.frameIds[sequenceIndex][frameIndex];

		FrameSet frameSet = resources.frameSets[tileId];

		SpriteImage image = resources.images[frameSet.imageIndex];
		x -= data.offsets[sequenceIndex][frameIndex << 1];
		y -= data.offsets[sequenceIndex][(frameIndex << 1) + 1];
		// Frame data holds four shorts per frame: x, y, width, height at offsets 0 to 3.
		int index = frameId << 2;
		short frameX = frameSet.frameData[index];
		short frameY = frameSet.frameData[index + 1];
		short frameWidth = frameSet.frameData[index + 2];
		short frameHeight = frameSet.frameData[index + 3];

		image.drawRegion2(surface, x, y, frameWidth, frameHeight, frameX,
				frameY);
	}

	public final boolean isFinished() {
		return finished;
	}

	public final short getFrameWidth() {
		return getFrameValue(sequenceIndex, frameIndex, 2);
	}

	public final short getFrameHeight() {
		return getFrameValue(sequenceIndex, frameIndex, 3);
	}

	public final short getOffsetX() {
		return data.offsets[sequenceIndex][frameIndex << 1];
	}

	public final short getOffsetY() {
		return data.offsets[sequenceIndex][(frameIndex << 1) + 1];
	}

	public final short getMaxWidth() {
		return getMaxValue(sequenceIndex, 2);
	}

	public final short getMaxHeight() {
		return getMaxValue(sequenceIndex, 3);
	}

	/**
	 * Helper method that fetches a FrameSet and returns the width or the height
	 * of the specified frame.
	 * 
	 * @param seqIndex
	 *            Index of the sequence
	 * @param frameIndex
	 *            Index of the frame within the sequence
	 * @param valueIndex
	 *            Specifies whether this will return the frame's height or width.
	 * 
	 * @return the width or height of the frame.
	 */
	private short getFrameValue(int seqIndex, int frameIndex, int valueIndex) {
		short tileId = data.tileIds[seqIndex][frameIndex];
		if (tileId == 0) {
			return 0;
		}

		short frameId = data.frameIds[seqIndex][frameIndex];

		// Takes one use to read the value and gives it back at once, so the counts are left as
		// they were.
		FrameSet frame = resources.getFrameSet(tileId);

		short value = frame.frameData[(frameId << 2) + valueIndex];

		resources.releaseFrameSet(tileId);
		return value;
	}

	/**
	 * Helper method that returns the width or the height of the tallest/widest
	 * frame in a sequence.
	 * 
	 * @param seqIndex
	 *            Index of the sequence
	 * @param valueIndex
	 *            Specifies whether this will return the frame's height or width.
	 * 
	 * @return the width or height of the tallest/widest frame in a sequence.
	 */
	private short getMaxValue(int seqIndex, int valueIndex) {
		short max = 0;
		// An empty sequence, or one made only of empty frames, gives 0.
		for (int i = 0; i < data.tileIds[seqIndex].length; i++) {
			short width = getFrameValue(seqIndex, i, valueIndex);
			if (max < width) {
				max = width;
			}
		}
		return max;
	}
}
