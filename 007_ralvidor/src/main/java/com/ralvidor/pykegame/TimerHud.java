/*
 * Draws the level's time in the top-right corner next to a label sprite. In mode 1 it also adds an
 * intro countdown and the next target time with its own icon. The time shown comes from the
 * level's timer, while tick runs a separate countdown in timeLeft that changes the visibility
 * state when it runs out. Text is right-aligned against the widest text drawn so far, and every
 * row hangs from baseY plus a fixed offset.
 */
package com.ralvidor.pykegame;

import com.ralvidor.slic.Animator;
import com.ralvidor.ui.Graphics;

/**
 * TIMERHUD: draws the level timer and the next target time.
 */
public class TimerHud {
	// Timer state codes
	private static final int CONFIGURED = 2;
	/**
	 * tick counts down only in running, hidden or paused; when the time expires, running goes to
	 * configured and paused goes to hidden. draw shows every state except hidden.
	 */
	private static final int RUNNING = 1;
	private static final int HIDDEN = 0;
	private static final int PAUSED = 3;

	public Level game;
	public TextRenderer font;
	public Animator label;
	public int state;		// Visibility state
	public int timeLeft;		// Time remaining (milliseconds)
	public int lineHeight;		// Height of a text line
	public int maxWidth;		// Maximum width required for text lines
	private int offset = 0;
	public int baseY;		// Top of lines
	public int savedState;		// State at time of saveState()
	public int savedTime;		// Time remaining at time of saveState()

	public TimerHud(Level game) {
		this.game = game;
		font = game.font;
		label = new Animator(game.game.spriteSheet, 0);
		label.setAnimation(48);		// timer label
		state = CONFIGURED;
		baseY = -1;
		lineHeight = font.font.height;
	}

	public void dispose() {
		font = null;
		game = null;
		label.release();
	}

	public void tick(int dt) {
		if (state != CONFIGURED) {
			// When dt equals timeLeft, the time drops to zero without a state change; only a step
			// past zero moves the state.
			if (timeLeft < dt) {
				timeLeft = 0;
				if (state == RUNNING) {
					state = CONFIGURED;
				} else
				if (state == PAUSED) {
					state = HIDDEN;
				}
			} else {
				timeLeft -= dt;
			}
		}
	}

	public void draw(Graphics g) {
		TextBuffer txt = game.game.textBuffer;
		boolean show = false;
		if (state == CONFIGURED) { show = true; }
		else if (state == RUNNING) { show = true; }
		else if (state == PAUSED) { show = true; }
		if (show) {
			int time = (game.timer.running) ? game.timer.time : 0;
			// In mode 0 the timer blinks while it reads under ten seconds.
			if (game.gameMode == 0) {
				if (time < 10000) {
					// Hides everything, popups included, for the latter half of each half-second:
					// 9300 ms (300 past) is skipped, while 9100 ms is drawn.
					if ((time % 500) > (500 / 2)) {
						return;
					}
				}
			}
			formatTime(time, txt);
			int width = font.measureText(txt);
			// maxWidth only grows, which keeps the right-aligned column from shifting as digits
			// change width.
			if (maxWidth < width) { maxWidth = width; }
			// Centres the text vertically against the label; a 16 px label with a 10 px font puts
			// it 3 px below baseY.
			int lblY = ((baseY + ((label.getMaxHeight() - font.font.height) >> 1)) + offset);
			font.drawText(g, txt,
			  game.game.viewWidth - maxWidth - 4,
			  lblY - 1);
			// 4 is margin; 4 is spacing between timer icon and text.
			label.draw(g,
			  (game.game.viewWidth - maxWidth - 4 - 4 - label.getMaxWidth()),
			  (baseY + offset));
			// Draw popup timers.
			if (game.gameMode == 1) {
				// Draw the intro countdown.
				if (!game.game.popupManager.isOpen()) {
					if (game.introTimer > 0) {
						txt.clear();
						if (game.introTimer > 1000) {
							txt.appendInt(game.introTimer / 1000);
						} else {
							txt.renderLine(134);
						}
						TextRenderer sf8 = game.game.stage.largeFont;
						int popupWidth = sf8.measureText(txt);
						sf8.drawText(g, txt,
						  (game.game.viewWidth - popupWidth) / 2,
						  (game.game.viewHeight - sf8.font.height) / 2);
					}
				}
				int showTime = -1;
				Animator showIcon = null;
				int firstLimit = game.game.inputHandler.getFirstLimit(game.cursor);
				int limit = game.game.inputHandler.getLimit(game.cursor);
				// A positive first limit that is below the main limit takes its place.
				if (firstLimit > 0 && firstLimit < limit) limit = firstLimit;
				int secondLimit = game.game.inputHandler.getSecondLimit(game.cursor);
				int thirdLimit = game.game.inputHandler.getThirdLimit(game.cursor);
				// Shows the first target the time has not yet reached. Example: with limit 60000,
				// second limit 90000 and time 75000, the second limit is shown with the warning
				// icon.
				if (limit > time) {
					showTime = limit;
					showIcon = game.game.stage.font;
				} else if (secondLimit > time) {
					showTime = secondLimit;
					showIcon = game.game.stage.warningTimer;
				} else if (thirdLimit > time) {
					showTime = thirdLimit;
					showIcon = game.game.stage.collectTarget;
				}
				if (showTime > 0) {
					formatTime(showTime, txt);
					width = font.measureText(txt);
					if (maxWidth < width) { maxWidth = width; }
					// The second row sits one font height plus 2 px below baseY.
					lblY = (baseY + font.font.height) + 2 + offset;
					font.drawText(g, txt,
					  game.game.viewWidth - maxWidth - 4,
					  lblY);
					if (showIcon != null) {
						showIcon.draw(g,
						  (game.game.viewWidth - maxWidth - 4 - 4 - showIcon.getMaxWidth()),
						  lblY);
					}
				}
			}
		}
	}

	/**
	 * Example: 75430 ms gives 1:15.4, and 65050 gives 1:05.0 because seconds under ten get a zero
	 * pad.
	 */
	public void formatTime(int time, TextBuffer txt) {
		int minutes = (time / 1000) / 60;
		int seconds = (time / 1000) % 60;
		int tenths = (time / 100) % 10;
		txt.clear();
		txt.appendInt(minutes);
		txt.appendChar(':');
		if (seconds < 10) { txt.appendChar('0'); }
		txt.appendInt(seconds);
		txt.appendChar('.');
		txt.appendInt(tenths);
	}

	public void resetTimer() {
		timeLeft = 0;
	}

	/**
	 * Reads the state and then the time remaining, as two ints in that order.
	 */
	public void readState(ByteReader in) {
		state = in.readInt();
		timeLeft = in.readInt();
	}

	public void saveState() {
		savedState = state;
		savedTime = timeLeft;
	}

	/**
	 * Until this is called, baseY is -1, so rows are placed one pixel above the top.
	 */
	public void setBaseY(int baseY) {
		this.baseY = baseY;
	}
}
