/*
 * Full-screen game canvas that turns key codes into game actions. Soft keys map to custom codes,
 * and while numericKeys is on, the keypad's digits, star and pound use their own table. Screen
 * size can be replaced by values held in the midlet.
 */
package com.ralvidor.ui;

import com.ralvidor.engine.BaseGameMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas {

	private boolean numericKeys = true;

	public GameScreen() {
		// False keeps key events for game keys delivered to the canvas rather than suppressed.
		super(false);
		setFullScreenMode(true);
	}

	public int getGameAction(int keyCode) {
		int gameAction = 0;

		// Soft keys are mapped to the game's own action codes 30, 31 and 29
		if (BaseGameMidlet.flag41) {
			if (keyCode == BaseGameMidlet.value41a) {
				gameAction = 30;
			}
			if (keyCode == BaseGameMidlet.value41b) {
				gameAction = 31;
			}
		} else {
			if (keyCode == -6) {
				gameAction = 30;
			}
			if (keyCode == -7) {
				gameAction = 31;
			}
			if (keyCode == -11) {
				gameAction = 29;
			}
		}

		// With numeric keys disabled, digit, star and pound keys give no action
		if (gameAction == 0 && (numericKeys || (keyCode < 48 || keyCode > 57)
				&& keyCode != 42 && keyCode != 35)) {

			// Reached only when no soft key matched. A digit, '*' or '#' uses the table below, so
			// 52 ('4') gives LEFT and unlisted digits give 0.
			if (numericKeys && (keyCode >= 48 && keyCode <= 57
					|| keyCode == 42 || keyCode == 35)) {

				switch (keyCode) {
				case Canvas.KEY_NUM2:
					gameAction = Canvas.UP;
					break;
				case Canvas.KEY_NUM8:
					gameAction = Canvas.DOWN;
					break;
				case Canvas.KEY_NUM4:
					gameAction = Canvas.LEFT;
					break;
				case Canvas.KEY_NUM6:
					gameAction = Canvas.RIGHT;
					break;
				case Canvas.KEY_NUM5:
					gameAction = Canvas.FIRE;
					break;
				case 42:
					gameAction = 42;
					break;
				case 35:
					gameAction = 35;
					break;
				default:
					gameAction = 0;
				}
			} else {
				// Any non-keypad key falls back to the platform's mapping.
				try {
					gameAction = super.getGameAction(keyCode);
				} catch (IllegalArgumentException e) {
					// Thrown for key codes that are not valid
					gameAction = 0;
				}
			}
		}

		return gameAction;
	}

	public final int getScreenWidth() {
		// When the flag is set, the midlet's stored width replaces the canvas width;
		// getActualWidth still gives the real one.
		if (BaseGameMidlet.flag21) {
			return BaseGameMidlet.value21a;
		} else {
			return getWidth();
		}
	}

	public final int getActualWidth() {
		return getWidth();
	}

	public final int getActualHeight() {
		return getHeight();
	}

	public final int getScreenHeight() {
		if (BaseGameMidlet.flag21) {
			return BaseGameMidlet.value21b;
		} else {
			return getHeight();
		}
	}

}
