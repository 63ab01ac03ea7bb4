/*
 * Forwards key callbacks to Maglet.postEvent as type 9 for a press, 8 for a release and 10 for a
 * repeat, each at priority 8 with the key code as param1, and turns hiding into pauseGame.
 */
package com.ralvidor.maglet;

import ui.canvas.FullScreenCanvas;

import javax.microedition.lcdui.Graphics;

public final class MagletCanvas extends FullScreenCanvas
{

	private Maglet owner;
	private boolean hidden = false;

	public MagletCanvas() {
		owner = Maglet.getInstance();
	}

	public final Graphics getGraphics() {
		return super.getGraphics();
	}

	public final void keyPressed(int keyCode) {
		super.keyPressed(keyCode);
		Maglet.postEvent(9, keyCode, -1, null, 8);
	}

	public final void keyReleased(int keyCode) {
		super.keyReleased(keyCode);
		Maglet.postEvent(8, keyCode, -1, null, 8);
	}

	public final void keyRepeated(int keyCode) {
		super.keyRepeated(keyCode);
		Maglet.postEvent(10, keyCode, -1, null, 8);
	}

	protected final void hideNotify() {
		hidden = true;
		owner.pauseGame();
	}

	protected final void showNotify() {
		// Resumes only after a hideNotify, so the first show doesn't call resumeGame.
		if (hidden) {
			owner.resumeGame();
			hidden = false;
		}
	}

}
