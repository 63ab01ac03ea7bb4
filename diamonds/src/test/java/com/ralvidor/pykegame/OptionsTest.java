/*
 * Toggles the sound and volume options, visits the controls page and exits, then reads the saved
 * options record back from the in-memory record store.
 */
package com.ralvidor.pykegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.ralvidor.test.Emulator;

import io.buffer.BinaryStream;
import io.buffer.RecordSlot;

public class OptionsTest
{
	/** Options change sound and volume in place, open the controls page, and are saved to bdmisc.sav on exit. */
	@Test
	public void optionsChangeAndAreSaved() throws Exception
	{
		PykeGame game = MenuDriver.start();
		MenuDriver.choose("Options");
		assertEquals("Clear records|Music, FX on|Volume: mid|Mode: 1|Controls", MenuDriver.entries());
		// Choosing an option entry rewrites its label in place; the next check reads the changed
		// labels.
		MenuDriver.choose("Music, FX on");
		MenuDriver.choose("Volume: mid");
		assertEquals("Clear records|Music, FX off|Volume: high|Mode: 1|Controls", MenuDriver.entries());
		MenuDriver.choose("Controls");
		// Controls opens menu 7.
		assertEquals(7, game.hud.menuId);
		// Two backs lead from the controls page through Options to the main menu.
		Emulator.key(MenuDriver.SOFT_LEFT, 500);
		Emulator.key(MenuDriver.SOFT_LEFT, 500);
		assertEquals(0, game.hud.menuId);
		// The options are written when the MIDlet ends, so the record is read only after it has
		// been destroyed.
		MenuDriver.choose("Exit");
		Emulator.key(MenuDriver.DOWN, 150);
		Emulator.key(MenuDriver.FIRE, 300);
		Emulator.await("the MIDlet to end", 5000, MenuDriver::destroyed);

		byte[] record = new byte[32];
		// The record must be exactly 10 bytes long.
		assertEquals(10, new RecordSlot("bdmisc.sav").readInto(0, record, 0));
		BinaryStream in = new BinaryStream();
		in.setBuffer(record, 0, record.length);
		// Two false flags, then 100 for the high volume chosen above.
		assertFalse(in.readBoolean());
		assertFalse(in.readBoolean());
		assertEquals(100, in.readInt());
	}
}
