package com.ralvidor.pykegame;

import io.buffer.BinaryStream;
import javax.microedition.lcdui.Graphics;

/**
 * Holds one level's play state: a fixed pool of 19 sprites, the camera, the level countdown with
 * its sliding HUD box, and stage progression. Positions are Q8 fixed point, so 256 units make one
 * pixel.
 */
public final class GameField {

    // ── constants ───────────────────────────────────────────────────────────────
    public static final int GROUND_DECEL = -7680;
    public static final int CATCH_DECEL = -7680;
    /**
     * Added to bonusScore once per millisecond of frame time, so a full second adds 50000.
     */
    public static final int BONUS_RATE = 50;
    /**
     * Milliseconds that updateSpawn keeps the stage's id-1 sprites triggered before stage
     * advances.
     */
    public static final int SPAWN_DELAY = 2000;
    public static final int TIMER_BOX_H = 2;

    // ── references ──────────────────────────────────────────────────────────────
    public PykeGame game;

    // per-slot key flags (boolean[13]); slot n is stored at index n - 1
    public Object[] slotFlags;
    public int[] slotLimits;

    // ── level state ─────────────────────────────────────────────────────────────
    public short levelId;
    public LevelData level;
    public int stage;
    public int spawnTimer;
    public boolean touchMode;
    public boolean paused;
    public int phase;
    public int phaseTimer;
    public boolean bonusReady;  // set once fewer than 15 s remain while in phase 2
    public int bonusScore;   // grows while bonusReady is set
    public boolean timerActive;  // is the level countdown running
    public int timeLeft;      // ms remaining on level timer

    // ── entity tracking — fixed-size pool of 19 slots ───────────────────────────
    public Sprite[] sprites;
    public short[] activeIndices;
    public int activeCount;
    //  layout: [0] kind 1  [1..2] kind 2  [3..10] kind 3  [11..18] kind 4
    public int sectionAStart, sectionBStart, sectionCStart;
    public Sprite player;
    public Sprite lastSprite;

    // ── camera ──
    public SmoothMover camera;
    /**
     * viewX and viewY are the world position of the screen's top-left corner, already multiplied
     * by scale.
     */
    public int viewX, viewY;               // screen scroll (Q8 world units)
    public int scaleX, scaleY;             // map-pixel -> world scale (Q8)
    public int worldWidth, worldHeight;                         // world extent (Q8) = map_px * scale
    public short velocityX, velocityY;          // extra scroll added to viewX/viewY, reset every update
    public int deltaX, deltaY;              // last per-frame scroll change before limiting (Q8)
    public int lastViewX, lastViewY;              // previous viewX/viewY (Q8)

    public int startX, startY;                   // map pixel size (Q8)

    // ── timer HUD ───────────────────────────────────────────────────────────────
    public int timerBoxWidth, timerBoxHeight;
    public int timerTextY;                   // Y pos of clock text inside the timer box

    // ── animated sprite (sequence 9) ────────────────────────────────────────────
    public game.sprite.Sprite clock;

    // ── fonts / rendering ───────────────────────────────────────────────────────
    public TextFont font;
    public TileMap hud;

    // ── constructor ─────────────────────────────────────────────────────────────
    public GameField(PykeGame g) {
        game = g;
        levelId = -1;

        // font
        font = game.fontPool.acquire((short) 0);

        camera = new SmoothMover(this);

        // hud tile map
        hud = new TileMap(this);
        hud.setIndex(0);

        // input slot flags + limits
        // Four input slots, each with a 13-key bitset and a limit of 13.
        slotFlags  = new Object[4];
        slotLimits = new int[4];
        // Every row starts cleared with a limit of 13, which pressButton and clearSlot restore
        // afterwards.
        for (int i = 0; i < 4; i++) {
            boolean[] row = new boolean[13];
            for (int j = 0; j < 13; j++) row[j] = false;
            slotFlags[i] = row;
            slotLimits[i] = 13;
        }

        // pre-allocate entity pool
        sprites = new Sprite[19];
        activeIndices = new short[19];
        // The whole pool is built once here. Sprites are later only activated and released, never
        // reallocated.
        for (int i = 0; i < 19; i++) {
            Sprite s = new Sprite();
            sprites[i] = s;
            s.owner = this;
            if (s.display == null) {
                s.display = new game.sprite.Sprite(game.imageCache, 0);
            } else {
                s.display.setSequence(0);
            }
        }

        // set section boundaries and assign default sprite kinds
        sectionAStart = 0;
        for (int i = 0; i < 1; i++) {
            sprites[0].kind = 1;
        }
        sectionBStart = 1;
        for (int i = 0; i < 2; i++) {
            sprites[1 + i].kind = 2;
        }
        sectionCStart = 3;
        // Kinds 3 and 4 both fill 8 slots. checkPairs relies on 8 when it scans kind 3 from index
        // 3.
        for (int i = 0; i < 8; i++) {
            sprites[3 + i].kind = 3;
        }
        for (int i = 0; i < 8; i++) {
            sprites[11 + i].kind = 4;
        }

        clock = new game.sprite.Sprite(game.imageCache, 9);

        // measure timer HUD box dimensions
        font = font;
        TextBuffer buf = g.textBuffer;
        buf.reset();
        buf.appendString("X:XX:XX");
        int textW = font.measure(buf);
        // With a measured width of 40 px, the box is 60 px wide.
        timerBoxWidth = textW + (textW / 2);        // text × 1.5 horizontal padding
        timerBoxHeight = font.metrics.height * TIMER_BOX_H; // two line-heights tall
        phase = 0;
        phaseTimer = 0;
        timerTextY = 1;
    }

    public final void pressButton(int slot) {
        if (game.isStageDone()) return;
        // While this physics pass runs, slot 1's limit holds the pressed key. It is set back to 13
        // below, so the value only affects applyPhysics calls made inside this method.
        slotLimits[0] = slot;
        boolean[] flags = getSlotFlags(1);
        flags[slot] = true;

        if (!paused) {
            for (int i = 0; i < activeCount; i++) {
                Sprite s = sprites[activeIndices[i]];
                if (s.physics == 1) {
                    s.applyPhysics();
                }
            }
        }
        slotLimits[0] = 13;

        // A grounded player gets a 400 boost on every press, even while the game is paused.
        if (player != null && player.isGrounded()) {
            player.boost(400);
        }
    }

    public final void releaseButton(int slot) {
        if (!game.busy && game.isStageDone()) return;
        boolean[] flags = getSlotFlags(1);
        flags[slot] = false;

        for (int i = 0; i < activeCount; i++) {
            Sprite s = sprites[activeIndices[i]];
            if (s.physics == 1) {
                s.applyPhysics();
            }
        }
    }

    // ── per-frame update ─────────────────────────────────────────────────────────
    public final void update(int dt) {
        // A level whose map width is -1 has no playfield, so nothing is stepped.
        if (level == null || level.mapWidth == -1) return;
        if (lastSprite != null) {
            camera.moveTo(lastSprite.centerX, lastSprite.centerY, 1300);
        }
        camera.step(dt);
        // An expired countdown reloads the same level, not the next one.
        if (timerActive && timeLeft == 0) {
            exitLevel(false);
        }
        clock.update(dt);
        // While paused, sprites neither move nor age. Dead ones are still purged so that player
        // and lastSprite references do not go stale.
        if (paused) {
            removeDeadSprites();
            rebuildActiveList();
            return;
        }
        if (player != null) nudgePlayer(dt);

        // tick level timer
        if (!game.isStageDone() && timerActive) {
            // Clamps at zero instead of going negative. Zero is the expiry test checked at the top
            // of update.
            if (dt > timeLeft) {
                timeLeft = 0;
            } else {
                timeLeft -= dt;
            }
        }

        // clear extra scroll for this frame
        velocityX = 0;
        velocityY = 0;

        // update all active sprites
        for (int i = 0; i < activeCount; i++) {
            Sprite s = sprites[activeIndices[i]];
            advanceSprite(s, dt);
        }
        // Dead sprites leave before collisions so that a removed sprite cannot be hit again in the
        // same frame.
        removeDeadSprites();
        checkPairs();
        rebuildActiveList();
        updateSpawn(dt);
        updatePhase(dt);
    }

    // advance one sprite: step, physics and display animation
    private static void advanceSprite(Sprite s, int dt) {
        s.step(dt);
        s.applyPhysics();
        if (s.display != null) s.display.update(dt);
    }

    // advance the timer-box phase and the bonus counter
    private void updatePhase(int dt) {
        // Phase 0 is hidden, 1 slides in, 2 is shown, and 3 slides out. Phases 1 and 3 last 500
        // ms.
        if (phase == 2) {
            if (bonusReady) {
                bonusScore += BONUS_RATE * dt;
            } else {
                int sec;
                // The bonus arms only once, when the countdown first shows under 15 whole seconds.
                // From then on it accrues every frame.
                if (timerActive && (sec = timeLeft / 1000) < 15) {
                    bonusReady = true;
                }
            }
        } else if (phaseTimer < dt) {
            // timer counts down to zero → move to next phase
            phaseTimer = 0;
            if (phase == 1) {
                phase = 2;
            } else if (phase == 3) {
                phase = 0;
            }
        } else {
            phaseTimer -= dt;
        }
    }

    // Render the game field: tile map, sprites in five layers, then the HUD.
    public final void render(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, game.gameWidth, game.gameHeight);

        if (level.mapWidth == -1) return;
        // touchMode is refreshed on every render from the stage-done state.
        touchMode = game.isStageDone();
        if (isDemo()) return;

        clampCamera();

        // draw main tile map layer
        hud.draw(g, viewX >> 8, viewY >> 8, level.bgmIndex, level.dayPhase);

        // draw sprites layer by layer, the player last within its layer
        for (int layer = 0; layer < 5; layer++) {
            for (int i = 0; i < activeCount; i++) {
                Sprite s = sprites[activeIndices[i]];
                if (s.display == null) continue;
                if (s.info.type == layer && s != player) {
                    s.draw(g);
                }
            }
            // The player is drawn after the other sprites of its layer, so it appears on top of
            // them.
            if (player != null && player.info.type == layer) {
                player.draw(g);
            }
        }

        drawHud(g);
    }

    // draw the level timer box and the player's meter
    private void drawHud(Graphics g) {
        drawClock(g);
        int hudCellW = hud.getTileWidth();
        int hudCellH = hud.getTileHeight();
        // The meter hugs the top-right corner with a 5 px margin. It is half a tile wide and two
        // tiles tall.
        if (player == null) return;
        drawBar(g, game.gameWidth - (hudCellW >> 1) - 5, 5,
                hudCellW >> 1, hudCellH << 1,
                player.pending, player.info.colorIndex << 8, 0);
    }

    private void drawClock(Graphics g) {
        boolean animating = false;
        int timerY = 0;
        TextBuffer buf = game.textBuffer;

        if (phase == 2) {               // static timer
            animating = true;
            timerY = 0;
        } else if (phase == 1) {                // slide timer in from top
            animating = true;
            // phaseTimer runs from 500 down to 0, so the box moves from a full box height above
            // the screen down to 0. With a 20 px box and 250 ms left it sits at y = -10.
            timerY = phaseTimer * -timerBoxHeight / 500;
        } else if (phase == 3) {                // slide timer out to top
            animating = true;
            // This is the mirror of the slide-in. At 500 ms left the box is at 0, and at 0 it is
            // fully hidden.
            timerY = (500 - phaseTimer) * -timerBoxHeight / 500;
        }

        // Integer division drops the fraction, so 59999 ms shows as 0:59.
        int displaySec = timerActive ? timeLeft / 1000 : 0;

        if (animating) {
            int boxX = (game.gameWidth - timerBoxWidth) >> 1;
            g.setColor(790846);
            g.fillRect(boxX, timerY, timerBoxWidth, timerBoxHeight);
            g.setColor(430591);
            g.fillRect(boxX, timerY, 2, timerBoxHeight);
            g.fillRect(boxX + timerBoxWidth - 2, timerY, 2, timerBoxHeight);
            g.fillRect(boxX, timerY + timerBoxHeight - 2, timerBoxWidth, 2);
            int mins = displaySec / 60;
            int secs = displaySec % 60;
            buf.reset();
            buf.appendInt(mins);
            buf.appendChar(':');
            // Pads the seconds to two digits, so 65 s reads 1:05.
            if (secs < 10) buf.appendChar('0');
            buf.appendInt(secs);
            int textW = font.measure(buf);
            font.draw(g, buf, (game.gameWidth - textW) >> 1, timerY + timerTextY);
        }
    }

    // draw a framed vertical meter filled to value / threshold of its height
    // padY: 0 = centerY is the top edge of the meter
    private void drawBar(Graphics g, int centerX, int centerY, int fullWidth, int cellH,
                         int value, int threshold, int padY) {
        if (fullWidth < 4) fullWidth = 4;
        short yOffset = 0;
        if (hud.tileSheet != null) yOffset = hud.tileSheet.labelOffset;
        // With padY 0, centerY names the top edge, so it is moved down to the bottom edge. The
        // fill then grows upward from there.
        if (padY == 0) centerY += cellH;

        fillRect(g, centerX - (fullWidth >> 1) - 2, centerY - cellH - 2 + yOffset,
                fullWidth + 4, cellH + 4, 0);
        g.setColor(15923711);
        g.drawRect(centerX - (fullWidth >> 1) - 2, centerY - cellH - 2 + yOffset,
                fullWidth + 4 - 1, cellH + 4 - 1);

        // For example, value 512, cellH 40 and threshold 1024 give a fill 20 px tall. Above 30% of
        // the height the color switches.
        int fillHeight = value * cellH / threshold;
        boolean warn = fillHeight > cellH * 30 / 100;
        int fillColor = warn ? 5157119 : 16730971;
        fillRect(g, centerX - (fullWidth >> 1), centerY - fillHeight + yOffset,
                fullWidth, fillHeight, fillColor);
    }

    private static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    // ── save / restore ───────────────────────────────────────────────────────────
    // Write/read the current level index.
    public final void writeState(BinaryStream out) {
        // Only the level index is saved. Loading restarts that level from its initial layout.
        out.writeShort(levelId);
    }

    public final void readState(BinaryStream in) {
        loadLevel(in.readShort(), false);
    }

    // ── level loading ─────────────────────────────────────────────────────────────
    // Full level reset + load.
    // If saveState is true, calls PykeGame.writeSave() after the level is loaded.
    public final void loadLevel(short newIndex, boolean saveState) {
        // Clearing order matters. Sprites release their records before the pools and image cache
        // are emptied, and the previous levelId is still known when checkSlotChange runs.
        game.releaseKeys();

        // clear all input slots
        for (int i = 0; i < 4; i++) {
            boolean[] flags = getSlotFlags(1 + i);
            for (int j = 0; j < 13; j++) flags[j] = false;
        }

        // release all sprites
        for (int i = 0; i < 19; i++) {
            sprites[i].release();
        }
        activeCount = 0;
        // With every sprite released, this leaves the active list empty.
        rebuildActiveList();

        // clear TileMap
        hud.unload();

        // clear pools
        game.objectPool.disposeUnused();
        game.bonusPool.clear();
        game.effectPool.clear();

        // clear ImageCache
        game.imageCache.clear();

        if (levelId != -1) {
            // Skipped on the first load, when no previous level exists.
            game.checkSlotChange(levelId, newIndex);
        }

        levelId = newIndex;
        player = null;
        stage = 1;
        spawnTimer = 0;
        lastSprite = null;
        velocityX = 0;
        velocityY = 0;
        touchMode = false;
        paused = false;
        timerActive = false;
        camera.moveTo(0, 0, 0);

        stopTimer();

        // load level data
        if (level != null) {
            level.clearEntities();
            level = null;
        }

        game.loadSlotFor(newIndex);
        level = new LevelData(game, newIndex);
        // A level without a map skips the tile map, camera and sprite setup entirely. Only music
        // and the menu check still run.
        if (level.mapWidth == -1) {
            startLevelMusic();
            return;
        }

        // load TileMap
        hud.load(level.mapWidth);
        hud.clampY = level.bgmIndex;

        // map-to-world scale (Q8)
        scaleX = (hud.tileSheet.pixelWidth << 8) / hud.tileSheet.columns;
        scaleY = (hud.tileSheet.pixelHeight << 8) / hud.tileSheet.rows;

        // world bounds
        startX = hud.getPixelWidth() << 8;
        startY = hud.getPixelHeight() << 8;
        worldWidth = hud.getPixelWidth() * scaleX;
        worldHeight = hud.getPixelHeight() * scaleY;

        // initial camera
        if (level.mapHeight != -1) {
            Record start = getLevelEntry(level.mapHeight);
            // The start record's posY and order are used as camera X and Y, matching how
            // spawnFromTemplate places sprites.
            camera.moveTo(start.posY << 8, start.order << 8, 0);
            // Zeroing these makes clampCamera's first frame compare against the origin.
            lastViewX = 0;
            lastViewY = 0;
        }

        // activate sprites
        for (int i = 0; i < level.entityCount; i++) {
            activateSprite((short) i);
        }

        startLevelMusic();
        // A zero-length update settles the camera and spawn state without advancing any time.
        update(0);
        rebuildActiveList();

        // start level timer
        if (level.startTime > 0) {
            // The extra millisecond makes the clock show the full start value at first. For
            // example, 60 s becomes 60001 ms and shows 1:00.
            startTimer(level.startTime * 1000 + 1);
            startPhase();
        } else {
            // Without a start time the box is put straight into slide-out with nothing left to
            // run, so it goes to hidden on the next update.
            phase = 3;
            phaseTimer = 0;
        }

        // save state
        if (saveState) {
            game.writeSave();
        }
    }

    // Take a free pool slot of the object's kind and set it up.
    // objectIndex : ObjectPool record index to look up
    // worldX, worldY: Q8 world coordinates
    // typeOverride : order passed to the sprite
    // Returns null and gives the record back when no slot accepts it.
    public final Sprite spawnSprite(short objectIndex, int worldX, int worldY, int typeOverride) {
        if (objectIndex == -1) return null;

        LevelObject entry = null;
        try {
            // An Error from the pool lookup is treated as "no such object" and spawns nothing.
            entry = (LevelObject) game.objectPool.acquire(objectIndex);
        } catch (Error e) {
            return null;
        }

        for (int i = 0; i < 19; i++) {
            Sprite slot = sprites[i];
            // A record can only fill a free slot whose kind equals the record's height.
            if (!slot.active && entry.height == slot.kind) {
                // info is set before canSpawn because that check reads it. On refusal it is
                // cleared again.
                slot.info = entry;
                if (slot.canSpawn()) {
                    slot.active = true;
                    slot.info = entry;
                    slot.dead = false;
                    slot.setCenterX(worldX);
                    slot.centerY = worldY;
                    slot.setState((short) entry.layer);
                    slot.setCollisionMode(2);
                    slot.setOrder(typeOverride);
                    // Object index 4 always becomes the player and the camera target.
                    if (objectIndex == 4) {
                        setPlayer(slot);
                    }
                    return slot;
                }
                slot.info = null;
            }
        }

        // When no slot accepts the record, it is handed back so the pool does not leak it.
        game.objectPool.release(entry);
        return null;

    }

    // spawn a sprite from a level entity record.
    // entityIndex: index into LevelData.entities; gives the position and stage data
    // order: order override, or -1 to use the record's fourth value
    private Sprite spawnFromTemplate(short objectIndex, short entityIndex, int order) {
        ByteRecord srcRec = (ByteRecord) level.entities[entityIndex];
        int resolvedOrder = (order == -1) ? srcRec.fourth : order;

        Sprite sprite = spawnSprite(
                objectIndex,
                srcRec.posY << 8,
                (srcRec.order << 8) - 1,
                resolvedOrder);
        if (sprite == null) return null;
        sprite.stageId = srcRec.second;
        sprite.points = srcRec.third;
        return sprite;
    }

    // ── collision resolution ─────────────────────────────────────────────────────
    // Swap-and-truncate dead sprites out of the active array.
    private void removeDeadSprites() {
        for (int i = 0; i < activeCount; i++) {
            Sprite s = sprites[activeIndices[i]];
            if (!s.dead) continue;

            // References to the dying sprite are cleared first, and the other active sprites are
            // told about it, before its slot is released.
            if (s == player) player = null;
            if (s == lastSprite) lastSprite = null;

            for (int j = 0; j < activeCount; j++) {
                Sprite other = sprites[activeIndices[j]];
                if (other.parent == s) other.parent = null;
                if (other.behavior != null && other.behavior.mode != 0) {
                    other.behavior.onEvent(other, 2, 0, 0, s);
                }
            }

            // Swap-and-truncate: the last entry moves into i, and i-- makes the loop examine that
            // moved entry as well.
            activeIndices[i] = activeIndices[activeCount - 1];
            activeCount--;
            i--;
            s.release();
        }
    }

    // ── pairwise collision ───────────────────────────────────────────────────────
    private void checkPairs() {
        // scan the 3 section pairs
        collideGroups(1, 2, sectionAStart, sectionBStart, 1, 2); // kind 1 vs kind 2
        collideGroups(1, 3, sectionAStart, sectionCStart, 1, 8); // kind 1 vs kind 3
        collideGroups(2, 3, sectionBStart, sectionCStart, 2, 8); // kind 2 vs kind 3
    }

    private void collideGroups(int typeA, int typeB, int regionA, int regionB, int countA, int countB) {
        for (int i = regionA; i < regionA + countA; i++) {
            Sprite a = sprites[i];
            if (!a.active) continue;
            // Only for same-type groups does the inner scan start after i, so no pair is tested
            // twice. Different groups scan the whole of group B.
            int limit = (typeA == typeB) ? i + 1 : regionB;
            for (int j = limit; j < regionB + countB; j++) {
                Sprite b = sprites[j];
                if (!b.active || !overlaps(a, b)) continue;
                switch (typeA) {
                    case 1:
                        switch (typeB) {
                            case 2:
                                applyCollisionA(a, b);
                                break;
                            case 3:
                                applyCollisionC(a, b);
                                break;
                        }
                        break;
                    case 2:
                        switch (typeB) {
                            case 3:
                                applyCollisionD(a, b);
                                break;
                        }
                        break;
                }
            }
        }
    }

    private static boolean overlaps(Sprite a, Sprite b) {
        int aL = a.centerX - a.info.startX;
        int aR = a.centerX + a.info.startX;
        int bL = b.centerX - b.info.startX;
        // info.startX acts as a horizontal half-width around centerX, and touching edges count as
        // overlap.
        if (aL > b.centerX + b.info.startX || aR < bL) return false;
        int aH = a.getHitHeight();
        // A zero hit height means the sprite takes no part in collisions, so it is tested before
        // anything else.
        if (aH == 0) return false;
        int bH = b.getHitHeight();
        if (bH == 0) return false;
        // centerY is the bottom edge, and the hit box extends upward by the hit height.
        int aTop = a.centerY - aH;
        int aBot = a.centerY;
        int bTop = b.centerY - bH;
        return aTop <= b.centerY && aBot >= bTop;
    }

    private void applyCollisionA(Sprite a, Sprite b) {
        // The four frame checks keep a sprite that is already in one of those states from being
        // hit again.
        if (a.part.group == b.info.height) {
            if (b.part.frame != b.info.animFrames
                    && b.part.frame != b.info.animSpeed
                    && b.part.frame != b.info.hitMask
                    && b.part.frame != b.info.collisionGroup) {
                boolean grounded = false;
                b.accelerate(GROUND_DECEL);
                grounded = b.pending == 0;
                if (grounded) {
                    b.setState((short) b.info.animSpeed);
                    // When the decel uses up all pending, b is launched up and slightly back.
                    b.speedY = -800;
                    b.speedX = -128;
                } else {
                    b.setState((short) b.info.animFrames);
                }
                return;
            }
        } else if (!a.isFalling() && !a.isGrounded()) {
            // The arguments are swapped, so applyCollisionB sees the kind-2 sprite first.
            applyCollisionB(b, a);
            return;
        }
    }

    private static void applyCollisionB(Sprite a, Sprite b) {
        if (a.part.group == b.info.height && b.part.frame != b.info.animFrames) {
            b.setState((short) b.info.animFrames);
            b.accelerate(GROUND_DECEL);
            if (b.pending == 0) {
                b.setTimer(7000);
            }
        }
    }

    private void applyCollisionC(Sprite a, Sprite b) {
        if (b.info.id == 0) {
            if (a.part.group == 2 && b.part.frame == 1) {
                b.accelerate(CATCH_DECEL);
                if (b.pending == 0) {
                    b.setState((short) 3);
                } else {
                    b.setState((short) b.info.animFrames);
                }
            }
        } else {
            if (!pushSprites(a, b)) return;
        }
    }

    private void applyCollisionD(Sprite a, Sprite b) {
        pushSprites(a, b);
    }

    private boolean pushSprites(Sprite a, Sprite b) {
        if (!a.part.solid && !b.part.solid) return false;
        // Sprites of type 0 or 1 are never pushed. Returning false tells applyCollisionC that
        // nothing was resolved.
        if (a.info.type <= 1 || b.info.type <= 1) return false;
        // Only the non-solid sprite moves, and lastX decides which side it came from. When both
        // are solid, neither moves.
        if (!a.part.solid) {
            if (a.lastX < b.centerX) {
                pushApart(a, b, 1);
            } else if (a.lastX > b.centerX) {
                pushApart(a, b, -1);
            }
        } else if (!b.part.solid) {
            if (b.lastX < a.centerX) {
                pushApart(b, a, 1);
            } else if (b.lastX > a.centerX) {
                pushApart(b, a, -1);
            }
        }
        return true;

    }

    private static void pushApart(Sprite mover, Sprite anchor, int dir) {
        // Sets the mover so that the two half-widths just touch, then steps one more unit outward
        // so the overlap test no longer passes.
        mover.setCenterX(anchor.centerX - (anchor.info.startX + mover.info.startX) * dir - dir);
    }

    // ── active list ──────────────────────────────────────────────────────────────
    private void rebuildActiveList() {
        activeCount = 0;
        for (int i = 0; i < 19; i++) {
            if (sprites[i].active) {
                activeIndices[activeCount++] = (short) i;
            }
        }
    }

    // ── sprite spawning ──────────────────────────────────────────────────────────
    // Stage progression: while spawnTimer runs, wait for the player to pass the
    // current stage's id-1 sprite; otherwise finish the level or, once no other
    // sprites of the stage remain, trigger the id-1 sprites and start the timer.
    private void updateSpawn(int dt) {
        // Levels with a gravity value of zero have no stage progression.
        if (level.gravity > 0) {
            if (spawnTimer > 0) {
                Sprite spawner = null;
                boolean inRange = false;
                for (int i = 0; i < activeCount; i++) {
                    Sprite s = sprites[activeIndices[i]];
                    if (s.info.id != 1 || s.stageId != stage) continue;
                    spawner = s;
                    // The Q8 distance of two map cells: cellWidth << 8, times 2.
                    int proximity = hud.getCellWidth() << 9;
                    if (player == null) break;
                    if (s.facing == 1) {
                        // Range is measured from the player, so the stage waits while no player is
                        // present.
                        inRange = player.centerX <= spawner.centerX - proximity;
                    } else {
                        inRange = player.centerX >= spawner.centerX + proximity;
                    }
                    break;
                }
                if (inRange) {
                    spawner.setState((short) 0);
                    if (spawnTimer <= dt) {
                        spawnTimer = 0;
                        stage++;
                    } else {
                        spawnTimer -= dt;
                    }
                }
            } else if (level.scrollLocked && stage >= level.gravity) {
                exitLevel(true);
            } else {
                int pending = countPending();
                // Type-2 sprites count by their points, and everything else counts one each. The
                // id-1 triggers only fire when nothing is left.
                if (pending == 0) {
                    for (int i = 0; i < activeCount; i++) {
                        Sprite s = sprites[activeIndices[i]];
                        if (s.stageId == stage && s.info.id == 1) {
                            s.setState((short) 1);
                        }
                    }
                    spawnTimer = SPAWN_DELAY;
                }
            }
        }
    }

    // apply acceleration nudge when player is in 'layer' or 'rotation' state
    private void nudgePlayer(int dt) {
        if (player.part == player.info.parts[player.info.layer]
                || player.part == player.info.parts[player.info.rotation]) {
            // (0x10 * dt) >> 4 equals dt, so the nudge is one unit per millisecond.
            player.accelerate(0x10 * dt >> 4);
        }
    }

    // ── pause / resume ───────────────────────────────────────────────────────────
    public final void setPaused(boolean on) {
        paused = on;
        if (!paused) {
            boolean[] flags = getSlotFlags(1);
            // Keys 3 and 4 that are still held are pressed again on resume, which reapplies their
            // effect after the pause.
            if (flags[3]) pressButton(3);
            if (flags[4]) pressButton(4);
        }
    }

    // ── input slot queries — get input slot key-flag bitsets ────────────────────
    public final boolean[] getSlotFlags(int slot) {
        return (boolean[]) slotFlags[slot - 1];
    }

    public final int getSlotLimit(int slot) {
        return slotLimits[slot - 1];
    }

    // ── input ────────────────────────────────────────────────────────────────────
    // Reset key state and close input slots.
    public final void clearSlot(int slot) {
        // Slot 0 only releases the game's keys and leaves every row untouched.
        if (slot != 0) {
            boolean[] flags = (boolean[]) slotFlags[slot - 1];
            for (int j = 0; j < 13; j++) flags[j] = false;
            slotLimits[slot - 1] = 13;
        }
        game.releaseKeys();
    }

    // ── sound ────────────────────────────────────────────────────────────────────
    // Apply sound enable/disable.
    public final void setSoundEnabled(boolean on) {
        game.sound.setEnabled(on);
    }

    // Play a sound effect.
    public final void playEffect(int sfxIndex) {
        game.sound.playOnce(sfxIndex);
    }

    // ── level timer ──────────────────────────────────────────────────────────────
    private void startTimer(int durationMs) {
        // With noTimer set, the countdown never runs, although timeLeft is still stored.
        timerActive = !game.noTimer;
        timeLeft = durationMs;
    }

    // Stop the level countdown timer.
    public final void stopTimer() {
        timerActive = false;
    }

    private void startPhase() {
        if (!game.noTimer) {
            // A restart while the box is already showing does not slide it in again. The bonus is
            // reset in either case.
            if (phase == 0) {
                phase = 1;
                phaseTimer = 500;
            }
            bonusScore = 0;
            bonusReady = false;
        }
    }

    // Slide the timer box out.
    public final void beginEnding() {
        phase = 3;
        phaseTimer = 500;
    }

    // ── level flow ───────────────────────────────────────────────────────────────
    private void exitLevel(boolean goToEnding) {
        if (goToEnding) {
            finishLevel();
            return;
        }
        game.gameField.loadLevel(levelId, false);
    }

    private void setPlayer(Sprite s) {
        if (s == null) return;
        if (player != null) player.setSelected(0);
        player = s;
        player.setSelected(1);
        lastSprite = player;
    }

    public final int countGoals() {
        int count = 0;
        for (int i = 0; i < 19; i++) {
            Sprite s = sprites[i];
            if (s.active && s.info.id == 3) count++;
        }
        return count;
    }

    private int countPending() {
        int remaining = 0;
        for (int i = 0; i < activeCount; i++) {
            Sprite s = sprites[activeIndices[i]];
            int id = s.info.id;
            if (id != 1 && s.stageId == stage) {
                if (id == 2) {
                    remaining += s.points;
                } else {
                    remaining++;
                }
            }
        }
        return remaining;
    }

    // Clear input state, update sprites with physics mode 1, then load the
    // next level (or restart when in demo mode on level 1).
    private void finishLevel() {
        boolean[] flags = getSlotFlags(1);
        for (byte b = 0; b < flags.length; b = (byte)(b + 1)) flags[b] = false;

        for (int i = 0; i < activeCount; i++) {
            Sprite s = sprites[activeIndices[i]];
            if (s.physics == 1) {
                s.applyPhysics();
            }
        }

        if (!game.isDemo() || levelId != 1) {
            game.gameField.loadLevel(nextLevelId(), true);
        } else {
            game.restart();
        }
    }

    // next level index, wrapping after 6 levels
    private short nextLevelId() {
        // Wraps after level 5 back to 0, and loading level 0 enters the menu.
        return (short) ((levelId + 1) % 6);
    }

    // ── coordinate helpers ───────────────────────────────────────────────────────
    // Convert Q8 world coordinate to screen pixel (X-axis).
    public final int toScreenX(int worldQ8) {
        // Scales to world units, subtracts the view, then drops the Q8 fraction to give a pixel.
        return ((worldQ8 * scaleX >> 8) - viewX) >> 8;
    }

    // Convert Q8 world coordinate to screen pixel (Y-axis).
    public final int toScreenY(int worldQ8) {
        return ((worldQ8 * scaleY >> 8) - viewY) >> 8;
    }

    private Record getLevelEntry(short entityIndex) {
        return level.entities[entityIndex];
    }

    private static boolean isDemo() {
        return false;
    }

    // ── camera clamping ──────────────────────────────────────────────────────────
    // Compute the screen-scroll offset (viewX, viewY) and add the extra
    // scroll velocity.  Called once per frame before rendering.
    private void clampCamera() {
        // gameWidth << 7 is half the screen in Q8, so the camera position ends up at the screen's
        // center.
        viewX = ((camera.posX * scaleX) >> 8) - (game.gameWidth << 7);
        viewY = ((camera.posY * scaleY) >> 8) - (game.gameHeight << 7);

        // constrain X scroll to world bounds
        if (game.gameWidth << 8 < worldWidth) {
            if (viewX < 0) {
                viewX = 0;
            } else if (viewX >= worldWidth - (game.gameWidth << 8)) {
                viewX = worldWidth - (game.gameWidth << 8);
            }
        } else {
            // A world narrower than the screen is centered rather than clamped.
            viewX = (worldWidth >> 1) - (game.gameWidth << 7);
        }

        // constrain Y scroll to world bounds
        if (game.gameHeight << 8 < worldHeight) {
            // Top and bottom clamping are each switched off when bgmIndex or dayPhase is nonzero,
            // which lets the view run past that edge.
            if (viewY < 0 && level.bgmIndex == 0) {
                viewY = 0;
            } else if (viewY >= worldHeight - (game.gameHeight << 8) && level.dayPhase == 0) {
                viewY = worldHeight - (game.gameHeight << 8);
            }
        } else if (level.bgmIndex == 0 && level.dayPhase == 0) {
            viewY = (worldHeight >> 1) - (game.gameHeight << 7);
        }

        // limit X scroll change to 1280 (Q8) per frame while out of bounds
        if (viewX != lastViewX && (lastViewX < 0 || lastViewX > worldWidth - (game.gameWidth << 8))) {
            deltaX = viewX - lastViewX;
            int stepX = 1280;
            if (1280 > PykeGame.absValue(deltaX)) {
                stepX = deltaX;
            } else if (deltaX < 0) {
                stepX = -1280;
            }
            viewX = lastViewX + stepX;
        }

        // limit Y scroll change to 1280 (Q8) per frame while out of bounds
        if (viewY != lastViewY && (lastViewY < 0 && level.bgmIndex == 0
                || lastViewY > worldHeight - (game.gameHeight << 8) && level.dayPhase == 0)) {
            deltaY = viewY - lastViewY;
            int stepY = 1280;
            if (1280 > PykeGame.absValue(deltaY)) {
                stepY = deltaY;
            } else if (deltaY < 0) {
                stepY = -1280;
            }
            viewY = lastViewY + stepY;
        }

        // The capped view is remembered before velocity is added, so the extra scroll never
        // carries into the next frame's limit.
        lastViewX = viewX;
        lastViewY = viewY;

        // finally add the extra scroll velocity
        viewX += velocityX * scaleX;
        viewY += velocityY * scaleY;
    }

    // ── helpers ──────────────────────────────────────────────────────────────────
    // Spawn a sprite for a level entity record whose posX is 0.
    private void activateSprite(short entityIndex) {
        Record rec = level.entities[entityIndex];
        // Only records with posX 0 spawn at level load.
        if (rec.posX != 0) return;
        ByteRecord srcRec = (ByteRecord) rec;
        spawnFromTemplate((short) srcRec.first, entityIndex, srcRec.fourth);
    }

    // Pass the level's tile set id to the game and enter the menu on level 0.
    private void startLevelMusic() {
        if (level.tileSetId != -1) {
            game.checkStage(level.tileSetId);
        }
        // Level 0 opens the menu each time it loads.
        if (levelId == 0) {
            game.menu.enter(true, false, false);
        }
    }


}
