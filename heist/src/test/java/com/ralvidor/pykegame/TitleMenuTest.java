/*
 * Checks that, after Heist.start, the first title-menu item carries action 8 and the text "New
 * game".
 */
package com.ralvidor.pykegame;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;

public class TitleMenuTest
{
	@Test
	public void startReachesTitleMenuLabelledFromStringTable() throws Exception
	{
		PykeGame game = Heist.start(new HashMap<String, String>());
		TextBuffer first = game.mainMenu.items[0].text;
		assertEquals(8, game.mainMenu.items[0].count);
		assertEquals("New game", new String(first.chars, 0, first.position));
	}
}
