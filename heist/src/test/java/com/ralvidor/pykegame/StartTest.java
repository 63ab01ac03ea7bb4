/*
 * Starts the game through Emulator and waits until mainFile is set. It then presses LEFT until
 * resourceBuffer reads exactly "Sound On", at most 100 times. It picks that choice with FIRE and
 * checks the sound manager is enabled.
 */
package com.ralvidor.pykegame;

import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

import com.ralvidor.test.Emulator;

/** The start chain: engine intro and splash, PykeGame's loading, the sound prompt whose choice reaches SoundController. */
public class StartTest
{
	@Test
	public void startRunsIntoLoadingAndSoundPrompt() throws Exception
	{
		Emulator.start("com.ralvidor.pykegame.PykeGame", new HashMap<String, String>());
		Emulator.await("PykeGame's loading", 20000, () -> Emulator.midlet() != null && ((PykeGame) Emulator.midlet()).mainFile != null);
		PykeGame game = (PykeGame) Emulator.midlet();
		for (int i = 0; i < 100 && !shows(game.resourceBuffer, "Sound On"); i++)
		{
			Emulator.key(Heist.LEFT, 100);
		}
		Emulator.key(Heist.FIRE, 300);
		assertTrue(game.soundManager.enabled);
	}

	private static boolean shows(TextBuffer text, String s)
	{
		// Only the first position chars form the shown text, so the array may hold more.
		return text != null && s.equals(new String(text.chars, 0, text.position));
	}
}
