/*
 * Starts the game through Emulator directly, skipping Heist's prompt handling, and ends it through
 * MIDletBridge as soon as Maglet's canvas is ready, so destroyApp runs before the sound manager
 * exists.
 */
package com.ralvidor.pykegame;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.ralvidor.maglet.Maglet;
import com.ralvidor.test.Emulator;

public class EndWhileLoadingTest
{
	/** The host may end the MIDlet before loading has made the sound manager: destroyApp still ends it. */
	@Test
	public void hostEndsTheMidletWhileItLoads() throws Exception
	{
		Emulator.start("com.ralvidor.pykegame.PykeGame", new HashMap<String, String>());
		// canvasReady is not public, so it is read by reflection.
		Field ready = Maglet.class.getDeclaredField("canvasReady");
		ready.setAccessible(true);
		Emulator.await("the intro", 20000, () -> Emulator.midlet() != null && ready.getBoolean(Emulator.midlet()));
		PykeGame game = (PykeGame) Emulator.midlet();
		MIDletBridge.getMIDletAccess().destroyApp(true);
		assertNull(game.soundManager);
		assertFalse(game.handleEvent(3, 0, 0, null));
	}
}
