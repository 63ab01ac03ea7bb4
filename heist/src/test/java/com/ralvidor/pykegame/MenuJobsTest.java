/*
 * Starts one demo game, with no jad properties, for the whole class; the tests run in name order
 * on it. Later jobs rely on earlier ones: f_ and g_ need the level e_ started, and h_ loads from
 * the title menu g_ returns to. Menu items are reached by their action numbers through
 * Heist.select and Heist.hasItem.
 */
package com.ralvidor.pykegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralvidor.test.Emulator;

import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title and pause menus of the demo, one job after the other on one running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest
{
	static PykeGame game;

	@BeforeClass
	public static void start() throws Exception
	{
		game = Heist.start(new HashMap<String, String>());
	}

	/**
	 * Heist.select has already waited 500 ms after the right soft key, so the dialog is expected
	 * at once; the left soft key then closes it.
	 */
	private static void opensAndClosesDialog(int action) throws Exception
	{
		Heist.select(game, action);
		assertNotNull(game.mainMenu.dialog);
		Emulator.key(Heist.LEFT_SOFT, 300);
		Emulator.await("the dialog to close", 3000, () -> game.mainMenu.dialog == null);
	}

	@Test
	public void a_help() throws Exception
	{
		opensAndClosesDialog(12);
	}

	@Test
	public void b_about() throws Exception
	{
		opensAndClosesDialog(11);
	}

	@Test
	public void c_soundToggles() throws Exception
	{
		// The menu shows one of two sound actions, 16 or 15, and picking it sets the volume to 0
		// or 100. 31 - action names the other item, which should take its place: 15 gives 16 and
		// 16 gives 15.
		int action = Heist.hasItem(game, 16) ? 16 : 15;
		Heist.select(game, action);
		assertEquals(action == 15 ? 100 : 0, game.soundManager.volume);
		assertTrue(Heist.hasItem(game, 31 - action));
	}

	@Test
	public void d_demoHidesLevelSelectAndCheatTurnsTimersOff() throws Exception
	{
		// The demo's title menu must have no item with action 26.
		assertFalse(Heist.hasItem(game, 26));
		// These eight keys, typed 80 ms apart on the title menu, are the cheat sequence.
		// timersDisabled is checked straight after the last key.
		for (int key : new int[] {Heist.LEFT, Heist.LEFT, Heist.RIGHT, Heist.RIGHT, Heist.UP, Heist.DOWN, Heist.UP, Heist.DOWN})
		{
			Emulator.key(key, 80);
		}
		assertTrue(game.timersDisabled);
	}

	@Test
	public void e_newGameStartsLevelOne() throws Exception
	{
		Heist.select(game, 8);
		Emulator.await("level 1", 5000, () -> game.levelView.levelId == 1 && game.mainMenu.state == 0);
	}

	@Test
	public void f_midletPauseOpensPauseMenu() throws Exception
	{
		// Pausing and resuming, as a host would, must leave the game in the pause menu (menuMode
		// 2) rather than back in play.
		game.pauseGame();
		game.resumeGame();
		Emulator.await("the pause menu", 3000, () -> game.mainMenu.state == 2 && game.mainMenu.menuMode == 2);
		Heist.select(game, 9);
		Emulator.await("play to go on", 3000, () -> game.mainMenu.state == 0);
	}

	@Test
	public void g_pauseMenuBackToTitle() throws Exception
	{
		// The left soft key during play opens the pause menu.
		Emulator.key(Heist.LEFT_SOFT, 500);
		Emulator.await("the pause menu", 3000, () -> game.mainMenu.state == 2 && game.mainMenu.menuMode == 2);
		Heist.select(game, 20);
		// Action 20 opens a dialog, and Heist.confirm picks its second choice.
		Heist.confirm(game);
		Emulator.await("the title menu", 5000, () -> game.levelView.levelId == 0 && game.mainMenu.state == 2 && game.mainMenu.menuMode == 0);
	}

	@Test
	public void h_loadRestoresSavedLevel() throws Exception
	{
		Heist.select(game, 14);
		// Level 1 is the only level the earlier jobs reached.
		Emulator.await("the saved level", 5000, () -> game.levelView.levelId == 1 && game.mainMenu.state == 0);
	}
}
