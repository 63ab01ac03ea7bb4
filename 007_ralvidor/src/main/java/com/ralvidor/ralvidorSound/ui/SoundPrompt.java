package com.ralvidor.ralvidorSound.ui;

import com.ralvidor.ralvidorSound.SoundManager;
import com.ralvidor.maglet.GameMidlet;
import com.ralvidor.ui.Graphics;
import com.ralvidor.ui.UiImage;

/**
 * This class is responsible for the Game Sound Prompt Screen.
 */
public final class SoundPrompt {

	/**
	 * Overall state flag for this screen: 0 while the prompt is shown, 1 once a choice was made.
	 */
	private static byte promptState;

	/**
	 * Screen image.
	 */
	private UiImage image;

	/**
	 * Time of the last blink step.
	 */
	private long shownAt;

	/**
	 * Number of the sound button image.
	 */
	private byte blinkFrame = 2;

	/**
	 * Selected option: 1 - sound on, 0 - sound off, -1 - neither.
	 */
	private int position = 0;

	/**
	 * Reference to the GameMidlet instance.
	 */
	private static GameMidlet host;

	/**
	 * The width of the display of the screen.
	 */
	private int width = 0;

	/**
	 * The height of the display of the screen.
	 */
	private int height = 0;

	/**
	 * Constructor for this class.
	 * 
	 * @param gameMidlet The midlet instance.
	 */
	public SoundPrompt(GameMidlet gameMidlet) {
		host = gameMidlet;
	}

	/**
	 * Shows the sound prompt.
	 */
	private final void show() {
		shownAt = System.currentTimeMillis();
		host.setTickInterval(50L);
		image = UiImage.load("/ms_sound_prompt.png");
	}

	/**
	 * Hides the sound prompt.
	 */
	private final void hide() {
		host.setTickInterval(0L);
		image = null;
	}

	/**
	 * Handles an event if the Sound Prompt needs to process an incoming event, as specified by the event type.
	 * 
	 * @param eventType The type of event to process.
	 * @param eventArgA1 The first of two possible arguments that can result from an event.
	 * @param eventArgA2 Unused.
	 * @param eventPayload The graphics context for paint events.
	 * @return true if an event was handled otherwise false.
	 */
	public boolean handleEvent(int eventType, int eventArgA1, int eventArgA2, Object eventPayload) {
		switch(eventType) {
		case 4:
			show();
			return true;
		case 3:
			return tick();
		case 1:
			paint((Graphics)eventPayload);
			return true;
		case 9:
			return handleKey(host.getGameAction(eventArgA1));
		case 6:
			shownAt = System.currentTimeMillis();
			return true;
		}
		return false;
	}

	/**
	 * Draws the sound prompt.
	 * 
	 * @param g Graphics it should draw: Every draw method should be called on this.
	 */
	private final void paint(Graphics g) {

		// if the midlet shows a display message, let
		// GameMidlet paint the screen
		if(GameMidlet.getInstance().showDisplayMessage(g)) {
			// Records that a display message covers the screen; handleKey ignores keys while the
			// flag is set.
			if(!GameMidlet.spareFlag) {
				GameMidlet.spareFlag = true;
			}
			return;
		}

		if(GameMidlet.spareFlag) {
			GameMidlet.spareFlag = false;
		}

		// get image dimensions
		int w = image.getWidth() / 6;
		int h = image.getHeight();

		// Overwritten just below unless the midlet reports a zero width or height.
		width = g.getWidth();
		height = g.getHeight();
		// prefer the midlet's screen size, falling back to the canvas size
		width = GameMidlet.getInstance().screenWidth();
		height = GameMidlet.getInstance().screenHeight();
		if(width == 0 || height == 0) {
			width = host.canvasWidth();
			height = host.canvasHeight();
		}

		// Centres one frame in the left half and, through x1, in the right half: for width 240 and
		// a 40-pixel frame, x is 40 and x1 is 160.
		int x = (width >> 2) - (w >> 1);
		int y = (height >> 1) - (h >> 1);

		int x1 = x + ((width) >> 1);
		int y1 = y;

		g.setClip(0, 0, width, height);
		g.setColor(0);
		g.fillRect(0, 0, width, height);

		// blinkFrame cycles from 2 up through 4 and then from 1, so the left button shows frames 1
		// to 4 in turn.
		image.drawRegion(g, x, y, w, h, w * blinkFrame, 0);
		image.drawRegion(g, x1, y1, w, h, w * 0, 0);

		if(position != -1) {
			// position 1 marks the left button, sound on; 0 marks the right one, sound off.
			image.drawRegion(g, position == 1 ? x : x1, position == 1 ? y : y1, w, h, w * 5, 0);
		}
	}

	/**
	 * Helper method to handle a game action key. Keys are ignored while the midlet shows a display message.
	 * 
	 * @param keyCode The game action that this method should handle.
	 * @return bool True if it handled the event otherwise false.
	 */
	private final boolean handleKey(int keyCode) {
		if(GameMidlet.spareFlag) {
			return false;
		}
		switch(keyCode) {
		case 2:
			position = 1;
			return true;

		case 5:
			position = 0;
			return true;

		case 8:
			// Confirming sets promptState to 1 and calls tick at once, which hides the prompt in
			// that same step.
			if(position != -1) {
				promptState = 1;
				SoundManager.setEnabled(position == 1);
				tick();
			}
			return true;

		case 29:
			// Posts an event through the midlet but returns false, so the key still counts as
			// unhandled.
			GameMidlet.getInstance().postEvent(7, 0, 0, null, 15);
			return false;
		}
		return false;
	}

	/**
	 * Returns the state flag for the Sound Prompt Screen.
	 * 
	 * @return The state flag for the Sound Prompt Screen.
	 */
	public static final int getPromptState() {
		return promptState;
	}

	/**
	 * Used to control the progression of the prompt. Blinks the image while it is shown and hides it once a choice was made.
	 * 
	 * @return Returns true if state processed, false otherwise.
	 */
	private final boolean tick() {
		switch(promptState) {
		// show prompt
		case 0:
			host.onRepaintRequest();
			long dt = System.currentTimeMillis();

			// Advances the blink at most once every 250 ms; ticks arrive every 50 ms while the
			// prompt is shown.
			if(dt - shownAt >= 250) { // blink the image
				shownAt = dt;
				blinkFrame++;
				if(blinkFrame > 4) {
					blinkFrame = 1;
				}
			}
			return true;
		case 1:
			hide();
			return true;
		}

		return false;
	}
}
