/*
 * Hosts the game on GameMidlet's event callbacks, with handleEvent routing paint, tick, lifecycle
 * and key events. After the start event, each tick runs one advanceInit step while paint shows a
 * progress bar. Those steps build the sprite sheet, layers, string table, sound and the managers.
 * Step 16 clears started, and from then on ticks go to runTicks and paint draws the level,
 * sprites, popup, menu and text HUD. Keys pass through pressKey and releaseKey, which keep
 * keysDown and pressedCount in step and route each key to the menu, the focused sprite or the
 * level. Settings are read from a record store during init and written back on terminate.
 */
package com.ralvidor.pykegame;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import com.ralvidor.DataReader;
import com.ralvidor.RecordStore;
import com.ralvidor.maglet.GameMidlet;
import com.ralvidor.slic.SlicBank;
import com.ralvidor.ui.Graphics;
import com.ralvidor.ui.UiImage;

/**
 * Main game class. Runs the stepwise initialization, the tick loop, key
 * dispatch, rendering and the settings save.
 */
public class PykeGame extends GameMidlet {
    /**
     * Capacity of the TextBuffer created in init step 0.
     */
    public static final int MAX_WORKBUFFER_SIZE = 2048;
    public static final int TICK_INTERVAL = 50;
    public static final int MAX_TICK_WAIT = 100;
    /**
     * Assigned to saveVersion when no saved record exists.
     */
    public static final int SAVE_VERSION = 0x42;

    public String saveFileName;
    public RecordStore saveStore;
    public DataReader saveData;
    public byte[] saveBuffer;
    /** The amount of time in millis between ticks. */
    public static int tickDuration = TICK_INTERVAL;
    /** The largest elapsed time taken into account per update. */
    public static int maxTickWait = MAX_TICK_WAIT;
    /** The size in percent of the view port relative to the full canvas. */
    public int viewScale = 100;
    /**
     * The view size and offsets are derived in init step 0. On a 240-pixel-wide canvas with
     * viewScale 90, viewWidth is 216 and viewOffsetX is 12, which centres the view.
     */
    public int viewWidth;
    public int viewHeight;
    public int viewOffsetX;
    public int viewOffsetY;
    public SlicBank spriteSheet;
    /** The milliseconds accumulated towards the next tick. */
    public int tickAccumulator;
    /** True while the held keys are being released. */
    public boolean updating;
    public TextBuffer textBuffer;
    public int levelId;
    public TileSet level;
    public UiImage uiPanel;
    public ObjectCache titleLayer;
    public ObjectCache overlayLayer;
    public ObjectCache textLayer;
    public StringTable stringTable;
    public SoundPlayer soundPlayer;
    public ScreenTransition popupManager;
    public SpriteManager boardView;
    public Level actorManager;
    public ScoreManager inputHandler;
    public GameMenu stage;

    public boolean finished;
    public boolean idle;

    private long lastTickTime;

    private static Random rng = new Random();

    /**
     * Indexed by the key numbers from DirectionUtil; pressedCount tracks how many entries are
     * true.
     */
    public boolean[] keysDown = new boolean[12];
    public short pressedCount;
    public int currentKey;
    /**
     * Ticks left before a key held by showLevel is released; 0 means no hold is running.
     */
    public int holdTicks;

    /** True while the stepwise initialization is running. */
    private boolean started;
    /**
     * The next advanceInit step, also used for the loading bar's progress.
     */
    private byte initStep;
    private int frameCounter;

    public boolean cfgSound = true;
    public boolean cfgVibra = true;
    public DataReader dataStore = new DataReader();
    public char[] textChars;
    public int textLength;

    /**
     * Returns true for the events handled here; events 21, 22 and 23 and unknown ids return false.
     * Once released, every event returns false.
     */
    public boolean handleEvent(int eventId, int param0, int param1, Object param2) {
        if (disposed) {
            return false;
        }
        // Key events carry the typed characters.
        if (eventId == 8 || eventId == 9 || eventId == 10) {
            // textLength stops at the first NUL or at the array end; for {'a','b','\0','x'} it is
            // 2.
            textChars = (char[]) param2;
            textLength = 0;
            while (textLength < textChars.length) {
                if (textChars[textLength] == '\0') {
                    break;
                }
                textLength++;
            }
        } else {
            textChars = null;
            textLength = 0;
        }
        switch (eventId) {
            case 1: // paint
                if (disposed) {
                    return false;
                }
                // One paint in every 101 forces a collection and prints used and total memory.
                if (memoryLogCounter == 100) {
                    Runtime runtime = Runtime.getRuntime();
                    runtime.gc();
                    System.out.println((runtime.totalMemory() - runtime.freeMemory()) + "");
                    System.out.println(runtime.totalMemory() + "");
                    memoryLogCounter = 0;
                } else {
                    memoryLogCounter++;
                }
                Graphics graphics = (Graphics) param2;
                if (started) {
                    paintLoading(graphics);
                } else {
                    // A scaled-down view leaves a border, which is filled first. The game is then
                    // drawn translated to the centred view and clipped to it, and the translation
                    // is undone.
                    if (viewScale < 100) {
                        graphics.setColor(0xFF00FF);
                        graphics.fillRect(0, 0, canvasWidth(), canvasHeight());
                    }
                    graphics.translate(viewOffsetX, viewOffsetY);
                    graphics.setClip(0, 0, viewWidth, viewHeight);
                    paintFrame(graphics);
                    graphics.translate(-viewOffsetX, -viewOffsetY);
                }
                return true;
            case 3: // tick
                // During init every tick runs one step and repaints; afterwards a repaint is
                // requested only when runTicks ran at least one tick.
                if (started) {
                    advanceInit();
                    onRepaintRequest();
                } else if (runTicks()) {
                    onRepaintRequest();
                }
                return true;
            case 4: // start
                // Restarts the stepwise initialization from step 0.
                started = true;
                initStep = 0;
                frameCounter = 0;
                startTimer(17L);
                return true;
            case 5: // pause
                // Pause and resume are skipped during init because onPause and onResume use the
                // menu and sound player, which may not exist yet.
                if (!started) {
                    onPause();
                }
                return true;
            case 6: // resume
                if (!started) {
                    onResume();
                }
                return true;
            case 7: // terminate
                releaseResources();
                return true;
            case 8: // key released
                if (!started) {
                    releaseKey(DirectionUtil.spriteClass(param0));
                }
                return true;
            case 9: // key pressed
                if (!started) {
                    // Ending any running hold first keeps a hold from event 23 from staying down
                    // alongside the real key.
                    flushPending();
                    pressKey(DirectionUtil.spriteClass(param0));
                    // onResume sets pendingResume when audio is deferred, so the first key press
                    // after a resume applies the volume.
                    if (pendingResume) {
                        soundPlayer.applyVolume();
                        pendingResume = false;
                    }
                }
                return true;
            case 21:
                if (started) {
                    return true;
                }
                pressKey(DirectionUtil.defaultIndex());
                break;
            case 22:
                if (started) {
                    return true;
                }
                releaseKey(DirectionUtil.noneIndex());
                break;
            case 23: {
                if (started) {
                    return true;
                }
                // Holds the mapped key for 250 ms, which is 5 ticks at 50 ms. While the menu is
                // active, a hold that is still running is not extended.
                int repeatKey = DirectionUtil.directionOf(param0, param1);
                boolean effect = false;
                if (stage != null && stage.isActive()) {
                    effect = true;
                }
                showLevel(repeatKey, 250, effect);
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Each call runs one step. Numbers without a case (2, 4, 13, 15 and above 16) only advance
     * initStep, which paces the loading bar. Memory figures are logged before each step.
     */
    public void advanceInit() {
        idle = false;
        long free = Runtime.getRuntime().freeMemory();
        long total = Runtime.getRuntime().totalMemory();
        long used = total - free;
        Runtime.getRuntime().gc();
        System.err.println("init:start initStep=" + initStep + " free=" + free + " used=" + used);
        switch (initStep) {
            case 0:
                textBuffer = new TextBuffer(MAX_WORKBUFFER_SIZE);
                try {
                    // A failed load is ignored and leaves spriteSheet null.
                    spriteSheet = new SlicBank("/main.spk");
                } catch (IOException e) {
                }
                tickAccumulator = 0;
                viewWidth = (canvasWidth() * viewScale) / 100;
                viewOffsetX = (canvasWidth() - viewWidth) / 2;
                viewHeight = (canvasHeight() * viewScale) / 100;
                viewOffsetY = (canvasHeight() - viewHeight) / 2;
                levelId = -1;
                saveFileName = "bdmisc.sav";
                saveStore = new RecordStore(saveFileName);
                saveData = new DataReader();
                saveBuffer = new byte[32];
                // Needs saveStore, saveData and saveBuffer, so it must stay after their creation.
                loadSave();
                pressedCount = 0;
                break;
            case 1:
                titleLayer = new ObjectCache(this, 68, 0, 2);
                break;
            case 3:
                textLayer = new ObjectCache(this, 0, 0, 4);
                for (short textLevelId = 0; textLevelId < 0; textLevelId++) {
                    textLayer.acquire(textLevelId);
                }
                break;
            case 5:
                overlayLayer = new ObjectCache(this, 3, 0, 3);
                break;
            case 6:
                try {
                    // Load the string database.
                    GameMidlet.getInstance();
                    InputStream stream = GameMidlet.openResource("/strtab.bin");
                    stringTable = new StringTable();
                    stringTable.load(stream);
                    stream.close();
                    // Text rendering looks strings up through this table.
                    textBuffer.stringTable = stringTable;
                } catch (IOException e) {
                }
                break;
            case 7:
                SpriteManager.createConfigs(this);
                break;
            case 8:
                SpriteManager.loadImages();
                break;
            case 9:
                soundPlayer = new SoundPlayer();
                break;
            case 10:
                popupManager = new ScreenTransition(this);
                break;
            case 11:
                boardView = new SpriteManager(this);
                break;
            case 12:
                inputHandler = new ScoreManager(this);
                actorManager = new Level(this);
                break;
            case 14:
                stage = new GameMenu(this);
                break;
            case 16:
                // Setting lastTickTime here keeps the first runTicks from counting init time.
                // Clearing started hands tick and paint over to the game.
                stage.open(true, false);
                actorManager.spawnRandom();
                lastTickTime = System.currentTimeMillis();
                started = false;
                break;
            default:
                break;
        }
        initStep++;
        System.gc();
    }

    public void paintLoading(Graphics graphics) {
        int screenWidth = canvasWidth();
        int screenHeight = canvasHeight();
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xFFFFFF);

        final int MAX_STATES = 15;
        // Example: step 6 gives 40. On a 240x320 canvas the bar is at x 24, 192 wide, 16 tall and
        // centred at y 152, and its fill is 192 * 40 / 100 = 76 pixels.
        int percent = (100 * initStep) / MAX_STATES;
        if (percent > 100) {
            percent = 100;
        }
        if (percent < 0) {
            percent = 0;
        }

        final int BAR_MARGIN = 10;
        final int BAR_WIDTH = 80;
        final int BAR_HEIGHT = 5;
        int barX = (BAR_MARGIN * screenWidth) / 100;
        int barWidth = (screenWidth * BAR_WIDTH) / 100;
        int barHeight = (screenHeight * BAR_HEIGHT) / 100;
        int barY = ((screenHeight * 50) / 100) - barHeight / 2;
        graphics.drawRect(barX - 1, barY - 1,
                barWidth + 1, barHeight + 1);
        graphics.fillRect(barX, barY,
                (barWidth * percent) / 100, barHeight);
    }

    /**
     * Saves the settings and releases all resources.
     */
    public void releaseResources() {
        // Exceptions from platformRequest are swallowed so teardown continues.
        if (GameMidlet.cachedLocale != null) {
            try {
                platformRequest(GameMidlet.cachedLocale);
            } catch (Exception e) {
            }
        }
        // Settings are saved first, while the level and sound player still exist. Then the objects
        // are disposed in roughly the reverse of their creation and their references nulled.
        // Setting the static disposed flag makes handleEvent ignore all later events.
        if (actorManager != null && soundPlayer != null) {
            saveGame();
        }
        if (stage != null) {
            stage.dispose();
        }
        stage = null;
        if (actorManager != null) {
            actorManager.dispose();
        }
        actorManager = null;
        if (boardView != null) {
            boardView.dispose();
        }
        boardView = null;
        if (popupManager != null) {
            popupManager.onReset();
        }
        popupManager = null;
        if (soundPlayer != null) {
            soundPlayer.shutdown();
        }
        soundPlayer = null;
        SpriteManager.release();
        if (stringTable != null) {
            stringTable.releaseData();
        }
        stringTable = null;
        if (textLayer != null) {
            textLayer.dispose();
        }
        textLayer = null;
        if (overlayLayer != null) {
            overlayLayer.dispose();
        }
        overlayLayer = null;
        if (titleLayer != null) {
            titleLayer.dispose();
        }
        titleLayer = null;
        if (uiPanel != null) {
            uiPanel = null;
        }
        if (level != null) {
            level.release();
            level = null;
        }
        if (spriteSheet != null) {
            spriteSheet.clear();
        }
        spriteSheet = null;
        disposed = true;
    }

    public void onKeyPress(int key) {
        // spareFlag is set while paintFrame shows a display message, so all keys are dropped then.
        if (spareFlag) {
            return;
        }
        // Key 11 only reaches an active menu.
        if (key == 11 && !stage.isActive()) {
            return;
        }
        if (key == 5 && stage.pendingAction == 2) {
            return;
        }
        // Key 5 goes to the menu if it is open and opens it otherwise. When the menu is in mode 0
        // with confirmMode set, it is switched to menu 8 first.
        if (key == 5) {
            if (stage.menuMode == 0 && stage.confirmMode) {
                stage.setMenu(8);
            }
            if (stage.isActive()) {
                stage.handleKey(key);
            } else {
                stage.open(false, true);
            }
            return;
        }
        // Routing priority: the active menu, then the focused sprite, then the level.
        if (stage.isActive()) {
            stage.handleKey(key);
        } else if (boardView.hasFocus()) {
            boardView.forwardPress(key);
        } else {
            actorManager.handleCommand(key);
        }
    }

    /**
     * Mirrors onKeyPress; the menu receives releases through handlePress. Key 5 releases are also
     * dropped when the menu's pendingAction is 18 or its mode is 8.
     */
    public void onKeyRelease(int key) {
        if (spareFlag) {
            return;
        }
        if (key == 11 && !stage.isActive()) {
            return;
        }
        if (key == 5 && stage.pendingAction == 18) {
            return;
        }
        if (key == 5 && stage.menuMode == 8) {
            return;
        }
        if (stage.isActive()) {
            stage.handlePress(key);
        } else if (boardView.hasFocus()) {
            boardView.forwardRelease(key);
        } else {
            actorManager.releaseCommand(key);
        }
    }

    /**
     * Runs as many fixed ticks as the elapsed time allows.
     * @return If drawing was necessary.
     */
    public boolean runTicks() {
        long now = System.currentTimeMillis();
        // Elapsed time is clamped to 0..maxTickWait, so a stall adds at most two 50 ms ticks and a
        // clock that steps backwards adds none. Example: accumulator 30 plus 70 ms gives 100, so
        // two ticks run and 0 remains.
        tickAccumulator += Math.max(0, Math.min(maxTickWait, now - lastTickTime));
        lastTickTime = now;

        boolean dropFrames = tickAccumulator >= tickDuration;

        while (tickAccumulator >= tickDuration) {
            // With holdTicks 5, the counter drops to 1 over four ticks and the fifth tick releases
            // the held key.
            if (holdTicks > 1) {
                holdTicks--;
            } else {
                flushPending();
            }
            tickAccumulator -= tickDuration;
            // While the level is loading and the menu is in mode 0 or 8, only the loading steps
            // and an active popup advance.
            if (actorManager.isLoading() && (stage.menuMode == 0 || stage.menuMode == 8)) {
                actorManager.runLoadingSteps(tickDuration);
                if (popupManager.isActive()) {
                    popupManager.update(tickDuration);
                }
                continue;
            }
            // The menu updates every tick. An active popup blocks sprites and the level, and the
            // level runs only when the menu is hidden and the focused sprite is not waiting for a
            // choice.
            stage.update(tickDuration);
            if (popupManager.isActive()) {
                popupManager.update(tickDuration);
                continue;
            }
            boardView.update(tickDuration);
            if (!boardView.isFocusedWaitingForChoice() && stage.isHidden()) {
                now = System.currentTimeMillis();
                actorManager.update(tickDuration);
            }
        }
        // startDialog enters state 1, and each call moves at most one state. Once the bubble is
        // open it waits for done, then marks the bubble for removal. Once the bubble is closed it
        // releases it, returns to idle and reopens the menu.
        if (dialogState > 0) {
            if (dialogState == DIALOG_ADVANCE_TEXT && boardView.focusedSprite.isOpened()) {
                dialogState = DIALOG_TOGGLE_MENU;
            } else if (dialogState == DIALOG_TOGGLE_MENU && boardView.focusedSprite.isDone()) {
                boardView.markForRemoval(boardView.focusedSprite);
                dialogState = DIALOG_EVENT_NOTIFY;
            } else if (dialogState == DIALOG_EVENT_NOTIFY && boardView.focusedSprite.isClosed()) {
                boardView.focusedSprite.release();
                dialogState = DIALOG_IDLE;
                stage.open(true, false);
            }
        }
        return dropFrames;
    }
    static int memoryLogCounter = 0;
    /**
     * Static, so the released state applies to the class, not just this instance.
     */
    private static boolean disposed = false;
    private static final int DIALOG_IDLE = 0;
    private static final int DIALOG_ADVANCE_TEXT = 1;
    private static final int DIALOG_TOGGLE_MENU = 2;
    private static final int DIALOG_EVENT_NOTIFY = 3;
    private int dialogState = DIALOG_IDLE;

    /**
     * Draw the game into the canvas buffer.
     */
    public void paintFrame(Graphics graphics) {
        GameMidlet midlet = GameMidlet.getInstance();
        // While the midlet shows a display message, the game pauses once via spareFlag and nothing
        // else is drawn, not even the text HUD. The matching resume runs on the first frame after
        // the message is gone.
        if (midlet.showDisplayMessage(graphics)) {
            if (!spareFlag) {
                spareFlag = true;
                onPause();
            }
            return;
        }
        if (spareFlag) {
            spareFlag = false;
            onResume();
        }
        if (actorManager.isLoading() && (stage.menuMode == 0 || stage.menuMode == 8)) {
            popupManager.render(graphics);
        } else {
            // The level and sprites are drawn only while no popup is running. The level also needs
            // the menu closed or in mode 0 or 8, and the sprites need the menu closed. The popup
            // and the menu are then drawn on top.
            if (popupManager.isIdle()) {
                if (!stage.isActive() || stage.menuMode == 0 || stage.menuMode == 8) {
                    actorManager.draw(graphics);
                }
                if (!stage.isActive()) {
                    boardView.paintSprites(graphics);
                }
            }
            popupManager.render(graphics);
            stage.paint(graphics);
        }
        paintHud(graphics);
    }

    private boolean pendingResume = false;

    /**
     * Called when the application is paused.
     */
    public void onPause() {
        System.out.println("PykeGame.pause");
        // Switches a confirming menu to menu 8, reopens the menu and stops any playing sound.
        if (stage.confirmMode) {
            stage.setMenu(8);
        }
        if (stage != null) {
            stage.reopen();
        }
        soundPlayer.stopIfPlaying();
    }

    /**
     * Called when the application is resumed.
     */
    public void onResume() {
        System.out.println("PykeGame.resume");
        // Sound may have to wait for the next key press.
        if (!(GameMidlet.deferAudio)) {
            soundPlayer.applyVolume();
        } else {
            pendingResume = true;
        }
        // Restarting the tick clock keeps the paused time out of the next runTicks.
        lastTickTime = System.currentTimeMillis();
    }

    public DataReader loadResource(short id, String format) {
        // For id 12 and format "bin" the path is "/12.bin". The same dataStore is returned on
        // every call, so the next load overwrites it.
        String dataURL = "/" + id + "." + format;
        dataStore.load(GameMidlet.openResource(dataURL));
        return dataStore;
    }

    public UiImage loadLevel(short levelId) {
        // Requesting the current id returns without reloading. Otherwise the old TileSet is
        // released before the new one is built, and levelData then refers to the new tileset's
        // pixels.
        if (this.levelId == levelId) {
            return uiPanel;
        } else {
            if (level != null) {
                uiPanel = null;
                level.release();
                level = null;
            }
        }
        this.levelId = levelId;
        level = new TileSet(this, levelId);
        levelData = level.pixels;
        return uiPanel;
    }

    public TileSet getLevel() {
        return level;
    }
    public byte[] levelData;

    public int getLevelValue(short point) {
        // -1 yields 1 without touching levelData; any other point indexes levelData directly.
        if (point == -1) {
            return 1;
        } else {
            return levelData[point];
        }
    }

    public void resetKeys() {
        // Releases every held key straight to the menu, the sprites and the level, bypassing the
        // filters in onKeyRelease. updating is true only for the duration of the loop.
        updating = true;
        for (int key = 0; key < keysDown.length; key++) {
            if (keysDown[key]) {
                stage.handlePress(key);
                boardView.forwardRelease(key);
                actorManager.releaseCommand(key);
                keysDown[key] = false;
            }
        }
        pressedCount = 0;
        updating = false;
    }

    public void stopGame() {
        boardView.reset();
        actorManager.reset();
        popupManager.onFinish();
        idle = false;
    }

    public void startLevel() {
        // The same reader is handed to the sprites and then to the level, then reset. Setting
        // finished makes isRunning return false.
        ByteReader spawnSel = newSprite(0);
        boardView.onEvent(spawnSel);
        actorManager.load(spawnSel);
        spawnSel.reset();
        finished = true;
        idle = false;
    }

    public void suspendGame() {
        actorManager.saveState();
        idle = true;
    }

    public void restartAll() {
        boardView.restart();
        actorManager.restoreState();
    }

    public boolean isBusy() {
        return false;
    }

    public ByteReader newSprite(int id) {
        return new ByteReader(id);
    }

    public boolean isRunning() {
        return !finished;
    }

    public static int randomRange(int min, int max) {
        // The range is inclusive. For min 3 and max 7, factor is 5, so num % 5 gives 0..4 and the
        // result is 3..7.
        int factor = max - min + 1;
        if (factor == 1) {
            return min;
        }
        int num = nextRandom();
        num = (num % factor) + min;
        return num;
    }

    public static int nextRandom() {
        int number = rng.nextInt();
        if (number < 0) {
            number = -number;
        }
        return number;
    }

    public void resetTickClock() {
        lastTickTime = System.currentTimeMillis();
    }

    private int defaultCount = 4;

    public void notifyFlush() {
        postEvent(7, 0, 0, null, 15);
    }

    /**
     * Presses a key and keeps it held for the given duration.
     */
    private void showLevel(int levelIndex, int duration, boolean skipAnimation) {
        // Switching to another key releases the previous hold first. pressKey ignores a key
        // already down, and the duration becomes whole ticks, so 250 / 50 gives 5.
        if (levelIndex != currentKey) {
            flushPending();
        }
        pressKey(levelIndex);
        currentKey = levelIndex;
        if (skipAnimation && holdTicks > 0) {
            return;
        }
        holdTicks = duration / tickDuration;
    }

    private void flushPending() {
        if (holdTicks > 0) {
            releaseKey(currentKey);
            holdTicks = 0;
        }
    }

    public void pressKey(int key) {
        // Duplicate presses return early, so pressedCount counts each key once.
        if (keysDown[key]) {
            return;
        }
        if (!keysDown[key]) {
            pressedCount++;
        }
        keysDown[key] = true;
        onKeyPress(key);
    }

    public void releaseKey(int key) {
        // Only a key that is down is released, which keeps pressedCount from going below the
        // number of held keys.
        if (keysDown[key]) {
            if (keysDown[key]) {
                pressedCount--;
            }
            keysDown[key] = false;
            onKeyRelease(key);
        }
    }

    public void startDialog(int messageId) {
        dialogState = DIALOG_ADVANCE_TEXT;
        final int BUBBLE_MARGIN = 8;
        int right = 16;
        // The bubble is anchored 16 pixels from the view's right edge and 8 pixels from the top.
        // Setting dialogState to 1 lets runTicks carry the dialog through its states.
        int bubbleX = viewWidth - right;
        boardView.focusedSprite = boardView.spawnSprite((short) 8, (short) bubbleX, (short) BUBBLE_MARGIN, 3, (short) BUBBLE_MARGIN, (short) 0, (short) 0, (short) -1, (short) -1, true, false);
        boardView.focusedSprite.setText(messageId);
    }

    public static int saveVersion;
    public static int savedCounter = 0;

    private void loadSave() {
        // A nonzero read means a record exists. It is read as two booleans and then two ints, the
        // same layout saveGame writes.
        if (saveStore.read(0, saveBuffer, 0) != 0) {
            saveData.setBuffer(saveBuffer, 0, saveBuffer.length);
            try {
                cfgSound = saveData.readBoolean();
                cfgVibra = saveData.readBoolean();
            } catch (IOException e) {
                System.out.println("IO Exception " + e);
            }
            saveVersion = saveData.readInt();
            savedCounter = saveData.readInt();
        } else {
            saveVersion = SAVE_VERSION;
        }
    }

    private void saveGame() {
        // Writes from the start of the 32-byte buffer and stores only saveData.position bytes.
        saveData.setBuffer(saveBuffer, 0, saveBuffer.length);
        try {
            saveData.writeBoolean(actorManager.trapsEnabled);
            saveData.writeBoolean(actorManager.strictTraps);
        } catch (IOException e) {
            System.out.println("IO Exception " + e);
        }
        saveData.writeInt(soundPlayer.getVolume());
        saveData.writeInt(soundPlayer.priority);
        try {
            saveStore.write(0, saveBuffer, 0, saveData.position);
        } catch (IOException e) {
        }
    }

    public boolean hudVisible;
    public TextRenderer hud;
    public int hudSlot;
    public TextBuffer[] hudBuffers = new TextBuffer[2];

    public int getHudHeight() {
        if (hud != null) {
            // With a 12-pixel font the strip is 12 + 1 + 5 = 18 pixels tall; it is 0 when no
            // renderer is set.
            return hud.font.height + 1 + 5;
        }
        return 0;
    }

    public void setHudVisible(boolean visible) {
        hudVisible = visible;
    }

    public void setHud(TextRenderer hud, int buttonMode) {
        this.hud = hud;
        this.hudSlot = buttonMode;
    }

    public void setHudButtons(int left, int right) {
        // -1 clears that side. The buffers are created on first use with room for 32 and the
        // string table.
        if (left != -1) {
            if (hudBuffers[0] == null) {
                hudBuffers[0] = new TextBuffer(32, stringTable);
            }
            hudBuffers[0].clear();
            hudBuffers[0].renderLine(left);
        } else if (hudBuffers[0] != null) {
            hudBuffers[0].clear();
        }
        if (right != -1) {
            if (hudBuffers[1] == null) {
                hudBuffers[1] = new TextBuffer(32, stringTable);
            }
            hudBuffers[1].clear();
            hudBuffers[1].renderLine(right);
        } else if (hudBuffers[1] != null) {
            hudBuffers[1].clear();
        }
    }

    public void paintHud(Graphics graphics) {
        if (!hudVisible) {
            return;
        }
        TextBuffer buffer;
        final int W_MARGIN = 5;
        final int H_MARGIN = 1;
        int width = viewWidth;
        int height = viewHeight;
        int x = width;
        int y = getHudHeight();
        int l = 0;
        int t = height - y;
        // The strip's top is viewHeight minus the HUD height. The left label sits 5 pixels in, and
        // the right label is right-aligned 5 pixels from the view's edge, both 1 pixel below the
        // top. Both are hidden while a popup is active.
        if (hud != null && !(popupManager.isActive())) {
            buffer = hudBuffers[0];
            if (buffer != null && buffer.getLength() > 0) {
                hud.drawText(graphics, buffer, l + W_MARGIN, t + H_MARGIN);
            }
            buffer = hudBuffers[1];
            if (buffer != null && buffer.getLength() > 0) {
                hud.drawText(graphics, buffer, l + x - hud.measureText(buffer) - W_MARGIN, t + H_MARGIN);
            }
        }
    }

    public int getAvailableHeight() {
        // Uses the full canvas height rather than viewHeight; HudPanel aligns its icons to this
        // value.
        return super.canvasHeight() - getHudHeight();
    }
}
