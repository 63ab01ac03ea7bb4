/*
 * Plays a sprite's animation by running a small script of short words for the chosen sequence of a
 * SpriteSheetData taken from a SlicBank, and draws the current frame's rectangle from the shared
 * image. setAnimation swaps sheets, releasing the old one and acquiring the new one. setSequence
 * picks a script and restarts it. execute moves the script forward by a tick count, running
 * instructions until one stalls on a pause or the script ends. Size queries look up rectangle
 * tables through the bank, acquiring and then releasing the table for each lookup.
 */
package com.ralvidor.slic;

import com.ralvidor.ui.Graphics;
import com.ralvidor.ui.UiImage;
import java.util.Random;

public class Animator
{
	protected SlicBank library;
	protected SpriteSheetData data;
	protected int spriteId;
	protected int animIndex;
	protected int frame;
	protected int leftover;
	protected short[] script;
	protected int pc;
	protected int waitTicks;
	protected int loopCount;
	protected int savedFrame;
	protected int stepCounter;
	protected int loop;
	protected boolean jumped;
	private boolean finished;
	protected boolean visible;
	protected boolean dirty;
	private boolean released;
	private static Random RANDOM = new Random();

	private final int stepBytes = 2;
	private final int argBytes = 3;

	public Animator(SlicBank library, int spriteId)
	{
		this.library = library;
		setSprite(spriteId);
	}

	/**
	 * After release, setAnimation skips releasing the old set a second time, so each set's count
	 * is lowered only once.
	 */
	public void release()
	{
		library.releaseSet(spriteId);
		released = true;
		script = null;
	}

	public void setAnimation(int sprite)
	{
		// Asking for the current sprite again does nothing, so the running sequence is not
		// restarted.
		if (spriteId == sprite)
			return;
		if (!released)
			library.releaseSet(spriteId);
		setSprite(sprite);
	}

	private void setSprite(int id)
	{
		spriteId = id;
		data = library.acquireSet(id);
		released = false;
		visible = true;
		dirty = false;
		frame = 0;
		pc = 0;
		setSequence(0);
	}

	public void setSequence(int index)
	{
		animIndex = index;
		if ((data == null) || (data.extras == null))
			;
		// A script is chosen only when the sheet and its scripts exist, the sequence index is in
		// range, the sprite id is nonzero and the list is non-empty; if it exists but fails any
		// other test, script becomes null.
		if ((data != null) && (data.extras != null))
		{
			if (data.extras.length > animIndex)
			{
				if ((spriteId != 0) &&
						(data.extras != null) &&
						(data.extras.length > 0) &&
						(data.extras[index] != null) &&
						(data.extras[index].length > 0))
					script = data.extras[animIndex];
				else
					script = null;
			}
			else
			{
				script = null;
			}
		}
		frame = 0;
		pc = 0;
		waitTicks = 0;
		loopCount = 0;
		savedFrame = 0;
		stepCounter = 0;
		loop = 0;
		// An absent or empty script marks the animator finished at once, so execute returns
		// immediately.
		finished = (script == null) || (script.length == 0);
		// Running with zero ticks performs the opening instructions up to the first pause, so
		// frame and visibility are set before the first draw.
		execute(0);
	}

	/**
	 * Keeps running instructions while each one moves pc, which sets jumped, and carries unspent
	 * ticks in leftover. Example: pause 5 with waitTicks 0 and ticks 7 gives waitTicks 7, leftover
	 * 2 and waitTicks back to 0, and pc moves on, so a later pause can spend those 2 ticks.
	 */
	public void execute(int ticks)
	{
		if (finished || script == null || script.length == 0)
			return;
		leftover = ticks;
		do
		{
			jumped = false;
			switch (script[pc])
			{
			// The frame wraps to 0 after the last frame of the sequence, and the frame count is
			// taken from tileFlags.
			case 2: // next
				frame++;
				if (frame >= data.tileFlags[animIndex].length)
					frame = 0;
				advancePc(1);
				break;
			case 8: // hide
				visible = false;
				advancePc(1);
				break;
			case 7: // show
				visible = true;
				advancePc(1);
				break;
			// The listener gets pc + 3 and pc + 1 as its offset and count arguments. The
			// instruction spans 2 + script[pc + 1] words, so with script[pc + 1] = 3 pc moves
			// ahead by 5.
			case 6: // script callback
				library.dispatch(this, pc + 3, pc + 1, script);
				advancePc(2 + script[pc + 1]);
				break;
			case 4: // jump
				pc = script[pc + 1];
				// An offset of 0 keeps jumped true, so the loop continues at the target, unless
				// the target is past the end, which finishes the script.
				advancePc(0);
				break;
			case 5: // set
				frame = script[pc + 1];
				advancePc(2);
				break;
			// A pause first spends time already banked in waitTicks. Otherwise it adds this call's
			// leftover ticks, and if that is still short jumped stays false and the loop stops
			// here.
			case 0: // pause
				int pause_time = script[pc + 1];
				if (waitTicks >= pause_time)
				{
					waitTicks -= pause_time;
					advancePc(2);
				}
				else
				{
					waitTicks += leftover;
					leftover = 0;
					if (waitTicks >= pause_time)
					{
						leftover = waitTicks - pause_time;
						waitTicks = 0;
						advancePc(2);
					}
				}
				break;
			case 3: // skip
				// A skip consumes the instruction and one argument word.
				advancePc(2);
			}
		} while (jumped);
	}

	/**
	 * Running past the end finishes the script instead of looping; a script that loops must use an
	 * explicit jump.
	 */
	protected void advancePc(int offset)
	{
		pc += offset;
		if (pc >= script.length)
		{
			pc = 0;
			jumped = false;
			finished = true;
		}
		else
		{
			jumped = true;
		}
	}

	/**
	 * A tile id of 0 marks an empty frame and draws nothing. The frame's offset pair is subtracted
	 * from the position, and the frame's tileFlags value picks a rectangle of four shorts in the
	 * table; for example, a value of 2 reads rects[8] to rects[11].
	 */
	public void draw(Graphics graphics, int x, int y)
	{
		if (!visible || spriteId == 0)
			return;
		short tileId = data.tiles[animIndex][frame];
		if (tileId != 0)
		{
			SlicRectTable rectTable = library.tables[tileId];
			UiImage image = library.images[rectTable.imageId];
			x -= data.offsets[animIndex][frame << 1];
			y -= data.offsets[animIndex][(frame << 1) + 1];
			int rectOffset = data.tileFlags[animIndex][frame] * 4;
			short rectX = rectTable.rects[rectOffset];
			short rectY = rectTable.rects[rectOffset + 1];
			image.draw(graphics, x, y,
					rectTable.rects[rectOffset + 2],
					rectTable.rects[rectOffset + 3], rectX, rectY);
		}
	}

	public boolean isFinished()
	{
		return finished;
	}

	public short getWidth()
	{
		return lookupValue(animIndex, frame, 2);
	}

	public short getHeight()
	{
		return lookupValue(animIndex, frame, 3);
	}

	public short getOffsetX()
	{
		return data.offsets[animIndex][frame << 1];
	}

	public short getOffsetY()
	{
		return data.offsets[animIndex][(frame << 1) + 1];
	}

	public short getMaxWidth()
	{
		return maxOf(animIndex, 2);
	}

	public short getMaxHeight()
	{
		return maxOf(animIndex, 3);
	}

	/**
	 * The field picks one of the rectangle's four shorts. The acquire and release pair keeps table
	 * counts balanced, and acquireTable loads the table if it is not already loaded.
	 */
	private short lookupValue(int animIndex, int frameIndex, int field)
	{
		short tileId = data.tiles[animIndex][frameIndex];
		if (tileId == 0)
			return 0;
		short rectIndex = data.tileFlags[animIndex][frameIndex];
		SlicRectTable rectTable = library.acquireTable(tileId);
		short value = rectTable.rects[rectIndex * 4 + field];
		library.releaseTable(tileId);
		return value;
	}

	/**
	 * Returns 0 when the sequence has no frames or every frame is empty.
	 */
	private short maxOf(int animIndex, int field)
	{
		short max = 0;
		for (int frameIndex = 0; frameIndex < data.tiles[animIndex].length; frameIndex++)
		{
			short value = lookupValue(animIndex, frameIndex, field);
			if (max < value)
				max = value;
		}
		return max;
	}
}
