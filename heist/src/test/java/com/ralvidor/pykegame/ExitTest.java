/*
 * Starts with HO-BuySetup set to exit only and selects action 13, then presses the right soft key
 * twice: once to reach the exit screen, once to follow its link and quit.
 */
package com.ralvidor.pykegame;

import static org.junit.Assert.assertEquals;

import app.store.RecordCache;
import com.ralvidor.test.Emulator;

import java.util.HashMap;

import org.junit.Test;

public class ExitTest
{
	@Test
	public void exitScreenLinkQuitsKeepingVolume() throws Exception
	{
		HashMap<String, String> jad = new HashMap<String, String>();
		jad.put("HO-BuySetup", "exit");
		jad.put("HO-URL-en-GB", "http://localhost/");
		PykeGame game = Heist.start(jad);
		Heist.select(game, 13);
		Emulator.key(Heist.RIGHT_SOFT, 300);
		Emulator.await("the exit screen", 3000, () -> game.helpActive);
		Emulator.key(Heist.RIGHT_SOFT, 500);
		Emulator.await("the quit", 3000, () -> !game.handleEvent(3, 0, 0, null));
		// The record is found by its name's hash code; its first two bytes hold the volume low
		// byte first, so 0x2C, 0x01 reads as 44 + 256 = 300.
		byte[] kept = RecordCache.get("Curse_Misc".hashCode(), false);
		assertEquals(game.soundManager.volume, (kept[0] & 0xff) | (kept[1] & 0xff) << 8);
	}
}
