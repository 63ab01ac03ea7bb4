/*
 * Runs the menu layer that sits over the game. It has a four-value state machine: hidden, sliding
 * in, shown and taking input, and sliding out. `show` and `resume` start the slide-in, `update`
 * advances timers and polls any open dialog each frame, and `render` draws banners, a framed page,
 * stat panels and the scrolling entry list for the current `menuId`. Key presses reach `onKey`
 * (movement and left/right stepping) and `onSelect` (confirm and back). These either switch menus
 * through `setMenu`, which rebuilds the list with `buildMenu` and refreshes the HUD soft-key
 * labels, or open a `TextBox` dialog and record an `action` code. `update` later uses that code to
 * decide what the chosen dialog line does. The drawing helpers all write into the game's shared
 * `scratchBuffer`, so each clears it before use and nothing may rely on its contents across calls.
 */
package com.ralvidor.pykegame;

import com.ralvidor.engine.BaseGameMidlet;
import com.ralvidor.graphics.SpriteImage;
import com.ralvidor.graphics.Surface;
import com.ralvidor.sprite.Sprite;

public final class GameMenu
{
    /**
     * Length of the slide-in and slide-out, 300, in the same units as the delta passed to
     * `update`. `render` divides by it to turn `transitionTimer` into banner offsets, so it must
     * stay non-zero.
     */
    private static final int SWITCH_TIME = 15 * 20;
    /**
     * Capacity of `entries`. `addItem` and the inline additions in `buildMenu` index
     * `entries[entryCount]` without a bounds check, so one menu may hold at most 16 entries; a
     * 17th would throw `ArrayIndexOutOfBoundsException`.
     */
    private static final byte MAX_BOX_ENTRIES = 16;

    /**
     * Names for three of the menu ids. The other ids (3 to 8) appear as raw numbers in `setMenu`,
     * `buildMenu`, `render`, `onKey`, `onSelect` and `updateSoftKeys`, and must keep the same
     * meaning in every one of them.
     */
    private static final short MAIN_MENU = 0;
    private static final short LEVEL_SELECT = 1;
    private static final short PLAYMODE_SELECT = 2;

    // engine

    private PykeGame game;
    /**
     * 0 draws nothing and ignores list input, 1 slides in, 2 shows the page and takes input, and 3
     * slides out. `update` moves 1 to 2 and 3 to 0 once `transitionTimer` runs out; `show` and
     * `beginFadeOut` start the two transitions.
     */
    private int state;
    public int menuId;
    /**
     * Menu that the back softkey (5) returns to through the default branch in `onSelect`;
     * `setMenu` assigns it for each menu id that has a fixed parent.
     */
    private int returnMenuId;
    /**
     * Keeps menu 6's own return target while menu 7 is open. Entering menu 7 overwrites
     * `returnMenuId` with 6, and coming back to 6 restores the saved value from here.
     */
    private int optionsReturnMenuId;
    /**
     * Counts down from `SWITCH_TIME` during states 1 and 3. `render` reads it each frame to place
     * the banners, so it must not be changed outside those transitions.
     */
    private int transitionTimer;
    /**
     * -1 turns the delay off. Any other value counts down in state 2, and the menu slides out once
     * it drops below one frame's delta.
     */
    private int delayTimer;
    private boolean pauseFlag;
    /**
     * Set by `show` and `beginFadeOut`. When true, entries 30, 31 and 18 ask for confirmation
     * through a dialog, and menu 8 gains entries 13 and 51.
     */
    public boolean wasInGame;
    /**
     * Area captured by `show` when the menu opens over a running game; the action 9 handler in
     * `update` reloads exactly this area.
     */
    private byte savedLevel;

    // dialogs

    private SpriteManager dialogs;
    private TextRenderer font;
    public TextRenderer smallFont;
    public TextRenderer titleFont;
    /**
     * Open dialog or null. `update` polls it each frame and sets it back to null once its result
     * is handled, so a second handling never happens.
     */
    private TextBox dialog;
    private boolean dialogActive;
    private boolean dialogResult;
    private boolean dialogClosed;
    /**
     * Code naming which dialog is open. `update` switches on it to decide what the chosen line
     * does, and `updateSoftKeys` reads it to pick labels. It returns to 0 after every handled
     * dialog.
     */
    public int action = 0;

    /**
     * Reused list slots: `Anchor.x` holds the measured pixel width of the label and `Anchor.y` the
     * string id that `onSelect` switches on. Slots and their 64-character buffers are allocated on
     * first use and kept across rebuilds.
     */
    private Anchor[] entries = new Anchor[MAX_BOX_ENTRIES];
    private int entryCount;
    /**
     * `selected` and `scrollTop` index `entries`. `visibleRows`, `rowHeight`, `listHeight` and
     * `listY` are recomputed by `buildMenu` for each menu; `render` and `clampScroll` read them.
     */
    private short selected;
    private short scrollTop;
    private short rowHeight;
    private short listHeight;
    private short visibleRows;
    private short listY;

    private String versionText;

    // sprites

    private Sprite topBanner;
    private Sprite bottomBanner;

    private Sprite upArrow;
    private Sprite downArrow;
    private Sprite leftArrow;
    private Sprite rightArrow;

    private Sprite background;

    /**
     * For menus other than 0 and 8, `buildMenu` replaces the two heights with half the view height
     * and the HUD height. They then act as reserved space for list layout and slide offsets rather
     * than as sprite sizes.
     */
    private short topBannerWidth;
    private short topBannerHeight;
    private short bottomBannerWidth;
    private short bottomBannerHeight;
    /**
     * Written by `render` each time a scroll arrow is painted; nothing in this class reads them
     * back.
     */
    private int upArrowX;
    private int upArrowY;
    private int downArrowX;
    private int downArrowY;

    /**
     * String id of the centred heading drawn on framed pages, or -1 for none. `setMenu` resets it
     * to -1 before choosing a new one.
     */
    private int titleId;

    /**
     * Filled lazily by `render` from the matching entry of `worldImagePaths`. Level select indexes
     * it by world minus 1, and the next-world screen in menu 3 by world.
     */
    private SpriteImage[] worldImages;
    private String[] worldImagePaths = new String[] { "/ui_world_jungle.png", "/ui_world_lava.png",
            "/ui_world_nether.png" };

    private Sprite leftIcon;
    private Sprite rightIcon;
    private Sprite bulletIcon;

    /**
     * Three sequences of sprite 21, used next to the three reference times in `drawPanel`. The
     * same sequences of sprite 20 are the alternates that `drawPanel` swaps in.
     */
    public Sprite badgeLarge;
    public Sprite badgeMedium;
    public Sprite badgeSmall;

    private Sprite badgeLargeWarn;
    private Sprite badgeMediumWarn;
    private Sprite badgeSmallWarn;

    public int selectionIndex;

    /**
     * End-screen images. `render` loads one per frame and draws nothing from them until all three
     * exist.
     */
    private SpriteImage endClouds;
    private SpriteImage endLogo;
    private SpriteImage endStars;

    private SpriteImage giganticDiamond;

    private Sprite timerIcon;

    /**
     * Top y of the framed-page heading, derived once from the view height.
     */
    private byte titleY;

    /**
     * Highlight image behind the selected row, loaded the first time a list is drawn and cut into
     * three horizontal slices.
     */
    private SpriteImage selectMarker;

    public GameMenu(PykeGame game)
    {
        this.game = game;

        state = 0;
        menuId = 0;
        delayTimer = -1;
        selectionIndex = 0;

        // For example, a 320-pixel-high view gives 320 / 21 = 15, plus 1, so headings start 16
        // pixels from the top.
        titleY = (byte)(this.game.viewHeight / 21 + 1);

        dialogs = new SpriteManager(game);

        // Layout 1 is the list font for menus 0 and 8 and layout 4 the list font elsewhere (see
        // `buildMenu`); layout 3 is the small font and layout 2 the title font.
        font = SpriteManager.acquireLayout((short)1);
        SpriteManager.acquireLayout((short)0);
        smallFont = SpriteManager.acquireLayout((short)3);
        titleFont = SpriteManager.acquireLayout((short)2);

        // Banner sizes are cached as shorts because `render` uses them every frame to centre the
        // banners and to compute the slide offsets.
        topBanner = new Sprite(game.mainPack, 76);
        bottomBanner = new Sprite(game.mainPack, 75);

        topBannerWidth = topBanner.getMaxWidth();
        topBannerHeight = topBanner.getMaxHeight();
        bottomBannerWidth = bottomBanner.getMaxWidth();
        bottomBannerHeight = bottomBanner.getMaxHeight();

        upArrow = new Sprite(game.mainPack, 13);
        downArrow = new Sprite(game.mainPack, 10);
        leftArrow = new Sprite(game.mainPack, 11);
        rightArrow = new Sprite(game.mainPack, 12);

        upArrow.getMaxWidth();
        upArrow.getMaxHeight();

        downArrow.getMaxWidth();
        downArrow.getMaxHeight();

        background = new Sprite(game.mainPack, 53);
        background.setSequence(1);

        upArrowX = upArrowY = downArrowX = downArrowY = 0;

        leftIcon = new Sprite(game.mainPack, 48);
        rightIcon = new Sprite(game.mainPack, 49);
        bulletIcon = new Sprite(game.mainPack, 21);
        // Bullet and badges share sprite 21 and differ only by sequence: 3 marks the player's time
        // in `drawPanel`, and 2, 1 and 0 mark the first, second and third reference times.
        bulletIcon.setSequence(3);

        badgeLarge = new Sprite(game.mainPack, 21);
        badgeLarge.setSequence(2);

        badgeMedium = new Sprite(game.mainPack, 21);
        badgeMedium.setSequence(1);

        badgeSmall = new Sprite(game.mainPack, 21);
        badgeSmall.setSequence(0);

        badgeLargeWarn = new Sprite(game.mainPack, 20);
        badgeLargeWarn.setSequence(2);

        badgeMediumWarn = new Sprite(game.mainPack, 20);
        badgeMediumWarn.setSequence(1);

        badgeSmallWarn = new Sprite(game.mainPack, 20);
        badgeSmallWarn.setSequence(0);

        timerIcon = new Sprite(game.mainPack, 54);
        timerIcon.setSequence(0);

        // One slot per path in `worldImagePaths`; all three start null and are loaded by `render`
        // on demand.
        worldImages = new SpriteImage[3];

        // Starts the HUD overlay with the list font; `updateSoftKeys` switches between layout 1
        // and layout 4 later.
        this.game.setHudOverlay(font, 65535);

        // Read once from the midlet's "version" property and reused in the dialog opened by entry
        // 15.
        versionText = BaseGameMidlet.getInstance().getProperty("version");
        this.game.scratchBuffer.append(versionText);
    }

    public final void release()
    {
        // Releases every `Sprite` and disposes the dialog manager, nulling each field. Afterwards
        // `update`, `render`, `onKey` and `onSelect` would dereference null, so this must be the
        // last call on the menu.
        background.release();
        background = null;

        downArrow.release();
        downArrow = null;
        upArrow.release();
        upArrow = null;
        rightArrow.release();
        rightArrow = null;
        leftArrow.release();
        leftArrow = null;

        bottomBanner.release();
        bottomBanner = null;
        topBanner.release();
        topBanner = null;

        leftIcon.release();
        leftIcon = null;
        rightIcon.release();
        rightIcon = null;
        bulletIcon.release();
        bulletIcon = null;

        badgeLarge.release();
        badgeLarge = null;
        badgeMedium.release();
        badgeMedium = null;
        badgeSmall.release();
        badgeSmall = null;
        badgeLargeWarn.release();
        badgeLargeWarn = null;
        badgeMediumWarn.release();
        badgeMediumWarn = null;
        badgeSmallWarn.release();
        badgeSmallWarn = null;
        timerIcon.release();
        timerIcon = null;

        dialogs.dispose();
        dialogs = null;
    }

    public final void update(int delta)
    {
        // In state 2 the menu animates its sprites, handles the open dialog and runs the delay
        // timer. In the other states only the transition timer moves.
        if (state == 2)
        {
            // The dialog manager is updated first so that the page and focus state read below
            // already reflect this frame's input.
            dialogs.update(delta);

            upArrow.update(delta);
            downArrow.update(delta);
            leftArrow.update(delta);
            rightArrow.update(delta);

            background.update(delta);
            timerIcon.update(delta);

            // process open dialog
            if (dialog != null)
            {
                // A dialog ends when either flag is set. Only `dialogResult` leads to an action
                // below; a dialog closed through `dirty` alone is removed and the action code is
                // cleared.
                dialogResult = dialog.canAdvancePage();
                dialogClosed = dialog.dirty;

                if (dialogResult || dialogClosed)
                {
                    dialogActive = true;
                    // Removal is only queued here; `present` and the action handler still use
                    // `dialog` this frame, and the reference is dropped at the end of the block.
                    dialogs.markForRemoval(dialog);
                }
                else
                {
                    dialogActive = false;
                }

                if (dialogActive)
                {
                    dialog.present();

                    // Each case acts only when the dialog ended with a result and only for
                    // particular focus lines. Any other line just closes the dialog, because
                    // `action` is cleared after the switch either way.
                    switch (action)
                    {
                        // Action 15 is the version dialog built in `onSelect`, which has no option
                        // lines, so closing it needs no further work.
                        case 15:
                        {
                            break;
                        }

                        case 17:
                        {
                            if (dialogResult)
                            {
                                switch (dialog.focusLine)
                                {
                                    case 1:
                                    {
                                        BaseGameMidlet.statusText = BaseGameMidlet.getInstance().getMoreGamesUrl();
                                        game.softKeys.clearActive();
                                        game.postEvent();

                                        break;
                                    }
                                }
                            }

                            break;
                        }

                        case 18:
                        {
                            if (dialogResult)
                            {
                                switch (dialog.focusLine)
                                {
                                    case 0:
                                    {
                                        game.postEvent();

                                        break;
                                    }

                                    case 1:
                                    {
                                        BaseGameMidlet.statusText = BaseGameMidlet.getInstance().getMoreGamesUrl();
                                        game.softKeys.clearActive();
                                        game.postEvent();

                                        break;
                                    }
                                }
                            }

                            break;
                        }

                        case 3:
                        {
                            if (dialogResult)
                            {
                                switch (dialog.focusLine)
                                {
                                    case 1:
                                    {
                                        beginFadeOut();
                                        game.resetLevel();
                                        game.fade.startFade();

                                        break;
                                    }
                                }
                            }

                            break;
                        }

                        case 13:
                        {
                            if (dialogResult)
                            {
                                switch (dialog.focusLine)
                                {
                                    case 1:
                                    {
                                        setMenu(LEVEL_SELECT);

                                        break;
                                    }
                                }
                            }

                            break;
                        }

                        case 14:
                        {
                            if (dialogResult)
                            {
                                switch (dialog.focusLine)
                                {
                                    case 1:
                                    {
                                        setMenu(4);

                                        break;
                                    }
                                }
                            }

                            break;
                        }

                        case 4:
                        {
                            if (dialogResult)
                            {
                                switch (dialog.focusLine)
                                {
                                    case 1:
                                    {
                                        beginFadeOut();
                                        game.fade.startRestart();
                                        game.fade.startFade();

                                        break;
                                    }
                                }
                            }

                            break;
                        }

                        case 5:
                        {
                            if (dialogResult)
                            {
                                switch (dialog.focusLine)
                                {
                                    case 1:
                                    {
                                        game.scores.clearScores();
                                        game.scores.saveScores();

                                        break;
                                    }
                                }
                            }

                            break;
                        }

                        case 9:
                        {
                            if (dialogResult)
                            {
                                switch (dialog.focusLine)
                                {
                                    case 1:
                                    {
                                        beginFadeOut();
                                        game.resetLevel();
                                        game.fade.startLevelLoad((short)savedLevel, -2, -1);
                                        game.fade.startFade();

                                        break;
                                    }
                                }
                            }

                            break;
                        }

                        // Action 19 comes from entry 148. Clearing `wasInGame` before switching to
                        // the main menu makes entries 30 and 31 there open their menus directly
                        // instead of asking for confirmation again.
                        case 19:
                        {
                            if (dialogResult)
                            {
                                switch (dialog.focusLine)
                                {
                                    case 1:
                                    {
                                        wasInGame = false;
                                        setMenu(MAIN_MENU);

                                        break;
                                    }
                                }
                            }

                            break;
                        }

                        case 20:
                        {
                            if (dialogResult)
                            {
                                switch (dialog.focusLine)
                                {
                                    case 1:
                                    {
                                        BaseGameMidlet.statusText = BaseGameMidlet.getInstance().getMoreGamesUrl();
                                        game.softKeys.clearActive();
                                        game.postEvent();

                                        break;
                                    }
                                }
                            }

                            break;
                        }

                        case 2:
                        {
                            if (dialogResult)
                            {
                                switch (dialog.focusLine)
                                {
                                    case 1:
                                    {
                                        game.postEvent();

                                        break;
                                    }

                                    case 2:
                                    {
                                        BaseGameMidlet.statusText = BaseGameMidlet.getInstance().getMoreGamesUrl();
                                        game.softKeys.clearActive();
                                        game.postEvent();

                                        break;
                                    }
                                }
                            }

                            break;
                        }
                    }

                    // Clearing `action` before `updateSoftKeys` lets the labels fall back to the
                    // menu's defaults. Nulling `dialog` stops the same result from being handled
                    // on the next frame.
                    action = 0;
                    updateSoftKeys();
                    dialog = null;
                }
            }

            // While armed, the delay counts down each frame. For example, with 40 left and a delta
            // of 50, 40 < 50, so it is zeroed and the slide-out starts this frame.
            if (delayTimer != -1)
            {
                if (delayTimer < delta)
                {
                    delayTimer = 0;

                    beginFadeOut();

                    return;
                }

                delayTimer -= delta;
            }
        }
        else
        {
            // Worked example with `transitionTimer` at 300 and a delta of 50 each frame: it goes
            // 250, 200, 150, 100, 50, then 0 (50 is not below 50, so it is subtracted), and on the
            // seventh frame 0 < 50 completes the transition.
            if (transitionTimer < delta)
            {
                transitionTimer = 0;

                if (state == 1)
                {
                    // `show` and `beginFadeOut` turn the HUD off for the slide; it comes back at
                    // the end of either transition.
                    game.setHudEnabled(true);

                    state = 2;
                }
                else if (state == 3)
                {
                    game.setHudEnabled(true);

                    state = 0;
                }
            }
            else
            {
                transitionTimer -= delta;
            }
        }
    }

    public final void render(Surface surface)
    {
        // The clip is saved here and restored on both exits, so clip changes made while drawing
        // tiled images do not leak to the caller's later drawing.
        int oldX = surface.graphics.getClipX();
        int oldY = surface.graphics.getClipY();
        int oldWidth = surface.graphics.getClipWidth();
        int oldHeight = surface.graphics.getClipHeight();

        boolean draw = false;
        int y0 = 0;
        int y2 = 0;

        int viewWidth = game.viewWidth;
        int viewHeight = game.viewHeight;
        TextBuffer buf = game.scratchBuffer;

        // States 1 and 3 draw only the banners of menus 0 and 8, because the page body below is
        // gated on state 2. State 0 draws nothing.
        if (state == 2)
        {
            draw = true;
            y0 = 0;
            y2 = viewHeight - bottomBannerHeight;
        }
        else if (state == 1)
        {
            draw = true;
            // Top banner slides down from fully hidden to y = 0. With a height of 40 and
            // `transitionTimer` at 150: 40 * 150 / 300 - 40 = -20, half visible. At 300 it sits at
            // -40; at 0 it sits at 0.
            y0 = topBannerHeight * (SWITCH_TIME - transitionTimer) / SWITCH_TIME - topBannerHeight;
            // Bottom banner rises from `viewHeight` to `viewHeight` minus its height. With a view
            // height of 320, a height of 40 and the timer at 150: 320 - 40 * 150 / 300 = 300.
            y2 = viewHeight - bottomBannerHeight * (SWITCH_TIME - transitionTimer) / SWITCH_TIME;
        }
        else if (state == 3)
        {
            draw = true;
            // Slide-out runs the same formulas with the timer reversed. At 300 the top banner is
            // at 0, and as the timer falls to 0 it moves back to minus its height.
            y0 = topBannerHeight * transitionTimer / SWITCH_TIME - topBannerHeight;
            y2 = viewHeight - bottomBannerHeight * transitionTimer / SWITCH_TIME;
        }

        if (!draw)
        {
            surface.setClip(oldX, oldY, oldWidth, oldHeight);
            return;
        }

        // Only menus 0 and 8 use the banners; the other menus paint a full-screen framed page
        // instead.
        if (menuId == MAIN_MENU || menuId == 8)
        {
            topBanner.paint(surface, viewWidth - topBannerWidth >> 1, y0);
            bottomBanner.paint(surface, viewWidth - bottomBannerWidth >> 1, y2);
        }

        if (state == 2)
        {
            if (menuId != MAIN_MENU && menuId != 8)
            {
                // The page is filled first, then framed as a nine-slice. Each `drawTiled` call
                // takes a group of four `WindowConfig` values as the source area of `frameImage`
                // and a destination rectangle. Corners come first, then the top and bottom edges,
                // the left and right edges, and finally the centre. The frame is inset 2 pixels
                // from the top and bottom of the view.
                surface.setColor(65535);
                surface.fillRect(0, 0, game.viewWidth, game.viewHeight);

                // nine-slice background frame
                int frameWidth = game.viewWidth;
                int frameHeight = game.viewHeight;
                WindowConfig frame = SpriteManager.windowConfigs[1];
                SpriteImage frameImage = SpriteManager.menuImages[1];

                TextBox.drawTiled(surface, frameImage, frame.windowValue1, frame.windowValue2, frame.windowValue3,
                        frame.windowValue4, 0, 2, frame.windowValue3, frame.windowValue4);
                TextBox.drawTiled(surface, frameImage, frame.windowValue9, frame.windowValue10, frame.windowValue11,
                        frame.windowValue12, frameWidth - frame.windowValue11, 2, frame.windowValue11,
                        frame.windowValue12);
                TextBox.drawTiled(surface, frameImage, frame.windowValue25, frame.windowValue26, frame.windowValue27,
                        frame.windowValue28, 0, frameHeight - frame.windowValue28 - 2, frame.windowValue27,
                        frame.windowValue28);
                TextBox.drawTiled(surface, frameImage, frame.windowValue33, frame.windowValue34,
                        frame.windowValue35, frame.windowValue36, frameWidth - frame.windowValue35,
                        frameHeight - frame.windowValue36 - 2, frame.windowValue35, frame.windowValue36);
                TextBox.drawTiled(surface, frameImage, frame.windowValue5, frame.windowValue6, frame.windowValue7, frame.windowValue8,
                        frame.windowValue3, 2, frameWidth - frame.windowValue3 - frame.windowValue11,
                        frame.windowValue8);
                TextBox.drawTiled(surface, frameImage, frame.windowValue29, frame.windowValue30, frame.windowValue31,
                        frame.windowValue32, frame.windowValue27, frameHeight - frame.windowValue32 - 2,
                        frameWidth - frame.windowValue27 - frame.windowValue35, frame.windowValue32);
                TextBox.drawTiled(surface, frameImage, frame.windowValue13, frame.windowValue14, frame.windowValue15, frame.windowValue16,
                        0, frame.windowValue4, frame.windowValue15,
                        frameHeight - frame.windowValue4 - frame.windowValue28);
                TextBox.drawTiled(surface, frameImage, frame.windowValue21, frame.windowValue22, frame.windowValue23,
                        frame.windowValue24, frameWidth - frame.windowValue23, frame.windowValue4, frame.windowValue23,
                        frameHeight - frame.windowValue12 - frame.windowValue36);
                TextBox.drawTiled(surface, frameImage, frame.windowValue17, frame.windowValue18, frame.windowValue19,
                        frame.windowValue20, frame.windowValue15, frame.windowValue8,
                        frameWidth - frame.windowValue15 - frame.windowValue23,
                        frameHeight - frame.windowValue8 - frame.windowValue32);

                // The heading is centred horizontally: its measured width is subtracted from the
                // view width and halved.
                if (titleId >= 0)
                {
                    int titleId = this.titleId;

                    game.scratchBuffer.clear();
                    game.scratchBuffer.expandEntry(titleId);

                    int tx = titleFont.measureText(game.scratchBuffer);

                    tx = (game.viewWidth - tx) / 2;

                    int ty = titleY;

                    titleFont.drawText(surface, game.scratchBuffer, tx, ty);
                }
            }

            if (menuId == LEVEL_SELECT)
            {
                // Level select shows a heading above a stat bar placed 30% down the view, with the
                // bar 80% of the view width and centred.
                int itemWidth = 0;
                int itemHeight = 0;
                int gap = 0;
                int gap2 = 0;
                int statsWidth = game.viewWidth * 80 / 100;
                int statsHeight = font.font.lineHeight + 4;
                int statsX = (game.viewWidth - statsWidth) / 2;
                int statsY = game.viewHeight * 30 / 100 - statsHeight / 2;

                buf.clear();
                buf.expandEntry(60);

                font.drawText(surface, buf, statsX, statsY - font.font.lineHeight);

                ScoreStore store = game.scores;
                int value = 0;

                // Sums `scoreValues` over all stored keys. Negative keys are skipped as empty
                // slots, and stages in world 5 are left out. For example, key 106 gives 105 / 21 =
                // 5 and is skipped, while key 43 gives 2 and counts.
                for (int i = 0; i < store.scoreKeys.length; ++i)
                {
                    if (store.scoreKeys[i] < 0)
                        continue;

                    int stage = store.scoreKeys[i];
                    int world = (stage - 1) / 21;

                    if (world == 5)
                        continue;

                    value += store.scoreValues[i];
                }

                int gold = value;

                store = game.scores;
                value = 0;

                // Same walk as above but over `scoreExtras`; the two totals go to the left and
                // right halves of the stat bar.
                for (int i = 0; i < store.scoreKeys.length; ++i)
                {
                    if (store.scoreKeys[i] < 0)
                        continue;

                    int stage = store.scoreKeys[i];
                    int world = (stage - 1) / 21;

                    if (world == 5)
                        continue;

                    value += store.scoreExtras[i];
                }

                int silver = value;

                drawStatBar(surface, statsX, statsY, statsWidth, statsHeight, gold, silver);

                // World number from the current area, for example area 22 gives 21 / 21 = 1, which
                // selects `worldImages[0]` and the first path.
                int worldLevel = game.level.currentArea;
                int world = (worldLevel - 1) / 21;

                // On the first frame for a world the image is only loaded, so the picture and its
                // arrows appear from the next frame on.
                if (worldImages[world - 1] != null)
                {
                    int x = game.viewWidth / 2 - worldImages[world - 1].getWidth() / 2;
                    int y = game.viewHeight * 75 / 100 - worldImages[world - 1].getHeight() / 2;

                    worldImages[world - 1].drawImage2(surface, x, y);

                    // The arrows use the same bounds as `onKey`'s world stepping: left when the
                    // world is above 1, right while it is below `countSlots`.
                    if (world > 1)
                        leftArrow.paint(surface, game.viewWidth * 25 / 100, game.viewHeight * 75 / 100);

                    if (world < game.level.countSlots())
                    {
                        rightArrow.paint(surface, game.viewWidth * 75 / 100, game.viewHeight * 75 / 100);
                    }
                }
                else
                {
                    worldImages[world - 1] = SpriteImage.load(worldImagePaths[world - 1]);
                }
            }
            else
            {
                // Menus 2 and 4 share a layout: a heading strip 20% down, a stats area, and the
                // level number with arrows 80% down.
                if (menuId == PLAYMODE_SELECT || menuId == 4)
                {
                    int width = 0;
                    int height = 0;
                    int gap = 0;
                    int gap2 = 0;
                    int x = 0;
                    int y = 0;

                    buf.clear();

                    // Heading 30 for menu 2 and 31 for menu 4, the same string ids as the
                    // main-menu entries that lead to these menus.
                    if (menuId == PLAYMODE_SELECT)
                    {
                        buf.expandEntry(30);
                    }
                    else
                    {
                        buf.expandEntry(31);
                    }

                    width = font.measureText(buf);

                    gap = game.viewHeight * 20 / 100;
                    y = gap - font.font.lineHeight / 2;

                    surface.setColor(16765440);
                    surface.fillRect(0, y - 1, game.viewWidth, font.font.lineHeight + 2);

                    font.drawText(surface, buf, (game.viewWidth - width) / 2, y);

                    if (menuId == PLAYMODE_SELECT)
                    {
                        // Menu 2 shows one stat bar 40% down with the current area's stored score
                        // value and extra.
                        width = game.viewWidth * 80 / 100;
                        gap = game.viewHeight * 40 / 100;
                        height = font.font.lineHeight + 4;
                        y = gap - height / 2;
                        x = (game.viewWidth - width) / 2;

                        buf.clear();
                        buf.expandEntry(61);

                        font.drawText(surface, buf, x, y - font.font.lineHeight);

                        drawStatBar(surface, x, y, width, height, game.scores.getScoreValue(game.level.currentArea),
                                game.scores.getScoreExtra(game.level.currentArea));
                    }
                    else
                    {
                        // `needSpacing` is true when the space left below the heading, level
                        // number and one list line is less than five rows of the list font.
                        // `drawPanel` then uses a 2x2 grid instead of four stacked rows.
                        boolean needSpacing = game.viewHeight - (y + smallFont.font.lineHeight
                                + (game.viewHeight * 20 / 100 + smallFont.font.lineHeight / 2)
                                + font.font.lineHeight) < (font.font.lineHeight + font.font.spacingY) * 5;

                        width = game.viewWidth * 80 / 100;

                        // The panel is as tall as the taller of text rows and badge rows. For
                        // example, with line height 12, spacing 2 and a badge 16 high: 4 * 14 + 2
                        // = 58 versus 4 * 18 + 2 = 74, so 74 is used.
                        int panelHeight = (needSpacing ? 2 : 4) * (font.font.lineHeight + font.font.spacingY) + font.font.spacingY;
                        int t_bottomHeight = (needSpacing ? 2 : 4) * (badgeLarge.getMaxHeight() + 2) + 2;

                        if (t_bottomHeight > panelHeight)
                            panelHeight = t_bottomHeight;

                        // The panel is centred in both directions within the view.
                        gap = viewWidth - width >> 1;
                        gap2 = game.viewHeight - panelHeight >> 1;

                        buf.clear();
                        buf.expandEntry(61);

                        font.drawText(surface, buf, gap, gap2 - font.font.lineHeight);

                        int score = game.scores.getScoreValue(game.level.currentArea);

                        drawPanel(surface, gap, gap2, width, panelHeight,
                                game.scores.getGoldTime(game.level.currentArea),
                                game.scores.getSilverTime(game.level.currentArea),
                                game.scores.getBronzeTime(game.level.currentArea), score, needSpacing);
                    }

                    // Level 16 in menu 2 shows the diamond image instead of its number; in menu 4
                    // level 16 still shows the number.
                    int levelIdx = Level.toLevelIndex(game.level.currentArea);

                    if (menuId == PLAYMODE_SELECT && levelIdx == 16)
                    {
                        if (giganticDiamond == null)
                        {
                            // Loaded on the first frame only; it is drawn from the following
                            // frame.
                            giganticDiamond = SpriteImage.load("/giganticdiamond.png");
                        }
                        else
                        {
                            x = (game.viewWidth - giganticDiamond.getWidth()) / 2;
                            y = game.viewHeight * 80 / 100 - giganticDiamond.getHeight() / 2;

                            giganticDiamond.drawImage2(surface, x, y);
                        }
                    }
                    else
                    {
                        buf.clear();
                        buf.appendInt(levelIdx);

                        width = smallFont.measureText(buf);

                        smallFont.drawText(surface, buf, (game.viewWidth - width) / 2,
                                game.viewHeight * 80 / 100 - smallFont.font.lineHeight / 2);
                    }

                    // Left arrow when the level is above 1. The right arrow is hidden in demo mode
                    // and at the last level allowed for the current type.
                    if (levelIdx > 1)
                        leftArrow.paint(surface, (game.viewWidth << 1) / 8, game.viewHeight * 80 / 100);

                    if (!BaseGameMidlet.getInstance().isDemo() && levelIdx < game.level.maxForCurrentType())
                        rightArrow.paint(surface, game.viewWidth * 6 / 8, game.viewHeight * 80 / 100);
                }
                else
                {
                    if (menuId == 3 || menuId == 5)
                    {
                        int width = 0;
                        int height = 0;
                        int x = 0;
                        int y = 0;

                        // World heading from `bestStage`: ids 52, 53 and 54 for worlds 1 to 3, and
                        // 48 otherwise. The level number is appended only when a world name was
                        // chosen.
                        int worldNameId = 48;
                        int world = (game.scores.bestStage - 1) / 21;

                        if (world == 1)
                        {
                            worldNameId = 52;
                        }
                        else
                        {
                            if (world == 2)
                            {
                                worldNameId = 53;
                            }
                            else if (world == 3)
                            {
                                worldNameId = 54;
                            }
                        }

                        buf.clear();
                        buf.expandEntry(worldNameId);

                        if (worldNameId != 48)
                        {
                            buf.appendChar(' ');
                            buf.appendInt(Level.toLevelIndex(game.scores.bestStage));
                        }

                        // `scratchBuffer` is the same object as `buf`, so this measures the
                        // heading just built.
                        width = titleFont.measureText(game.scratchBuffer);

                        x = (game.viewWidth - width) / 2;
                        y = 16;

                        titleFont.drawText(surface, game.scratchBuffer, x, y);

                        buf.clear();

                        if (menuId == 3)
                        {
                            buf.expandEntry(30);
                        }
                        else
                        {
                            buf.expandEntry(31);
                        }

                        width = font.measureText(buf);

                        // The strip sits directly under the title, one title line plus spacing
                        // lower.
                        y += titleFont.font.lineHeight + titleFont.font.spacingY;

                        surface.setColor(16765440);
                        surface.fillRect(0, y, game.viewWidth, font.font.lineHeight + titleFont.font.spacingY);

                        font.drawText(surface, buf, (game.viewWidth - width) / 2, y);

                        if (menuId == 3)
                        {
                            // Level 16 of the best stage leads to either a preview of the next
                            // world or, when no further world slot exists, the end screen.
                            if (Level.toLevelIndex(game.scores.bestStage) == 16)
                            {
                                // Recomputes the same world value; it indexes `worldImages`
                                // directly (not minus 1), so it shows the world after the one the
                                // best stage is in.
                                if ((world = (game.scores.bestStage - 1) / 21) < game.level.countSlots())
                                {
                                    buf.clear();
                                    buf.expandEntry(49);

                                    width = font.measureText(buf);
                                    height = font.font.lineHeight;

                                    x = (game.viewWidth - width) / 2;
                                    y += height;

                                    font.drawText(surface, buf, x, y);

                                    if (worldImages[world] != null)
                                    {
                                        int x2 = game.viewWidth / 2 - worldImages[world].getWidth() / 2;

                                        worldImages[world].drawImage2(surface, x2, y + height);
                                    }
                                    else
                                    {
                                        worldImages[world] = SpriteImage.load(worldImagePaths[world]);
                                    }

                                    buf.clear();
                                    buf.expandEntry(50);

                                    // Text 50 is placed below the image by the image's height, so
                                    // it sits under the picture.
                                    font.drawText(surface, buf, x, y + font.font.lineHeight + worldImages[world].getHeight());
                                }
                                else
                                {
                                    // The end screen loads stars, clouds and logo on three
                                    // successive frames. Nothing of it is drawn until the last one
                                    // is present.
                                    if (endStars == null)
                                    {
                                        endStars = SpriteImage.load("/endstars.png");
                                    }
                                    else if (endClouds == null)
                                    {
                                        endClouds = SpriteImage.load("/endclds.png");
                                    }
                                    else if (endLogo == null)
                                    {
                                        endLogo = SpriteImage.load("/endrfd.png");
                                    }
                                    else
                                    {
                                        // Stars are tiled over the whole view, then a full-width
                                        // strip is drawn at y 10 with text 59 centred at y 11,
                                        // clouds are tiled along the bottom edge, and the logo is
                                        // drawn centred.
                                        for (y = 0; y < game.viewHeight; y += endStars.getHeight())
                                        {
                                            for (x = 0; x < game.viewWidth; x += endStars.getWidth())
                                            {
                                                endStars.drawImage2(surface, x, y);
                                            }
                                        }

                                        surface.setColor(0xffff00);
                                        surface.fillRect(0, 10, game.viewWidth, font.font.lineHeight
                                                + titleFont.font.spacingY);

                                        buf.clear();
                                        buf.expandEntry(59);

                                        width = font.measureText(buf);
                                        x = (game.viewWidth - width) / 2;
                                        y = 11;

                                        font.drawText(surface, buf, x, y);

                                        x = 0;
                                        y = game.viewHeight - endClouds.getHeight();

                                        for (int i = 0; i < game.viewWidth; i += endClouds.getWidth())
                                        {
                                            endClouds.drawImage2(surface, i, y);
                                        }

                                        x = (game.viewWidth - endLogo.getWidth()) / 2;
                                        y = (game.viewHeight - endLogo.getHeight()) / 2;

                                        endLogo.drawImage2(surface, x, y);
                                    }
                                }
                            }
                            else
                            {
                                // Other best stages show two stat bars, at 15/32 and 21/32 of the
                                // view height, each with its label drawn one line plus spacing
                                // above.
                                width = game.viewWidth * 80 / 100;
                                height = font.font.lineHeight + 4;

                                x = (game.viewWidth - width) / 2;
                                y = game.viewHeight * 15 / 32 - height;

                                buf.clear();
                                buf.expandEntry(55);

                                font.drawText(surface, buf, x, y - (font.font.lineHeight + titleFont.font.spacingY));

                                drawStatBar(surface, x, y, width, height, game.scores.bestCoins,
                                        game.scores.bestLives);

                                y = game.viewHeight * 21 / 32 - height;

                                buf.clear();
                                buf.expandEntry(56);

                                font.drawText(surface, buf, x, y - (font.font.lineHeight + titleFont.font.spacingY));
                                drawStatBar(surface, x, y, width, height, game.scores.getScoreValue(game.scores.bestStage), game.scores.getScoreExtra(game.scores.bestStage));
                            }
                        }
                        else
                        {
                            // Menu 5 shows a time panel centred on 19/32 of the view height. `y`
                            // still holds the strip position computed above when `needSpacing` is
                            // evaluated.
                            width = game.viewWidth * 80 / 100;

                            boolean needSpacing = game.viewHeight - (y + smallFont.font.lineHeight + font.font.lineHeight)
                                    < (font.font.lineHeight + font.font.spacingY) * 5;

                            int panelHeight = (needSpacing ? 2 : 4) * (font.font.lineHeight + font.font.spacingY) + font.font.spacingY;
                            int t_bottomHeight = (needSpacing ? 2 : 4) * (badgeLarge.getMaxHeight() + 2) + 2;

                            if (t_bottomHeight > panelHeight)
                                panelHeight = t_bottomHeight;

                            x = game.viewWidth - width >> 1;
                            y = game.viewHeight * 19 / 32 - panelHeight / 2;

                            buf.clear();
                            buf.expandEntry(61);

                            font.drawText(surface, buf, x, y - font.font.lineHeight);

                            // `bestCoins` is passed as the player value that `drawPanel` compares
                            // with the three reference times.
                            int time = game.scores.bestCoins;

                            drawPanel(surface, x, y, width, panelHeight,
                                    game.scores.getGoldTime(game.scores.bestStage),
                                    game.scores.getSilverTime(game.scores.bestStage),
                                    game.scores.getBronzeTime(game.scores.bestStage), time, needSpacing);
                        }
                    }
                }
            }

            // The list is drawn over the page, with the highlight first so the labels appear on
            // top of it.
            if (entryCount > 0)
            {
                // Centre of the selected row. For example, with `listY` 103, selected 2,
                // `scrollTop` 0 and row height 18: 103 + 36 + 9 = 148, then shifted up 2 and by
                // half the marker height.
                int y = listY + (selected - scrollTop) * rowHeight + rowHeight / 2;

                Anchor entry = entries[selected];

                // The highlight is the label width plus 8, but never narrower than 80% of the
                // view. On a 240-pixel view the minimum is 192.
                int width = entry.x + 8;

                if (width < viewWidth * 80 / 100)
                    width = viewWidth * 80 / 100;

                int x = (viewWidth - width) / 2;
                y -= 2;

                if (selectMarker == null)
                {
                    selectMarker = SpriteImage.load("/menuselect.png");
                }
                else
                {
                    y -= selectMarker.getHeight() / 2;

                    int width1 = selectMarker.getWidth();
                    int height = selectMarker.getHeight();

                    // Three-slice drawing: the left third of the image, the middle third stretched
                    // to the width minus two thirds of the image, and the right third at the right
                    // edge. A 30-pixel image at width 192 gives slices of 10, 172 and 10.
                    TextBox.drawTiled(surface, selectMarker, 0, 0, width1 / 3, height, x, y, width1 / 3, height);
                    TextBox.drawTiled(surface, selectMarker, width1 / 3, 0, width1 / 3, height, x + width1 / 3, y, width - (width1 << 1) / 3, height);
                    TextBox.drawTiled(surface, selectMarker, (width1 << 1) / 3, 0, width1 / 3, height, x + width - width1 / 3, y, width1 / 3, height);
                }

                y = listY;

                // Draws only the rows from `scrollTop` onward that fit, each centred by its stored
                // width in `Anchor.x`.
                for (int i = scrollTop; i < scrollTop + visibleRows && i < entryCount; ++i)
                {
                    entry = entries[i];

                    font.drawText(surface, entry.buffer, viewWidth - entry.x >> 1, y);
                    y += rowHeight;
                }

                // Scroll arrows appear only when the list overflows: the up arrow at the list top
                // once scrolled, and the down arrow at the list bottom while more rows remain
                // below.
                if (visibleRows < entryCount)
                {
                    int top = listY;
                    int bottom = listY + rowHeight * visibleRows;

                    if (scrollTop > 0)
                    {
                        upArrowX = viewWidth >> 1;
                        upArrowY = top;

                        upArrow.paint(surface, upArrowX, upArrowY);
                    }

                    if (scrollTop < entryCount - visibleRows)
                    {
                        downArrowX = viewWidth >> 1;
                        downArrowY = bottom;

                        downArrow.paint(surface, downArrowX, downArrowY);
                    }
                }
            }

            // Dialogs are painted last so they cover the page and the list.
            dialogs.paintSprites(surface);
        }

        surface.setClip(oldX, oldY, oldWidth, oldHeight);
    }

    /**
     * Formats milliseconds as m:ss.t and draws it. For example, 75432 gives minutes 1, seconds 15
     * and tenths 4, so "1:15.4". `align` 1 right-aligns at x, 2 centres on x, and anything else
     * left-aligns. The width is returned so callers can place icons beside the text.
     */
    private int drawTime(Surface surface, TextRenderer renderer, int time, int x, int y, int align)
    {
        TextBuffer buf = game.scratchBuffer;

        int minutes = time / 1000 / 60;
        int seconds = time / 1000 % 60;
        // Only one digit after the point, the tenths of a second. Minutes are not zero-padded and
        // may exceed 59.
        int mill = time / 100 % 10;

        buf.clear();
        buf.appendInt(minutes);
        buf.appendChar(':');

        // Pads seconds below 10, so 65432 prints "1:05.4" rather than "1:5.4".
        if (seconds < 10)
            buf.appendChar('0');

        buf.appendInt(seconds);
        buf.appendChar('.');
        buf.appendInt(mill);

        int width = renderer.measureText(buf);

        if (align == 1)
        {
            renderer.drawText(surface, buf, x - width, y);
        }
        else
        {
            if (align == 2)
            {
                renderer.drawText(surface, buf, x - width / 2, y);
            }
            else
            {
                renderer.drawText(surface, buf, x, y);
            }
        }

        return width;
    }

    /**
     * Draws a bordered box with four time rows: the player's `time`, then `time2`, `time1` and
     * `time0`, each centred with its icon to the left. Rows are stacked, or arranged as a 2x2 grid
     * when `needSpacing` is set.
     */
    private void drawPanel(Surface surface, int x, int y, int width, int height, int time2, int time1, int time0,
            int time, boolean needSpacing)
    {
        TextBuffer buf = game.scratchBuffer;

        surface.setColor(16777215);
        surface.fillRect(x, y, width, height);
        surface.setColor(255);
        surface.drawRect(x, y, width, height);
        buf.clear();

        // The first column centre is the middle of the box in stacked mode, or one quarter across
        // plus half the bullet width in grid mode.
        int centerX = !needSpacing ? x + width / 2 : x + (width >> 2) + (bulletIcon.getMaxWidth() >> 1);
        int rowY = y + 1;

        int iconHeight = font.font.lineHeight;

        // Each row is as tall as the taller of a text line and a large badge, plus 2 pixels.
        if (badgeLarge.getMaxHeight() > iconHeight)
            iconHeight = badgeLarge.getMaxHeight();

        iconHeight += 2;

        int stampTime = time2;
        Sprite gold = badgeLarge;
        Sprite silver = badgeMedium;
        Sprite bronze = badgeSmall;

        // The alternate sprites replace the badges whose reference times the player's time beats.
        // For example, with references 30000, 45000 and 60000 and a time of 40000, the second and
        // third badges switch. With a time of 25000 all three switch and 25000 is shown in the
        // first reference row. A time of 0 or less changes nothing.
        if (time > 0)
        {
            if (time < stampTime)
            {
                stampTime = time;

                gold = badgeLargeWarn;
                silver = badgeMediumWarn;
                bronze = badgeSmallWarn;
            }
            else if (time < time1)
            {
                silver = badgeMediumWarn;
                bronze = badgeSmallWarn;
            }
            else if (time < time0)
            {
                bronze = badgeSmallWarn;
            }

            // A second check against the score stored for the current area. If that score is below
            // both the player's time and the shown first time, it replaces the first time and all
            // three badges switch.
            int time3 = game.scores.getScoreValue(game.level.currentArea);

            if (time > time3 && time3 < stampTime)
            {
                stampTime = time3;
                gold = badgeLargeWarn;
                silver = badgeMediumWarn;
                bronze = badgeSmallWarn;
            }
        }

        // The icon's x is the centre minus half the text width, minus the icon width and 4 pixels
        // of gap, so it sits just left of the centred text.
        int bulletRight = centerX - drawTime(surface, font, time, centerX, rowY + 2, 2) / 2 - bulletIcon.getMaxWidth() - 4;

        bulletIcon.paint(surface, bulletRight, rowY);

        // Stacked mode moves down a row. Grid mode stays on the same row and moves `centerX` to
        // the right column, three quarters across.
        if (!needSpacing)
        {
            rowY += iconHeight;
        }
        else
        {
            centerX = x + (width >> 1) + (width >> 2) + (gold.getMaxWidth() >> 1);
        }

        int iconX = centerX - drawTime(surface, font, stampTime, centerX, rowY + 2, 2) / 2 - gold.getMaxWidth() - 4;

        gold.paint(surface, iconX, rowY);

        if (needSpacing)
        {
            centerX = x + (width >> 2) + (silver.getMaxWidth() >> 1);
        }

        // The third time always starts a new row. In grid mode it returns to the left column, and
        // the fourth then goes to the right column of that row.
        rowY += iconHeight;

        iconX = centerX - drawTime(surface, font, time1, centerX, rowY + 2, 2) / 2 - silver.getMaxWidth() - 4;
        silver.paint(surface, iconX, rowY);

        if (!needSpacing)
        {
            rowY += iconHeight;
        }
        else
        {
            centerX = x + (width >> 1) + (width >> 2) + (silver.getMaxWidth() >> 1);
        }

        iconX = centerX - drawTime(surface, font, time0, centerX, rowY + 2, 2) / 2 - bronze.getMaxWidth() - 4;
        bronze.paint(surface, iconX, rowY);
    }

    private void drawStatBar(Surface surface, int x, int y, int width, int height, int gold, int silver)
    {
        // A bordered box with the `leftIcon` and a formatted time on the left, and a plain integer
        // right-aligned with `rightIcon` just before it.
        TextBuffer buf = game.scratchBuffer;

        surface.setColor(16777215);
        surface.fillRect(x, y, width, height);
        surface.setColor(255);
        surface.drawRect(x, y, width, height);

        leftIcon.paint(surface, x + 2, y + (height - leftIcon.getMaxHeight()) / 2);
        // Text is vertically centred by offsetting half the difference between the box height and
        // the line height.
        drawTime(surface, font, gold, x + 2 + leftIcon.getMaxWidth(), y + (height - font.font.lineHeight) / 2, 0);

        int clampedSilver = 0;

        buf.clear();

        // Negative values print as 0.
        if (silver >= 0)
            clampedSilver = silver;

        buf.appendInt(clampedSilver);

        int width2 = font.measureText(buf);

        font.drawText(surface, buf, x + width - width2 - 2, y + (height - font.font.lineHeight) / 2);
        // The right icon is centred using the left icon's height.
        rightIcon.paint(surface, x + width - width2 - 2 - rightIcon.getMaxWidth(), y + (height - leftIcon.getMaxHeight()) / 2);
    }

    public final void onKey(int softkey)
    {
        // While a dialog holds focus every press goes to it, and the list and menu stepping below
        // are skipped.
        if (dialogs.hasFocus())
        {
            dialogs.forwardPress(softkey);

            return;
        }

        if (state == 2)
        {
            // Softkey 2 moves the selection to the next entry and 1 to the previous one, stopping
            // at the ends. `clampScroll` then keeps the selection inside the visible rows.
            if (softkey != 0)
            {
                if (softkey == 2)
                {
                    if (selected < entryCount - 1)
                        ++selected;

                    clampScroll();
                }
                else
                {
                    if (softkey == 1)
                    {
                        if (selected > 0)
                            --selected;

                        clampScroll();
                    }
                }
            }

            switch (menuId)
            {
                // In level select, softkeys 3 and 4 step `currentArea` by 21, one whole world,
                // within the same bounds the arrows show. For example, area 43 (world 2) becomes
                // 22 on softkey 3. Softkey 0 continues to menu 2.
                case LEVEL_SELECT:
                {
                    if (softkey == 3)
                    {
                        int item = game.level.currentArea;
                        int world = (item - 1) / 21;

                        if (world > 1)
                            game.level.currentArea -= 21;
                    }
                    else
                    {
                        if (softkey == 4)
                        {
                            int item = game.level.currentArea;
                            int world = (item - 1) / 21;

                            if (world < game.level.countSlots())
                                game.level.currentArea += 21;
                        }
                        else
                        {
                            if (softkey == 0)
                                setMenu(PLAYMODE_SELECT);
                        }
                    }

                    return;
                }

                // In menu 2, softkeys 3 and 4 step the level; the demo blocks stepping forward.
                // Softkey 0 starts the level with `playModel` 0 and switches to the main menu, so
                // the list is ready when the menu is shown again.
                case PLAYMODE_SELECT:
                {
                    if (softkey == 3)
                    {
                        game.level.decrementItem();
                    }
                    else
                    {
                        if (softkey == 4)
                        {
                            if (!BaseGameMidlet.getInstance().isDemo())
                            {
                                game.level.incrementItem();
                            }
                        }
                        else
                        {
                            if (softkey == 0)
                            {
                                beginFadeOut();
                                game.resetLevel();

                                game.level.playModel = 0;
                                game.fade.startLevelLoad((short)game.level.currentArea, -2, -1);

                                setMenu(MAIN_MENU);
                            }
                        }
                    }

                    return;
                }

                // Menu 4 behaves like menu 2 but starts with `playModel` 1 and `presentationTimer`
                // set to 2999, and the demo check is not applied here.
                case 4:
                {
                    if (softkey == 3)
                    {
                        game.level.decrementItem();
                    }
                    else
                    {
                        if (softkey == 4)
                        {
                            game.level.incrementItem();
                        }
                        else
                        {
                            if (softkey == 0)
                            {
                                beginFadeOut();
                                game.resetLevel();

                                game.level.playModel = 1;
                                game.level.presentationTimer = 2999;
                                game.fade.startLevelLoad((short)game.level.currentArea, -2, -1);

                                setMenu(MAIN_MENU);
                            }
                        }
                    }

                    return;
                }

                // Confirm in menus 3 and 5 opens menu 2 and menu 4 respectively.
                case 3:
                {
                    if (softkey == 0)
                    {
                        setMenu(PLAYMODE_SELECT);

                        return;
                    }

                    return;
                }

                case 5:
                {
                    if (softkey == 0)
                    {
                        setMenu(4);

                        return;
                    }

                    return;
                }
            }
        }
    }

    public final void showQuitDialog()
    {
        // The quit dialog always offers "Beenden" and adds "Kaufen" only when a more-games URL is
        // available; the handler in `update` relies on that line order.
        action = 18;

        if (BaseGameMidlet.getInstance().getMoreGamesUrl() != null)
        {
            showDialog(140, "Beenden", "Kaufen");
        }
        else
        {
            showDialog(140, "Beenden", null);
        }

        updateSoftKeys();
    }

    public final void onSelect(int softkey)
    {
        // Release events go to the dialog while it has focus, mirroring `onKey`.
        if (dialogs.hasFocus())
        {
            dialogs.forwardRelease(softkey);

            return;
        }

        if (state == 2)
        {
            if (softkey == 0)
            {
                if (entryCount > 0)
                {
                    Anchor entry = entries[selected];
                    // The stored string id decides what the entry does, so entries that change
                    // their label through `updateItem` also change their behaviour.
                    int id = entry.y;

                    if (entryCount > 0)
                    {
                        // A click sound plays for any confirmed entry when either midlet flag is
                        // set.
                        if (BaseGameMidlet.flag256 || BaseGameMidlet.flag257)
                        {
                            game.level.playSound(1);
                        }

                        switch (id)
                        {
                            // Exit confirmation. A demo with exit available adds "Spiel kaufen"; a
                            // full game with exit available adds the more-games label or "Kaufen";
                            // otherwise only "Nein" and "Ja". Back on the main menu builds the
                            // same dialog.
                            case 17:
                            {
                                action = 2;

                                String moreName = BaseGameMidlet.getInstance().getMoreGamesLabel();

                                if (BaseGameMidlet.getInstance().isDemo())
                                {
                                    if (BaseGameMidlet.getInstance().isExitAvailable())
                                    {
                                        showChoiceDialog(65, "Nein", "Ja", "Spiel kaufen");
                                    }
                                    else
                                    {
                                        showDialog(65, "Nein", "Ja");
                                    }
                                }
                                else if (BaseGameMidlet.getInstance().isExitAvailable())
                                {
                                    if (moreName != null)
                                    {
                                        showChoiceDialog(65, "Nein", "Ja", moreName);
                                    }
                                    else
                                    {
                                        showChoiceDialog(65, "Nein", "Ja", "Kaufen");
                                    }
                                }
                                else
                                {
                                    showDialog(65, "Nein", "Ja");
                                }

                                break;
                            }

                            // A text-only dialog: message 85 plus texts 137 and 87 in the demo, or
                            // message 83 plus the more-games label (or text 136) and text 84
                            // otherwise.
                            case 16:
                            {
                                action = 16;

                                if (BaseGameMidlet.getInstance().isDemo())
                                {
                                    showDialog(85, null, null);

                                    dialog.loadText(137);
                                    dialog.loadText(87);
                                }
                                else
                                {
                                    showDialog(83, null, null);

                                    if (BaseGameMidlet.getInstance().getMoreGamesLabel() != null)
                                    {
                                        TextBox t_dialog = dialog;
                                        String moreName = BaseGameMidlet.getInstance().getMoreGamesLabel();

                                        // The label is appended to the dialog buffer directly, and
                                        // `reset` is called so the box lays out the changed text.
                                        t_dialog.buffer.append(moreName);
                                        t_dialog.reset();
                                    }
                                    else
                                    {
                                        dialog.loadText(136);
                                    }

                                    dialog.loadText(84);
                                }

                                break;
                            }

                            // The version dialog is built by hand rather than through
                            // `showDialog`: no option lines, the midlet version, a demo suffix
                            // when relevant, then text 10, centre-aligned.
                            case 15:
                            {
                                action = 15;

                                int width = game.viewWidth - 16;

                                dialog = dialogs.spawnSprite((short)8, (short)width, (short)8, 3, (short)8, (short)0,
                                        (short)0, (short)-1, (short)-1, true, false);
                                dialog.buffer.clear();
                                dialog.buffer.expandEntry(9);
                                dialog.buffer.append(versionText);

                                if (BaseGameMidlet.getInstance().isDemo())
                                {
                                    dialog.buffer.append(" ");
                                    dialog.buffer.expandEntry(145);
                                }

                                dialog.buffer.append("\n\n");
                                dialog.buffer.expandEntry(10);
                                dialog.reset();
                                dialog.alignment = 1;
                                dialog.alignPending = true;
                                updateSoftKeys();

                                break;
                            }

                            // Entry 14 opens menu 6, and entry 13 slides the menu out back to
                            // play.
                            case 14:
                            {
                                setMenu(6);

                                break;
                            }

                            case 13:
                            {
                                beginFadeOut();
                                break;
                            }

                            // Over a running game the restart needs confirmation (action 4);
                            // otherwise it slides out, restarts and starts the fade at once.
                            case 18:
                            {
                                if (wasInGame)
                                {
                                    action = 4;
                                    showDialog(69, "Abbrechen", "OK");
                                }
                                else
                                {
                                    beginFadeOut();
                                    game.fade.startRestart();
                                    game.fade.startFade();
                                }

                                break;
                            }

                            // Entries 41 and 42 toggle `softKeys.mode`, and each swaps to the
                            // other label in place. Switching back to mode 0 restarts menu music
                            // 8.
                            case 41:
                            {
                                game.softKeys.mode = 1;
                                updateItem(selected, 42);
                                game.softKeys.clearActive();

                                break;
                            }

                            case 42:
                            {
                                game.softKeys.mode = 0;
                                updateItem(selected, 41);
                                game.level.playMusic(8, true);

                                break;
                            }

                            // Audio cycle: both on (label 58) goes to both off (44), then music
                            // only (43), then both on again. These labels match how `buildMenu`
                            // picks the initial label from the two flags.
                            case 58:
                            {
                                game.level.musicOn = false;
                                game.level.soundOn = false;
                                updateItem(selected, 44);

                                break;
                            }

                            case 43:
                            {
                                game.level.musicOn = true;
                                game.level.soundOn = true;
                                updateItem(selected, 58);

                                break;
                            }

                            case 44:
                            {
                                game.level.musicOn = true;
                                game.level.soundOn = false;
                                updateItem(selected, 43);

                                break;
                            }

                            // Repeat-delay cycle: 19 sets 33 and turns sound on (label 21), 21
                            // sets 66 (22), 22 sets 100 (23), and 23 turns sound off and sets 0
                            // (19). The labels agree with the thresholds `buildMenu` uses.
                            case 21:
                            {
                                game.softKeys.setRepeatDelay(66);
                                updateItem(selected, 22);

                                if (game.softKeys.mode == 1)
                                {
                                    game.level.playSound(1);
                                }

                                break;
                            }

                            case 22:
                            {
                                game.softKeys.setRepeatDelay(100);
                                updateItem(selected, 23);

                                if (game.softKeys.mode == 1)
                                {
                                    game.level.playSound(1);
                                }

                                break;
                            }

                            case 19:
                            {
                                game.softKeys.setRepeatDelay(33);
                                game.level.enableSound(true);
                                updateItem(selected, 21);

                                if (game.softKeys.mode == 1)
                                {
                                    game.level.playSound(1);
                                }

                                break;
                            }

                            case 23:
                            {
                                game.level.enableSound(false);
                                game.softKeys.setRepeatDelay(0);
                                updateItem(selected, 19);

                                if (game.softKeys.mode == 1)
                                {
                                    game.level.playSound(1);
                                }

                                break;
                            }

                            // Entries 30 and 31 open menus 1 and 4 directly, or through an
                            // "Abbrechen"/"OK" confirmation when the menu was opened over a game.
                            case 30:
                            {
                                if (wasInGame)
                                {
                                    showDialog(68, "Abbrechen", "OK");

                                    action = 13;
                                }
                                else
                                {
                                    setMenu(1);
                                }

                                break;
                            }

                            case 31:
                            {
                                if (wasInGame)
                                {
                                    showDialog(68, "Abbrechen", "OK");

                                    action = 14;
                                }
                                else
                                {
                                    setMenu(4);
                                }

                                break;
                            }

                            // Entry 51 confirms reloading the saved level, 34 confirms clearing
                            // scores, 33 opens menu 7, and 148 confirms leaving to the main menu.
                            case 51:
                            {
                                action = 9;
                                showDialog(72, "Nein", "Ja");

                                break;
                            }

                            case 34:
                            {
                                action = 5;
                                showDialog(66, "Nein", "Ja");

                                break;
                            }

                            case 33:
                            {
                                setMenu(7);

                                break;
                            }

                            case 148:
                            {
                                action = 19;
                                showDialog(149, "Nein", "Ja");

                                break;
                            }

                            // Entries 150 and 136 share one dialog; only the buy label differs,
                            // chosen from demo mode and the more-games label.
                            case 150:
                            case 136:
                            {
                                action = 17;

                                if (BaseGameMidlet.getInstance().isDemo())
                                {
                                    showDialog(138, "Zurück", "Spiel kaufen");
                                }
                                else if (BaseGameMidlet.getInstance().getMoreGamesLabel() != null)
                                {
                                    showDialog(138, "Zurück", BaseGameMidlet.getInstance().getMoreGamesLabel());
                                }
                                else
                                {
                                    showDialog(138, "Zurück", "Kaufen");
                                }

                                break;
                            }

                            // With the menu option available the dialog gets "Kaufen" and action
                            // 20. Otherwise only "Zurück" is offered and `action` keeps its
                            // current value.
                            case 137:
                            {
                                if (BaseGameMidlet.getInstance().isMenuAvailable())
                                {
                                    action = 20;
                                    showDialog(140, "Zurück", "Kaufen");
                                }
                                else
                                {
                                    showDialog(141, "Zurück", null);
                                }

                                break;
                            }
                        }

                    }
                }
            }
            else if (softkey == 5)
            {
                // Softkey 5 is back. The main menu asks to exit, menu 8 ignores it, menus 3 and 5
                // return to 1 and 0, and any other menu returns to `returnMenuId`.
                switch (menuId)
                {
                    case MAIN_MENU:
                    {
                        action = 2;

                        String moreName = BaseGameMidlet.getInstance().getMoreGamesLabel();

                        if (BaseGameMidlet.getInstance().isDemo())
                        {
                            if (BaseGameMidlet.getInstance().isExitAvailable())
                            {
                                showChoiceDialog(65, "Nein", "Ja", "Spiel kaufen");
                            }
                            else
                            {
                                showDialog(65, "Nein", "Ja");
                            }
                        }
                        else if (!BaseGameMidlet.getInstance().isExitAvailable())
                        {
                            showDialog(65, "Nein", "Ja");
                        }
                        else if (moreName != null)
                        {
                            showChoiceDialog(65, "Nein", "Ja", moreName);
                        }
                        else
                        {
                            showChoiceDialog(65, "Nein", "Ja", "Kaufen");
                        }

                        break;
                    }

                    case 8:
                    {
                        break;
                    }

                    case 3:
                    {
                        setMenu(LEVEL_SELECT);
                        break;
                    }

                    case 5:
                    {
                        setMenu(MAIN_MENU);
                        break;
                    }

                    default:
                        setMenu(returnMenuId);
                        break;
                }
            }
        }
    }

    public final void setMenu(int menuId)
    {
        // The title is cleared first, so only menus that set one show a heading.
        titleId = -1;

        int oldMenu = this.menuId;

        this.menuId = menuId;

        // Worked trace from the in-game list: 8 then 6 gives `returnMenuId` 8. Moving 6 to 7 saves
        // 8 in `optionsReturnMenuId` and sets 6. Going back from 7 reaches 6 with `oldMenu` 7,
        // which restores 8.
        if (this.menuId == 6)
        {
            titleId = 14;

            if (oldMenu == 8)
            {
                returnMenuId = 8;
            }
            else if (oldMenu == 7)
            {
                returnMenuId = optionsReturnMenuId;
            }
            else
            {
                returnMenuId = 0;
            }
        }
        else
        {
            if (this.menuId == 7)
            {
                titleId = 33;
                optionsReturnMenuId = returnMenuId;
                returnMenuId = 6;
            }
            else
            {
                // Level select resets to world 1 when the current area is in world 5, which menu 4
                // forces. World 5 is also excluded from the level-select totals.
                if (this.menuId == LEVEL_SELECT)
                {
                    titleId = 30;
                    returnMenuId = 0;

                    int item = game.level.currentArea;
                    int world = (item - 1) / 21;

                    if (world == 5)
                        game.level.setCurrentItem(1, 1);
                }
                else
                {
                    if (this.menuId == PLAYMODE_SELECT)
                    {
                        titleId = 40;
                        returnMenuId = 1;

                        // Menu 2 clamps a level index past the allowed maximum to the first level
                        // of the same world.
                        if (Level.toLevelIndex(game.level.currentArea) > game.level.maxForCurrentType())
                        {
                            int item = game.level.currentArea;
                            int world = (item - 1) / 21;

                            game.level.setCurrentItem(1, world);
                        }

                        // The demo moves the area one step back whenever its level index is above
                        // 1.
                        if (BaseGameMidlet.getInstance().isDemo() && Level.toLevelIndex(game.level.currentArea) > 1)
                        {
                            --game.level.currentArea;
                        }
                    }
                    else
                    {
                        // Menu 4 forces world 5 whenever the current area is elsewhere.
                        if (this.menuId == 4)
                        {
                            titleId = 40;
                            returnMenuId = 0;

                            int item = game.level.currentArea;
                            int world = (item - 1) / 21;

                            if (world != 5)
                            {
                                game.level.setCurrentItem(1, 5);
                            }
                        }
                        else
                        {
                            if (this.menuId == 5)
                            {
                                returnMenuId = 4;
                            }
                            else
                            {
                                if (this.menuId == 8)
                                    returnMenuId = 0;
                            }
                        }
                    }
                }
            }
        }

        // Every menu change rebuilds the list, which also resets the selection and scroll
        // position.
        buildMenu();
    }

    private void updateSoftKeys()
    {
        // Menus 0 and 8, and any time the menu is not active, use layout 1 for the overlay; the
        // framed pages use layout 4, the same font as their lists.
        if (menuId == 0 || menuId == 8 || !isActive())
        {
            game.setHudOverlay(font, 65535);
        }
        else
        {
            game.setHudOverlay(SpriteManager.acquireLayout((short)4), 65535);
        }

        // When the menu is not active the labels are set to 3 and 0, and no menu-specific choice
        // is made.
        if (!isActive())
        {
            game.setHudLabels(3, 0);

            return;
        }

        switch (menuId)
        {
            case MAIN_MENU:
            {
                // On the main menu the labels depend on the open dialog: the quit dialog (18)
                // hides the left label, the other dialog actions show 1 and 4, and with no dialog
                // 5 and 4 are shown.
                switch (action)
                {
                    case 2:
                    {
                        game.setHudLabels(1, 4);
                        break;
                    }

                    case 15:
                    case 16:
                    case 17:
                    case 19:
                    case 20:
                    {
                        game.setHudLabels(1, 4);
                        break;
                    }

                    case 18:
                    {
                        game.setHudLabels(-1, 4);
                        break;
                    }

                    default:
                    {
                        game.setHudLabels(5, 4);
                    }
                }

                return;
            }

            case 3:
            {
                if (action == 18)
                {
                    game.setHudLabels(-1, 4);
                }
                else
                {
                    game.setHudLabels(1, 4);
                }

                return;
            }

            // In menu 6 the first entry falls through to the default pair; any other selection
            // shows 1 and 2. `clampScroll` calls back here so this follows the selection.
            case 6:
            {
                if (selected != 0)
                {
                    game.setHudLabels(1, 2);

                    return;
                }

                break;
            }

            case 8:
            {
                game.setHudLabels(-1, 4);

                return;
            }
        }

        // Default pair for every other menu, and for menu 6 with the first entry selected.
        game.setHudLabels(1, 4);

    }

    private void buildMenu()
    {
        // Existing slots are reused; only the count is reset, so old labels stay in memory but are
        // not drawn.
        entryCount = 0;

        // The font is chosen before any entry is added because `addItem` measures labels with it.
        if (menuId == 0 || menuId == 8)
        {
            font = SpriteManager.acquireLayout((short)1);
        }
        else
        {
            font = SpriteManager.acquireLayout((short)4);
        }

        switch (menuId)
        {
            case MAIN_MENU:
            case 8:
            {
                topBannerHeight = topBanner.getMaxHeight();
                bottomBannerHeight = bottomBanner.getMaxHeight();

                break;
            }

            default:
            {
                // Framed pages reserve half the view at the top and the HUD height at the bottom.
                // These values feed both the list position below and the slide formulas in
                // `render`.
                topBannerHeight = (short)(game.viewHeight >> 1);
                bottomBannerHeight = (short)game.getHudHeight();
            }
        }

        if (menuId == MAIN_MENU)
        {
            // Main menu: 30, then 31 outside the demo, then 16, 14 and 15. Next comes an optional
            // buy or more-games entry and a "More Games" entry while the game reports suspended.
            // 17 is always last. That makes at most 8 entries, within the 16 slots.
            addItem(30);

            if (!BaseGameMidlet.getInstance().isDemo())
            {
                addItem(31);
            }

            addItem(16);
            addItem(14);
            addItem(15);

            if (BaseGameMidlet.getInstance().isDemo())
            {
                if (BaseGameMidlet.getInstance().isNotLocked())
                {
                    addItem(137);
                }
            }
            else if (BaseGameMidlet.getInstance().isMenuAvailable())
            {
                // The more-games label is added inline, like `addItem`, but with literal text and
                // id 150, which `onSelect` handles the same as 136.
                if (BaseGameMidlet.getInstance().getMoreGamesLabel() != null)
                {
                    String moreName = BaseGameMidlet.getInstance().getMoreGamesLabel();
                    int id = 150;
                    GameMenu t_gameMenu = this;

                    if (t_gameMenu.entries[t_gameMenu.entryCount] == null)
                    {
                        t_gameMenu.entries[t_gameMenu.entryCount] = new Anchor();
                        t_gameMenu.entries[t_gameMenu.entryCount].buffer = new TextBuffer(64, t_gameMenu.game.fontData);
                    }

                    Anchor t_entry = t_gameMenu.entries[t_gameMenu.entryCount];

                    t_entry.y = id;
                    t_entry.buffer.clear();
                    t_entry.buffer.append(moreName);
                    t_entry.x = t_gameMenu.font.measureText(t_entry.buffer);
                    ++t_gameMenu.entryCount;
                }
                else
                {
                    addItem(136);
                }
            }

            // This entry gets id -1, which matches no case in `onSelect`'s switch.
            if (((BaseGameMidlet)game).isSuspended())
            {
                String t_moreGames = "More Games";
                GameMenu t_gameMenu = this;

                if (t_gameMenu.entries[t_gameMenu.entryCount] == null)
                {
                    t_gameMenu.entries[t_gameMenu.entryCount] = new Anchor();
                    t_gameMenu.entries[t_gameMenu.entryCount].buffer = new TextBuffer(64, t_gameMenu.game.fontData);
                }

                Anchor t_entry = t_gameMenu.entries[t_gameMenu.entryCount];

                t_entry.y = -1;
                t_entry.buffer.clear();
                t_entry.buffer.append(t_moreGames);
                t_entry.x = t_gameMenu.font.measureText(t_entry.buffer);
                ++t_gameMenu.entryCount;
            }

            addItem(17);
        }
        else
        {
            // Menu 8 leads with 13 and 51 only when opened over a game, then 16, 14, 15 and 148.
            if (menuId == 8)
            {
                if (wasInGame)
                {
                    addItem(13);
                    addItem(51);
                }

                addItem(16);
                addItem(14);
                addItem(15);
                addItem(148);
            }
            else
            {
                if (menuId == 6)
                {
                    // Menu 6 shows each toggle with the label matching the current state, so that
                    // `onSelect`'s cycles advance from the right step.
                    addItem(34);

                    if (game.level.musicOn)
                    {
                        if (game.level.soundOn)
                        {
                            addItem(58);
                        }
                        else
                        {
                            addItem(43);
                        }
                    }
                    else
                    {
                        addItem(44);
                    }

                    if (game.softKeys.isEnabled())
                    {
                        // For example, a repeat delay of 70 passes the 66 threshold and shows 22;
                        // a negative delay adds no entry at all.
                        int v_vol = game.softKeys.getRepeatDelay();

                        if (v_vol >= 100)
                        {
                            addItem(23);
                        }
                        else if (v_vol >= 66)
                        {
                            addItem(22);
                        }
                        else if (v_vol >= 33)
                        {
                            addItem(21);
                        }
                        else if (v_vol >= 0)
                        {
                            addItem(19);
                        }
                    }
                    else
                    {
                        addItem(19);
                    }

                    // The mode toggle is listed only when both midlet flags are clear.
                    if (!BaseGameMidlet.flag256 && !BaseGameMidlet.flag257)
                    {
                        if (game.softKeys.mode == 0)
                        {
                            addItem(41);
                        }
                        else
                        {
                            addItem(42);
                        }
                    }

                    addItem(33);
                }
                else
                {
                    if (menuId == 7)
                    {
                        addItem(35);
                        addItem(36);
                        addItem(38);
                        addItem(37);
                        addItem(39);
                    }
                }
            }
        }

        selected = 0;
        scrollTop = 0;
        // Layout example: view height 320, banner heights 60 and 40, line height 14. Then
        // `listHeight` is 320 - 60 - 40 - 6 - 14 = 200, `rowHeight` is 18, and 200 / 18 gives 11
        // rows, clamped to the entry count.
        rowHeight = (short)(font.font.lineHeight + 4);

        if (menuId != 6)
        {
            listHeight = (short)(game.viewHeight - topBannerHeight - bottomBannerHeight - 4 - 2 - font.font.lineHeight);
        }
        else
        {
            // Menu 6 ignores the reserved banner space and subtracts only margins and one title
            // line.
            listHeight = (short)(game.viewHeight - 4 - 2 - titleFont.font.lineHeight);
        }

        // Visible rows are capped at the entry count and kept at least 1, so an empty list still
        // gets a non-zero count for the scroll arithmetic.
        visibleRows = (short)(listHeight / rowHeight);

        if (visibleRows > entryCount)
            visibleRows = (short)entryCount;

        if (visibleRows == 0)
            visibleRows = 1;

        if (menuId == MAIN_MENU || menuId == 8)
        {
            // The list is centred in the space below the top reservation. Continuing the example
            // with 7 rows: 60 + 6 + (200 - 126) / 2 = 103.
            listY = (short)(topBannerHeight + 4 + 2 + (listHeight - visibleRows * rowHeight >> 1));
        }
        else
        {
            if (menuId == 6)
            {
                // Menu 6 centres the list within the play height and shifts it down by one title
                // line to clear the heading.
                listY = (short)((game.getPlayHeight() >> 1) - (visibleRows * rowHeight >> 1) + titleFont.font.lineHeight);
            }
            else
            {
                listY = (short)(topBannerHeight + 4 + 2 + (listHeight - visibleRows * rowHeight >> 1));
            }
        }

        updateSoftKeys();
    }

    /**
     * Appends one entry from a string id, allocating its slot and buffer on first use. The label
     * width is stored now so `render` can centre it without measuring each frame.
     */
    private void addItem(int id)
    {
        if (entries[entryCount] == null)
        {
            entries[entryCount] = new Anchor();
            entries[entryCount].buffer = new TextBuffer(64, game.fontData);
        }

        Anchor entry = entries[entryCount];

        entry.y = id;
        entry.buffer.clear();
        entry.buffer.expandEntry(id);
        entry.x = font.measureText(entry.buffer);

        ++entryCount;
    }

    /**
     * Swaps an entry's label and id in place, keeping its position. Re-measuring keeps the
     * centring and the highlight width right for the new text.
     */
    private void updateItem(int index, int id)
    {
        Anchor entry = entries[index];

        entry.y = id;
        entry.buffer.clear();
        entry.buffer.expandEntry(id);
        entry.x = font.measureText(entry.buffer);
    }

    private void clampScroll()
    {
        // Scrolls just enough to keep the selection visible. For example, with 5 visible rows,
        // `scrollTop` 0 and the selection moving to 5, `scrollTop` becomes 5 - 5 + 1 = 1.
        if (selected >= scrollTop + visibleRows)
        {
            scrollTop = (short)(selected - visibleRows + 1);
        }
        else if (selected < scrollTop)
        {
            scrollTop = selected;
        }

        if (scrollTop < 0)
        {
            scrollTop = 0;
        }
        else if (visibleRows < entryCount && scrollTop > entryCount - visibleRows)
        {
            scrollTop = (short)(entryCount - visibleRows - 1);
        }

        // Menu 6 soft-key labels depend on the selection, so they are refreshed on every move
        // there.
        if (menuId == 6)
            updateSoftKeys();
    }

    public final void show(boolean pauseOnShow, boolean fadeOut)
    {
        // `fadeOut` is stored as `wasInGame`. When set, the current area is saved so entry 51 can
        // reload it later.
        pauseFlag = pauseOnShow;
        wasInGame = fadeOut;

        if (wasInGame)
            savedLevel = game.level.currentArea;

        // Releasing held keys first keeps a key held in play from acting on the menu.
        game.releaseAllKeys();

        // Only a hidden menu is rebuilt and slid in. Calling this while shown or sliding just
        // refreshes the delay, the music and the labels.
        if (state == 0)
        {
            buildMenu();

            state = 1;
            transitionTimer = SWITCH_TIME;

            game.setHudEnabled(false);
        }

        delayTimer = -1;

        game.level.playMusic(8, true);
        updateSoftKeys();
    }

    public final void resume()
    {
        // A menu that is sliding out or hidden is forced to state 0, so the `show` call below
        // rebuilds it and slides it in again with the stored flags.
        if (state == 3 || state == 0)
            state = 0;

        show(pauseFlag, wasInGame);
    }

    private void beginFadeOut()
    {
        // Starting the slide-out also marks the menu as having been over a game. A later `resume`
        // then reopens it with in-game entries and confirmations.
        state = 3;
        transitionTimer = SWITCH_TIME;

        pauseFlag = false;
        wasInGame = true;

        game.softKeys.clearActive();

        // Level music is picked from the current world: track 6 for world 2, track 7 for world 3,
        // and track 5 otherwise.
        int item = game.level.currentArea;
        int world = (item - 1) / 21;

        if (world != 1)
        {
            if (world == 2)
            {
                game.level.playMusic(6, true);
            }
            else
            {
                if (world == 3)
                {
                    game.level.playMusic(7, true);
                }
                else
                {
                    game.level.playMusic(5, true);
                }
            }
        }
        else
        {
            game.level.playMusic(5, true);
        }

        updateSoftKeys();
        // The HUD stays off until `update` finishes the slide and sets state 0.
        game.setHudEnabled(false);
    }

    /**
     * True while sliding in or fully shown. Keys and labels treat the sliding-out and hidden
     * states alike.
     */
    public final boolean isActive()
    {
        return state == 1 || state == 2;
    }

    /**
     * Returns true when the menu is not active; while active it returns the `pauseOnShow` flag
     * given to `show`.
     */
    public final boolean isBlocking()
    {
        if (!isActive())
            return true;

        return pauseFlag;
    }

    private void showDialog(int msgId, String a, String b)
    {
        // Dialogs span the view width minus 16 pixels. The last spawn argument is true only when
        // at least one option line is given, and `relayout` runs only in that case.
        int width = game.viewWidth - 16;

        dialog = dialogs.spawnSprite((short)8, (short)width, (short)8, 3, (short)8,
                (short)0, (short)0, (short)-1, (short)-1, true, (a != null) || (b != null));

        dialog.reloadText((short)msgId);

        // Lines are added in argument order; the focus-line numbers checked in `update` refer to
        // this order.
        if (a != null)
            dialog.addLine(a);

        if (b != null)
            dialog.addLine(b);

        if ((a != null) || (b != null))
            dialog.relayout();

        updateSoftKeys();
    }

    private void showChoiceDialog(int msgId, String a, String b, String c)
    {
        // Always adds the first two options; the third is optional, so `focusLine` 2 exists only
        // when `c` is not null.
        int width = game.viewWidth - 16;

        dialog = dialogs.spawnSprite((short)8, (short)width, (short)8, 3, (short)8,
                (short)0, (short)0, (short)-1, (short)-1, true, true);
        dialog.reloadText((short)msgId);
        dialog.addLine(a);
        dialog.addLine(b);

        if (c != null)
            dialog.addLine(c);

        dialog.relayout();
        updateSoftKeys();
    }
}
