package com.ralvidor.pykegame;

import java.util.HashMap;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import com.ralvidor.test.Emulator;

/** Starts a new game in level 1 and walks the partners by keys. */
final class Partners
{
	/** The level the title menu's new game opens. */
	static PykeGame newGame() throws Exception
	{
		PykeGame game = Heist.start(new HashMap<String, String>());
		Heist.select(game, 8);
		// An inactive menuSystem means the level is in play, not only loaded.
		Emulator.await("level 1", 10000, () -> game.levelView.levelId == 1 && !game.menuSystem.isActive());
		return game;
	}

	/**
	 * Raw press and release on the display let a key stay held across steps.
	 */
	static void press(int key)
	{
		display().keyPressed(key);
	}

	static void release(int key)
	{
		display().keyReleased(key);
	}

	/** Holds RIGHT for the focused partner until it passes x (px), jumping when a step stops it. */
	static void walkRight(GameLevel level, int x) throws Exception
	{
		Actor actor = level.focusActor;
		press(Heist.RIGHT);
		// x is in 1/256 px: 107520 >> 8 = 420. Up to 400 steps of 50 ms (20 s).
		for (int i = 0, last = -1; i < 400 && actor.x >> 8 < x; i++, Thread.sleep(50))
		{
			// Every 10 steps (0.5 s), an x that has not changed means something blocks the way, so
			// UP jumps.
			if (i % 10 == 9)
			{
				if (actor.x == last)
				{
					Emulator.key(Heist.UP, 0);
				}
				last = actor.x;
			}
		}
		release(Heist.RIGHT);
	}

	private static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}
}
