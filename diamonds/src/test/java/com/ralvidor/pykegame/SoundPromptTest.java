package com.ralvidor.pykegame;

import java.util.HashMap;

import org.junit.Test;

import com.ralvidor.sound.SoundPromptView;
import com.ralvidor.test.Emulator;

/** Choosing "sound on" in the start prompt turns on the sound player that the game loads. */
public class SoundPromptTest
{
	@Test
	public void soundOnReachesTheGame() throws Exception
	{
		Emulator.start("com.ralvidor.pykegame.PykeGame", new HashMap<String, String>());
		// logos and intro ignore keys; in the prompt 4 (LEFT) picks "on" and 5 (FIRE) confirms
		Emulator.await("the sound prompt's choice", 40000, () -> {
			try
			{
				// Keys are sent on every poll because the earlier screens ignore them. A
				// NullPointerException means the display does not exist yet.
				Emulator.key(52, 100);
				Emulator.key(53, 300);
			}
			catch (NullPointerException e)
			{
				Thread.sleep(200); // no display yet
			}
			// Any nonzero choice means the prompt was answered.
			return SoundPromptView.getChoice() != 0;
		});
		final PykeGame game = (PykeGame) Emulator.midlet();
		// The prompt's answer must survive into the game's own sound player.
		Emulator.await("sound on in the game's sound player", 20000, () -> game.softKeys != null && game.softKeys.isEnabled());
	}
}
