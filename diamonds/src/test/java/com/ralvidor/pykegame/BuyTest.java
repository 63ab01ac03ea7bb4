/*
 * Drives the demo's Buy entry through the emulator and checks both the MIDlet's exit and the link
 * request printed to standard output.
 */
package com.ralvidor.pykegame;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.ralvidor.engine.BaseGameMidlet;
import com.ralvidor.test.Emulator;

public class BuyTest
{
	/** In the demo the Buy entry asks, and "Kaufen" ends the game and opens the JAD's link with platformRequest. */
	@Test
	public void buyOpensTheLinkOnExit() throws Exception
	{
		// Standard output is captured because the emulator's link request shows up only there.
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(log, true));
		try
		{
			// The arguments are key and value pairs turned into JAD properties; they make the main
			// menu gain a Buy entry.
			MenuDriver.start("C2M-URL-de-DE", "http://localhost/buy", "C2M-BuySetup", "menu,exit");
			assertEquals("Play|Help|Options|About|Buy|Exit", MenuDriver.entries());
			MenuDriver.choose("Buy");
			assertEquals("Buy the full game?", MenuDriver.dialog());
			// Down moves to the second answer of the dialog before fire confirms it.
			Emulator.key(MenuDriver.DOWN, 150);
			Emulator.key(MenuDriver.FIRE, 300);
			Emulator.await("the MIDlet to end", 5000, MenuDriver::destroyed);
			assertEquals("http://localhost/buy", BaseGameMidlet.statusText);
			Emulator.await("the link request", 5000, () -> log.toString().contains("following URL: http://localhost/buy"));
		}
		finally
		{
			// Restored in all cases so that later output does not go into the captured log.
			System.setOut(out);
		}
	}
}
