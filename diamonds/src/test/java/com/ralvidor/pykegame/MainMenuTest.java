package com.ralvidor.pykegame;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest
{
	/** After the start chain and the 17 load steps the demo main menu shows, labelled from /strtab.bin. */
	@Test
	public void startReachesTheMainMenu() throws Exception
	{
		PykeGame game = MenuDriver.start();
		assertEquals(0, game.hud.menuId);
		// Without the Buy JAD properties there is no Buy entry.
		assertEquals("Play|Help|Options|About|Exit", MenuDriver.entries());
	}
}
