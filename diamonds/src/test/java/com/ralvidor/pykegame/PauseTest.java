/*
 * Starts the first level and checks the pause menu reached by the back key and by a host pause,
 * that its Controls page returns to it, and that Main menu leaves the level.
 */
package com.ralvidor.pykegame;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.ralvidor.test.Emulator;

public class PauseTest
{
	/** In a level the back key and a MIDlet pause open the pause menu; back from its Controls page returns to it, Continue resumes, Main menu leaves the level. */
	@Test
	public void pauseMenuAndMidletPause() throws Exception
	{
		PykeGame game = MenuDriver.start();
		MenuDriver.choose("Play");
		// Two fires go through world and level select and start a level.
		Emulator.key(MenuDriver.FIRE, 500);
		Emulator.key(MenuDriver.FIRE, 300);
		// Keys reach the level only once the menu is gone, loading has ended and the fade is over.
		Emulator.await("the level", 10000, () -> !game.hud.isActive() && !game.level.isLoading() && !game.fade.isActive());

		// In a level the left soft key opens the pause menu, menu 8.
		Emulator.key(MenuDriver.SOFT_LEFT, 700);
		assertEquals(8, game.hud.menuId);
		assertEquals("Continue|Restart level|Help|Options|About|Main menu", MenuDriver.entries());
		MenuDriver.choose("Options");
		MenuDriver.choose("Controls");
		// Back twice returns to the pause menu, not to the main menu.
		Emulator.key(MenuDriver.SOFT_LEFT, 500);
		Emulator.key(MenuDriver.SOFT_LEFT, 500);
		assertEquals(8, game.hud.menuId);
		MenuDriver.choose("Continue");
		Emulator.await("the level again", 5000, () -> !game.hud.isActive());

		// A host pause brings up the pause menu; after startApp the test waits for it to be shown
		// again.
		MIDletBridge.getMIDletAccess().pauseApp();
		Emulator.await("the pause menu", 5000, () -> game.hud.menuId == 8 && game.hud.isActive());
		MIDletBridge.getMIDletAccess().startApp();
		Emulator.await("the game to run again", 5000, MenuDriver::shown);

		MenuDriver.choose("Main menu");
		// As with Exit, down then fire picks the answer that leaves the level.
		Emulator.key(MenuDriver.DOWN, 150);
		Emulator.key(MenuDriver.FIRE, 700);
		assertEquals(0, game.hud.menuId);
		assertEquals("Play|Help|Options|About|Exit", MenuDriver.entries());
	}
}
