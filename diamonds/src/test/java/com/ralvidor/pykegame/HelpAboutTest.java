/*
 * Opens Help and then About from the main menu and checks each page's text and that fire closes
 * it.
 */
package com.ralvidor.pykegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.ralvidor.test.Emulator;

public class HelpAboutTest
{
	/** Help and About open their text from the string table and close on fire. */
	@Test
	public void helpAndAboutShowTheirPages() throws Exception
	{
		MenuDriver.start();
		MenuDriver.choose("Help");
		// The full dialog buffer is compared, separator characters included.
		assertEquals("Help (demo)\u00feMenu: Buy\u00feThe demo has the first level of each world.", MenuDriver.dialog());
		// The wait lets the dialog close before the next check.
		Emulator.key(MenuDriver.FIRE, 700);
		assertNull(MenuDriver.dialog());
		MenuDriver.choose("About");
		assertEquals("Diamonds, version 1.0 Demo\u00fe\u00feA Ralvidor game.", MenuDriver.dialog());
		Emulator.key(MenuDriver.FIRE, 700);
		assertNull(MenuDriver.dialog());
	}
}
