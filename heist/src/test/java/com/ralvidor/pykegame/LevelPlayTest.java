/*
 * Starts level 1 of a new game and checks movement by comparing fields before and after keys. It
 * reads x and scrollX after holding RIGHT, y after UP, the idle action after landing, the focused
 * actor after DOWN, and the guard's x over time.
 */
package com.ralvidor.pykegame;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralvidor.test.Emulator;

/** Playing a level: the keys walk, jump and switch the two partners, the camera follows, the guard moves. */
public class LevelPlayTest
{
	@Test
	public void partnersWalkJumpAndSwitch() throws Exception
	{
		PykeGame game = Partners.newGame();
		GameLevel level = game.levelView;
		Actor first = level.focusActor;
		// All starting values, the guard's x included, are read before any key is pressed.
		int x = first.x, floor = first.y, scroll = level.scrollX, guard = guardX(level);
		Partners.press(Heist.RIGHT);
		Thread.sleep(1500);
		Partners.release(Heist.RIGHT);
		assertTrue("walks right", first.x > x);
		assertTrue("camera follows", level.scrollX > scroll);
		Partners.press(Heist.UP);
		Emulator.await("a jump", 1000, () -> first.y < floor);
		Partners.release(Heist.UP);
		// The landing is recognised by the actor's action coming back to defs[0] of its level
		// data.
		Emulator.await("the landing", 3000, () -> first.action == first.levelData.defs[0]);
		Emulator.key(Heist.DOWN, 300);
		assertNotSame(first, level.focusActor);
		// DOWN hands focus to whichever of pykeOne and pykeTwo was not focused.
		assertSame(first == level.pykeOne ? level.pykeTwo : level.pykeOne, level.focusActor);
		Emulator.await("the guard's patrol", 10000, () -> guardX(level) != guard);
	}

	private static int guardX(GameLevel level)
	{
		for (int i = 0; i < level.activeCount; i++)
		{
			Actor actor = level.actors[level.activeIndexes[i]];
			// The first active actor whose levelData height is 2 is taken as the guard; if there
			// is none, the test fails with an AssertionError.
			if (actor.levelData.height == 2)
			{
				return actor.x;
			}
		}
		throw new AssertionError("no guard");
	}
}
