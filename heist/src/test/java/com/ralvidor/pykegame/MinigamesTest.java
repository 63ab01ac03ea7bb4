/*
 * Carries one game, made by a_ and kept in static fields, through level 1's exit into level 2.
 * There it plays three minigames in name order, so b_ and c_ depend on what a_ leaves. Each
 * minigame is played by polling its controller's fields between emulated keys: the lock-pick's hit
 * window, the duel's state and the guard's move, and the hacking board's cells and cursor. find
 * locates level objects by levelData id among the active actors.
 */
package com.ralvidor.pykegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ralvidor.test.Emulator;

/** Level 2's lock-pick, duel and hacking, each lost and won by keys; winning opens the door, beats the guard, opens the exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MinigamesTest
{
	static PykeGame game;
	static GameLevel level;

	@Test
	public void a_lockPick() throws Exception
	{
		game = Partners.newGame();
		level = game.levelView;
		Partners.walkRight(level, 420);
		Emulator.key(Heist.DOWN, 300);
		Partners.walkRight(level, 420);
		// FIRE every 500 ms, at most 40 times, moves past level 1's results until the level number
		// changes.
		for (int i = 0; i < 40 && level.levelId == 1; i++)
		{
			Emulator.key(Heist.FIRE, 500);
		}
		// Level 2 counts as playable only with no menu active and the level not frozen; otherwise
		// walking keys would not reach the partner.
		Emulator.await("level 2", 8000, () -> level.levelId == 2 && !game.menuSystem.isActive() && !level.frozen);
		// The lock-pick is done by pykeTwo, so DOWN switches focus if level 2 began on the other
		// partner.
		if (level.focusActor != level.pykeTwo)
		{
			Emulator.key(Heist.DOWN, 300);
		}
		Partners.walkRight(level, 266);
		Thread.sleep(300);
		Actor lock = find(12);
		Emulator.key(Heist.FIRE, 300);
		// cannonController runs the lock-pick; isExiting reads true while it plays and false once
		// the door is open.
		LevelScene pick = level.cannonController;
		Emulator.await("the lock-pick", 5000, () -> pick.isExiting());
		dismissTutorial();
		// UP is pressed until the hit window closes, so the next FIRE lands outside it. That must
		// be a miss, leaving the lock at defs[0].
		for (int i = 0; i < 20 && pick.isInHitWindow(); i++)
		{
			Emulator.key(Heist.UP, 300);
		}
		Emulator.key(Heist.FIRE, 1500);
		assertTrue("a miss", pick.isExiting() && lock.action == lock.levelData.defs[0]);
		// After the miss, DOWN is pressed while the window is shut and FIRE only inside it, with
		// at most 200 tries 400 ms apart.
		for (int i = 0; i < 200 && pick.isExiting() && !pick.isFinished(); i++)
		{
			Emulator.key(pick.isInHitWindow() ? Heist.FIRE : Heist.DOWN, 400);
		}
		Emulator.await("the door open", 5000, () -> lock.action == lock.levelData.defs[1] && !pick.isExiting());
	}

	@Test
	public void b_duel() throws Exception
	{
		DuelController duel = level.playerController;
		Emulator.await("the wipe", 5000, () -> !level.bannerView.isAnimating() && !level.frozen);
		Actor partner = level.pykeTwo, guard = find(3);
		// The first duel gets no keys, so the partner is expected to lose.
		walkInto(guard, duel);
		assertSame(partner, duel.leftFighter);
		assertSame(guard, duel.rightFighter);
		dismissTutorial();
		Emulator.await("the partner beaten", 40000, () -> !duel.isFighting());
		// isDelayed marks the beaten fighter.
		assertTrue(partner.isDelayed() && !guard.isDelayed());
		Emulator.await("the level in view again", 3000, () -> level.bannerView.radius > 0);
		Emulator.await("the partner back", 15000, () -> !partner.isDelayed() && !level.frozen);
		walkInto(guard, duel);
		// Polls every 50 ms, at most 1000 times, and answers the duel by its state.
		for (int i = 0; i < 1000 && duel.isFighting(); i++, Thread.sleep(50))
		{
			int state = duel.state, right = duel.rightAction;
			// In state 4 with the partner idle (leftAction 0), UP answers a rightAction of 3 or 5,
			// and DOWN answers any other.
			if (state == 4 && duel.leftAction == 0)
			{
				Emulator.key(right == 3 || right == 5 ? Heist.UP : Heist.DOWN, 0);
			}
			else if (state == 7 && duel.leftAction == 0 || state == 8 || state == 6 && duel.chargeLevel > 22000 && duel.chargeLevel < 28000)
			{
				// FIRE is pressed in state 7 when the partner is idle, in state 8 always, and in
				// state 6 only while chargeLevel is between 22000 and 28000, exclusive.
				Emulator.key(Heist.FIRE, 0);
			}
		}
		assertTrue("the guard beaten", guard.isDelayed() && !partner.isDelayed());
	}

	@Test
	public void c_hacking() throws Exception
	{
		Actor exit = find(31);
		// Focus goes back to pykeOne, who does the hacking.
		Emulator.key(Heist.DOWN, 300);
		assertSame(level.pykeOne, level.focusActor);
		Partners.walkRight(level, 460);
		Emulator.key(Heist.FIRE, 300);
		Board board = level.dragController;
		Emulator.await("the hacking", 5000, () -> board.isActive());
		dismissTutorial();
		Emulator.await("the board", 5000, () -> board.state == Board.STATE.COMPLETE);
		int left = board.remaining;
		// Picking a cell not of pickColor must leave remaining unchanged.
		pick(board, false);
		assertEquals("a wrong colour", left, board.remaining);
		// Matching cells are picked, at most 100 times, until remaining reaches 0.
		for (int i = 0; i < 100 && board.remaining > 0; i++)
		{
			pick(board, true);
		}
		Emulator.await("the exit open", 10000, () -> exit.action == exit.levelData.defs[1]);
	}

	/** Walks the focused partner toward the guard until they meet in a duel. */
	private static void walkInto(Actor guard, DuelController duel) throws Exception
	{
		// key 0 means no key is held. The direction is worked out again every 50 ms, but the keys
		// change only when it flips, so RIGHT or LEFT stays held between polls.
		int key = 0;
		for (int i = 0; i < 300 && !duel.isFighting(); i++, Thread.sleep(50))
		{
			int toward = guard.x > level.focusActor.x ? Heist.RIGHT : Heist.LEFT;
			if (toward != key)
			{
				if (key != 0)
				{
					Partners.release(key);
				}
				Partners.press(key = toward);
			}
		}
		Partners.release(key);
		assertTrue("the guard's challenge", duel.isFighting());
	}

	/** Moves the cursor to a cell whose colour is (or is not) the one asked for, and picks it. */
	private static void pick(Board board, boolean match) throws Exception
	{
		// Each pass makes one cursor move and then rescans, because the cursor's column may have
		// changed. After 30 passes the method gives up.
		for (int i = 0; i < 30; i++)
		{
			// The first fitting cell, scanning columns and then rows, sets the target. A later fit
			// overrides it only in the cursor's own column, so that column wins when it has one;
			// there the lowest row that fits is kept. Columns whose columnSlots is -1 and cells
			// below 0 are skipped.
			byte column = board.cursorColumn, target = -1, row = 0;
			for (byte c = 0; c < board.columns; c++)
			{
				for (byte r = 0; board.columnSlots[c] != -1 && r < board.rows; r++)
				{
					byte cell = board.cells[board.cellIndex(c, r)];
					if (cell >= 0 && (cell == board.pickColor) == match && (target == -1 || c == column))
					{
						target = c;
						row = r;
					}
				}
			}
			if (target == -1)
			{
				throw new AssertionError("no cell to pick");
			}
			// the way to another column is a connector on the cursor's row
			byte link = target > column ? column : board.findPrevColumn(column);
			for (byte r = 0; target != column && r < board.rows; r++)
			{
				if (board.filled[board.cellIndex(link, r)])
				{
					row = r;
				}
			}
			while (board.cursorRow != row)
			{
				Emulator.key(board.cursorRow < row ? Heist.DOWN : Heist.UP, 100);
			}
			if (target == column)
			{
				Emulator.key(Heist.FIRE, 400);
				return;
			}
			Emulator.key(target > column ? Heist.RIGHT : Heist.LEFT, 300);
		}
		throw new AssertionError("no way to the cell");
	}

	/** Closes the first-time tutorial dialog the minigame opens. */
	private static void dismissTutorial() throws Exception
	{
		// The tutorial must appear within 5 s, and FIRE is pressed at most 20 times until
		// navigator has nothing active.
		Emulator.await("the tutorial", 5000, () -> game.navigator.hasActive());
		for (int i = 0; i < 20 && game.navigator.hasActive(); i++)
		{
			Emulator.key(Heist.FIRE, 400);
		}
	}

	private static Actor find(int id)
	{
		for (int i = 0; i < level.activeCount; i++)
		{
			Actor actor = level.actors[level.activeIndexes[i]];
			if (actor.levelData.id == id)
			{
				return actor;
			}
		}
		throw new AssertionError("no object " + id);
	}
}
