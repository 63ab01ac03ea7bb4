/*
 * Starts one game for the whole class, with HO-BuySetup set to menu,exit and an en-GB URL, and
 * drives it by emulated keys through Heist's helpers. Both tests share the static game and run in
 * name order, so b_ starts where a_ left the title menu. Each step waits on a game field with a
 * timeout instead of sleeping a fixed time.
 */
package com.ralvidor.pykegame;

import com.ralvidor.test.Emulator;

import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The demo with a buy link: the more-games item, then the demo limit's buy prompt. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BuyTest
{
	static PykeGame game;

	@BeforeClass
	public static void start() throws Exception
	{
		HashMap<String, String> jad = new HashMap<String, String>();
		jad.put("HO-BuySetup", "menu,exit");
		jad.put("HO-URL-en-GB", "http://localhost/");
		game = Heist.start(jad);
	}

	@Test
	public void a_moreGamesAsksFirst() throws Exception
	{
		Heist.select(game, 22);
		Emulator.await("the question", 3000, () -> game.mainMenu.pendingAction == 1);
		Emulator.key(Heist.LEFT_SOFT, 300);
		Emulator.await("the title menu", 3000, () -> game.mainMenu.pendingAction == 0);
	}

	@Test
	public void b_demoLimitOffersBuyWhichQuits() throws Exception
	{
		Heist.select(game, 8);
		Emulator.await("level 1", 5000, () -> game.levelView.levelId == 1 && game.mainMenu.state == 0);
		// Overwriting levelId before ending the level makes the ending run for level 11 instead of
		// the level 1 just loaded.
		game.levelView.levelId = 11;
		game.levelView.endLevelOrRestart();
		Emulator.await("the buy prompt", 10000, () -> game.mainMenu.pendingAction == 6 && game.mainMenu.dialog.laidOut);
		Emulator.key(Heist.RIGHT_SOFT, 500);
		Emulator.await("the quit", 3000, () -> !game.handleEvent(3, 0, 0, null));
	}
}
