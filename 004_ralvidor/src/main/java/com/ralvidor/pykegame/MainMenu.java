/*
 * Runs the game's front-end menu as a slide-in, interactive, slide-out state machine. open builds
 * either the main list or the in-game continue list and starts the slide-in; update counts the
 * phase timer, resolves any open confirmation dialog and moves between states. paint draws the
 * sliding backdrop and banner and, once fully shown, the scrolling item list with its cursor.
 * handleKey and handleSoftKey move the selection or trigger an item through activateSelected,
 * which acts at once or records a dialogAction and opens a dialog that update later dispatches on.
 * initLayout must run before any list is built, because layoutItems reads the sprite sizes it
 * caches; open makes sure it has run.
 */
package com.ralvidor.pykegame;

import com.ralvidor.maglet.Maglet;
import com.ralvidor.slic.Sprite;
import com.ralvidor.ui.GraphicsContext;

public final class MainMenu {
	// Hidden key sequences entered while the menu is shown
	private static final byte[] codeSeqA = { 1, 1, 2, 2, 3, 4, 3, 4 };
	private static final byte[] codeSeqB = { 3, 3, 4, 4, 1, 2, 1, 2 };
	public PykeGame game;
	/**
	 * Index of the next expected key in codeSeqB, with seqPosA doing the same for codeSeqA; a
	 * mismatch or a completed sequence sets it back to 0.
	 */
	private byte seqPosB;
	private byte seqPosA;
	/**
	 * Counts down by dt from 300 during the slide-in (state 1) and slide-out (state 3) phases;
	 * paint turns it into the slide offset.
	 */
	public int phaseTimer;
	/**
	 * 0 hidden, 1 sliding in, 2 shown and taking input, 3 sliding out; update moves 1 to 2 and 3
	 * to 0 when phaseTimer runs out.
	 */
	public int state;

	/**
	 * 0 main menu, 1 level select, 2 in-game continue menu; paint, soft-key handling and
	 * activateSelected all branch on it.
	 */
	public int menuKind;
	public int itemCount;

	/**
	 * Reused slots for the non-level menus: y holds the label id that activateSelected switches on
	 * (-1 for literal text, 18 for More Games) and x the text's pixel width.
	 */
	public LabelInfo[] items;

	/**
	 * Absolute index of the highlighted item; scrollTop is the first index drawn, so the visible
	 * window is scrollTop up to scrollTop + visibleCount - 1.
	 */
	public short selected;
	public short scrollTop;
	public short itemHeight;
	public short listHeight;
	public short visibleCount;
	public short listTop;
	public short maxItemWidth;
	/**
	 * Level list entries: with altLevels, indices into LevelTable.levelNameIds; otherwise 1-based
	 * positions among the valid entries of LevelTable.levelIds.
	 */
	public short[] levelIndices;

	public WidgetManager uiManager;
	public BitmapFont font;
	public Dialog dialog;

	public Sprite titleBanner;
	public Sprite cursor;
	public Sprite backdrop;
	public Sprite overlayA;
	public Sprite overlayB;
	public Sprite arrowDown;
	public Sprite arrowUp;

	/**
	 * Says what the open dialog confirms, so update can act on it once the dialog closes: 0 plain
	 * info, 1 external link, 2 exit, 3 new game, 4 load, 5 quit to menu, 6 demo exit. Any non-zero
	 * value makes paint draw only the dialog over the backdrop.
	 */
	public int dialogAction;

	/**
	 * -1 means idle; any other value is counted down by dt in update and hides the menu when it
	 * runs out.
	 */
	public int delayTimer;
	public boolean altLevels;
	public boolean exitRequested;
	/**
	 * Stays true until a new game has been started from the menu; while set, New Game skips the
	 * confirmation and the load item stays out of the main menu.
	 */
	private boolean freshStart;

	/**
	 * Snapshots of the dialog's confirmed and dismissed flags, taken on each update while a dialog
	 * exists.
	 */
	boolean dialogDone;
	boolean dialogClosing;
	public short backdropHeight;
	public short backdropWidth;
	public short bannerHeight;
	public short bannerWidth;

	String version;
	/**
	 * canContinue is what canInput returns while the menu is active; hasSave controls the resume
	 * item and whether load or new-game needs a confirmation.
	 */
	public boolean canContinue;
	public boolean hasSave;
	public boolean initialized;

	/**
	 * statusBuf supplies soft key 0 and commandBuf soft key 1; both are rebuilt in place whenever
	 * the menu changes context.
	 */
	TextBuffer statusBuf;
	TextBuffer commandBuf;

	public MainMenu(PykeGame game) {

		dialogAction = 0;
		items = new LabelInfo[16];
		levelIndices = new short[38];
		altLevels = false;
		exitRequested = false;
		freshStart = true;
		this.game = game;
		state = 0;
		delayTimer = -1;
		seqPosA = seqPosB = 0;
		uiManager = new WidgetManager(game);
		font = uiManager.getFont((short) 0);
		// Every sprite starts on frame 0 of the shared sheet; initLayout assigns its real
		// animation the first time the menu opens.
		backdrop = new Sprite(game.spriteSheet, 0);
		overlayA = new Sprite(game.spriteSheet, 0);
		overlayB = new Sprite(game.spriteSheet, 0);
		titleBanner = new Sprite(game.spriteSheet, 0);
		arrowUp = new Sprite(game.spriteSheet, 0);
		arrowDown = new Sprite(game.spriteSheet, 0);
		cursor = new Sprite(game.spriteSheet, 0);
		version = game.getProperty("MIDlet-Version");
		game.scratchText.append(version);
		game.setFontColor(font, 0xc113e);
		statusBuf = new TextBuffer(64, game.stringTable);
		commandBuf = new TextBuffer(64, game.stringTable);
		initialized = false;
	}

	/**
	 * Assigns each sprite its animation and caches the backdrop and banner sizes that layoutItems
	 * and paint position against; sets initialized so open runs it only once.
	 */
	private void initLayout() {

		backdrop.setAnimation(41);
		overlayA.setAnimation(2);
		overlayB.setAnimation(3);
		titleBanner.setAnimation(40);
		backdropWidth = (short) backdrop.getWidth();
		backdropHeight = (short) backdrop.getHeight();
		bannerWidth = (short) titleBanner.getWidth();
		bannerHeight = (short) titleBanner.getHeight();
		arrowUp.setAnimation(5);
		arrowDown.setAnimation(4);
		arrowUp.getWidth();
		arrowUp.getHeight();
		arrowDown.getWidth();
		arrowDown.getHeight();
		cursor.setAnimation(26);
		cursor.setMode(1);
		initialized = true;
	}

	/**
	 * Only in state 2 are widgets, arrows, cursor, dialogs and delayTimer advanced; in the
	 * transition states only phaseTimer moves. The overlays animate in every state.
	 */
	public final void update(int dt) {
		if (state == 2) {
			uiManager.update(dt);
			arrowUp.update(dt);
			arrowDown.update(dt);
			cursor.update(dt);

			if (dialog != null) {
				dialogDone = dialog.isConfirmed();
				dialogClosing = dialog.dismissed;
				// The demo-exit dialog ignores dismissal, so only a confirmed choice closes it.
				if (dialogAction == 6)
					dialogClosing = false;
				if (dialogDone || dialogClosing) {
					WidgetManager.closeDialog(dialog);
				}
				// Dispatch waits until the dialog has asked to close and every dialog animation
				// has finished, so the closing animation is never cut short.
				if (dialog.closeRequested && Dialog.animationsIdle()) {
					dialog.dispose();

					short result;
					// showDialog adds secondBtn before firstBtn, and the branches below take
					// selectedIndex 1 as the first-button choice (Yes/OK) and 0 as the second
					// (No/Cancel/Buy).
					switch (dialogAction) {
					case 0:
						commandBuf.clear();
						if (menuKind == 2)
							commandBuf.notifyListener(16);
						else
							commandBuf.notifyListener(92);
						game.setSoftKey(commandBuf, 1);
						break;
					case 1:
						if (!dialogDone)
							break;
						result = (short) dialog.selectedIndex;
						switch (result) {
						case 1:
							game.launchExternalLink();
							game.shutdown();
							break;
						case 0:
							commandBuf.clear();
							commandBuf.notifyListener(92);
							game.setSoftKey(commandBuf, 1);
							break;
						}
						break;
					case 3:
						if (!dialogDone)
							break;
						result = (short) dialog.selectedIndex;
						switch (result) {
						case 1:
							if (menuKind == 1) {
								if (altLevels) {
									hide();
									game.startLevel(levelIndices[selected]);
									break;
								}
								hide();
								// Take the level id of the n-th available level
								int levelsFound = 0;
								short levelId = 0;
								// Walks levelIds counting entries above -1 until the count reaches
								// the stored 1-based position; for a stored 3 with entries 0, 2
								// and 4 valid, the loop stops on entry 4 and levelId is that
								// entry's value.
								for (int i = 0; i < LevelTable.levelIds.length && levelsFound != levelIndices[selected]; i++) {
									if (LevelTable.levelIds[i] > -1) {
										levelId = LevelTable.levelIds[i];
										levelsFound++;
									}
								}
								game.startLevel(levelId);
							} else {
								hide();
								game.startLevel((short) -1);
							}
							break;
						case 0:
							commandBuf.clear();
							if (menuKind == 1)
								commandBuf.notifyListener(89);
							else
								commandBuf.notifyListener(92);
							game.setSoftKey(commandBuf, 1);
							break;
						}
						break;
					case 2:
						// The exit dialog has no buttons, so exitRequested, set by handleSoftKey,
						// decides whether the game exits.
						if (exitRequested)
							game.exitGame();
						commandBuf.clear();
						commandBuf.notifyListener(92);
						game.setSoftKey(commandBuf, 1);
						break;
					// Soft key 1 is restored before the result is checked, so a cancel still gets
					// the in-game label back.
					case 5:
						commandBuf.clear();
						commandBuf.notifyListener(16);
						game.setSoftKey(commandBuf, 1);
						if (!dialogDone)
							break;
						result = (short) dialog.selectedIndex;
						switch (result) {
						case 1:
							hide();
							game.quitToMainMenu();
							break;
						}
						break;
					case 4:
						if (!dialogDone)
							break;
						result = (short) dialog.selectedIndex;
						switch (result) {
						case 1:
							hide();
							game.saveManager.loadGame();
							break;
						}
						break;
					case 6:
						if (!dialogDone)
							break;
						result = (short) dialog.selectedIndex;
						switch (result) {
						case 0:
							game.launchExternalLink();
							game.shutdown();
							break;
						case 1:
							game.exitGame();
							break;
						}
						break;
					}

					// Clearing both ends the dialog mode, so paint returns to drawing the list and
					// the next dialog starts from a blank action.
					dialogAction = 0;
					dialog = null;
				}

			}

			// A pending delayed hide; once the remaining time is less than dt the menu hides and
			// the timer stays at 0.
			if (delayTimer != -1) {
				if (delayTimer < dt) {
					delayTimer = 0;
					hide();
				} else {
					delayTimer -= dt;
				}
			}
		} else if (phaseTimer < dt) {

			// The phase is over: clamp to 0 and finish the slide-in (1 to 2) or slide-out (3 to
			// 0).
			phaseTimer = 0;

			if (state == 1) {
				state = 2;
			} else if (state == 3) {
				state = 0;
			}
		} else {

			phaseTimer -= dt;
		}

		overlayA.update(dt);
		overlayB.update(dt);
	}

	/**
	 * Draws nothing in state 0. The list, cursor, arrows and header appear only in state 2, and
	 * while a dialogAction is pending only the dialog layer is drawn over the backdrop.
	 */
	public final void paint(GraphicsContext gfx) {
		int showable = 0;
		int backdropY = 0;
		int bannerY = bannerHeight;
		int screenW = game.screenWidth;
		int screenH = game.screenHeight;

		if (state == 2) {
			showable = 1;
			backdropY = 0;
			bannerY = screenH - bannerHeight;
		} else {

			int totalDuration = 300;
			if (state == 1) {
				showable = 1;
				// Slide-in maps phaseTimer 300..0 to backdropY from -backdropHeight up to 0; with
				// backdropHeight 80 and phaseTimer 150, backdropY = 80*150/300 - 80 = -40, and the
				// banner rises by the same fraction from below the screen.
				backdropY = backdropHeight * (totalDuration - phaseTimer) / totalDuration - backdropHeight;
				bannerY = screenH - bannerHeight * (totalDuration - phaseTimer) / totalDuration;
			} else if (state == 3) {
				showable = 1;
				// Slide-out runs the same mapping in reverse as phaseTimer falls, so the backdrop
				// retreats upward and the banner drops off the bottom.
				backdropY = backdropHeight * phaseTimer / totalDuration - backdropHeight;
				bannerY = screenH - bannerHeight * phaseTimer / totalDuration;
			}
		}

		if (showable != 0) {

			// Subtraction binds tighter than >>, so this is (screenW - backdropWidth) / 2,
			// centring the sprite; screenW 240 and width 200 give x = 20.
			backdrop.paint(gfx, screenW - backdropWidth >> 1, backdropY);
			overlayA.paint(gfx, screenW - backdropWidth >> 1, backdropY);
			overlayB.paint(gfx, screenW - backdropWidth >> 1, backdropY);
			titleBanner.paint(gfx, screenW - bannerWidth >> 1, bannerY);
			if (dialogAction != 0) {
				uiManager.paint(gfx);
				return;
			}

			if (state == 2) {
				int cursorX = 0;
				int row = listTop;
				gfx.setColor(0xc113e);
				// Box behind the list, 3 pixels above the first row and wide enough for the widest
				// item plus cursor room, as computed by layoutItems.
				gfx.fillRect(screenW - maxItemWidth - 6 >> 1, row - 3, maxItemWidth + 6, visibleCount * itemHeight + 4);
				gfx.setColor(0x490ff);
				gfx.drawRect(screenW - maxItemWidth - 6 >> 1, row - 3, maxItemWidth + 6, visibleCount * itemHeight + 4);

				// Only the window starting at scrollTop is drawn, stopping early when fewer items
				// remain.
				for (int i = scrollTop; i < scrollTop + visibleCount && i < itemCount; i++) {
					int itemW;
					if (menuKind == 1) {
						int levelId;
						if (altLevels) {
							short levelIdx = levelIndices[i];
							levelId = LevelTable.levelNameIds[levelIdx];
							itemW = font.stringWidth(levelId);
							font.drawString(gfx, levelId, screenW - itemW >> 1, row);
						} else {
							// Builds the level caption from string 28, a space and the level
							// number; its width centres the row and places the cursor.
							game.scratchText.clear();
							game.scratchText.notifyListener(28);
							game.scratchText.append(' ');
							game.scratchText.appendNumber(levelIndices[i]);
							itemW = font.textWidth(game.scratchText);
							font.drawText(gfx, game.scratchText, screenW - itemW >> 1, row);
						}
						if (i == selected)
							cursorX = itemW;
					} else {
						LabelInfo item = items[i];
						font.drawText(gfx, item.text, screenW - item.x >> 1, row);
						if (i == selected) {
							cursorX = item.x;
						}
					}
					row += itemHeight;
				}

				// Centres the cursor vertically on the selected row relative to the window;
				// selected 5 with scrollTop 3 and itemHeight 16 gives listTop + 32 + 8.
				int cursorY = listTop + (selected - scrollTop) * itemHeight + (itemHeight >> 1);
				// cursorX holds the selected row's text width, so the cursor sits 4 pixels left of
				// that centred text.
				cursor.paint(gfx, (screenW - cursorX >> 1) - 4, cursorY);

				// Arrows appear only when the list overflows: up if rows are hidden above, down if
				// any remain below.
				if (visibleCount < itemCount) {
					if (scrollTop > 0) {
						arrowUp.paint(gfx, screenW >> 1, listTop - 4);
					}
					if (scrollTop < itemCount - visibleCount) {
						arrowDown.paint(gfx, screenW >> 1, listTop + itemHeight * visibleCount + 4);
					}
				}

				// The continue menu draws string 17 as a header on the row reserved above the list
				// by layoutItems.
				if (menuKind == 2) {

					game.scratchText.clear();
					game.scratchText.notifyListener(17);
					int toggleW = font.stringWidth(17);
					font.drawText(gfx, game.scratchText, screenW - toggleW >> 1, listTop - font.metrics.height - 3);
				}

				uiManager.paint(gfx);
			}
		}
	}

	/**
	 * Returns 0 when key is not the expected element, 2 when it matches and more remain, and 1
	 * when it matches the last one; for an 8-key sequence a match at pos 7 gives next 8 > 7, so 1.
	 */
	private static int matchSequence(int key, byte[] seq, byte pos) {
		if (key == seq[pos]) {
			byte next = (byte) (pos + 1);

			return next > seq.length - 1 ? 1 : 2;
		}

		return 0;
	}

	/**
	 * Keys go to an open widget first; otherwise, while shown, each key feeds both hidden
	 * sequences, and keys 2 and 1 move the selection down and up.
	 */
	public final void handleKey(int key) {
		if (uiManager.hasOpenWidget()) {
			uiManager.handleKey(key);
			return;
		}
		if (state == 2) {
			int resultA = matchSequence(key, codeSeqA, seqPosA);
			// A partial match advances the position; a mismatch or a completed sequence restarts
			// it at 0.
			seqPosA = (byte) (resultA == 2 ? seqPosA + 1 : 0);

			if (resultA == 1) {
				altLevels = true;
				buildMainMenu();
			}

			int resultB = matchSequence(key, codeSeqB, seqPosB);
			seqPosB = (byte) (resultB == 2 ? seqPosB + 1 : 0);

			if (resultB == 1) {
				game.debugMode = !game.debugMode;
				game.world.refresh();
				game.world.rebuild();
			}

			if (key == 2) {
				selectNext();
				return;
			}
			if (key == 1) {
				selectPrev();
				return;
			}
		}
	}

	/**
	 * Soft-key routing in priority order: the button-less exit dialog, then an open widget, then
	 * the menu's own select (0 or 12) and back (5) keys.
	 */
	public final void handleSoftKey(int key) {
		// The exit dialog has no buttons, so 12 confirms and 5 cancels through exitRequested, and
		// update acts on it after the dialog closes.
		if (dialogAction == 2) {
			if (key == 12) {
				exitRequested = true;
				WidgetManager.closeDialog(dialog);
				return;
			}
			if (key == 5) {
				exitRequested = false;
				WidgetManager.closeDialog(dialog);
				return;
			}

			return;
		}

		if (uiManager.hasOpenWidget()) {
			uiManager.handleSoftKey(key);
			// Back from a widget puts back soft key 1's label for the current menuKind.
			if (key == 5) {
				if (menuKind == 2) {
					commandBuf.clear();
					commandBuf.notifyListener(16);
					game.setSoftKey(commandBuf, 1);
				} else if (menuKind == 1) {
					commandBuf.clear();
					commandBuf.notifyListener(89);
					game.setSoftKey(commandBuf, 1);
				} else {
					commandBuf.clear();
					commandBuf.notifyListener(92);
					game.setSoftKey(commandBuf, 1);
				}
			}
			return;
		}
		if (state == 2) {
			// Back leaves the level list for the main menu, asks before leaving an in-game menu,
			// and asks before exiting from the main menu.
			if (key == 0 || key == 12) {
				activateSelected();
				return;
			}
			if (key == 5) {
				if (menuKind == 1) {
					commandBuf.clear();
					commandBuf.notifyListener(92);
					game.setSoftKey(commandBuf, 1);
					buildMainMenu();
				} else if (menuKind == 2) {

					commandBuf.clear();
					commandBuf.notifyListener(89);
					game.setSoftKey(commandBuf, 1);
					dialogAction = 5;
					showDialog("You will lose your current level progress if you return to the main menu.", "OK", "Cancel");
				} else if (menuKind == 0) {

					dialogAction = 2;
					showDialog("Are you sure you want to exit?", null, null);
					return;
				}
				return;
			}
		}
	}

	/**
	 * Rebuilds the main list from scratch; which items appear depends on registration, play
	 * availability, save state, unlocked levels, volume support and the More Games flag. At most
	 * ten items are added, within the 16 slots of items.
	 */
	private void buildMainMenu() {
		menuKind = 0;
		itemCount = 0;

		if (!Maglet.isRegistered()) {
			addLabel("Register");
		}
		if (!Maglet.isPlayDisabled()) {
			if (hasSave)
				addItem(5);
			// The load entry needs a stored save and is left out until a new game has been started
			// this session.
			if (game.hasSavedGame() && !freshStart)
				addItem(10);
			addItem(4);
		}
		if (hasLevelsLeft() && !game.isLevelSelectDisabled()) {
			addItem(22);
		}
		addItem(8);
		addItem(7);

		// Shows the volume toggle as 12 when at or above 100 and 11 when between 0 and 99; a
		// negative volume leaves it out.
		if (game.audio.hasVolumeControl()) {
			int vol = game.audio.getVolume();
			if (vol >= 100) {
				addItem(12);
			} else if (vol >= 0) {
				addItem(11);
			}
		} else {

			addItem(11);
		}

		if (PykeGame.moreGamesEnabled) {
			addLabel(game.getLabel("More Games"));
			// More Games is a literal label, so its y is overwritten with 18 to reach its case in
			// activateSelected.
			LabelInfo item = items[itemCount - 1];
			item.y = 18;
		}

		addItem(9);
		layoutItems();
	}

	/**
	 * Fills levelIndices and sets menuKind 1. With altLevels every entry of levelNameIds not equal
	 * to -1 is listed; otherwise only unlocked levels among the first 13 levelIds are listed, by
	 * 1-based position among the valid entries.
	 */
	private void buildLevelMenu() {
		commandBuf.clear();
		commandBuf.notifyListener(89);
		game.setSoftKey(commandBuf, 1);

		menuKind = 1;
		itemCount = 0;
		byte levelNum = 1;
		if (altLevels) {

			for (short i = 0; i < 38; i++) {
				int altVal = LevelTable.levelNameIds[i];
				if (altVal == -1)
					continue;
				levelIndices[itemCount++] = i;
			}
		} else {

			// levelNum advances for every valid entry, locked or not; if entries 0, 1 and 2 are
			// valid and only 0 and 2 are unlocked, levelIndices becomes {1, 3}.
			for (byte i = 0; i < 13; i++) {
				int val = LevelTable.levelIds[i];
				if (val == -1)
					continue;
				if (game.world.progress.isUnlocked(i)) {
					levelIndices[itemCount++] = (short) levelNum;
				}
				levelNum++;
			}
		}
		layoutItems();
	}

	private void buildContinueMenu() {
		menuKind = 2;
		itemCount = 0;

		if (!Maglet.isRegistered()) {
			addLabel("Register");
		}
		if (!Maglet.isPlayDisabled() && hasSave) {
			addItem(5);
		}
		if (game.audio.hasVolumeControl()) {
			int vol = game.audio.getVolume();
			if (vol >= 100) {
				addItem(12);
			} else if (vol >= 0) {
				addItem(11);
			}
		} else {

			addItem(11);
		}
		addItem(8);
		addItem(16);
		layoutItems();
	}

	/**
	 * True as soon as one usable entry exists, checked the same way buildLevelMenu fills the list;
	 * the main menu shows the level item only then.
	 */
	private boolean hasLevelsLeft() {
		if (altLevels) {
			for (short i = 0; i < 38; i++) {
				int altVal = LevelTable.levelNameIds[i];
				if (altVal == -1)
					continue;
				return true;
			}
		} else {

			for (byte i = 0; i < 13; i++) {
				int val = LevelTable.levelIds[i];
				if (val == -1)
					continue;
				if (!game.world.progress.isUnlocked(i)) {
					continue;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Resets the selection and sizes the visible window. With screenHeight 320, backdrop 100,
	 * banner 40 and font height 12, itemHeight is 16 and listHeight 320-100-40-6-16 = 158, so 9
	 * rows fit; with 7 items visibleCount is 7 and listTop = 104 + ((158-112) >> 1) = 127.
	 */
	private void layoutItems() {
		selected = 0;
		scrollTop = 0;
		itemHeight = (short) (font.metrics.height + 4);
		listHeight = (short) (game.screenHeight - backdropHeight - bannerHeight - 4
				- 2 - (font.metrics.height + 4));
		visibleCount = (short) (listHeight / itemHeight);

		// visibleCount is kept between 1 and itemCount, so an empty list still gets one row
		// height.
		if (visibleCount > itemCount) {
			visibleCount = (short) itemCount;
		}

		if (visibleCount == 0) {
			visibleCount = 1;
		}

		if (visibleCount > 999) {
			visibleCount = 999;
		}

		listTop = (short) (backdropHeight + 4 + (listHeight - visibleCount
				* itemHeight >> 1));

		maxItemWidth = 0;

		if (menuKind == 1) {
			if (altLevels) {
				for (int i = 0; i < itemCount; i++) {
					short idx = levelIndices[i];
					int levelId = LevelTable.levelNameIds[idx];
					int w = font.stringWidth(levelId);

					if (w > maxItemWidth) {
						maxItemWidth = (short) w;
					}
				}
			} else {

				game.scratchText.clear();
				game.scratchText.notifyListener(28);
				game.scratchText.append(" 00");
				maxItemWidth = (short) font.textWidth(game.scratchText);
			}
		} else {
			for (int i = 0; i < itemCount; i++) {
				int w = items[i].x;
				if (w > maxItemWidth) {
					maxItemWidth = (short) w;
				}
			}
		}

		int curW = cursor.getWidth();
		// Adds a cursor width on each side so the box also covers the cursor drawn left of the
		// centred text.
		maxItemWidth = (short) (maxItemWidth + curW * 2);
	}

	/**
	 * Fills the next slot with text from string id labelId, storing the id in y and the measured
	 * width in x; a slot's objects are created once and then reused.
	 */
	private void addItem(int labelId) {
		if (items[itemCount] == null) {
			items[itemCount] = new LabelInfo();
			items[itemCount].text = new TextBuffer(64, game.stringTable);
		}

		LabelInfo li = items[itemCount];
		li.y = labelId;
		li.text.clear();
		li.text.notifyListener(labelId);
		li.x = font.textWidth(li.text);
		itemCount++;
	}

	/**
	 * Like addItem but with literal text; y is -1, so no activateSelected case matches unless a
	 * caller overwrites it.
	 */
	private void addLabel(String text) {
		if (items[itemCount] == null) {
			items[itemCount] = new LabelInfo();
			items[itemCount].text = new TextBuffer(64, game.stringTable);
		}

		LabelInfo li = items[itemCount];
		li.y = -1;
		li.text.clear();
		li.text.append(text);
		li.x = font.textWidth(li.text);
		itemCount++;
	}

	/**
	 * Replaces an existing slot's label in place, used to flip the volume item between 11 and 12.
	 */
	private void setItem(int idx, int labelId) {

		LabelInfo li = items[idx];
		li.y = labelId;
		li.text.clear();
		li.text.notifyListener(labelId);
		li.x = font.textWidth(li.text);
	}

	/**
	 * Wraps from the last item to the first; clampScroll then pulls the window back to the top.
	 */
	private void selectNext() {
		selected = (short) (selected + 1);
		if (selected >= itemCount)
			selected = 0;

		clampScroll();
	}

	private void selectPrev() {
		selected = (short) (selected - 1);
		if (selected < 0)
			selected = (short) (itemCount - 1);

		clampScroll();
	}

	/**
	 * Moves the window just enough to include selected: below the window it becomes the last
	 * visible row, above it the first.
	 */
	private void clampScroll() {
		if (selected >= scrollTop + visibleCount) {
			scrollTop = (short) (selected - visibleCount + 1);
		} else if (selected < scrollTop) {
			scrollTop = selected;
		}
		if (scrollTop < 0) {
			scrollTop = 0;
			return;
		}
		if (visibleCount < itemCount && scrollTop > itemCount - visibleCount) {
			scrollTop = (short) (itemCount - visibleCount - 1);
		}
	}

	/**
	 * The level list always asks before starting; other menus switch on the selected item's label
	 * id stored in y.
	 */
	private void activateSelected() {
		if (menuKind == 1) {
			dialogAction = 3;
			commandBuf.clear();
			commandBuf.notifyListener(89);
			game.setSoftKey(commandBuf, 1);
			showDialog("Are you sure you want to start a new game?", "Yes", "No");
			return;
		}

		LabelInfo selItem = items[selected];
		int selLabel = selItem.y;
		int screenW = game.screenWidth - 0;
		switch (selLabel) {
		case 7:

			dialog = uiManager.createDialog((short) 0, (short) screenW, (short) 8, 3, (short) 8,
					(short) 0, (short) 0, (short) -1, (short) -1, false, true, false);
			TextBuffer t = dialog.body;
			t.clear();
			t.append('\u00fb');

			t.markLast();
			t.append(game.getProperty("MIDlet-Name"));
			t.append('\u00fe');

			t.markLast();
			t.append(version);
			t.append('\u00fe');

			t.markLast();
			t.append(game.getProperty("MIDlet-Vendor"));
			t.append('\u00fd');

			t.markLast();
			t.notifyListener(1);
			t.notifyListener(2);
			dialog.layoutText();

			commandBuf.clear();
			commandBuf.notifyListener(89);
			game.setSoftKey(commandBuf, 1);
			return;
		case 8:

			dialog = uiManager.createDialog((short) 0, (short) screenW, (short) 8, 3, (short) 8,
					(short) 0, (short) 0, (short) -1, (short) -1, false, true, false);
			dialog.setTextId(45);
			commandBuf.clear();
			commandBuf.notifyListener(89);
			game.setSoftKey(commandBuf, 1);
			return;
		case 5:

			hide();
			return;
		case 11:

			game.audio.setVolume(100);
			game.world.setSoundEnabled(true);
			// Swapping the item's label to the opposite id makes the next press undo this one.
			setItem(selected, 12);
			return;
		case 12:

			game.world.setSoundEnabled(false);
			game.audio.setVolume(0);
			setItem(selected, 11);
			return;
		case 10:

			// With unsaved current progress, loading needs a confirmation (action 4); otherwise it
			// loads at once.
			if (hasSave) {
				dialogAction = 4;
				showDialog("You will lose your current level progress if you load your saved game.", "OK", "Cancel");
				return;
			}

			hide();
			game.saveManager.loadGame();
			return;
		case 16:

			dialogAction = 5;
			commandBuf.clear();
			commandBuf.notifyListener(89);
			game.setSoftKey(commandBuf, 1);
			showDialog("You will lose your current level progress if you return to the main menu.", "OK", "Cancel");
			return;
		case 22:

			buildLevelMenu();
			return;
		case 18:

			dialogAction = 5;
			commandBuf.clear();
			commandBuf.notifyListener(89);
			game.setSoftKey(commandBuf, 1);
			showDialog("Are You Sure? This Will Exit the Application.", "OK", "Cancel");
			// The value left here is 1, which is the action update sees when this dialog closes.
			dialogAction = 1;
			break;
		case 4:

			// Starts at once when neither kind of save exists or on the first new game; otherwise
			// confirms with action 3.
			if (!hasSave && !game.hasSavedGame() || freshStart) {
				hide();
				game.startLevel((short) -1);
				freshStart = false;
				return;
			}

			dialogAction = 3;
			commandBuf.clear();
			commandBuf.notifyListener(89);
			game.setSoftKey(commandBuf, 1);
			showDialog("Are you sure you want to start a new game?", "Yes", "No");
			return;
		case 9:

			dialogAction = 2;
			showDialog("Are you sure you want to exit?", null, null);
			return;
		}
	}

	/**
	 * Does nothing while the demo-exit dialog is pending. Sets both soft keys and the flags every
	 * time, but only builds a list and starts the 300-tick slide-in when the menu is fully hidden.
	 */
	public final void open(boolean continuable, boolean saveNew, boolean inGame) {
		if (dialogAction == 6)
			return;
		if (!initialized)
			initLayout();
		commandBuf.clear();

		if (inGame) {

			commandBuf.notifyListener(16);
		} else {

			commandBuf.notifyListener(92);
		}
		statusBuf.clear();
		statusBuf.notifyListener(90);
		game.setSoftKey(statusBuf, 0);
		game.setSoftKey(commandBuf, 1);
		game.refreshSoftKeys(true);

		canContinue = continuable;
		hasSave = saveNew;
		game.onMenuShown();
		if (state == 0) {

			if (inGame) {

				buildContinueMenu();
			} else {
				buildMainMenu();
			}
			state = 1;
			phaseTimer = 300;
		}
		delayTimer = -1;
	}

	public final void show() {
		open(canContinue, hasSave, false);
	}

	/**
	 * Starts the slide-out (state 3) and leaves soft key 0 set only if a widget, the progress
	 * screen or a popup still needs it. Afterwards canContinue is false and hasSave true.
	 */
	public final void hide() {
		commandBuf.clear();
		commandBuf.notifyListener(91);
		statusBuf.clear();
		if (uiManager.hasOpenWidget() || game.world.progress.isActive() || game.popup.isShowing()) {
			statusBuf.notifyListener(90);
		}
		game.setSoftKey(statusBuf, 0);
		game.setSoftKey(commandBuf, 1);
		game.refreshSoftKeys(true);
		state = 3;
		phaseTimer = 300;
		canContinue = false;
		hasSave = true;
	}

	public final boolean isActive() {
		if (state == 1 || state == 2)
			return true;
		return false;
	}

	/**
	 * Input passes when the menu is not active; while it is active, canContinue decides.
	 */
	public final boolean canInput() {
		if (!isActive())
			return true;
		return canContinue;
	}

	/**
	 * Creates a confirmation dialog; with both button texts null it has no buttons and the soft
	 * keys answer it. The second button is added first.
	 */
	private void showDialog(String message, String firstBtn, String secondBtn) {

		boolean single = false;
		int screenW = game.screenWidth - 0;
		if (firstBtn == null && secondBtn == null)
			single = true;
		dialog = uiManager.createDialog((short) 0, (short) screenW, (short) 8, 3, (short) 8,
				(short) 0, (short) 0, (short) -1, (short) -1, false, true, true);
		dialog.setMessage(message);
		if (secondBtn != null) {

			dialog.addButton(secondBtn);
		}
		if (firstBtn != null) {

			dialog.addButton(firstBtn);
		}
		dialog.layoutButtons();
		// A dialog without buttons is answered through the soft keys
		dialog.useSoftKeys = single;
		// Only the exit dialog changes soft key 1 here; other callers set it themselves.
		if (dialogAction == 2) {
			commandBuf.clear();
			commandBuf.notifyListener(89);
			game.setSoftKey(commandBuf, 1);
		}
	}

	/**
	 * Shows the demo-exit choice as action 6, which update refuses to dismiss and open refuses to
	 * interrupt; freshStart is set again for a later new game.
	 */
	public final void showDemoExit() {

		dialogAction = 6;
		showDialog("Thank you for playing this DEMO.  Click BUY for purchase information, this will exit the DEMO.", "Exit", game.getLabel("Buy"));
		game.setSoftKey((TextBuffer) null, 1);
		game.refreshSoftKeys(true);
		freshStart = true;
	}
}
