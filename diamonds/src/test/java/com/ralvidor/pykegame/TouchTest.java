package com.ralvidor.pykegame;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import com.ralvidor.test.Emulator;

public class TouchTest
{
	/** On a touch screen the bottom bar's buttons play: select starts a level, the arrows move, the menu button pauses; a swipe moves. */
	@Test
	public void barButtonsAndSwipesPlay() throws Exception
	{
		PykeGame game = MenuDriver.start();
		// The touch bar fills the bottom 80 pixels, and top is its upper edge.
		int top = game.getHeight() - 80, middle = game.getWidth() / 2;
		// the select button (top right) through play, world and level select
		for (int menu = 1; menu <= 3; menu++)
		{
			final int next = menu;
			Emulator.await("menu " + next, 20000, () -> {
				if (game.hud.isActive() && game.hud.menuId == next - 1 && MenuDriver.shown())
					Emulator.tap(game.getWidth() - 8, top + 20, 600);
				return next == 3 ? !game.hud.isActive() : game.hud.menuId == next;
			});
		}
		Emulator.await("level start", 20000, () -> !game.level.isLoading() && game.level.player != null
				&& game.level.player.row == 1 && !game.fade.isActive());
		Thread.sleep(1000);

		// Starts at row 1; the tap moves the player to row 2.
		Emulator.tap(middle, top + 60, 350); // down arrow
		assertEquals(2, game.level.player.row);
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// A 60 px drag upward counts as a swipe and moves the player back to row 1.
		display.pointerPressed(middle, 70); // a swipe up on the view
		display.pointerDragged(middle, 10);
		Thread.sleep(150);
		display.pointerReleased(middle, 10);
		Thread.sleep(400);
		assertEquals(1, game.level.player.row);

		// The menu button sits near the left edge.
		Emulator.tap(8, top + 20, 700); // menu button
		assertEquals(8, game.hud.menuId);
		assertEquals(true, game.hud.isActive());
	}
}
