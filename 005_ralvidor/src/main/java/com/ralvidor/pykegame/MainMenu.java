/*
 * Drives an in-game menu system with several screens: logo-topped item lists, world and level
 * pickers, per-level result panels, option toggles and confirmation popups. The host game calls
 * show or reopen to open it, then feeds update, draw, keyPressed and keyReleased each frame.
 * transitionState runs the slide animation: 0 is hidden, 1 opening, 2 open and 3 closing, each
 * animated step lasting 300 time units. setScreen rebuilds the item list through buildMenu. A
 * selected item either changes a setting at once or opens a popup whose pendingAction is resolved
 * in update once the popup is answered or dismissed.
 */
package com.ralvidor.pykegame;

import com.ralvidor.app.GameEngine;
import com.ralvidor.sprite.Sprite;
import com.ralvidor.ui.GraphicsContext;
import com.ralvidor.ui.PngImage;

/**
 * Main menu with item list, dialogs and screen transitions.
 */
public final class MainMenu {
	private static final String PURCHASE_MORE_DIAMONDS_TEXT = "Kaufen";
	private static final String PURCHASE_ENTIRE_GAME_TEXT = "Spiel kaufen";
	/**
	 * Equals the open value of transitionState; draw compares against it while the rest of the
	 * class uses the literal 2.
	 */
	private static final byte TRANSITION_OPEN = 2;
	private PykeGame game;
	/**
	 * 0 hidden, 1 opening, 2 open, 3 closing; update advances 1 to 2 and 3 to 0 when
	 * transitionTimer runs out, and isActive treats 1 and 2 as visible.
	 */
	private int transitionState;
	/**
	 * Screens 0 and 8 draw the logo above a plain list, 1 picks a world, 2 and 4 pick a level, 3
	 * and 5 show results, 6 lists option toggles and 7 lists a fixed set of items.
	 */
	public int screenId;
	/**
	 * Screen the back key returns to on screens that have no fixed back target; setScreen sets it
	 * per screen.
	 */
	private int returnScreen;
	/**
	 * Holds returnScreen while screen 7 is shown, so that going back to screen 6 restores the
	 * return target screen 6 had before.
	 */
	private int settingsReturnScreen;
	/**
	 * Counts down from 300 during the opening and closing animations; draw turns the remaining
	 * time into logo offsets.
	 */
	private int transitionTimer;
	private int delayTimer;
	/**
	 * Reported through isBlocked; show stores it and exitToWorld clears it.
	 */
	private boolean inputBlocked;
	/**
	 * When true, picking a level or restart item first asks for confirmation, and screen 8 adds
	 * two extra items; exitToWorld sets it so later visits ask.
	 */
	public boolean confirmEnabled;
	/**
	 * Level captured by show when confirmation is enabled, restarted by pending action 9.
	 */
	private byte savedWorld;
	private UiManager dialogManager;
	public BitmapFont menuFont;
	private BitmapFont titleFont;
	public BitmapFont headerFont;
	private Dialog popup;
	/**
	 * Set in update from the popup each frame; confirmed means answered or dismissed, finished
	 * means a button was chosen.
	 */
	private boolean popupConfirmed;
	private boolean popupFinished;
	private boolean popupCanceled;
	/**
	 * Identifies which popup is open, so update knows what the chosen button means; 0 means none,
	 * and updateSoftKeys reads it to pick status texts.
	 */
	public int pendingAction;
	/**
	 * Reused slots for the current screen's items; only the first itemCount entries are valid, and
	 * there are 16 slots.
	 */
	private MenuItem[] items;
	private int itemCount;
	/**
	 * selectedIndex is an absolute item index, while scrollOffset is the index of the first
	 * visible row; clampScroll keeps the selection inside the visibleCount rows that start at
	 * scrollOffset.
	 */
	private short selectedIndex;
	private short scrollOffset;
	private short itemHeight;
	private short listHeight;
	private short visibleCount;
	/**
	 * Pixel y of the first visible item row, computed by buildMenu.
	 */
	private short listTop;
	private String versionText;
	private Sprite logo;
	private Sprite logoBottom;
	private Sprite scrollUpArrow;
	private Sprite scrollDownArrow;
	private Sprite leftPageArrow;
	private Sprite rightPageArrow;
	private Sprite cursorSprite;
	private short logoWidth;
	private short logoHeight;
	private short logoBottomWidth;
	private short logoBottomHeight;
	private int scrollUpX;
	private int scrollUpY;
	private int scrollDownX;
	private int scrollDownY;
	/**
	 * Resource id drawn as a header on non-logo screens; -1 means no header, and setScreen resets
	 * it to -1 before choosing one.
	 */
	private int titleTextId;
	/**
	 * One slot per path in worldImagePaths, filled lazily by draw, so an image first appears one
	 * frame after it is needed.
	 */
	private PngImage[] worldImages;
	private String[] worldImagePaths;
	private Sprite iconLeft;
	private Sprite iconRight;
	private Sprite tierIcon;
	public Sprite tierLabelHigh;
	public Sprite tierLabelMid;
	public Sprite tierLabelLow;
	private Sprite altTierLabelHigh;
	private Sprite altTierLabelMid;
	private Sprite altTierLabelLow;
	public int menuCursor;
	private PngImage endCloudsImage;
	private PngImage endRfdImage;
	private PngImage endStarsImage;
	private PngImage giantDiamondImage;
	private Sprite hintText;
	private byte messageY;
	private PngImage selectImage;

	/**
	 * Builds fonts, sprites and the dialog manager up front so that later frames only draw;
	 * screenId starts at 0 and transitionState at hidden, so nothing shows until show is called.
	 */
	public MainMenu(PykeGame game) {
		this.items = new MenuItem[16];
		this.pendingAction = 0;
		this.worldImagePaths = new String[] { "/ui_world_jungle.png", "/ui_world_lava.png", "/ui_world_nether.png" };
		this.game = game;
		this.transitionState = 0;
		this.screenId = 0;
		this.delayTimer = -1;
		this.menuCursor = 0;
		// Header baseline for non-logo screens, about a twenty-first of the panel height; a panelY
		// of 320 gives 320 / 21 + 1 = 16.
		this.messageY = (byte) (this.game.panelY / 21 + 1);
		this.dialogManager = new UiManager(game);
		this.menuFont = UiManager.getFont((short) 4);
		UiManager.getFont((short) 1);
		this.titleFont = UiManager.getFont((short) 2);
		this.headerFont = UiManager.getFont((short) 0);
		this.logo = new Sprite(game.mapData, 76);
		this.logoBottom = new Sprite(game.mapData, 75);
		this.logoWidth = this.logo.getWidth();
		this.logoHeight = this.logo.getHeight();
		this.logoBottomWidth = this.logoBottom.getWidth();
		this.logoBottomHeight = this.logoBottom.getHeight();
		this.scrollUpArrow = new Sprite(game.mapData, 13);
		this.scrollDownArrow = new Sprite(game.mapData, 10);
		this.leftPageArrow = new Sprite(game.mapData, 11);
		this.rightPageArrow = new Sprite(game.mapData, 12);
		this.scrollUpArrow.getWidth();
		this.scrollUpArrow.getHeight();
		this.scrollDownArrow.getWidth();
		this.scrollDownArrow.getHeight();

		this.cursorSprite = new Sprite(game.mapData, 53);
		this.cursorSprite.setFrame(1);
		this.scrollUpX = 0;
		this.scrollUpY = 0;
		this.scrollDownX = 0;
		this.scrollDownY = 0;
		this.iconLeft = new Sprite(game.mapData, 48);
		this.iconRight = new Sprite(game.mapData, 49);
		(this.tierIcon = new Sprite(game.mapData, 21)).setFrame(3);
		(this.tierLabelHigh = new Sprite(game.mapData, 21)).setFrame(2);
		(this.tierLabelMid = new Sprite(game.mapData, 21)).setFrame(1);
		(this.tierLabelLow = new Sprite(game.mapData, 21)).setFrame(0);
		(this.altTierLabelHigh = new Sprite(game.mapData, 20)).setFrame(2);
		(this.altTierLabelMid = new Sprite(game.mapData, 20)).setFrame(1);
		(this.altTierLabelLow = new Sprite(game.mapData, 20)).setFrame(0);
		(this.hintText = new Sprite(game.mapData, 54)).setFrame(0);
		// Empty until draw needs a world picture; see worldImages.
		this.worldImages = new PngImage[3];
		this.game.setHintPanel(this.menuFont, 65535);
		// Read once here and reused in the text of the popup opened by item 6.
		this.versionText = GameEngine.getInstance().getProperty("version");
		this.game.scriptBuffer.append(this.versionText);
	}

	/**
	 * Releases every sprite and the dialog manager and nulls the fields, so update, draw or key
	 * handling after this call would fail on the null fields; loaded PngImage fields are left as
	 * they are.
	 */
	public final void dispose() {
		this.cursorSprite.dispose();
		this.cursorSprite = null;
		this.scrollDownArrow.dispose();
		this.scrollDownArrow = null;
		this.scrollUpArrow.dispose();
		this.scrollUpArrow = null;
		this.rightPageArrow.dispose();
		this.rightPageArrow = null;
		this.leftPageArrow.dispose();
		this.leftPageArrow = null;
		this.logoBottom.dispose();
		this.logoBottom = null;
		this.logo.dispose();
		this.logo = null;
		this.iconLeft.dispose();
		this.iconLeft = null;
		this.iconRight.dispose();
		this.iconRight = null;
		this.tierIcon.dispose();
		this.tierIcon = null;
		this.tierLabelHigh.dispose();
		this.tierLabelHigh = null;
		this.tierLabelMid.dispose();
		this.tierLabelMid = null;
		this.tierLabelLow.dispose();
		this.tierLabelLow = null;
		this.altTierLabelHigh.dispose();
		this.altTierLabelHigh = null;
		this.altTierLabelMid.dispose();
		this.altTierLabelMid = null;
		this.altTierLabelLow.dispose();
		this.altTierLabelLow = null;
		this.hintText.dispose();
		this.hintText = null;
		this.dialogManager.dispose();
		this.dialogManager = null;
	}

	/**
	 * When open, animates the sprites and the dialog layer and settles any popup result; in the
	 * other states it only runs the transition timer.
	 */
	public final void update(final int deltaTime) {
		if (this.transitionState == 2) {
			this.dialogManager.update(deltaTime);
			this.scrollUpArrow.update(deltaTime);
			this.scrollDownArrow.update(deltaTime);
			this.leftPageArrow.update(deltaTime);
			this.rightPageArrow.update(deltaTime);
			this.cursorSprite.update(deltaTime);
			this.hintText.update(deltaTime);
			// A popup counts as done when it has been answered or dismissed; a dismissal closes it
			// without running its action, because every branch below checks popupFinished first.
			if (this.popup != null) {
				this.popupFinished = this.popup.isAnswered();
				final Dialog popup = this.popup;
				this.popupCanceled = popup.dismissed;
				if (this.popupFinished || this.popupCanceled) {
					this.popupConfirmed = true;
					// Runs before the switch so the dialog layer stops drawing the popup before
					// any action switches screens or exits.
					UiManager.closeDialog(this.popup);
				} else {
					this.popupConfirmed = false;
				}
				if (this.popupConfirmed) {
					this.popup.close();
					// Each case maps one pendingAction to the effect of its chosen button; most
					// act only on button 1, and actions with no case here, such as 15 and 16,
					// simply close.
					switch (this.pendingAction) {

					// Exit confirmation: button 1 exits, button 2 stores the store URL in
					// GameEngine.purchaseUrl, stops the music and then exits.
					case 2: {
						if (this.popupFinished) {
							final Dialog dialog = this.popup;
							final short result = (short) dialog.selectedButton;
							switch (result) {
							case 1:
								this.game.exitGame();
								break;
							case 2:
								GameEngine.purchaseUrl = GameEngine.getInstance().getStoreUrl();
								this.game.musicPlayer.stop();
								this.game.exitGame();
								break;
							}
						}
						break;
					}

					// Button 1 unlocks everything on the records object and saves it at once.
					case 5: {
						if (this.popupFinished) {
							final Dialog dialog = this.popup;
							final short result = (short) dialog.selectedButton;
							switch (result) {
							case 1:
								this.game.screenRenderer.unlockAll();
								this.game.screenRenderer.save();
								break;
							}
						}
						break;
					}

					// Leaves the menu and resets the world before activating the overlay.
					case 3: {
						if (this.popupFinished) {
							final Dialog dialog = this.popup;
							final short result = (short) dialog.selectedButton;
							switch (result) {
							case 1:
								this.exitToWorld();
								this.game.resetWorld();
								this.game.overlay.activate();
								break;
							}
						}
						break;
					}

					// Leaves the menu and restarts the overlay's current run without resetting the
					// world.
					case 4: {
						if (this.popupFinished) {
							final Dialog dialog = this.popup;
							final short result = (short) dialog.selectedButton;
							switch (result) {
							case 1:
								this.exitToWorld();
								this.game.overlay.restart();
								this.game.overlay.activate();
								break;
							}
						}
						break;
					}

					// Starts the level saved by show when the menu was opened with confirmation
					// enabled.
					case 9: {
						if (this.popupFinished) {
							final Dialog dialog = this.popup;
							final short result = (short) dialog.selectedButton;
							switch (result) {
							case 1:
								this.exitToWorld();
								this.game.resetWorld();
								this.game.overlay.startLevel((short) this.savedWorld, -2, -1);
								this.game.overlay.activate();
								break;
							}
						}
						break;
					}

					// Confirmed switch to the world picker, reached from item 21 when
					// confirmEnabled is set.
					case 13: {
						if (this.popupFinished) {
							final Dialog dialog = this.popup;
							final short result = (short) dialog.selectedButton;
							switch (result) {
							case 1:
								this.setScreen(1);
								break;
							}
						}
						break;
					}

					// Confirmed switch to screen 4, reached from item 22 when confirmEnabled is
					// set.
					case 14: {
						if (this.popupFinished) {
							final Dialog dialog = this.popup;
							final short result = (short) dialog.selectedButton;
							switch (result) {
							case 1:
								this.setScreen(4);
								break;
							}
						}
						break;
					}

					case 17: {
						if (this.popupFinished) {
							final Dialog dialog = this.popup;
							final short result = (short) dialog.selectedButton;
							switch (result) {
							case 1:
								GameEngine.purchaseUrl = GameEngine.getInstance().getStoreUrl();
								this.game.musicPlayer.stop();
								this.game.exitGame();
								break;
							}
						}
						break;
					}

					// Button 1 turns off confirmation and goes back to screen 0, so the next main
					// list is built without the confirmation-only items.
					case 19: {
						if (this.popupFinished) {
							final Dialog dialog = this.popup;
							final short result = (short) dialog.selectedButton;
							switch (result) {
							case 1:
								this.confirmEnabled = false;
								this.setScreen(0);
								break;
							}
						}
						break;
					}

					// Here both buttons leave the game; button 1 also records the store URL first.
					case 18: {
						if (this.popupFinished) {
							final Dialog dialog = this.popup;
							final short result = (short) dialog.selectedButton;
							switch (result) {
							case 0:
								this.game.exitGame();
								break;
							case 1:
								GameEngine.purchaseUrl = GameEngine.getInstance().getStoreUrl();
								this.game.musicPlayer.stop();
								this.game.exitGame();
								break;
							}
						}
						break;
					}

					case 20: {
						if (this.popupFinished) {
							final Dialog dialog = this.popup;
							final short result = (short) dialog.selectedButton;
							switch (result) {
							case 1: {
								GameEngine.purchaseUrl = GameEngine.getInstance().getStoreUrl();
								this.game.musicPlayer.stop();
								this.game.exitGame();
								break;
							}
							}
						}
						break;
					}
					}
					// Cleared before updateSoftKeys so the status texts return to those used with
					// no popup.
					this.pendingAction = 0;
					this.updateSoftKeys();
					this.popup = null;
				}
			}
			// A delayTimer of -1 means no pending auto-exit; otherwise it counts down and leaves
			// the menu when it runs out.
			if (this.delayTimer != -1) {
				if (this.delayTimer < deltaTime) {
					this.delayTimer = 0;
					this.exitToWorld();
				} else {
					this.delayTimer -= deltaTime;
				}
			}
		} else if (this.transitionTimer < deltaTime) {
			this.transitionTimer = 0;
			if (this.transitionState == 1) {
				this.game.setShowOverlay(true);
				this.transitionState = 2;
			} else if (this.transitionState == 3) {
				this.game.setShowOverlay(true);
				this.transitionState = 0;
			}
		} else {
			this.transitionTimer -= deltaTime;
		}
	}

	/**
	 * Draws nothing unless the menu is opening, open or closing; the screen content, item list and
	 * dialogs appear only when fully open, while the logo slides during the transitions.
	 */
	public final void draw(final GraphicsContext gc) {
		final int clipX = gc.graphics.getClipX();
		final int clipY = gc.graphics.getClipY();
		final int clipWidth = gc.graphics.getClipWidth();
		final int clipHeight = gc.graphics.getClipHeight();
		boolean visible = false;
		int logoY = 0;
		int logoBottomY = 0;
		final int screenWidth = this.game.areaWidth;
		final int screenHeight = this.game.panelY;
		final TextBuffer scriptBuffer = this.game.scriptBuffer;
		// While opening, the top logo slides down from fully above the screen and the bottom logo
		// slides up from below; closing runs the same path backwards as transitionTimer falls.
		if (this.transitionState == 2) {
			visible = true;
			logoY = 0;
			logoBottomY = screenHeight - this.logoBottomHeight;
		} else if (this.transitionState == 1) {
			visible = true;
			// With logoHeight 60 and transitionTimer 150, logoY = 60 * 150 / 300 - 60 = -30, so
			// half the logo is visible.
			logoY = this.logoHeight * (300 - this.transitionTimer) / 300 - this.logoHeight;
			logoBottomY = screenHeight - this.logoBottomHeight * (300 - this.transitionTimer) / 300;
		} else if (this.transitionState == 3) {
			visible = true;
			logoY = this.logoHeight * this.transitionTimer / 300 - this.logoHeight;
			logoBottomY = screenHeight - this.logoBottomHeight * this.transitionTimer / 300;
		}

		if (visible) {
			// Only the logo screens draw the logos; the other screens use logoHeight and
			// logoBottomHeight solely for the animation and list layout set by buildMenu.
			if (this.screenId == 0 || this.screenId == 8) {
				this.logo.draw(gc, screenWidth - this.logoWidth >> 1, logoY);
				this.logoBottom.draw(gc, screenWidth - this.logoBottomWidth >> 1, logoBottomY);
			}
			if (this.transitionState == TRANSITION_OPEN) {
				if (this.screenId != 0 && this.screenId != 8) {
					gc.setColor(0xFFFF);
					gc.fillRect(0, 0, this.game.areaWidth, this.game.panelY);
					// nine-slice frame around the whole screen
					final int frameWidth = this.game.areaWidth;
					final int frameHeight = this.game.panelY;
					final FrameSkin skin = UiManager.frameSkins[1];
					final PngImage frame = UiManager.frameImages[1];
					// The four corners are drawn at their source size, inset 2 pixels from the top
					// and bottom edges.
					Dialog.drawStretched(gc, frame, skin.topLeftX, skin.topLeftY, skin.topLeftWidth,
							skin.topLeftHeight, 0, 2, skin.topLeftWidth, skin.topLeftHeight);
					Dialog.drawStretched(gc, frame, skin.topRightX, skin.topRightY, skin.topRightWidth,
							skin.topRightHeight, frameWidth - skin.topRightWidth, 2, skin.topRightWidth,
							skin.topRightHeight);
					Dialog.drawStretched(gc, frame, skin.bottomLeftX, skin.bottomLeftY, skin.bottomLeftWidth,
							skin.bottomLeftHeight, 0, frameHeight - skin.bottomLeftHeight - 2, skin.bottomLeftWidth,
							skin.bottomLeftHeight);
					Dialog.drawStretched(gc, frame, skin.bottomRightX, skin.bottomRightY, skin.bottomRightWidth,
							skin.bottomRightHeight, frameWidth - skin.bottomRightWidth,
							frameHeight - skin.bottomRightHeight - 2, skin.bottomRightWidth, skin.bottomRightHeight);
					// The edges are stretched between the corners, and the center fills the area
					// left inside the edge strips.
					Dialog.drawStretched(gc, frame, skin.topX, skin.topY, skin.topWidth, skin.topHeight,
							skin.topLeftWidth, 2, frameWidth - skin.topLeftWidth - skin.topRightWidth, skin.topHeight);
					Dialog.drawStretched(gc, frame, skin.bottomX, skin.bottomY, skin.bottomWidth, skin.bottomHeight,
							skin.bottomLeftWidth, frameHeight - skin.bottomHeight - 2,
							frameWidth - skin.bottomLeftWidth - skin.bottomRightWidth, skin.bottomHeight);
					Dialog.drawStretched(gc, frame, skin.leftX, skin.leftY, skin.leftWidth, skin.leftHeight, 0,
							skin.topLeftHeight, skin.leftWidth,
							frameHeight - skin.topLeftHeight - skin.bottomLeftHeight);
					Dialog.drawStretched(gc, frame, skin.rightX, skin.rightY, skin.rightWidth, skin.rightHeight,
							frameWidth - skin.rightWidth, skin.topLeftHeight, skin.rightWidth,
							frameHeight - skin.topRightHeight - skin.bottomRightHeight);
					Dialog.drawStretched(gc, frame, skin.centerX, skin.centerY, skin.centerWidth, skin.centerHeight,
							skin.leftWidth, skin.topHeight, frameWidth - skin.leftWidth - skin.rightWidth,
							frameHeight - skin.topHeight - skin.bottomHeight);
					// The title is laid out in the shared scriptBuffer and centered horizontally
					// at messageY.
					if (this.titleTextId >= 0) {
						final int titleId = this.titleTextId;
						this.game.scriptBuffer.clear();
						this.game.scriptBuffer.appendResource(titleId);
						final int titleWidth = this.headerFont.stringWidth(this.game.scriptBuffer);
						final int titleX = (this.game.areaWidth - titleWidth) / 2;
						this.headerFont.drawString(gc, this.game.scriptBuffer, titleX, this.messageY);
					}
				}
				// World picker: totals across all levels, then the picture of the current world
				// with page arrows.
				if (this.screenId == 1) {
					final int boxWidth = this.game.areaWidth * 80 / 100;
					final int boxHeight = this.menuFont.metrics.height + 4;
					final int boxX = (this.game.areaWidth - boxWidth) / 2;
					final int boxY = this.game.panelY * 30 / 100 - boxHeight / 2;
					scriptBuffer.clear();
					scriptBuffer.appendResource(51);
					this.menuFont.drawString(gc, scriptBuffer, boxX, boxY - this.menuFont.metrics.height);

					// totals over all levels outside world 5
					final LevelRecords records = this.game.screenRenderer;
					int totalTime = 0;
					// Skips unused slots with negative ids and every level whose world index, (id
					// - 1) / 21, is 5; id 22 gives 21 / 21 = 1, so it counts.
					for (int index = 0; index < records.levelIds.length; index++) {
						if (records.levelIds[index] >= 0 && (records.levelIds[index] - 1) / 21 != 5) {
							totalTime += records.bestTimes[index];
						}
					}
					int totalScore = 0;
					for (int index = 0; index < records.levelIds.length; index++) {
						if (records.levelIds[index] >= 0 && (records.levelIds[index] - 1) / 21 != 5) {
							totalScore += records.bestScores[index];
						}
					}
					this.drawScoreRow(gc, boxX, boxY, boxWidth, boxHeight, totalTime, totalScore);
					// The world index of the current level selects the picture; worldImages is
					// zero-based, hence world - 1.
					final int world = (this.game.world.currentLevel - 1) / 21;
					// When the image is missing it is loaded instead of drawn, so it appears on
					// the following frame.
					if (this.worldImages[world - 1] != null) {
						final int imageX = this.game.areaWidth / 2 - this.worldImages[world - 1].getWidth() / 2;
						final int imageY = this.game.panelY * 75 / 100 - this.worldImages[world - 1].getHeight() / 2;
						this.worldImages[world - 1].draw(gc, imageX, imageY);
						// The left arrow shows above world 1 and the right arrow below
						// getWorldCount, matching the bounds keyPressed enforces.
						if (world > 1) {
							this.leftPageArrow.draw(gc, this.game.areaWidth * 25 / 100, this.game.panelY * 75 / 100);
						}
						if (world < this.game.world.getWorldCount()) {
							this.rightPageArrow.draw(gc, this.game.areaWidth * 75 / 100, this.game.panelY * 75 / 100);
						}
					} else {
						this.worldImages[world - 1] = PngImage.load(this.worldImagePaths[world - 1]);
					}
				} else if (this.screenId != 2 && this.screenId != 4) {
					if (this.screenId == 3 || this.screenId == 5) {
						int headerTextId = 39;
						// The header depends on the world index of the last level: 1, 2 and 3
						// select their own text followed by the level number, and any other world
						// uses text 39 without a number.
						final int lastWorld = (this.game.screenRenderer.lastLevel - 1) / 21;
						if (lastWorld == 1) {
							headerTextId = 43;
						} else if (lastWorld == 2) {
							headerTextId = 44;
						} else if (lastWorld == 3) {
							headerTextId = 45;
						}
						scriptBuffer.clear();
						scriptBuffer.appendResource(headerTextId);
						if (headerTextId != 39) {
							scriptBuffer.append(' ');
							scriptBuffer.appendNumber(WorldState.getLevelNumber(this.game.screenRenderer.lastLevel));
						}
						final int headerWidth = this.headerFont.stringWidth(this.game.scriptBuffer);
						final int headerX = (this.game.areaWidth - headerWidth) / 2;
						this.headerFont.drawString(gc, this.game.scriptBuffer, headerX, 16);
						scriptBuffer.clear();
						// Screen 3 shows banner text 21 and screen 5 banner text 22, under the
						// header and on a filled strip.
						if (this.screenId == 3) {
							scriptBuffer.appendResource(21);
						} else {
							scriptBuffer.appendResource(22);
						}
						final int bannerWidth = this.menuFont.stringWidth(scriptBuffer);
						final int bannerY = 16 + this.headerFont.metrics.height + this.headerFont.metrics.spacing;
						gc.setColor(16765440);
						gc.fillRect(0, bannerY, this.game.areaWidth,
								this.menuFont.metrics.height + this.headerFont.metrics.spacing);
						this.menuFont.drawString(gc, scriptBuffer, (this.game.areaWidth - bannerWidth) / 2, bannerY);
						if (this.screenId == 3) {
							// After level number 16 on screen 3, either the next world is
							// announced or, when no world follows, the ending scene is drawn.
							if (WorldState.getLevelNumber(this.game.screenRenderer.lastLevel) == 16) {
								// Used directly as a zero-based index, this addresses the picture
								// of the world after the one just finished.
								final int nextWorld = (this.game.screenRenderer.lastLevel - 1) / 21;
								if (nextWorld < this.game.world.getWorldCount()) {
									scriptBuffer.clear();
									scriptBuffer.appendResource(40);
									final int textWidth = this.menuFont.stringWidth(scriptBuffer);
									final int lineHeight = this.menuFont.metrics.height;
									final int textX = (this.game.areaWidth - textWidth) / 2;
									final int textY = bannerY + lineHeight;
									this.menuFont.drawString(gc, scriptBuffer, textX, textY);
									if (this.worldImages[nextWorld] != null) {
										final int imageX = this.game.areaWidth / 2
												- this.worldImages[nextWorld].getWidth() / 2;
										this.worldImages[nextWorld].draw(gc, imageX, textY + lineHeight);
									} else {
										this.worldImages[nextWorld] = PngImage.load(this.worldImagePaths[nextWorld]);
									}
									scriptBuffer.clear();
									scriptBuffer.appendResource(41);
									final int bottomTextY = textY + this.menuFont.metrics.height
											+ this.worldImages[nextWorld].getHeight();
									this.menuFont.drawString(gc, scriptBuffer, textX, bottomTextY);
								} else if (this.endStarsImage == null) {
									this.endStarsImage = PngImage.load("/endstars.png");
								} else if (this.endCloudsImage == null) {
									this.endCloudsImage = PngImage.load("/endclds.png");
								} else if (this.endRfdImage == null) {
									this.endRfdImage = PngImage.load("/endrfd.png");
								} else {
									// Star tiles cover the panel, clouds tile along the bottom and
									// the centered image sits on top, under a text strip near the
									// top.
									for (int tileY = 0; tileY < this.game.panelY; tileY += this.endStarsImage.getHeight()) {
										for (int tileX = 0; tileX < this.game.areaWidth; tileX += this.endStarsImage.getWidth()) {
											this.endStarsImage.draw(gc, tileX, tileY);
										}
									}
									gc.setColor(16776960);
									gc.fillRect(0, 10, this.game.areaWidth,
											this.menuFont.metrics.height + this.headerFont.metrics.spacing);
									scriptBuffer.clear();
									scriptBuffer.appendResource(50);
									final int textWidth = this.menuFont.stringWidth(scriptBuffer);
									final int textX = (this.game.areaWidth - textWidth) / 2;
									this.menuFont.drawString(gc, scriptBuffer, textX, 11);
									final int cloudsY = this.game.panelY - this.endCloudsImage.getHeight();
									for (int tileX = 0; tileX < this.game.areaWidth; tileX += this.endCloudsImage.getWidth()) {
										this.endCloudsImage.draw(gc, tileX, cloudsY);
									}
									final int imageX = (this.game.areaWidth - this.endRfdImage.getWidth()) / 2;
									final int imageY = (this.game.panelY - this.endRfdImage.getHeight()) / 2;
									this.endRfdImage.draw(gc, imageX, imageY);
								}
							} else {
								// Two score rows: the last run at 15/32 of the panel height and
								// the stored best at 21/32, each with a caption above it.
								final int boxWidth = this.game.areaWidth * 80 / 100;
								final int boxHeight = this.menuFont.metrics.height + 4;
								final int boxX = (this.game.areaWidth - boxWidth) / 2;
								final int lastBoxY = this.game.panelY * 15 / 32 - boxHeight;
								scriptBuffer.clear();
								scriptBuffer.appendResource(46);
								this.menuFont.drawString(gc, scriptBuffer, boxX,
										lastBoxY - (this.menuFont.metrics.height + this.headerFont.metrics.spacing));
								this.drawScoreRow(gc, boxX, lastBoxY, boxWidth, boxHeight,
										this.game.screenRenderer.lastTime, this.game.screenRenderer.lastScore);
								final int bestBoxY = this.game.panelY * 21 / 32 - boxHeight;
								scriptBuffer.clear();
								scriptBuffer.appendResource(47);
								this.menuFont.drawString(gc, scriptBuffer, boxX,
										bestBoxY - (this.menuFont.metrics.height + this.headerFont.metrics.spacing));
								this.drawScoreRow(gc, boxX, bestBoxY, boxWidth, boxHeight,
										this.game.screenRenderer.getBestTime(this.game.screenRenderer.lastLevel),
										this.game.screenRenderer.getBestScore(this.game.screenRenderer.lastLevel));
							}
						} else {
							// Screen 5 shows the medal time panel for the last level, using the
							// last run's time.
							final int boxWidth = this.game.areaWidth * 80 / 100;
							// Compact mode puts two time rows side by side when less than five
							// menu lines of height remain below the banner and titles.
							final boolean compact = this.game.panelY
									- (bannerY + this.titleFont.metrics.height + this.menuFont.metrics.height)
									< (this.menuFont.metrics.height + this.menuFont.metrics.spacing) * 5;
							int boxHeight = (this.menuFont.metrics.height + this.menuFont.metrics.spacing)
									* (compact ? 2 : 4) + this.menuFont.metrics.spacing;
							// The box must also fit the tier sprites, each 2 pixels taller than
							// its height, so the taller of the two heights wins.
							final int spriteHeight = (this.tierLabelHigh.getHeight() + 2) * (compact ? 2 : 4) + 2;
							if (spriteHeight > boxHeight) {
								boxHeight = spriteHeight;
							}
							final int boxX = this.game.areaWidth - boxWidth >> 1;
							final int boxY = this.game.panelY * 19 / 32 - boxHeight / 2;
							scriptBuffer.clear();
							scriptBuffer.appendResource(52);
							this.menuFont.drawString(gc, scriptBuffer, boxX, boxY - this.menuFont.metrics.height);
							final int lastTime = this.game.screenRenderer.lastTime;
							this.drawStatsPanel(gc, boxX, boxY, boxWidth, boxHeight,
									this.game.screenRenderer.getGoldTime(this.game.screenRenderer.lastLevel),
									this.game.screenRenderer.getSilverTime(this.game.screenRenderer.lastLevel),
									this.game.screenRenderer.getBronzeTime(this.game.screenRenderer.lastLevel),
									lastTime, compact);
						}
					}
				} else {
					// Level pickers: screen 2 shows the best score row, screen 4 the medal panel,
					// both over a number or picture for the level.
					scriptBuffer.clear();
					if (this.screenId == 2) {
						scriptBuffer.appendResource(21);
					} else {
						scriptBuffer.appendResource(22);
					}
					final int bannerWidth = this.menuFont.stringWidth(scriptBuffer);
					// The banner is centered on 20% of the panel height.
					final int bannerY = this.game.panelY * 20 / 100 - this.menuFont.metrics.height / 2;
					gc.setColor(16765440);
					gc.fillRect(0, bannerY - 1, this.game.areaWidth, this.menuFont.metrics.height + 2);
					this.menuFont.drawString(gc, scriptBuffer, (this.game.areaWidth - bannerWidth) / 2, bannerY);
					if (this.screenId == 2) {
						final int boxWidth = this.game.areaWidth * 80 / 100;
						final int boxHeight = this.menuFont.metrics.height + 4;
						final int boxX = (this.game.areaWidth - boxWidth) / 2;
						final int boxY = this.game.panelY * 40 / 100 - boxHeight / 2;
						scriptBuffer.clear();
						scriptBuffer.appendResource(52);
						this.menuFont.drawString(gc, scriptBuffer, boxX, boxY - this.menuFont.metrics.height);

						final int total = this.game.screenRenderer.getBestTime(this.game.world.currentLevel);
						final int score = this.game.screenRenderer.getBestScore(this.game.world.currentLevel);
						this.drawScoreRow(gc, boxX, boxY, boxWidth, boxHeight, total, score);
					} else {
						final int boxWidth = this.game.areaWidth * 80 / 100;
						// Same compact test as for screen 5, with extra room reserved for the
						// title lines.
						final boolean compact = this.game.panelY - (bannerY + this.titleFont.metrics.height
								+ (this.game.panelY * 20 / 100 + this.titleFont.metrics.height / 2)
								+ this.menuFont.metrics.height)
								< (this.menuFont.metrics.height + this.menuFont.metrics.spacing) * 5;
						int boxHeight = (this.menuFont.metrics.height + this.menuFont.metrics.spacing)
								* (compact ? 2 : 4) + this.menuFont.metrics.spacing;
						final int spriteHeight = (this.tierLabelHigh.getHeight() + 2) * (compact ? 2 : 4) + 2;
						if (spriteHeight > boxHeight) {
							boxHeight = spriteHeight;
						}
						final int boxX = this.game.areaWidth - boxWidth >> 1;
						final int boxY = this.game.panelY - boxHeight >> 1;
						scriptBuffer.clear();
						scriptBuffer.appendResource(52);
						this.menuFont.drawString(gc, scriptBuffer, boxX, boxY - this.menuFont.metrics.height);
						final int bestTime = this.game.screenRenderer.getBestTime(this.game.world.currentLevel);
						this.drawStatsPanel(gc, boxX, boxY, boxWidth, boxHeight,
								this.game.screenRenderer.getGoldTime(this.game.world.currentLevel),
								this.game.screenRenderer.getSilverTime(this.game.world.currentLevel),
								this.game.screenRenderer.getBronzeTime(this.game.world.currentLevel), bestTime, compact);
					}
					final int levelNumber = WorldState.getLevelNumber(this.game.world.currentLevel);
					// Level 16 on screen 2 shows a picture instead of the number, loaded on the
					// first frame and drawn from the next one.
					if (this.screenId == 2 && levelNumber == 16) {
						if (this.giantDiamondImage == null) {
							this.giantDiamondImage = PngImage.load("/giganticdiamond.png");
						} else {
							final int imageX = (this.game.areaWidth - this.giantDiamondImage.getWidth()) / 2;
							final int imageY = this.game.panelY * 80 / 100 - this.giantDiamondImage.getHeight() / 2;
							this.giantDiamondImage.draw(gc, imageX, imageY);
						}
					} else {
						scriptBuffer.clear();
						scriptBuffer.appendNumber(levelNumber);
						final int numberWidth = this.titleFont.stringWidth(scriptBuffer);
						this.titleFont.drawString(gc, scriptBuffer, (this.game.areaWidth - numberWidth) / 2,
								this.game.panelY * 80 / 100 - this.titleFont.metrics.height / 2);
					}
					// The left arrow appears above level 1; the right arrow is hidden in trial
					// mode and at getMaxLevel, matching the limits of nextLevel in keyPressed.
					if (levelNumber > 1) {
						this.leftPageArrow.draw(gc, (this.game.areaWidth << 1) / 8, this.game.panelY * 80 / 100);
					}
					if (!GameEngine.getInstance().isTrial() && levelNumber < this.game.world.getMaxLevel()) {
						this.rightPageArrow.draw(gc, this.game.areaWidth * 6 / 8, this.game.panelY * 80 / 100);
					}
				}
				// Highlights the selected row, draws the visible rows centered, and adds scroll
				// arrows when the list is longer than the window.
				if (this.itemCount > 0) {
					// The row center is measured from listTop by the selection's position inside
					// the window; with listTop 115, itemHeight 20, selectedIndex 3 and
					// scrollOffset 1, it is 115 + 2 * 20 + 10 = 165.
					final int selectCenterY = this.listTop + (this.selectedIndex - this.scrollOffset) * this.itemHeight
							+ this.itemHeight / 2;
					int selectWidth = this.items[this.selectedIndex].width + 8;
					// The highlight is at least 80% of the screen width; on a 240-pixel screen,
					// any item narrower than 184 gets a 192-pixel bar.
					if (selectWidth < screenWidth * 80 / 100) {
						selectWidth = screenWidth * 80 / 100;
					}
					final int selectX = (screenWidth - selectWidth) / 2;
					final int selectY = selectCenterY - 2;
					// The highlight image loads on first use and is drawn from the next frame.
					if (this.selectImage == null) {
						this.selectImage = PngImage.load("/menuselect.png");
					} else {
						final int top = selectY - this.selectImage.getHeight() / 2;
						final int imageWidth = this.selectImage.getWidth();
						final int imageHeight = this.selectImage.getHeight();
						// Three-slice drawing: the left and right thirds keep their width and the
						// middle third is stretched to fill selectWidth.
						Dialog.drawStretched(gc, this.selectImage, 0, 0, imageWidth / 3, imageHeight, selectX, top,
								imageWidth / 3, imageHeight);
						Dialog.drawStretched(gc, this.selectImage, imageWidth / 3, 0, imageWidth / 3, imageHeight,
								selectX + imageWidth / 3, top, selectWidth - (imageWidth << 1) / 3, imageHeight);
						Dialog.drawStretched(gc, this.selectImage, (imageWidth << 1) / 3, 0, imageWidth / 3, imageHeight,
								selectX + selectWidth - imageWidth / 3, top, imageWidth / 3, imageHeight);
					}
					int itemY = this.listTop;
					// Stops at the end of the window or at itemCount, whichever comes first.
					for (int index = this.scrollOffset; index < this.scrollOffset + this.visibleCount
							&& index < this.itemCount; index++) {
						final MenuItem menuItem = this.items[index];
						this.menuFont.drawString(gc, menuItem.text, screenWidth - menuItem.width >> 1, itemY);
						itemY += this.itemHeight;
					}
					// The up arrow shows when rows are hidden above, and the down arrow when
					// scrollOffset has not reached itemCount - visibleCount.
					if (this.visibleCount < this.itemCount) {
						final short listStart = this.listTop;
						final int listEnd = this.listTop + this.itemHeight * this.visibleCount;
						if (this.scrollOffset > 0) {
							this.scrollUpX = screenWidth >> 1;
							this.scrollUpY = listStart;
							this.scrollUpArrow.draw(gc, this.scrollUpX, this.scrollUpY);
						}
						if (this.scrollOffset < this.itemCount - this.visibleCount) {
							this.scrollDownX = screenWidth >> 1;
							this.scrollDownY = listEnd;
							this.scrollDownArrow.draw(gc, this.scrollDownX, this.scrollDownY);
						}
					}
				}
				this.dialogManager.draw(gc);
			}
		}
		// Restores the clip read at entry, so clip changes made while drawing do not carry over
		// into later drawing.
		gc.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Draws a time in milliseconds as m:ss.t; alignment 1 is right, 2 is centered, otherwise left.
	 */
	private int drawTimeText(final GraphicsContext gc, final BitmapFont font, int value, int xRight, int yMid,
			final int alignment) {
		// Builds the text in the shared scriptBuffer, which overwrites whatever it held; 83450
		// gives 1 minute, 23 seconds and 4 tenths, shown as 1:23.4.
		final TextBuffer scriptBuffer = this.game.scriptBuffer;
		final int minutes = value / 1000 / 60;
		final int seconds = value / 1000 % 60;
		final int tenths = value / 100 % 10;
		scriptBuffer.clear();
		scriptBuffer.appendNumber(minutes);
		scriptBuffer.append(':');
		// Pads seconds to two digits, so 65000 prints as 1:05.0.
		if (seconds < 10) {
			scriptBuffer.append('0');
		}
		scriptBuffer.appendNumber(seconds);
		scriptBuffer.append('.');
		scriptBuffer.appendNumber(tenths);
		final int width = font.stringWidth(scriptBuffer);
		if (alignment == 1) {
			font.drawString(gc, scriptBuffer, xRight - width, yMid);
		} else if (alignment == 2) {
			font.drawString(gc, scriptBuffer, xRight - width / 2, yMid);
		} else {
			font.drawString(gc, scriptBuffer, xRight, yMid);
		}
		// Returns the drawn width so callers can place an icon just left of the centered text.
		return width;
	}

	/**
	 * Draws the player's time and three medal thresholds, each next to an icon; a threshold the
	 * time beats switches its label, and all lower labels, to the alternate sprite set.
	 */
	private void drawStatsPanel(final GraphicsContext gc, final int x, final int y, final int width, final int height,
			int goldTime, final int silverTime, final int bronzeTime, final int time, final boolean compact) {
		final TextBuffer scriptBuffer = this.game.scriptBuffer;
		gc.setColor(16777215);
		gc.fillRect(x, y, width, height);
		gc.setColor(255);
		gc.drawFrame(x, y, width, height);
		scriptBuffer.clear();
		// Texts are centered at textX; compact mode uses quarter-width columns, otherwise one
		// center column.
		int textX = compact ? x + (width >> 2) + (this.tierIcon.getWidth() >> 1) : x + width / 2;
		int rowY = y + 1;
		// Each row is the taller of the font and the tier sprite, plus 2 pixels.
		int rowHeight = this.menuFont.metrics.height;
		if (this.tierLabelHigh.getHeight() > rowHeight) {
			rowHeight = this.tierLabelHigh.getHeight();
		}
		rowHeight += 2;
		Sprite tierLabelHigh = this.tierLabelHigh;
		Sprite tierLabelMid = this.tierLabelMid;
		Sprite tierLabelLow = this.tierLabelLow;
		// With no recorded time (0 or less), every label keeps the default sprite; a time under
		// goldTime replaces the shown gold value with that time.
		if (time > 0) {
			if (time < goldTime) {
				goldTime = time;
				tierLabelHigh = this.altTierLabelHigh;
				tierLabelMid = this.altTierLabelMid;
				tierLabelLow = this.altTierLabelLow;
			} else if (time < silverTime) {
				tierLabelMid = this.altTierLabelMid;
				tierLabelLow = this.altTierLabelLow;
			} else if (time < bronzeTime) {
				tierLabelLow = this.altTierLabelLow;
			}
			// A stored best time below the gold threshold also replaces the gold value and marks
			// every tier, but only when the current time is worse than that best.
			final int bestTime = this.game.screenRenderer.getBestTime(this.game.world.currentLevel);
			if (time > bestTime && bestTime < goldTime) {
				goldTime = bestTime;
				tierLabelHigh = this.altTierLabelHigh;
				tierLabelMid = this.altTierLabelMid;
				tierLabelLow = this.altTierLabelLow;
			}
		}
		// The icon ends 4 pixels left of the centered text: textX minus half the text width, minus
		// the icon width and gap.
		final int iconX = textX - this.drawTimeText(gc, this.menuFont, time, textX, rowY + 2, 2) / 2
				- this.tierIcon.getWidth() - 4;
		this.tierIcon.draw(gc, iconX, rowY);
		// in compact mode two tiers share a row
		if (compact) {
			textX = x + (width >> 1) + (width >> 2) + (tierLabelHigh.getWidth() >> 1);
		} else {
			rowY += rowHeight;
		}
		tierLabelHigh.draw(gc, textX - this.drawTimeText(gc, this.menuFont, goldTime, textX, rowY + 2, 2) / 2
				- tierLabelHigh.getWidth() - 4, rowY);
		if (compact) {
			textX = x + (width >> 2) + (tierLabelMid.getWidth() >> 1);
		}
		// In compact mode the lower row holds silver on the left and bronze on the right;
		// otherwise each threshold takes its own row.
		int lowerRowY = rowY + rowHeight;
		tierLabelMid.draw(gc, textX - this.drawTimeText(gc, this.menuFont, silverTime, textX, lowerRowY + 2, 2) / 2
				- tierLabelMid.getWidth() - 4, lowerRowY);
		if (compact) {
			textX = x + (width >> 1) + (width >> 2) + (tierLabelMid.getWidth() >> 1);
		} else {
			lowerRowY += rowHeight;
		}
		tierLabelLow.draw(gc, textX - this.drawTimeText(gc, this.menuFont, bronzeTime, textX, lowerRowY + 2, 2) / 2
				- tierLabelLow.getWidth() - 4, lowerRowY);
	}

	/**
	 * Draws one framed row with the time on the left after the left icon and the score
	 * right-aligned, the right icon placed just before the score.
	 */
	private void drawScoreRow(final GraphicsContext gc, final int x, final int y, final int width, final int height,
			final int time, int score) {
		final TextBuffer scriptBuffer = this.game.scriptBuffer;
		gc.setColor(16777215);
		gc.fillRect(x, y, width, height);
		gc.setColor(255);
		gc.drawFrame(x, y, width, height);
		this.iconLeft.draw(gc, x + 2, y + (height - this.iconLeft.getHeight()) / 2);
		this.drawTimeText(gc, this.menuFont, time, x + 2 + this.iconLeft.getWidth(),
				y + (height - this.menuFont.metrics.height) / 2, 0);
		scriptBuffer.clear();
		// Negative scores are shown as 0.
		if (score < 0) {
			score = 0;
		}
		scriptBuffer.appendNumber(score);
		final int scoreWidth = this.menuFont.stringWidth(scriptBuffer);
		// The score sits 2 pixels from the right edge, and its measured width places the right
		// icon.
		this.menuFont.drawString(gc, scriptBuffer, x + width - scoreWidth - 2,
				y + (height - this.menuFont.metrics.height) / 2);
		this.iconRight.draw(gc, x + width - scoreWidth - 2 - this.iconRight.getWidth(),
				y + (height - this.iconLeft.getHeight()) / 2);
	}

	/**
	 * An open dialog takes every key; otherwise, only in the open state, key 2 moves the selection
	 * forward and key 1 back, then the current screen handles keys 0, 3 and 4.
	 */
	public final void keyPressed(final int key) {
		if (this.dialogManager.hasOpenDialog()) {
			this.dialogManager.keyPressed(key);
			return;
		}
		if (this.transitionState == 2) {
			if (key != 0) {
				if (key == 2) {
					if (this.selectedIndex < this.itemCount - 1) {
						this.selectedIndex++;
					}
					this.clampScroll();
				} else if (key == 1) {
					if (this.selectedIndex > 0) {
						this.selectedIndex--;
					}
					this.clampScroll();
				}
			}
			// Logo screens act only on key release, through keyReleased.
			if (this.screenId == 0 || this.screenId == 8) {
				return;
			}
			if (this.screenId == 1) {
				if (key == 3) {
					final WorldState world = this.game.world;
					// Keys 3 and 4 step currentLevel by 21, moving one world while keeping the
					// level's place within it; level 30, world 1, becomes 51, world 2.
					if ((world.currentLevel - 1) / 21 > 1) {
						world.currentLevel -= 21;
					}
				} else if (key == 4) {
					final WorldState world2 = this.game.world;
					if ((world2.currentLevel - 1) / 21 < world2.getWorldCount()) {
						world2.currentLevel += 21;
					}
				} else if (key == 0) {
					// Key 0 opens the level picker for the chosen world.
					this.setScreen(2);
				}
				return;
			}
			if (this.screenId == 2) {
				if (key == 3) {
					this.game.world.previousLevel();
					return;
				}
				// In trial mode key 4 does not advance and falls through to the closing return.
				if (key == 4) {
					if (!GameEngine.getInstance().isTrial()) {
						this.game.world.nextLevel();
						return;
					}
				} else if (key == 0) {
					this.exitToWorld();
					this.game.resetWorld();
					this.game.world.gameMode = 0;
					this.game.overlay.startLevel((short) this.game.world.currentLevel, -2, -1);
					this.setScreen(0);
				}
				return;
			}
			if (this.screenId == 4) {
				if (key == 3) {
					this.game.world.previousLevel();
					return;
				}
				if (key == 4) {
					this.game.world.nextLevel();
					return;
				}
				if (key == 0) {
					this.exitToWorld();
					this.game.resetWorld();
					// Screen 4 starts the level in mode 1 with modeTimer at 2999.
					this.game.world.gameMode = 1;
					this.game.world.modeTimer = 2999;
					this.game.overlay.startLevel((short) this.game.world.currentLevel, -2, -1);
					this.setScreen(0);
				}
				return;
			}
			// On result screens key 0 goes to the level picker of the matching mode: 3 to 2 and 5
			// to 4.
			if (this.screenId == 3) {
				if (key == 0) {
					this.setScreen(2);
				}
			} else if (this.screenId == 5 && key == 0) {
				this.setScreen(4);
			}
		}
	}

	/**
	 * Opens the exit popup with action 18, adding a second button only when a store URL exists.
	 */
	public final void showExitDialog() {
		this.pendingAction = 18;
		if (GameEngine.getInstance().getStoreUrl() != null) {
			this.showDialog(140, "Beenden", PURCHASE_MORE_DIAMONDS_TEXT);
		} else {
			this.showDialog(140, "Beenden", null);
		}
		this.updateSoftKeys();
	}

	/**
	 * Key 0 activates the selected item on release; key 5 acts as back; both only while open and
	 * with no dialog showing.
	 */
	public final void keyReleased(final int key) {
		if (this.dialogManager.hasOpenDialog()) {
			this.dialogManager.keyReleased(key);
			return;
		}
		if (this.transitionState == 2) {
			if (key == 0) {
				if (this.itemCount <= 0) {
					return;
				}
				final MenuItem menuItem = this.items[this.selectedIndex];
				final int id = menuItem.id;
				if (this.itemCount <= 0) {
					return;
				}
				// Toggle items replace themselves with the id for the new setting, so each item
				// always names the current state, the same way buildMenu picks it.
				switch (id) {
				// Items 32 and 33 toggle music: 32 sets soundState 1 and stops playback, 33 sets 0
				// and restarts music track 8.
				case 32:
					this.game.musicPlayer.soundState = 1;
					this.setMenuItem(this.selectedIndex, 33);
					this.game.musicPlayer.stop();
					return;
				case 33: {
					this.game.musicPlayer.soundState = 0;
					this.setMenuItem(this.selectedIndex, 32);
					this.game.world.playMusic(8, true);
					return;
				}
				// Items 10, 12, 13 and 14 cycle the volume through 33, 66, 100 and 0, matching the
				// volume thresholds buildMenu uses; a sample sound plays when soundState is 1.
				case 10: {
					this.game.musicPlayer.setVolume(33);
					this.game.world.setSoundEnabled(true);
					this.setMenuItem(this.selectedIndex, 12);
					if (this.game.musicPlayer.soundState == 1) {
						this.game.world.playSound(1);
						return;
					}
					return;
				}
				case 12: {
					this.game.musicPlayer.setVolume(66);
					this.setMenuItem(this.selectedIndex, 13);
					if (this.game.musicPlayer.soundState == 1) {
						this.game.world.playSound(1);
						return;
					}
					return;
				}
				case 13: {
					this.game.musicPlayer.setVolume(100);
					this.setMenuItem(this.selectedIndex, 14);
					if (this.game.musicPlayer.soundState == 1) {
						this.game.world.playSound(1);
						return;
					}
					return;
				}
				case 14: {
					this.game.world.setSoundEnabled(false);
					this.game.musicPlayer.setVolume(0);
					this.setMenuItem(this.selectedIndex, 10);
					if (this.game.musicPlayer.soundState == 1) {
						this.game.world.playSound(1);
						return;
					}
					return;
				}
				// Items 34, 49 and 35 cycle the effect flags: 34 turns on both flags, 49 turns
				// both off, 35 turns on effectsEnabled only.
				case 34: {
					this.game.world.effectsEnabled = true;
					this.game.world.effectsFull = true;
					this.setMenuItem(this.selectedIndex, 49);
					return;
				}
				case 49: {
					this.game.world.effectsEnabled = false;
					this.game.world.effectsFull = false;
					this.setMenuItem(this.selectedIndex, 35);
					return;
				}
				case 35: {
					this.game.world.effectsEnabled = true;
					this.game.world.effectsFull = false;
					this.setMenuItem(this.selectedIndex, 34);
					return;
				}
				case 5: {
					this.setScreen(6);
					return;
				}
				// Builds a scrollable text popup by hand from resources and the version text, with
				// trial text added in trial mode; action 15 has no result handling, so closing it
				// just clears the popup.
				case 6: {
					this.pendingAction = 15;
					final int dialogWidth = this.game.areaWidth - 16;
					this.popup = this.dialogManager.createDialog((short) 8, (short) dialogWidth, (short) 8, 3, (short) 8,
							(short) 0, (short) 1, (short) -1, (short) -1, true, false);
					this.popup.text.clear();
					this.popup.text.appendResource(0);
					this.popup.text.append(this.versionText);
					if (GameEngine.getInstance().isTrial()) {
						this.popup.text.append(" ");
						this.popup.text.appendResource(145);
					}
					this.popup.text.append("\n\n");
					this.popup.text.appendResource(1);
					this.popup.layoutText();
					this.popup.textAlign = 1;
					this.popup.scrollable = true;
					this.updateSoftKeys();
					return;
				}
				// Opens a text popup whose content depends on trial mode and on whether a store
				// label exists.
				case 7: {
					this.pendingAction = 16;
					if (GameEngine.getInstance().isTrial()) {
						this.showDialog(123, null, null);
						this.popup.appendText(137);
						this.popup.appendText(125);
					} else {
						this.showDialog(121, null, null);
						if (GameEngine.getInstance().getStoreLabel() != null) {
							this.popup.text.append(GameEngine.getInstance().getStoreLabel());
							this.popup.layoutText();
						} else {
							this.popup.appendText(136);
						}
						this.popup.appendText(122);
					}
					return;
				}
				// Store item: the purchase button text is chosen by trial mode and store label,
				// and action 17 opens the store when the button is chosen.
				case 150:
				case 136: {
					this.pendingAction = 17;
					if (GameEngine.getInstance().isTrial()) {
						this.showDialog(138, "Zur\u00fcck", PURCHASE_ENTIRE_GAME_TEXT);
						return;
					}
					if (GameEngine.getInstance().getStoreLabel() != null) {
						this.showDialog(138, "Zur\u00fcck", GameEngine.getInstance().getStoreLabel());
						return;
					}
					this.showDialog(138, "Zur\u00fcck", PURCHASE_MORE_DIAMONDS_TEXT);
					return;
				}
				// With a store, action 20 offers the purchase button; without one, a plain popup
				// is shown and pendingAction stays as it was.
				case 137:
					if (GameEngine.getInstance().hasStore()) {
						this.pendingAction = 20;
						this.showDialog(140, "Zur\u00fcck", PURCHASE_MORE_DIAMONDS_TEXT);
						return;
					}
					this.showDialog(141, "Zur\u00fcck", null);
					return;
				// With confirmation on, entering the world picker waits for action 13; otherwise
				// it switches at once.
				case 21: {
					if (this.confirmEnabled) {
						this.showDialog(59, "Abbrechen", "OK");
						this.pendingAction = 13;
						return;
					}
					this.setScreen(1);
					return;
				}
				case 24: {
					this.setScreen(7);
					return;
				}
				// Exit item: the trial flag, canBuyOnExit and the store label decide whether a
				// third purchase button is added; action 2 handles the result.
				case 8: {
					this.pendingAction = 2;
					final String storeLabel = GameEngine.getInstance().getStoreLabel();

					if (!GameEngine.getInstance().isTrial()) {
						if (GameEngine.getInstance().canBuyOnExit()) {
							if (storeLabel != null) {
								this.showDialog(56, "Nein", "Ja", storeLabel);
								return;
							}
							this.showDialog(56, "Nein", "Ja", PURCHASE_MORE_DIAMONDS_TEXT);
							return;
						}
						this.showDialog(56, "Nein", "Ja");
						return;
					}
					if (GameEngine.getInstance().canBuyOnExit()) {
						this.showDialog(56, "Nein", "Ja", PURCHASE_ENTIRE_GAME_TEXT);
						return;
					}
					this.showDialog(56, "Nein", "Ja");
					return;
				}
				case 25: {
					this.pendingAction = 5;
					this.showDialog(57, "Nein", "Ja");
					return;
				}
				case 22: {
					if (this.confirmEnabled) {
						this.showDialog(59, "Abbrechen", "OK");
						this.pendingAction = 14;
						return;
					}
					this.setScreen(4);
					return;
				}
				case 148: {
					this.pendingAction = 19;
					this.showDialog(149, "Nein", "Ja");
					return;
				}
				case 42: {
					this.pendingAction = 9;
					this.showDialog(63, "Nein", "Ja");
					return;
				}
				case 4: {
					this.exitToWorld();
					return;
				}
				// Restart item: asks first when confirmation is on, otherwise does what action 4
				// does.
				case 9: {
					if (this.confirmEnabled) {
						this.pendingAction = 4;
						this.showDialog(60, "Abbrechen", "OK");
						return;
					}
					this.exitToWorld();
					this.game.overlay.restart();
					this.game.overlay.activate();
					return;
				}
				}
			} else if (key == 5) {
				if (this.screenId == 0) {
					this.pendingAction = 2;
					final String storeLabel = GameEngine.getInstance().getStoreLabel();

					if (!GameEngine.getInstance().isTrial()) {
						if (GameEngine.getInstance().canBuyOnExit()) {
							if (storeLabel != null) {
								this.showDialog(56, "Nein", "Ja", storeLabel);
								return;
							}
							this.showDialog(56, "Nein", "Ja", PURCHASE_MORE_DIAMONDS_TEXT);
							return;
						} else {
							this.showDialog(56, "Nein", "Ja");
						}
					} else {
						if (GameEngine.getInstance().canBuyOnExit()) {
							this.showDialog(56, "Nein", "Ja", PURCHASE_ENTIRE_GAME_TEXT);
							return;
						}
						this.showDialog(56, "Nein", "Ja");
					}
				} else {
					// Screen 8 ignores back; screens 3 and 5 have fixed back targets, and every
					// other screen goes to returnScreen.
					if (this.screenId == 8) {
						return;
					}
					if (this.screenId == 3) {
						this.setScreen(1);
						return;
					}
					if (this.screenId == 5) {
						this.setScreen(0);
						return;
					}
					this.setScreen(this.returnScreen);
				}
			}
		}
	}

	/**
	 * Switches screens, sets the header text and back target for the new screen, adjusts the
	 * current level where the screen needs it, then rebuilds the item list.
	 */
	public final void setScreen(final int n) {
		this.titleTextId = -1;
		final int screenId = this.screenId;
		this.screenId = n;
		// Screen 6 returns to 8 when entered from 8, to the target saved for screen 7 when
		// returning from 7, and to 0 otherwise; e.g. 8, then 6, then 7 and back leaves screen 6
		// returning to 8.
		if (this.screenId == 6) {
			this.titleTextId = 5;
			if (screenId == 8) {
				this.returnScreen = 8;
			} else if (screenId == 7) {
				this.returnScreen = this.settingsReturnScreen;
			} else {
				this.returnScreen = 0;
			}
		} else if (this.screenId == 7) {
			this.titleTextId = 24;
			this.settingsReturnScreen = this.returnScreen;
			this.returnScreen = 6;
		} else if (this.screenId == 1) {
			this.titleTextId = 21;
			this.returnScreen = 0;
			// The world picker never starts on world index 5; it moves to setLevel(1, 1).
			if ((this.game.world.currentLevel - 1) / 21 == 5) {
				this.game.world.setLevel(1, 1);
			}
		} else if (this.screenId == 2) {
			this.titleTextId = 31;
			this.returnScreen = 1;
			// A level number above getMaxLevel is reset with setLevel(1, world index of the
			// current level).
			if (WorldState.getLevelNumber(this.game.world.currentLevel) > this.game.world.getMaxLevel()) {
				this.game.world.setLevel(1, (this.game.world.currentLevel - 1) / 21);
			}
			// In trial mode any level past the first of its world is stepped down by one.
			if (GameEngine.getInstance().isTrial() && WorldState.getLevelNumber(this.game.world.currentLevel) > 1) {
				final WorldState world = this.game.world;
				--world.currentLevel;
			}
		} else if (this.screenId == 4) {
			this.titleTextId = 31;
			this.returnScreen = 0;
			// Screen 4 is tied to world index 5 and calls setLevel(1, 5) whenever the current
			// level lies elsewhere.
			if ((this.game.world.currentLevel - 1) / 21 != 5) {
				this.game.world.setLevel(1, 5);
			}
			this.returnScreen = 0;
		} else if (this.screenId == 5) {
			this.returnScreen = 4;
		} else if (this.screenId == 8) {
			this.returnScreen = 0;
		}
		this.buildMenu();
	}

	/**
	 * Picks the hint font and the two status text ids from the screen, whether the menu is visible
	 * and pendingAction; -1 is passed for one status text on screen 8 and with action 18.
	 */
	private void updateSoftKeys() {
		if (screenId == 0 || screenId == 8 || !isActive()) {
			game.setHintPanel(menuFont, 0xFFFF);
		} else {
			game.setHintPanel(UiManager.getFont((short) 3), 0xFFFF);
		}

		if (!isActive()) {
			game.setStatusTexts(129, 126);
		} else {
			switch (screenId) {
			case 0: {
				switch (pendingAction) {
				case 2:
				case 15:
				case 16:
				case 17:
				case 19:
				case 20: {
					game.setStatusTexts(127, 130);
					break;
				}
				case 18: {
					game.setStatusTexts(-1, 130);
					break;
				}
				default:
					game.setStatusTexts(131, 130);
					break;
				}
				break;
			}
			case 3: {
				if (pendingAction == 18) {
					game.setStatusTexts(-1, 130);
				} else {
					game.setStatusTexts(127, 130);
				}
				break;
			}
			case 6: {
				// On screen 6 the second status text depends on whether the first item is
				// selected.
				if (selectedIndex != 0) {
					game.setStatusTexts(127, 128);
				} else {
					game.setStatusTexts(127, 130);
				}
				break;
			}
			case 8: {
				game.setStatusTexts(-1, 130);
				break;
			}
			default: {
				game.setStatusTexts(127, 130);
				break;
			}
			}
		}
	}

	/**
	 * Rebuilds the item list for screenId and recomputes the list layout; it resets the selection
	 * to the top and is called by setScreen and by show when opening from hidden.
	 */
	private void buildMenu() {
		this.itemCount = 0;
		if (screenId == 0 || screenId == 8) {
			menuFont = UiManager.getFont((short) 4);
		} else {
			menuFont = UiManager.getFont((short) 3);
		}
		// Logo screens use the real logo heights; other screens reserve half the panel and the
		// hint height, which also sets how far the slide animation moves.
		switch (screenId) {
		case 8:
		case 0:
			logoHeight = (short) logo.getHeight();
			logoBottomHeight = (short) logoBottom.getHeight();
			break;

		default:
			logoHeight = (short) (this.game.panelY >> 1);
			logoBottomHeight = (short) this.game.getHintHeight();
			break;
		}

		// The main list depends on trial mode, store availability and the more-games flag; the
		// exit item is always last.
		if (screenId == 0) {
			addMenuItem(21);
			if (!GameEngine.getInstance().isTrial()) {
				addMenuItem(22);
			}
			addMenuItem(7);
			addMenuItem(5);
			addMenuItem(6);
			if (GameEngine.getInstance().isTrial()) {
				if (GameEngine.getInstance().hasUpgradeItem()) {
					addMenuItem(137);
				}
			} else if (GameEngine.getInstance().hasStore()) {
				if (GameEngine.getInstance().getStoreLabel() != null) {
					this.addMenuItem(150, GameEngine.getInstance().getStoreLabel());
				} else {
					addMenuItem(136);
				}
			}
			final boolean moreGamesEnabled = ((GameEngine) game).hasMoreGames();
			if (moreGamesEnabled) {
				this.addMenuItem(-1, "More Games");
			}
			addMenuItem(8);
		} else {
			if (screenId == 8) {
				if (confirmEnabled) {
					addMenuItem(4);
					addMenuItem(42);
				}
				addMenuItem(7);
				addMenuItem(5);
				addMenuItem(6);
				addMenuItem(148);
			} else {
				// The option list adds one item per setting, each showing the current state with
				// the same ids keyReleased cycles through.
				if (screenId == 6) {
					addMenuItem(25);
					if (game.world.effectsEnabled) {
						if (game.world.effectsFull) {
							addMenuItem(49);
						} else {
							addMenuItem(34);
						}
					} else {
						addMenuItem(35);
					}

					if (game.musicPlayer.supportsVolume()) {
						final int volume;
						if ((volume = game.musicPlayer.getVolume()) >= 100) {
							addMenuItem(14);
						} else if (volume >= 66) {
							addMenuItem(13);
						} else if (volume >= 33) {
							addMenuItem(12);
						} else if (volume >= 0) {
							addMenuItem(10);
						}
					} else {
						addMenuItem(10);
					}
					if (this.game.musicPlayer.soundState == 0) {
						addMenuItem(32);
					} else {
						addMenuItem(33);
					}
				} else if (screenId == 7) {
					addMenuItem(26);
					addMenuItem(27);
					addMenuItem(29);
					addMenuItem(28);
					addMenuItem(30);
				}
			}
		}
		// With listHeight 138 and itemHeight 20, visibleCount is 6; a list of 7 then scrolls,
		// while a list of 4 gets visibleCount 4.
		this.selectedIndex = 0;
		this.scrollOffset = 0;
		this.itemHeight = (short) (menuFont.metrics.height + 4);
		if (screenId != 6) {
			// Screen 6 sizes the list from the header font only; other screens subtract both logo
			// heights, 6 pixels and one menu line from the panel height.
			listHeight = (short) (game.panelY - logoHeight - logoBottomHeight - 4 - 2 - menuFont.metrics.height);
		} else {
			listHeight = (short) (game.panelY - 4 - 2 - headerFont.metrics.height);
		}
		this.visibleCount = (short) (this.listHeight / this.itemHeight);
		if (visibleCount > this.itemCount) {
			this.visibleCount = (short) this.itemCount;
		}
		// At least one row is kept visible, so an empty list still yields a nonzero window.
		if (this.visibleCount == 0) {
			this.visibleCount = 1;
		}
		// The list is centered in its area; screen 6 centers on half the available height and then
		// shifts down by one header line.
		if (screenId != 0 && screenId != 8) {
			if (this.screenId == 6) {
				listTop = (short) ((this.game.getAvailableHeight() >> 1)
						- (this.visibleCount * this.itemHeight >> 1) + this.headerFont.metrics.height);
			} else {
				this.listTop = (short) (this.logoHeight + 4 + 2
						+ (this.listHeight - this.visibleCount * this.itemHeight >> 1));
			}
		} else {
			this.listTop = (short) (logoHeight + 4 + 2 + (listHeight - visibleCount * itemHeight >> 1));
		}
		this.updateSoftKeys();
	}

	/**
	 * Fills the next slot with a literal label and measures it with the current menuFont; slots
	 * are created once and reused, and more than 16 items would overrun the array.
	 */
	private void addMenuItem(final int id, final String label) {
		if (this.items[this.itemCount] == null) {
			this.items[this.itemCount] = new MenuItem();
			this.items[this.itemCount].text = new TextBuffer(64, this.game.stringTable);
		}
		final MenuItem menuItem;
		(menuItem = this.items[this.itemCount]).id = id;
		menuItem.text.clear();
		menuItem.text.append(label);
		menuItem.width = this.menuFont.stringWidth(menuItem.text);
		this.itemCount++;
	}

	/**
	 * Same as the labeled form, but the text is the resource named by id.
	 */
	private void addMenuItem(final int id) {
		if (this.items[this.itemCount] == null) {
			this.items[this.itemCount] = new MenuItem();
			this.items[this.itemCount].text = new TextBuffer(64, this.game.stringTable);
		}
		final MenuItem menuItem;
		(menuItem = this.items[this.itemCount]).id = id;
		menuItem.text.clear();
		menuItem.text.appendResource(id);
		menuItem.width = this.menuFont.stringWidth(menuItem.text);
		this.itemCount++;
	}

	/**
	 * Replaces an existing item in place without changing itemCount or the selection.
	 */
	private void setMenuItem(final int index, final int id) {
		final MenuItem menuItem;
		(menuItem = this.items[index]).id = id;
		menuItem.text.clear();
		menuItem.text.appendResource(id);
		menuItem.width = this.menuFont.stringWidth(menuItem.text);
	}

	/**
	 * Moves the window so it contains the selection; with visibleCount 4, offset 0 and
	 * selectedIndex 4, the offset becomes 4 - 4 + 1 = 1.
	 */
	private void clampScroll() {
		if (this.selectedIndex >= this.scrollOffset + this.visibleCount) {
			this.scrollOffset = (short) (this.selectedIndex - this.visibleCount + 1);
		} else if (this.selectedIndex < this.scrollOffset) {
			this.scrollOffset = this.selectedIndex;
		}
		if (this.scrollOffset < 0) {
			this.scrollOffset = 0;
		} else if (this.visibleCount < this.itemCount && this.scrollOffset > this.itemCount - this.visibleCount) {
			this.scrollOffset = (short) (this.itemCount - this.visibleCount - 1);
		}
		// Screen 6 status texts depend on the selected index, so they are refreshed on each move.
		if (this.screenId == 6) {
			this.updateSoftKeys();
		}
	}

	/**
	 * Opens the menu, or refreshes it when already showing; the list is rebuilt and the opening
	 * animation started only from the hidden state.
	 */
	public final void show(final boolean inputBlocked, final boolean confirmEnabled) {
		this.inputBlocked = inputBlocked;
		this.confirmEnabled = confirmEnabled;
		if (this.confirmEnabled) {
			this.savedWorld = this.game.world.currentLevel;
		}
		// Releasing keys first keeps a key still held from the game from acting in the menu.
		this.game.releaseAllKeys();
		if (this.transitionState == 0) {
			this.buildMenu();
			this.transitionState = 1;
			this.transitionTimer = 300;
			this.game.setShowOverlay(false);
		}
		this.delayTimer = -1;
		this.game.world.playMusic(8, true);
		this.updateSoftKeys();
	}

	/**
	 * Forces a restart from hidden when the menu is closing or hidden, so show replays the opening
	 * animation; when opening or open it just refreshes.
	 */
	public final void reopen() {
		if (this.transitionState == 3 || this.transitionState == 0) {
			this.transitionState = 0;
		}
		this.show(this.inputBlocked, this.confirmEnabled);
	}

	/**
	 * Starts the closing animation, enables confirmation for the next visit and switches to the
	 * world's music: world index 1, 2 or 3 gives tracks 5, 6 or 7, and anything else track 5.
	 */
	private void exitToWorld() {
		this.transitionState = 3;
		this.transitionTimer = 300;
		this.inputBlocked = false;
		this.confirmEnabled = true;
		this.game.musicPlayer.stop();
		final int world = (this.game.world.currentLevel - 1) / 21;
		if (world == 1) {
			this.game.world.playMusic(5, true);
		} else if (world == 2) {
			this.game.world.playMusic(6, true);
		} else if (world == 3) {
			this.game.world.playMusic(7, true);
		} else {
			this.game.world.playMusic(5, true);
		}
		this.updateSoftKeys();
		this.game.setShowOverlay(false);
	}

	/**
	 * Opening counts as active, so soft keys and input are set up before the animation ends.
	 */
	public final boolean isActive() {
		return this.transitionState == 1 || this.transitionState == 2;
	}

	public final boolean isBlocked() {
		return !this.isActive() || this.inputBlocked;
	}

	/**
	 * Builds a popup with resource text and up to two buttons; the last createDialog flag and the
	 * button layout are used only when at least one label is given.
	 */
	private void showDialog(final int titleTextId, final String s, final String s2) {
		final int dialogWidth = this.game.areaWidth - 16;
		this.popup = this.dialogManager.createDialog((short) 8, (short) dialogWidth, (short) 8, 3, (short) 8, (short) 0,
				(short) 1, (short) -1, (short) -1, true, s != null || s2 != null);
		this.popup.setText((short) titleTextId);
		if (s != null) {
			this.popup.addButton(s);
		}
		if (s2 != null) {
			this.popup.addButton(s2);
		}
		if (s != null || s2 != null) {
			this.popup.layoutButtons();
		}
		this.updateSoftKeys();
	}

	/**
	 * Builds a popup with resource text 56 and two or three buttons, the third only when s3 is
	 * non-null.
	 */
	private void showDialog(final int titleTextId, final String s, final String s2, final String s3) {
		final int dialogWidth = this.game.areaWidth - 16;
		this.popup = this.dialogManager.createDialog((short) 8, (short) dialogWidth, (short) 8, 3, (short) 8, (short) 0,
				(short) 1, (short) -1, (short) -1, true, true);
		this.popup.setText((short) 56);
		this.popup.addButton(s);
		this.popup.addButton(s2);
		if (s3 != null) {
			this.popup.addButton(s3);
		}
		this.popup.layoutButtons();
		this.updateSoftKeys();
	}
}
