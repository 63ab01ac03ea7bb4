/*
 * Runs the game on top of Maglet: handleEvent dispatches platform events by type (1 paint, 3 tick,
 * 4 start, 5 pause, 6 resume, 7 save and quit, 8 key release, 9 key press). Start sets the loading
 * flag, and each tick then runs one stage of advanceLoadStep, which builds the subsystems in a
 * fixed order while paint shows a progress bar. After loading, ticks drive the fixed-step loop in
 * updateTimers, and paint draws the scaled, centred game area and then the bottom bar. Key codes
 * are mapped to 13 virtual buttons and routed to the menu, the sprite navigator or the level, in
 * that priority. Save and settings records share one 2048-byte buffer, and static helpers provide
 * bit, random and 8.8 fixed-point maths.
 */
package com.ralvidor.pykegame;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import app.store.RecordCache;
import com.ralvidor.maglet.Maglet;
import game.sprite.ResourceCache;
import io.buffer.BinaryStream;
import io.buffer.RecordSlot;
import io.buffer.SoundSettingsScreen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import ui.scene.ImageLoader;

public class PykeGame extends Maglet {

    /**
     * Milliseconds per fixed update step, and also the tick period given to startTick. With
     * MAX_BACKLOG 183 and LARGE_STEP 150, one tick runs at most one step: 183 takes a 150 step and
     * leaves 33; 140 takes an 83 step and leaves 57, both under 83.
     */
    public static int FRAME_TIME = 83;
    public static int MAX_BACKLOG = 183;
    public static int LARGE_STEP = 75 << 1;

    public boolean showNetSetting = false;

    /**
     * Percentage of the canvas the game area uses; below 100 the area is centred and the canvas
     * behind it is filled magenta.
     */
    public int scalePercent;

    public int gameWidth;
    public int gameHeight;

    public int offsetX;
    public int offsetY;

    public ResourceCache mainFile;
    public int accumulatedTime;
    /**
     * True only while releaseKeys is sending release events.
     */
    public boolean busy;

    public TextBuffer resourceBuffer;
    public boolean needsRedraw;
    public SpriteSheet[] spriteLoaders;
    public Image[] spriteImages;
    public Image[] workImages = new Image[2];
    public ResourcePool loadingPanel;
    public ResourcePool menuPanel;
    public ResourcePool hudPanel;
    public TextScript stringTable;
    public SoundController soundManager;
    public ScreenFade menuSystem;
    public SpriteManager navigator;
    public GameLevel levelView;
    public StageManager animator;
    public GameMenu mainMenu;
    /**
     * Set by readSave: true once a saved state was read into the level, false if reading the
     * record failed.
     */
    public boolean levelLoaded;

    // Delta-time tracking
    private long lastTickTime;

    // Random number generator
    private static Random random = new Random();
    /**
     * Indexed by the KeyMapper result; true between a press and its release, so repeated presses
     * of a held button are dropped.
     */
    public boolean[] keysDown;           // key held state per virtual button
    private boolean loading;
    private int loadStep;
    public static int savedProgress;
    /**
     * Shared by loadData, loadProgress and saveProgress; loadData returns this same object, so a
     * caller must finish reading before the next loadData call.
     */
    public BinaryStream scratchStream;
    public byte[] cachedBytes;
    /**
     * Scratch buffer for writeSave, readSave and writeSettings; each record must fit in its 2048
     * bytes.
     */
    public byte[] ioBuffer;
    /**
     * Used both to write and to read the save record, always over ioBuffer.
     */
    public BinaryStream saveReader;

    // Save/Settings slots
    public RecordSlot saveStore;
    public BinaryStream settingsWriter;
    public RecordSlot settingsStore;
    /**
     * RecordCache key, the hash of a fixed string, under which the sound volume is kept.
     */
    private long settingsKey;
    /**
     * Size in bytes of the volume record: one int.
     */
    private int saveSize;
    /**
     * When true, getGameHeight subtracts the bar height from the canvas height.
     */
    public boolean hudVisible;
    public TextRenderer dialog;
    public int barColor;
    public TextBuffer[] hudImages;
    public static boolean showMenuItem;
    public static boolean showExitItem;
    public boolean timersDisabled;
    public StepMode stepMode = new StepMode();
    public static String urlProperty;
    private Image helpImage;
    private static boolean quit;
    public int pendingSlot;
    public boolean helpActive;
    public int hintTimer;

    public PykeGame() {
        scalePercent = 100;
        spriteLoaders = new SpriteSheet[2];
        spriteImages = new Image[2];
        keysDown = new boolean[13];
        settingsKey = (new String("Curse_Misc")).hashCode();
        saveSize = 4;
        hudImages = new TextBuffer[2];
        helpActive = false;
        scratchStream = new BinaryStream();
        ioBuffer = new byte[2048];
        saveReader = new BinaryStream();
        settingsWriter = new BinaryStream();
        saveStore = new RecordSlot("eagleeyesave");
        settingsStore = new RecordSlot("eepersist");
    }

    /**
     * Returns true when the event type is handled and false for unknown types or once quit is set.
     */
    public final boolean handleEvent(int eventType, int code, int value, Object obj) {
        if (quit) {
            return false;
        }
        switch (eventType) {
            // paint
            case 1:
                if (quit) {
                    return false;
                }
                if (loading) {
                    paintLoading((Graphics) obj);
                } else {
                    Graphics g = (Graphics) obj;
                    // Fills the canvas behind the centred game area so the border around a
                    // scaled-down area has a set colour.
                    if (scalePercent < 100) {
                        g.setColor(0xff00ff);
                        g.fillRect(0, 0, getCanvasWidth(), getGameHeight());
                    }
                    // Shifts drawing to the centred offset and clips to the game size, so drawGame
                    // works in 0..gameWidth coordinates; translating back leaves drawBar in screen
                    // coordinates.
                    g.translate(offsetX, offsetY);
                    g.clipRect(0, 0, gameWidth, gameHeight);
                    drawGame(g);
                    g.translate(-offsetX, -offsetY);
                }
                // The bar is drawn only after setBarVisible, setAdSlot, setPanel or the last
                // loading step has set needsRedraw.
                if (needsRedraw) {
                    needsRedraw = false;
                    drawBar((Graphics) obj);
                }
                return true;

            // tick
            case 3:
                // While loading, each tick runs one load stage. On the help screen the hint timer
                // counts down by real elapsed time: with 40 ms left and 83 elapsed it becomes 0,
                // the next tick calls showMenu and sets -1 so that happens once.
                if (loading) {
                    advanceLoadStep();
                    ((Maglet) this).requestRepaint();
                } else if (helpActive) {
                    long now = System.currentTimeMillis();
                    int elapsed = (int)(now - lastTickTime);
                    lastTickTime = now;
                    if (hintTimer == 0) {
                        showMenu();
                        hintTimer = -1;
                    } else if (hintTimer > 0) {
                        if (hintTimer < elapsed) {
                            hintTimer = 0;
                        } else {
                            hintTimer -= elapsed;
                        }
                    }
                } else if (updateTimers()) {
                    ((Maglet) this).requestRepaint();
                }
                return true;

            // start
            case 4:
                // Reads the purchase setup properties before loading, and hands the start event to
                // the transition screen that step 14 later waits on.
                readBuySetup();
                loading = true;
                loadStep = 0;
                ((Maglet) this).startTick((long) FRAME_TIME);
                transitionScreen = new SoundSettingsScreen(this);
                transitionScreen.handleEvent(eventType, code, obj);
                return true;

            // pause
            case 5:
                // Pause and resume are ignored while loading because mainMenu and soundManager may
                // not exist yet.
                if (loading) {
                    return true;
                }
                pause();
                return true;

            // resume
            case 6:
                if (loading) {
                    return true;
                }
                resume();
                return true;

            // save and quit
            case 7:
                saveAndExit();
                return true;

            // key release
            case 8:
                if (loading) {
                    return true;
                }
                // A release fires onKeyReleased only when the button was recorded as down, so a
                // release without a matching press is dropped.
                int releaseKey = KeyMapper.mapKey(code);
                if (keysDown[releaseKey]) {
                    keysDown[releaseKey] = false;
                    onKeyReleased(releaseKey);
                }
                return true;

            // key press
            case 9:
                // While the transition screen runs, key presses go only to it.
                if (inTransition) {
                    transitionScreen.handleEvent(eventType, code, obj);
                    return true;
                }
                if (loading) {
                    return true;
                }
                // On the help screen, button 12 opens the configured URL when the exit item is
                // enabled, and button 5 skips; both zero the hint timer so the next tick calls
                // showMenu. The key then still goes through normal press handling below.
                if (helpActive && hintTimer > 0) {
                    int helpKey;
                    if ((helpKey = KeyMapper.mapKey(code)) == 12 && showExitItem) { // opens the configured URL
                        openUrl();
                        hintTimer = 0;
                    }
                    if (helpKey == 5) {
                        hintTimer = 0;
                    }
                }
                int numpadKey = KeyMapper.mapKey(code);
                if (!keysDown[numpadKey]) {
                    keysDown[numpadKey] = true;
                    onKeyPressed(numpadKey);
                }
                return true;

        }
        return false;
    }

    /**
     * Runs one loading stage per call, chosen by loadStep, then advances loadStep. Step 3 has no
     * case and only advances. Step 14 returns without advancing while the transition screen still
     * runs, so loading waits there. Step 16 clears loading, so no later step runs.
     */
    public final void advanceLoadStep() {
        switch (loadStep) {
            default:
                break;

            case 0:
                resourceBuffer = new TextBuffer(2048);
                try {
                    // On IOException mainFile stays null.
                    mainFile = new ResourceCache("/main.spk");
                } catch (IOException e) {
                }
                accumulatedTime = 0;
                // Example: a 240-wide canvas at 90 percent gives gameWidth 216 and offsetX 12; at
                // 100 percent both offsets are 0.
                gameWidth = (getCanvasWidth() * scalePercent) / 100;
                gameHeight = (getGameHeight() * scalePercent) / 100;
                offsetX = (getCanvasWidth() - gameWidth) / 2;
                offsetY = (getGameHeight() - gameHeight) / 2;
                // RecordCache must be open before loadProgress reads savedProgress, which the
                // SoundController built at step 8 takes as its starting volume.
                RecordCache.open();
                loadProgress();
                break;

            case 1:
                loadingPanel = new ResourcePool(this, 64, 2);
                break;

            case 2:
                menuPanel = new ResourcePool(this, 48, 1);
                break;

            case 4:
                hudPanel = new ResourcePool(this, 16, 3);
                break;

            case 5:
                InputStream stringStream = Maglet.getResourceStream("/strtab.bin");
                stringTable = new TextScript(this);
                // The string table becomes the resource buffer's decoder before its data is loaded
                // from the stream.
                resourceBuffer.decoder = stringTable;
                stringTable.load(stringStream);
                break;

            case 6:
                SpriteManager.loadScreens(this);
                break;

            case 7:
                SpriteManager.loadImages();
                break;

            case 8:
                soundManager = new SoundController();
                break;

            case 9:
                menuSystem = new ScreenFade(this);
                break;

            case 10:
                navigator = new SpriteManager(this);
                break;

            case 11:
                levelView = new GameLevel(this);
                // The indicators read from mainFile, which was opened at step 0.
                focusMarker = new Indicator(mainFile, 3);
                duelPrompt = new Indicator(mainFile, 29);
                break;

            case 12:
                animator = new StageManager(this);
                break;

            case 13:
                mainMenu = new GameMenu(this);
                break;

            case 14:
                // The transition screen's tick handler returns true while it is still running;
                // once it returns false the screen is dropped and loading goes on.
                if (!transitionScreen.handleEvent(3, -1, null)) {
                    inTransition = false;
                    transitionScreen = null;
                } else {
                    inTransition = true;
                    return;
                }
                break;

            case 15:
                // Needs levelView from step 11, since the records load into its pause menu.
                // lastTickTime is reset so the first updateTimers call does not count loading time
                // as backlog.
                readSettings();
                levelView.loadLevel((short) 0, false);
                // The title menu opens over level 0.
                mainMenu.show(true, false, false);
                lastTickTime = System.currentTimeMillis();
                break;

            case 16:
                loading = false;
                needsRedraw = true;
                soundManager.playSound(0);
                break;
        }
        loadStep++;
    }

    public final void paintLoading(Graphics g) {
        int w = getCanvasWidth();
        int h = getGameHeight();
        // While the transition runs it paints instead, and drawScreen is cleared, which stops the
        // progress bar from being drawn.
        if (inTransition) {
            transitionScreen.handleEvent(1, -1, g);
            drawScreen = false;
            return;
        }
        if (!drawScreen) {
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0xffffff);

        // Progress is measured against step 14 and clamped to 0..100; at loadStep 7 the fill is 50
        // percent of the bar.
        int pct = (loadStep * 100) / 14;
        if (pct > 100) {
            pct = 100;
        }
        if (pct < 0) {
            pct = 0;
        }

        // The bar spans 80 percent of the width with a 10 percent margin each side, 5 percent of
        // the height, centred vertically; on a 240-wide canvas the margin is 24 and the bar 192.
        int barMargin = (w * 10) / 100;
        int barW = (w * 80) / 100;
        int barH = (h * 5) / 100;
        int barY = (h * 50) / 100 - barH / 2;

        // The outline sits one pixel outside the filled area.
        g.drawRect(barMargin - 1, barY - 1, barW + 1 - 1, barH + 1 - 1);
        g.fillRect(barMargin, barY, (barW * pct) / 100, barH);
    }

    /**
     * True while the transition screen created at start is still running during step 14.
     */
    private boolean inTransition = false;

    private boolean drawScreen=true;


    private SoundSettingsScreen transitionScreen;
    /**
     * The volume is saved only if loading reached step 8, since saveProgress reads soundManager;
     * after quit, handleEvent returns false for every event.
     */
    public final void saveAndExit() {
        if (soundManager != null) {
            saveProgress();
        }
        quit = true;
    }

    /**
     * Routes a press by priority: button 5 opens the pause menu, then an open menu, then an active
     * navigator sprite, and otherwise the level. While the menu's pendingAction is 2, button 5 is
     * ignored on press and handled on release.
     */
    public final void onKeyPressed(int key) {
        if (key == 5 && mainMenu.pendingAction == 2) {
            return;
        }
        // With the menu open, button 12 reaches handleKeyPress twice: once as 12 here and once
        // mapped to 0 below.
        if (key == 12 && mainMenu.isShowing()) {
            mainMenu.handleKeyPress(key);
        }

        if(key == 5) {
            if (!mainMenu.isShowing()) {
                if (levelView != null && levelView.focusActor != null) {
                    // Before opening the pause menu, the level resets its flags for the focused
                    // actor's surface type.
                    levelView.resetFlags(levelView.focusActor.surfaceType);
                }
                mainMenu.show(false, true, true);
            }
        }
        else if (mainMenu.isShowing()) {
            if (key == 12) {
                key = 0;
            }

            mainMenu.handleKeyPress(key);
        }
        else if(navigator.hasActive()) {
            if (key == 12) {
                key = 0;
            }
            navigator.keyPressed(key);
        }
        else {
            levelView.handlePress(key);
        }
    }

    /**
     * Mirrors onKeyPressed: the menu receives raw releases, the navigator gets button 12 as 0, and
     * the level gets the rest.
     */
    public final void onKeyReleased(int key) {
        if (key == 5 && mainMenu.pendingAction == 2) {
            mainMenu.handleSoftKey(key);
        }
        else if(mainMenu.isShowing()) {
            mainMenu.handleSoftKey(key);
        }
       else if(navigator.hasActive()){
            if(key == 12) {
                key = 0;
            }
            navigator.keyReleased(key);
        }else {
            levelView.handleRelease(key);
        }
    }

    /**
     * Adds real elapsed time to the backlog, capped at MAX_BACKLOG, and runs fixed steps; returns
     * true when at least one step ran so the caller repaints only then.
     */
    public final boolean updateTimers() {
        long now = System.currentTimeMillis();
        accumulatedTime += now - lastTickTime;
        lastTickTime = now;

        if (accumulatedTime > MAX_BACKLOG) {
            accumulatedTime = MAX_BACKLOG;
        }

        boolean shouldPaint = accumulatedTime >= FRAME_TIME;

        while (accumulatedTime >= FRAME_TIME) {
            int step = (accumulatedTime >= LARGE_STEP) ? LARGE_STEP : FRAME_TIME;
            accumulatedTime -= step;

            // The menu updates every step; while the screen fade is active it alone advances, and
            // the navigator, stage manager and level wait.
            mainMenu.update(step);
            if (menuSystem.isActive()) {
                menuSystem.update(step);
            } else {
                navigator.update(step);
                animator.advance(step);
                // The level also pauses while the menu blocks input. It runs while a dialog waits
                // for a choice, because the level's retry popup is answered in the level's update.
                if (mainMenu.isInteractive()) {
                    levelView.update(step);
                }
            }
        }

        return shouldPaint;
    }

    /**
     * The help screen centres its image over black and draws nothing else. Otherwise the level,
     * fade and sprites are drawn only while the screen fade is idle, sprites are hidden under the
     * menu, and the fade and menu are drawn last on top.
     */
    public final void drawGame(Graphics g) {
        if (helpActive) {
            g.setColor(0x000000);
            g.fillRect(0, 0, gameWidth, gameHeight);
            g.drawImage(helpImage, gameWidth / 2 - helpImage.getWidth() / 2,
                    gameHeight / 2 - helpImage.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
            return;
        }
        if (menuSystem.isIdle()) {
            levelView.render(g);
            animator.drawFade(g);
            if (!mainMenu.isShowing()) {
                navigator.paintSprites(g);
            }
        }
        menuSystem.render(g);
        mainMenu.paint(g);
    }

    /**
     * Shows the pause menu, or shows the open one again, and pauses sound.
     */
    public final void pause() {
        if (mainMenu != null) {
            if (mainMenu.isShowing()) {
                mainMenu.reshow();
            } else {
                mainMenu.show(false, true, true);
            }
        }
        soundManager.pauseSound();
    }

    public final void resume() {
        soundManager.resumeSound();
        // Resetting the tick time keeps the paused time out of the backlog.
        lastTickTime = System.currentTimeMillis();
    }

    /**
     * Builds the path "/" + id + "." + ext, so id 3 with "map" reads "/3.map".
     */
    public final BinaryStream loadData(short resId, String ext) {
        String path = new StringBuffer().append("/").append(resId).append(".").append(ext).toString();
        scratchStream.setInputStream(Maglet.getResourceStream(path));
        return scratchStream;
    }

    /**
     * When two slots differ in parameter count or size, both sprite sheets are released and their
     * images and the cached pixel bytes dropped, so they load again.
     */
    public final void checkSlotChange(int slotA, int slotB) {
        boolean needReload = GameData.paramCounts[slotA] != GameData.paramCounts[slotB]
                || GameData.paramSizes[slotA] != GameData.paramSizes[slotB];
        if (needReload) {
            cachedBytes = null;
            for (int i = 0; i < 2; i++) {
                if (spriteLoaders[i] != null) {
                    spriteLoaders[i].release();
                    spriteLoaders[i] = null;
                }
                spriteImages[i] = null;
            }
        }
    }

    /**
     * Id -1 means no sheet, and a slot that already holds a sheet keeps it; pendingSlot is set
     * before the sheet is built.
     */
    public final void loadSlot(short resId, int slot) {
        if (resId != -1 && spriteLoaders[slot] == null) {
            pendingSlot = slot;
            spriteLoaders[slot] = new SpriteSheet(this, resId);
        }
    }

    /**
     * Uses the slot's parameter count as the sheet id, always loads into slot 0, and keeps that
     * sheet's pixels in cachedBytes.
     */
    public final void loadSlotFor(int slot) {
        loadSlot((short) GameData.paramCounts[slot], 0);
        if (spriteLoaders[0] != null) {
            cachedBytes = spriteLoaders[0].pixels;
        }
    }

    public final Image getImage(int slot) {
        return spriteImages[slot];
    }

    /** Loads sheet resId into the slot unless one is there, and returns the slot's image. */
    public final Image getTileImage(short resId, int slot) {
        loadSlot(resId, slot);
        return getImage(slot);
    }

    public final SpriteSheet getSlot(int slot) {
        return spriteLoaders[slot];
    }

    /**
     * Sends a release for every held button to the menu, navigator and level alike, whatever would
     * normally receive it, then clears it.
     */
    public final void releaseKeys() {
        busy = true;
        for (int i = 0; i < 13; i++) {
            if (keysDown[i]) {
                mainMenu.handleSoftKey(i);
                navigator.keyReleased(i);
                levelView.handleRelease(i);
                keysDown[i] = false;
            }
        }
        busy = false;
    }

    /**
     * A level id of zero or below starts level 1.
     */
    public final void restartLevel(short nextLevel) {
       animator.reset();
        navigator.reset();
        levelView.resume();
        if (nextLevel > 0) {
            menuSystem.scheduleTransition(nextLevel, true, false);
        } else {
            menuSystem.scheduleTransition((short) 1, true, false);
        }
    }

    public final void clearAll() {
        animator.reset();
        navigator.reset();
        levelView.resume();
        // Moves to level 0 with both transition flags off.
        menuSystem.scheduleTransition((short)0, false, false);
    }

    public final void clearSave() {
        saveStore.clearRecord(0);
    }

    /**
     * Writes level state and then stage state into ioBuffer and stores the bytes written; readSave
     * reads them back in the same order. A failed write is ignored and the settings are written
     * too.
     */
    public final void writeSave() {
        BinaryStream saveWriter = this.saveReader;
        saveWriter.setBuffer(this.ioBuffer, 0, this.ioBuffer.length);
        levelView.saveState(saveWriter);
        animator.save(saveWriter);
        try {
            saveStore.writeRecord(0, this.ioBuffer, 0, saveWriter.position);
        } catch (Exception e) {
        }
        writeSettings();
    }

    /**
     * If the record cannot be read, levelLoaded is cleared and no state changes; otherwise stages
     * and sprites are cleared before the saved state is read.
     */
    public final void readSave() {
        BinaryStream saveWriter = this.saveReader;
        try {
            saveStore.readInto(0, this.ioBuffer, 0);
        } catch (Exception e) {
            levelLoaded = false;
            return;
        }

        saveWriter.setBuffer(this.ioBuffer, 0, this.ioBuffer.length);
        animator.reset();
        navigator.clearSprites();
        levelView.loadState(saveWriter);
        animator.load(saveWriter);
        levelLoaded = true;
    }

    public final boolean hasSave() {
        if (saveStore.readRecord(0) != null) {
            return true;
        }
        return false;
    }

    public final void writeSettings() {
        BinaryStream settingsWriter = this.settingsWriter;
        settingsWriter.setBuffer(this.ioBuffer, 0, this.ioBuffer.length);
        // The settings record keeps the best times, which unlock the level list.
        levelView.pauseMenu.saveRecords(settingsWriter);
        try {
            settingsStore.writeRecord(0, this.ioBuffer, 0, settingsWriter.position);
        } catch (Exception e) {
        }
    }

    /**
     * A missing or empty record leaves the loaded records as they are.
     */
    public final void readSettings() {
        byte[] data = settingsStore.readRecord(0);
        if (data != null && data.length > 0) {
            settingsWriter.setBuffer(data, 0, data.length);
            levelView.pauseMenu.loadRecords(settingsWriter);
        }
    }

    public final boolean isStageDone() {
        return animator.hasEvent();
    }

    public final boolean checkStage(short stageId) {
        return animator.loadEvent(stageId);
    }

    /**
     * Bit index selects byte index>>3 and bit index&7, lowest bit first: index 10 tests mask 4 in
     * byte 1.
     */
    public static final boolean isBitSet(byte[] bits, int index) {
        return (bits[index >> 3] & (1 << (index & 7))) != 0;
    }

    public static final void setBit(byte[] bits, int index, boolean value) {
        if (value) {
            bits[index >> 3] |= (byte) (1 << (index & 7));
        } else {
            bits[index >> 3] &= (byte) ~(1 << (index & 7));
        }
    }

    /**
     * Inclusive range: min 3 and max 5 give range 3, so nextRandom() % 3 yields 0..2 and the
     * result 3..5.
     */
    public static final int randomRange(int min, int max) {
        int range = max - min + 1;
        if (range == 1) {
            return min;
        }
        return (nextRandom() % range) + min;
    }

    public static final int nextRandom() {
        // Negative values are negated so the remainder in randomRange is not negative.
        int val = random.nextInt();
        if (val < 0) {
            return -val;
        }
        return val;
    }

    public final void resetTimer() {
        lastTickTime = System.currentTimeMillis();
    }

    public final void showMenu() {
        Maglet.postEvent(7, 0, 0, null, 15);
    }

    /**
     * The stored int is the volume written by saveProgress; when no record exists it is 0, which
     * SoundController replaces with its default when sound is enabled.
     */
    private void loadProgress() {
        if (RecordCache.contains(settingsKey)) {
            byte[] data = RecordCache.get(settingsKey, false);
            scratchStream.setBuffer(data, 0, data.length);
            savedProgress = scratchStream.readInt();
        } else {
            savedProgress = 0;
        }
    }

    /**
     * Writes the current volume as one 4-byte int.
     */
    private void saveProgress() {
        byte[] data = new byte[saveSize];
        scratchStream.setBuffer(data, 0, data.length);
        scratchStream.writeInt(soundManager.volume);
        RecordCache.put(settingsKey, data, false);
    }

    public final int getBarHeight() {
        if (dialog != null) {
            // The bar is one pixel taller than the font's pageWidth, and has no height without a
            // font.
            return dialog.fontMetrics.pageWidth + 1;
        }
        return 0;
    }

    public final void setBarVisible(boolean visible) {
        hudVisible = visible;
        // Game height and vertical offset are recomputed because getGameHeight now includes or
        // excludes the bar; the width is unchanged.
        gameHeight = (getGameHeight() * scalePercent) / 100;
        offsetY = (getGameHeight() - gameHeight) / 2;
        needsRedraw = true;
    }

    public final void setAdSlot(TextRenderer font, int bgColor) {
        dialog = font;
        barColor = bgColor;
        needsRedraw = true;
    }

    public final void setPanel(TextBuffer pool, int index) {
        hudImages[index] = pool;
        needsRedraw = true;
    }

    public final void drawBar(Graphics g) {
        if (!hudVisible) {
            return;
        }
        int screenW = super.getCanvasWidth();
        int screenH = super.getCanvasHeight();
        // Resets the clip to the whole canvas, since paint left it on the game area.
        g.setClip(0, 0, screenW, screenH);
        int barH = getBarHeight();
        int barY = screenH - barH;
        g.setColor(barColor);
        g.fillRect(0, barY, screenW, barH);
        if (dialog != null) {
            TextBuffer leftItem = hudImages[0];
            if (leftItem != null) {
                dialog.drawText(g, leftItem, 0, barY + 1);
            }
            TextBuffer rightItem = hudImages[1];
            if (rightItem != null) {
                // Right-aligns the right text by its measured width: on a 240-wide screen a
                // 60-pixel text starts at x 180.
                dialog.drawText(g, rightItem, 0 + screenW - dialog.measureText(rightItem), barY + 1);
            }
        }
    }



    /**
     * Get the available game area height, excluding the bar.
     */
    public final int getGameHeight() {
        int h = super.getCanvasHeight();
        if (hudVisible) {
            h -= getBarHeight();
        }
        return h;
    }

    /**
     * Shows the help image for 5000 ms, sets the bar texts (the left one only when the exit item
     * is enabled), and stops the music.
     */
    public final void startGame() {
        helpActive = true;
        hintTimer = 5000;
        helpImage = ImageLoader.loadImage("/handson.png");
        this.mainMenu.fgBuffer.clear();
        this.mainMenu.fgBuffer.renderString(198);
        this.setPanel(this.mainMenu.fgBuffer, 1);
        this.mainMenu.bgBuffer.clear();
        if(showExitItem){
            this.mainMenu.bgBuffer.renderString(22);
        }
        this.setPanel(this.mainMenu.bgBuffer, 0);

        this.soundManager.stopSound();
    }

    public final boolean isDemo() {
        // Returns true when the property is missing or empty.
        if(this.getAppProperty2("HO-Demo").length() == 0){
            return true;
        }
        return false;
    }

    public final void restart() {
        this.menuSystem.scheduleTransition((short)0,false,false);
        this.mainMenu.show(true, false, false);
        this.mainMenu.showDemoDialog();
    }

    public final String getAppProperty2(String key){
        String str = null;
        str = this.getAppProperty(key);
        if(str == null) {
            str = "";
        }
        if(str.length() > 0){
            if(str.indexOf("\\u") >= 0){
                int index = 0;
                StringBuffer buffer = new StringBuffer(str);
                char [] temp = new char[4];
                do {
                    if(!((buffer.charAt(index++) == '\\') && (buffer.charAt(index) == 'u'))){
                        continue;
                    }
                    buffer.getChars(index + 1, index + 5, temp, 0);
                    buffer.setCharAt((index - 1), (char)Integer.parseInt(new String(temp),16));
                    buffer.delete(index, index + 5);
                }while (index < buffer.length());
               str = buffer.toString();

            }
        }
        return str;
    }

    /**
     * Runs only when the URL property is set; the menu and exit items are switched on when the
     * setup property contains those words in any case.
     */
    private final void readBuySetup() {
        if(loadUrl() == false){
            return;
        }
        String s;
        if((s = this.getAppProperty("HO-BuySetup")) != null){
            s = s.toLowerCase();
            if((s.indexOf("menu") >= 0)){
                PykeGame.showMenuItem = true;
            }
            if(s.indexOf("exit") >= 0){
                PykeGame.showExitItem = true;
            }
        }
        this.getLabel("More Games");
        return;
    }

    private final boolean loadUrl(){
        PykeGame.urlProperty = this.getAppProperty2("HO-URL-en-GB");
        if(PykeGame.urlProperty.length() <= 0){
            return false;
        }
        return true;
    }

    public final String getLabel(String s){
        String propVal = this.getAppProperty2("HO-Label-en-GB");
        // Labels longer than 16 characters are cut to 16.
        if(propVal.length() > 0){
            return propVal.length() > 16 ? propVal.substring(0,16): propVal;
        }
        return s;
    }

    public final boolean openUrl(){
        boolean platformOpen = false;
        // Any exception from the platform request leaves the result false.
        try{
            platformOpen = this.platformRequest(PykeGame.urlProperty);
        }catch (Exception e){

        }

        return platformOpen;
    }

    /**
     * Divides two 8.8 fixed-point values: 512 / 256 (2.0 / 1.0) gives (512 << 16) / 256 = 131072,
     * shifted right 8 to 512, which is 2.0. A zero divisor throws ArithmeticException.
     */
    public static final int fixedDivide(int numerator, int divisor){
        return (int)((((long)numerator) << 16) / divisor >> 8);
    }

    /**
     * Newton iteration in 8.8 fixed point starting from (val + 1.0) / 2. For 1024 (4.0) it goes
     * 640, 524, 512 and stays at 512, which is 2.0; twelve rounds run whatever the input.
     */
    public static final int fixedSqrt(int val){
        if(val <= 0){
            return 0;
        }
        int result = val + 256 >> 1;
        for(int i = 0; i < 12; ++i){
            int div = fixedDivide(val, result);
            result = result + div >> 1;
        }
        return result;
    }

    public static final int absValue(int v){
        return v < 0 ? -v : v;
    }

    /**
     * Returns a value in 0..modulus-1 for a positive modulus: -7 gives remainder -1 and then 2,
     * while -6 gives 0.
     */
    public static final int positiveMod(int value, int modulus){
        if(value < 0){
            int rem = value % modulus;
            return rem == 0 ? 0 : rem + modulus;
        }
        return value % modulus;
    }


    /** HUD icons over the level: the marker above the focused partner and the duel prompt. */
    public Indicator focusMarker;
    public Indicator duelPrompt;
}
