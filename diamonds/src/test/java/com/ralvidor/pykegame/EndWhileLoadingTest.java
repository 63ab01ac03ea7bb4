package com.ralvidor.pykegame;

import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.ralvidor.engine.BaseGameMidlet;
import com.ralvidor.test.Emulator;

public class EndWhileLoadingTest
{
	/** The host may end the MIDlet before loading has made the level: destroyApp still ends it. */
	@Test
	public void hostEndsTheMidletWhileItLoads() throws Exception
	{
		Emulator.start(PykeGame.class.getName(), new HashMap<String, String>());
		// Waits for stage 1, so destroyApp arrives before any level exists.
		Emulator.await("the logos", 20000, () -> Emulator.midlet() != null
				&& ((Byte) MenuDriver.field(null, BaseGameMidlet.class, "stage")) == 1);
		// Called directly on the bridge, the way the host would call it.
		MIDletBridge.getMIDletAccess().destroyApp(true);
		assertTrue(MenuDriver.destroyed());
	}
}
