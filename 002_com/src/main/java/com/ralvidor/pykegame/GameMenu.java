/*
 * Runs a title-screen menu as a four-state machine: closed (0), sliding open over 300 ms (1), open
 * and taking input (2), and sliding shut over 300 ms (3). update counts stateTimer down, and paint
 * sizes the black bars and the title sprite from that timer. enter builds the main list or the
 * result list and starts the opening, and fadeOut starts the closing. While open, handleKey moves
 * the selection and watches for key sequences, and handleCommand activates the selected row, goes
 * back, or answers a confirmation bubble. A confirmation records a menuMode, and update acts on
 * that mode once the bubble is dismissed, then clears both the mode and the dialog.
 */
package com.ralvidor.pykegame;

import main.GameMain;
import sprite.Sprite;
import javax.microedition.lcdui.Graphics;

public final class GameMenu {
	/**
	 * 0 closed, 1 opening, 2 open, 3 closing; isActive counts only 1 and 2 as active.
	 */
	public int state;
	/**
	 * Milliseconds left in an opening or closing slide; each slide starts at 300, the same value
	 * paint divides by.
	 */
	public int stateTimer;
	/**
	 * Countdown in ms that calls fadeOut when it runs out while the menu is open; -1 means off,
	 * and enter sets it back to -1.
	 */
	public int autoTimer;
	public PykeGame game;
	TextBuffer pauseBuffer;
	TextBuffer commandBuffer;
	public BubbleManager menuScreen;
	/**
	 * Pending confirmation, read by update when the bubble closes: 2 exit, 3 new game, 4 load, 5
	 * abandoning level progress, 1 the More Games prompt, 6 the demo prompt; 0 means none.
	 */
	public int menuMode;
	public TextBubble dialog;
	public TextFont menuFont;
	public boolean inGame;
	public boolean hasSave;
	/**
	 * 0 main list, 1 level list, 2 result list; paint, handleCommand and activateSelected all
	 * branch on it.
	 */
	public int menuType;
	/**
	 * Slots are created on first use by addItem or addTextItem and reused on every rebuild;
	 * itemCount says how many are live.
	 */
	public MenuItem[] items;
	public int itemCount;
	public short selected;
	public short scrollTop;
	public short visibleCount;
	public short itemHeight;
	public short listHeight;
	public short listY;
	/**
	 * Indices 0..5 of the entries in Resources.unsetShortTable that are not -1, filled by
	 * buildLevelMenu.
	 */
	public short[] levelIds;
	public Sprite scrollUpArrow;
	public Sprite scrollDownArrow;
	public short titleHeight;
	public short footerHeight;
	public Sprite cursorSprite;
	public Sprite titleSprite;
	public short titleWidth;
	String version;
	public boolean exitRequested;
	/**
	 * Copied from the bubble on each open frame: a choice was made, or the bubble was skipped.
	 */
	boolean dialogDone;
	boolean dialogAccepted;
	// Key sequences: the first enables the cheat level list, the second toggles sound.
	private static final byte[] codeSequenceA = {1, 1, 2, 2, 3, 4, 3, 4};
	private static final byte[] codeSequenceB = {3, 3, 4, 4, 1, 2, 1, 2};
	/**
	 * Set by the first key sequence; it changes how level rows are labelled in paint and which
	 * number activateSelected passes to restartLevel.
	 */
	public boolean cheatUnlocked;
	/**
	 * Position reached in a key sequence; both sequences share it.
	 */
	private byte codeIndex;

	public GameMenu(PykeGame game) {
		this.footerHeight = 0;
		this.exitRequested = false;
		this.menuMode = 0;
		this.items = new MenuItem[16];
		this.levelIds = new short[6];
		this.cheatUnlocked = false;
		this.game = game;
		this.state = 0;
		this.autoTimer = -1;
		this.menuScreen = new BubbleManager(game);
		this.menuFont = this.menuScreen.acquireSprite((short) 0);
		this.titleSprite = new Sprite(game.sheets, 8);
		this.titleWidth = this.titleSprite.getMaxPointX();
		this.titleHeight = this.titleSprite.getMaxPointY();
		this.scrollUpArrow = new Sprite(game.sheets, 2);
		this.scrollDownArrow = new Sprite(game.sheets, 1);
		this.scrollUpArrow.getMaxPointX();
		this.scrollUpArrow.getMaxPointY();
		this.scrollDownArrow.getMaxPointX();
		this.scrollDownArrow.getMaxPointY();
		this.cursorSprite = new Sprite(game.sheets, 6);
		this.cursorSprite.setAnimation(1);
		this.version = this.game.getAppProperty2("MIDlet-Version");
		this.game.textBuffer.appendString(this.version);
		game.setAdSlot(this.menuFont, 790846);
		// pauseBuffer always goes to panel 0 and commandBuffer to panel 1, so either panel can be
		// rewritten without touching the other.
		this.pauseBuffer = new TextBuffer(64, this.game.textSink);
		this.commandBuffer = new TextBuffer(64, this.game.textSink);
	}

	/**
	 * In the open state this animates the sprites and resolves a dismissed dialog; in every other
	 * state it only runs the slide timer.
	 */
	public final void update(int deltaMs) {
		if (this.state == 2) {
			this.menuScreen.update(deltaMs);
			this.scrollUpArrow.update(deltaMs);
			this.scrollDownArrow.update(deltaMs);
			this.cursorSprite.update(deltaMs);
			if (this.dialog != null) {
				this.dialogDone = this.dialog.isChoiceReady();
				this.dialogAccepted = this.dialog.skipRequested;
				// In the demo prompt a skip does not count, so the bubble closes only after
				// isChoiceReady reports a choice.
				if (this.menuMode == 6) {
					this.dialogAccepted = false;
				}

				if (this.dialogDone || this.dialogAccepted) {
					this.dialog.dismissed = true;
				}

				// Acts only once the bubble is dismissed and TextBubble.isInteractive() allows it;
				// menuMode and dialog are cleared afterwards, so the action runs a single time.
				if (this.dialog.dismissed && TextBubble.isInteractive()) {
					this.dialog.hide();
					// selectedIndex 0 is the second label given to showDialog and 1 is the first,
					// because showDialog adds choiceB first; for "Yes","No" in mode 3, index 1 is
					// Yes and starts a new game.
					switch (this.menuMode) {
						case 0 :
							this.commandBuffer.reset();
							if (this.menuType == 2) {
								this.commandBuffer.emit(17);
								this.game.setPanel(this.commandBuffer, 1);
							} else {
								this.commandBuffer.emit(56);
								this.game.setPanel(this.commandBuffer, 1);
							}
							break;
						case 1 :
							if (this.dialogDone) {
								switch (this.dialog.selectedIndex) {
									case 0 :
										this.commandBuffer.reset();
										this.commandBuffer.emit(56);
										this.game.setPanel(this.commandBuffer, 1);
										break;
									case 1 :
										this.game.openUrl();
										this.game.showMenu();
								}
							}
							break;
						case 2 :
							// exitRequested was set by command 12 in handleCommand while this mode
							// was pending.
							if (this.exitRequested) {
								this.game.startGame();
							}

							this.commandBuffer.reset();
							this.commandBuffer.emit(56);
							this.game.setPanel(this.commandBuffer, 1);
							break;
						case 3 :
							if (this.dialogDone) {
								switch (this.dialog.selectedIndex) {
									case 0 :
										this.commandBuffer.reset();
										if (this.menuType == 1) {
											this.commandBuffer.emit(53);
										} else {
											this.commandBuffer.emit(56);
										}

										this.game.setPanel(this.commandBuffer, 1);
										break;
									case 1 :
										this.fadeOut();
										this.game.restartLevel((short) -1);
								}
							}
							break;
						case 4 :
							if (this.dialogDone) {
								switch (this.dialog.selectedIndex) {
									case 1 :
										this.fadeOut();
										this.game.saveStore.loadGame();
								}
							}
							break;
						case 5 :
							this.commandBuffer.reset();
							this.commandBuffer.emit(17);
							this.game.setPanel(this.commandBuffer, 1);
							if (this.dialogDone) {
								switch (this.dialog.selectedIndex) {
									case 1 :
										this.fadeOut();
										this.game.resetLevel();
								}
							}
							break;
						// The demo prompt was shown with "Exit","Buy", so index 0 is Buy, which
						// calls openUrl, and index 1 is Exit, which calls startGame.
						case 6 :
							if (this.dialogDone) {
								switch (this.dialog.selectedIndex) {
									case 0 :
										this.game.openUrl();
										this.game.showMenu();
										break;
									case 1 :
										this.game.startGame();
								}
							}
					}

					this.menuMode = 0;
					this.dialog = null;
				}
			}

			// When the countdown cannot cover this frame, it is pinned at 0 and the menu starts
			// closing; with 20 ms left and a 33 ms frame, autoTimer becomes 0 and fadeOut runs.
			if (this.autoTimer != -1) {
				if (this.autoTimer >= deltaMs) {
					this.autoTimer -= deltaMs;
					return;
				}

				this.autoTimer = 0;
				this.fadeOut();
				return;
			}
		} else {
			// While time remains, the frame is subtracted. Once it is spent, opening becomes open
			// and closing becomes closed; with 10 ms left and a 33 ms frame, the slide ends this
			// frame.
			if (this.stateTimer >= deltaMs) {
				this.stateTimer -= deltaMs;
				return;
			}

			this.stateTimer = 0;
			if (this.state == 1) {
				this.state = 2;
				return;
			}

			if (this.state == 3) {
				this.state = 0;
				return;
			}
		}
	}

	public final void paint(Graphics g) {
		boolean fadeActive = false;
		int topBarHeight = 0;
		int screenWidth = this.game.gameWidth;
		int barHeight = 0;
		if (this.state == 2) {
			fadeActive = true;
			topBarHeight = 0;
			// The +1 makes the two half-screen bars cover the full height even when gameHeight is
			// odd.
			barHeight = (this.game.gameHeight >> 1) + 1;
		} else if (this.state == 1) {
			fadeActive = true;
			// As stateTimer runs from 300 to 0, the title moves from -titleHeight to 0 and each
			// bar grows to half the screen; with 150 ms left, the title sits at -titleHeight/2 and
			// each bar is a quarter of the height.
			topBarHeight = this.titleHeight * (300 - this.stateTimer) / 300 - this.titleHeight;
			barHeight = (this.game.gameHeight >> 1) * (300 - this.stateTimer) / 300;
		} else if (this.state == 3) {
			fadeActive = true;
			// Slide-out uses the remaining time directly, so the same motion plays in reverse.
			topBarHeight = this.titleHeight * this.stateTimer / 300 - this.titleHeight;
			barHeight = (this.game.gameHeight >> 1) * this.stateTimer / 300;
		}

		if (fadeActive) {
			g.setColor(0);
			g.fillRect(0, 0, this.game.gameWidth, barHeight);
			g.fillRect(0, this.game.gameHeight - barHeight, this.game.gameWidth, barHeight);
			this.titleSprite.paint(g, screenWidth - this.titleWidth >> 1, topBarHeight);
			// The demo prompt is drawn on its own, without the list.
			if (this.menuMode == 6) {
				this.menuScreen.paintBubbles(g);
				return;
			}

			if (this.state == 2) {
				int itemY = this.listY;
				int selectedMaxWidth = 0;

				// i advances at the end of the body and itemY in the loop header; rows stop at the
				// end of the window or at the last item, whichever comes first.
				for (int i = this.scrollTop; i < this.scrollTop + this.visibleCount && i < this.itemCount; itemY = itemY + this.itemHeight) {
					int textWidth;
					// Unlocked level rows show the string id held in Resources.unsetShortTable;
					// locked rows show emitted text 29 followed by the level index.
					if (this.menuType == 1) {
						if (this.cheatUnlocked) {
							short levelId = this.levelIds[i];
							short stringId = Resources.unsetShortTable[levelId];
							textWidth = this.menuFont.measureId(stringId);
							// (screenWidth - textWidth) >> 1 centres the text; a screen 176 wide
							// and text 60 wide gives x 58.
							this.menuFont.drawId(g, stringId, screenWidth - textWidth >> 1, itemY);
						} else {
							this.game.textBuffer.reset();
							this.game.textBuffer.emit(29);
							this.game.textBuffer.appendChar(' ');
							this.game.textBuffer.appendInt(this.levelIds[i]);
							textWidth = this.menuFont.measureText(this.game.textBuffer);
							this.menuFont.drawText(g, this.game.textBuffer, screenWidth - textWidth >> 1, itemY);
						}

						if (i == this.selected) {
							selectedMaxWidth = textWidth;
						}
					} else {
						MenuItem item = this.items[i];
						textWidth = item.width;
						this.menuFont.drawText(g, item.text, screenWidth - textWidth >> 1, itemY);
						if (i == this.selected) {
							selectedMaxWidth = textWidth;
						}
					}

					++i;
				}

				// The cursor sits at the vertical middle of the selected row and 6 pixels left of
				// where its centred text begins.
				int cursorY = this.listY + (this.selected - this.scrollTop) * this.itemHeight + (this.itemHeight >> 1);
				this.cursorSprite.paint(g, (screenWidth - selectedMaxWidth >> 1) - 2 - 4, cursorY);
				// Arrows appear only when the rows overflow the window: up while rows are hidden
				// above, down while rows remain below.
				if (this.visibleCount < this.itemCount) {
					if (this.scrollTop > 0) {
						this.scrollUpArrow.paint(g, screenWidth >> 1, this.listY - 4);
					}

					if (this.scrollTop < this.itemCount - this.visibleCount) {
						this.scrollDownArrow.paint(g, screenWidth >> 1, this.listY + this.itemHeight * this.visibleCount);
					}
				}

				// The result list adds a heading line just above its first row.
				if (this.menuType == 2) {
					this.game.textBuffer.reset();
					this.game.textBuffer.emit(18);
					int scoreWidth = this.menuFont.measureId(18);
					this.menuFont.drawText(g, this.game.textBuffer, screenWidth - scoreWidth >> 1, this.listY - this.menuFont.metrics.height - 3);
				}

				this.menuScreen.paintBubbles(g);
			}

		}
	}

	// Returns 1 when the sequence completes, 2 on a partial match and 0 otherwise.
	private int matchCode(int key, byte[] codeSequence) {
		if (key == codeSequence[this.codeIndex]) {
			++this.codeIndex;
			if (this.codeIndex > codeSequence.length - 1) {
				this.codeIndex = 0;
				return 1;
			}

			return 2;
		}

		return 0;
	}

	/**
	 * An open bubble takes every key. Otherwise, in the open state, each key feeds both sequence
	 * matchers before navigation, so a key in a sequence also moves the cursor.
	 */
	public final void handleKey(int key) {
		if (this.menuScreen.hasActiveBubble()) {
			this.menuScreen.scroll(key);
		} else if (this.state == 2) {
			int codeAResult;
			if ((codeAResult = this.matchCode(key, codeSequenceA)) == 1) {
				this.cheatUnlocked = true;
				this.buildMainMenu();
			}

			int codeBResult;
			if ((codeBResult = this.matchCode(key, codeSequenceB)) == 1) {
				// Flips the sound flag, then pauses and resumes the sound player.
				this.game.soundOn = !this.game.soundOn;
				this.game.sound.pauseSound();
				this.game.sound.resumeSound();
			}

			if (key == 2) {
				this.selectNext();
			} else if (key == 1) {
				this.selectPrevious();
			}

		}
	}

	/**
	 * Order of precedence: a pending exit confirmation first, then any open bubble, then the list
	 * itself.
	 */
	public final void handleCommand(int commandId) {
		if (this.menuMode == 2) {
			// Command 12 confirms and 5 cancels; either way the bubble is dismissed, and update in
			// mode 2 reads exitRequested.
			if (commandId == 12) {
				this.exitRequested = true;
				BubbleManager.dismiss(this.dialog);
			} else if (commandId == 5) {
				this.exitRequested = false;
				BubbleManager.dismiss(this.dialog);
			}

		} else if (this.menuScreen.hasActiveBubble()) {
			this.menuScreen.handleKey(commandId);
			if (commandId == 5) {
				this.commandBuffer.reset();
				this.commandBuffer.emit(56);
				this.game.setPanel(this.commandBuffer, 1);
			}
		} else if (this.state == 2) {
			// Commands 0 and 12 activate the selection, and 5 goes back in a way that depends on
			// menuType; other commands do nothing here.
			if (commandId != 0 && commandId != 12) {
				if (commandId == 5) {
					if (this.menuType == 1) {
						this.commandBuffer.reset();
						this.commandBuffer.emit(56);
						this.game.setPanel(this.commandBuffer, 1);
						this.buildMainMenu();
					} else if (this.menuType == 2) {
						this.commandBuffer.reset();
						this.commandBuffer.emit(53);
						this.game.setPanel(this.commandBuffer, 1);
						this.menuMode = 5;
						this.showDialog("You will lose your current level progress if you return to the main menu.", "OK", "Cancel");
					} else if (this.menuType == 0) {
						this.menuMode = 2;
						this.showDialog("Are you sure you want to exit?", (String)null, (String)null);
					}
				}
			} else {
				this.activateSelected();
			}

		}
	}

	/**
	 * Rebuilds the top list from scratch. Which entries appear depends on registration, licensing,
	 * saves, available levels and demo mode; layoutMenu then resets the selection and scrolling.
	 */
	private void buildMainMenu() {
		this.menuType = 0;
		this.itemCount = 0;
		if (!GameMain.isRegistered()) {
			this.addTextItem("Register");
		}

		if (!GameMain.isLicensed()) {
			if (this.hasSave) {
				this.addItem(6);
			}

			if (this.game.hasSave()) {
				this.addItem(11);
			}

			this.addItem(5);
		}

		if (hasAnyLevel() && !this.game.isDemo()) {
			this.addItem(23);
		}

		this.addItem(9);
		this.addItem(8);
		// The toggle row shows 13 when scoreTracker holds 100 or more, and 12 for 0..99 or when no
		// value is stored; a negative value leaves it out.
		if (this.game.scoreTracker.hasValue) {
			int score;
			if ((score = this.game.scoreTracker.value) >= 100) {
				this.addItem(13);
			} else if (score >= 0) {
				this.addItem(12);
			}
		} else {
			this.addItem(12);
		}

		if (PykeGame.showMoreGames) {
			// Added as free text with id -1, then given id 19 so that activateSelected handles it.
			this.addTextItem(this.game.getLabel("More Games"));
			this.items[this.itemCount - 1].id = 19;
		}

		this.addItem(10);
		this.layoutMenu();
	}

	/**
	 * levelIds stores the table index i, not the table entry; entries -1, 4, -1, -1, -1, -1 give
	 * levelIds[0] = 1 and itemCount 1.
	 */
	private void buildLevelMenu() {
		this.menuType = 1;
		this.itemCount = 0;
		for (short i = 0; i < 6; ++i) {
			short levelId;
			if ((levelId = Resources.unsetShortTable[i]) != -1) {
				this.levelIds[this.itemCount++] = i;
			}
		}

		this.layoutMenu();
	}

	private void buildResultMenu() {
		this.menuType = 2;
		this.itemCount = 0;
		if (!GameMain.isRegistered()) {
			this.addTextItem("Register");
		}

		if (!GameMain.isLicensed() && this.hasSave) {
			this.addItem(6);
		}

		if (this.game.scoreTracker.hasValue) {
			int score;
			if ((score = this.game.scoreTracker.value) >= 100) {
				this.addItem(13);
			} else if (score >= 0) {
				this.addItem(12);
			}
		} else {
			this.addItem(12);
		}

		this.addItem(9);
		this.addItem(17);
		this.layoutMenu();
	}

	/**
	 * Uses the same test as buildLevelMenu, so the main list shows the level entry only when that
	 * list would have a row.
	 */
	private static boolean hasAnyLevel() {
		for (short i = 0; i < 6; ++i) {
			short index;
			if ((index = Resources.unsetShortTable[i]) != -1) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Example: height 208, title 40, footer 0 and font 12 give itemHeight 14 and listHeight
	 * 208-40-0-4-2-16 = 146. visibleCount is 10, cut to itemCount, then to at most 5, and listY is
	 * 40+4+(146-70)/2 = 82.
	 */
	private void layoutMenu() {
		this.selected = 0;
		this.scrollTop = 0;
		this.itemHeight = (short)(this.menuFont.metrics.height + 2);
		this.listHeight = (short)(this.game.gameHeight - this.titleHeight - this.footerHeight - 2 * 2 - 2 - (this.menuFont.metrics.height + 2 * 2));
		this.visibleCount = (short)(this.listHeight / this.itemHeight);
		if (this.visibleCount > this.itemCount) {
			this.visibleCount = (short)this.itemCount;
		}

		// Applied after the itemCount cap, so an empty list still ends with one row before the
		// limit of 5 applies.
		if (this.visibleCount == 0) {
			this.visibleCount = 1;
		}

		if (this.visibleCount > 5) {
			this.visibleCount = 5;
		}

		this.listY = (short)(this.titleHeight + 4 + (this.listHeight - this.visibleCount * this.itemHeight >> 1));
	}

	/**
	 * The label comes from emit(itemId), and its width is measured once here, so paint can centre
	 * rows without measuring them again.
	 */
	private void addItem(int itemId) {
		if (this.items[this.itemCount] == null) {
			this.items[this.itemCount] = new MenuItem();
			this.items[this.itemCount].text = new TextBuffer(64, this.game.textSink);
		}

		MenuItem item = this.items[this.itemCount];
		item.id = itemId;
		item.text.reset();
		item.text.emit(itemId);
		item.width = this.menuFont.measureText(item.text);
		++this.itemCount;
	}

	/**
	 * Free-text rows get id -1, which matches no case in activateSelected unless the caller
	 * overwrites it.
	 */
	private void addTextItem(String label) {
		if (this.items[this.itemCount] == null) {
			this.items[this.itemCount] = new MenuItem();
			this.items[this.itemCount].text = new TextBuffer(64, this.game.textSink);
		}

		MenuItem item = this.items[this.itemCount];
		item.id = -1;
		item.text.reset();
		item.text.appendString(label);
		item.width = this.menuFont.measureText(item.text);
		++this.itemCount;
	}

	/**
	 * Relabels an existing slot in place without changing itemCount; the sound toggle uses it.
	 */
	private void setItem(int index, int itemId) {
		MenuItem item = this.items[index];
		item.id = itemId;
		item.text.reset();
		item.text.emit(itemId);
		item.width = this.menuFont.measureText(item.text);
	}

	/**
	 * Wraps at the end of the list: moving next from the last row goes to row 0, and clampScroll
	 * scrolls back to the top.
	 */
	private void selectNext() {
		++this.selected;
		if (this.selected >= this.itemCount) {
			this.selected = 0;
		}

		this.clampScroll();
	}

	private void selectPrevious() {
		--this.selected;
		if (this.selected < 0) {
			this.selected = (short)(this.itemCount - 1);
		}

		this.clampScroll();
	}

	/**
	 * Keeps the selection inside the visible window: moving to row 5 with 5 rows visible and
	 * scrollTop 0 gives scrollTop 1.
	 */
	private void clampScroll() {
		if (this.selected >= this.scrollTop + this.visibleCount) {
			this.scrollTop = (short)(this.selected - this.visibleCount + 1);
		} else if (this.selected < this.scrollTop) {
			this.scrollTop = this.selected;
		}

		if (this.scrollTop < 0) {
			this.scrollTop = 0;
		} else if (this.visibleCount < this.itemCount && this.scrollTop > this.itemCount - this.visibleCount) {
			this.scrollTop = (short)(this.itemCount - this.visibleCount - 1);
		}

	}

	private void activateSelected() {
		// Level rows restart the chosen level, passing the index itself when unlocked and
		// Resources.indexTable at that index otherwise.
		if (this.menuType == 1) {
			if (this.cheatUnlocked) {
				this.fadeOut();
				this.game.restartLevel(this.levelIds[this.selected]);
			} else {
				this.fadeOut();
				this.game.restartLevel(Resources.indexTable[this.levelIds[this.selected]]);
			}

		} else {
			MenuItem item = this.items[this.selected];
			int itemId = item.id;
			int bubbleX = this.game.gameWidth - 16;
			switch (itemId) {
				case 5 :
					// With no save in either place, a new game starts at once; otherwise the menu
					// asks first in mode 3.
					if (!this.hasSave && !this.game.hasSave()) {
						this.fadeOut();
						this.game.restartLevel((short) -1);
					} else {
						this.menuMode = 3;
						this.commandBuffer.reset();
						this.commandBuffer.emit(53);
						this.game.setPanel(this.commandBuffer, 1);
						this.showDialog("Are you sure you want to start a new game?", "Yes", "No");
					}
					break;
				case 6 :
					this.fadeOut();
					break;
				case 8 :
					this.dialog = this.menuScreen.showBubble((short) 8, (short) bubbleX, (short) 8, 3, (short) 8, (short) 0, (short) 0, (short) -1, (short) -1, false, true, false);
					TextBuffer versionText;
					(versionText = this.dialog.text).reset();
					versionText.appendChar('\u00fb');
					versionText.markLast();
					versionText.appendString(this.game.getAppProperty2("MIDlet-Name"));
					versionText.appendChar('\u00fe');
					versionText.markLast();
					versionText.appendString(this.version);
					versionText.appendChar('\u00fe');
					versionText.markLast();
					versionText.appendString(this.game.getAppProperty2("MIDlet-Vendor"));
					versionText.appendChar('\u00fd');
					versionText.markLast();
					versionText.emit(1);
					versionText.emit(2);
					this.dialog.reset();
					this.commandBuffer.reset();
					this.commandBuffer.emit(53);
					this.game.setPanel(this.commandBuffer, 1);
					break;
				case 9 :
					this.dialog = this.menuScreen.showBubble((short) 8, (short) bubbleX, (short) 8, 3, (short) 8, (short) 0, (short) 0, (short) -1, (short) -1, false, true, false);
					this.dialog.setTextNumber(3);
					this.commandBuffer.reset();
					this.commandBuffer.emit(53);
					this.game.setPanel(this.commandBuffer, 1);
					break;
				case 10 :
					this.menuMode = 2;
					this.showDialog("Are you sure you want to exit?", (String)null, (String)null);
					break;
				case 11 :
					// With hasSave set by enter, loading asks first in mode 4; otherwise the menu
					// closes and the saved game loads.
					if (this.hasSave) {
						this.menuMode = 4;
						this.showDialog("You will lose your current level progress if you load your saved game.", "OK", "Cancel");
					} else {
						this.fadeOut();
						this.game.saveStore.loadGame();
					}

					this.commandBuffer.reset();
					this.commandBuffer.emit(53);
					this.game.setPanel(this.commandBuffer, 1);
					break;
				case 12 :
					// Toggle pair: 12 turns sound on and stores 100, and 13 turns it off and
					// stores 0; each relabels its own row to the other id.
					this.game.scoreTracker.setValue(100);
					this.game.sound.setActive(true);
					this.setItem(this.selected, 13);
					break;
				case 13 :
					this.game.sound.setActive(false);
					this.game.scoreTracker.setValue(0);
					this.setItem(this.selected, 12);
					break;
				case 17 :
					this.menuMode = 5;
					this.commandBuffer.reset();
					this.commandBuffer.emit(53);
					this.game.setPanel(this.commandBuffer, 1);
					this.showDialog("You will lose your current level progress if you return to the main menu.", "OK", "Cancel");
					break;
				case 19 :
					this.menuMode = 5;
					this.commandBuffer.reset();
					this.commandBuffer.emit(53);
					this.game.setPanel(this.commandBuffer, 1);
					this.showDialog("Are You Sure? This Will Exit the Application.", "OK", "Cancel");
					// The mode ends as 1, which is what update acts on when this prompt closes:
					// index 1 (OK) opens the link and shows the menu.
					this.menuMode = 1;
					break;
				case 23 :
					this.buildLevelMenu();
			}

		}
	}

	/**
	 * Always refreshes the panels, the flags and the key state. A list is built and the 300 ms
	 * opening started only from the closed state, so calling enter while open keeps the current
	 * list.
	 */
	public final void enter(boolean inGame, boolean hasSave, boolean showResults) {
		this.commandBuffer.reset();
		if (showResults) {
			this.commandBuffer.emit(17);
		} else {
			this.commandBuffer.emit(56);
		}

		this.pauseBuffer.reset();
		this.pauseBuffer.emit(54);
		this.game.setPanel(this.pauseBuffer, 0);
		this.game.setPanel(this.commandBuffer, 1);
		this.game.setBarVisible(true);
		this.inGame = inGame;
		this.hasSave = hasSave;
		this.game.releaseKeys();
		if (this.state == 0) {
			if (showResults) {
				this.buildResultMenu();
			} else {
				this.buildMainMenu();
			}

			this.state = 1;
			this.stateTimer = 300;
		}

		this.autoTimer = -1;
	}

	public final void enterDefault() {
		this.enter(this.inGame, this.hasSave, false);
	}

	/**
	 * Starts the 300 ms closing slide and marks the menu as not in a game, with a save present.
	 * Panel 0 gets text 54 only while a bubble is open or music is playing; otherwise it stays
	 * empty.
	 */
	private void fadeOut() {
		this.commandBuffer.reset();
		this.commandBuffer.emit(55);
		this.pauseBuffer.reset();
		if (this.menuScreen.hasActiveBubble() || this.game.music.isPlaying()) {
			this.pauseBuffer.emit(54);
		}

		this.game.setPanel(this.pauseBuffer, 0);
		this.game.setPanel(this.commandBuffer, 1);
		this.game.setBarVisible(true);
		this.state = 3;
		this.stateTimer = 300;
		this.inGame = false;
		this.hasSave = true;
	}

	public final boolean isActive() {
		return this.state != 1 && this.state != 2 ? false : true;
	}

	/**
	 * True whenever the menu is closed or closing; while opening or open, true only when it was
	 * entered from a game.
	 */
	public final boolean canAcceptInput() {
		if (!this.isActive()) {
			return true;
		} else {
			return this.inGame;
		}
	}

	/**
	 * Choices are added choiceB first, so choiceB is index 0 and choiceA index 1. With no choices
	 * the bubble is marked hidden, and for the exit prompt (mode 2) the answer comes from commands
	 * 12 and 5 in handleCommand.
	 */
	private void showDialog(String message, String choiceA, String choiceB) {
		int bubbleX = this.game.gameWidth - 16;
		boolean visible = choiceA != null || choiceB != null;
		this.dialog = this.menuScreen.showBubble((short) 8, (short) bubbleX, (short) 8, 3, (short) 8, (short) 0, (short) 0, (short) -1, (short) -1, false, true, true);
		this.dialog.setText(message);
		if (choiceB != null) {
			this.dialog.addChoice(choiceB);
		}

		if (choiceA != null) {
			this.dialog.addChoice(choiceA);
		}

		this.dialog.layout();
		this.dialog.hidden = !visible;
		if (this.menuMode == 2) {
			this.commandBuffer.reset();
			this.commandBuffer.emit(53);
			this.game.setPanel(this.commandBuffer, 1);
		}

	}

	/**
	 * Mode 6 makes update ignore skips and makes paint draw only the bubble.
	 */
	public final void showDemoDialog() {
		this.menuMode = 6;
		this.showDialog("Thank you for playing this DEMO.  Click BUY for purchase information, this will exit the DEMO.", "Exit", "Buy");
	}
}
