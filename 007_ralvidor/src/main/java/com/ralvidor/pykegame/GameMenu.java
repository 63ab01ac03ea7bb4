/*
 * Runs the game's menu layer as a small state machine that goes hidden, sliding in, active and
 * sliding out. `open`, `reopen` and `close` start the transitions, and `update` counts down a 300
 * ms timer to finish them. `setMenu` picks a screen and its back target, then calls `buildMenu`,
 * which fills the reusable item list, works out its layout and refreshes the soft keys. Input
 * arrives through `handleKey` and `handlePress`: the item under the cursor goes to
 * `activateSelected`, which either acts at once or opens a popup through `showDialog` and records
 * a `pendingAction` tag. `update` polls that popup each frame and runs the handler for the tag.
 * Every drawing helper clears and reuses the game's shared text buffer, so none of them may rely
 * on its earlier contents.
 */
package com.ralvidor.pykegame;

import com.ralvidor.maglet.GameMidlet;
import com.ralvidor.slic.Animator;
import com.ralvidor.ui.Graphics;
import com.ralvidor.ui.UiImage;

/**
 * Menu screens shown over the game.
 *
 * Draws the main menu and the in-game menu with their sliding logo and footer,
 * the framed screens for options, world and level selection and level results,
 * and dispatches the answers of the dialogs it opens.
 *
 * Menu modes 0 (main menu) and 8 (in-game menu) show the logo and footer;
 * all other modes draw a framed full-screen page.
 */
public class GameMenu {
    /**
     * Draws a bordered box holding four time rows: the given time next to `sortSprite`, then the
     * three target times, each next to a star sprite. When `statField` is positive, the sprites
     * that the time beats switch to the gold, silver and bronze set. Example: targets 30000, 45000
     * and 60000 with `statField` 50000 give pink and blue for the first two rows and bronze for
     * the third. A compact layout puts the rows in two columns of two; otherwise the four rows
     * stack vertically.
     */
    public void drawTitledPanel(Graphics g, int x, int y, int width, int height, int starThreshold1, int starThreshold2, int starThreshold3, int statField, boolean compact) {
        // The box is drawn 4 pixels taller than the height the caller passed.
        height += 4;
        TextBuffer buf = this.game.textBuffer;
        g.setColor(16777215);
        g.fillRect(x, y, width, height);
        g.setColor(255);
        g.drawRect(x, y, width, height);
        buf.clear();
        int labelX;
        if (compact) {
            // In compact mode the first cell is centred at a quarter of the width, shifted right
            // by half the sprite width so the sprite and text pair sits centred. For x=10,
            // width=200 and a 16-pixel sprite, `labelX` is 10+50+8=68.
            labelX = x + (width >> 2) + (this.sortSprite.getMaxWidth() >> 1);
        } else {
            labelX = x + width / 2;
        }

        int labelY = y + 2;
        // Each row is as tall as the larger of the font line and the star sprite, plus a 2-pixel
        // gap.
        int spriteRowHeight = this.titleFont.font.lineHeight;
        if (this.pinkSprite.getMaxHeight() > spriteRowHeight) {
            spriteRowHeight = this.pinkSprite.getMaxHeight();
        }

        spriteRowHeight += 2;
        Animator starSprite1 = this.pinkSprite;
        Animator starSprite2 = this.blueSprite;
        Animator starSprite3 = this.greenSprite;
        // A zero or negative time keeps the plain pink, blue and green sprites and leaves the
        // targets unchanged.
        if (statField > 0) {
            // Only the first matching branch runs. Beating the first target beats all three, and
            // the player's time then takes the first target's place in the top row.
            if (statField < starThreshold1) {
                starThreshold1 = statField;
                starSprite1 = this.goldSprite;
                starSprite2 = this.silverSprite;
                starSprite3 = this.bronzeSprite;
            } else if (statField < starThreshold2) {
                starSprite2 = this.silverSprite;
                starSprite3 = this.bronzeSprite;
            } else if (statField < starThreshold3) {
                starSprite3 = this.bronzeSprite;
            }

            // The stored best time for the level under the actor cursor is checked after the
            // current time. If the current time is worse than that best, and the best beats the
            // first target, the best replaces the first target and all three rows get medal
            // sprites, whatever the branch above chose.
            int bestStat = this.game.inputHandler.getBestTime(this.game.actorManager.cursor);
            if (statField > bestStat && bestStat < starThreshold1) {
                starThreshold1 = bestStat;
                starSprite1 = this.goldSprite;
                starSprite2 = this.silverSprite;
                starSprite3 = this.bronzeSprite;
            }
        }

        // `drawTimeText` with alignment 2 centres the text on `labelX` and returns its width, so
        // the sprite lands left of the text with a 4-pixel gap. With `labelX` 100, text width 40
        // and sprite width 16, the sprite goes at x=40. The text is drawn before its sprite.
        int starPosition = labelX - drawTimeText(g, this.titleFont, statField, labelX, labelY + 2, 2) / 2 - this.sortSprite.getMaxWidth() - 4;
        this.sortSprite.draw(g, starPosition, labelY);
        // In compact mode the second value sits on the same row in the right column, at three
        // quarters of the width; otherwise it moves down one row.
        if (compact) {
            labelX = x + (width >> 1) + (width >> 2) + (starSprite1.getMaxWidth() >> 1);
        } else {
            labelY += spriteRowHeight;
        }

        starPosition = labelX - drawTimeText(g, this.titleFont, starThreshold1, labelX, labelY + 2, 2) / 2 - starSprite1.getMaxWidth() - 4;
        starSprite1.draw(g, starPosition, labelY);
        // In compact mode the third value starts the second row back in the left column.
        if (compact) {
            labelX = x + (width >> 2) + (starSprite2.getMaxWidth() >> 1);
            labelY += spriteRowHeight;
        } else {
            labelY += spriteRowHeight;
        }

        starPosition = labelX - drawTimeText(g, this.titleFont, starThreshold2, labelX, labelY + 2, 2) / 2 - starSprite2.getMaxWidth() - 4;
        starSprite2.draw(g, starPosition, labelY);
        // In compact mode the fourth value fills the right column of the second row; otherwise it
        // takes the fourth stacked row.
        if (compact) {
            labelX = x + (width >> 1) + (width >> 2) + (starSprite2.getMaxWidth() >> 1);
        } else {
            labelY += spriteRowHeight;
        }

        starPosition = labelX - drawTimeText(g, this.titleFont, starThreshold3, labelX, labelY + 2, 2) / 2 - starSprite3.getMaxWidth() - 4;
        starSprite3.draw(g, starPosition, labelY);
    }

    /**
     * Formats a millisecond count as minutes, two-digit seconds and one decisecond digit in the
     * shared buffer, draws it and returns its pixel width. For example, 83450 becomes 83 seconds,
     * 1 minute and remainder 23, with deciseconds 834 mod 10 = 4, giving "1:23.4". Alignment 1
     * puts the right edge at `x`, 2 centres the text on `x`, and any other value puts the left
     * edge at `x`.
     */
    public int drawTimeText(Graphics g, TextRenderer font, int timeMs, int x, int y, int alignment) {
        TextBuffer buf = this.game.textBuffer;
        int seconds = timeMs / 1000;
        int minutes = seconds / 60;
        seconds %= 60;
        // Deciseconds are truncated rather than rounded, so 1999 ms shows as "0:01.9".
        int deciseconds = timeMs / 100 % 10;
        buf.clear();
        buf.appendInt(minutes);
        buf.appendChar(':');
        // Only seconds are zero-padded; minutes are printed with as many digits as they need.
        if (seconds < 10) {
            buf.appendChar('0');
        }

        buf.appendInt(seconds);
        buf.appendChar('.');
        buf.appendInt(deciseconds);
        int textWidth = font.measureText(buf);
        // The text is measured before drawing so that right and centred alignment can offset by
        // the width.
        if (alignment == 1) {
            font.drawText(g, buf, x - textWidth, y);
        } else if (alignment == 2) {
            font.drawText(g, buf, x - textWidth / 2, y);
        } else {
            font.drawText(g, buf, x, y);
        }

        return textWidth;
    }

    /**
     * `hintIcon` holds a text id chosen by `setMenu`, and -1 means no hint. The line is centred
     * horizontally at the fixed `hintY` using the header font.
     */
    public void drawHint(Graphics g) {
        if (this.hintIcon >= 0) {
            int textId = this.hintIcon;
            this.game.textBuffer.clear();
            this.game.textBuffer.renderLine(textId);
            int textWidth = this.headerFont.measureText(this.game.textBuffer);
            int x = (this.game.viewWidth - textWidth) / 2;
            byte y = this.hintY;
            this.headerFont.drawText(g, this.game.textBuffer, x, y);
        }
    }

    /**
     * Values of `state`. `update` moves from 1 to 2 and from 3 to 0 once `stateTimer` runs out,
     * and only `close` enters 3.
     */
    private static final int STATE_HIDDEN = 0;
    private static final int STATE_ANIM_IN = 1;
    private static final int STATE_ACTIVE = 2;
    private static final int STATE_ANIM_OUT = 3;
    private static final int MODE_MAIN = 0;

    public PykeGame game;
    /**
     * Holds one of the `STATE_*` values; `isActive` counts both 1 and 2 as active.
     */
    public int state;
    /**
     * Screen number. From the code: 0 and 8 are logo lists, 1 chooses a world, 2 and 4 choose a
     * level in game mode 0 and 1, 3 and 5 show results, and 6 and 7 are item lists in a frame.
     */
    public int menuMode;
    /**
     * The screen that the back key (key 5 in `handlePress`) opens for every screen except 0, 3, 5
     * and 8.
     */
    public int returnMode;
    /**
     * Keeps screen 6's back target while screen 7 is open, because entering 7 overwrites
     * `returnMode` with 6.
     */
    private int settingsReturnMode;
    /**
     * Milliseconds left in the current 300 ms slide; `paint` uses it to place the logo and footer.
     */
    public int stateTimer;
    /**
     * Auto-close countdown in milliseconds; -1 turns it off. `open` resets it to -1.
     */
    public int pendingTimer;
    /**
     * Returned by `isHidden` while the menu is active; cleared by `close`.
     */
    public boolean menuVisible;
    /**
     * When set, starting a world or level choice, resuming or restarting asks for confirmation
     * first, and screen 8 offers the resume and restart items. `close` sets it back to true.
     */
    public boolean confirmMode;
    /**
     * The level cursor captured by `open` in confirm mode, later reloaded by the restart answer
     * (action 9).
     */
    public byte slotIndex;
    public SpriteManager uiManager;
    public TextRenderer titleFont;
    public TextRenderer boldFont;
    public TextRenderer headerFont;
    public TextRenderer smallFont;
    /**
     * The popup most recently spawned by `showDialog` or the about item. `update` polls it and
     * drops the reference once its answer is handled.
     */
    public Popup dialog;
    public boolean dialogActive;
    boolean dialogConfirmed;
    boolean dialogCancelled;
    boolean active;
    boolean ready;
    /**
     * Tag telling `update` which handler applies to the current popup's answer. It is reset to 0
     * after every dispatch and also changes the soft-key layout.
     */
    public int pendingAction = 0;
    /**
     * Sixteen reusable rows. Each `TextSpan` keeps a text id in `count` (-1 for raw labels) and
     * its measured pixel width in `index`. No build may add more than 16 entries.
     */
    public TextSpan[] menuItems = new TextSpan[16];
    public int itemCount;
    public short selectedIndex;
    public short scrollOffset;
    /**
     * Row pitch in pixels, set by `buildMenu` to the title font's line height plus 4.
     */
    public short itemHeight;
    /**
     * Vertical pixels available for rows, from which `visibleItems` is derived.
     */
    public short listWidth;
    /**
     * How many rows fit at once, kept between 1 and `itemCount` when the list is not empty.
     */
    public short visibleItems;
    /**
     * Y coordinate of the first visible row, centred within the available space by `buildMenu`.
     */
    public short listX;
    String versionString;
    public Animator logoSprite;
    public Animator footerSprite;
    public Animator leftArrow;
    public Animator rightArrow;
    public Animator upArrow;
    public Animator downArrow;
    public Animator background;
    /**
     * Logo and footer sizes, cached once. `listTop` and `bottomMargin` double as the slide
     * distances in `paint` and are recomputed per screen by `buildMenu`.
     */
    public short logoWidth;
    public short listTop;
    public short footerWidth;
    public short bottomMargin;
    public short buttonWidth;
    public short buttonHeight;
    public short tabWidth;
    public short tabHeight;
    /**
     * Where the scroll arrows were last drawn; `paint` updates these.
     */
    private int upArrowX;
    private int upArrowY;
    private int downArrowX;
    private int downArrowY;
    /**
     * Text id of the hint line on framed screens, or -1 for none.
     */
    int hintIcon;
    /**
     * World pictures indexed by world number minus one, loaded on demand from the matching entry
     * of `worldImagePaths`; both arrays have three slots.
     */
    UiImage[] levelImages;
    String[] worldImagePaths = {"/ui_world_jungle.png", "/ui_world_lava.png", "/ui_world_nether.png"};
    public Animator titleSprite;
    public Animator titleEndSprite;
    public Animator sortSprite;
    public Animator pinkSprite;
    public Animator blueSprite;
    public Animator greenSprite;
    public Animator goldSprite;
    public Animator silverSprite;
    public Animator bronzeSprite;
    public int scrollPos;
    public int defaultTab;
    public int selectionCount;
    UiImage cloudsImage;
    UiImage rfdImage;
    UiImage starsImage;
    UiImage diamondImage;
    public Animator hudSprite;
    /**
     * Y of the hint line, derived from the view height: a 320-pixel view gives 320/21+1 = 16.
     */
    public byte hintY;
    public boolean showUpArrow;
    public boolean showDownArrow;
    static long lastTick = -1L;
    static int tickCount = 0;
    public UiImage highlightImage;

    /**
     * Builds the four fonts through the sprite manager and every sprite from the game's sprite
     * sheet, then caches the sizes used by layout. It reads the game's view size, sprite sheet and
     * text buffer, so the game must have these ready before the menu is created. The menu starts
     * hidden on screen 0 with the auto-close timer off.
     */
    public GameMenu(PykeGame game) {
        this.game = game;
        this.state = 0;
        this.menuMode = 0;
        this.pendingTimer = -1;
        this.selectionCount = 0;
        // A byte holds this, so very tall views would wrap.
        this.hintY = (byte) (this.game.viewHeight / 21 + 1);
        this.uiManager = new SpriteManager(game);
        this.titleFont = this.uiManager.acquireLayout((short) 1);
        this.smallFont = this.uiManager.acquireLayout((short) 0);
        this.boldFont = this.uiManager.acquireLayout((short) 3);
        this.headerFont = this.uiManager.acquireLayout((short) 2);
        // Logo and footer heights become the initial slide distances for screens 0 and 8.
        this.logoSprite = new Animator(game.spriteSheet, 76);
        this.footerSprite = new Animator(game.spriteSheet, 75);
        this.logoWidth = (short) this.logoSprite.getMaxWidth();
        this.listTop = (short) this.logoSprite.getMaxHeight();
        this.footerWidth = (short) this.footerSprite.getMaxWidth();
        this.bottomMargin = (short) this.footerSprite.getMaxHeight();
        this.leftArrow = new Animator(game.spriteSheet, 13);
        this.rightArrow = new Animator(game.spriteSheet, 10);
        this.upArrow = new Animator(game.spriteSheet, 11);
        this.downArrow = new Animator(game.spriteSheet, 12);
        this.buttonWidth = (short) this.leftArrow.getMaxWidth();
        this.buttonHeight = (short) this.leftArrow.getMaxHeight();
        this.tabWidth = (short) this.rightArrow.getMaxWidth();
        this.tabHeight = (short) this.rightArrow.getMaxHeight();
        this.background = new Animator(game.spriteSheet, 53);
        this.background.setSequence(1);
        this.upArrowX = this.upArrowY = this.downArrowX = this.downArrowY = 0;
        this.titleSprite = new Animator(game.spriteSheet, 48);
        this.titleEndSprite = new Animator(game.spriteSheet, 49);
        // `sortSprite` and the pink, blue and green stars share one sprite entry and differ only
        // by sequence. Gold, silver and bronze likewise share a second entry; `drawTitledPanel`
        // swaps between the two sets.
        this.sortSprite = new Animator(game.spriteSheet, 21);
        this.sortSprite.setSequence(3);
        this.pinkSprite = new Animator(game.spriteSheet, 21);
        this.pinkSprite.setSequence(2);
        this.blueSprite = new Animator(game.spriteSheet, 21);
        this.blueSprite.setSequence(1);
        this.greenSprite = new Animator(game.spriteSheet, 21);
        this.greenSprite.setSequence(0);
        this.goldSprite = new Animator(game.spriteSheet, 20);
        this.goldSprite.setSequence(2);
        this.silverSprite = new Animator(game.spriteSheet, 20);
        this.silverSprite.setSequence(1);
        this.bronzeSprite = new Animator(game.spriteSheet, 20);
        this.bronzeSprite.setSequence(0);
        this.hudSprite = new Animator(game.spriteSheet, 54);
        this.hudSprite.setSequence(0);
        this.levelImages = new UiImage[3];
        this.scrollPos = 0;
        this.defaultTab = 4;
        this.game.setHud(this.titleFont, 65535);
        GameMidlet midlet = GameMidlet.getInstance();
        // The version text is read once here and later appended to the text of the about popup
        // (item 87).
        this.versionString = midlet.getSystemProperty("version");
        this.game.textBuffer.appendString(this.versionString);
        this.showUpArrow = false;
        this.showDownArrow = false;
        this.active = true;
        this.ready = true;
    }

    /**
     * Releases all 17 animators the constructor made, plus the sprite manager, and nulls them.
     * After this, `update`, `paint` or any method that draws will fail, so it must be the last
     * call. Loaded UI images are not released here.
     */
    public void dispose() {
        this.background.release();
        this.background = null;
        this.rightArrow.release();
        this.rightArrow = null;
        this.leftArrow.release();
        this.leftArrow = null;
        this.downArrow.release();
        this.downArrow = null;
        this.upArrow.release();
        this.upArrow = null;
        this.footerSprite.release();
        this.footerSprite = null;
        this.logoSprite.release();
        this.logoSprite = null;
        this.titleSprite.release();
        this.titleSprite = null;
        this.titleEndSprite.release();
        this.titleEndSprite = null;
        this.sortSprite.release();
        this.sortSprite = null;
        this.pinkSprite.release();
        this.pinkSprite = null;
        this.blueSprite.release();
        this.blueSprite = null;
        this.greenSprite.release();
        this.greenSprite = null;
        this.goldSprite.release();
        this.goldSprite = null;
        this.silverSprite.release();
        this.silverSprite = null;
        this.bronzeSprite.release();
        this.bronzeSprite = null;
        this.hudSprite.release();
        this.hudSprite = null;
        this.uiManager.dispose();
        this.uiManager = null;
    }

    /**
     * While active, advances the widgets and animated sprites, handles a finished popup and runs
     * the auto-close countdown. In the other states it only counts down the slide timer.
     */
    public void update(int elapsed) {
        if (this.state == STATE_ACTIVE) {
            this.uiManager.update(elapsed);
            this.leftArrow.execute(elapsed);
            this.rightArrow.execute(elapsed);
            this.upArrow.execute(elapsed);
            this.downArrow.execute(elapsed);
            this.background.execute(elapsed);
            this.hudSprite.execute(elapsed);

            // Check if a dialog is waiting for user selection and dispatch accordingly
            if (this.dialog != null) {
                // A popup counts as answered once it has a pending selection or a close request.
                // It is then marked for removal and `dialogActive` stays true on each frame until
                // dispatch.
                this.dialogConfirmed = this.dialog.hasPendingSelection();
                this.dialogCancelled = this.dialog.isCloseRequested();
                if (!this.dialogConfirmed && !this.dialogCancelled) {
                    this.dialogActive = false;
                } else {
                    this.dialogActive = true;
                    this.uiManager.markForRemoval(this.dialog);
                }
                // Dispatch waits until the popup reports ready, which may be several frames after
                // the answer; until then the popup is marked for removal again each frame.
                if (this.dialogActive && this.dialog.isReady()) {
                    this.dialog.notifyGame();
                    // Only a confirmed answer acts, and only for the chosen indices listed; a
                    // close request or any other index just dismisses the popup.
                    switch (this.pendingAction) {
                        // Exit question from the main screen (key 5 or item 89). Index 1 flushes;
                        // index 2, present when a third option was offered, first stores the
                        // more-games URL and stops sound.
                        case 2:
                            if (this.dialogConfirmed) {
                                switch ((short) this.dialog.getChosenIndex()) {
                                    case 1:
                                        this.game.notifyFlush();
                                        break;
                                    case 2:
                                        // Store the purchase link before notifying the game
                                        GameMidlet.cachedLocale = GameMidlet.getInstance().getMoreGamesUrl();
                                        this.game.soundPlayer.stop();
                                        this.game.notifyFlush();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        // Index 1 closes the menu, stops the game and shows the popup manager.
                        case 3:
                            if (this.dialogConfirmed) {
                                switch ((short) this.dialog.getChosenIndex()) {
                                    case 1:
                                        this.close();
                                        this.game.stopGame();
                                        this.game.popupManager.show();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        // Resume after confirmation (item 90 in confirm mode): closes the menu and
                        // restores and shows the popup manager's saved state.
                        case 4:
                            if (this.dialogConfirmed) {
                                switch ((short) this.dialog.getChosenIndex()) {
                                    case 1:
                                        this.close();
                                        this.game.popupManager.restore();
                                        this.game.popupManager.show();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        // Record reset (item 106): clears the records and saves the now-empty set
                        // at once.
                        case 5:
                            if (this.dialogConfirmed) {
                                switch ((short) this.dialog.getChosenIndex()) {
                                    case 1:
                                        this.game.inputHandler.resetRecords();
                                        this.game.inputHandler.saveRecords();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 9:
                            if (this.dialogConfirmed) {
                                switch ((short) this.dialog.getChosenIndex()) {
                                    case 1:
                                        // Restart the level the menu was opened from
                                        this.close();
                                        this.game.stopGame();
                                        this.game.popupManager.loadLevel((short) this.slotIndex, -2, -1);
                                        this.game.popupManager.show();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        // Confirmed switch to world selection (item 102 in confirm mode).
                        case 13:
                            if (this.dialogConfirmed) {
                                switch ((short) this.dialog.getChosenIndex()) {
                                    case 1:
                                        this.setMenu(1);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 14:
                            if (this.dialogConfirmed) {
                                switch ((short) this.dialog.getChosenIndex()) {
                                    case 1:
                                        this.setMenu(4);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 17:
                            if (this.dialogConfirmed) {
                                switch ((short) this.dialog.getChosenIndex()) {
                                    case 1:
                                        // Store the purchase link before notifying the game
                                        GameMidlet.cachedLocale = GameMidlet.getInstance().getMoreGamesUrl();
                                        this.game.soundPlayer.stop();
                                        this.game.notifyFlush();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        // Answer to `openMainMenu`: index 0 flushes directly, and index 1 stores
                        // the more-games URL before flushing.
                        case 18:
                            if (this.dialogConfirmed) {
                                switch ((short) this.dialog.getChosenIndex()) {
                                    case 0:
                                        this.game.notifyFlush();
                                        break;
                                    case 1:
                                        // Store the purchase link before notifying the game
                                        GameMidlet.cachedLocale = GameMidlet.getInstance().getMoreGamesUrl();
                                        this.game.soundPlayer.stop();
                                        this.game.notifyFlush();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        // Back to the main screen from the in-game screen (item 78). Confirm mode
                        // is turned off first, so the rebuilt list lacks the resume and restart
                        // items.
                        case 19:
                            if (this.dialogConfirmed) {
                                switch ((short) this.dialog.getChosenIndex()) {
                                    case 1:
                                        this.confirmMode = false;
                                        this.setMenu(0);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 20:
                            if (this.dialogConfirmed) {
                                switch ((short) this.dialog.getChosenIndex()) {
                                    case 1:
                                        // Store the purchase link before notifying the game
                                        GameMidlet.cachedLocale = GameMidlet.getInstance().getMoreGamesUrl();
                                        this.game.soundPlayer.stop();
                                        this.game.notifyFlush();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    // The tag and popup reference are cleared so the next frame does not dispatch
                    // the same answer again, and the soft keys are recomputed for the no-popup
                    // case.
                    this.pendingAction = 0;
                    this.updateSoftKeys();
                    this.dialog = null;
                }
            }

            // -1 disables the countdown. Once the time left drops below a frame's `elapsed`, the
            // menu closes. For example, 50 ms with 30 ms frames gives 20, then a close on the next
            // frame.
            if (this.pendingTimer != -1) {
                if (this.pendingTimer < elapsed) {
                    this.pendingTimer = 0;
                    this.close();
                } else {
                    this.pendingTimer -= elapsed;
                }
            }
        } else if (this.stateTimer < elapsed) {
            // Outside the active state only the slide timer advances. Both transitions show the
            // HUD again, and a hidden menu just keeps `stateTimer` at 0.
            this.stateTimer = 0;
            if (this.state == STATE_ANIM_IN) {
                this.game.setHudVisible(true);
                this.state = STATE_ACTIVE;
            } else if (this.state == STATE_ANIM_OUT) {
                this.game.setHudVisible(true);
                this.state = STATE_HIDDEN;
            }
        } else {
            this.stateTimer -= elapsed;
        }
    }

    /**
     * Draws the logo and footer at their slide positions, then, only while active, the screen's
     * page, the item list and the widgets on top. The clip is saved at entry and restored at the
     * end.
     */
    public void paint(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        boolean visible = false;
        int logoY = 0;
        int footerY = this.bottomMargin;
        int width = this.game.viewWidth;
        int height = this.game.viewHeight;
        TextBuffer buf = this.game.textBuffer;
        int listOffset = 0;
        if (this.state == STATE_ACTIVE) {
            visible = true;
            logoY = 0;
            footerY = height - this.bottomMargin;
        } else if (this.state == STATE_ANIM_IN) {
            visible = true;
            // Sliding in, the logo moves from `-listTop` down to 0 and the footer rises from the
            // bottom edge by `bottomMargin`, over 300 ms. With `listTop` 60 and 150 ms left,
            // `logoY` = 60*150/300-60 = -30.
            logoY = this.listTop * (300 - this.stateTimer) / 300 - this.listTop;
            footerY = height - this.bottomMargin * (300 - this.stateTimer) / 300;
        } else if (this.state == STATE_ANIM_OUT) {
            visible = true;
            // Sliding out runs the same formulas with the remaining time instead of the elapsed
            // time, reversing the motion.
            logoY = this.listTop * this.stateTimer / 300 - this.listTop;
            footerY = height - this.bottomMargin * this.stateTimer / 300;
        }

        if (visible) {
            // Logo and footer also appear during both slides; every other drawing below waits for
            // the active state.
            if (this.menuMode == MODE_MAIN || this.menuMode == 8) {
                this.logoSprite.draw(g, width - this.logoWidth >> 1, logoY);
                this.footerSprite.draw(g, width - this.footerWidth >> 1, footerY);
            }

            if (this.state == STATE_ACTIVE) {
                // Every screen except 0 and 8 covers the whole view with a fill and a nine-patch
                // frame before its content.
                if (this.menuMode != MODE_MAIN && this.menuMode != 8) {
                    g.setColor(65535);
                    g.fillRect(0, 0, this.game.viewWidth, this.game.viewHeight);
                    this.drawFrame(g);
                    this.drawHint(g);
                }

                // World selection: rows sit at 30%, 50% and 75% of the height. The total-time
                // panel is always shown, the world record panel only when that world has a record,
                // and the world picture has arrows toward any neighbouring worlds.
                if (this.menuMode == 1) {
                    int firstRow = 30;
                    int secondRow = 50;
                    int imageRow = 75;
                    int percent = 100;
                    int panelWidth = this.game.viewWidth * 80 / 100;
                    int panelHeight = this.titleFont.font.lineHeight + 4;
                    int panelX = (this.game.viewWidth - panelWidth) / 2;
                    int panelY = this.game.viewHeight * firstRow / percent - panelHeight / 2;
                    buf.clear();
                    buf.renderLine(132);
                    this.titleFont.drawText(g, buf, 5, panelY - this.titleFont.font.lineHeight);
                    this.drawLabelPanel(g, panelX, panelY, panelWidth, panelHeight, this.game.inputHandler.getTotalTime(), this.game.inputHandler.getTotalCount());
                    // The world number is used minus one as an index, so it must lie from 1 to 3
                    // to match the image arrays.
                    int world = this.game.actorManager.getWorld(this.game.actorManager.cursor);
                    if (this.game.inputHandler.hasWorldRecord(world)) {
                        int recordWidth = this.game.viewWidth * 80 / 100;
                        int recordHeight = this.titleFont.font.lineHeight + 4;
                        int recordX = (this.game.viewWidth - recordWidth) / 2;
                        int recordY = this.game.viewHeight * secondRow / percent - recordHeight / 2;
                        buf.clear();
                        buf.renderLine(129);
                        this.titleFont.drawText(g, buf, 5, recordY - this.titleFont.font.lineHeight);
                        this.drawLabelPanel(g, recordX, recordY, recordWidth, recordHeight, this.game.inputHandler.getWorldBestTime(), this.game.inputHandler.getWorldBestCount());
                    }

                    // The first paint after a world change only loads the picture, so the picture
                    // and its arrows appear from the next frame on.
                    if (this.levelImages[world - 1] != null) {
                        int imageX = this.game.viewWidth / 2 - this.levelImages[world - 1].getWidth() / 2;
                        int imageY = this.game.viewHeight * imageRow / percent - this.levelImages[world - 1].getHeight() / 2;
                        this.levelImages[world - 1].draw(g, imageX, imageY);
                        if (world > 1) {
                            this.upArrow.draw(g, this.game.viewWidth * 25 / 100, this.game.viewHeight * imageRow / percent);
                        }

                        if (world < this.game.actorManager.getWorldCount()) {
                            this.downArrow.draw(g, this.game.viewWidth * 75 / 100, this.game.viewHeight * imageRow / percent);
                        }
                    } else {
                        this.levelImages[world - 1] = UiImage.load(this.worldImagePaths[world - 1]);
                    }
                } else if (this.menuMode != 2 && this.menuMode != 4) {
                    // Results screens 3 and 5 are handled here; screens 6 and 7 draw nothing in
                    // this block and show only the item list below.
                    if (this.menuMode == 3 || this.menuMode == 5) {
                        // The title text id comes from the world of the level just played. Worlds
                        // 1 to 3 also append the level number, while the fallback id 120 is shown
                        // alone.
                        int titleId = 120;
                        int world = this.game.actorManager.getWorld(this.game.inputHandler.currentLevel);
                        if (world == 1) {
                            titleId = 124;
                        } else if (world == 2) {
                            titleId = 125;
                        } else if (world == 3) {
                            titleId = 126;
                        }

                        buf.clear();
                        buf.renderLine(titleId);
                        if (titleId != 120) {
                            buf.appendChar(' ');
                            buf.appendInt(this.game.actorManager.getLevelNumber(this.game.inputHandler.currentLevel));
                        }

                        int titleWidth = this.headerFont.measureText(this.game.textBuffer);
                        int titleX = (this.game.viewWidth - titleWidth) / 2;
                        int titleY = 6;
                        this.headerFont.drawText(g, this.game.textBuffer, titleX, titleY);
                        buf.clear();
                        if (this.menuMode == 3) {
                            buf.renderLine(102);
                        } else {
                            buf.renderLine(103);
                        }

                        // The banner text (id 102 for screen 3, 103 for screen 5) is drawn centred
                        // on a coloured strip one title line tall, placed just under the header.
                        int bannerWidth = this.titleFont.measureText(buf);
                        int bannerY = titleY + this.headerFont.font.lineHeight + this.headerFont.font.spacingY;
                        g.setColor(16765440);
                        g.fillRect(0, bannerY, this.game.viewWidth, this.titleFont.font.lineHeight + this.headerFont.font.spacingY);
                        this.titleFont.drawText(g, buf, (this.game.viewWidth - bannerWidth) / 2, bannerY);
                        int row8 = 8;
                        int row10 = 10;
                        int row12 = 12;
                        int row15 = 15;
                        int row19 = 19;
                        int row21 = 21;
                        int row27 = 27;
                        int rows = 32;
                        if (this.menuMode == 3) {
                            // When the finished level is number 5 of its world and another world
                            // follows, the next world's picture is shown between two lines of
                            // text. The world number indexes the picture array unchanged, so it
                            // selects the following world's slot.
                            if (this.game.actorManager.getLevelNumber(this.game.inputHandler.currentLevel) == 5) {
                                int nextWorld = this.game.actorManager.getWorld(this.game.inputHandler.currentLevel);
                                if (nextWorld < this.game.actorManager.getWorldCount()) {
                                    buf.clear();
                                    buf.renderLine(121);
                                    int textWidth = this.titleFont.measureText(buf);
                                    int lineHeight = this.titleFont.font.lineHeight;
                                    int textX = (this.game.viewWidth - textWidth) / 2;
                                    int textY = bannerY + lineHeight;
                                    this.titleFont.drawText(g, buf, textX, textY);
                                    // The picture loads on the first frame and is drawn from the
                                    // next one on. The unlock line below it uses the picture's
                                    // height to place itself.
                                    if (this.levelImages[nextWorld] != null) {
                                        int imageX = this.game.viewWidth / 2 - this.levelImages[nextWorld].getWidth() / 2;
                                        this.levelImages[nextWorld].draw(g, imageX, textY + lineHeight);
                                    } else {
                                        this.levelImages[nextWorld] = UiImage.load(this.worldImagePaths[nextWorld]);
                                    }

                                    buf.clear();
                                    buf.renderLine(122);
                                    this.titleFont.measureText(buf);
                                    int unlockY = textY + this.titleFont.font.lineHeight + this.levelImages[nextWorld].getHeight();
                                    this.titleFont.drawText(g, buf, textX, unlockY);
                                } else if (this.starsImage == null) {
                                    // After the last world, the ending screen needs three images.
                                    // Each paint loads at most one of them, and nothing is drawn
                                    // until all three are present.
                                    this.starsImage = UiImage.load("/endstars.png");
                                } else if (this.cloudsImage == null) {
                                    this.cloudsImage = UiImage.load("/endclds.png");
                                } else if (this.rfdImage == null) {
                                    this.rfdImage = UiImage.load("/endrfd.png");
                                } else {
                                    // Stars tile the whole view, a coloured band near the top
                                    // carries text id 131, clouds tile along the bottom edge, and
                                    // the third image is centred.
                                    int startX = 0;
                                    int startY = 0;
                                    for (int tileY = 0; tileY < this.game.viewHeight; tileY += this.starsImage.getHeight()) {
                                        for (int tileX = 0; tileX < this.game.viewWidth; tileX += this.starsImage.getWidth()) {
                                            this.starsImage.draw(g, tileX, tileY);
                                        }
                                    }

                                    g.setColor(16776960);
                                    g.fillRect(0, 10, this.game.viewWidth, this.titleFont.font.lineHeight + this.headerFont.font.spacingY);
                                    buf.clear();
                                    buf.renderLine(131);
                                    int textWidth = this.titleFont.measureText(buf);
                                    int textX = (this.game.viewWidth - textWidth) / 2;
                                    this.titleFont.drawText(g, buf, textX, 11);
                                    int cloudsStart = 0;
                                    int cloudsY = this.game.viewHeight - this.cloudsImage.getHeight();
                                    for (int cloudsX = 0; cloudsX < this.game.viewWidth; cloudsX += this.cloudsImage.getWidth()) {
                                        this.cloudsImage.draw(g, cloudsX, cloudsY);
                                    }

                                    int rfdX = (this.game.viewWidth - this.rfdImage.getWidth()) / 2;
                                    int rfdY = (this.game.viewHeight - this.rfdImage.getHeight()) / 2;
                                    this.rfdImage.draw(g, rfdX, rfdY);
                                }
                            } else {
                                // Other results on screen 3 stack panels for the last run, the
                                // best run and, if one exists, the bonus record, at rows 15, 21
                                // and 27 of 32. With a 320-pixel view and 20-pixel panels, the
                                // first panel's top is at 320*15/32-20 = 130.
                                int panelWidth = this.game.viewWidth * 80 / 100;
                                int panelHeight = this.titleFont.font.lineHeight + 4;
                                int panelX = (this.game.viewWidth - panelWidth) / 2;
                                // Each label is drawn one line above its panel and then again one
                                // line plus spacing above it.
                                int timeY = this.game.viewHeight * row15 / rows - panelHeight;
                                buf.clear();
                                buf.renderLine(127);
                                int timeLabelX = 5;
                                this.titleFont.drawText(g, buf, timeLabelX, timeY - this.titleFont.font.lineHeight);
                                this.titleFont.measureText(buf);
                                int timeTextX = panelX;
                                int timeLabelY = timeY - (this.titleFont.font.lineHeight + this.headerFont.font.spacingY);
                                this.titleFont.drawText(g, buf, timeLabelX, timeLabelY);
                                this.drawLabelPanel(g, panelX, timeY, panelWidth, panelHeight, this.game.inputHandler.lastTime, this.game.inputHandler.lastCount);
                                int bestY = this.game.viewHeight * row21 / rows - panelHeight;
                                bestY += 2;
                                buf.clear();
                                buf.renderLine(128);
                                int bestLabelX = 5;
                                this.titleFont.drawText(g, buf, bestLabelX, bestY - this.titleFont.font.lineHeight);
                                this.titleFont.measureText(buf);
                                int bestTextX = panelX;
                                int bestLabelY = bestY - (this.titleFont.font.lineHeight + this.headerFont.font.spacingY);
                                this.titleFont.drawText(g, buf, bestLabelX, bestLabelY);
                                this.drawLabelPanel(g, panelX, bestY, panelWidth, panelHeight, this.game.inputHandler.getBestTime(this.game.inputHandler.currentLevel), this.game.inputHandler.getBestCount(this.game.inputHandler.currentLevel));
                                // The bonus panel only appears when the current level has a bonus
                                // record.
                                if (this.game.inputHandler.hasBonusRecord(this.game.inputHandler.currentLevel)) {
                                    int bonusY = this.game.viewHeight * row27 / rows - panelHeight;
                                    buf.clear();
                                    buf.renderLine(129);
                                    int bonusLabelX = 5;
                                    this.titleFont.drawText(g, buf, bonusLabelX, bonusY - this.titleFont.font.lineHeight);
                                    this.titleFont.measureText(buf);
                                    int bonusTextX = panelX;
                                    int bonusLabelY = bonusY - (this.titleFont.font.lineHeight + this.headerFont.font.spacingY);
                                    this.titleFont.drawText(g, buf, bonusLabelX, bonusLabelY);
                                    this.drawLabelPanel(g, panelX, bonusY, panelWidth, panelHeight, this.game.inputHandler.getBonusTime(this.game.inputHandler.currentLevel), this.game.inputHandler.getBonusCount(this.game.inputHandler.currentLevel));
                                }
                            }
                        } else {
                            int panelWidth = this.game.viewWidth * 80 / 100;
                            boolean compact = this.game.viewHeight - (bannerY + this.boldFont.font.lineHeight + this.titleFont.font.lineHeight) < (this.titleFont.font.lineHeight + this.titleFont.font.spacingY) * 5;
                            // The panel is tall enough for two or four text rows, or for as many
                            // sprite rows if those are taller. With 14-pixel lines, spacing 2 and
                            // 18-pixel sprites in four rows, 66 rises to 82.
                            int panelHeight = (this.titleFont.font.lineHeight + this.titleFont.font.spacingY) * (compact ? 2 : 4) + this.titleFont.font.spacingY;
                            int spriteHeight = (this.pinkSprite.getMaxHeight() + 2) * (compact ? 2 : 4) + 2;
                            if (spriteHeight > panelHeight) {
                                panelHeight = spriteHeight;
                            }

                            int panelX = this.game.viewWidth - panelWidth >> 1;
                            int panelY = this.game.viewHeight * row19 / rows - panelHeight / 2;
                            buf.clear();
                            buf.renderLine(133);
                            this.titleFont.drawText(g, buf, 5, panelY - this.titleFont.font.lineHeight);
                            int lastTime = this.game.inputHandler.lastTime;
                            // The just-finished time is passed as the compared value, so the
                            // medals reflect this run.
                            this.drawTitledPanel(g, panelX, panelY, panelWidth, panelHeight, this.game.inputHandler.getFirstTargetTime(this.game.inputHandler.currentLevel), this.game.inputHandler.getSecondTargetTime(this.game.inputHandler.currentLevel), this.game.inputHandler.getThirdTargetTime(this.game.inputHandler.currentLevel), lastTime, compact);
                        }
                    }
                } else {
                    // Level selection (screens 2 and 4) places the banner, panels and level number
                    // at fixed percentages of the view height.
                    int titleRow = 20;
                    int infoRow = 40;
                    int middleRow = 48;
                    int bonusRow = 60;
                    int levelRow = 80;
                    int percent = 100;
                    buf.clear();
                    if (this.menuMode == 2) {
                        buf.renderLine(102);
                    } else {
                        buf.renderLine(103);
                    }

                    int bannerWidth = this.titleFont.measureText(buf);
                    int bannerY = this.game.viewHeight * titleRow / percent - this.titleFont.font.lineHeight / 2;
                    g.setColor(16765440);
                    g.fillRect(0, bannerY - 1, this.game.viewWidth, this.titleFont.font.lineHeight + 2);
                    this.titleFont.drawText(g, buf, (this.game.viewWidth - bannerWidth) / 2, bannerY);
                    // Screen 2 shows the cursor level's best time and count, and below it the
                    // bonus record when that level has one.
                    if (this.menuMode == 2) {
                        int panelWidth = this.game.viewWidth * 80 / 100;
                        int panelHeight = this.titleFont.font.lineHeight + 4;
                        int panelX = (this.game.viewWidth - panelWidth) / 2;
                        int panelY = this.game.viewHeight * infoRow / percent - panelHeight / 2;
                        buf.clear();
                        buf.renderLine(133);
                        int labelX = 5;
                        this.titleFont.drawText(g, buf, labelX, panelY - this.titleFont.font.lineHeight);
                        this.drawLabelPanel(g, panelX, panelY, panelWidth, panelHeight, this.game.inputHandler.getBestTime(this.game.actorManager.cursor), this.game.inputHandler.getBestCount(this.game.actorManager.cursor));
                        if (this.game.inputHandler.hasBonusRecord(this.game.actorManager.cursor)) {
                            int bonusY = this.game.viewHeight * bonusRow / percent - panelHeight / 2;
                            buf.clear();
                            buf.renderLine(129);
                            this.titleFont.drawText(g, buf, labelX, bonusY - this.titleFont.font.lineHeight);
                            this.drawLabelPanel(g, panelX, bonusY, panelWidth, panelHeight, this.game.inputHandler.getBonusTime(this.game.actorManager.cursor), this.game.inputHandler.getBonusCount(this.game.actorManager.cursor));
                        }
                    } else {
                        // Screen 4 centres the target-time panel vertically. Its compact test also
                        // reserves the bottom 20% of the view for the level number.
                        int panelWidth = this.game.viewWidth * 80 / 100;
                        boolean compact = this.game.viewHeight - (bannerY + this.boldFont.font.lineHeight + (this.game.viewHeight * (percent - levelRow) / percent + this.boldFont.font.lineHeight / 2) + this.titleFont.font.lineHeight)
                                < (this.titleFont.font.lineHeight + this.titleFont.font.spacingY) * 5;
                        int panelHeight = (this.titleFont.font.lineHeight + this.titleFont.font.spacingY) * (compact ? 2 : 4) + this.titleFont.font.spacingY;
                        int spriteHeight = (this.pinkSprite.getMaxHeight() + 2) * (compact ? 2 : 4) + 2;
                        if (spriteHeight > panelHeight) {
                            panelHeight = spriteHeight;
                        }

                        int panelX = this.game.viewWidth - panelWidth >> 1;
                        int panelY = this.game.viewHeight - panelHeight >> 1;
                        buf.clear();
                        buf.renderLine(133);
                        this.titleFont.drawText(g, buf, 5, panelY - this.titleFont.font.lineHeight);
                        int bestTime = this.game.inputHandler.getBestTime(this.game.actorManager.cursor);
                        this.drawTitledPanel(g, panelX, panelY, panelWidth, panelHeight, this.game.inputHandler.getFirstTargetTime(this.game.actorManager.cursor), this.game.inputHandler.getSecondTargetTime(this.game.actorManager.cursor), this.game.inputHandler.getThirdTargetTime(this.game.actorManager.cursor), bestTime, compact);
                    }

                    // Level number within its world for the cursor, shown large in bold.
                    int level = this.game.actorManager.getLevelNumber(this.game.actorManager.cursor);
                    // On screen 2, level 16 shows a picture instead of its number; the picture
                    // loads on one frame and is drawn from the next.
                    if (this.menuMode == 2 && level == 16) {
                        if (this.diamondImage == null) {
                            this.diamondImage = UiImage.load("/giganticdiamond.png");
                        } else {
                            int imageX = (this.game.viewWidth - this.diamondImage.getWidth()) / 2;
                            int imageY = this.game.viewHeight * levelRow / percent - this.diamondImage.getHeight() / 2;
                            this.diamondImage.draw(g, imageX, imageY);
                        }
                    } else {
                        buf.clear();
                        buf.appendInt(level);
                        int numberWidth = this.boldFont.measureText(buf);
                        this.boldFont.drawText(g, buf, (this.game.viewWidth - numberWidth) / 2, this.game.viewHeight * levelRow / percent - this.boldFont.font.lineHeight / 2);
                    }

                    // The arrow toward lower levels appears above level 1; the one toward higher
                    // levels appears only outside demo mode, and only below the unlocked count.
                    if (level > 1) {
                        this.upArrow.draw(g, this.game.viewWidth * 2 / 8, this.game.viewHeight * levelRow / percent);
                    }

                    if (!GameMidlet.getInstance().isDemoMode() && level < this.game.actorManager.getUnlockedLevels()) {
                        this.downArrow.draw(g, this.game.viewWidth * 6 / 8, this.game.viewHeight * levelRow / percent);
                    }
                }

                // The highlight is centred on the selected row's middle. Its width is the item
                // width plus 8, but at least 80% of the view. With `listX` 100, row 3 selected,
                // scroll 1 and 20-pixel rows, the centre is at y = 100+40+10 = 150.
                if (this.itemCount > 0) {
                    int highlightY = this.listX + (this.selectedIndex - this.scrollOffset) * this.itemHeight + this.itemHeight / 2 + listOffset;
                    int highlightWidth = this.menuItems[this.selectedIndex].index + 8;
                    if (highlightWidth < width * 80 / 100) {
                        highlightWidth = width * 80 / 100;
                    }

                    this.drawSelectHighlight(g, (width - highlightWidth) / 2, highlightY - 2, highlightWidth, this.titleFont.font.lineHeight + 8);
                    int itemY = this.listX + listOffset;

                    // Only the `visibleItems` rows from `scrollOffset` onward are drawn, each
                    // centred using the width stored in its `index`.
                    for (int index = this.scrollOffset; index < this.scrollOffset + this.visibleItems && index < this.itemCount; ++index) {
                        TextSpan item = this.menuItems[index];
                        this.titleFont.drawText(g, item.text, width - item.index >> 1, itemY);
                        itemY += this.itemHeight;
                    }

                    // Scroll markers are drawn only when the list is longer than the window: one
                    // above the first row while earlier rows are hidden, and one below the last
                    // row while later rows are hidden.
                    if (this.visibleItems < this.itemCount) {
                        int upY = this.listX + listOffset;
                        int downY = this.listX + listOffset + this.itemHeight * this.visibleItems;
                        upY -= 4;
                        downY -= 2;
                        if (this.scrollOffset > 0) {
                            this.showUpArrow = true;
                            this.upArrowX = width >> 1;
                            this.upArrowY = upY;
                            this.leftArrow.draw(g, this.upArrowX, this.upArrowY);
                        }

                        if (this.scrollOffset < this.itemCount - this.visibleItems) {
                            this.showDownArrow = true;
                            this.downArrowX = width >> 1;
                            this.downArrowY = downY;
                            this.rightArrow.draw(g, this.downArrowX, this.downArrowY);
                        }
                    }
                }

                // Widgets such as popups are painted last so they cover the menu.
                this.uiManager.paintSprites(g);
            }
        }

        // Restores the clip saved at entry, whatever the drawing calls above have set it to.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws a bordered box with `titleSprite` and a left-aligned time on the left, and the count
     * right-aligned 2 pixels from the right edge with `titleEndSprite` just before it. With x 20,
     * width 200, count width 12 and a 10-pixel sprite, the count starts at 206 and the sprite at
     * 196.
     */
    public void drawLabelPanel(Graphics g, int x, int y, int width, int height, int timeMs, int count) {
        TextBuffer buf = this.game.textBuffer;
        g.setColor(16777215);
        g.fillRect(x, y, width, height);
        g.setColor(255);
        g.drawRect(x, y, width, height);
        this.titleSprite.draw(g, x + 2, y + (height - this.titleSprite.getMaxHeight()) / 2);
        this.drawTimeText(g, this.titleFont, timeMs, x + 2 + this.titleSprite.getMaxWidth(), y + (height - this.titleFont.font.lineHeight) / 2, 0);
        buf.clear();
        // A negative count is shown as 0.
        if (count < 0) {
            count = 0;
        }

        buf.appendInt(count);
        int countWidth = this.titleFont.measureText(buf);
        this.titleFont.drawText(g, buf, x + width - countWidth - 2, y + (height - this.titleFont.font.lineHeight) / 2);
        this.titleEndSprite.draw(g, x + width - countWidth - 2 - this.titleEndSprite.getMaxWidth(), y + (height - this.titleSprite.getMaxHeight()) / 2);
    }

    /**
     * Stretches a three-slice image across `width`, centred vertically on `y`.
     */
    public void drawSelectHighlight(Graphics g, int x, int y, int width, int height) {
        // The first call only loads the image; drawing starts on the next paint.
        if (this.highlightImage == null) {
            this.highlightImage = UiImage.load("/menuselect.png");
        } else {
            // The image is split into left cap, stretched middle and right cap
            int top = y - this.highlightImage.getHeight() / 2;
            int imageWidth = this.highlightImage.getWidth();
            int imageHeight = this.highlightImage.getHeight();
            // The image is cut into thirds. The left and right thirds keep their width, and the
            // middle third is stretched to fill what remains. A 30-pixel image across 200 pixels
            // gives two 10-pixel caps and a 180-pixel middle.
            Popup.drawRegion(g, this.highlightImage, 0, 0, imageWidth / 3, imageHeight, x, top, imageWidth / 3, imageHeight);
            Popup.drawRegion(g, this.highlightImage, imageWidth / 3, 0, imageWidth / 3, imageHeight, x + imageWidth / 3, top, width - imageWidth * 2 / 3, imageHeight);
            Popup.drawRegion(g, this.highlightImage, imageWidth * 2 / 3, 0, imageWidth / 3, imageHeight, x + width - imageWidth / 3, top, imageWidth / 3, imageHeight);
        }
    }

    /**
     * Draws nine-patch slot 1 from the sprite manager over the whole view. Corners keep their
     * size, edges stretch along one axis and the centre fills the rest.
     */
    public void drawFrame(Graphics g) {
        int x = 0;
        int y = 0;
        int width = this.game.viewWidth;
        int height = this.game.viewHeight;
        NinePatch frame = SpriteManager.ninePatches[1];
        UiImage image = SpriteManager.ninePatchImages[1];
        // Corners and the top and bottom edges are inset 2 pixels from the view's top and bottom.
        Popup.drawRegion(g, image, frame.topLeftX, frame.topLeftY, frame.topLeftWidth, frame.topLeftHeight, x, y + 2, frame.topLeftWidth, frame.topLeftHeight);
        Popup.drawRegion(g, image, frame.topRightX, frame.topRightY, frame.topRightWidth, frame.topRightHeight, x + width - frame.topRightWidth, y + 2, frame.topRightWidth, frame.topRightHeight);
        Popup.drawRegion(g, image, frame.bottomLeftX, frame.bottomLeftY, frame.bottomLeftWidth, frame.bottomLeftHeight, x, y + height - frame.bottomLeftHeight - 2, frame.bottomLeftWidth, frame.bottomLeftHeight);
        Popup.drawRegion(g, image, frame.bottomRightX, frame.bottomRightY, frame.bottomRightWidth, frame.bottomRightHeight, x + width - frame.bottomRightWidth, y + height - frame.bottomRightHeight - 2, frame.bottomRightWidth, frame.bottomRightHeight);
        Popup.drawRegion(g, image, frame.topEdgeX, frame.topEdgeY, frame.topEdgeWidth, frame.topEdgeHeight, x + frame.topLeftWidth, y + 2, width - frame.topLeftWidth - frame.topRightWidth, frame.topEdgeHeight);
        Popup.drawRegion(g, image, frame.bottomEdgeX, frame.bottomEdgeY, frame.bottomEdgeWidth, frame.bottomEdgeHeight, x + frame.bottomLeftWidth, y + height - frame.bottomEdgeHeight - 2, width - frame.bottomLeftWidth - frame.bottomRightWidth, frame.bottomEdgeHeight);
        // Side edges span the height left between the top and bottom corners on their own side.
        Popup.drawRegion(g, image, frame.leftEdgeX, frame.leftEdgeY, frame.leftEdgeWidth, frame.leftEdgeHeight, x, y + frame.topLeftHeight, frame.leftEdgeWidth, height - frame.topLeftHeight - frame.bottomLeftHeight);
        Popup.drawRegion(g, image, frame.rightEdgeX, frame.rightEdgeY, frame.rightEdgeWidth, frame.rightEdgeHeight, x + width - frame.rightEdgeWidth, y + frame.topLeftHeight, frame.rightEdgeWidth, height - frame.topRightHeight - frame.bottomRightHeight);
        Popup.drawRegion(g, image, frame.centerX, frame.centerY, frame.centerWidth, frame.centerHeight, x + frame.leftEdgeWidth, y + frame.topEdgeHeight, width - frame.leftEdgeWidth - frame.rightEdgeWidth, height - frame.topEdgeHeight - frame.bottomEdgeHeight);
    }

    /**
     * Handles key presses. While a widget has focus, the key goes only to it. Otherwise, on an
     * active menu, keys 1 and 2 move the selection on every screen. Keys 3, 4 and 0 then act
     * according to the screen.
     */
    public void handleKey(int key) {
        if (this.uiManager.hasFocus()) {
            this.uiManager.forwardPress(key);
        } else if (this.state == STATE_ACTIVE) {
            if (key != 0) {
                if (key == 2) {
                    this.moveDown();
                } else if (key == 1) {
                    this.moveUp();
                }
            }

            // Screens 0 and 8 take only movement here; their key 0 is handled on release by
            // `handlePress`.
            if (this.menuMode != MODE_MAIN && this.menuMode != 8) {
                if (this.menuMode == 1) {
                    if (key == 3) {
                        this.game.actorManager.previousWorld();
                    } else if (key == 4) {
                        this.game.actorManager.nextWorld();
                    } else if (key == 0) {
                        this.setMenu(2);
                    }
                } else if (this.menuMode == 2) {
                    // On screen 2, key 4 cannot step to the next level in demo mode.
                    if (key == 3) {
                        this.game.actorManager.previousLevel();
                    } else if (key == 4) {
                        if (!GameMidlet.getInstance().isDemoMode()) {
                            this.game.actorManager.nextLevel();
                        }
                    } else if (key == 0) {
                        // Starts the chosen level in game mode 0: closes the menu, stops the game
                        // and loads the cursor level. It then resets the screen to 0, so the next
                        // `open` shows the main list.
                        this.close();
                        this.game.stopGame();
                        this.game.actorManager.gameMode = 0;
                        this.game.popupManager.loadLevel((short) this.game.actorManager.cursor, -2, -1);
                        this.setMenu(0);
                    }
                } else if (this.menuMode == 4) {
                    if (key == 3) {
                        this.game.actorManager.previousLevel();
                    } else if (key == 4) {
                        this.game.actorManager.nextLevel();
                    } else if (key == 0) {
                        // Same as above for game mode 1, with the intro timer preset to 2999.
                        this.close();
                        this.game.stopGame();
                        this.game.actorManager.gameMode = 1;
                        this.game.actorManager.introTimer = 2999;
                        this.game.popupManager.loadLevel((short) this.game.actorManager.cursor, -2, -1);
                        this.setMenu(0);
                    }
                } else if (this.menuMode == 3) {
                    if (key == 0) {
                        this.setMenu(2);
                    }
                } else if (this.menuMode == 5 && key == 0) {
                    this.setMenu(4);
                }
            }
        }
    }

    /**
     * Opens the exit question (text 70) with action 18. The second option is offered only when the
     * midlet has a more-games URL.
     */
    public void openMainMenu() {
        this.pendingAction = 18;
        GameMidlet midlet = GameMidlet.getInstance();
        String url = midlet.getMoreGamesUrl();
        if (url != null) {
            this.showDialog(70, "Beenden", "Kaufen");
        } else {
            this.showDialog(70, "Beenden", null);
        }

        this.updateSoftKeys();
    }

    /**
     * Handles key releases: a focused widget gets the release, key 0 activates the selected item,
     * and key 5 asks to quit or steps back, depending on the screen.
     */
    public void handlePress(int key) {
        if (this.uiManager.hasFocus()) {
            this.uiManager.forwardRelease(key);
        } else if (this.state == STATE_ACTIVE) {
            String label;
            // Key 0 with an empty list does nothing; `activateSelected` is never reached in that
            // case.
            if (key == 0) {
                if (this.itemCount > 0) {
                    this.activateSelected();
                    return;
                }
            } else if (key == 5) {
                // On the main screen, key 5 asks the quit question with action 2. A third option
                // is added only when the midlet has an exit link: a fixed label in demo mode,
                // otherwise the more-games label or a fixed label when none is set.
                if (this.menuMode == MODE_MAIN) {
                    this.pendingAction = 2;
                    label = GameMidlet.getInstance().getMoreGamesLabel();
                    if (GameMidlet.getInstance().isDemoMode()) {
                        if (GameMidlet.getInstance().hasExitLink()) {
                            this.showDialog(137, "Nein", "Ja", "Spiel kaufen");
                        } else {
                            this.showDialog(137, "Nein", "Ja");
                        }
                    } else if (GameMidlet.getInstance().hasExitLink()) {
                        if (label != null) {
                            this.showDialog(137, "Nein", "Ja", label);
                        } else {
                            this.showDialog(137, "Nein", "Ja", "Kaufen");
                        }
                    } else {
                        this.showDialog(137, "Nein", "Ja");
                    }
                } else if (this.menuMode != 8) {
                    // The in-game screen ignores key 5. Results screens return to their selection
                    // screens (3 to 1, 5 to 0), and every other screen goes to `returnMode`.
                    if (this.menuMode == 3) {
                        this.setMenu(1);
                    } else if (this.menuMode == 5) {
                        this.setMenu(0);
                    } else {
                        this.setMenu(this.returnMode);
                    }
                }
            }

        }
    }

    /**
     * Switches to `mode`, picks its hint and back target, adjusts the level cursor where the
     * screen needs it, and rebuilds the list. Opening screen 6 from 8 and then 7 and going back
     * gives 6 with back target 8, then 7 with the saved target 8, then 6 with 8 again.
     */
    public void setMenu(int mode) {
        this.scrollPos = 0;
        this.hintIcon = -1;
        int previousMode = this.menuMode;
        this.menuMode = mode;
        // Screen 6's back target depends on where it was opened from: 8, the saved value when
        // coming from 7, and 0 otherwise.
        if (this.menuMode == 6) {
            this.hintIcon = 86;
            if (previousMode == 8) {
                this.returnMode = 8;
            } else if (previousMode == 7) {
                this.returnMode = this.settingsReturnMode;
            } else {
                this.returnMode = 0;
            }
        } else if (this.menuMode == 7) {
            // Keeps screen 6's back target before overwriting it, so the way back from 7 to 6 can
            // restore it.
            this.hintIcon = 105;
            this.settingsReturnMode = this.returnMode;
            this.returnMode = 6;
        } else if (this.menuMode == 1) {
            // World selection calls `selectLevel(1, 1)` when the cursor is in world 5, and screen
            // 4 moves the cursor into world 5.
            this.hintIcon = 102;
            this.returnMode = 0;
            if (this.game.actorManager.getWorld(this.game.actorManager.cursor) == 5) {
                this.game.actorManager.selectLevel(1, 1);
            }
        } else if (this.menuMode == 2) {
            // A cursor past the unlocked count is reset with `selectLevel(1, world)`.
            this.hintIcon = 112;
            this.returnMode = 1;
            if (this.game.actorManager.getLevelNumber(this.game.actorManager.cursor) > this.game.actorManager.getUnlockedLevels()) {
                this.game.actorManager.selectLevel(1, this.game.actorManager.getWorld(this.game.actorManager.cursor));
            }

            // In demo mode the cursor steps back one place when the level number is above 1.
            if (GameMidlet.getInstance().isDemoMode() && this.game.actorManager.getLevelNumber(this.game.actorManager.cursor) > 1) {
                --this.game.actorManager.cursor;
            }
        } else if (this.menuMode == 4) {
            // Unless the cursor is already in world 5, it moves there with `selectLevel(1, 5)`.
            this.hintIcon = 112;
            this.returnMode = 0;
            if (this.game.actorManager.getWorld(this.game.actorManager.cursor) != 5) {
                this.game.actorManager.selectLevel(1, 5);
            }

            this.returnMode = 0;
        } else if (this.menuMode == 5) {
            this.returnMode = 4;
        } else if (this.menuMode == 8) {
            this.returnMode = 0;
        }

        this.buildMenu();
    }

    /**
     * Sets the HUD font and the two soft-key ids from the screen, the activity state and the
     * pending action. Because screen 6 depends on the selected row, `clampScroll` calls this after
     * each move there.
     */
    public void updateSoftKeys() {
        if (this.menuMode != MODE_MAIN && this.menuMode != 8 && this.isActive()) {
            this.game.setHud(this.uiManager.acquireLayout((short) 4), 65535);
        } else {
            this.game.setHud(this.titleFont, 65535);
        }

        // An inactive or sliding-out menu always gets the same pair (3, 0).
        if (!this.isActive()) {
            this.game.setHudButtons(3, 0);
            return;
        }

        // On the main screen the pair depends on the popup tag: action 18 gets -1 as its first id,
        // the other popup tags share one pair, and no popup gives (5, 4).
        switch (this.menuMode) {
            case 0:
                switch (this.pendingAction) {
                    case 2:
                        this.game.setHudButtons(1, 4);
                        return;
                    case 15:
                    case 16:
                    case 17:
                    case 19:
                    case 20:
                        this.game.setHudButtons(1, 4);
                        return;
                    case 18:
                        this.game.setHudButtons(-1, 4);
                        return;
                    default:
                        this.game.setHudButtons(5, 4);
                        return;
                }
            case 3:
                if (this.pendingAction == 18) {
                    this.game.setHudButtons(-1, 4);
                    break;
                }
                this.game.setHudButtons(1, 4);
                break;
            // On screen 6 the second id differs when the first row is selected.
            case 6:
                if (this.selectedIndex == 0) {
                    this.game.setHudButtons(1, 4);
                    break;
                }
                this.game.setHudButtons(1, 2);
                break;
            case 8:
                this.game.setHudButtons(-1, 4);
                break;
            default:
                this.game.setHudButtons(1, 4);
                break;
        }
    }

    /**
     * Empties and refills `menuItems` for the current screen, then works out row height, visible
     * rows and the first row's y, and refreshes the soft keys. The font is chosen before any items
     * are added because each item stores its width measured with `titleFont`.
     */
    public void buildMenu() {
        this.itemCount = 0;
        // Screens 0 and 8 use layout 1 and the logo and footer sizes; the others use layout 4,
        // with the list starting at half the view height and the HUD height as the bottom margin.
        if (this.menuMode != MODE_MAIN && this.menuMode != 8) {
            this.titleFont = this.uiManager.acquireLayout((short) 4);
        } else {
            this.titleFont = this.uiManager.acquireLayout((short) 1);
        }

        switch (this.menuMode) {
            case 0:
            case 8:
                this.listTop = (short) this.logoSprite.getMaxHeight();
                this.bottomMargin = (short) this.footerSprite.getMaxHeight();
                break;
            default:
                this.listTop = (short) (this.game.viewHeight >> 1);
                this.bottomMargin = (short) this.game.getHudHeight();
                break;
        }

        // Items that depend on the midlet's flags: a raw label when repaint is not allowed, id 103
        // only outside demo mode, a link item chosen by demo mode and link flags, and a raw label
        // when a URL is pending.
        if (this.menuMode == MODE_MAIN) {
            if (!GameMidlet.getInstance().allowsRepaint()) {
                this.addLabel("Register");
            }

            this.addItem(102);
            if (!GameMidlet.getInstance().isDemoMode()) {
                this.addItem(103);
            }

            this.addItem(88);
            this.addItem(86);
            this.addItem(87);
            if (GameMidlet.getInstance().isDemoMode()) {
                if (GameMidlet.getInstance().hasAnyLink()) {
                    this.addItem(67);
                }
            } else if (GameMidlet.getInstance().hasMenuLink()) {
                if (GameMidlet.getInstance().getMoreGamesLabel() != null) {
                    this.addLabelItem(GameMidlet.getInstance().getMoreGamesLabel(), 80);
                } else {
                    this.addItem(66);
                }
            }

            if (((GameMidlet) this.game).hasPendingUrl()) {
                this.addLabel("More Games");
            }

            this.addItem(89);
        } else if (this.menuMode == 8) {
            // Resume and restart appear only in confirm mode, and the busy-only item only while
            // the game is busy; both need the midlet not to require resources.
            if (!GameMidlet.getInstance().allowsRepaint()) {
                this.addLabel("Register");
            }

            if (!GameMidlet.getInstance().needsResources()) {
                if (this.confirmMode) {
                    this.addItem(85);
                    this.addItem(123);
                }

                if (this.game.isBusy()) {
                    this.addItem(90);
                }
            }

            this.addItem(88);
            this.addItem(86);
            this.addItem(87);
            this.addItem(78);
        } else if (this.menuMode == 6) {
            // Each setting row uses the text id of its current value. `activateSelected` switches
            // on these same ids to cycle them: 116, 115 and 130 for the setting; 91, 93, 94 and 95
            // for volume; 113 and 114 for the sound choice.
            this.addItem(106);
            if (this.game.actorManager.settingOn) {
                if (this.game.actorManager.settingHigh) {
                    this.addItem(130);
                } else {
                    this.addItem(115);
                }
            } else {
                this.addItem(116);
            }

            // Volume maps to the highest threshold it reaches: 100, 66, 33 or 0. A player without
            // volume support shows the lowest step, and a negative volume adds no row.
            if (this.game.soundPlayer.hasVolume()) {
                int volume = this.game.soundPlayer.getVolume();
                if (volume >= 100) {
                    this.addItem(95);
                } else if (volume >= 66) {
                    this.addItem(94);
                } else if (volume >= 33) {
                    this.addItem(93);
                } else if (volume >= 0) {
                    this.addItem(91);
                }
            } else {
                this.addItem(91);
            }

            if (this.game.soundPlayer.priority == 0) {
                this.addItem(113);
            } else {
                this.addItem(114);
            }
        } else if (this.menuMode == 7) {
            this.addItem(107);
            this.addItem(108);
            this.addItem(110);
            this.addItem(109);
            this.addItem(111);
        }

        // Every rebuild starts with the first row selected and the list scrolled to the top.
        this.selectedIndex = this.scrollOffset = 0;
        this.itemHeight = (short) (this.titleFont.font.lineHeight + 4);
        if (this.menuMode != 6) {
            // Example: view 320, `listTop` 80, `bottomMargin` 40 and a 16-pixel line give 178
            // pixels, so 8 rows of 20 fit. Screen 6 ignores the logo and footer margins and
            // subtracts the header line instead.
            this.listWidth = (short) (this.game.viewHeight - this.listTop - this.bottomMargin - 4 - 2 - this.titleFont.font.lineHeight);
        } else {
            this.listWidth = (short) (this.game.viewHeight - 4 - 2 - this.headerFont.font.lineHeight);
        }

        // Visible rows are capped at the item count and never drop below 1, even for an empty
        // list.
        this.visibleItems = (short) (this.listWidth / this.itemHeight);
        if (this.visibleItems > this.itemCount) {
            this.visibleItems = (short) this.itemCount;
        }

        if (this.visibleItems == 0) {
            this.visibleItems = 1;
        }

        // The first row's y centres the visible rows in the available space. In the example above
        // with 7 items, it is 80+6+(178-140)/2 = 105. Screen 6 centres on the game's available
        // height instead, shifted down by one header line.
        if (this.menuMode != MODE_MAIN && this.menuMode != 8) {
            if (this.menuMode == 6) {
                this.listX = (short) ((this.game.getAvailableHeight() >> 1) - (this.visibleItems * this.itemHeight >> 1) + this.headerFont.font.lineHeight);
            } else {
                this.listX = (short) (this.listTop + 4 + 2 + (this.listWidth - this.visibleItems * this.itemHeight >> 1));
            }
        } else {
            this.listX = (short) (this.listTop + 4 + 2 + (this.listWidth - this.visibleItems * this.itemHeight >> 1));
        }

        // Refreshes the soft keys because the list and selection were just reset.
        this.updateSoftKeys();
    }

    /**
     * Appends a row showing the text with this id. The row's span and its 64-character buffer are
     * created on first use of the slot and reused by later builds. The id is kept for
     * `activateSelected`, and the measured width for centring.
     */
    public void addItem(int textId) {
        if (this.menuItems[this.itemCount] == null) {
            this.menuItems[this.itemCount] = new TextSpan();
            this.menuItems[this.itemCount].text = new TextBuffer(64, this.game.stringTable);
        }

        TextSpan item = this.menuItems[this.itemCount];
        item.count = textId;
        item.text.clear();
        item.text.renderLine(textId);
        item.index = this.titleFont.measureText(item.text);
        ++this.itemCount;
    }

    /**
     * Appends a row of raw text with id -1, so activating it matches no action.
     */
    public void addLabel(String label) {
        if (this.menuItems[this.itemCount] == null) {
            this.menuItems[this.itemCount] = new TextSpan();
            this.menuItems[this.itemCount].text = new TextBuffer(64, this.game.stringTable);
        }

        TextSpan item = this.menuItems[this.itemCount];
        item.count = -1;
        item.text.clear();
        item.text.appendString(label);
        item.index = this.titleFont.measureText(item.text);
        ++this.itemCount;
    }

    /**
     * Appends raw text that activates like the given id; item 80 behaves the same as 66.
     */
    public void addLabelItem(String label, int textId) {
        if (this.menuItems[this.itemCount] == null) {
            this.menuItems[this.itemCount] = new TextSpan();
            this.menuItems[this.itemCount].text = new TextBuffer(64, this.game.stringTable);
        }

        TextSpan item = this.menuItems[this.itemCount];
        item.count = textId;
        item.text.clear();
        item.text.appendString(label);
        item.index = this.titleFont.measureText(item.text);
        ++this.itemCount;
    }

    /**
     * Rewrites one row in place so that a setting can cycle without a rebuild, which would reset
     * the selection to the first row.
     */
    public void setItemText(int index, int textId) {
        TextSpan item = this.menuItems[index];
        item.count = textId;
        item.text.clear();
        item.text.renderLine(textId);
        item.index = this.titleFont.measureText(item.text);
    }

    /**
     * Moves one row down without wrapping, then keeps the selection inside the visible window.
     */
    public void moveDown() {
        if (this.selectedIndex < this.itemCount - 1) {
            ++this.selectedIndex;
        }

        this.clampScroll();
    }

    public void moveUp() {
        if (this.selectedIndex > 0) {
            --this.selectedIndex;
        }

        this.clampScroll();
    }

    /**
     * Scrolls just enough to keep the selected row visible. With 4 visible rows and scroll 0,
     * selecting row 4 makes the scroll 1; moving back to row 0 returns it to 0.
     */
    public void clampScroll() {
        if (this.selectedIndex >= this.scrollOffset + this.visibleItems) {
            this.scrollOffset = (short) (this.selectedIndex - this.visibleItems + 1);
        } else if (this.selectedIndex < this.scrollOffset) {
            this.scrollOffset = this.selectedIndex;
        }

        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        } else if (this.visibleItems < this.itemCount && this.scrollOffset > this.itemCount - this.visibleItems) {
            this.scrollOffset = (short) (this.itemCount - this.visibleItems - 1);
        }

        // Screen 6's soft keys depend on which row is selected, so they are refreshed after every
        // move there.
        if (this.menuMode == 6) {
            this.updateSoftKeys();
        }
    }

    /**
     * Runs the action tied to the selected row's text id. Rows that need an answer set
     * `pendingAction` and open a popup, and `update` finishes the action once the popup is
     * answered.
     */
    public void activateSelected() {
        int textId = this.menuItems[this.selectedIndex].count;
        if (this.itemCount > 0) {
            switch (textId) {
                // The buy question uses action 17, with its second option label chosen by demo
                // mode and the midlet's label.
                case 66:
                case 80:
                    this.pendingAction = 17;
                    if (GameMidlet.getInstance().isDemoMode()) {
                        this.showDialog(68, "Zur\u00fcck", "Spiel kaufen");
                        break;
                    }
                    if (GameMidlet.getInstance().getMoreGamesLabel() != null) {
                        this.showDialog(68, "Zur\u00fcck", GameMidlet.getInstance().getMoreGamesLabel());
                        break;
                    }
                    this.showDialog(68, "Zur\u00fcck", "Kaufen");
                    break;
                // Without a menu link, this shows text 71 with a single option and no action tag,
                // so answering only dismisses it.
                case 67:
                    if (GameMidlet.getInstance().hasMenuLink()) {
                        this.pendingAction = 20;
                        this.showDialog(70, "Zur\u00fcck", "Kaufen");
                        break;
                    }
                    this.showDialog(71, "Zur\u00fcck", null);
                    break;
                case 78:
                    this.pendingAction = 19;
                    this.showDialog(79, "Nein", "Ja");
                    break;
                case 85:
                    this.close();
                    break;
                case 86:
                    this.setMenu(6);
                    break;
                // Builds the about popup with no options: text 81, the version, a demo note in
                // demo mode, a blank line and text 82. Action 15 has no case in `update`, so
                // closing it only dismisses it.
                case 87: {
                    this.pendingAction = 15;
                    int dialogWidth = this.game.viewWidth - 16;
                    this.dialog = this.uiManager.spawnSprite((short) 8, (short) dialogWidth, (short) 8, 3, (short) 8, (short) 0, (short) 0, (short) -1, (short) -1, true, false);
                    this.dialog.textSource.clear();
                    this.dialog.textSource.renderLine(81);
                    this.dialog.textSource.appendString(this.versionString);
                    if (GameMidlet.getInstance().isDemoMode()) {
                        this.dialog.textSource.appendString(" ");
                        this.dialog.textSource.renderLine(75);
                    }

                    this.dialog.textSource.appendString("\n\n");
                    this.dialog.textSource.renderLine(82);
                    this.dialog.reset();
                    this.dialog.anchorPoint = 1;
                    this.dialog.lineStart = true;
                    this.updateSoftKeys();
                    break;
                }
                // Shows a popup with no options (action 16), loading text ids into it and, outside
                // demo mode, the midlet's more-games label when one is set.
                case 88:
                    this.pendingAction = 16;
                    if (GameMidlet.getInstance().isDemoMode()) {
                        this.showDialog(15, null, null);
                        this.dialog.setTextId(67);
                        this.dialog.setTextId(17);
                        break;
                    }
                    this.showDialog(13, null, null);
                    if (GameMidlet.getInstance().getMoreGamesLabel() != null) {
                        this.dialog.setText(GameMidlet.getInstance().getMoreGamesLabel());
                    } else {
                        this.dialog.setTextId(66);
                    }

                    this.dialog.setTextId(14);
                    break;
                case 89: {
                    this.pendingAction = 2;
                    String label = GameMidlet.getInstance().getMoreGamesLabel();
                    if (GameMidlet.getInstance().isDemoMode()) {
                        if (GameMidlet.getInstance().hasExitLink()) {
                            this.showDialog(137, "Nein", "Ja", "Spiel kaufen");
                            break;
                        }
                        this.showDialog(137, "Nein", "Ja");
                        break;
                    }
                    if (GameMidlet.getInstance().hasExitLink()) {
                        if (label != null) {
                            this.showDialog(137, "Nein", "Ja", label);
                            break;
                        }
                        this.showDialog(137, "Nein", "Ja", "Kaufen");
                        break;
                    }
                    this.showDialog(137, "Nein", "Ja");
                    break;
                }
                // Resume: in confirm mode it asks first (action 4); otherwise it closes the menu
                // and restores the game directly.
                case 90:
                    if (this.confirmMode) {
                        this.pendingAction = 4;
                        this.showDialog(141, "Abbrechen", "OK");
                        break;
                    }
                    this.close();
                    this.game.popupManager.restore();
                    this.game.popupManager.show();
                    break;
                // Volume cycles 0, 33, 66, 100 and back to 0, turning sound on when leaving 0 and
                // off when returning to it. When priority is 1, sound 5 plays as a sample.
                case 91:
                    this.game.soundPlayer.setVolume(33);
                    this.game.actorManager.setSoundEnabled(true);
                    this.setItemText(this.selectedIndex, 93);
                    if (this.game.soundPlayer.priority == 1) {
                        this.game.actorManager.playSound(5);
                    }
                    break;
                case 93:
                    this.game.soundPlayer.setVolume(66);
                    this.setItemText(this.selectedIndex, 94);
                    if (this.game.soundPlayer.priority == 1) {
                        this.game.actorManager.playSound(5);
                    }
                    break;
                case 94:
                    this.game.soundPlayer.setVolume(100);
                    this.setItemText(this.selectedIndex, 95);
                    if (this.game.soundPlayer.priority == 1) {
                        this.game.actorManager.playSound(5);
                    }
                    break;
                case 95:
                    this.game.actorManager.setSoundEnabled(false);
                    this.game.soundPlayer.setVolume(0);
                    this.setItemText(this.selectedIndex, 91);
                    if (this.game.soundPlayer.priority == 1) {
                        this.game.actorManager.playSound(5);
                    }
                    break;
                // Starting world or level selection from the in-game screen asks first (actions 13
                // and 14); otherwise it switches screens directly.
                case 102:
                    if (this.confirmMode) {
                        this.showDialog(140, "Abbrechen", "OK");
                        this.pendingAction = 13;
                        break;
                    }
                    this.setMenu(1);
                    break;
                case 103:
                    if (this.confirmMode) {
                        this.showDialog(140, "Abbrechen", "OK");
                        this.pendingAction = 14;
                        break;
                    }
                    this.setMenu(4);
                    break;
                case 105:
                    this.setMenu(7);
                    break;
                case 106:
                    this.pendingAction = 5;
                    this.showDialog(138, "Nein", "Ja");
                    break;
                // Switching to priority 1 stops the player, and switching back to 0 restarts music
                // track 3 in a loop.
                case 113:
                    this.game.soundPlayer.priority = 1;
                    this.setItemText(this.selectedIndex, 114);
                    this.game.soundPlayer.stop();
                    break;
                case 114:
                    this.game.soundPlayer.priority = 0;
                    this.setItemText(this.selectedIndex, 113);
                    this.game.actorManager.playMusic(3, true);
                    break;
                // The setting cycles off (116), then on and low (115), then on and high (130),
                // then back to off.
                case 115:
                    this.game.actorManager.settingOn = true;
                    this.game.actorManager.settingHigh = true;
                    this.setItemText(this.selectedIndex, 130);
                    break;
                case 116:
                    this.game.actorManager.settingOn = true;
                    this.game.actorManager.settingHigh = false;
                    this.setItemText(this.selectedIndex, 115);
                    break;
                case 123:
                    this.pendingAction = 9;
                    this.showDialog(144, "Nein", "Ja");
                    break;
                case 130:
                    this.game.actorManager.settingOn = false;
                    this.game.actorManager.settingHigh = false;
                    this.setItemText(this.selectedIndex, 116);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Shows the menu. From the hidden state it rebuilds the list, starts the 300 ms slide-in and
     * hides the HUD. If the menu is already shown or sliding, only the flags change, and a
     * slide-out in progress carries on. Menu music starts and any auto-close countdown is
     * cancelled.
     */
    public void open(boolean visible, boolean confirm) {
        this.menuVisible = visible;
        this.confirmMode = confirm;
        // Keeps the current level so the restart answer can reload it later.
        if (this.confirmMode) {
            this.slotIndex = (byte) this.game.actorManager.cursor;
        }

        this.game.enableSound();
        // Only a hidden menu is rebuilt and animated in; `reopen` forces the hidden state first so
        // that a menu still sliding out reopens too.
        if (this.state == STATE_HIDDEN) {
            this.buildMenu();
            this.state = STATE_ANIM_IN;
            this.stateTimer = 300;
            this.game.setHudVisible(false);
        }

        this.pendingTimer = -1;
        this.game.actorManager.playMusic(3, true);
        this.updateSoftKeys();
    }

    /**
     * Turns a sliding-out menu into a hidden one so that `open` rebuilds it and slides it in again
     * with the last flags. An active menu is left as it is.
     */
    public void reopen() {
        if (this.state == STATE_ANIM_OUT || this.state == STATE_HIDDEN) {
            this.state = STATE_HIDDEN;
        }

        this.open(this.menuVisible, this.confirmMode);
    }

    /**
     * Starts the 300 ms slide-out and switches to the cursor world's music: tracks 0, 1 and 2 for
     * worlds 1 to 3, and 0 for any other world. The HUD is hidden now and shown again by `update`
     * when the slide ends.
     */
    public void close() {
        this.state = STATE_ANIM_OUT;
        this.stateTimer = 300;
        this.menuVisible = false;
        this.confirmMode = true;
        this.game.soundPlayer.stop();
        // The world is read from the actor cursor, which level selection may have just changed.
        int world = this.game.actorManager.getWorld(this.game.actorManager.cursor);
        if (world == 1) {
            this.game.actorManager.playMusic(0, true);
        } else if (world == 2) {
            this.game.actorManager.playMusic(1, true);
        } else if (world == 3) {
            this.game.actorManager.playMusic(2, true);
        } else {
            this.game.actorManager.playMusic(0, true);
        }

        this.updateSoftKeys();
        // `updateSoftKeys` runs first and, seeing the sliding-out state, sets the inactive button
        // pair.
        this.game.setHudVisible(false);
    }

    /**
     * Sliding in counts as active, so input and soft keys work during the entry animation, while
     * `update` starts the per-frame updates only once the slide ends.
     */
    public boolean isActive() {
        return this.state == STATE_ANIM_IN || this.state == STATE_ACTIVE;
    }

    /**
     * Returns true whenever the menu is not active; while active, it returns `menuVisible`.
     */
    public boolean isHidden() {
        return !this.isActive() ? true : this.menuVisible;
    }

    /**
     * Spawns a popup as wide as the view minus 16 with text `textId`, and adds up to two option
     * labels in order. Layout runs only when at least one label was given; with none, the popup is
     * just text. The new popup replaces any earlier `dialog` reference.
     */
    public void showDialog(int textId, String first, String second) {
        int dialogWidth = this.game.viewWidth - 16;
        this.dialog = this.uiManager.spawnSprite((short) 8, (short) dialogWidth, (short) 8, 3, (short) 8, (short) 0, (short) 0, (short) -1, (short) -1, true, first != null || second != null);
        this.dialog.resetWithTextId((short) textId);
        if (first != null) {
            this.dialog.addOption(first);
        }

        if (second != null) {
            this.dialog.addOption(second);
        }

        if (first != null || second != null) {
            this.dialog.layout();
        }

        this.updateSoftKeys();
    }

    /**
     * Same as the two-option form but with a third label, which adds the third answer index
     * handled for action 2.
     */
    public void showDialog(int textId, String first, String second, String third) {
        int dialogWidth = this.game.viewWidth - 16;
        this.dialog = this.uiManager.spawnSprite((short) 8, (short) dialogWidth, (short) 8, 3, (short) 8, (short) 0, (short) 0, (short) -1, (short) -1, true, first != null || second != null);
        this.dialog.resetWithTextId((short) textId);
        if (first != null) {
            this.dialog.addOption(first);
        }

        if (second != null) {
            this.dialog.addOption(second);
        }

        if (third != null) {
            this.dialog.addOption(third);
        }

        if (first != null || second != null || third != null) {
            this.dialog.layout();
        }

        this.updateSoftKeys();
    }
}
