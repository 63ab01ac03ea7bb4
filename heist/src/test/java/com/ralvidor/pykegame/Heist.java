package com.ralvidor.pykegame;

import com.ralvidor.test.Emulator;

import java.util.Map;

/** Starts the heist game headless and drives its menus by keys. */
final class Heist
{
	/**
	 * The digit keys 2, 8, 4, 6 and 5, by their MIDP key codes; the soft keys use negative codes.
	 */
	static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** Starts the game, answers the sound prompt and waits for the title menu. */
	static PykeGame start(Map<String, String> jad) throws Exception
	{
		Emulator.start("com.ralvidor.pykegame.PykeGame", jad);
		// The long wait covers loading, which runs before mainMenu is set.
		Emulator.await("the game", 40000, () -> Emulator.midlet() != null && ((PykeGame) Emulator.midlet()).mainMenu != null);
		PykeGame game = (PykeGame) Emulator.midlet();
		// FIRE answers the sound prompt and skips what comes before the menu, at most 60 presses
		// (24 s); after that the wait below fails.
		for (int i = 0; i < 60 && game.mainMenu.state == 0; i++)
		{
			Emulator.key(FIRE, 400);
		}
		Emulator.await("the title menu", 3000, () -> game.mainMenu.state == 2);
		return game;
	}

	/** Moves the cursor to the menu item with the given action and presses the right soft key. */
	static void select(PykeGame game, int action) throws Exception
	{
		GameMenu menu = game.mainMenu;
		// count holds an item's action; after itemCount DOWN presses without a match, the menu is
		// taken to lack it.
		for (int i = 0; i < menu.itemCount && menu.items[menu.selected].count != action; i++)
		{
			Emulator.key(DOWN, 100);
		}
		if (menu.items[menu.selected].count != action)
		{
			throw new AssertionError("no menu item " + action);
		}
		Emulator.key(RIGHT_SOFT, 500);
	}

	/** Picks OK, the second choice, in the menu's open dialog. */
	static void confirm(PykeGame game) throws Exception
	{
		Emulator.await("the choices", 5000, () -> game.mainMenu.dialog.laidOut);
		// DOWN moves from the first choice to OK, the second.
		Emulator.key(DOWN, 100);
		Emulator.key(RIGHT_SOFT, 300);
	}

	static boolean hasItem(PykeGame game, int action)
	{
		for (int i = 0; i < game.mainMenu.itemCount; i++)
		{
			if (game.mainMenu.items[i].count == action)
			{
				return true;
			}
		}
		return false;
	}
}
