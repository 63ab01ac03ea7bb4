/*
 * Lets level 1 of a new game run with no input until the timer, started at timeLimit * 1000, runs
 * out. It then checks that FIRE on the popup resets the timer and keeps level 1.
 */
package com.ralvidor.pykegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralvidor.test.Emulator;

/** The level timer runs out: the retry popup's first choice restarts the level with a full timer. */
public class LevelLoseTest
{
	@Test
	public void timeOutOffersRetryThatRestartsTheLevel() throws Exception
	{
		PykeGame game = Partners.newGame();
		GameLevel level = game.levelView;
		// limit is in the timer's units, so a timeLimit of 60 gives 60000.
		int limit = level.levelData.timeLimit * 1000;
		Emulator.await("the timer", 5000, () -> level.timerValue < limit);
		Emulator.await("the retry popup", limit + 5000, () -> level.pauseMenu.isActive());
		Emulator.await("its choices", 5000, () -> level.pauseMenu.popup.laidOut);
		Emulator.key(Heist.FIRE, 300);
		// A value above limit - 3000 shows the timer was set back near full. The 3000 margin
		// allows for time ticking between the reset and this check.
		Emulator.await("the restart", 5000, () -> level.timerValue > limit - 3000 && !level.pauseMenu.isActive());
		assertEquals(1, level.levelId);
		assertTrue(level.focusActor != null);
	}
}
