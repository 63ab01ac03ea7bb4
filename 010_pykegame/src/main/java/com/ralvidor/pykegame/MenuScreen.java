/*
 * Drives the menu overlay: a board that slides down from the top while a header rises from the
 * bottom over 300 ms, a scrolling list of items, and modal dialogs for confirmations. open builds
 * the main or pause list and starts the opening slide; update moves through STARTING, OPENING,
 * IDLE and CLOSING and, once a dialog finishes, acts on pendingAction; paint places the board from
 * state and stateTimer. Keys arrive through handleDirectionKey and handleActionKey, which serve a
 * focused widget first and otherwise move the selection or activate the selected item. startGame
 * begins the closing slide, which ends back in STARTING so the next open rebuilds the list.
 */
package com.ralvidor.pykegame;

import com.ralvidor.maglet.Maglet;
import com.ralvidor.slic.Sprite;

import javax.microedition.midlet.MIDlet;

public final class MenuScreen
{
    /**
     * Values for menuMode. paint compares against the literals 1 and 2 rather than these names, so
     * renumbering these constants would change what paint draws.
     */
    public static final int MODE_MAIN = 0;
    public static final int MODE_LEVEL = 1;
    public static final int MODE_PAUSE = 2;

    /**
     * Life cycle: STARTING is hidden and waiting for open, OPENING and CLOSING each last 300 ms of
     * stateTimer, and only IDLE takes list input. paint and isMenuVisible use the raw numbers 1 to
     * 3.
     */
    private static final byte STATE_STARTING = 0;
    private static final byte STATE_OPENING = 1;
    private static final byte STATE_IDLE = 2;
    private static final byte STATE_CLOSING = 3;

    /**
     * Values for pendingAction, which records which confirmation dialog is showing so update can
     * act on its result. ACTION_NONE also covers dialogs spawned without a confirmation, for which
     * update only restores the soft key.
     */
    private static final byte ACTION_NONE = 0;
    private static final byte ACTION_START_MENU_NEW_GAME = 1;
    private static final byte ACTION_EXIT_GAME = 2;
    private static final byte ACTION_GAME_MENU_NEW_GAME = 3;
    private static final byte ACTION_MENU_LOAD_GAME = 4;
    private static final byte ACTION_QUIT_CONFIRM = 5;
    /**
     * Assigned to the label item that buildMainMenu adds. activateSelected matches it and then
     * leaves pendingAction at ACTION_START_MENU_NEW_GAME, so the dialog result is handled by that
     * branch of update.
     */
    private static final byte ACTION_MORE_GAMES_CONFIRM = 22;
    private static final byte ACTION_DEMO_QUIT = 6;

    /**
     * Eight-key sequences fed one key at a time through matchCheatKey by handleDirectionKey;
     * completing A turns on useAltLabels and completing B toggles game.cheatMode.
     */
    private static final byte[] cheatCodeA = new byte[] { 1, 1, 2, 2, 3, 4, 3, 4 };
    private static final byte[] cheatCodeB = new byte[] { 3, 3, 4, 4, 1, 2, 1, 2 };

    /**
     * Position reached in each sequence; it returns to zero on any mismatch and after a completed
     * sequence.
     */
    private byte cheatIndexA;
    private byte cheatIndexB;
    public PykeGame game;
    public int state;
    /**
     * Milliseconds left in the current 300 ms slide; update counts it down outside IDLE and paint
     * uses it to place the board.
     */
    public int stateTimer;
    /**
     * Countdown in milliseconds to an automatic startGame while IDLE; -1 means none is pending,
     * and open always resets it to -1.
     */
    public int pendingTimer;
    /**
     * Copied from open's pauseMode; isIdle returns it while the menu is visible, and startGame
     * clears it.
     */
    public boolean lost;
    /**
     * Decides whether the continue item (text 9) is listed and whether new game or load must be
     * confirmed first; startGame sets it.
     */
    public boolean canContinue;
    /**
     * Set once cheat sequence A completes; level lists then come from Assets.idTable indices
     * instead of numbered unlocked frames.
     */
    public boolean useAltLabels = false;
    public int menuMode;
    public SpriteManager widgets;
    public TextRenderer font;
    public Dialog dialog;
    /**
     * Confirmation in progress. While it is not ACTION_NONE, paint hides the list and draws only
     * the widgets.
     */
    public int pendingAction = ACTION_NONE;
    /**
     * Fixed pool of 16 slots reused by every rebuild; itemCount marks how many are live.
     */
    public MenuItem[] items = new MenuItem[16];
    public int itemCount;
    /**
     * selected is the absolute item index and firstVisible the first drawn row; scrollToSelection
     * keeps selected inside the window of visibleRows rows.
     */
    public short selected;
    public short firstVisible;
    public short rowHeight;
    public short listHeight;
    public short visibleRows;
    public short listTop;
    public short maxWidth;
    /**
     * One entry per level row: a raw Assets.idTable index when useAltLabels is set, otherwise the
     * 1-based position of the level among the available frameIds entries.
     */
    public short[] levelIndices = new short[38];
    public Sprite boardBody;
    public Sprite boardHeader;
    public Sprite scrollUp;
    public Sprite scrollDown;
    public Sprite cursorIcon;
    public Sprite boardShadow;
    public Sprite boardTrim;
    public short bodyWidth;
    public short bodyHeight;
    public short headerWidth;
    public short headerHeight;
    /**
     * Snapshots of the dialog taken on each IDLE update before the pending action is handled.
     */
    boolean dialogClosed;
    boolean dialogCancelled;
    String appVersion;
    Message secondaryMessage;
    Message primaryMessage;
    public boolean initialized;
    /**
     * Set by handleActionKey while the exit dialog is up; read by update's ACTION_EXIT_GAME branch
     * to decide whether to quit.
     */
    public boolean exitConfirmed = false;
    /**
     * True until the first new game is started from the main menu, so that first start skips the
     * confirmation and the load item stays hidden; showDemoEnd sets it back to true.
     */
    private boolean noConfirmNeeded = true;

    /**
     * Only allocates. Every sprite points at sequence 0 here and gets its real sequence in
     * loadSprites, which open calls the first time it runs.
     */
    public MenuScreen(PykeGame game)
    {
        this.game = game;
        state = 0;

        pendingTimer = -1;
        cheatIndexA = cheatIndexB = 0;
        widgets = new SpriteManager(game);
        // Effect 0 of the widget manager serves as the text renderer for every label and
        // measurement.
        font = widgets.findEffect((short) 0);
        boardBody = new Sprite(game.spriteData, 0);
        boardShadow = new Sprite(game.spriteData, 0);
        boardTrim = new Sprite(game.spriteData, 0);
        boardHeader = new Sprite(game.spriteData, 0);
        scrollUp = new Sprite(game.spriteData, 0);
        scrollDown = new Sprite(game.spriteData, 0);
        cursorIcon = new Sprite(game.spriteData, 0);
        // Read once from the MIDlet manifest and reused in the information dialog built by
        // activateSelected.
        appVersion = game.getManifestValue("MIDlet-Version");
        game.textBuffer.append(appVersion);
        // Same colour value that paint uses for the list's background fill.
        game.setFontColor(font, 790846);
        secondaryMessage = new Message(64, game.messageTable);
        primaryMessage = new Message(64, game.messageTable);
        initialized = false;
    }

    /**
     * Assigns each board sprite its sequence and caches the body and header sizes that paint and
     * layoutMenu position against. layoutMenu needs bodyHeight and headerHeight, so this must run
     * before the first menu build in open.
     */
    private void loadSprites()
    {
        boardBody.setSequence(41);
        boardShadow.setSequence(2);
        boardTrim.setSequence(3);
        boardHeader.setSequence(40);
        bodyWidth = (short) boardBody.getWidth();
        bodyHeight = (short) boardBody.getHeight();
        headerWidth = (short) boardHeader.getWidth();
        headerHeight = (short) boardHeader.getHeight();
        scrollUp.setSequence(5);
        scrollDown.setSequence(4);
        int scrollUpWidth = scrollUp.getWidth();
        int scrollUpHeight = scrollUp.getHeight();
        int scrollDownWidth = scrollDown.getWidth();
        int scrollDownHeight = scrollDown.getHeight();
        cursorIcon.setSequence(26);
        cursorIcon.setFrame(1);
        initialized = true;
    }

    /**
     * Advances by elapsedMs milliseconds. In IDLE it ticks the widgets and list sprites, handles a
     * finished dialog and runs pendingTimer; in the other states it only counts stateTimer down
     * and switches state when it runs out. The shadow and trim sprites tick in every state.
     */
    public final void update(int elapsedMs)
    {
        if (state == STATE_IDLE)
        {
            this.widgets.tick(elapsedMs);
            scrollUp.tick(elapsedMs);
            scrollDown.tick(elapsedMs);
            cursorIcon.tick(elapsedMs);

            if (dialog != null)
            {
                dialogClosed = dialog.isClosed();
                dialogCancelled = dialog.cancelled;
                // The demo-end dialog cannot be dismissed by cancelling; only a button choice
                // reaches the handling below.
                if (pendingAction == ACTION_DEMO_QUIT)
                {
                    dialogCancelled = false;
                }

                // The actor is removed from the widget manager as soon as the dialog closes or is
                // cancelled; the branch below still waits for done and for Dialog.isIdle before
                // acting.
                if (dialogClosed || dialogCancelled)
                {
                    SpriteManager.destroyActor(dialog);
                }

                if (dialog.done && Dialog.isIdle())
                {
                    dialog.close();
                    // Each branch acts on the button result only when the dialog was closed, not
                    // cancelled; the branches that reset the soft key do so in both cases.
                    switch (pendingAction)
                    {
                        // Reached by dialogs spawned without a confirmation (items 11 and 12 in
                        // activateSelected); only the primary soft key text is restored, 20 in the
                        // pause menu and 198 otherwise.
                        case ACTION_NONE:
                            primaryMessage.clear();
                            if (menuMode == MODE_PAUSE)
                            {
                                primaryMessage.appendText(20);
                            }
                            else
                            {
                                primaryMessage.appendText(198);
                            }
                            game.setSoftKey(primaryMessage, 1);
                            break;
                        // Also where the More Games item ends up: result 1 runs game.onExit and
                        // destroys the MIDlet, and result 0 restores the soft key.
                        case ACTION_START_MENU_NEW_GAME:
                            if (dialogClosed)
                            {
                                switch (dialog.result)
                                {
                                    case 0:
                                        primaryMessage.clear();
                                        primaryMessage.appendText(198);
                                        game.setSoftKey(primaryMessage, 1);
                                        break;
                                    case 1:
                                        game.onExit();
                                        ((MIDlet) game).notifyDestroyed();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case ACTION_EXIT_GAME:
                            // exitConfirmed was set by handleActionKey from the key that dismissed
                            // this button-less dialog.
                            if (exitConfirmed)
                            {
                                game.quit();
                            }
                            primaryMessage.clear();
                            primaryMessage.appendText(198);
                            game.setSoftKey(primaryMessage, 1);
                            break;
                        case ACTION_GAME_MENU_NEW_GAME:
                            if (dialogClosed)
                            {
                                switch (dialog.result)
                                {
                                    case 0:
                                        primaryMessage.clear();
                                        if (menuMode == MODE_LEVEL)
                                        {
                                            primaryMessage.appendText(195);
                                        }
                                        else
                                        {
                                            primaryMessage.appendText(198);
                                        }
                                        game.setSoftKey(primaryMessage, 1);
                                        break;
                                    case 1:
                                        // Level-select confirmation: the selected row is turned
                                        // into a level id. In alternate mode the stored idTable
                                        // index is passed as it is.
                                        if (menuMode == MODE_LEVEL)
                                        {
                                            if (useAltLabels)
                                            {
                                                startGame();
                                                game.startLevel((short) levelIndices[selected]);
                                            }
                                            else
                                            {
                                                startGame();
                                                // find the id of the n-th available level
                                                int levelIndex = 0;
                                                // Each available entry is recorded until levelIndex
                                                // equals the 1-based target, so savedResetPoint ends
                                                // on the target-th available entry. Example:
                                                // frameIds {-1, 5, 7, -1, 9} with target 2 records
                                                // 5, then 7, then stops counting, giving 7.
                                                short savedResetPoint = 0;
                                                for (int b = 0; b < Assets.frameIds.length; b++)
                                                {
                                                    if (Assets.frameIds[b] > -1 && levelIndex != levelIndices[selected])
                                                    {
                                                        savedResetPoint = (short) Assets.frameIds[b];
                                                        levelIndex++;
                                                    }
                                                }
                                                game.startLevel(savedResetPoint);
                                            }
                                        }
                                        else
                                        {
                                            // Outside level select this is the new-game
                                            // confirmation from the main menu, using the same -1
                                            // argument that activateSelected passes for an
                                            // unconfirmed new game.
                                            startGame();
                                            game.startLevel((short) -1);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case ACTION_MENU_LOAD_GAME:
                            if (dialogClosed)
                            {
                                switch (dialog.result)
                                {
                                    // Only result 1 proceeds; startGame is called before the load,
                                    // as in the unconfirmed path of activateSelected case 14.
                                    case 1:
                                        startGame();
                                        game.savedGame.load();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case ACTION_QUIT_CONFIRM:
                            // The primary soft key goes back to text 20 whether the dialog closed
                            // or was cancelled, because this confirmation is raised from the pause
                            // menu.
                            primaryMessage.clear();
                            primaryMessage.appendText(20);
                            game.setSoftKey(primaryMessage, 1);
                            if (dialogClosed)
                            {
                                switch (dialog.result)
                                {
                                    case 1:
                                        startGame();
                                        game.returnToMainMenu();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case ACTION_DEMO_QUIT:
                            if (dialogClosed)
                            {
                                // Button results for the demo-end dialog: 0 leaves through onExit
                                // and notifyDestroyed, 1 through game.quit.
                                switch (dialog.result)
                                {
                                    case 0:
                                        game.onExit();
                                        ((MIDlet) game).notifyDestroyed();
                                        break;
                                    case 1:
                                        game.quit();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Clearing both lets the next confirmation start fresh and stops paint from
                    // hiding the list.
                    pendingAction = ACTION_NONE;
                    dialog = null;
                }
            }

            // A value of -1 disables the countdown; once elapsedMs exceeds the remaining time, the
            // menu starts closing.
            if (pendingTimer != -1)
            {
                if (pendingTimer < elapsedMs)
                {
                    pendingTimer = 0;
                    startGame();
                }
                else
                {
                    pendingTimer -= elapsedMs;
                }
            }
        }
        else if (stateTimer < elapsedMs)
        {
            // Slide finished: opening settles into IDLE, and closing returns to STARTING so that a
            // later open rebuilds the list; STARTING itself has nothing to advance.
            stateTimer = 0;
            if (state == STATE_OPENING)
            {
                state = STATE_IDLE;
            }
            else if (state == STATE_CLOSING)
            {
                state = STATE_STARTING;
            }
        }
        else
        {
            stateTimer -= elapsedMs;
        }

        boardShadow.tick(elapsedMs);
        boardTrim.tick(elapsedMs);
    }

    /**
     * Draws nothing in STARTING. Otherwise it draws the board centred horizontally at heights
     * taken from state and stateTimer, then either the widgets alone while a confirmation is
     * pending or, in IDLE, the list box, cursor, scroll arrows and widgets.
     */
    public final void paint(com.ralvidor.ui.Graphics graphics)
    {
        boolean boardVisible = false;
        int bodyY = 0;
        int headerY = this.headerHeight;
        int screenWidth = game.screenWidth;
        int screenHeight = game.screenHeight;
        if (state == 2)
        {
            boardVisible = true;
            bodyY = 0;
            headerY = screenHeight - this.headerHeight;
        }
        else if (state == 1)
        {
            boardVisible = true;
            // Opening: stateTimer falls from 300 to 0, so the body slides from -bodyHeight to 0
            // and the header rises from just below the screen to screenHeight - headerHeight.
            // Example: bodyHeight 60 at stateTimer 150 gives 60*150/300 - 60 = -30.
            bodyY = this.bodyHeight * (300 - stateTimer) / 300 - this.bodyHeight;
            headerY = screenHeight - this.headerHeight * (300 - stateTimer) / 300;
        }
        else if (state == 3)
        {
            boardVisible = true;
            // Closing runs the same path in reverse: at stateTimer 300 the board is fully in
            // place, and at 0 it is off screen.
            bodyY = this.bodyHeight * stateTimer / 300 - this.bodyHeight;
            headerY = screenHeight - this.headerHeight * stateTimer / 300;
        }

        if (boardVisible)
        {
            // Shift binds more loosely than minus, so this is (screenWidth - bodyWidth) / 2; with
            // a width of 240 and a body of 200 the board starts at x 20.
            boardBody.draw(graphics, screenWidth - this.bodyWidth >> 1, bodyY);
            boardShadow.draw(graphics, screenWidth - this.bodyWidth >> 1, bodyY);
            boardTrim.draw(graphics, screenWidth - this.bodyWidth >> 1, bodyY);
            boardHeader.draw(graphics, screenWidth - this.headerWidth >> 1, headerY);
            if (pendingAction != ACTION_NONE)
            {
                this.widgets.renderActors(graphics);
            }
            else if (state == 2)
            {
                int cursorIndex = 0;
                int rowY = this.listTop;
                graphics.setColor(790846);
                // The box spans maxWidth plus 3 pixels on each side and one row height per visible
                // row, and is drawn first so the labels sit on top.
                graphics.fillRect(game.screenWidth - this.maxWidth - 6 >> 1, rowY - 3, this.maxWidth + 6, this.visibleRows * this.rowHeight + 4);
                graphics.setColor(299263);
                graphics.drawRect(game.screenWidth - this.maxWidth - 6 >> 1, rowY - 3, this.maxWidth + 6, this.visibleRows * this.rowHeight + 4);
                // Draws at most visibleRows rows starting at firstVisible, stopping early at
                // itemCount.
                for (int idx = this.firstVisible; idx < this.firstVisible + this.visibleRows && idx < this.itemCount; idx++)
                {
                    // menuMode 1 is MODE_LEVEL; level rows are generated from levelIndices rather
                    // than from items.
                    if (this.menuMode == 1)
                    {
                        int labelWidth;
                        if (useAltLabels)
                        {
                            short levelIndex = this.levelIndices[idx];
                            short msgId = Assets.idTable[levelIndex];
                            labelWidth = this.font.measure(msgId);
                            this.font.drawText(graphics, msgId, screenWidth - labelWidth >> 1, rowY);
                        }
                        else
                        {
                            // Builds text 32, a space and the level number in the shared
                            // game.textBuffer, overwriting whatever it held.
                            game.textBuffer.clear();
                            game.textBuffer.appendText(32);
                            game.textBuffer.append(' ');
                            game.textBuffer.appendNumber((short) this.levelIndices[idx]);
                            labelWidth = this.font.measure(game.textBuffer);
                            this.font.drawText(graphics, game.textBuffer, screenWidth - labelWidth >> 1, rowY);
                        }
                        if (idx == this.selected)
                        {
                            // cursorIndex holds the selected row's label width, not an index; the
                            // cursor is then drawn 4 pixels left of where that centred label
                            // starts.
                            cursorIndex = labelWidth;
                        }
                    }
                    else
                    {
                        MenuItem item = this.items[idx];
                        this.font.drawText(graphics, item.label, screenWidth - item.width >> 1, rowY);
                        if (idx == this.selected)
                        {
                            cursorIndex = item.width;
                        }
                    }
                    rowY += this.rowHeight;
                }
                // Vertical centre of the selected row within the window. Example: listTop 127,
                // rowHeight 16 and selected 3 with firstVisible 1 give 127 + 32 + 8 = 167.
                int rowCenterY = this.listTop + (this.selected - this.firstVisible) * this.rowHeight + (this.rowHeight >> 1);
                this.cursorIcon.draw(graphics, (screenWidth - cursorIndex >> 1) - 4, rowCenterY);
                // Arrows appear only when the list overflows: up while rows are hidden above, and
                // down while firstVisible is below its last position, itemCount - visibleRows.
                if (this.visibleRows < this.itemCount)
                {
                    if (this.firstVisible > 0)
                    {
                        this.scrollUp.draw(graphics, screenWidth >> 1, this.listTop - 4);
                    }
                    if (this.firstVisible < this.itemCount - this.visibleRows)
                    {
                        this.scrollDown.draw(graphics, screenWidth >> 1, this.listTop + this.rowHeight * this.visibleRows + 4);
                    }
                }
                // Pause mode (2) adds text 21 one font height plus 3 pixels above the list,
                // centred by measuring message 21 directly.
                if (this.menuMode == 2)
                {
                    game.textBuffer.clear();
                    game.textBuffer.appendText(21);
                    int levelText = this.font.measure((short) 21);
                    this.font.drawText(graphics, game.textBuffer, screenWidth - levelText >> 1, this.listTop - this.font.metrics.height - 3);
                }
                this.widgets.renderActors(graphics);
            }
        }
    }

    /**
     * Checks one key against code[index] and returns 0 for a mismatch, 2 for a match that leaves
     * keys still to go, and 1 for a match on the last key. Example: with an 8-key code, a match at
     * index 7 gives 8 > 7 and returns 1.
     */
    private static int matchCheatKey(int key, byte[] code, byte index)
    {
        if (key == code[index])
        {
            if ((byte) (index + 1) > code.length - 1)
            {
                return 1;
            }
            else
            {
                return 2;
            }
        }
        else
        {
            return 0;
        }
    }

    /**
     * Direction keys go to the focused widget if there is one. Otherwise, only in IDLE, they feed
     * both cheat sequences independently and then still move the selection, key 2 forward and key
     * 1 back.
     */
    public final void handleDirectionKey(int key)
    {
        if (this.widgets.hasFocus())
        {
            this.widgets.onFocusPress(key);
        }
        else if (state == 2)
        {
            // each key sequence either advances its index or starts over
            int checkResultA = matchCheatKey(key, cheatCodeA, cheatIndexA);
            // Advances only on a partial match; a mismatch or a completed sequence sets the index
            // back to 0.
            cheatIndexA = checkResultA == 2 ? (byte) (cheatIndexA + 1) : 0;
            if (checkResultA == 1)
            {
                useAltLabels = true;
                // Rebuilding returns to the main menu, and hasUnlockedLevel now checks
                // Assets.idTable, so the level-select item can appear without any unlocked level.
                buildMainMenu();
            }
            int checkResultB = matchCheatKey(key, cheatCodeB, cheatIndexB);
            cheatIndexB = checkResultB == 2 ? (byte) (cheatIndexB + 1) : 0;
            if (checkResultB == 1)
            {
                // Toggles cheat mode, then has game.world refresh its state and its view.
                game.cheatMode = !game.cheatMode;
                game.world.refreshState();
                game.world.refreshView();
            }
            if (key == 2)
            {
                this.selectNext();
            }
            else if (key == 1)
            {
                this.selectPrevious();
            }
        }
    }

    /**
     * Action keys are routed in order of priority: the button-less exit dialog first, then a
     * focused widget, then the list in IDLE. Keys 0 and 12 activate the selection, and key 5 backs
     * out of the current menu.
     */
    public final void handleActionKey(int key)
    {
        // The exit dialog has no buttons, so key 12 confirms and key 5 declines here; destroying
        // the actor lets update run the ACTION_EXIT_GAME branch.
        if (pendingAction == ACTION_EXIT_GAME)
        {
            if (key == 12)
            {
                exitConfirmed = true;
                SpriteManager.destroyActor(dialog);
            }
            else if (key == 5)
            {
                exitConfirmed = false;
                SpriteManager.destroyActor(dialog);
            }
        }
        else if (this.widgets.hasFocus())
        {
            this.widgets.onFocusRelease(key);
            // After key 5 on a focused widget, the primary soft key is restored to the current
            // menu's text: 20 for pause, 195 for level select, 198 for main.
            if (key == 5)
            {
                if (menuMode == MODE_PAUSE)
                {
                    primaryMessage.clear();
                    primaryMessage.appendText(20);
                    game.setSoftKey(primaryMessage, 1);
                }
                else if (menuMode == MODE_LEVEL)
                {
                    primaryMessage.clear();
                    primaryMessage.appendText(195);
                    game.setSoftKey(primaryMessage, 1);
                }
                else
                {
                    primaryMessage.clear();
                    primaryMessage.appendText(198);
                    game.setSoftKey(primaryMessage, 1);
                }
            }
        }
        else if (state == 2)
        {
            if (key == 0 || key == 12)
            {
                this.activateSelected();
            }
            else if (key == 5)
            {
                // Backing out of level select rebuilds the main menu, which also resets the
                // selection to the top.
                if (menuMode == MODE_LEVEL)
                {
                    primaryMessage.clear();
                    primaryMessage.appendText(198);
                    game.setSoftKey(primaryMessage, 1);
                    buildMainMenu();
                }
                else if (menuMode == MODE_PAUSE)
                {
                    // Backing out of the pause menu asks before returning to the main menu, using
                    // the same dialog as item 20.
                    primaryMessage.clear();
                    primaryMessage.appendText(195);
                    game.setSoftKey(primaryMessage, 1);
                    pendingAction = ACTION_QUIT_CONFIRM;
                    this.showDialog("You will lose your current level progress if you return to the main menu.", "OK", "Cancel");
                }
                else if (menuMode == MODE_MAIN)
                {
                    pendingAction = ACTION_EXIT_GAME;
                    this.showDialog("Are you sure you want to exit?", null, null);
                }
            }
        }
    }

    /**
     * Fills items for the main menu in display order and lays it out. Registration and expiry come
     * from Maglet: unregistered copies get a Register label, and continue, load and new game are
     * left out once expired.
     */
    private void buildMainMenu()
    {
        this.menuMode = MODE_MAIN;
        this.itemCount = 0;
        if (!Maglet.isRegistered())
        {
            this.addLabelItem("Register");
        }
        if (!Maglet.isExpired())
        {
            if (this.canContinue)
            {
                this.addActionItem(9);
            }
            // The load item (14) needs a saved game and stays hidden until the first new game of
            // the session has cleared noConfirmNeeded.
            if (game.hasSavedGame() && !noConfirmNeeded)
            {
                this.addActionItem(14);
            }
            this.addActionItem(8);
        }
        // Level select is offered only outside the demo and when hasUnlockedLevel finds an entry.
        if (this.hasUnlockedLevel() && !game.isDemo())
        {
            this.addActionItem(26);
        }
        this.addActionItem(12);
        this.addActionItem(11);
        // The sound item follows the volume: 100 or more lists item 16, 0 to 99 lists item 15, and
        // a negative volume lists neither; without audio support item 15 is always listed.
        if (game.audio.isSupported())
        {
            int p = game.audio.getVolume();
            if (p >= 100)
            {
                this.addActionItem(16);
            }
            else if (p >= 0)
            {
                this.addActionItem(15);
            }
        }
        else
        {
            this.addActionItem(15);
        }
        if (PykeGame.showMoreGames)
        {
            this.addLabelItem(game.getText("More Games"));
            // Label items default to action -1; this overrides it so that activateSelected reaches
            // the ACTION_MORE_GAMES_CONFIRM case.
            this.items[this.itemCount-1].action = ACTION_MORE_GAMES_CONFIRM;
        }
        this.addActionItem(13);
        this.layoutMenu();
    }

    /**
     * Builds the level list into levelIndices instead of items, with the primary soft key set to
     * text 195.
     */
    private void buildLevelSelect()
    {
        primaryMessage.clear();
        primaryMessage.appendText(195);
        game.setSoftKey(primaryMessage, 1);
        this.menuMode = MODE_LEVEL;
        this.itemCount = 0;
        byte levelIndex = 1;
        byte b;
        if (useAltLabels)
        {
            // Alternate mode lists every idTable index from 0 to 37 whose entry is not -1,
            // whatever its unlock status.
            for (short i = 0; i < 38; i++)
            {
                short msgId = Assets.idTable[i];
                if (msgId != -1)
                {
                    this.levelIndices[this.itemCount++] = i;
                }
            }
        }
        else
        {
            // Normal mode numbers every available frameIds entry from 1 but lists only the
            // unlocked ones, so a row's number is its position among all available levels.
            // Example: entries available at b 0, 2 and 3 with only 0 and 3 unlocked give
            // levelIndices {1, 3}.
            for (b = 0; b < 13; b++)
            {
                short msgId = (short) Assets.frameIds[b];
                if (msgId != -1)
                {
                    if (game.world.levelStatus.isUnlocked(b))
                    {
                        this.levelIndices[this.itemCount++] = levelIndex;
                    }
                    levelIndex++;
                }
            }
        }

        this.layoutMenu();
    }

    /**
     * Pause menu: an optional Register label, continue when allowed and not expired, the sound
     * item chosen as in buildMainMenu, then items 12 and 20.
     */
    private void buildContinueMenu()
    {
        this.menuMode = MODE_PAUSE;
        this.itemCount = 0;
        if (!Maglet.isRegistered())
        {
            this.addLabelItem("Register");
        }
        if (!Maglet.isExpired())
        {
            if (this.canContinue)
            {
                this.addActionItem(9);
            }
        }
        if (game.audio.isSupported())
        {
            int p = game.audio.getVolume();
            if (p >= 100)
            {
                this.addActionItem(16);
            }
            else if (p >= 0)
            {
                this.addActionItem(15);
            }
        }
        else
        {
            this.addActionItem(15);
        }
        this.addActionItem(12);
        this.addActionItem(20);
        this.layoutMenu();
    }

    /**
     * Uses the same filters as buildLevelSelect and returns at the first match, so it is true
     * exactly when that list would be non-empty.
     */
    private boolean hasUnlockedLevel()
    {
        byte b;
        if (useAltLabels)
        {
            for (short i = 0; i < 38; i++)
            {
                short msgId = Assets.idTable[i];
                if (msgId != -1)
                {
                    return true;
                }
            }
        }
        else
        {
            for (b = 0; b < 13; b++)
            {
                short msgId = (short) Assets.frameIds[b];
                if (msgId != -1)
                {
                    if (game.world.levelStatus.isUnlocked(b))
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Resets the selection to the top and sizes the list window. rowHeight is the font height plus
     * 4, and listHeight is the screen minus body, header, 6 pixels and one more row. Example:
     * screen 320, body 100, header 40 and font 12 give rowHeight 16, listHeight 158 and 9 rows,
     * cut to itemCount if that is smaller.
     */
    private void layoutMenu()
    {
        this.selected = 0;
        this.firstVisible = 0;
        this.rowHeight = (short) (this.font.metrics.height + 4);
        this.listHeight = (short) (game.screenHeight - this.bodyHeight - this.headerHeight - 4 - 2 - (this.font.metrics.height + 4));
        this.visibleRows = (short) (this.listHeight / this.rowHeight);
        if (this.visibleRows > this.itemCount)
        {
            this.visibleRows = (short) this.itemCount;
        }
        // Checked after the itemCount cap, so an empty list still reserves one row.
        if (this.visibleRows == 0)
        {
            this.visibleRows = 1;
        }
        if (this.visibleRows > 999)
        {
            this.visibleRows = 999;
        }
        // Centres the rows in the space below the body. Continuing the example with 7 items: 100 +
        // 4 + ((158 - 112) >> 1) = 127.
        this.listTop = (short) (this.bodyHeight + 4 + (this.listHeight - this.visibleRows * this.rowHeight >> 1));
        this.maxWidth = 0;
        if (this.menuMode == MODE_LEVEL)
        {
            if (useAltLabels)
            {
                for (int idx = 0; idx < this.itemCount; idx++)
                {
                    short levelIndex = this.levelIndices[idx];
                    short msgId = Assets.idTable[levelIndex];
                    int labelWidth;
                    if ((labelWidth = this.font.measure(msgId)) > this.maxWidth)
                    {
                        this.maxWidth = (short) labelWidth;
                    }
                }
            }
            else
            {
                // Numbered rows are sized from a sample label with a two-digit number instead of
                // measuring each row.
                game.textBuffer.clear();
                game.textBuffer.appendText(32);
                game.textBuffer.append(" 00");
                this.maxWidth = (short) this.font.measure(game.textBuffer);
            }
        }
        else
        {
            for (int idx = 0; idx < this.itemCount; idx++)
            {
                int labelWidth;
                if ((labelWidth = this.items[idx].width) > this.maxWidth)
                {
                    this.maxWidth = (short) labelWidth;
                }
            }
        }
        // Leaves room for the cursor on both sides.
        this.maxWidth += this.cursorIcon.getWidth() * 2;
    }

    /**
     * Reuses the slot at itemCount, creating it and its 64-capacity Message only on first use. The
     * id serves as both the action and the message text id, and the width is measured now so that
     * paint and layoutMenu read it without measuring again.
     */
    private void addActionItem(int id)
    {
        if (this.items[this.itemCount] == null)
        {
            this.items[this.itemCount] = new MenuItem();
            this.items[this.itemCount].label = new Message(64, this.game.messageTable);
        }
        MenuItem action;
        (action = this.items[this.itemCount]).action = id;
        action.label.clear();
        action.label.appendText(id);
        action.width = this.font.measure(action.label);
        this.itemCount++;
    }

    /**
     * Works like addActionItem but with literal text and action -1, which matches no case in
     * activateSelected unless the caller overrides it.
     */
    private void addLabelItem(String text)
    {
        if (this.items[this.itemCount] == null)
        {
            this.items[this.itemCount] = new MenuItem();
            this.items[this.itemCount].label = new Message(64, this.game.messageTable);
        }
        MenuItem label;
        (label = this.items[this.itemCount]).action = -1;
        label.label.clear();
        label.label.append(text);
        label.width = this.font.measure(label.label);
        this.itemCount++;
    }

    /**
     * Swaps an existing item's action and label in place and remeasures it; activateSelected uses
     * this for the sound toggle.
     */
    private void setItemAction(int index, int id)
    {
        MenuItem item;
        (item = this.items[index]).action = id;
        item.label.clear();
        item.label.appendText(id);
        item.width = this.font.measure(item.label);
    }

    /**
     * Wraps from the last item to the first, then scrolls the window.
     */
    private void selectNext()
    {
        this.selected++;
        if (this.selected >= this.itemCount)
        {
            this.selected = 0;
        }
        this.scrollToSelection();
    }

    /**
     * Wraps from the first item to the last, then scrolls the window.
     */
    private void selectPrevious()
    {
        this.selected--;
        if (this.selected < 0)
        {
            this.selected = (short) (this.itemCount - 1);
        }
        this.scrollToSelection();
    }

    /**
     * Moves the window only as far as needed to show selected, then clamps it. Example: with
     * visibleRows 5, a selected row of 7 beyond the window gives firstVisible 3.
     */
    private void scrollToSelection()
    {
        if (this.selected >= this.firstVisible + this.visibleRows)
        {
            this.firstVisible = (short) (this.selected - this.visibleRows + 1);
        }
        else if (this.selected < this.firstVisible)
        {
            this.firstVisible = this.selected;
        }
        if (this.firstVisible < 0)
        {
            this.firstVisible = 0;
        }
        else if (this.visibleRows < this.itemCount && this.firstVisible > this.itemCount - this.visibleRows)
        {
            this.firstVisible = (short) (this.itemCount - this.visibleRows - 1);
        }
    }

    /**
     * Acts on the selected row. In level select every row asks for confirmation and update then
     * starts the level; in the other menus the item's action id picks the case.
     */
    private void activateSelected()
    {
        if (this.menuMode == MODE_LEVEL)
        {
            this.pendingAction = ACTION_GAME_MENU_NEW_GAME;
            primaryMessage.clear();
            primaryMessage.appendText(195);
            game.setSoftKey(primaryMessage, 1);
            this.showDialog("Are you sure you want to start a new game?", "Yes", "No");
        }
        else
        {
            MenuItem item = this.items[this.selected];
            int dialogWidth = game.screenWidth - (0);
            switch (item.action)
            {
                case 8:
                    // The first new game (noConfirmNeeded still true) starts at once; later ones
                    // ask first when a game is running or saved, and otherwise start directly.
                    if (this.canContinue || game.hasSavedGame())
                    {
                        if (this.noConfirmNeeded)
                        {
                            this.startGame();
                            game.startLevel((short) -1);
                            this.noConfirmNeeded = false;
                        }
                        else
                        {
                            this.pendingAction = ACTION_GAME_MENU_NEW_GAME;
                            primaryMessage.clear();
                            primaryMessage.appendText(195);
                            game.setSoftKey(primaryMessage, 1);
                            this.showDialog("Are you sure you want to start a new game?", "Yes", "No");
                        }
                    }
                    else
                    {
                        this.startGame();
                        game.startLevel((short) -1);
                        this.noConfirmNeeded = false;
                    }
                    break;
                // Continue only closes the menu.
                case 9:
                    this.startGame();
                    break;
                // Sound on: volume 100 and world sound enabled, then the row becomes item 16 so
                // that the next press turns sound off.
                case 15:
                    game.audio.setVolume(100);
                    game.world.setSoundEnabled(true);
                    this.setItemAction(this.selected, 16);
                    break;
                case 16:
                    game.world.setSoundEnabled(false);
                    game.audio.setVolume(0);
                    this.setItemAction(this.selected, 15);
                    break;
                case 26:
                    this.buildLevelSelect();
                    break;
                case 12:
                    // An information dialog with pendingAction left at ACTION_NONE, so update only
                    // restores the soft key once it is done.
                    this.dialog = this.widgets.spawnActor((short) 0, (short) dialogWidth, (short) 8, 3, (short) 8, (short) 0, (short) 0, (short) -1, (short) -1, false, true, false);
                    this.dialog.setTimeout(70);
                    primaryMessage.clear();
                    primaryMessage.appendText(195);
                    game.setSoftKey(primaryMessage, 1);
                    break;
                case 11:
                    this.dialog = this.widgets.spawnActor((short) 0, (short) dialogWidth, (short) 8, 3, (short) 8, (short) 0, (short) 0, (short) -1, (short) -1, false, true, false);
                    Message message;
                    (message = this.dialog.message).clear();
                    // Builds the dialog text from the manifest name, this version and the vendor,
                    // with the characters shown between lines, then texts 5 and 6.
                    message.append('\u00fb');
                    message.newLine();
                    message.append(game.getManifestValue("MIDlet-Name"));
                    message.append('\u00fe');
                    message.newLine();
                    message.append(this.appVersion);
                    message.append('\u00fe');
                    message.newLine();
                    message.append(game.getManifestValue("MIDlet-Vendor"));
                    message.append('\u00fd');
                    message.newLine();
                    message.appendText(5);
                    message.appendText(6);
                    this.dialog.show();
                    primaryMessage.clear();
                    primaryMessage.appendText(195);
                    game.setSoftKey(primaryMessage, 1);
                    break;
                case 13:
                    this.pendingAction = ACTION_EXIT_GAME;
                    this.showDialog("Are you sure you want to exit?", null, null);
                    break;
                // Loading asks first only when a game is in progress; otherwise the menu starts
                // closing and the save loads at once.
                case 14:
                    if (this.canContinue)
                    {
                        this.pendingAction = ACTION_MENU_LOAD_GAME;
                        this.showDialog("You will lose your current level progress if you load your saved game.", "OK", "Cancel");
                    }
                    else
                    {
                        this.startGame();
                        game.savedGame.load();
                    }
                    break;
                case 20:
                    this.pendingAction = ACTION_QUIT_CONFIRM;
                    primaryMessage.clear();
                    primaryMessage.appendText(195);
                    game.setSoftKey(primaryMessage, 1);
                    this.showDialog("You will lose your current level progress if you return to the main menu.", "OK", "Cancel");
                    break;
                // Reuses the quit-confirm soft key setup, then sets pendingAction to
                // ACTION_START_MENU_NEW_GAME after showDialog, so update handles the result with
                // that case's exit path.
                case ACTION_MORE_GAMES_CONFIRM:
                    this.pendingAction = ACTION_QUIT_CONFIRM;
                    primaryMessage.clear();
                    primaryMessage.appendText(195);
                    game.setSoftKey(primaryMessage, 1);
                    this.showDialog("Are You Sure? This Will Exit the Application.", "OK", "Cancel");
                    this.pendingAction = ACTION_START_MENU_NEW_GAME;
                    break;
            }
        }
    }

    /**
     * Returns at once while the demo-end dialog is pending. Otherwise it sets both soft keys and
     * the flags and cancels pendingTimer; only when the menu is hidden (STARTING) does it build
     * the pause list (levelSelect true) or the main list and start the 300 ms opening slide.
     */
    public final void open(boolean pauseMode, boolean canResume, boolean levelSelect)
    {
        if (pendingAction == ACTION_DEMO_QUIT)
        {
            return;
        }
        // Sprites are loaded on the first open because layoutMenu needs their sizes.
        if (!initialized)
        {
            this.loadSprites();
        }
        primaryMessage.clear();
        if (levelSelect)
        {
            primaryMessage.appendText(20);
        }
        else
        {
            primaryMessage.appendText(198);
        }
        secondaryMessage.clear();
        secondaryMessage.appendText(196);
        game.setSoftKey(secondaryMessage, 0);
        game.setSoftKey(primaryMessage, 1);
        game.repaintSoftKeys(true);
        // The flags are stored before the build because buildMainMenu and buildContinueMenu read
        // canContinue.
        this.lost = pauseMode;
        this.canContinue = canResume;
        game.onMenuOpen();
        if (state == 0)
        {
            if (levelSelect)
            {
                buildContinueMenu();
            }
            else
            {
                this.buildMainMenu();
            }
            state = 1;
            stateTimer = 300;
        }
        pendingTimer = -1;
    }

    /**
     * Reopens as the main menu with the current lost and canContinue values.
     */
    public final void openDefault()
    {
        open(lost, this.canContinue, false);
    }

    /**
     * Sets text 197 on soft key 1, and text 196 on soft key 0 only while a widget has focus, a
     * level is active or a popup is visible, then starts the 300 ms closing slide. Setting
     * canContinue makes the next menu build list the continue item.
     */
    public final void startGame()
    {
        primaryMessage.clear();
        primaryMessage.appendText(197);
        secondaryMessage.clear();
        if (widgets.hasFocus() || game.world.levelStatus.isActive() || game.popup.isVisible())
        {
            secondaryMessage.appendText(196);
        }
        game.setSoftKey(secondaryMessage, 0);
        game.setSoftKey(primaryMessage, 1);
        game.repaintSoftKeys(true);
        state = 3;
        stateTimer = 300;
        lost = false;
        canContinue = true;
    }

    /**
     * True during the opening slide and in IDLE; the closing slide counts as hidden.
     */
    public final boolean isMenuVisible()
    {
        if (state != 1 && state != 2)
        {
            return false;
        }
        return true;
    }

    /**
     * True when the menu is hidden, or when it is visible but was opened with pauseMode set.
     */
    public final boolean isIdle()
    {
        if (!this.isMenuVisible())
        {
            return true;
        }
        else
        {
            return this.lost;
        }
    }

    /**
     * Spawns a dialog across the full screen width with the given text and optional buttons,
     * adding the left label before the right. With neither label it is marked noButtons, as for
     * the exit dialog, which handleActionKey then dismisses by key. pendingAction must be set
     * before the call for the exit soft key text 195 to be applied.
     */
    private void showDialog(String text, String rightButton, String leftButton)
    {
        int width = game.screenWidth - (0);
        boolean buttons = !(rightButton == null && leftButton == null);
        this.dialog = this.widgets.spawnActor((short) 0, (short) width, (short) 8, 3, (short) 8, (short) 0, (short) 0, (short) -1, (short) -1, false, true, true);
        this.dialog.setText(text);
        if (leftButton != null)
        {
            this.dialog.addButton(leftButton);
        }
        if (rightButton != null)
        {
            this.dialog.addButton(rightButton);
        }
        this.dialog.layout();
        this.dialog.noButtons = !buttons;
        if (pendingAction == ACTION_EXIT_GAME)
        {
            primaryMessage.clear();
            primaryMessage.appendText(195);
            game.setSoftKey(primaryMessage, 1);
        }
    }

    /**
     * pendingAction is set before showDialog, so update resolves this dialog through
     * ACTION_DEMO_QUIT and open returns at once while it is pending. Buy is added on the left and
     * Exit on the right, the primary soft key is cleared, and noConfirmNeeded is reset.
     */
    public final void showDemoEnd()
    {
        this.pendingAction = ACTION_DEMO_QUIT;
        this.showDialog("Thank you for playing this DEMO.  Click BUY for purchase information, this will exit the DEMO.", "Exit", game.getText("Buy"));
        game.setSoftKey((Message) null, 1);
        game.repaintSoftKeys(true);
        noConfirmNeeded = true;
    }
}
