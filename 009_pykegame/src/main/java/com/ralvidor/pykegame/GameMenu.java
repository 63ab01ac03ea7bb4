/*
 * Runs the title and pause menu. show() builds an item list and starts a slide-in. update() moves
 * the menu through four states (hidden, sliding in, shown, sliding out) and acts on a finished
 * confirmation dialog. paint() draws the title and header sprites and the scrolling list for the
 * current state. Keys arrive through handleKeyPress for moving and the two hidden sequences, and
 * through handleSoftKey for choosing and going back. activateSelected turns the chosen item's
 * stored id into an action, often opening a dialog and setting pendingAction, which update()
 * resolves later before clearing pendingAction and dialog.
 */
package com.ralvidor.pykegame;

import com.ralvidor.maglet.Maglet;
import javax.microedition.lcdui.Graphics;

public class GameMenu {
    /**
     * matchEnd, matchNone and matchNext name the three values matchKey returns (1, 0 and 2); the
     * rest of the code compares against the literals.
     */
    private final int matchEnd = 1;
    // Entering this key sequence in the menu unlocks the full level list.
    private static final byte[] keySeqA = new byte[]{1, 1, 2, 2, 3, 4, 3, 4};
    private final int matchNone = 0;
    private final int matchNext = 2;
    // Entering this key sequence in the menu toggles the game's secret mode.
    private static final byte[] keySeqB = new byte[]{3, 3, 4, 4, 1, 2, 1, 2};
    /**
     * seqIndexA and seqIndexB count how many keys of keySeqA and keySeqB have been matched in a
     * row; handleKeyPress advances or resets them on every key while the menu is shown.
     */
    private byte seqIndexA;
    private byte seqIndexB;
    /**
     * Set once keySeqA is fully entered. It makes the level list show every level with a glyph
     * instead of only the levels with a record, and changes how a chosen level is restarted.
     */
    public boolean altLayout = false;
    public com.ralvidor.pykegame.PykeGame game;
    /**
     * 0 is hidden, 1 is sliding in, 2 is shown and taking input, and 3 is sliding out; stateTimer
     * counts down the 300 units each slide lasts.
     */
    public int state;
    public int stateTimer;
    /**
     * -1 means no delayed hide is pending; any other value counts down in update() while shown and
     * hides the menu when it runs out.
     */
    public int delayTimer;
    public boolean continueEnabled;
    public boolean progressSaved;
    /**
     * 0 is the main menu (buildPrimaryMenu), 1 is the level list (buildColorMenu) and 2 is the
     * in-game menu (buildSecondaryMenu); paint, back handling and panel text all branch on it.
     */
    public int menuMode;
    public com.ralvidor.pykegame.SpriteManager menuManager;
    public TextRenderer font;
    public DialogBox dialog;
    public boolean needsRedraw;
    boolean dialogActive;
    boolean dialogBack;
    /**
     * Records which confirmation is open: 0 none, 1 leave the application, 2 exit, 3 new game or
     * level restart, 4 load save, 5 return to main menu, 6 demo end. update() dispatches on it
     * once the dialog closes.
     */
    public int pendingAction;
    /**
     * Reused row slots for modes 0 and 2; each TextSlot keeps its action id in count and its
     * measured pixel width in start. Holds at most 16 entries.
     */
    public TextSlot[] items;
    public int itemCount;
    public short selected;
    public short scrollTop;
    public short itemHeight;
    public short listHeight;
    public short visibleRows;
    public short listY;
    public short maxItemWidth;
    /**
     * Rows of the level list (mode 1). Holds either level indices into GameData.glyphIndices
     * (altLayout) or 1-based entry numbers; 38 slots match the 38 levels buildColorMenu can scan.
     */
    public short[] itemIndices;
    public Indicator titleSprite;
    public Indicator headerSprite;
    public Indicator upArrow;
    public Indicator downArrow;
    public Indicator cursor;
    public short titleWidth;
    public short titleHeight;
    public short headerWidth;
    public short headerHeight;
    public short upArrowWidth;
    public short upArrowHeight;
    public short downArrowWidth;
    public short downArrowHeight;
    String version;
    int handle;
    TextBuffer bgBuffer;
    TextBuffer fgBuffer;
    public boolean initialized;
    public boolean exitConfirmed = false;
    /**
     * Stays true until the first direct New Game start and is set again by showDemoDialog; while
     * true, New Game starts at once without asking and the load item is left out of the main menu.
     */
    private boolean firstRun;

    /**
     * Builds the sprites and buffers; sprite sequences are not set here, so loadSprites must run
     * before the sizes it fills are used, which show() ensures.
     */
    public GameMenu(PykeGame owner) {
        this.pendingAction = 0;
        this.items = new TextSlot[16];
        this.itemIndices = new short[38];
        this.firstRun = true;
        this.game = owner;
        this.state = 0;
        this.delayTimer = -1;
        this.seqIndexA = 0;
        this.seqIndexB = 0;
        this.menuManager = new SpriteManager(this.game);
        this.font = this.menuManager.acquireSlot((short)0);
        this.titleSprite = new Indicator(this.game.mainFile, 0);
        this.headerSprite = new Indicator(this.game.mainFile, 0);
        this.upArrow = new Indicator(this.game.mainFile, 0);
        this.downArrow = new Indicator(this.game.mainFile, 0);
        this.cursor = new Indicator(this.game.mainFile, 0);
        // The version text is kept for the about box and also measured once through the shared
        // resourceBuffer into handle.
        this.version = this.game.getAppProperty2("MIDlet-Version");
        this.game.resourceBuffer.appendString(this.version);
        this.handle = this.game.resourceBuffer.measure(this.font);
        owner.setAdSlot(this.font, 790846);
        // bgBuffer and fgBuffer are the texts handed to game.setPanel for panels 0 and 1; each
        // holds up to 64 entries.
        this.bgBuffer = new TextBuffer(64, this.game.stringTable);
        this.fgBuffer = new TextBuffer(64, this.game.stringTable);
        this.initialized = false;
    }

    /**
     * Sets each Indicator to its sequence and stores its size. layoutItems reads titleHeight and
     * headerHeight and paint reads every stored size, so this must run first.
     */
    public final void loadSprites() {
        this.titleSprite.setSequence(38);
        this.headerSprite.setSequence(37);
        this.titleWidth = this.titleSprite.getWidth();
        this.titleHeight = this.titleSprite.getHeight();
        this.headerWidth = this.headerSprite.getWidth();
        this.headerHeight = this.headerSprite.getHeight();
        this.upArrow.setSequence(3);
        this.downArrow.setSequence(2);
        this.upArrowWidth = this.upArrow.getWidth();
        this.upArrowHeight = this.upArrow.getHeight();
        this.downArrowWidth = this.downArrow.getWidth();
        this.downArrowHeight = this.downArrow.getHeight();
        this.cursor.setSequence(24);
        this.cursor.setAnimation(1);
        this.initialized = true;
    }

    /**
     * Called each frame with the time that has passed. While shown it animates the sprites,
     * resolves the dialog and runs delayTimer; in the other states it only runs the slide timer.
     */
    public final void update(int elapsed) {
        if (this.state == 2) {
            this.menuManager.update(elapsed);
            this.upArrow.update(elapsed);
            this.downArrow.update(elapsed);
            this.cursor.update(elapsed);
            if (this.dialog != null) {
                // dialogActive records whether the dialog can advance, which the cases below read
                // as a made choice; dialogBack records whether it has ended.
                this.dialogActive = this.dialog.canAdvance();
                this.dialogBack = this.dialog.isEnded();
                if (this.pendingAction == 6) {
                    // The demo dialog must not close merely because it has ended; only a choice
                    // closes it.
                    this.dialogBack = false;
                }

                if (this.dialogActive || this.dialogBack) {
                    this.needsRedraw = true;
                    // Stopping the dialog sprite starts its close; the outcome below runs only on
                    // a later frame, once the dialog reports a pending redraw and is ready.
                    this.menuManager.stopSprite(this.dialog);
                }

                if (this.dialog.isRedrawPending() && this.dialog.isReady()) {
                    this.dialog.close();
                    // Each branch resets panel 1 text and/or acts on the choice. Choices are only
                    // read when dialogActive is true, so an ended dialog without a choice does
                    // nothing but restore the panel.
                    switch (this.pendingAction) {
                        case 0:
                            this.fgBuffer.clear();
                            if (this.menuMode == 2) {
                                this.fgBuffer.renderString(20);
                            } else {
                                this.fgBuffer.renderString(198);
                            }

                            this.game.setPanel(this.fgBuffer, 1);
                            break;
                        case 1:
                            if (this.dialogActive) {
                                switch ((short)this.dialog.getChoice()) {
                                    case 0:
                                        this.fgBuffer.clear();
                                        this.fgBuffer.renderString(198);
                                        this.game.setPanel(this.fgBuffer, 1);
                                        break;
                                    case 1:
                                        this.game.openUrl();
                                        this.game.showMenu();
                                }
                            }
                            break;
                        case 2:
                            // exitConfirmed is set by handleSoftKey while the exit dialog is open;
                            // key 12 sets it and key 5 clears it.
                            if (this.exitConfirmed) {
                                this.game.startGame();
                            }

                            this.fgBuffer.clear();
                            this.fgBuffer.renderString(198);
                            this.game.setPanel(this.fgBuffer, 1);
                            break;
                        case 3:
                            if (this.dialogActive) {
                                int count;
                                short level;
                                switch ((short)this.dialog.getChoice()) {
                                    case 0:
                                        this.fgBuffer.clear();
                                        if (this.menuMode == 1) {
                                            this.fgBuffer.renderString(195);
                                        } else {
                                            this.fgBuffer.renderString(198);
                                        }

                                        this.game.setPanel(this.fgBuffer, 1);
                                        break;
                                    case 1:
                                        if (this.menuMode == 1) {
                                            // With altLayout the row already holds the level
                                            // index. Otherwise it holds an entry number that must
                                            // be turned back into a level.
                                            if (this.altLayout) {
                                                this.hide();
                                                this.game.restartLevel(this.itemIndices[this.selected]);
                                            } else {
                                                this.hide();
                                                count = 0;
                                                level = 0;

                                                // Find the level belonging to the selected entry number.
                                                for(int index = 0; index < GameData.levelThresholds.length && count != this.itemIndices[this.selected]; ++index) {
                                                    if (GameData.levelThresholds[index] > -1) {
                                                        level = GameData.levelThresholds[index];
                                                        ++count;
                                                    }
                                                }

                                                this.game.restartLevel(level);
                                            }
                                        } else {
                                            this.hide();
                                            // Outside the level list, a confirmed new game
                                            // restarts with level -1.
                                            this.game.restartLevel((short)-1);
                                        }
                                }
                            }
                            break;
                        case 4:
                            if (this.dialogActive) {
                                switch ((short)this.dialog.getChoice()) {
                                    case 1:
                                        this.hide();
                                        this.game.menuSystem.holdFadeOut();
                                }
                            }
                            break;
                        case 5:
                            this.fgBuffer.clear();
                            this.fgBuffer.renderString(20);
                            this.game.setPanel(this.fgBuffer, 1);
                            if (this.dialogActive) {
                                switch ((short)this.dialog.getChoice()) {
                                    case 1:
                                        this.hide();
                                        this.game.clearAll();
                                }
                            }
                            break;
                        case 6:
                            if (this.dialogActive) {
                                switch ((short)this.dialog.getChoice()) {
                                    case 0:
                                        this.game.openUrl();
                                        this.game.showMenu();
                                        break;
                                    case 1:
                                        this.game.startGame();
                                }
                            }
                    }

                    // Clearing these ends the dialog cycle; paint shows the list again and new key
                    // input reaches the menu instead of the dialog.
                    this.pendingAction = 0;
                    this.dialog = null;
                }
            }

            // A timer below the elapsed time counts as expired; it is set to 0 rather than -1, but
            // hide() moves the state to 3, so this branch does not run again until the menu is
            // shown.
            if (this.delayTimer != -1) {
                if (this.delayTimer < elapsed) {
                    this.delayTimer = 0;
                    this.hide();
                } else {
                    this.delayTimer -= elapsed;
                }
            }
        } else if (this.stateTimer < elapsed) {
            this.stateTimer = 0;
            if (this.state == 1) {
                this.state = 2;
            } else if (this.state == 3) {
                this.state = 0;
            }
        } else {
            this.stateTimer -= elapsed;
        }

    }

    /**
     * Draws nothing in state 0. While a dialog is pending, only the title, header and sprites are
     * drawn; otherwise the list is drawn when fully shown.
     */
    public final void paint(Graphics g) {
        boolean visible = false;
        int titleY = 0;
        int headerY = this.headerHeight;
        int screenWidth = this.game.gameWidth;
        int screenHeight = this.game.gameHeight;
        int offset = 0;
        int midY;
        if (this.state == 2) {
            visible = true;
            titleY = 0;
            headerY = screenHeight - this.headerHeight;
            midY = (this.game.gameHeight >> 1) + 1;
        } else if (this.state == 1) {
            visible = true;
            // The title slides down from above the screen and the header slides up from below as
            // the timer falls. Example: titleHeight 40 and stateTimer 150 give 40*150/300-40 =
            // -20, half the title visible.
            titleY = (this.titleHeight * (300 - this.stateTimer)) / 300 - this.titleHeight;
            headerY = screenHeight - (this.headerHeight * (300 - this.stateTimer)) / 300;
            midY = ((this.game.gameHeight >> 1) * (300 - this.stateTimer)) / 300;
        } else if (this.state == 3) {
            visible = true;
            // The same formulas use stateTimer directly, so as it falls the title and header move
            // back off screen.
            titleY = (this.titleHeight * this.stateTimer) / 300 - this.titleHeight;
            headerY = screenHeight - (this.headerHeight * this.stateTimer) / 300;
            midY = ((this.game.gameHeight >> 1) * this.stateTimer) / 300;
        }

        if (visible) {
            this.titleSprite.paint(g, (screenWidth - this.titleWidth) >> 1, titleY);
            this.headerSprite.paint(g, (screenWidth - this.headerWidth) >> 1, headerY);
            TextSlot slot;
            if (this.pendingAction != 0) {
                this.menuManager.paintSprites(g);
            } else if (this.state == 2) {
                int selectedWidth = 0;
                int rowY = this.listY;
                g.setColor(790846);
                // The box is maxItemWidth plus 6 wide and centred, starting 3 pixels above the
                // first row and tall enough for visibleRows rows.
                g.fillRect((screenWidth - this.maxItemWidth - 6) >> 1, rowY - 3, this.maxItemWidth + 6, this.visibleRows * this.itemHeight + 4);
                g.setColor(299263);
                g.drawRect((screenWidth - this.maxItemWidth - 6) >> 1, rowY - 3, this.maxItemWidth + 6 - 1, this.visibleRows * this.itemHeight + 4 - 1);

                // Only rows from scrollTop up to visibleRows on, and never past itemCount, are
                // drawn; every row is centred on its own width.
                for(int row = this.scrollTop; row < this.scrollTop + this.visibleRows && row < this.itemCount; ++row) {
                    int width;
                    if (this.menuMode == 1) {
                        if (this.altLayout) {
                            short levelIndex = this.itemIndices[row];
                            short glyph = GameData.glyphIndices[levelIndex];
                            width = this.font.measureRunWidth(glyph);
                            this.font.drawRun(g, glyph, (screenWidth - width) >> 1, rowY);
                        } else {
                            // Builds the row text in the shared resourceBuffer as string 32, a
                            // space and the entry number, then measures it so the row can be
                            // centred.
                            this.game.resourceBuffer.clear();
                            this.game.resourceBuffer.renderString(32);
                            this.game.resourceBuffer.appendChar(' ');
                            this.game.resourceBuffer.appendNumber(this.itemIndices[row]);
                            width = this.font.measureText(this.game.resourceBuffer);
                            this.font.drawText(g, this.game.resourceBuffer, (screenWidth - width) >> 1, rowY);
                        }

                        if (row == this.selected) {
                            selectedWidth = width;
                        }
                    } else {
                        slot = this.items[row];
                        // start holds the width measured by addItem, so the text is centred
                        // without measuring it again.
                        this.font.drawText(g, slot.text, (screenWidth - slot.start) >> 1, rowY);
                        if (row == this.selected) {
                            selectedWidth = slot.start;
                        }
                    }

                    rowY += this.itemHeight;
                }

                // The cursor sits in the vertical middle of the selected row and 4 pixels left of
                // its centred text.
                int cursorY = this.listY + (this.selected - this.scrollTop) * this.itemHeight + (this.itemHeight >> 1);
                this.cursor.paint(g, ((screenWidth - selectedWidth) >> 1) - 4, cursorY);
                // Arrows appear only when the list scrolls: the up arrow when rows are hidden
                // above, the down arrow when rows remain below the last visible one.
                if (this.visibleRows < this.itemCount) {
                    if (this.scrollTop > 0) {
                        this.upArrow.paint(g, screenWidth >> 1, this.listY - 4);
                    }

                    if (this.scrollTop < this.itemCount - this.visibleRows) {
                        this.downArrow.paint(g, screenWidth >> 1, this.listY + this.itemHeight * this.visibleRows + 4);
                    }
                }

                if (this.menuMode == 2) {
                    this.game.resourceBuffer.clear();
                    this.game.resourceBuffer.renderString(21);
                    int promptWidth = this.font.measureRunWidth(21);
                    // In the in-game menu a prompt is drawn centred one font height plus 3 pixels
                    // above the list.
                    this.font.drawText(g, this.game.resourceBuffer, (screenWidth - promptWidth) >> 1, this.listY - this.font.fontMetrics.pageWidth - 3);
                }

                this.menuManager.paintSprites(g);
            }
        }

    }

    /**
     * Returns 0 when key does not match the sequence at position, 2 when it matches a key before
     * the last, and 1 when it matches the last. Example: with 8 keys, a match at position 7 gives
     * 8 > 7, so 1.
     */
    private int matchKey(int key, byte[] sequence, byte position) {
        if (key == sequence[position]) {
            return (byte)(position + 1) > sequence.length - 1 ? 1 : 2;
        } else {
            return 0;
        }
    }

    public final void handleKeyPress(int key) {
        // While the sprite manager has an active sprite (a dialog), it receives every key and the
        // menu ignores navigation.
        if (this.menuManager.hasActive()) {
            this.menuManager.keyPressed(key);
        } else if (this.state == 2) {
            int result = this.matchKey(key, keySeqA, this.seqIndexA);
            // A complete match (1) or a miss (0) sets progress back to 0; a miss is not counted as
            // the first key of a new try.
            this.seqIndexA = (byte)(result == 2 ? this.seqIndexA + 1 : 0);
            if (result == 1) {
                this.altLayout = true;
                // Rebuilding straight away lets the level item appear in the main menu now that
                // altLayout changes hasUnlockedLevels.
                this.buildPrimaryMenu();
            }

            result = this.matchKey(key, keySeqB, this.seqIndexB);
            this.seqIndexB = (byte)(result == 2 ? this.seqIndexB + 1 : 0);
            if (result == 1) {
                // Toggles the game flag, then hides and re-shows the level hint so it reflects the
                // new value.
                this.game.timersDisabled = !this.game.timersDisabled;
                this.game.levelView.hideHint();
                this.game.levelView.showHintIfNeeded();
            }

            // Keys 1 and 2 move the selection even while they are part of a hidden sequence, so
            // entering a sequence also moves the cursor.
            if (key == 2) {
                this.moveDown();
            } else if (key == 1) {
                this.moveUp();
            }
        }

    }

    /**
     * Handles confirm and back keys. The exit dialog (pendingAction 2) is answered here directly:
     * key 12 sets exitConfirmed and key 5 clears it, and both stop the dialog so update() resolves
     * it.
     */
    public final void handleSoftKey(int key) {
        if (this.pendingAction == 2) {
            if (key == 12) {
                this.exitConfirmed = true;
                this.needsRedraw = true;
                this.menuManager.stopSprite(this.dialog);
            } else if (key == 5) {
                this.exitConfirmed = false;
                this.needsRedraw = true;
                this.menuManager.stopSprite(this.dialog);
            }

        } else {
            // Other open dialogs get the key through keyReleased; a back key (5) also restores the
            // panel 1 text that fits the current menu mode.
            if (this.menuManager.hasActive()) {
                this.menuManager.keyReleased(key);
                if (key == 5) {
                    if (this.menuMode == 2) {
                        this.fgBuffer.clear();
                        this.fgBuffer.renderString(20);
                        this.game.setPanel(this.fgBuffer, 1);
                    } else if (this.menuMode == 1) {
                        this.fgBuffer.clear();
                        this.fgBuffer.renderString(195);
                        this.game.setPanel(this.fgBuffer, 1);
                    } else {
                        this.fgBuffer.clear();
                        this.fgBuffer.renderString(198);
                        this.game.setPanel(this.fgBuffer, 1);
                    }
                }
            } else if (this.state == 2) {
                // Keys 0 and 12 both choose the selected item; key 5 steps back from the current
                // menu.
                if (key == 0 || key == 12) {
                    this.activateSelected();
                } else if (key == 5) {
                    // From the level list, back returns to the main menu. From the in-game menu it
                    // asks before leaving for the main menu. From the main menu it asks to exit.
                    if (this.menuMode == 1) {
                        this.fgBuffer.clear();
                        this.fgBuffer.renderString(198);
                        this.game.setPanel(this.fgBuffer, 1);
                        this.buildPrimaryMenu();
                    } else if (this.menuMode == 2) {
                        this.fgBuffer.clear();
                        this.fgBuffer.renderString(195);
                        this.game.setPanel(this.fgBuffer, 1);
                        this.pendingAction = 5;
                        this.showDialog("You will lose your current level progress if you return to the main menu.", "OK", "Cancel");
                    } else if (this.menuMode == 0) {
                        this.pendingAction = 2;
                        this.showDialog("Are you sure you want to exit?", null, null);
                    }
                }
            }

        }
    }

    /**
     * Rebuilds the main menu from scratch: itemCount is reset and slots are reused. The text id
     * given to addItem is also the action activateSelected later runs, and layoutItems resets
     * selection and scrolling.
     */
    public final void buildPrimaryMenu() {
        this.menuMode = 0;
        this.itemCount = 0;
        // Items are added in display order, so these conditions decide both what appears and where
        // it sits.
        if (!Maglet.isRegistered()) {
            this.addLabel("Register");
        }

        if (!Maglet.isLicensed()) {
            if (this.progressSaved) {
                this.addItem(9);
            }

            if (this.game.hasSave() && !this.firstRun) {
                this.addItem(14);
            }

            this.addItem(8);
        }

        if (this.hasUnlockedLevels() && !this.game.isDemo()) {
            this.addItem(26);
        }

        this.addItem(12);
        this.addItem(11);
        // The sound item shows the action the next press will take: id 16 when enabled at volume
        // 100 or more, and id 15 when volume is 0 to 99 or sound is off. An enabled sound with
        // negative volume adds neither.
        if (this.game.soundManager.enabled) {
            int volume = this.game.soundManager.volume;
            if (volume >= 100) {
                this.addItem(16);
            } else if (volume >= 0) {
                this.addItem(15);
            }
        } else {
            this.addItem(15);
        }

        if (PykeGame.showMenuItem) {
            this.addLabel(this.game.getLabel("More Games"));
            // The label shows custom text, but its count is overwritten with 22 so that choosing
            // it runs the leave-application confirmation.
            this.items[this.itemCount - 1].count = 22;
        }

        this.addItem(13);
        this.layoutItems();
    }

    /**
     * Fills itemIndices for the level list and sets panel 1 text. The altLayout branch lists every
     * level with a glyph. The other branch numbers each level with a threshold other than -1 from
     * 1 and lists only those with a record, so numbering skips no thresholded level even when it
     * is not listed.
     */
    public final void buildColorMenu() {
        this.fgBuffer.clear();
        this.fgBuffer.renderString(195);
        this.game.setPanel(this.fgBuffer, 1);
        this.menuMode = 1;
        this.itemCount = 0;
        byte levelNumber = 1;
        if (this.altLayout) {
            for (short level = 0; level < 38; level++) {
                if (GameData.glyphIndices[level] != -1) {
                    this.itemIndices[this.itemCount++] = level;
                }
            }
        } else {
            for (byte level = 0; level < 13; level++) {
                if (GameData.levelThresholds[level] != -1) {
                    if (this.game.levelView.pauseMenu.hasRecord(level)) {
                        this.itemIndices[this.itemCount++] = (short)levelNumber;
                    }

                    levelNumber++;
                }
            }
        }

        this.layoutItems();
    }

    /**
     * Builds the in-game menu the same way as the main menu but with fewer entries, ending with
     * the return-to-main-menu action (id 20).
     */
    public final void buildSecondaryMenu() {
        this.menuMode = 2;
        this.itemCount = 0;
        if (!Maglet.isRegistered()) {
            this.addLabel("Register");
        }

        if (!Maglet.isLicensed() && this.progressSaved) {
            this.addItem(9);
        }

        if (this.game.soundManager.enabled) {
            int volume = this.game.soundManager.volume;
            if (volume >= 100) {
                this.addItem(16);
            } else if (volume >= 0) {
                this.addItem(15);
            }
        } else {
            this.addItem(15);
        }

        this.addItem(12);
        this.addItem(20);
        this.layoutItems();
    }

    /**
     * Must agree with buildColorMenu's filters so the level item appears only when that list would
     * not be empty.
     */
    public final boolean hasUnlockedLevels() {
        if (this.altLayout) {
            for (short level = 0; level < 38; level++) {
                if (GameData.glyphIndices[level] != -1) {
                    return true;
                }
            }
        } else {
            for (byte level = 0; level < 13; level++) {
                if (GameData.levelThresholds[level] != -1 && this.game.levelView.pauseMenu.hasRecord(level)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Resets selection and scroll, then fits the list between title and header. Example: font
     * height 12 gives itemHeight 16; with screen 320, title 40 and header 30, listHeight is
     * 320-40-30-4-2-16 = 228, giving 14 rows; with 7 items rows shrink to 7 and listY =
     * 44+((228-112)>>1) = 102.
     */
    public final void layoutItems() {
        this.selected = 0;
        this.scrollTop = 0;
        this.itemHeight = (short)(this.font.fontMetrics.pageWidth + 4);
        // Besides the title, header and fixed margins, one more row height is kept free out of the
        // list area.
        this.listHeight = (short)(this.game.gameHeight - this.titleHeight - this.headerHeight - 4 - 2 - (this.font.fontMetrics.pageWidth + 4));
        this.visibleRows = (short)(this.listHeight / this.itemHeight);
        if (this.visibleRows > this.itemCount) {
            this.visibleRows = (short)this.itemCount;
        }

        // At least one row is kept, so an empty menu still lays out a box and listY stays inside
        // the list area.
        if (this.visibleRows == 0) {
            this.visibleRows = 1;
        }

        if (this.visibleRows > 999) {
            this.visibleRows = 999;
        }

        this.listY = (short)(this.titleHeight + 4 + ((this.listHeight - this.visibleRows * this.itemHeight) >> 1));
        this.maxItemWidth = 0;
        if (this.menuMode == 1) {
            if (this.altLayout) {
                for(int index = 0; index < this.itemCount; ++index) {
                    short levelIndex = this.itemIndices[index];
                    short glyph = GameData.glyphIndices[levelIndex];
                    int width = this.font.measureRunWidth(glyph);
                    if (width > this.maxItemWidth) {
                        this.maxItemWidth = (short)width;
                    }
                }
            } else {
                // The numbered level rows are all measured with a two-digit template, so the box
                // is sized for numbers up to two digits without measuring each row.
                this.game.resourceBuffer.clear();
                this.game.resourceBuffer.renderString(32);
                this.game.resourceBuffer.appendString(" 00");
                this.maxItemWidth = (short)this.font.measureText(this.game.resourceBuffer);
            }
        } else {
            for(int index = 0; index < this.itemCount; ++index) {
                int width = this.items[index].start;
                if (width > this.maxItemWidth) {
                    this.maxItemWidth = (short)width;
                }
            }
        }

        // Two cursor widths are added so the box has room for the cursor drawn left of the
        // selected text.
        this.maxItemWidth = (short)(this.maxItemWidth + this.cursor.getWidth() * 2);
    }

    /**
     * Appends one item whose text comes from textId and whose count stores textId as its action.
     * Slots are created on first use and then reused; the items array holds 16, which limits
     * itemCount.
     */
    public final void addItem(int textId) {
        if (this.items[this.itemCount] == null) {
            this.items[this.itemCount] = new TextSlot();
            this.items[this.itemCount].text = new TextBuffer(64, this.game.stringTable);
        }

        TextSlot slot = this.items[this.itemCount];
        slot.count = textId;
        slot.text.clear();
        slot.text.renderString(textId);
        slot.start = this.font.measureText(slot.text);
        ++this.itemCount;
    }

    /**
     * Like addItem but shows literal text; count -1 gives it no action unless a caller overwrites
     * count, as buildPrimaryMenu does.
     */
    public final void addLabel(String label) {
        if (this.items[this.itemCount] == null) {
            this.items[this.itemCount] = new TextSlot();
            this.items[this.itemCount].text = new TextBuffer(64, this.game.stringTable);
        }

        TextSlot slot = this.items[this.itemCount];
        slot.count = -1;
        slot.text.clear();
        slot.text.appendString(label);
        slot.start = this.font.measureText(slot.text);
        ++this.itemCount;
    }

    /**
     * Replaces an existing item in place without changing itemCount; the sound toggle uses it to
     * swap between ids 15 and 16.
     */
    public final void setItemAction(int index, int textId) {
        TextSlot slot = this.items[index];
        slot.count = textId;
        slot.text.clear();
        slot.text.renderString(textId);
        slot.start = this.font.measureText(slot.text);
    }

    /**
     * Moving past the last item wraps to the first; moveUp wraps the other way.
     */
    public final void moveDown() {
        ++this.selected;
        if (this.selected >= this.itemCount) {
            this.selected = 0;
        }

        this.keepSelectionVisible();
    }

    public final void moveUp() {
        --this.selected;
        if (this.selected < 0) {
            this.selected = (short)(this.itemCount - 1);
        }

        this.keepSelectionVisible();
    }

    /**
     * Scrolls only as far as needed. Example: 5 visible rows of 8 and selection moving from 4 to 5
     * gives scrollTop 5-5+1 = 1; wrapping to 0 then sets scrollTop to 0.
     */
    public final void keepSelectionVisible() {
        if (this.selected >= this.scrollTop + this.visibleRows) {
            this.scrollTop = (short)(this.selected - this.visibleRows + 1);
        } else if (this.selected < this.scrollTop) {
            this.scrollTop = this.selected;
        }

        if (this.scrollTop < 0) {
            this.scrollTop = 0;
        } else if (this.visibleRows < this.itemCount && this.scrollTop > this.itemCount - this.visibleRows) {
            this.scrollTop = (short)(this.itemCount - this.visibleRows - 1);
        }

    }

    /**
     * In the level list every row asks to confirm a new game (pendingAction 3). Elsewhere the
     * selected item's count picks the action; dialog cases set pendingAction before showDialog,
     * since showDialog reads it.
     */
    public final void activateSelected() {
        if (this.menuMode == 1) {
            this.pendingAction = 3;
            this.fgBuffer.clear();
            this.fgBuffer.renderString(195);
            this.game.setPanel(this.fgBuffer, 1);
            this.showDialog("Are you sure you want to start a new game?", "Yes", "No");
        } else {
            int action = this.items[this.selected].count;
            int dialogWidth = this.game.gameWidth - 16;
            switch(action) {
                case 8:
                    // New Game starts at once when there is neither saved progress nor a save, or
                    // on the first run; otherwise it asks first.
                    if (!this.progressSaved && !this.game.hasSave() || this.firstRun) {
                        this.hide();
                        this.game.restartLevel((short)-1);
                        this.firstRun = false;
                    } else {
                        this.pendingAction = 3;
                        this.fgBuffer.clear();
                        this.fgBuffer.renderString(195);
                        this.game.setPanel(this.fgBuffer, 1);
                        this.showDialog("Are you sure you want to start a new game?", "Yes", "No");
                    }
                    break;
                case 9:
                    this.hide();
                    break;
                case 11:
                    // The about box is a dialog sprite with no pendingAction, so update() only
                    // restores the default panel text once it closes.
                    this.dialog = this.menuManager.spawnSprite((short)8, (short)dialogWidth, (short)8, 3, (short)8, (short)0, (short)0, (short)-1, (short)-1, false, true, false);
                    TextBuffer about = this.dialog.buffer;
                    about.clear();
                    // Each char appended before markLast is followed by one piece of text: the
                    // MIDlet name, version and vendor, then string ids 5 and 6.
                    about.appendChar('\u00fb');
                    about.markLast();
                    about.appendString(this.game.getAppProperty2("MIDlet-Name"));
                    about.appendChar('\u00fe');
                    about.markLast();
                    about.appendString(this.version);
                    about.appendChar('\u00fe');
                    about.markLast();
                    about.appendString(this.game.getAppProperty2("MIDlet-Vendor"));
                    about.appendChar('\u00fd');
                    about.markLast();
                    about.renderString(5);
                    about.renderString(6);
                    // The dialog is reset only after its buffer is filled.
                    this.dialog.reset();
                    this.fgBuffer.clear();
                    this.fgBuffer.renderString(195);
                    this.game.setPanel(this.fgBuffer, 1);
                    break;
                case 12:
                    this.dialog = this.menuManager.spawnSprite((short)8, (short)dialogWidth, (short)8, 3, (short)8, (short)0, (short)0, (short)-1, (short)-1, false, true, false);
                    this.dialog.setValue(49);
                    this.fgBuffer.clear();
                    this.fgBuffer.renderString(195);
                    this.game.setPanel(this.fgBuffer, 1);
                    return;
                case 13:
                    this.pendingAction = 2;
                    this.showDialog("Are you sure you want to exit?", null, null);
                    return;
                case 14:
                    // With saved progress, loading asks first because it would replace that
                    // progress; without it the save loads after the menu hides.
                    if (this.progressSaved) {
                        this.pendingAction = 4;
                        this.showDialog("You will lose your current level progress if you load your saved game.", "OK", "Cancel");
                    } else {
                        this.hide();
                        this.game.menuSystem.holdFadeOut();
                    }
                    break;
                case 15:
                    // Turning sound on sets volume 100 and music on, then relabels the item as the
                    // off action; case 16 does the reverse, so each press flips the item.
                    this.game.soundManager.setCurrent(100);
                    this.game.levelView.setMusicOn(true);
                    this.setItemAction(this.selected, 16);
                    break;
                case 16:
                    this.game.levelView.setMusicOn(false);
                    this.game.soundManager.setCurrent(0);
                    this.setItemAction(this.selected, 15);
                    break;
                case 20:
                    this.pendingAction = 5;
                    this.fgBuffer.clear();
                    this.fgBuffer.renderString(195);
                    this.game.setPanel(this.fgBuffer, 1);
                    this.showDialog("You will lose your current level progress if you return to the main menu.", "OK", "Cancel");
                    break;
                case 22:
                    this.pendingAction = 5;
                    this.fgBuffer.clear();
                    this.fgBuffer.renderString(195);
                    this.game.setPanel(this.fgBuffer, 1);
                    this.showDialog("Are You Sure? This Will Exit the Application.", "OK", "Cancel");
                    // pendingAction is set to 1 after showDialog, so update() resolves this dialog
                    // as a leave-application choice. The earlier value 5 only matters inside
                    // showDialog, which acts only on 2.
                    this.pendingAction = 1;
                    break;
                case 26:
                    this.buildColorMenu();
            }

        }
    }

    /**
     * Refreshes panels, flags and key state on every call unless the demo dialog is open. The list
     * is built and the slide-in starts only from the hidden state; a call while already showing or
     * sliding keeps the current list.
     */
    public final void show(boolean canContinue, boolean saved, boolean inGame) {
        if (this.pendingAction != 6) {
            if (!this.initialized) {
                this.loadSprites();
            }

            this.fgBuffer.clear();
            if (inGame) {
                this.fgBuffer.renderString(20);
            } else {
                this.fgBuffer.renderString(198);
            }

            this.bgBuffer.clear();
            this.bgBuffer.renderString(196);
            this.game.setPanel(this.bgBuffer, 0);
            this.game.setPanel(this.fgBuffer, 1);
            this.game.setBarVisible(true);
            this.continueEnabled = canContinue;
            this.progressSaved = saved;
            this.game.releaseKeys();
            if (this.state == 0) {
                if (inGame) {
                    this.buildSecondaryMenu();
                } else {
                    this.buildPrimaryMenu();
                }

                this.state = 1;
                this.stateTimer = 300;
            }

            // Any delayed hide is cancelled so a fresh show is not closed by an old timer.
            this.delayTimer = -1;
        }
    }

    /**
     * Shows the main menu again with the last saved flags; it never uses the in-game menu.
     */
    public final void reshow() {
        this.show(this.continueEnabled, this.progressSaved, false);
    }

    /**
     * Starts the slide-out. The background panel keeps text 196 only while another menu or a
     * dialog is still active, and is otherwise left empty.
     */
    public final void hide() {
        this.fgBuffer.clear();
        this.fgBuffer.renderString(197);
        this.bgBuffer.clear();
        if (this.menuManager.hasActive() || this.game.levelView.pauseMenu.isActive() || this.game.menuSystem.isActive()) {
            this.bgBuffer.renderString(196);
        }

        this.game.setPanel(this.bgBuffer, 0);
        this.game.setPanel(this.fgBuffer, 1);
        this.game.setBarVisible(true);
        this.state = 3;
        this.stateTimer = 300;
        this.continueEnabled = false;
        // After a hide the menu treats progress as saved, so the next New Game or Load asks for
        // confirmation unless firstRun is true.
        this.progressSaved = true;
    }

    public final boolean isShowing() {
        return this.state == 1 || this.state == 2;
    }

    public final boolean isInteractive() {
        // While the menu is showing, the result is the continueEnabled flag passed to show(); when
        // hidden it is always true.
        return !this.isShowing() ? true : this.continueEnabled;
    }

    /**
     * Opens a confirmation dialog as a sprite. The cancel label is added before the OK label, and
     * the dialog is marked hidden when neither label is given, as in the exit prompt answered
     * through handleSoftKey.
     */
    private void showDialog(String message, String okLabel, String cancelLabel) {
        int dialogWidth = this.game.gameWidth - 16;
        byte hasButtons = (byte)(okLabel != null || cancelLabel != null ? 1 : 0);
        this.dialog = this.menuManager.spawnSprite((short)8, (short)dialogWidth, (short)8, 3, (short)8, (short)0, (short)0, (short)-1, (short)-1, false, true, true);
        this.dialog.setText(message);
        if (cancelLabel != null) {
            this.dialog.addText(cancelLabel);
        }

        if (okLabel != null) {
            this.dialog.addText(okLabel);
        }

        this.dialog.layout();
        this.dialog.hidden = hasButtons == 0;
        // The exit prompt sets its own panel 1 text here because its callers do not.
        if (this.pendingAction == 2) {
            this.fgBuffer.clear();
            this.fgBuffer.renderString(195);
            this.game.setPanel(this.fgBuffer, 1);
        }

    }

    /**
     * pendingAction 6 also makes show() do nothing and keeps the dialog from closing merely by
     * ending. Setting firstRun means the next New Game starts without asking.
     */
    public final void showDemoDialog() {
        this.pendingAction = 6;
        this.showDialog("Thank you for playing this DEMO.  Click BUY for purchase information, this will exit the DEMO.", "Exit", this.game.getLabel("Buy"));
        this.game.setPanel((TextBuffer)null, 1);
        this.game.setBarVisible(true);
        this.firstRun = true;
    }
}
