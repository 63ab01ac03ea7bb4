package com.ralvidor.pykegame;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralvidor.test.Emulator;

/** Both partners at the exit end the level: results, the best time kept, the next level unlocked and loaded. */
public class LevelWinTest
{
	@Test
	public void bothPartnersAtTheExitWinTheLevel() throws Exception
	{
		PykeGame game = Partners.newGame();
		GameLevel level = game.levelView;
		// hasRecord(2) is false before the win and must be true after it, once level 2 is reached.
		assertFalse(level.pauseMenu.hasRecord((byte) 2));
		// The first partner walks to x 420, DOWN switches, then the second walks there: both must
		// reach the exit.
		Partners.walkRight(level, 420);
		Emulator.key(Heist.DOWN, 300);
		Partners.walkRight(level, 420);
		Emulator.await("the results", 5000, () -> level.pauseMenu.isActive());
		// FIRE steps through the results, up to 40 presses (20 s), until the level changes.
		for (int i = 0; i < 40 && level.levelId == 1; i++)
		{
			Emulator.key(Heist.FIRE, 500);
		}
		Emulator.await("level 2", 5000, () -> level.levelId == 2);
		assertTrue(level.pauseMenu.hasRecord((byte) 2));
	}
}
