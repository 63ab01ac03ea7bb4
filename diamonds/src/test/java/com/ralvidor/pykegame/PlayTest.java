/*
 * Raises the saved progress, then walks through world and level select to check that the demo lets
 * only the first level of a world start.
 */
package com.ralvidor.pykegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.ralvidor.test.Emulator;

public class PlayTest
{
	/** World select steps over unlocked worlds; in the demo level select stays on the first level, which then starts. */
	@Test
	public void demoPlaysOnlyTheFirstLevelOfAWorld() throws Exception
	{
		PykeGame game = MenuDriver.start();
		// These values give World select more than one world to step over.
		game.scores.currentStage = 5;
		game.scores.totalCoins = 1;
		MenuDriver.choose("Play");
		assertEquals(1, game.hud.menuId);
		Emulator.key(MenuDriver.RIGHT, 300);
		// Right moves the world selection on to area 43; left brings it back.
		assertEquals(43, game.level.currentArea);
		Emulator.key(MenuDriver.LEFT, 300);
		Emulator.key(MenuDriver.FIRE, 500);
		assertEquals(2, game.hud.menuId);
		// In level select right leaves the area on 22, so the demo stays on its first level.
		Emulator.key(MenuDriver.RIGHT, 300);
		assertEquals(22, game.level.currentArea);
		Emulator.key(MenuDriver.FIRE, 300);
		Emulator.await("the level", 10000, () -> !game.hud.isActive() && !game.level.isLoading() && !game.fade.isActive());
		assertFalse(game.hud.wasInGame && game.hud.menuId != 0);
		// The level that starts is the first level of the chosen world.
		assertEquals(22, game.level.levelId);
	}
}
