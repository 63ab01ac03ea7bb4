package com.ralvidor.pykegame;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import com.ralvidor.engine.BaseGameMidlet;
import com.ralvidor.test.Emulator;

/** Starts the game to its main menu and reads the menu through the game's own fields. */
final class MenuDriver
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6;

	static PykeGame game;

	static Object field(Object owner, Class<?> type, String name) throws Exception
	{
		// getDeclaredField sees only fields declared on type itself, so pass the declaring class.
		// A null owner reads a static field.
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** Starts the MIDlet, answers the sound prompt and waits until the main menu is shown. */
	static PykeGame start(String... jad) throws Exception
	{
		Map<String, String> props = new HashMap<String, String>();
		// jad holds keys and values in alternating order; an unpaired last element is ignored.
		for (int i = 0; i + 1 < jad.length; i += 2)
		{
			props.put(jad[i], jad[i + 1]);
		}
		Emulator.start(PykeGame.class.getName(), props);
		Emulator.await("the MIDlet", 20000, () -> Emulator.midlet() != null);
		game = (PykeGame) Emulator.midlet();
		Emulator.await("the main menu", 60000, () -> {
			if (game.hud == null)
			{
				// At stage 5, LEFT then FIRE answers the sound prompt.
				if (((Byte) field(null, BaseGameMidlet.class, "stage")) == 5)
				{
					Emulator.key(LEFT, 50);
					Emulator.key(FIRE, 200);
				}
				// No HUD yet, so the game is still starting.
				return false;
			}
			return shown();
		});
		return game;
	}

	/** The menu has slid in and no dialog is open. */
	static boolean shown() throws Exception
	{
		// State 2 means the menu has slid in.
		return ((Integer) field(game.hud, GameMenu.class, "state")) == 2 && field(game.hud, GameMenu.class, "dialog") == null;
	}

	static String text(TextBuffer buffer)
	{
		return new String(buffer.chars, 0, buffer.length);
	}

	/** The labels of the current menu's entries. */
	static String entries() throws Exception
	{
		Anchor[] entries = (Anchor[]) field(game.hud, GameMenu.class, "entries");
		StringBuilder out = new StringBuilder();
		// The bound is entryCount, not the array length; slots past it are not live entries.
		for (int i = 0; i < (Integer) field(game.hud, GameMenu.class, "entryCount"); i++)
		{
			out.append(i == 0 ? "" : "|").append(text(entries[i].buffer));
		}
		return out.toString();
	}

	/** The text of the open dialog, or null. */
	static String dialog() throws Exception
	{
		TextBox box = (TextBox) field(game.hud, GameMenu.class, "dialog");
		return box == null ? null : text(box.buffer);
	}

	/** Moves down to the entry with the given label and confirms it. */
	static void choose(String label) throws Exception
	{
		String[] labels = entries().split("\\|");
		int at = java.util.Arrays.asList(labels).indexOf(label);
		if (at < 0)
		{
			throw new AssertionError(label + " not in " + entries());
		}
		// Moves only downward, so the label must be at or below the current selection.
		for (int i = (Short) field(game.hud, GameMenu.class, "selected"); i < at; i++)
		{
			Emulator.key(DOWN, 150);
		}
		// 700 ms lets the next menu or dialog appear before the caller reads it.
		Emulator.key(FIRE, 700);
	}

	static boolean destroyed() throws Exception
	{
		return (Boolean) field(null, PykeGame.class, "destroyed");
	}
}
