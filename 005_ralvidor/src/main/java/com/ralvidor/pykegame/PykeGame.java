/*
 * Runs the whole game on top of the engine's event callback: handleEvent receives paint, tick,
 * pause, resume, teardown, key, swipe and touch events and sends each to the right part. While
 * initializing, each tick builds one piece of the game (string table, panels, menus, world, touch
 * buttons) and paint shows a progress bar; after that, ticks advance the state machine, overlay,
 * scene layer and world in fixed 50 ms steps. Input from keys, swipes and on-screen buttons all
 * passes through pressKey and releaseKey. These keep a 12-entry pressed array and send each key to
 * the state machine if it is active, otherwise to the scene layer if it has focus, otherwise to
 * the world. Settings live in a 32-byte record in a SaveStore, read during initialization and
 * written during teardown.
 */
package com.ralvidor.pykegame;

import com.ralvidor.SaveStore;
import com.ralvidor.DataStream;
import com.ralvidor.resource.SpkFile;
import com.ralvidor.resource.Sprite;
import com.ralvidor.engine.GameEngine;
import com.ralvidor.ui.GraphicsContext;
import com.ralvidor.ui.PngImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * Owns every game subsystem as a field, so other classes reach each other through this instance
 * (for example world.game.areaWidth). Most fields are null until the matching initialization step
 * has run.
 */
public class PykeGame extends GameEngine {

    /**
     * Share of the screen, in percent, used for the play area in both directions; at 100 the play
     * area spans the full width and offsetX is 0.
     */
    private int scalePercent = 100;
    /**
     * Play-area width in pixels, set in init step 0 as screen width times scalePercent / 100. It
     * is the clip width and the right edge for right-aligned HUD text.
     */
    public int areaWidth;
    /**
     * Pixels kept below the play area for the touch-button bar; panelY is the scaled screen height
     * minus this value.
     */
    private int bottomBarHeight = 80;
    /**
     * Height of the play area and top edge of the touch-button bar; paint clips game drawing to
     * areaWidth by panelY.
     */
    public int panelY;
    /**
     * Horizontal shift that centres a narrower play area on screen; paint translates by it before
     * drawing and undoes it afterwards.
     */
    private int offsetX;
    private int scrollOffset;
    private DataStream resourceStream;
    public SpkFile mapData;
    /**
     * Per-glyph width table taken from the current ResourceLoader whenever loadImage switches
     * sets.
     */
    private byte[] glyphWidths;
    /**
     * Characters passed with events 8, 9 and 10; typedLength counts them up to the first zero
     * char. Both are cleared for every other event type.
     */
    private char[] typedChars;
    private int typedLength;
    /**
     * Id of the set whose loader is current. Init sets it to -1, so the first loadImage call
     * always builds a loader.
     */
    private int cachedSetId;
    public ResourceLoader currentLoader;
    public PngImage currentImage;
    public ScreenPanel introPanel;
    public ScreenPanel optionsPanel;
    public ScreenPanel dialogPanel;
    public StringTable stringTable;
    private String saveName;
    private SaveStore saveStore;
    private DataStream saveStream;
    private byte[] saveBuffer;
    public MusicPlayer musicPlayer;
    public Overlay overlay;
    public UiManager sceneLayer;
    public WorldState world;
    public MainMenu screenRenderer;
    public MenuItemStateHolder stateMachine;
    /**
     * Set once loadState finishes, which makes needsRestore return false from then on.
     */
    private boolean restored;
    /**
     * True only while releaseAllKeys is sending release events, so receivers can tell those
     * releases apart from real ones.
     */
    public boolean releasingKeys;
    /**
     * Value read from the settings record; loadSettings sets it to 66 when no record exists.
     */
    public static int savedLevel;
    public static int savedBest = 0;
    public boolean musicEnabled = true;
    public boolean sfxEnabled = true;
    private PngImage[] buttonImages;
    private PngImage[] arrowImages;
    private int buttonWidth;
    private int buttonHeight;
    private TextBuffer[] buttonLabels;
    /**
     * Null until init step 14, so the touch handlers, releaseButtons and paintTouchButtons must
     * all run after that step or check for null.
     */
    private TouchButton[] touchButtons = null;
    /**
     * Logical key for each touch button; in step 14, touchButtons[i] is built with the key from
     * buttonKeys.
     */
    private int[] buttonKeys = null;
    private boolean showOverlay;
    private BitmapFont hintPanel;
    private TextBuffer[] statusTexts;
    public TextBuffer scriptBuffer;
    /**
     * Static, and set to true at the end of teardown (event 7); from then on handleEvent returns
     * false for every event.
     */
    private static boolean disposed = false;
    /**
     * Notice-dialog sequence: showNotice sets 1, and the tick loop moves it through 2 and 3 back
     * to 0.
     */
    private int transitionState;
    /**
     * Milliseconds of real time not yet used by fixed update steps; each step takes tickMillis
     * from it.
     */
    private int frameAccumulator;
    private long lastTimeMillis;
    /**
     * One flag per logical key 0..11, so a key that is already pressed is not pressed again and a
     * key that is up is not released again; pressedCount counts the true entries.
     */
    private boolean pressed[];
    private short pressedCount;
    /**
     * Key pressed by a swipe; holdTicks counts the fixed steps left before the tick loop releases
     * it automatically, and 0 means no hold is running.
     */
    private int heldKey;
    private int holdTicks;
    /**
     * Length of one fixed update step in milliseconds; every update and hold countdown moves in
     * these units.
     */
    private static int tickMillis = 50;
    /**
     * Upper limit on the real time counted by a single tick, so a long stall runs at most two 50
     * ms steps.
     */
    private static int maxFrameDelta = 100;
    /**
     * True from event 4 until init step 16. While it is set, ticks run init steps instead of
     * updates, paint shows the progress bar, and input events are ignored.
     */
    private boolean initializing;
    private byte initStep;
    private static Random random = new Random();

    /**
     * Builds the path "/" + id + "." + type, so (5, "bin") opens "/5.bin". It reopens the one
     * shared resourceStream on that path and returns it, so each call replaces whatever an earlier
     * call returned.
     */
    public final DataStream openResource(short sprId, String sprType){   
        String path = "/" + sprId + "." + sprType;
        resourceStream.open(GameEngine.openResourceStream(path));
        return resourceStream;
    }

    /**
     * Cached by set id: asking again for the current set returns currentImage at once. A different
     * id disposes the old loader before building the new one, so only one loader is held at a
     * time, and the glyph width table is taken from the new loader.
     */
    public final PngImage loadImage(short setId) {
        if(cachedSetId == setId) return currentImage;
        if(currentLoader != null) {
            currentImage = null;
            currentLoader.dispose();
            currentLoader = null;
        }
        cachedSetId = setId;
        currentLoader = new ResourceLoader(this, setId);
        glyphWidths = currentLoader.widths;
        return currentImage;
    }

    public final ResourceLoader getCurrentLoader() {
        return currentLoader;
    }

    /**
     * Index -1 counts as width 1; any other index reads the width table of the current loader, so
     * loadImage must have run for the set that contains the glyph.
     */
    public final int getGlyphWidth(short glyphIndex) {
        if(glyphIndex == -1) return 1;
        return glyphWidths[glyphIndex];
    }

    /**
     * Goes through all 12 keys and sends a release for each pressed one straight to the state
     * machine, scene layer and world, all three. This skips releaseKey's routing and special
     * cases. The count is then set to zero to match the cleared flags.
     */
    public final void releaseAllKeys() {
        releasingKeys = true;
        for (int i = 0; i < 12; i++) {
            if (pressed[i]) {
                stateMachine.keyReleased(i);
                sceneLayer.keyReleased(i);
                world.keyReleased(i);
                pressed[i] = false;
            }
        }
        pressedCount = 0;
        releasingKeys = false;
    }

    /**
     * Loads the shared button art; button size is taken from the unpressed image. Label capacities
     * 4, 4, 3 and 2 hold the texts that init step 14 appends. statusTexts entries start null and
     * are created on demand by setStatusTexts.
     */
    public PykeGame() {
        resourceStream = new DataStream();
        pressed = new boolean[12];
        buttonImages = new PngImage[2];
        buttonImages[0] = PngImage.load("/unpressed.png");
        buttonImages[1] = PngImage.load("/pressed.png");
        arrowImages = new PngImage[4];
        arrowImages[0] = PngImage.load("/arrowup.png");
        arrowImages[1] = PngImage.load("/arrowtouchright.png");
        arrowImages[2] = PngImage.load("/arrowdown.png");
        arrowImages[3] = PngImage.load("/arrowtouchleft.png");
        buttonWidth = buttonImages[0].getWidth();
        buttonHeight = buttonImages[0].getHeight();
        buttonLabels = new TextBuffer[4];
        buttonLabels[0] = new TextBuffer(4);
        buttonLabels[1] = new TextBuffer(4);
        buttonLabels[2] = new TextBuffer(3);
        buttonLabels[3] = new TextBuffer(2);
        statusTexts = new TextBuffer[2];
    }

    /**
     * Resets the clip to the whole screen, because paint had clipped to the play area, then fills
     * the bar from panelY down for bottomBarHeight pixels and draws every button on it. Any
     * exception is caught and only printed, so the frame still finishes.
     */
    private void paintTouchButtons(GraphicsContext graphics){
        try
        {
            graphics.setClip(0, 0, super.getWidth(), super.getHeight());
            graphics.setColor(15790320);
            
            graphics.fillRect(0, panelY, super.getWidth(), bottomBarHeight);
            for (int i = 0; i < touchButtons.length; i++)
            {
                touchButtons[i].draw(graphics);
            }
        }
        catch (Exception ex)
        {
            System.out.println("paint error");
        }
    }
    
    /**
     * Does nothing before init step 14 has built the buttons. It puts every button back in its
     * released look, then releases every mapped key; releaseKey returns at once for keys that are
     * not down.
     */
    private void releaseButtons()
    {
         if (touchButtons == null || buttonKeys == null) return;
         
        try
        {
            for (int i = 0; i < touchButtons.length; i++)
            {
                touchButtons[i].release();
            }
            
            for (int i = 0; i < buttonKeys.length; i++)
            {
                releaseKey(buttonKeys[i]);
            }
        }
        catch (Exception ex)
        {
            System.out.println("error in release vkeys");
        }
    }
    
    /**
     * Sets the world to inactive and zeroes its stats, status-bar and score-panel timers, effects
     * and progress, after resetting the scene layer.
     */
    public final void resetWorld(){
        sceneLayer.reset();
    	WorldState ws = world;
        ws.active = false;
        Stats stats = ws.stats;
        stats.reset();
        StatusBar bar = ws.statusBar;
        bar.animTime = 0;
        ScorePanel panel = ws.scorePanel;
        panel.slideTime = 0;
        ws.effects.reset();
        Progress progress = ws.progress;
        progress.value = 0;
    }

    /**
     * Reads a saved game in a fixed order: level as a long, two ints that are skipped, four item
     * entries, a tag, then the score panel's mode and slide time. Stats fields are read only when
     * the tag is 1. Any change to these reads changes the record layout.
     */
    public final void loadState(){
        int i = 0;
        DataReader datainputstream = new DataReader(i);
        sceneLayer.prepareRestore();
        WorldState ws = world;
        DataReader dis = datainputstream;
        
        int l = (int)dis.readLong();
        dis.readInt();
        dis.readInt();
        for(int i1 = 0; i1 < 4; i1++){
             ws.loadedItems[i1] = dis.readEntry();
         }
        Stats playerState = ws.stats;
        DataReader dis1 = dis;
        // Reads the ten stats fields in a fixed order when the tag is 1; for any other tag none of
        // them are read, and the next read is the score panel mode.
        switch((int)dis1.readLong()) {
        case 1:
            playerState.count = dis1.readInt();
            playerState.phase = (byte)dis1.readByte();
            playerState.startTime = dis1.readInt();
            playerState.elapsedTime = dis1.readInt();
            playerState.limit = dis1.readInt();
            playerState.timerRunning = dis1.readByte() != 0;
            playerState.penalty = dis1.readInt();
            playerState.complete = dis1.readByte() != 0;
            playerState.started = dis1.readByte() != 0;
            playerState.expired = dis1.readByte() != 0;
            break;
        }
        ScorePanel scorePanel = ws.scorePanel;
        DataReader dis2 = dis;
        scorePanel.mode = dis2.readInt();
        scorePanel.slideTime = dis2.readInt();
        // The restoring flag is true only for the duration of loadLevel, so the world can tell a
        // restore from a normal level load.
        ws.restoring = true;
        ws.loadLevel(l);
        ws.restoring = false;
        restored = true;
    }
    
    /**
     * Copies the current level, the player's position and its four items into the world's
     * checkpoint fields, then saves stats and marks the checkpoint as taken. The world must have a
     * player.
     */
    public final void prepareSave(){
        WorldState ws = world;
        ws.checkpointLevel = ws.level;
        ws.checkpointX = ws.player.posX;
        ws.checkpointY = ws.player.posY;
        for(int i = 0; i < 4; i++){
            ws.checkpointItems[i] = ws.player.items[i];
        }

        ws.stats.save();
        ws.checkpointSaved = true;
    }

    /**
     * Returns true until loadState has completed once.
     */
    public final boolean needsRestore(){
        if(!restored){
            return true;
        } else{
            return false;
        }
    }

    /**
     * Returns a value from limit to offset, both included. For (3, 7) the range is 5, the absolute
     * value of nextInt mod 5 gives 0..4, and adding 3 gives 3..7. When both bounds are equal it
     * returns limit without drawing a random number.
     */
    public static int randomInt(int limit, int offset)
    {     
        int range = offset - limit + 1;
        if (range == 1) return limit;
        int randomInt = random.nextInt();
        if(randomInt < 0) randomInt = -randomInt;
        return (randomInt % range) + limit;
    }

    /**
     * Resets the tick clock, so the next tick does not count the time that passed before this
     * call.
     */
    public final void resetTimer(){
        lastTimeMillis = System.currentTimeMillis();
    }

    public final void exitGame(){
        // Posts an event of type 7, which handleEvent handles by tearing the game down.
        GameEngine.postEvent(7, 0, 0, null, 15);
    }

    /**
     * Central dispatcher for engine events. Paint (1) and tick (3) always return true; events that
     * reach break or default return false, and so does every event once disposed is set.
     */
    public final boolean handleEvent(int type, int x, int y, Object obj){
    	if(disposed)
            return false;
        if(type == 8 || type == 9 || type == 10){
        	typedChars = (char[])obj;
        	// Counts characters up to the first zero char or the end of the array, whichever comes
        	// first.
        	for(typedLength = 0; typedLength < typedChars.length && typedChars[typedLength] != 0; typedLength++);
        } else {
            typedChars = null;
            typedLength = 0;
        }

        switch(type){
            case 1: // '\001'
                if(disposed)
                    return false;
                // During initialization paint draws only a progress bar over a cleared screen,
                // because the game objects do not exist yet.
                if(initializing){
                    // loading progress bar
                    GraphicsContext graphics = (GraphicsContext)obj;
                    PykeGame pg = this;
                    int width = getWidth();
                    int height = pg.getHeight();
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, width, height);
                    graphics.setColor(16777215);
                    int percent;
                    // Progress is initStep out of 15, kept within 0..100; step 6 gives 40 and step
                    // 16 gives 106, which is clamped to 100.
                    if((percent = pg.initStep * 100 / 15) > 100){
                        percent = 100;
                    }
                    if(percent < 0){
                        percent = 0;
                    }
                    // Bar geometry scales with the screen: on a 240-pixel-wide screen it starts at
                    // x 24 and is 192 wide, is 5% of the height tall, and is centred vertically.
                    int barX = width * 10 / 100;
                    int barWidth = width * 80 / 100;
                    int barHeight = height * 5 / 100;
                    int barY = height * 50 / 100 - barHeight / 2;
                    graphics.drawRect(barX - 1, barY - 1, barWidth + 1, barHeight + 1);
                    graphics.fillRect(barX, barY, barWidth * percent / 100, barHeight);
                } else {
                    GraphicsContext graphics = (GraphicsContext)obj;
                    // When the play area is narrower than the screen, the whole screen is filled
                    // first so the margins around the centred area are painted.
                    if(scalePercent < 100){
                        graphics.setColor(16711935);
                        graphics.fillRect(0, 0, getWidth(), getHeight());
                    }
                    // From here on drawing uses play-area coordinates: shifted by offsetX and
                    // clipped to areaWidth by panelY. The shift is undone at the end of the
                    // branch.
                    graphics.translate(offsetX, 0);
                    int clipWidth = areaWidth;
                    int clipHeight = panelY;
                    graphics.nativeGraphics.clipRect(0, 0, clipWidth, clipHeight);
                    PykeGame pg = this;
                    // If the active popup reports that it drew, nothing else is drawn this frame,
                    // touch buttons included.
                    if(!GameEngine.getActivePopup().draw(graphics)){
                        // Same condition the tick loop uses to run the intro update; in this case
                        // only the overlay is drawn.
                        if(pg.world.isReady() && (pg.stateMachine.state == 0 || pg.stateMachine.state == 8)){
                            pg.overlay.draw(graphics);
                        } else {
                            Overlay ov = pg.overlay;
                            // The world scene is drawn only for overlay states 0, 1 and 4, and
                            // only when the state machine is inactive or in state 0 or 8.
                            if(ov.state == 0 || ov.state == 4 || ov.state == 1){
                                if(!pg.stateMachine.isActive() || pg.stateMachine.state == 0 || pg.stateMachine.state == 8){
                                    WorldState ws = pg.world;
                                    // The camera is set to the focus position every frame, so the
                                    // view follows it without lag.
                                    ws.cameraX = ws.focus.x;
                                    ws.cameraY = ws.focus.y;
                                    TileMap map = ws.tileMap;
                                    int scaleX = ws.scaleX;
                                    int scaleY = ws.scaleY;
                                    int viewWidth = map.world.game.areaWidth;
                                    int viewHeight = map.world.game.panelY;
                                    // scroll offset keeps the camera in the middle of the view
                                    int scrollX = map.world.scrollX = ((map.world.cameraX >> 8) * scaleX >> 8) - (viewWidth >> 1);
                                    // Camera values carry 8 fraction bits; the scale is applied as
                                    // scale/256. With cameraY 25600 and scaleY 256, the camera is
                                    // at pixel 100, and with a view height of 240 scrollY is -20.
                                    int scrollY = map.world.scrollY = ((map.world.cameraY >> 8) * scaleY >> 8) - (viewHeight >> 1);
                                    short cellWidth = map.grid.cellWidth;
                                    short cellHeight = map.grid.cellHeight;
                                    short unitWidth = map.world.game.currentLoader.unitWidth;
                                    short unitHeight = map.world.game.currentLoader.unitHeight;
                                    // One tile's pixel size is the loader's unit size times the
                                    // grid cell size; for example 16 × 2 gives 32.
                                    int tileWidth = unitWidth * cellWidth;
                                    int tileHeight = unitHeight * cellHeight;
                                    int firstCol = scrollX / tileWidth;
                                    int firstRow = scrollY / tileHeight;
                                    // Two extra tiles cover tiles cut off at both edges; a
                                    // 240-pixel view with 32-pixel tiles gives 240/32 + 2 = 9
                                    // columns.
                                    int cols = viewWidth / tileWidth + 2;
                                    int rows = viewHeight / tileHeight + 2;
                                    // range of tiles that can be visible
                                    map.firstCol = firstCol;
                                    map.firstRow = firstRow;
                                    map.lastCol = cols + firstCol;
                                    map.lastRow = rows + firstRow;
                                    map.world.scrollX = ((map.world.cameraX >> 8) * scaleX >> 8) - (map.world.game.areaWidth >> 1);
                                    map.world.scrollY = ((map.world.cameraY >> 8) * scaleY >> 8) - (map.world.game.panelY >> 1);
                                    // The painter reads the firstCol..lastCol and
                                    // firstRow..lastRow range just set, so the range must be set
                                    // before prepare.
                                    map.painter.prepare();
                                    map.painter.draw(graphics);
                                    // The play-area clip is applied again before the player and
                                    // entities are drawn; the player is drawn before every entity.
                                    graphics.setClip(0, 0, map.world.game.areaWidth, map.world.game.panelY);
                                    if(ws.player != null){
                                        ws.player.draw(graphics, ws.scaleX, ws.scaleY);
                                    }
                                    // each visible tile is drawn once, with all entities stacked on it
                                    byte[][] drawn = new byte[40][40];
                                    for(int idx = 0; idx < ws.entityCount; idx++){
                                        Entity entity;
                                        // A tile is used only if it lies within the 40 × 40 array,
                                        // has not been drawn yet and is inside the visible tile
                                        // range. Tiles first appear in entityOrder order, which
                                        // sets the order in which tiles are drawn.
                                        if((entity = ws.entities[ws.entityOrder[idx]]).tileX > -1 && entity.tileX < 40 && entity.tileY > -1 && entity.tileY < 40
                                                && drawn[entity.tileX][entity.tileY] == 0 && entity.tileX >= ws.tileMap.firstCol && entity.tileY >= ws.tileMap.firstRow
                                                && entity.tileX <= ws.tileMap.lastCol && entity.tileY <= ws.tileMap.lastRow){
                                            drawn[entity.tileX][entity.tileY] = -1;
                                            // Walks the tile's linked list through next, so every
                                            // entity on that tile is drawn here, not only the one
                                            // found in entityOrder.
                                            for(Entity e = ws.entityAt(entity.tileX, entity.tileY); e != null; e = e.next){
                                                // Category 8 entities are drawn only when
                                                // showMarkers is on, and then only if hideFound is
                                                // off, the entity has no marker id (-1), or its
                                                // marker is not yet found.
                                                if(e.type.category != 8 || ws.showMarkers && (!ws.hideFound || e.markerId == -1 || !ws.isFound(e.markerId))){
                                                    e.draw(graphics, ws.scaleX, ws.scaleY);
                                                }
                                            }
                                        }
                                    }
                                    // The health bar, timer panel, effects and progress are drawn
                                    // only while the state machine is inactive.
                                    if(!ws.game.stateMachine.isActive()){
                                        StatusBar bar = ws.statusBar;
                                        boolean visible = false;
                                        int barY = bar.world.game.getAvailableHeight();
                                        // The bar sits above getAvailableHeight. Mode 2 puts it 20
                                        // pixels above that height. Mode 1 moves it down over 500
                                        // ms, from 4 above (animTime 0) to 16 below (animTime
                                        // 500). Mode 3 moves it back up over the same span.
                                        if(bar.mode == 2){
                                            visible = true;
                                            barY -= 20;
                                        } else if(bar.mode == 1){
                                            visible = true;
                                            barY -= 20 * (500 - bar.animTime) / 500 - 16;
                                        } else if(bar.mode == 3){
                                            visible = true;
                                            barY -= 20 * bar.animTime / 500 - 16;
                                        }
                                        if(visible){
                                            // A health of -1 falls back to the last value shown,
                                            // and a missing player falls back to the last maximum,
                                            // so the bar keeps its look when no live value exists.
                                            int value = bar.world.getPlayerHealth();
                                            int max = bar.world.player != null ? (int)bar.world.player.type.maxHealth : -1;
                                            if(value == -1){
                                                value = bar.shownValue;
                                            }
                                            if(max == -1){
                                                max = bar.shownMax;
                                            }
                                            if(value > max){
                                                value = max;
                                            }
                                            graphics.setColor(0);
                                            graphics.drawRect(bar.x, barY, bar.width, 16);
                                            graphics.setColor(16777215);
                                            graphics.drawRect(bar.x + 1, barY + 1, bar.width - 2, 14);
                                            graphics.setColor(16128);
                                            graphics.fillRect(bar.x + 2, barY + 2, bar.width - 4, 12);
                                            graphics.setColor(65280);
                                            // Fill width is the inner width times value / max; a
                                            // 60-pixel bar at 30 of 60 health fills (56 × 30) / 60
                                            // = 28 pixels.
                                            graphics.fillRect(bar.x + 2, barY + 2, (bar.width - 4) * value / max, 12);
                                            // Remembers what was drawn so later frames without a
                                            // live value can show it again.
                                            bar.shownValue = value;
                                            bar.shownMax = max;
                                            bar.icon.draw(graphics, bar.x - bar.icon.getWidth(), barY);
                                        }
                                        ScorePanel panel = ws.scorePanel;
                                        boolean shown = false;
                                        TextBuffer text = panel.world.game.scriptBuffer;
                                        // Modes 1, 2 and 3 all show the timer panel; any other
                                        // mode hides it.
                                        if(panel.mode == 2){
                                            shown = true;
                                        } else if(panel.mode == 1){
                                            shown = true;
                                        } else if(panel.mode == 3){
                                            shown = true;
                                        }
                                        if(shown){
                                            int time;
                                            // Time shows as zero unless the stats timer is
                                            // running.
                                            if(panel.world.stats.timerRunning){
                                                time = panel.world.stats.elapsedTime;
                                            } else {
                                                time = 0;
                                            }
                                            // below ten seconds the time blinks unless the mode is not zero
                                            if(panel.world.gameMode != 0 || time >= 10000 || time % 500 <= 250){
                                                // At 3200 ms, 3200 % 500 = 200 is within the first
                                                // 250, so the text is drawn; at 3400 ms the
                                                // remainder 400 hides it, which makes the text blink
                                                // in half-second cycles.
                                                ScorePanel.formatTime(time, text);
                                                int textWidth = panel.font.stringWidth(text);
                                                // Stored width only grows, so the right-aligned text
                                                // and icon keep the same left edge as the digits
                                                // change.
                                                if(panel.textWidth < textWidth){
                                                    panel.textWidth = textWidth;
                                                }
                                                // Centres the text vertically on the icon's height.
                                                int textY = panel.y + (panel.icon.getHeight() - panel.font.metrics.height >> 1);
                                                panel.font.drawText(graphics, text, panel.world.game.areaWidth - panel.textWidth - 4, textY);
                                                int iconY = panel.y;
                                                panel.icon.draw(graphics, panel.world.game.areaWidth - panel.textWidth - 8 - panel.icon.getWidth(), iconY);
                                                if(panel.world.gameMode == 1){
                                                    if(!panel.world.game.overlay.isActive() && panel.world.countdown > 0){
                                                        text.clear();
                                                        // Countdowns above one second show whole seconds
                                                        // (2500 ms shows 2); the last second shows string 53
                                                        // from the string table.
                                                        if(panel.world.countdown > 1000){
                                                            text.appendNumber(panel.world.countdown / 1000);
                                                        } else {
                                                            text.appendText(53);
                                                        }
                                                        BitmapFont font;
                                                        int countdownWidth = (font = panel.world.game.stateMachine.largeFont).stringWidth(text);
                                                        font.drawText(graphics, text, (panel.world.game.areaWidth - countdownWidth) / 2, (panel.world.game.panelY - font.metrics.height) / 2);
                                                    }
                                                    // A positive best time below the gold time becomes
                                                    // the first target.
                                                    int best = panel.world.game.screenRenderer.getBestTime(panel.world.trackId);
                                                    int target = panel.world.game.screenRenderer.getGoldTime(panel.world.trackId);
                                                    if(best > 0 && best < target){
                                                        target = best;
                                                    }
                                                    int silver = panel.world.game.screenRenderer.getSilverTime(panel.world.trackId);
                                                    int bronze = panel.world.game.screenRenderer.getBronzeTime(panel.world.trackId);
                                                    Sprite medalIcon = null;
                                                    int next;
                                                    // Picks the first target still above the current
                                                    // time. With gold 30000, silver 40000 and time
                                                    // 35000, silver is shown. Once all three are passed,
                                                    // next is -1 and no target line is drawn.
                                                    if(target > time){
                                                        next = target;
                                                        medalIcon = panel.world.game.stateMachine.goldIcon;
                                                    } else if(silver > time){
                                                        next = silver;
                                                        medalIcon = panel.world.game.stateMachine.silverIcon;
                                                    } else if(bronze > time){
                                                        next = bronze;
                                                        medalIcon = panel.world.game.stateMachine.bronzeIcon;
                                                    } else {
                                                        next = -1;
                                                    }
                                                    if(next > 0){
                                                        ScorePanel.formatTime(next, text);
                                                        int nextWidth = panel.font.stringWidth(text);
                                                        if(panel.textWidth < nextWidth){
                                                            panel.textWidth = nextWidth;
                                                        }
                                                        // Target line sits one text line plus 2 pixels below
                                                        // the timer and shares its right alignment.
                                                        int nextY = panel.y + panel.font.metrics.height + 2;
                                                        panel.font.drawText(graphics, text, panel.world.game.areaWidth - panel.textWidth - 4, nextY);
                                                        if(medalIcon != null){
                                                            medalIcon.draw(graphics, panel.world.game.areaWidth - panel.textWidth - 8 - medalIcon.getWidth(), nextY);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        ws.effects.draw(graphics);
                                        ws.progress.draw(graphics);
                                    }
                                    // While flashTime is positive, the whole play area is filled
                                    // over the scene for that frame.
                                    if(ws.flashTime > 0){
                                        graphics.setColor(16777215);
                                        graphics.fillRect(0, 0, ws.game.areaWidth, ws.game.panelY);
                                    }
                                }
                                // The scene layer is drawn over the world only while the state
                                // machine is inactive.
                                if(!pg.stateMachine.isActive()){
                                    pg.sceneLayer.draw(graphics);
                                }
                            }
                            // In the non-intro branch the overlay and then the state machine are
                            // always drawn last, on top of the world and scene layer.
                            pg.overlay.draw(graphics);
                            pg.stateMachine.draw(graphics);
                        }
                        // Hint texts sit on one line just above panelY, the left text 5 pixels
                        // from the left edge and the right text 5 pixels from the right edge. They
                        // are hidden while the overlay is active.
                        if(pg.showOverlay){
                            int hintWidth = pg.areaWidth;
                            int hintY = pg.panelY - pg.getHintHeight();
                            if(pg.hintPanel != null && !pg.overlay.isActive()){
                                TextBuffer left;
                                if((left = pg.statusTexts[0]) != null && left.length > 0){
                                    pg.hintPanel.drawText(graphics, left, 5, hintY + 1);
                                }
                                TextBuffer right;
                                if((right = pg.statusTexts[1]) != null && right.length > 0){
                                    pg.hintPanel.drawText(graphics, right, hintWidth + 0 - pg.hintPanel.stringWidth(right) - 5, hintY + 1);
                                }
                            }
                        }
                        // Touch buttons come last, after paintTouchButtons removes the play-area
                        // clip.
                        pg.paintTouchButtons(graphics);
                    }
                    graphics.translate(-offsetX, 0);
                }
                return true;

            case 4:
                // Starts staged initialization from step 0; each following tick event runs one
                // step.
                initializing = true;
                initStep = 0;
                scheduleTick(17);
                return true;

            case 3:
                // Runs one init step per tick, then advances the step and repaints the progress
                // bar. Steps 2, 4, 13 and 15 have no case and only advance the counter. The order
                // matters: scriptBuffer (0) must exist before step 6 attaches the string table,
                // and the scene layer and state machine must exist before step 16 uses them.
                if(initializing){
                	PykeGame pg = this;
                	byte byte1 = pg.initStep;
                	
                	int setID;
                    switch(byte1){
                    case 0: // '\0'
                        pg.scriptBuffer = new TextBuffer(2048);
                        try {
	                        pg.mapData = new SpkFile("/main.spk");
                        } catch (IOException e) { }
	                	pg.frameAccumulator = 0;
	                	// For a 240 × 320 screen at scale 100: areaWidth 240, offsetX 0, panelY
	                	// 240. At scale 80: areaWidth 192, offsetX 24, panelY 256 - 80 = 176.
	                	pg.areaWidth = pg.getWidth() * pg.scalePercent / 100;
	                    pg.offsetX = (pg.getWidth() - pg.areaWidth) / 2;
	                    pg.panelY = pg.getHeight() * pg.scalePercent / 100 - pg.bottomBarHeight;
	                    pg.scrollOffset = 0;
	                    // Forces the first loadImage call to build a loader.
	                    pg.cachedSetId = -1;
	                    pg.saveName = "bdmisc.sav";
	                    pg.saveStore = new SaveStore(pg.saveName);
	                    pg.saveStream = new DataStream();
	                    pg.saveBuffer = new byte[32];
	                    // Needs saveStore, saveStream and the 32-byte buffer, so it runs only
	                    // after they are created.
	                    pg.loadSettings();
	                    pg.pressedCount = 0;
                        break;
                        
                    case 1: // '\001'
                        setID = 72;
                        pg.introPanel = new ScreenPanel(pg, setID, 0, 2);
                        break;

                    case 3: // '\003'
	                    pg.dialogPanel = new ScreenPanel(pg, 0, 0, 4);
	                    break;

                    case 5: // '\005'
	                    pg.optionsPanel = new ScreenPanel(pg, 3, 0, 3);
                        break;

                    case 6: // '\006'
                    	InputStream is = null;
						try {
							is = GameEngine.openResourceStream("/strtab.bin");
                           
							pg.stringTable = new StringTable();
                            final DataStream dis  = pg.stringTable.stream;
                            dis.open(is);
                            // Table layout: four unsigned ints (header, string count, char count,
                            // data length), then that many 16-bit chars, one unsigned-int offset
                            // per string, and finally the data bytes.
                            pg.stringTable.header = (int)dis.readUnsignedInt();
                            pg.stringTable.stringCount = (int)dis.readUnsignedInt();
                            int i = (int)dis.readUnsignedInt();
                            int j = (int)dis.readUnsignedInt();
                            pg.stringTable.chars = new char[i];
                            
                            for(int n = 0; n < i; n++) {
                            	pg.stringTable.chars[n] = (char)dis.readUnsignedShort();
                            }
                            
                            pg.stringTable.offsets = new int[pg.stringTable.stringCount];
                            
                            for(int n = 0; n < pg.stringTable.stringCount; n++){
                            	pg.stringTable.offsets[n] = (int)dis.readUnsignedInt();
                            }
                                
                            pg.stringTable.data = new byte[j];
                            pg.stringTable.stream.readFully(pg.stringTable.data);
                            // After the data bytes are read, the same stream is rewrapped over
                            // them, so later string reads come from memory instead of the resource
                            // file.
                            pg.stringTable.stream.wrap(pg.stringTable.data, 0, pg.stringTable.data.length);
                            is.close();
                            
                            // From here scriptBuffer resolves text ids through the loaded table;
                            // any IOException above is ignored.
                            pg.scriptBuffer.strings = pg.stringTable;
						} catch (IOException e) {
						}
                        break;
                    
                    case 7: // '\007':
                    	 UiManager.attach(pg);
                         break;
                    
                    case 8: // '\b':
                    	UiManager.detach();
                        break;
                    
                    case 9: // '\t'
                        pg.musicPlayer = new MusicPlayer();
                        break;
                        
                    case 10: // '\n':
                    	pg.overlay = new Overlay(pg);
                	    break;
                	
                	case 11: // '\013':
                	    pg.sceneLayer = new UiManager(pg);
                	    break;
                	
                	case 12: // '\f':
                	    pg.screenRenderer = new MainMenu(pg);
                	    // The menu is built before the world in the same step.
                	    pg.world = new WorldState(pg);
                	    break;
                	
                	case 14: // '\016':
                		// The state machine is built first because every labelled touch button
                		// needs its buttonFont.
                		pg.stateMachine = new MenuItemStateHolder(pg);
                    	
                    	// Bar top is measured on the full screen height, not on the scaled panelY.
                    	int yMid = pg.getHeight() - pg.bottomBarHeight;
                                                
                        int xMid = pg.getWidth() / 2;
                        int xMidButton = pg.buttonWidth / 2;
                        pg.buttonLabels[0].append("...");
                        pg.buttonLabels[1].append("...");
                        pg.buttonLabels[2].append("*");
                        pg.buttonLabels[3].append("0");
                        
                        pg.touchButtons = new TouchButton[8];
                        pg.buttonKeys = new int[8];
                        
                        // Button i sends key buttonKeys[i]. The arrow buttons send 1 up, 2 down, 3
                        // left and 4 right, which are the same codes the swipe handler sends.
                        pg.buttonKeys[0] = 0;
                        pg.buttonKeys[1] = 5;
                        pg.buttonKeys[2] = 7;
                        pg.buttonKeys[3] = 6;                    
                        pg.buttonKeys[4] = 1;
                        pg.buttonKeys[5] = 2;
                        pg.buttonKeys[6] = 3;
                        pg.buttonKeys[7] = 4;

                        // Layout: two labelled buttons in the bar's top corners, two in the
                        // screen's bottom corners, the up arrow centred at the bar's top, and
                        // down, left and right arrows in the row below it.
                        pg.touchButtons[0] = new TouchButton(pg.buttonKeys[1], 11, 0, yMid, pg.buttonImages[0], pg.buttonImages[1], pg.buttonLabels[0], pg.stateMachine.buttonFont);
                        pg.touchButtons[1] = new TouchButton(pg.buttonKeys[0], 11, pg.getWidth() - pg.buttonWidth, yMid, pg.buttonImages[0], pg.buttonImages[1], pg.buttonLabels[1], pg.stateMachine.buttonFont);
                        pg.touchButtons[2] = new TouchButton(pg.buttonKeys[2], 11, pg.getWidth() - pg.buttonWidth, pg.getHeight() - pg.buttonHeight, pg.buttonImages[0], pg.buttonImages[1], pg.buttonLabels[2], pg.stateMachine.buttonFont);
                        pg.touchButtons[3] = new TouchButton(pg.buttonKeys[3], 11, 0, pg.getHeight() - pg.buttonHeight, pg.buttonImages[0], pg.buttonImages[1], pg.buttonLabels[3], pg.stateMachine.buttonFont);
                        pg.touchButtons[4] = new TouchButton(pg.buttonKeys[4], 11, xMid - xMidButton, yMid, pg.buttonImages[0], pg.buttonImages[1], pg.arrowImages[0] );
                        pg.touchButtons[5] = new TouchButton(pg.buttonKeys[5], 11, xMid - xMidButton, yMid + pg.buttonHeight, pg.buttonImages[0], pg.buttonImages[1], pg.arrowImages[2] );
                        pg.touchButtons[6] = new TouchButton(pg.buttonKeys[6], 11, xMid - xMidButton - pg.buttonWidth, yMid + pg.buttonHeight, pg.buttonImages[0], pg.buttonImages[1], pg.arrowImages[3] );
                        pg.touchButtons[7] = new TouchButton(pg.buttonKeys[7], 11, xMid + xMidButton, yMid + pg.buttonHeight, pg.buttonImages[0], pg.buttonImages[1], pg.arrowImages[1] );                         
                	    break;
                	
                	case 16: // '\020'
                	    // Last init step: shows the state machine, starts the world, and resets
                	    // the clock so the first real tick does not count initialization time.
                	    pg.stateMachine.show(true, false);
                	    
						pg.world.start();
	                    pg.lastTimeMillis = System.currentTimeMillis();
	                    pg.initializing = false;
                    	break;

                    default:
                        break;
                    }
                    byte byte2 = pg.initStep;
                    pg.initStep = (byte)(byte2 + 1);
                    // Collects garbage between steps and repaints so the progress bar moves after
                    // each step.
                    System.gc();
                    repaint();
                } else {
                    PykeGame pg = this;
                	long l = System.currentTimeMillis();
                    // Elapsed time is kept within 0..100 ms: a 400 ms stall counts as 100 (two
                    // steps), and a clock that moves backwards adds nothing.
                    long l1 = Math.max(0L, Math.min(maxFrameDelta, l - pg.lastTimeMillis));
                    pg.frameAccumulator += l1;
                    pg.lastTimeMillis = l;
                    boolean flag = false;                    
                    // Repaint only when at least one step will run this tick.
                    if(pg.frameAccumulator >= tickMillis){
                        flag = true;
                    }
                    
                    // advance in fixed steps of tickMillis
                    while(pg.frameAccumulator >= tickMillis ){                    
                        // A swipe sets holdTicks to 5: four steps count it down to 1, and the
                        // fifth step releases the key, which is 250 ms.
                        if(pg.holdTicks > 1){
                            pg.holdTicks--;
                        } else{
                            pg.releaseHeldKey();
                        }
                        pg.frameAccumulator -= tickMillis;
                        
                        // Intro mode (same condition as paint): only the intro update and an
                        // active overlay run.
                        if(pg.world.isReady() && (pg.stateMachine.state == 0 || pg.stateMachine.state == 8)){
	                        pg.world.updateIntro(tickMillis);	                        
	                        if(pg.overlay.isActive()) pg.overlay.update(tickMillis);	                        
	                    } else {
	                       // Otherwise the state machine always updates. An active overlay stops
	                       // the scene layer and world from updating, and the world updates only
	                       // when the scene layer is not blocking and the state machine allows it.
	                       pg.stateMachine.update(tickMillis);
	                       
	                       if(pg.overlay.isActive()) {
	                    	   pg.overlay.update(tickMillis);
	                       } else{
	                    	   pg.sceneLayer.update(tickMillis);
	                    	   if(!pg.sceneLayer.isBlocking() && pg.stateMachine.allowsWorldUpdate()){
	                    	       l = System.currentTimeMillis();
	                    	       pg.world.update(tickMillis);
	                    	   }
	                       }
	                    }                       
                    }


                    // Notice sequence over at least three ticks: 1 becomes 2, 2 waits until the
                    // dialog is ready and then shows it, and 3 activates it, clears the state and
                    // shows the state machine.
                    if(pg.transitionState > 0)
                    {
                        if(pg.transitionState == 1)
                        {
                            pg.transitionState = 2;
                        } else
                        if(pg.transitionState == 2)
                        {
                            if(pg.sceneLayer.dialog.isReady())
                            {
                                UiManager.show(pg.sceneLayer.dialog);
                                pg.transitionState = 3;
                            }
                        } else
                        if(pg.transitionState == 3)
                        {
                            pg.sceneLayer.dialog.activate();
                            pg.transitionState = 0;
                            pg.stateMachine.show(true, false);
                        }
                    }


                    if(flag){                   

                        repaint();
                    }
                }
                return true;

            case 5: // '\005'
                // Pause is ignored during initialization; otherwise it moves a pausable state
                // machine to state 8, then pauses the state machine and music.
                if(initializing) return true;
                PykeGame pg = this;
            	System.out.println("PykeGame.pause");                
                if(pg.stateMachine.canPause){
                    pg.stateMachine.changeState(8);
                }
                if(pg.stateMachine != null){
                    pg.stateMachine.pause();
                }
                
                pg.musicPlayer.pause();
                return true;

            case 6: // '\006'
                if(initializing) return true;
                pg = this;
            	System.out.println("PykeGame.resume");
                pg.musicPlayer.resume();
                // Resets the clock so time spent paused is not counted as game time.
                pg.lastTimeMillis = System.currentTimeMillis();
                return true;

            case 7: // '\007'
            	pg = this;
                // Teardown: settings are saved first while the world and music player still exist
                // (saveSettings reads both). Then each subsystem is disposed and its reference
                // cleared, and finally disposed is set so later events are refused.
                if(platformUrl != null)
                    try {
                        pg.platformRequest(platformUrl);
                    } catch (Exception e) { }
                if(pg.world != null && pg.musicPlayer != null) pg.saveSettings();
                if(pg.stateMachine != null){
                	pg.stateMachine.dispose();
                }
                pg.stateMachine = null;
                if(pg.world != null)
                {
                    WorldState ws = pg.world;
                    // Every entity in the order list gets its sprite disposed before the entity
                    // itself.
                    for(int i = 0; i < ws.entityCount; i++)
                    {
                        Entity e = ws.entities[ws.entityOrder[i]];
                        e.sprite.dispose();
                        e.dispose();
                    }

                    if(ws.controller != null)
                    {
                        ws.controller.target = null;
                        ws.controller = null;
                    }
                    ws.progress.dispose();
                    ws.progress = null;
                    ws.effects.dispose();
                    ws.effects = null;
                    ws.scorePanel.font = null;
                    ws.scorePanel.world = null;
                    ws.scorePanel.icon.dispose();
                    ws.scorePanel = null;
                    ws.statusBar.world = null;
                    ws.statusBar.icon.dispose();
                    ws.statusBar = null;
                    ws.stats = null;
                    if(ws.tileMap.tileSet != null)
                    {
                        ws.tileMap.tileSet.data = null;
                    }
                    ws.tileMap = null;
                    ws.focus = null;
                }
                pg.world = null;
                if(pg.sceneLayer != null)
                {
                    pg.sceneLayer.dispose();
                }
                pg.sceneLayer = null;
                pg.overlay = null;
                if(pg.musicPlayer != null)
                {
                    pg.musicPlayer.dispose();
                }
                pg.musicPlayer = null;
                UiManager.release();
                if(pg.stringTable != null)
                {
                    pg.stringTable.data = null;
                }
                pg.stringTable = null;
                if(pg.dialogPanel != null)
                {
                    pg.dialogPanel.dispose();
                }
                pg.dialogPanel = null;
                if(pg.optionsPanel != null)
                {
                    pg.optionsPanel.dispose();
                }
                pg.optionsPanel = null;
                if(pg.introPanel != null)
                {
                    pg.introPanel.dispose();
                }
                pg.introPanel = null;
                if(pg.currentImage != null)
                {
                    pg.currentImage = null;
                }
                if(pg.currentLoader != null)
                {
                    pg.currentLoader.dispose();
                    pg.currentLoader = null;
                }
                if(pg.mapData != null)
                {
                    pg.mapData.close();
                }
                pg.mapData = null;
                disposed = true;
                return true;
            	
            case 8: // '\b'
                if(initializing) return true;
                // Maps the platform key code in x to a game key and releases it.
                releaseKey(KeyMap.toGameKey(x));
                return true;

            case 9: // '\t'
                if(initializing) return true;
                // Releases any swipe-held key before pressing, so a swipe hold and a key press do
                // not overlap.
                releaseHeldKey();
                pressKey(KeyMap.toGameKey(x));
                return true;
            	
            case 23: // '\027'
                if(initializing) return true;
                int direction;
                // The larger axis wins and ties go vertical: x -30, y 10 gives 3, which is left.
                if(Math.abs(x) > Math.abs(y))
                {
                    direction = x >= 0 ? 4 : 3;
                } else
                {
                    direction = y >= 0 ? 2 : 1;
                }
                // With the state machine active, a repeated swipe in the same direction keeps the
                // running countdown instead of restarting it.
                if(stateMachine != null && stateMachine.isActive()){
                    startHold(direction, 250, true);
                } else{
                    startHold(direction, 250, false);
                }
                break;

            case 25: // '\031'
            	// Pointer down: every button is released first, then every button under the point
            	// presses its key. pressAt returns 11 for no hit. This event is not blocked by
            	// initialization, so the null check guards it before step 14.
            	releaseButtons();
            	
            	int keyCode;
            	int screenX = x;
            	int screenY = y;
            	pg = this;
            	if(pg.touchButtons != null)
                {
                    try
                    {
                        for(int i = 0; i < pg.touchButtons.length; i++)
                        {
                            keyCode = pg.touchButtons[i].pressAt(screenX, screenY);
                            if(keyCode != 11)
                            {
                            	pg.releaseHeldKey();
                                pg.pressKey(keyCode);
                            }
                        }
                    }
                    catch(Exception exception1)
                    {
                        System.out.println("error in keydown");
                    }
                }                
                break;

            case 26: // '\032'
            	screenX = x;
            	screenY = y;
            	pg = this;
            	if(pg.touchButtons != null)
                {
                    try
                    {
                        for(int i = 0; i < pg.touchButtons.length; i++)
                        {
                            // Pointer up: only buttons currently pressed are checked.
                            // releaseButtons then releases everything anyway, wherever the pointer
                            // was lifted.
                            if(!pg.touchButtons[i].isPressed()) continue;
                            int released = pg.touchButtons[i].releaseAt(screenX, screenY);
                            if(released != 11)
                            {
                                pg.releaseKey(released);
                            }
                        }
                    }
                    catch(Exception exception1)
                    {
                        System.out.println("error in keyup");
                    }
                }
            	releaseButtons();
                break;
            case 21:
                if(initializing) return true;
                // Events 21 and 22 press and release key 0 directly.
                keyCode = 0;                
                pressKey(keyCode);
                break;
            	
            case 22:
                if(initializing) return true;
                keyCode = 0;                
                releaseKey(keyCode);
                break;
            
            default:
            	break;
        }     
        return false;
    }

    /**
     * Presses the key (a repeat is ignored by pressKey) and remembers it. The hold length in steps
     * is millis / tickMillis, so 250 gives 5. A different key first releases the previous hold.
     */
    private void startHold(int arg0, int millis, boolean keepHeld)
    {
        if(arg0 != heldKey)
            releaseHeldKey();
        pressKey(arg0);
        heldKey = arg0;
        if(keepHeld && holdTicks > 0)
            return;
        holdTicks = millis / tickMillis;
    }

    /**
     * Acts only while a hold is running; keys pressed without a hold are left down.
     */
    private void releaseHeldKey()
    {
        if(holdTicks > 0)
        {
            releaseKey(heldKey);
            holdTicks = 0;
        }
    }

    /**
     * The pressed flag is set before any early return, so the matching releaseKey still clears it
     * later.
     */
    private void pressKey(int arg0){
        if(pressed[arg0])
            return;
        if(!pressed[arg0])
            pressedCount++;
        pressed[arg0] = true;
        int k = arg0;        
        PykeGame pg = this;
        // Key 11 is dropped when the state machine is inactive, and key 5 is dropped on screen 2.
        if(k == 11 && !pg.stateMachine.isActive())
        {
            return;
        }
        if(k == 5 && pg.stateMachine.screen == 2){
            return;
        }
        // Key 5 moves a pausable state machine from state 0 to state 8. If the state machine is
        // inactive, it is opened and the key goes no further.
        if(k == 5)
        {
            if(pg.stateMachine.state == 0 && pg.stateMachine.canPause){
                pg.stateMachine.changeState(8);
            }
            if(!pg.stateMachine.isActive())
            {
                pg.stateMachine.show(false, true);
                return;
            }
        }
        // Routing order: an active state machine takes the key, else a scene layer with focus,
        // else the world.
        if(pg.stateMachine.isActive())
        {
            pg.stateMachine.keyPressed(k);
        }else if(pg.sceneLayer.hasFocus()){
           pg.sceneLayer.keyPressed(k);
        } else
        {
            pg.world.keyPressed(k);
        }
    }

    /**
     * Mirrors pressKey: releases of keys that are not down are ignored, and the count drops only
     * for keys that were down.
     */
    private void releaseKey(int arg0){       
        if(!pressed[arg0])
            return;
        if(pressed[arg0])
            pressedCount--;
        pressed[arg0] = false;
        int k = arg0;
        PykeGame pg = this;
        if(k == 11 && !pg.stateMachine.isActive())
        {
            return;
        }
        // Key 5 releases are dropped on screen 18 or in state 8, as well as key 11 when the state
        // machine is inactive.
        if(k == 5 && pg.stateMachine.screen == 18){
            return;
        }
        if(k == 5 && pg.stateMachine.state == 8){
            return;
        }
        if(pg.stateMachine.isActive()){
        	pg.stateMachine.keyReleased(k);
        } else if(pg.sceneLayer.hasFocus()){
        	pg.sceneLayer.keyReleased(k);
        } else{
        	pg.world.keyReleased(k);
        }
    }

    public final void showNotice(int messageId){
        // Builds a dialog as wide as the play area minus 16 pixels (224 for areaWidth 240) and
        // sets transitionState to 1, so the tick loop shows it once it is ready.
        transitionState = 1;
        int width = areaWidth - 16;
        sceneLayer.dialog = sceneLayer.createDialog((short) 8, (short) width, (short) 8, 3, (short) 8, (short) 0, (short) 1, (short) -1, (short) -1,
                true, false);
        sceneLayer.dialog.setFlags(16);
    }

    private void loadSettings(){
        // A non-zero result from reading record 0 means saved settings exist: two booleans, then
        // two ints. With no record, savedLevel becomes 66 and the other settings keep their field
        // defaults.
        if(saveStore.read(0, saveBuffer, 0) != 0){
            saveStream.wrap(saveBuffer, 0, saveBuffer.length);
            try {
                musicEnabled = saveStream.readBoolean();
                sfxEnabled = saveStream.readBoolean();
            } catch (IOException e) {
                System.out.println("IO Exception " + e);
            }
            savedLevel = saveStream.readInt();
            savedBest = saveStream.readInt();
            return;
        }
        savedLevel = 66;
    }

    private void saveSettings(){
        // Writes two booleans and two ints into the 32-byte buffer, the shape loadSettings reads,
        // then stores only the bytes written (the stream position) in record 0. Write failures are
        // ignored.
        saveStream.wrap(saveBuffer, 0, 32);
        try {
            saveStream.writeBoolean(world.showMarkers);
            saveStream.writeBoolean(world.hideFound);
        } catch (IOException e) {
            System.out.println("IO Exception " + e);
        }
        saveStream.writeInt(musicPlayer.getVolume());
        saveStream.writeInt(musicPlayer.track);
        try {
            saveStore.write(0, saveBuffer, 0, saveStream.position);
        } catch (IOException e) {
        }
    }
    
    /**
     * Full screen height minus the button bar and hint line: 320 - 80 - 0 = 240 without a hint
     * font, or 222 with a hint font 12 pixels tall.
     */
    public final int getAvailableHeight(){
        return super.getHeight() - bottomBarHeight - getHintHeight();
    }

    public final void setShowOverlay(boolean arg0){
        showOverlay = arg0;
    }

    /**
     * Storing a font gives the hint line a height in getHintHeight and lets paint draw the status
     * texts.
     */
    public final void setHintPanel(BitmapFont arg0, int arg1){
        hintPanel = arg0;
    }

    /**
     * An id of -1 clears that side; any other id replaces its text. Each buffer holds 32 chars, is
     * created on first use and is bound to the string table, so step 6 must have run.
     */
    public final void setStatusTexts(int arg0, int arg1){
        if(arg0 != -1)
        {
            if(statusTexts[0] == null){
                statusTexts[0] = new TextBuffer(32, stringTable);
            }
            statusTexts[0].clear();
            statusTexts[0].appendText(arg0);
        } else if(statusTexts[0] != null){
            statusTexts[0].clear();
        }
        if(arg1 != -1)
        {
            if(statusTexts[1] == null)
                statusTexts[1] = new TextBuffer(32, stringTable);
            statusTexts[1].clear();
            statusTexts[1].appendText(arg1);
        } else
        if(statusTexts[1] != null)
            statusTexts[1].clear();
    }

    /**
     * Hint line height is the font height plus 6 pixels, so a 12-pixel font gives 18; without a
     * hint font it is 0.
     */
    public final int getHintHeight()
    {
        if(hintPanel != null)
            return hintPanel.metrics.height + 1 + 5;
        else
            return 0;
    }
}
