package com.ralvidor.pykegame;

import static org.junit.Assert.assertTrue;

import com.ralvidor.test.Emulator;

import java.util.HashMap;

import org.junit.Test;

public class LevelSelectTest
{
	@Test
	public void fullVersionListsLevelsAndCheatOpensThemAll() throws Exception
	{
		HashMap<String, String> jad = new HashMap<String, String>();
		jad.put("HO-Demo", "no");
		PykeGame game = Heist.start(jad);
		assertTrue(Heist.hasItem(game, 26));
		for (int key : new int[] {Heist.UP, Heist.UP, Heist.DOWN, Heist.DOWN, Heist.LEFT, Heist.RIGHT, Heist.LEFT, Heist.RIGHT})
		{
			Emulator.key(key, 80);
		}
		Heist.select(game, 26);
		Emulator.key(Heist.DOWN, 100);
		Emulator.key(Heist.RIGHT_SOFT, 300);
		Heist.confirm(game);
		Emulator.await("level 2", 5000, () -> game.levelView.levelId == 2 && game.mainMenu.state == 0);
	}
}
