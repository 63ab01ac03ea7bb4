/*
 * Runs the game from one event handler. A start event begins a load that builds one stage per
 * tick. After loading, tick events run fixed 50 ms simulation steps. Paint events draw either a
 * progress bar or the scrolled level with its overlays, and a teardown event saves settings and
 * drops every loaded resource. Key, swipe and touch input becomes key indices 0 to 11, is recorded
 * in keyState and goes to the HUD menu, the sprite manager or the level, whichever has input at
 * the time. The level, HUD, fade and sprite manager are built during loading around this object
 * and read its view size, fonts and resource pools, while a small settings record is read at the
 * first load step and written at teardown.
 */
package com.ralvidor.pykegame;

import io.buffer.BinaryStream;
import io.buffer.RecordSlot;
import com.ralvidor.engine.BaseGameMidlet;
import com.ralvidor.graphics.SpriteImage;
import com.ralvidor.graphics.Surface;
import com.ralvidor.sprite.ResourceBank;
import com.ralvidor.sprite.Sprite;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PykeGame extends BaseGameMidlet {

    private String saveFileName;
    /**
     * Settings go through settingsBuffer over the 32-byte settingsData and are kept as record 0 of
     * settingsStore; loadSettings and saveSettings use the same layout of two booleans followed by
     * two ints.
     */
    private RecordSlot settingsStore;
    private BinaryStream settingsBuffer;
    private byte[] settingsData;
    /**
     * Length in milliseconds of one simulation step, 50 from the static block; every update in the
     * tick loop receives this value rather than the real elapsed time.
     */
    private static int tickLength;
    /**
     * Upper bound on the milliseconds banked from one tick event, so a long stall adds at most two
     * 50 ms steps.
     */
    private static int maxFrameDelta;
    /**
     * Percentage of the screen used by the view; the constructor sets 100, and below 100 the view
     * is centred and the border filled.
     */
    private int viewScale;
    public int viewWidth;
    public int viewHeight;
    /**
     * offsetX and offsetY centre the scaled view on the screen and are applied with translate
     * around every game paint.
     */
    private int offsetX;
    private int offsetY;
    public ResourceBank mainPack;
    /**
     * Milliseconds banked but not yet spent on simulation steps; it stays below tickLength once
     * the tick loop finishes.
     */
    private int tickAccumulator;
    /**
     * True only while releaseAllKeys is sending releases.
     */
    public boolean rendering;
    public TextBuffer scratchBuffer;
    /**
     * Id of the stage whose tile set is loaded, -1 after the first load step so the next loadStage
     * call builds one.
     */
    private int currentStageId;
    public TileSet tileSet;
    public SpriteImage stageImage;
    public ResourcePool spriteSheet;
    public ResourcePool bgSheet;
    public ResourcePool effectSheet;
    public FontData fontData;
    public SoftKeyMap softKeys;
    public FadeTransition fade;
    public SpriteManager menuController;
    public Level level;
    public ScoreStore scores;
    public GameMenu hud;
    /**
     * Set by restoreGame; isNewGame returns its inverse.
     */
    private boolean restored;
    /**
     * Clock reading of the last tick event, reset on resume and when loading ends so time spent
     * away is not banked.
     */
    private long lastTime;
    private static Random random;
    /**
     * Held state of the 12 key indices; pressKey and releaseKey use it to drop repeated presses
     * and releases of the same key.
     */
    private boolean[] keyState;
    /**
     * Number of keys currently marked held in keyState.
     */
    private short keysDown;
    /**
     * Key pressed by the last swipe and the ticks left until it is released; repeatTicks 0 means
     * no swipe key is pending.
     */
    private int repeatKey;
    private int repeatTicks;
    /**
     * While loading is true, tick events run one load stage each and paint events draw the
     * progress bar; loadStep counts the stages.
     */
    private boolean loading;
    private byte loadStep;
    /**
     * Values read from the settings record; savedSlotCount gets 66 when no record could be read.
     */
    public static int savedSlotCount;
    public static int savedMode;
    public boolean savedShowHidden;
    public boolean savedHideOnFlag;
    /**
     * One reader is shared by every loadResource call, so each call rebinds it to a new stream.
     */
    private BinaryStream resourceReader;
    /**
     * Per-tile flag bytes from the current tile set, read by getTileFlag.
     */
    private byte[] tileFlags;
    /**
     * Characters of the last text-bearing event (types 8, 9 and 10) up to the first NUL, with
     * eventTextLength as their count; null for other event types.
     */
    private char[] eventText;
    private int eventTextLength;
    private boolean hudEnabled;
    private TextRenderer hudFont;
    private TextBuffer[] hudLabels;
    /**
     * Static and set only at teardown; after that, handleEvent returns false for every event.
     */
    private static boolean destroyed;
    /**
     * Set when a resume happens while BaseGameMidlet.flag211 is on; the next key press then
     * resends the active soft keys instead.
     */
    private boolean resumePending;
    /**
     * Closing sequence for the popup from openDialog: 1 just opened, 2 waiting until the popup can
     * advance a page, 3 removed and waiting for disposal, 0 idle.
     */
    private int dialogStep;
    /**
     * Height of the touch bar below the view: 80 on a touch screen, else 0 and no bar.
     */
    private int bottomBarHeight;
    /**
     * On-screen buttons drawn in the bottom bar; null when the display has no pointer events,
     * which also makes touch events do nothing.
     */
    private TouchButton[] touchButtons;

    static {
        // 50 ms steps with at most 100 ms banked per tick event allow at most two steps per event.
        tickLength = 50;
        maxFrameDelta = 100;
        random = new Random();
        savedMode = 0;
        destroyed = false;
    }

    /**
     * Sets the view to the full screen, makes room for the 12 key states and the two HUD labels,
     * and defaults both saved flags to true until loadSettings overwrites them.
     */
    public PykeGame() {
        viewScale = 100;
        keyState = new boolean[12];
        savedShowHidden = true;
        savedHideOnFlag = true;
        resourceReader = new BinaryStream();
        hudLabels = new TextBuffer[2];
        resumePending = false;
        dialogStep = 0;
    }

    /**
     * Returns true for the event types it fully handles. Swipe, select, touch and unknown types
     * break out of the switch and return false, as does every event after teardown.
     */
    public final boolean handleEvent(int type, int arg1, int arg2, Object data) {
        if (destroyed) {
            return false;
        }
        // For types 8, 9 and 10 data must be a char array; the length stops at the first NUL, so
        // {'a','b',0,0} gives eventTextLength 2, and an array without a NUL counts all its
        // characters.
        if ((type == 8) || (type == 9) || (type == 10)) {
            eventText = (char[]) data;
            eventTextLength = 0;
            while ((eventTextLength < eventText.length) && (eventText[eventTextLength] != 0)) {
                eventTextLength++;
            }
        }
        else {
            eventText = null;
            eventTextLength = 0;
        }
        // Type 3 is handled as a tick, 1 as a paint with a Surface in data, 4 as start, 5 and 6 as
        // pause and resume, 7 as teardown, 8 and 9 as key release and press, and 21 to 26 as
        // select, swipe and touch input.
        switch (type) {
            case 3: // '\003'
                // One load stage runs per tick event, followed by a collection and a redraw, so
                // the progress bar is repainted between the costlier stages.
                if (loading) {
                    PykeGame game = this;
                    // Stages 2, 4, 13 and 15 have no case and only advance the counter; each later
                    // stage depends on objects from earlier ones, for example stage 12 and stage
                    // 14 before stage 16 uses level and hud.
                    switch (loadStep) {
                        case 0: // '\0'
                            game.scratchBuffer = new TextBuffer(2048);
                            try {
                                game.mainPack = new ResourceBank("/main.spk");
                            }
                            catch (IOException _ex) {
                            }
                            game.tickAccumulator = 0;
                            // With viewScale 100 on a 240 by 320 screen the view is 240 by 320
                            // with zero offsets; at 90 percent it would be 216 by 288, offset by
                            // 12 and 16.
                            game.viewWidth = (((BaseGameMidlet) (game)).getWidth() * game.viewScale) / 100;
                            game.offsetX = (((BaseGameMidlet) (game)).getWidth() - game.viewWidth) / 2;
                            game.viewHeight = (((BaseGameMidlet) (game)).getHeight() * game.viewScale) / 100;
                            game.offsetY = (((BaseGameMidlet) (game)).getHeight() - game.viewHeight) / 2;
                            // The current displayable must be a Canvas for this cast; a
                            // pointer-capable screen reserves 80 pixels at the bottom for the
                            // touch bar.
                            game.bottomBarHeight = ((Canvas) Display.getDisplay(game).getCurrent()).hasPointerEvents() ? 80 : 0;
                            game.viewHeight -= game.bottomBarHeight;
                            // -1 makes the first loadStage call build a tile set for whatever id
                            // it gets, unless that id is -1 too.
                            game.currentStageId = -1;
                            game.saveFileName = "bdmisc.sav";
                            game.settingsStore = new RecordSlot(game.saveFileName);
                            game.settingsBuffer = new BinaryStream();
                            game.settingsData = new byte[32];
                            // Settings are read here, before the sprite pools, sound or menus
                            // exist.
                            game.loadSettings();
                            game.keysDown = 0;
                            break;
                        case 1: // '\001'
                            game.spriteSheet = new ResourcePool(game, 72, 0, 2);
                            break;
                        case 3: // '\003'
                            game.effectSheet = new ResourcePool(game, 0, 0, 4);
                            int count = 0;
                            break;
                        case 5: // '\005'
                            game.bgSheet = new ResourcePool(game, 3, 0, 3);
                            break;
                        case 6: // '\006'
                            try {
                                // The string table starts with four shorts: format, entry count,
                                // character count and data length. Then come that many character
                                // bytes, one short offset per entry, and the data bytes.
                                InputStream inputstream = BaseGameMidlet.openResource("/strtab.bin");
                                game.fontData = new FontData();
                                FontData fontdata = game.fontData;
                                fontdata.reader.setInputStream(inputstream);
                                fontdata.format = (int) fontdata.reader.readShort();
                                fontdata.entryCount = (int) fontdata.reader.readShort();
                                int charCount = (int) fontdata.reader.readShort();
                                int dataLength = (int) fontdata.reader.readShort();
                                fontdata.charMap = new char[charCount];
                                // Each character byte is widened to a char, so charMap only holds
                                // values up to 255.
                                for (int index = 0; index < charCount; index++) {
                                    BinaryStream reader1;
                                    fontdata.charMap[index] = (char) (reader1 = fontdata.reader).readByte();
                                }
                                fontdata.pageOffsets = new int[fontdata.entryCount];
                                for (int index = 0; index < fontdata.entryCount; index++) {
                                    fontdata.pageOffsets[index] = (int) fontdata.reader.readShort();
                                }
                                fontdata.widths = new byte[dataLength];
                                fontdata.reader.readBytes(fontdata.widths);
                                // the reader continues on the data just read
                                fontdata.reader.setBuffer(fontdata.widths, 0, fontdata.widths.length);
                                inputstream.close();
                                // The scratch buffer gets the font from here on; TextBuffers that
                                // need it must be made after this stage.
                                game.scratchBuffer.font = game.fontData;
                                break;
                            }
                            catch (IOException _ex) {
                                break;
                            }
                        case 7: // '\007'
                            SpriteManager.createConfigs(game);
                            break;
                        case 8: // '\b'
                            SpriteManager.loadImages();
                            break;
                        case 9: // '\t'
                            game.softKeys = new SoftKeyMap();
                            break;
                        case 10: // '\n'
                            game.fade = new FadeTransition(game);
                            break;
                        case 11: // '\013'
                            game.menuController = new SpriteManager(game);
                            break;
                        case 12: // '\f'
                            game.scores = new ScoreStore(game);
                            game.level = new Level(game);
                            break;
                        case 14: // '\016'
                            game.hud = new GameMenu(game);
                            // The bar buttons are built only on pointer screens, after the HUD so
                            // they can use its small font for the text labels.
                            if (game.bottomBarHeight > 0) {
                                // The bar holds two rows of buttons: menu, up and select above, then
                                // '0', left, down, right and '*'. Keys: 0 select, 1 to 4 up, down,
                                // left and right, 5 menu, 6 '0', 7 '*'.
                                SpriteImage up = SpriteImage.load("/unpressed.png");
                                SpriteImage down = SpriteImage.load("/pressed.png");
                                // The arrow pad is centred: if the button image were 48 by 40 on a
                                // 240 by 320 screen with the 80-pixel bar, top is 240 and bottom
                                // 280. Up sits at (96, 240), down at (96, 280), left at (48, 280)
                                // and right at (144, 280).
                                int width = ((BaseGameMidlet) (game)).getWidth();
                                int top = ((BaseGameMidlet) (game)).getHeight() - game.bottomBarHeight;
                                int bottom = ((BaseGameMidlet) (game)).getHeight() - up.getHeight();
                                int arrowX = (width / 2) - (up.getWidth() / 2);
                                String[] labels = {"...", "...", "*", "0"};
                                TextBuffer[] texts = new TextBuffer[4];
                                // The four label texts are filled in order: menu, select, '*',
                                // '0', matching the first four buttons built below.
                                for (int index = 0; index < 4; index++) {
                                    texts[index] = new TextBuffer(4);
                                    texts[index].append(labels[index]);
                                }
                                game.touchButtons = new TouchButton[] {
                                        new TouchButton(5, 0, top, up, down, null, texts[0], game.hud.smallFont),
                                        new TouchButton(0, width - up.getWidth(), top, up, down, null, texts[1], game.hud.smallFont),
                                        new TouchButton(7, width - up.getWidth(), bottom, up, down, null, texts[2], game.hud.smallFont),
                                        new TouchButton(6, 0, bottom, up, down, null, texts[3], game.hud.smallFont),
                                        new TouchButton(1, arrowX, top, up, down, SpriteImage.load("/arrowup.png"), null, null),
                                        new TouchButton(2, arrowX, top + up.getHeight(), up, down, SpriteImage.load("/arrowdown.png"), null, null),
                                        new TouchButton(3, arrowX - up.getWidth(), top + up.getHeight(), up, down, SpriteImage.load("/arrowtouchleft.png"), null, null),
                                        new TouchButton(4, arrowX + up.getWidth(), top + up.getHeight(), up, down, SpriteImage.load("/arrowtouchright.png"), null, null)};
                            }
                            break;
                        // The last stage shows the HUD, spawns an item, starts the frame clock and
                        // ends loading; from the next tick the simulation runs.
                        case 16: // '\020'
                            game.hud.show(true, false);
                            game.level.spawnRandomItem();
                            game.lastTime = System.currentTimeMillis();
                            game.loading = false;
                            break;
                        default:
                            break;
                    }
                    // loadStep counts up even on stages with no case, so the progress bar advances
                    // steadily toward step 16.
                    game.loadStep++;
                    System.gc();
                    ((BaseGameMidlet) (this)).requestRedraw();
                }
                else {
                    PykeGame game = this;
                    long now = System.currentTimeMillis();
                    // Elapsed time is clamped to 0 through maxFrameDelta before it is banked: with
                    // 30 ms banked and 140 ms elapsed, 30 + 100 = 130, which runs two 50 ms steps
                    // and keeps 30.
                    game.tickAccumulator = (int) (game.tickAccumulator + Math.max(0L, Math.min(maxFrameDelta, now - game.lastTime)));
                    game.lastTime = now;
                    // Records whether at least one step will run, so a tick event that runs none
                    // does not request a redraw.
                    int ticked = game.tickAccumulator >= tickLength ? 1 : 0;
                    while (game.tickAccumulator >= tickLength) {
                        // A swipe key stays held for repeatTicks steps: from 5 it counts down to 1
                        // over four steps, and on the fifth step flushRepeat releases it.
                        if (game.repeatTicks > 1) {
                            game.repeatTicks--;
                        }
                        else {
                            game.flushRepeat();
                        }
                        game.tickAccumulator -= tickLength;
                        // While the level is loading and the HUD shows menu 0 or 8, only the level
                        // loader and any fade advance; the HUD, sprite manager and level tick are
                        // skipped for that step.
                        if ((game.level.isLoading()) && ((game.hud.menuId == 0) || (game.hud.menuId == 8))) {
                            game.level.runLoader(tickLength);
                            if (game.fade.isActive()) {
                                game.fade.advance(tickLength);
                            }
                            continue;
                        }
                        // The HUD always updates; an active fade then takes the rest of the step,
                        // which keeps sprites and the level frozen during transitions.
                        game.hud.update(tickLength);
                        if (game.fade.isActive()) {
                            game.fade.advance(tickLength);
                            continue;
                        }
                        game.menuController.update(tickLength);
                        // The level advances only when the sprite manager is not waiting for a
                        // choice and hud.isBlocking() returns true.
                        if ((!game.menuController.isFocusedWaitingForChoice()) && (game.hud.isBlocking())) {
                            System.currentTimeMillis();
                            game.level.tick(tickLength);
                        }
                    }

                    // The dialog sequence moves at most one step per tick event, after the
                    // simulation steps; step 2 can wait any number of events for canAdvancePage.
                    if (game.dialogStep > 0) {
                        if (game.dialogStep == 1) {
                            game.dialogStep = 2;
                        }
                        else if ((game.dialogStep == 2) && (game.menuController.popup.canAdvancePage())) {
                            game.menuController.markForRemoval(game.menuController.popup);
                            game.dialogStep = 3;
                        }
                        else if (game.dialogStep == 3) {
                            game.menuController.popup.dispose();
                            game.dialogStep = 0;
                            game.hud.show(true, false);
                        }
                    }
                    // The redraw is requested only when a simulation step ran.
                    if (ticked != 0) {
                        ((BaseGameMidlet) (this)).requestRedraw();
                    }
                }
                return true;

            case 1: // '\001'
                if (destroyed) {
                    return false;
                }
                // While loading, the paint is a black screen with a white outlined bar filled to
                // the share of stages done.
                if (loading) {
                    // loading progress bar
                    Surface surface = (Surface) data;
                    PykeGame game = this;
                    int width = ((BaseGameMidlet) (game)).getWidth();
                    int height = ((BaseGameMidlet) (game)).getHeight();
                    surface.setColor(0);
                    surface.fillRect(0, 0, width, height);
                    surface.setColor(0xffffff);
                    int percent;
                    // loadStep goes up to 16 while the bar divides by 15, so the clamp holds it at
                    // 100; at step 6 it shows 6 * 100 / 15 = 40 percent.
                    if ((percent = (game.loadStep * 100) / 15) > 100) {
                        percent = 100;
                    }
                    if (percent < 0) {
                        percent = 0;
                    }
                    // On a 240 by 320 screen the bar starts at x 24, is 192 wide and 16 high with
                    // barY 152; at 40 percent the fill is 76 pixels.
                    int barX = (width * 10) / 100;
                    int barWidth = (width * 80) / 100;
                    int barHeight = (height * 5) / 100;
                    int barY = ((height * 50) / 100) - (barHeight / 2);
                    surface.drawRect(barX - 1, barY - 1, barWidth + 1, barHeight + 1);
                    surface.fillRect(barX, barY, (barWidth * percent) / 100, barHeight);
                }
                else {
                    Surface gfx = (Surface) data;
                    // When the view is scaled below full size, the whole screen is filled magenta
                    // first so the border around the centred view is painted.
                    if (viewScale < 100) {
                        gfx.setColor(0xff00ff);
                        gfx.fillRect(0, 0, ((BaseGameMidlet) (this)).getWidth(), ((BaseGameMidlet) (this)).getHeight());
                    }
                    // Drawing from here is relative to the view's corner and clipped to the view;
                    // the translation is undone at the end of the paint.
                    gfx.translate(offsetX, offsetY);
                    int clipWidth = viewWidth;
                    int clipHeight = viewHeight;
                    gfx.graphics.clipRect(0, 0, clipWidth, clipHeight);
                    Surface graphics = gfx;
                    PykeGame game = this;
                    // A true result from handleResize pauses the game once and skips all game
                    // drawing; enabledFlag records that state so the pause and the later resume
                    // each run once, and pressKey and releaseKey ignore input while it is set.
                    if (BaseGameMidlet.getInstance().handleResize(graphics)) {
                        if (!BaseGameMidlet.enabledFlag) {
                            BaseGameMidlet.enabledFlag = true;
                            game.onPause();
                        }
                    }
                    else {
                        if (BaseGameMidlet.enabledFlag) {
                            BaseGameMidlet.enabledFlag = false;
                            game.onResume();
                        }
                        // During level loading in menu 0 or 8 only the fade is painted.
                        if ((game.level.isLoading()) && ((game.hud.menuId == 0) || (game.hud.menuId == 8))) {
                            game.fade.paint(graphics);
                        }
                        else {
                            FadeTransition fade1;
                            // Fade states 0, 1 and 4 let the scene under the fade be drawn; in any
                            // other state only the fade and the HUD are painted.
                            if ((fade1 = game.fade).state == 0 || fade1.state == 4 || fade1.state == 1) {
                                // The level is drawn when the HUD is inactive or showing menu 0 or
                                // 8.
                                if ((!game.hud.isActive()) || (game.hud.menuId == 0) || (game.hud.menuId == 8)) {
                                    Level level1 = game.level;
                                    // counter and lastElapsed take the camera position, and the
                                    // view below reads them back through view.game.
                                    level1.counter = level1.camera.x;
                                    level1.lastElapsed = level1.camera.y;
                                    LevelView view = level1.tiles;
                                    int scaleX = level1.scaleX;
                                    int scaleY = level1.scaleY;
                                    int screenWidth = view.game.game.viewWidth;
                                    int screenHeight = view.game.game.viewHeight;
                                    // Camera values have 8 fraction bits: the integer part is
                                    // scaled by scale/256 and half the view is subtracted to
                                    // centre the camera. A camera x of 25600 (100.0) with scaleX
                                    // 256 on a 240-wide view gives 100 - 120 = -20.
                                    int scrollX = view.game.delayTimer = (((view.game.counter >> 8) * scaleX) >> 8) - (screenWidth >> 1);
                                    int scrollY = view.game.countdown = (((view.game.lastElapsed >> 8) * scaleY) >> 8) - (screenHeight >> 1);
                                    short blockWidth = view.sheet.tileWidth;
                                    short blockHeight = view.sheet.tileHeight;
                                    short tileWidth = view.game.game.tileSet.originX;
                                    short tileHeight = view.game.game.tileSet.originY;
                                    // A cell is the tile set's originX times the sheet's tile
                                    // width; with 16-pixel cells and scrollX 40, firstColumn is 2
                                    // and a 240-wide view spans 240 / 16 + 2 = 17 columns,
                                    // covering part-cells at both edges.
                                    int cellWidth = tileWidth * blockWidth;
                                    int cellHeight = tileHeight * blockHeight;
                                    int firstColumn = scrollX / cellWidth;
                                    int firstRow = scrollY / cellHeight;
                                    int columns = (screenWidth / cellWidth) + 2;
                                    int rows = (screenHeight / cellHeight) + 2;
                                    // lastX and lastY become the first visible column and row and
                                    // offsetX and offsetY the last; with the numbers above,
                                    // columns 2 to 19. The object pass below treats this range as
                                    // inclusive.
                                    view.lastX = firstColumn;
                                    view.lastY = firstRow;
                                    view.offsetX = columns + firstColumn;
                                    view.offsetY = rows + firstRow;
                                    view.game.delayTimer = (((view.game.counter >> 8) * scaleX) >> 8) - (view.game.game.viewWidth >> 1);
                                    view.game.countdown = (((view.game.lastElapsed >> 8) * scaleY) >> 8) - (view.game.game.viewHeight >> 1);
                                    // The visibility helper scrolls to the new position before it
                                    // renders the tiles; the clip is then reset to the view,
                                    // because the tile render may have narrowed it.
                                    view.visibility.scroll();
                                    view.visibility.render(graphics);
                                    graphics.setClip(0, 0, view.game.game.viewWidth, view.game.game.viewHeight);
                                    if (level1.player != null) {
                                        level1.player.draw(graphics, level1.scaleX, level1.scaleY);
                                    }
                                    // each visible cell's object list is drawn once
                                    byte[][] drawn = new byte[40][40];
                                    // Objects are visited in spriteOrder. The first one whose cell
                                    // is inside the 40 by 40 grid and the visible range draws that
                                    // cell's whole getSpriteAt list, and the drawn mark stops
                                    // later objects in the same cell from drawing it again.
                                    for (int index = 0; index < level1.spriteCount; index++) {
                                        Actor object;
                                        if ((object = level1.sprites[level1.spriteOrder[index]]).column > -1 && object.column < 40
                                                && object.row > -1 && object.row < 40
                                                && drawn[object.column][object.row] == 0
                                                && object.column >= level1.tiles.lastX && object.row >= level1.tiles.lastY
                                                && object.column <= level1.tiles.offsetX && object.row <= level1.tiles.offsetY) {
                                            drawn[object.column][object.row] = -1;
                                            for (Actor cell = level1.getSpriteAt(object.column, object.row); cell != null; cell = cell.nextInList) {
                                                // Objects with definition id 8 are drawn only when
                                                // soundOn is set and either musicOn is clear, their
                                                // depth is -1, or containsId(depth) is false; every
                                                // other object in the list is drawn.
                                                if ((cell.definition.id != 8) ||
                                                        (level1.soundOn) &&
                                                                ((!level1.musicOn) || (cell.depth == -1) || (!level1.containsId(cell.depth)))) {
                                                    cell.draw(graphics, level1.scaleX, level1.scaleY);
                                                }
                                            }
                                        }
                                    }

                                    // The health bar, timer, stats and powerup overlays are drawn
                                    // only while the HUD is inactive.
                                    if (!level1.game.hud.isActive()) {
                                        FadeHint bar = level1.hint;
                                        int visible = 0;
                                        // The bar's top is measured up from getPlayHeight: phase 2
                                        // sits 20 pixels above it, phases 1 and 3 move with a
                                        // timer that runs over 500 ms, and any other phase hides
                                        // the bar.
                                        int barTop = bar.owner.game.getPlayHeight();
                                        if (bar.phase == 2) {
                                            visible = 1;
                                            barTop -= 20;
                                        }
                                        else if (bar.phase == 1) {
                                            visible = 1;
                                            // In phase 1 a timer of 500 gives -16, placing the top
                                            // 16 below the play height, and a timer of 0 gives 4
                                            // above it; phase 3 below goes the other way, from 4
                                            // above at 500 to 16 below at 0.
                                            barTop -= (20 * (500 - bar.timer)) / 500 - 16;
                                        }
                                        else if (bar.phase == 3) {
                                            visible = 1;
                                            barTop -= (20 * bar.timer) / 500 - 16;
                                        }
                                        if (visible != 0) {
                                            // A health of -1 falls back to the last drawn value in
                                            // pageIndex, and a missing player falls back to the
                                            // last maximum in repeatCount; health is then capped
                                            // at the maximum.
                                            int health = bar.owner.getHealth();
                                            Level owner;
                                            int maxHealth = (owner = bar.owner).player != null ? (int) owner.player.definition.height : -1;
                                            if (health == -1) {
                                                health = bar.pageIndex;
                                            }
                                            if (maxHealth == -1) {
                                                maxHealth = bar.repeatCount;
                                            }
                                            if (health > maxHealth) {
                                                health = maxHealth;
                                            }
                                            graphics.setColor(0);
                                            graphics.drawRect(bar.rowHeight, barTop, bar.margin, 16);
                                            graphics.setColor(0xffffff);
                                            graphics.drawRect(bar.rowHeight + 1, barTop + 1, bar.margin - 2, 14);
                                            graphics.setColor(0x3f00);
                                            graphics.fillRect(bar.rowHeight + 2, barTop + 2, bar.margin - 4, 12);
                                            graphics.setColor(0xff00);
                                            // The green fill is proportional: with margin 60,
                                            // health 3 and maximum 4 it is 56 * 3 / 4 = 42 pixels
                                            // of the 56-pixel inner track.
                                            graphics.fillRect(bar.rowHeight + 2, barTop + 2, ((bar.margin - 4) * health) / maxHealth, 12);
                                            // The values just drawn are kept so the next frame can
                                            // fall back to them.
                                            bar.pageIndex = health;
                                            bar.repeatCount = maxHealth;
                                            bar.label.paint(graphics, bar.rowHeight - bar.label.getFrameWidth(), barTop);
                                        }
                                        // The time panel is drawn in modes 1, 2 and 3 and uses the
                                        // shared scratch buffer, whose text is overwritten several
                                        // times below.
                                        TimeDisplay timer = level1.transition;
                                        int shown = 0;
                                        TextBuffer text = timer.game.game.scratchBuffer;
                                        if (timer.mode == 2) {
                                            shown = 1;
                                        }
                                        else if (timer.mode == 1) {
                                            shown = 1;
                                        }
                                        else if (timer.mode == 3) {
                                            shown = 1;
                                        }
                                        if (shown != 0) {
                                            int time;
                                            // The shown time is the snapshot's score once its dead
                                            // flag is set, and 0 before that.
                                            if (timer.game.sound.dead) {
                                                time = timer.game.sound.score;
                                            }
                                            else {
                                                time = 0;
                                            }
                                            // blinks while no target is set and the time is short
                                            if ((timer.game.playModel != 0) || (time >= 10000) || ((time % 500) <= 250)) {
                                                // With playModel 0, a time of 9200 gives a remainder
                                                // of 200 and is drawn, while 9300 gives 300 and is
                                                // skipped, so below 10000 the text shows for roughly
                                                // half of every 500 ms.
                                                TimeDisplay.formatTime(time, text);
                                                int textWidth = timer.renderer.measureText(text);
                                                // timer.x only grows, to the widest time or target
                                                // drawn so far, so the right-aligned texts share one
                                                // left edge that does not move back as digits
                                                // change.
                                                if (timer.x < textWidth) {
                                                    timer.x = textWidth;
                                                }
                                                // The text is centred on the icon: with a 20-pixel
                                                // icon and a 12-pixel font it sits 4 pixels below
                                                // lastIndex, and the icon is drawn 8 pixels left of
                                                // the text's edge.
                                                int textY = timer.lastIndex + ((timer.icon.getFrameHeight() - timer.renderer.font.lineHeight) >> 1);
                                                timer.renderer.drawText(graphics, text, (timer.game.game.viewWidth - timer.x) - 4, textY);
                                                int iconY = timer.lastIndex;
                                                timer.icon.paint(graphics, (timer.game.game.viewWidth - timer.x) - 8 - timer.icon.getFrameWidth(), iconY);
                                                // In playModel 1 a centred countdown and the next
                                                // medal target are drawn as well.
                                                if (timer.game.playModel == 1) {
                                                    if ((!timer.game.game.fade.isActive()) && (timer.game.presentationTimer > 0)) {
                                                        text.clear();
                                                        // Above 1000 ms whole seconds are shown, so 2500
                                                        // shows 2; from 1000 down, string-table entry 62 is
                                                        // shown instead, in the HUD's small font, centred in
                                                        // the view.
                                                        if (timer.game.presentationTimer > 1000) {
                                                            text.appendInt(timer.game.presentationTimer / 1000);
                                                        }
                                                        else {
                                                            text.expandEntry(62);
                                                        }
                                                        TextRenderer bigFont;
                                                        int countdownWidth = (bigFont = timer.game.game.hud.smallFont).measureText(text);
                                                        bigFont.drawText(graphics, text, (timer.game.game.viewWidth - countdownWidth) / 2,
                                                                (timer.game.game.viewHeight - bigFont.font.lineHeight) / 2);
                                                    }
                                                    // The gold time is replaced by this level's stored
                                                    // best when that best is positive and lower, which
                                                    // makes the record the top target.
                                                    int best = timer.game.game.scores.getScoreValue(timer.game.levelId);
                                                    int goldTime = timer.game.game.scores.getGoldTime(timer.game.levelId);
                                                    if ((best > 0) && (best < goldTime)) {
                                                        goldTime = best;
                                                    }
                                                    int silverTime = timer.game.game.scores.getSilverTime(timer.game.levelId);
                                                    int bronzeTime = timer.game.game.scores.getBronzeTime(timer.game.levelId);
                                                    Sprite badge = null;
                                                    int target;
                                                    // The first threshold still above the time becomes
                                                    // the target: with gold 30000, silver 40000 and
                                                    // bronze 50000, a time of 35000 draws 40000 with the
                                                    // medium badge, and at 50000 or more no target is
                                                    // drawn.
                                                    if (goldTime > time) {
                                                        target = goldTime;
                                                        badge = timer.game.game.hud.badgeLarge;
                                                    }
                                                    else if (silverTime > time) {
                                                        target = silverTime;
                                                        badge = timer.game.game.hud.badgeMedium;
                                                    }
                                                    else if (bronzeTime > time) {
                                                        target = bronzeTime;
                                                        badge = timer.game.game.hud.badgeSmall;
                                                    }
                                                    else {
                                                        target = -1;
                                                    }
                                                    if (target > 0) {
                                                        TimeDisplay.formatTime(target, text);
                                                        int targetWidth = timer.renderer.measureText(text);
                                                        if (timer.x < targetWidth) {
                                                            timer.x = targetWidth;
                                                        }
                                                        // The target line sits one font line plus 2 pixels
                                                        // below the time, shares its right edge and has its
                                                        // badge to the left.
                                                        int targetY = timer.lastIndex + timer.renderer.font.lineHeight + 2;
                                                        timer.renderer.drawText(graphics, text, (timer.game.game.viewWidth - timer.x) - 4, targetY);
                                                        if (badge != null) {
                                                            badge.paint(graphics, (timer.game.game.viewWidth - timer.x) - 8 - badge.getFrameWidth(), targetY);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        level1.stats.render(graphics);
                                        level1.powerup.render(graphics);
                                    }
                                    // While celebrateTimer is positive a white rectangle covers
                                    // the whole view, drawn after the level and its overlays.
                                    if (level1.celebrateTimer > 0) {
                                        graphics.setColor(0xffffff);
                                        graphics.fillRect(0, 0, level1.game.viewWidth, level1.game.viewHeight);
                                    }
                                }
                                // Sprite manager sprites are drawn over the level only while the
                                // HUD is inactive; the fade and then the HUD are painted last in
                                // this branch, so they cover everything before them.
                                if (!game.hud.isActive()) {
                                    game.menuController.paintSprites(graphics);
                                }
                            }
                            game.fade.paint(graphics);
                            game.hud.render(graphics);
                        }
                        // The overlay labels need both setHudEnabled(true) and a font from
                        // setHudOverlay, and are hidden while a fade is active.
                        if (game.hudEnabled) {
                            int overlayWidth = game.viewWidth;
                            // The labels sit on the bottom strip of the view: the left one 5
                            // pixels from the left edge, the right one right-aligned 5 pixels from
                            // the right edge, both 1 pixel below the strip's top.
                            int labelY = game.viewHeight - game.getHudHeight();
                            if (game.hudFont != null && !game.fade.isActive()) {
                                TextBuffer leftLabel;
                                if ((leftLabel = game.hudLabels[0]) != null && leftLabel.length > 0) {
                                    game.hudFont.drawText(graphics, leftLabel, 5, labelY + 1);
                                }
                                TextBuffer rightLabel;
                                if ((rightLabel = game.hudLabels[1]) != null && rightLabel.length > 0) {
                                    game.hudFont.drawText(graphics, rightLabel, (overlayWidth + 0) - game.hudFont.measureText(rightLabel) - 5, labelY + 1);
                                }
                            }
                        }
                        if (game.touchButtons != null) {
                            // The touch bar lies below the view, so the clip is opened to the whole
                            // screen first.
                            graphics.setClip(0, 0, ((BaseGameMidlet) (this)).getWidth(), ((BaseGameMidlet) (this)).getHeight());
                            // The bar's background starts at viewHeight, which already excludes
                            // the bar, so it fills the bottom 80 pixels; the buttons are drawn
                            // over it in array order.
                            graphics.setColor(0xf0f0f0);
                            graphics.fillRect(0, game.viewHeight, ((BaseGameMidlet) (this)).getWidth(), game.bottomBarHeight);
                            for (int index = 0; index < game.touchButtons.length; index++) {
                                game.touchButtons[index].draw(graphics);
                            }
                        }
                    }
                    // Undoes the translation applied at the start of the game paint; the clip is
                    // not restored here.
                    gfx.translate(-offsetX, -offsetY);
                }
                return true;

            // Start: loading begins at stage 0 and the base class is asked for a 17 ms tick
            // interval.
            case 4: // '\004'
                loading = true;
                loadStep = 0;
                ((BaseGameMidlet) (this)).setTickInterval(17L);
                return true;

            // Resume and pause are ignored during loading, because the HUD and soft keys they
            // touch may not exist yet.
            case 6: // '\006'
                if (loading) {
                    return true;
                }
                onResume();
                return true;

            case 5: // '\005'
                if (loading) {
                    return true;
                }
                onPause();
                return true;

            // Teardown opens statusText through the platform if it is set and ignores any failure,
            // saves settings, then drops every object built during loading. The destroyed flag set
            // at the end blocks all later events.
            case 7: // '\007'
                {
                    PykeGame game = this;
                    if (BaseGameMidlet.statusText != null) {
                        try {
                            ((MIDlet) (game)).platformRequest(BaseGameMidlet.statusText);
                        }
                        catch (Exception exception1) {
                        }
                    }
                    // Settings are saved first, while level and softKeys still exist to be read;
                    // skipped if loading has not created them yet.
                    if (game.level != null && game.softKeys != null) {
                        game.saveSettings();
                    }
                    // Each part is released with its own call and then its field is set to null;
                    // null checks cover teardown before loading finished.
                    if (game.hud != null) {
                        game.hud.release();
                    }
                    game.hud = null;
                    if (game.level != null) {
                        Level level1 = game.level;
                        // Every level object gives up its sprite and then itself before the
                        // level's data, overlays, snapshot, tiles and camera are dropped.
                        for (int index = 0; index < level1.spriteCount; index++) {
                            Actor object;
                            (object = level1.sprites[level1.spriteOrder[index]]).sprite.release();
                            object.release();
                        }

                        if (level1.levelData != null) {
                            LevelData levelData1;
                            (levelData1 = level1.levelData).objects = null;
                            level1.levelData = null;
                        }
                        level1.powerup.release();
                        level1.powerup = null;
                        level1.stats.dispose();
                        level1.stats = null;
                        TimeDisplay timeDisplay1;
                        (timeDisplay1 = level1.transition).renderer = null;
                        timeDisplay1.game = null;
                        timeDisplay1.icon.release();
                        level1.transition = null;
                        FadeHint bar;
                        (bar = level1.hint).owner = null;
                        bar.label.release();
                        level1.hint = null;
                        level1.sound = null;
                        LevelView view1;
                        if ((view1 = level1.tiles).grid != null) {
                            TileGrid grid1;
                            (grid1 = view1.grid).cells = null;
                        }
                        level1.tiles = null;
                        level1.camera = null;
                    }
                    game.level = null;
                    if (game.menuController != null) {
                        game.menuController.dispose();
                    }
                    game.menuController = null;
                    game.fade = null;
                    if (game.softKeys != null) {
                        game.softKeys.releaseAll();
                    }
                    game.softKeys = null;
                    // SpriteManager.release is static and also covers what stages 7 and 8 loaded
                    // through SpriteManager.
                    SpriteManager.release();
                    if (game.fontData != null) {
                        FontData fontData1;
                        (fontData1 = game.fontData).widths = null;
                    }
                    game.fontData = null;
                    if (game.effectSheet != null) {
                        game.effectSheet.clear();
                    }
                    game.effectSheet = null;
                    if (game.bgSheet != null) {
                        game.bgSheet.clear();
                    }
                    game.bgSheet = null;
                    if (game.spriteSheet != null) {
                        game.spriteSheet.clear();
                    }
                    game.spriteSheet = null;
                    if (game.stageImage != null) {
                        game.stageImage = null;
                    }
                    if (game.tileSet != null) {
                        game.tileSet.release();
                        game.tileSet = null;
                    }
                    if (game.mainPack != null) {
                        game.mainPack.clear();
                    }
                    game.mainPack = null;
                    // Set last, after every release has run.
                    destroyed = true;
                    return true;
                }

            // A key release maps arg1 to a key index through ObjectCategory.categoryOf; the index
            // must be 0 to 11 because it indexes keyState.
            case 8: // '\b'
                if (loading) {
                    return true;
                }
                releaseKey(ObjectCategory.categoryOf(arg1));
                return true;

            case 9: // '\t'
                if (loading) {
                    return true;
                }
                // A pending swipe key is released before the new press, so the two do not overlap;
                // a resume that was deferred sends its soft-key refresh on this press.
                flushRepeat();
                pressKey(ObjectCategory.categoryOf(arg1));
                if (resumePending) {
                    softKeys.resendActive();
                    resumePending = false;
                }
                return true;

            // Swipe: arg1 and arg2 give horizontal and vertical movement, and the larger one
            // decides the direction key.
            case 23: // '\027'
                {
                    if (loading) {
                        return true;
                    }
                    int dy = arg2;
                    // A move of (-30, 10) is mostly horizontal and negative, so it becomes key 3
                    // (left); (5, 40) becomes key 2 (down).
                    int direction = Math.abs(arg1) > Math.abs(dy) ? (arg1 < 0 ? 3 : 4) : (dy < 0 ? 1 : 2);
                    // With the HUD active, a swipe in the same direction while the previous one is
                    // still held keeps its remaining hold time instead of restarting it.
                    if (hud != null && hud.isActive()) {
                        pressAction(direction, 250, true);
                        break;
                    }
                    pressAction(direction, 250, false);
                    break;
                }

            // Events 21 and 22 press and release key 0, the select key.
            case 21: // '\025'
                {
                    if (loading) {
                        return true;
                    }
                    int direction2 = 0;
                    pressKey(0);
                    break;
                }

            case 22: // '\026'
                {
                    if (loading) {
                        return true;
                    }
                    int direction3 = 0;
                    releaseKey(0);
                    break;
                }

            case 25: // '\031'
                // A touch first lets go of every button, then presses the key of each button under
                // it. Code 11 means the touch missed that button.
                releaseButtons();
                // Pressing every button under the point lets overlapping buttons each press their
                // key; each press first ends any pending swipe key.
                for (int index = 0; touchButtons != null && index < touchButtons.length; index++) {
                    int key = touchButtons[index].pressAt(arg1, arg2);
                    if (key != 11) {
                        flushRepeat();
                        pressKey(key);
                    }
                }
                break;

            // Lifting the touch releases every bar button and its key.
            case 26: // '\032'
                releaseButtons();
                break;

            default:
                break;
        }
        return false;
    }

    /**
     * If the HUD was in game it switches to menu 8, then the HUD's resume is called and soft-key
     * repeat stops.
     */
    private void onPause() {
        System.out.println("PykeGame.pause");
        if (hud.wasInGame) {
            hud.setMenu(8);
        }
        if (hud != null) {
            hud.resume();
        }
        softKeys.stopRepeat();
    }

    /**
     * With flag211 set, the soft-key refresh is deferred to the next key press; either way the
     * frame clock restarts so the paused time is not banked.
     */
    private void onResume() {
        System.out.println("PykeGame.resume");
        if (!BaseGameMidlet.flag211) {
            softKeys.resendActive();
        }
        else {
            resumePending = true;
        }
        lastTime = System.currentTimeMillis();
    }

    /**
     * Opens "/" + id + "." + extension, so id 12 with "bin" opens "/12.bin"; the returned reader
     * is the shared one, so a later call replaces its stream.
     */
    public final BinaryStream loadResource(short id, String extension) {
        String path = "/" + id + "." + extension;
        resourceReader.setInputStream(BaseGameMidlet.openResource(path));
        return resourceReader;
    }

    /**
     * The same id returns the cached stageImage without rebuilding; a different id releases the
     * old tile set, builds a new one for that id and takes its pixels as the tile flags used by
     * getTileFlag.
     */
    public final SpriteImage loadStage(short id) {
        if (currentStageId == id) {
            return stageImage;
        }
        if (tileSet != null) {
            stageImage = null;
            tileSet.release();
            tileSet = null;
        }
        currentStageId = id;
        tileSet = new TileSet(this, id);
        tileFlags = tileSet.pixels;
        return stageImage;
    }

    public final TileSet getTileSet() {
        return tileSet;
    }

    /**
     * Tile -1 reports flag 1; any other tile indexes the flags of the current tile set, so a stage
     * must have been loaded first.
     */
    public final int getTileFlag(short tile) {
        if (tile == -1) {
            return 1;
        }
        return tileFlags[tile];
    }

    /**
     * Each held key's release is sent to the HUD, the sprite manager and the level all at once,
     * unlike releaseKey, which picks one receiver; the rendering flag is on only during this loop.
     */
    public final void releaseAllKeys() {
        rendering = true;
        for (int key = 0; key < 12; key++) {
            if (keyState[key]) {
                hud.onSelect(key);
                menuController.forwardRelease(key);
                level.onKeyRelease(key);
                keyState[key] = false;
            }
        }
        keysDown = 0;
        rendering = false;
    }

    /**
     * Clears the sprite manager and resets the level's start flag, snapshot, hint timer, elapsed
     * time, stats countdown and powerup minutes.
     */
    public final void resetLevel() {
        menuController.reset();
        Level level1;
        (level1 = level).levelStarted = false;
        level1.sound.reset();
        FadeHint bar;
        (bar = level1.hint).timer = 0;
        TimeDisplay timer;
        (timer = level1.transition).elapsed = 0;
        level1.stats.stopCountdown();
        TimerHud powerup1;
        (powerup1 = level1.powerup).minutes = 0;
    }

    /**
     * Reads saved state from ByteReader 0 in a fixed order: the sprite manager's part, a time, two
     * skipped ints, four save bytes, a tagged snapshot, then the timer mode and elapsed time.
     * Moving any read shifts every field after it.
     */
    public final void restoreGame() {
        ByteReader reader = new ByteReader(0);
        menuController.onEvent(reader);
        Level level1 = level;
        int time = (int) reader.readLong();
        reader.readInt();
        reader.readInt();
        for (int index = 0; index < 4; index++) {
            level1.saveData[index] = reader.readByte();
        }

        StateSnapshot state1 = level1.sound;
        // The snapshot fields follow only when the tag read here is 1; any other tag leaves the
        // snapshot as it was.
        switch ((int) reader.readLong()) {
            case 1: // '\001'
                state1.index = reader.readInt();
                state1.direction = (byte) reader.readShort();
                state1.lives = reader.readInt();
                state1.score = reader.readInt();
                state1.combo = reader.readInt();
                state1.dead = reader.readShort() != 0;
                state1.key = reader.readInt();
                state1.paused = reader.readShort() != 0;
                state1.wasPressed = reader.readShort() != 0;
                state1.done = reader.readShort() != 0;
                break;
            default:
                break;
        }
        TimeDisplay timer = level1.transition;
        timer.mode = reader.readInt();
        timer.elapsed = reader.readInt();
        // loaded is true only while loadLevel runs.
        level1.loaded = true;
        level1.loadLevel(time);
        level1.loaded = false;
        // From here isNewGame returns false.
        restored = true;
    }

    /**
     * Stores the time, the player position, the 4 slot values and a state snapshot, then sets
     * musicStarted.
     */
    public final void saveCheckpoint() {
        Level level1;
        (level1 = level).cameraX = level1.levelId;
        // cameraX receives levelId, while cameraY and mapOffset receive the player's px and py.
        level1.cameraY = level1.player.px;
        level1.mapOffset = level1.player.py;
        for (int index = 0; index < 4; index++) {
            level1.saveSlots[index] = level1.player.nextActions[index];
        }

        // After the four slots are copied, the snapshot writes its own backup and musicStarted
        // marks that a checkpoint exists.
        level1.sound.saveToBackup();
        level1.musicStarted = true;
    }

    public final boolean isNewGame() {
        if (!restored) {
            return true;
        }
        return false;
    }

    /**
     * Both ends are included: min 3 and max 5 give a range of 3 and results 3 to 5. A range of 1
     * returns min without drawing a number, and negative draws are negated before the remainder.
     */
    public static int randomRange(int min, int max) {
        int range;
        if ((range = (max - min) + 1) == 1) {
            return min;
        }
        int value;
        if ((value = random.nextInt()) < 0) {
            value = -value;
        }
        return value % range + min;
    }

    /**
     * Restarts the frame clock, so the time before this call is not banked by the next tick.
     */
    public final void resetFrameTimer() {
        lastTime = System.currentTimeMillis();
    }

    /**
     * Posts event type 7, the type handleEvent treats as teardown, with 15 as the last argument.
     */
    public final void postEvent() {
        BaseGameMidlet.postEvent(7, 0, 0, null, 15);
    }

    /**
     * Presses a direction key and schedules its release through the tick loop. A different
     * direction first releases the pending one, and with keepRepeat an existing hold keeps its
     * remaining ticks; otherwise the hold restarts at 250 / tickLength = 5 steps.
     */
    private void pressAction(int action, int delay, boolean keepRepeat) {
        if (action != repeatKey) {
            flushRepeat();
        }
        pressKey(action);
        repeatKey = action;
        if (keepRepeat && (repeatTicks > 0)) {
            return;
        }
        repeatTicks = 250 / tickLength;
    }

    /**
     * Resets every bar button's look and releases its key; releaseKey ignores keys that are not
     * held.
     */
    private void releaseButtons() {
        for (int index = 0; touchButtons != null && index < touchButtons.length; index++) {
            touchButtons[index].release();
            releaseKey(touchButtons[index].key);
        }
    }

    /**
     * Releases the pending swipe key only when a hold is still counting.
     */
    private void flushRepeat() {
        if (repeatTicks > 0) {
            releaseKey(repeatKey);
            repeatTicks = 0;
        }
    }

    /**
     * A key already held is ignored, so repeats do not double-count in keysDown. The state is
     * recorded even while enabledFlag blocks routing, and key 11 only reaches an active HUD.
     */
    private void pressKey(int key) {
        if (keyState[key]) {
            return;
        }
        if (!keyState[key]) {
            keysDown++;
        }
        keyState[key] = true;
        int action = key;
        PykeGame game = this;
        if (BaseGameMidlet.enabledFlag) {
            return;
        }
        if (action == 11) {
            if (!game.hud.isActive()) {
                return;
            }
        }
        else if ((action == 5) && (game.hud.action == 2)) {
            return;
        }
        if (action == 5) {
            if ((game.hud.menuId == 0) && (game.hud.wasInGame)) {
                game.hud.setMenu(8);
            }
            if (!game.hud.isActive()) {
                game.hud.show(false, true);
            }
            else {
                game.hud.onKey(action);
            }
        }
        else if (game.hud.isActive()) {
            game.hud.onKey(action);
        }
        else if (game.menuController.hasFocus()) {
            game.menuController.forwardPress(action);
        }
        else {
            game.level.onKey(action);
        }
    }

    /**
     * Mirrors pressKey: releases of keys not held are ignored, and the state is cleared before the
     * enabledFlag and key-11 checks.
     */
    private void releaseKey(int key) {
        if (!keyState[key]) {
            return;
        }
        if (keyState[key]) {
            keysDown--;
        }
        keyState[key] = false;
        int action = key;
        PykeGame game = this;
        if (BaseGameMidlet.enabledFlag) {
            return;
        }
        if (action == 11) {
            if (!game.hud.isActive()) {
                return;
            }
        }
        else if ((action == 5) && (game.hud.action == 18)) {
            return;
        }

        if ((action == 5) && (game.hud.menuId == 8)) {
            return;
        }
        if (game.hud.isActive()) {
            game.hud.onSelect(action);
        }
        else if (game.menuController.hasFocus()) {
            game.menuController.forwardRelease(action);
        }
        else {
            game.level.onKeyRelease(action);
        }
    }

    /**
     * Spawns popup sprite 8 as wide as the view less 16 (224 on a 240-wide view), fills it with
     * text entry 25 and starts the dialog sequence that the tick handler removes and disposes.
     */
    public final void openDialog(int dialogId) {
        dialogStep = 1;
        int panelWidth = viewWidth - 16;
        menuController.popup = menuController.spawnSprite((short) 8, (short) panelWidth, (short) 8, 3, (short) 8, (short) 0, (short) 0,
                (short) -1, (short) -1, true, false);
        menuController.popup.reloadText(25);
    }

    private void loadSettings() {
        // A nonzero result from readInto is taken as a stored record, which is then read as two
        // booleans and two ints from the start of settingsData.
        if (settingsStore.readInto(0, settingsData, 0) != 0) {
            settingsBuffer.setBuffer(settingsData, 0, settingsData.length);
            try {
                savedShowHidden = settingsBuffer.readBoolean();
                savedHideOnFlag = settingsBuffer.readBoolean();
            }
            catch (IOException ioexception) {
                System.out.println("IO Exception " + ioexception);
            }
            savedSlotCount = settingsBuffer.readInt();
            savedMode = settingsBuffer.readInt();
        }
        else {
            // With no stored record, only savedSlotCount is set, to 66; the other saved values
            // keep their defaults.
            savedSlotCount = 66;
        }
    }

    /**
     * Writes soundOn, musicOn, the soft keys' repeat delay and mode in the order loadSettings
     * reads them back, storing only the bytes written as record 0 and ignoring a failed write.
     */
    private void saveSettings() {
        settingsBuffer.setBuffer(settingsData, 0, 32);
        try {
            settingsBuffer.writeBoolean(level.soundOn);
            settingsBuffer.writeBoolean(level.musicOn);
        }
        catch (IOException ioexception) {
            System.out.println("IO Exception " + ioexception);
        }
        settingsBuffer.writeInt(softKeys.getRepeatDelay());
        settingsBuffer.writeInt(softKeys.mode);
        try {
            settingsStore.writeRecord(0, settingsData, 0, settingsBuffer.position);
        }
        catch (IOException _ex) {
        }
    }

    /**
     * The strip is one font line plus 6 pixels, so a 12-pixel font gives 18; with no font set it
     * takes no space.
     */
    public final int getHudHeight() {
        if (hudFont != null) {
            return hudFont.font.lineHeight + 1 + 5;
        }
        else {
            return 0;
        }
    }

    public final void setHudEnabled(boolean enabled) {
        hudEnabled = enabled;
    }

    /**
     * Setting a font enables the overlay labels and gives getHudHeight a nonzero strip; the value
     * argument is not stored.
     */
    public final void setHudOverlay(TextRenderer font, int value) {
        hudFont = font;
    }

    /**
     * A string-table id fills each label and -1 clears it; a label's buffer is created the first
     * time it gets an id, with room for 32 characters and the loaded font data.
     */
    public final void setHudLabels(int left, int right) {
        if (left != -1) {
            if (hudLabels[0] == null) {
                hudLabels[0] = new TextBuffer(32, fontData);
            }
            hudLabels[0].clear();
            hudLabels[0].expandEntry(left);
        }
        else if (hudLabels[0] != null) {
            hudLabels[0].clear();
        }
        if (right != -1) {
            if (hudLabels[1] == null) {
                hudLabels[1] = new TextBuffer(32, fontData);
            }
            hudLabels[1].clear();
            hudLabels[1].expandEntry(right);
        }
        else if (hudLabels[1] != null) {
            hudLabels[1].clear();
        }
    }

    /**
     * Screen height minus the touch bar and the HUD strip at the bottom.
     */
    public final int getPlayHeight() {
        // On a 320-high screen with the 80-pixel touch bar and an 18-pixel HUD strip this gives
        // 222.
        int height = super.getHeight();
        return height - bottomBarHeight - getHudHeight();
    }
}
