/*
 * Opens the Exit dialog twice, once keeping the game and once ending the MIDlet.
 */
package com.ralvidor.pykegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.ralvidor.test.Emulator;

public class ExitTest
{
	/** Exit asks first; "Nein" keeps the game, "Ja" ends the MIDlet. */
	@Test
	public void exitAsksThenEndsTheMidlet() throws Exception
	{
		MenuDriver.start();
		MenuDriver.choose("Exit");
		assertEquals("Exit the game?", MenuDriver.dialog());
		// Fire on the dialog's first answer must leave the MIDlet running.
		Emulator.key(MenuDriver.FIRE, 700);
		assertFalse(MenuDriver.destroyed());
		MenuDriver.choose("Exit");
		// Down moves to the other answer, which ends the MIDlet.
		Emulator.key(MenuDriver.DOWN, 150);
		Emulator.key(MenuDriver.FIRE, 300);
		Emulator.await("the MIDlet to end", 5000, MenuDriver::destroyed);
	}
}
