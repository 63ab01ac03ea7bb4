package com.ralvidor.pykegame;

import com.ralvidor.DataReader;
import com.ralvidor.ui.Graphics;

// Per-level glue: owns the camera, the terrain viewport and the actor pool.
public final class LevelController {
    // ----- Collaborators -----
    public PykeGame  game;            // root game
    public Viewport  view;            // terrain rendering
    public Camera    effects;         // camera target (x, y in 24.8)
    public TextLayout font;             // HUD font

    // ----- Level data -----
    public Level     levelData;       // data of the loaded level
    public short     levelIndex;      // index of the loaded level, -1 if none
    public int       wave;            // spawn wave counter for enemies
    public int       spawnTimer;      // delay before spawning the next wave

    // ----- Actor pool (19 slots) -----
    public Actor[] sprites = new Actor[19];
    public short[] spriteOrder = new short[19];       // indirection so removal is cheap (swap with last active)
    public int     activeCount;
    public Actor   selected;          // actor the camera follows
    public Actor   focus;             // the player, gets input focus + energy regen

    // ----- Sprite group indices -----
    // sprites[] is partitioned by actor type so collision checks only scan the relevant range:
    //   [0]      type 1
    //   [1..2]   type 2
    //   [3..10]  type 3
    //   [11..18] type 4
    public int groupStart;
    public int groupMid;
    public int groupEnd;

    // ----- HUD state machine -----
    // phase 0 = idle (no popup), 1 = sliding in, 2 = fully visible, 3 = sliding out
    public int phase;
    public int phaseTimer;            // countdown within current phase, in ms
    public int textY;                 // y-offset of the text inside the timer panel
    public int panelWidth;            // computed from timer text width + padding
    public int panelHeight;

    // ----- Pause -----
    public boolean paused;            // while true, actors are not updated

    // ----- Low-time warning (set once fewer than 15 s remain) -----
    public int slideOffset;
    public boolean slideActive;

    // ----- Camera scroll state -----
    public short scrollX;             // additional pixel offset layered on top of effects cam
    public short scrollY;
    public int   cameraX, cameraY;    // final 24.8 camera position after clamp/lerp
    public boolean frozen;            // mirrors game.isMeterFull() at render time
    public int   centerX, centerY;    // level size in tiles, 24.8

    // ----- Cached scale ratios (24.8 fixed) -----
    public int   scaleX, scaleY;      // world->screen scale derived from tileset dims
    public int   worldWidth, worldHeight;

    // ----- Level timer (counts down in milliseconds) -----
    public boolean timerRunning;
    public int     timeLeft;

    // ----- Shared animation + camera bookkeeping -----
    public com.ralvidor.slic.Animation effectBank;
    public int    deltaX, deltaY;     // last camera correction toward the target
    public int    prevCameraX, prevCameraY;

    // ----- Input slot system -----
    // 4 slots of 13 key flags each.
    public int[]    slotCounts = new int[4];       // per-slot value, 13 when no key is set
    public Object[] slotFlags = new Object[4];        // boolean[13] per slot

    public LevelController(PykeGame game) {
        this.game = game;
        this.levelIndex = -1;     // no level loaded yet

        // HUD setup: grab the font, then size the timer panel from the
        // "X:XX:XX" probe text.
        this.font = game.hud.getFont((short) 0);
        this.effects = new Camera(this);
        this.view = new Viewport(this);
        this.view.load(0);

        // Slot init: 4 slots of 13 flags each, fully cleared.
        for (int s = 0; s < 4; s++) {
            boolean[] bits = new boolean[13];
            this.slotFlags[s] = bits;
            for (int i = 0; i < 13; i++) {
                bits[i] = false;
            }
            this.slotCounts[s] = 13;
        }

        // Actor pool: 19 actors, each with its own animation on the main script.
        for (int i = 0; i < 19; i++) {
            Actor a = new Actor();
            this.sprites[i] = a;
            a.game = this;
            if (a.sprite == null) {
                a.sprite = new com.ralvidor.slic.Animation(this.game.mainScript, 0);
            } else {
                a.sprite.setSequence(0);
            }
        }

        // Tag each pool slot with the actor type it may hold.
        int idx = 0;
        this.groupStart = idx;
        for (int i = 0; i < 1; i++) {
            this.sprites[idx].speed = 1;
            idx++;
        }

        this.groupMid = idx;
        for (int i = 0; i < 2; i++) {
            this.sprites[idx].speed = 2;
            idx++;
        }

        this.groupEnd = idx;
        for (int i = 0; i < 8; i++) {
            this.sprites[idx].speed = 3;
            idx++;
        }

        // Remaining 8 slots hold type 4.
        for (int i = 0; i < 8; i++) {
            this.sprites[idx].speed = 4;
            idx++;
        }

        this.effectBank = new com.ralvidor.slic.Animation(this.game.mainScript, 9);
        this.font = this.font;
        TextBuffer hudText = game.stage;
        hudText.clear();
        hudText.appendString("X:XX:XX");
        int textWidth = this.font.measureWidth(hudText);
        // Panel is one and a half times the probe text width, e.g. text 40 px wide gives a 60 px
        // panel.
        this.panelWidth  = textWidth + textWidth / 2;
        // Panel height is two font lines, leaving room above and below the single line of timer
        // text.
        this.panelHeight = this.font.font.height * 2;
        this.phase       = 0;
        this.phaseTimer  = 0;
        this.textY       = 1;
    }

    // Marks a key as pressed and lets group-1 actors react to it.
    public final void triggerSlot(int slot) {
        if (this.game.isMeterFull()) {
            return;
        }

        // slotCounts[0] holds the pressed key index only while group-1 actors run
        // checkTransitions; it goes back to 13 (no key) right after.
        this.slotCounts[0] = slot;
        boolean[] bits = this.getSlotFlags(1);
        bits[slot] = true;

        // While paused the key bit is still recorded, so setPaused(false) can re-send it later.
        if (!this.paused) {
            for (int i = 0; i < this.activeCount; i++) {
                Actor sprite = this.sprites[this.spriteOrder[i]];
                if (sprite.group != 1) {
                    continue;
                }
                sprite.checkTransitions();
            }
        }

        this.slotCounts[0] = 13;
        // Each key press takes 400 off the focus actor's stun, so pressing keys shortens a stun.
        if (this.focus != null && this.focus.isStunned()) {
            this.focus.reduceStun(400);
        }
    }

    // Counterpart of triggerSlot: clear the bit and broadcast to group 1.
    public final void releaseSlot(int slot) {
        // Releases are dropped only when the meter is full and the game is not inside its update.
        // Otherwise the bit is cleared, so keys do not stay stuck as held.
        boolean masked = !this.game.updating && this.game.isMeterFull();
        if (masked) {
            return;
        }

        boolean[] bits = this.getSlotFlags(1);
        bits[slot] = false;

        // Releases are broadcast even while paused, unlike presses.
        for (int i = 0; i < this.activeCount; i++) {
            Actor sprite = this.sprites[this.spriteOrder[i]];
            if (sprite.group != 1) {
                continue;
            }
            sprite.checkTransitions();
        }
    }

    // Per-frame tick:
    //   1. Camera follow, level end when the timer has run out, shared animation step.
    //   2. While paused, only dead actors are reaped.
    //   3. Focus energy regen, timer countdown.
    //   4. Per-actor update, dead-actor reaping, collision resolution.
    //   5. Wave spawning and timer-panel phase tick.
    public final void update(int elapsedMs) {
        // A width of -1 marks a level with no playable map (music only), so nothing is simulated.
        if (this.levelData == null) {
            return;
        }
        if (this.levelData.width == -1) {
            return;
        }

        Actor tracked = this.selected;
        if (tracked != null) {
            this.effects.moveTo(tracked.posX, tracked.posY, 1300);
        }
        this.effects.step(elapsedMs);

        // The expiry check runs before this frame's countdown. A timer that reaches 0 below ends
        // the level on the next update.
        if (this.timerRunning && this.timeLeft == 0) {
            this.finishLevel(false);
        }

        this.effectBank.tick(elapsedMs);

        if (this.paused) {
            this.removeDeadSprites();
            this.rebuildActiveList();
            return;
        }

        if (this.focus != null) {
            this.updateFocus(elapsedMs);
        }

        // Drain timer only while the meter is not full.
        if (!this.game.isMeterFull() && this.timerRunning) {
            if (elapsedMs > this.timeLeft) {
                this.timeLeft = 0;
            } else {
                this.timeLeft -= elapsedMs;
            }
        }

        // Scroll offsets are cleared before actors update, so an offset lasts only for the frame
        // in which an actor sets it.
        this.scrollX = 0;
        this.scrollY = 0;

        for (int i = 0; i < this.activeCount; i++) {
            Actor sprite = this.sprites[this.spriteOrder[i]];
            updateSprite(sprite, elapsedMs);
        }

        // Reaping comes before collisions so finished actors cannot be hit again. Collisions scan
        // the sprites[] ranges directly, and the list is rebuilt afterwards.
        this.removeDeadSprites();
        this.resolveCollisions();
        this.rebuildActiveList();
        this.updateSpawning(elapsedMs);
        this.updatePhase(elapsedMs);
    }

    // Per-actor tick: physics first, trigger transitions second,
    // animation advance last.
    private static void updateSprite(Actor sprite, int elapsedMs) {
        sprite.update(elapsedMs);
        sprite.checkTransitions();
        if (sprite.sprite != null) {
            sprite.sprite.tick(elapsedMs);
        }
    }

    // HUD finite state machine for the level-clock panel.
    //   phase 0 -> idle
    //   phase 1 -> sliding in
    //   phase 2 -> fully visible
    //   phase 3 -> sliding out
    // In phase 2, once fewer than 15 s remain, slideOffset starts advancing.
    private void updatePhase(int elapsedMs) {
        if (this.phase == 2) {
            if (this.slideActive) {
                // Once the low-time warning starts, slideOffset grows by 50 per ms without limit,
                // e.g. a 20 ms frame adds 1000.
                this.slideOffset += 50 * elapsedMs;
                return;
            }

            // Uses whole seconds, so the warning begins when timeLeft drops below 15000 ms.
            if (this.timerRunning) {
                int secs = this.timeLeft / 1000;
                if (secs < 15) {
                    this.slideActive = true;
                }
            }
        } else if (this.phaseTimer < elapsedMs) {
            this.phaseTimer = 0;
            if (this.phase == 1) {
                this.phase = 2;
            } else if (this.phase == 3) {
                this.phase = 0;
            }
        } else {
            this.phaseTimer -= elapsedMs;
        }
    }

    // Top-level draw:
    //   1. Clear screen.
    //   2. Refresh `frozen` from game.isMeterFull().
    //   3. Lock check (currently never locked) bails before world draw.
    //   4. Apply camera, draw terrain viewport, then actors layer by layer,
    //      the focus last within its layer.
    //   5. Draw HUD panel on top.
    public final void render(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.game.scaledWidth, this.game.scaledHeight);

        // levelData is read without a null check here, unlike in update, so render must not run
        // before the first loadLevel.
        if (this.levelData.width == -1) {
            return;
        }

        // frozen is refreshed every frame before drawing, so it always reflects the meter state at
        // render time.
        this.frozen = this.game.isMeterFull();
        if (isLocked()) {
            return;
        }

        this.updateCamera();
        // Camera values are 24.8, so >> 8 gives whole pixels for the terrain.
        this.view.draw(
            g,
            this.cameraX >> 8,
            this.cameraY >> 8,
            this.levelData.openTop,
            this.levelData.bonus
        );

        // Layers 0 to 4 are drawn in order. Within each layer the focus actor is drawn after the
        // others, so it appears on top.
        for (int layer = 0; layer < 5; layer++) {
            for (int i = 0; i < this.activeCount; i++) {
                Actor sprite = this.sprites[this.spriteOrder[i]];
                if (sprite.sprite != null && sprite.definition.group == layer && sprite != this.focus) {
                    sprite.draw(g);
                }
            }

            if (this.focus != null && this.focus.definition.group == layer) {
                this.focus.draw(g);
            }
        }

        this.renderStatusPanel(g);
    }

    // HUD wrapper: timer popup + an energy bar in the top-right corner.
    // The bar shows focus.energy against focus.definition.height << 8.
    private void renderStatusPanel(Graphics g) {
        this.renderTimer(g);
        // Gauge size comes from the viewport: half its width wide and twice its height tall.
        int gaugeWidth = this.view.getWidth();
        int gaugeHeight = this.view.getHeight();
        if (this.focus == null) {
            return;
        }
        this.renderGauge(
            g,
            this.game.scaledWidth - (gaugeWidth >> 1) - 5,
            5,
            gaugeWidth >> 1,
            gaugeHeight << 1,
            this.focus.energy,
            this.focus.definition.height << 8,
            0
        );
    }

    // Draw the slide-in / sit / slide-out level-clock popup.
    //   phase 2 -> sit in place
    //   phase 1 -> slide down from above the screen
    //   phase 3 -> slide up off the screen
    // The remaining time is drawn centered as M:SS.
    private void renderTimer(Graphics g) {
        int state = 0;
        int offsetY = 0;
        TextBuffer text = this.game.stage;

        if (phase == 2) {
            state = 1;
            offsetY = 0;
        } else if (phase == 1) {
            state = 1;
            int travel = -panelHeight;
            // Slide-in offset goes from -panelHeight at phaseTimer 500 to 0 at 0, e.g. height 20
            // and timer 250 gives -10.
            offsetY = this.phaseTimer * travel / 500;
        } else if (phase == 3) {
            state = 1;
            int travel = -panelHeight;
            // Slide-out runs the other way, e.g. height 20 and timer 100 gives -16, reaching -20
            // at 0.
            offsetY = (500 - this.phaseTimer) * travel / 500;
        }

        int remainingSeconds = 0;
        if (this.timerRunning) {
            // With the timer stopped the panel shows 0:00.
            remainingSeconds = this.timeLeft / 1000;
        }

        if (state != 0) {
            int boxX = (this.game.scaledWidth - this.panelWidth) >> 1;
            g.setColor(790846);
            g.fillRect(boxX, offsetY, this.panelWidth, this.panelHeight);
            g.setColor(430591);
            g.fillRect(boxX, offsetY, 2, this.panelHeight);
            g.fillRect(boxX + this.panelWidth - 2, offsetY, 2, this.panelHeight);
            g.fillRect(boxX, offsetY + this.panelHeight - 2, this.panelWidth, 2);

            // Formats as M:SS, e.g. 75 s gives "1:15" and 5 s gives "0:05". Minutes are not
            // padded.
            int mm = remainingSeconds / 60;
            int ss = remainingSeconds % 60;
            text.clear();
            text.appendInt(mm);
            text.appendChar(':');
            if (ss < 10) {
                text.appendChar('0');
            }
            text.appendInt(ss);

            TextLayout font = this.font;
            int totalWidth = font.measureWidth(text);
            font.drawText(g, text, (this.game.scaledWidth - totalWidth) >> 1, offsetY + this.textY);
        }
    }

    // Vertical meter bar with a frame and a fill that goes red at or below 30%.
    //   top == 0 -> `y` is the top edge of the bar, otherwise its bottom edge.
    //   value    = current value
    //   max      = full value
    private void renderGauge(Graphics g, int x, int y, int width, int height, int value, int max, int top) {
        // Width is at least 4 px so the fill is never thinner than the 2 px frame padding.
        if (width < 4) {
            width = 4;
        }

        int extraY = 0;
        if (this.view.tileset != null) {
            extraY = this.view.tileset.flags;
        }

        if (top == 0) {
            // With top == 0 the bar is moved down so y becomes the bottom edge that the fill grows
            // up from.
            y += height;
        }

        // The frame rectangle is 2 px larger than the bar on every side.
        fillColorRect(g, x - (width >> 1) - 2, y - height - 2 + extraY, width + 4, height + 4, 0);
        g.setColor(15923711);
        g.drawRect(x - (width >> 1) - 2, y - height - 2 + extraY, width + 4, height + 4);

        // Fill is proportional to value, e.g. value 5120, max 10240, height 40 gives 20 px. It
        // turns red at or below 12 px (30% of 40).
        int fill = value * height / max;
        int color = fill > 30 * height / 100 ? 5157119 : 16730971;
        fillColorRect(g, x - (width >> 1), y - fill + extraY, width, fill, color);
    }

    private static void fillColorRect(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    // Unpause and reset the timer panel state to phase 0 (idle, hidden).
    public final void resetPhase() {
        this.paused = false;
        this.phase = 0;
        this.phaseTimer = 0;
    }

    // Persist just the current level id; everything else is rebuilt from level
    // data on load.
    public final void save(DataReader dr) {
        // Only the level index is written; load rebuilds everything from it. Reads must stay in
        // step with this one short.
        dr.writeShort(this.levelIndex);
    }

    // Restore from a savestate by reloading the saved level.
    public final void load(DataReader dr) {
        this.loadLevel(dr.readShort(), false);
    }

    // --- Full level reload --------------------------------------------------
    //
    // Sequence:
    //   1. Release held keys and clear all input slots.
    //   2. Release every pooled actor and reset the viewport.
    //   3. Clear the game caches and the main script, and release the previous
    //      level's resources.
    //   4. Reset per-level fields (focus, wave, timer, etc).
    //   5. Drop the old level data and load the new one. If its width is -1
    //      only the music is started; otherwise the viewport and scales are
    //      set up, the camera is placed on the start entry, all entries are
    //      spawned and the timer panel is started.
    //   6. Save the game if `keepProgress` is set.
    public final void loadLevel(short levelIndex, boolean keepProgress) {
        // Held keys are released before the slots are cleared, so no stale press survives the
        // reload.
        this.game.releaseKeys();

        // Zero out all 4 input slots.
        for (int i = 0; i < 4; i++) {
            // getSlotFlags is 1-based, hence 1 + i.
            boolean[] bits = this.getSlotFlags(1 + i);
            for (int j = 0; j < 13; j++) bits[j] = false;
        }

        // Every slot is released, active or not, then the order list is rebuilt, which leaves it
        // empty.
        for (int i = 0; i < 19; i++) {
            this.sprites[i].release();
        }
        this.activeCount = 0;
        this.rebuildActiveList();
        this.view.reset();

        this.game.definitionCache.clear();
        this.game.resourceCache.clear();
        this.game.assetCache.clear();
        this.game.mainScript.clear();

        // Release the previous level's resources only if a level was loaded.
        if (this.levelIndex != -1) {
            this.game.unloadSprites(this.levelIndex, levelIndex);
        }

        this.levelIndex = levelIndex;
        this.focus = null;
        this.wave = 1;
        this.spawnTimer = 0;
        this.selected = null;
        this.scrollX = 0;
        this.scrollY = 0;
        this.frozen = false;
        this.paused = false;
        this.timerRunning = false;
        // The camera target is reset to the origin and only moved again if the level names a start
        // entry.
        this.effects.moveTo(0, 0, 0);
        this.stopTimer();

        if (this.levelData != null) {
            this.levelData.unload();
            this.levelData = null;
        }

        this.game.loadLevel(levelIndex);
        // The new Level is built only after the old one is unloaded and the caches are cleared.
        this.levelData = new Level(this.game, levelIndex);

        if (this.levelData.width == -1) {
            this.playIntro();
            return;
        }

        // Derive world dims from the tileset, snap the camera to the start
        // entry, then spawn every placed actor.
        this.view.load(this.levelData.width);
        this.view.openTop = this.levelData.openTop;
        // Scale ratios are 24.8 fixed point, e.g. fields 32 and 16 give 512 (2.0).
        this.scaleX = (this.view.tileset.startY << 8) / this.view.tileset.frameCount;
        this.scaleY = (this.view.tileset.frameDelay << 8) / this.view.tileset.startX;
        // The tile counts are kept in 24.8 as well.
        this.centerX = this.view.tilesWide() << 8;
        this.centerY = this.view.tilesHigh() << 8;
        this.worldWidth = this.view.tilesWide() * this.scaleX;
        this.worldHeight = this.view.tilesHigh() * this.scaleY;

        if (this.levelData.height != -1) {
            LevelEntity spawn = this.getLevelEntry(this.levelData.height);
            this.effects.moveTo(spawn.x << 8, spawn.y << 8, 0);
            // Zeroing the previous camera gives the step limit in updateCamera a known starting
            // point.
            this.prevCameraX = 0;
            this.prevCameraY = 0;
        }

        for (int i = 0; i < this.levelData.entityCount; i++) {
            this.spawnFromSlot((short)i);
        }

        this.playIntro();
        // update(0) runs one zero-time frame, so the camera follows the spawned focus and finished
        // actors are reaped before the first drawn frame.
        this.update(0);
        this.rebuildActiveList();

        if (this.levelData.timeLimit > 0) {
            // The extra 1 ms keeps the first display at the full limit, e.g. 90 s gives 90001 ms,
            // shown as 1:30 rather than 1:29.
            this.startTimer(this.levelData.timeLimit * 1000 + 1);
            this.startRun(); // show the timer panel
        } else {
            // Phase 3 with timer 0 goes straight to phase 0 on the next tick, so the panel stays
            // hidden.
            this.phase = 3; // no time limit -> hide the timer panel
            this.phaseTimer = 0;
        }

        if (keepProgress) {
            // Progress is saved only after the level is fully set up and spawned.
            this.game.saveState();
        }
    }

    // --- Sprite spawn / lookup ----------------------------------------------
    //
    // spawnSprite tries every pooled Actor, finds a free one whose pool type
    // matches the definition's triggerId, binds it to the definition, and
    // initializes position + state. Special handling:
    //   - spriteId 4 (player) auto-promotes to focus via setFocus.
    //   - An Error while loading the definition returns null.
    //   - If no slot fits, the loaded definition is released and null returned.
    public final Actor spawnSprite(short spriteId, int x, int y, int value) {
        if (spriteId == -1) {
            return null;
        }

        SpriteDefinition def = null;
        try {
            // Loading errors (any Error, e.g. out of memory) mean no spawn rather than a crash.
            def = (SpriteDefinition)this.game.definitionCache.get(spriteId);
        } catch (Error ex) {
            return null;
        }

        for (int i = 0; i < 19; i++) {
            Actor actor = this.sprites[i];
            // The actor's speed field holds the pool type set in the constructor. A definition
            // only fits slots whose type equals its triggerId.
            if (!actor.active && def.triggerId == actor.speed) {
                actor.definition = def;
                // If reset fails, the slot stays free and the search goes on to the next matching
                // slot.
                if (!actor.reset()) {
                    actor.definition = null;
                    continue;
                }

                actor.active = true;
                // definition is set again because reset may have changed it.
                actor.definition = def;
                actor.finished = false;
                actor.setX(x);
                actor.setY(y);
                actor.setState((short)actor.definition.idleState);
                actor.setFacing(2);
                actor.onEvent(value);
                // Sprite id 4 becomes the focus, which also makes it the camera target.
                if (spriteId == 4) {
                    this.setFocus(actor);
                }
                return actor;
            }
        }

        // No free slot of the right type -- release the definition we just loaded.
        this.game.definitionCache.release(def);
        return null;
    }

    // Reads a placed entity from the level table and forwards to spawnSprite.
    // spawnId==-1 means "use the level-table value"; otherwise it overrides it.
    private Actor spawnEntity(short spriteId, short entityIndex, int spawnId) {
        EntityParams entry = (EntityParams) this.levelData.entities[entityIndex];
        int v = (spawnId == -1) ? entry.spawnValue : spawnId;
        // Positions become 24.8, and y is one unit above the placed row.
        Actor a = this.spawnSprite(spriteId, entry.x << 8, (entry.y << 8) - 1, v);
        if (a == null) {
            return null;
        }
        // cooldown holds the actor's wave number and delay its count. Both drive wave spawning and
        // enemy counting.
        a.cooldown = entry.wave;
        a.delay = entry.count;
        return a;
    }

    // --- Sprite reaping -----------------------------------------------------
    //
    // Walk the active list; for any actor flagged finished, purge it from
    // everyone's links (focus / selected / controller / trigger) and return it
    // to the pool via swap-with-last compaction.
    private void removeDeadSprites() {
        for (int i = 0; i < this.activeCount; i++) {
            // Reaping goes through spriteOrder, so only actors in the active list are checked.
            Actor dying = this.sprites[this.spriteOrder[i]];
            if (!dying.finished) {
                continue;
            }

            // Links to the dying actor are cleared before release so none of them can point at a
            // reused slot.
            if (dying == this.focus) {
                this.focus = null;
            }
            if (dying == this.selected) {
                this.selected = null;
            }

            for (int j = 0; j < this.activeCount; j++) {
                Actor other = this.sprites[this.spriteOrder[j]];
                if (other.controller == dying) {
                    other.controller = null;
                }
                // Every other actor with a nonzero trigger gets event 2 with the dying actor, even
                // if it had no link to it.
                if (other.trigger != null && other.trigger.id != 0) {
                    other.trigger.fire(other, 2, 0, 0, dying);
                }
            }

            // Compact: pull the last active index into this slot, then re-test
            // slot i next iteration.
            this.spriteOrder[i] = this.spriteOrder[this.activeCount - 1];
            this.activeCount--;
            i--;
            // release runs after compaction; the actor is already out of the active list.
            dying.release();
        }
    }

    /**
     * Checks type 1 against types 2 and 3, and type 2 against type 3.
     */
    private void resolveCollisions() {
        // With the constructor's layout: type 1 [0,1) against type 2 [1,3), type 1 [0,1) against
        // type 3 [3,11), and type 2 [1,3) against type 3 [3,11). Type 4 slots are never tested.
        this.collideGroups(1, 2, this.groupStart, this.groupMid,  1, 2);
        this.collideGroups(1, 3, this.groupStart, this.groupEnd,  1, 8);
        this.collideGroups(2, 3, this.groupMid,   this.groupEnd,  2, 8);
    }

    /**
     * Collides every active sprite in [startA, startA+countA) with every active
     * sprite in [startB, startB+countB) and dispatches to
     * the appropriate per-pair handler.
     */
    private void collideGroups(int groupId, int otherId, int startA, int startB,
                               int countA, int countB) {
        // Scans fixed sprites[] ranges rather than spriteOrder, so the active flag is checked per
        // slot.
        for (int i = startA; i < startA + countA; i++) {
            Actor a = this.sprites[i];
            if (!a.active) {
                continue;
            }

            // when groupId==otherId we must skip self-collision (start at i+1
            // so each unordered pair is checked exactly once).
            int jStart = (groupId == otherId) ? i + 1 : startB;
            for (int j = jStart; j < startB + countB; j++) {
                Actor b = this.sprites[j];
                if (!b.active || !overlaps(a, b)) {
                    continue;
                }

                switch (groupId) {
                    case 1:
                        switch (otherId) {
                            case 2: this.handleSpecialHit(a, b); break;
                            case 3: this.handleTypeHit(a, b);    break;
                            default: break;
                        }
                        break;

                    case 2:
                        switch (otherId) {
                            case 3: this.handleSlideHit(a, b); break;
                            default: break;
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * AABB test: half-width per side plus each actor's getRange()
     * forms the box. Returns false if either range is zero.
     */
    private static boolean overlaps(Actor a, Actor b) {
        // Horizontal extent is symmetric around posX by halfWidth. Edges that touch still count as
        // overlapping.
        int aLeft = a.posX - a.definition.halfWidth;
        int aRight = a.posX + a.definition.halfWidth;
        int bLeft = b.posX - b.definition.halfWidth;
        int bRight = b.posX + b.definition.halfWidth;
        if (aLeft > bRight || aRight < bLeft) {
            return false;
        }

        // A zero range means the actor takes part in no collisions this frame.
        int aHeight = a.getRange();
        if (aHeight == 0) {
            return false;
        }

        int bHeight = b.getRange();
        if (bHeight == 0) {
            return false;
        }

        // Vertical box runs from posY - range up to posY, so posY is the actor's bottom.
        int aTop = a.posY - aHeight;
        int aBottom = a.posY;
        int bTop = b.posY - bHeight;
        int bBottom = b.posY;
        return !(aTop > bBottom || aBottom < bTop);
    }

    /**
     * Type 1 x type 2 hit:
     *   - If the player's state targets the node's type, the node takes damage
     *     unless it is already in one of its hurt/knockout/guard/down states;
     *     at zero energy it is knocked out and flung back.
     *   - Else if the player is not invincible/stunned, the node may hit back.
     */
    private void handleSpecialHit(Actor player, Actor node) {
        // Damage applies only when the player's state targets the node's type. Nodes already in a
        // hurt, knockout, guard or down state ignore further hits.
        if (player.state.targetType == node.definition.triggerId) {
            if (node.state.id == node.definition.hurtState || node.state.id == node.definition.knockoutState
                || node.state.id == node.definition.guardState || node.state.id == node.definition.downState) {
                return;
            }

            // 7680 is 30 in 24.8 energy units.
            node.addEnergy(-7680);
            if (node.energy == 0) {
                node.setState((short)node.definition.knockoutState);
                // A knocked-out node is flung with fixed velocities, -800 horizontally and -128 on
                // velocity.
                node.velocityX = -800;
                node.velocity = -128;
            } else {
                node.setState((short)node.definition.hurtState);
            }
            return;
        }

        // If the player isn't invincible / stunned, the node may hit it.
        if (!player.isInvincible() && !player.isStunned()) {
            handleLinkHit(node, player);
        }
    }

    /**
     * `node` hits `other` when its state targets other's type and other is not
     * already hurt; at zero energy `other` is stunned.
     */
    private static void handleLinkHit(Actor node, Actor other) {
        // The hurt-state check stops damage being applied again every frame while the hurt state
        // lasts.
        if (node.state.targetType == other.definition.triggerId && other.state.id != other.definition.hurtState) {
            other.setState((short)other.definition.hurtState);
            other.addEnergy(-7680);
            if (other.energy == 0) {
                // Zero energy stuns the player for 7000.
                other.triggerStun(7000);
            }
        }
    }

    /**
     * Type 1 x type 3 hit. A kind-0 target in state 1 is damaged when the
     * player's state targets type 2; other kinds only get separated.
     */
    private void handleTypeHit(Actor player, Actor target) {
        // Kind 0 targets are damaged only in state 1. At zero energy they go to state 3 instead of
        // their hurt state.
        if (target.definition.kind == 0) {
            if (player.state.targetType == 2 && target.state.id == 1) {
                target.addEnergy(-7680);
                if (target.energy == 0) target.setState((short)3);
                else target.setState((short)target.definition.hurtState);
            }
        } else {
            // For kind != 0, only the separation check applies.
            if (this.pushApart(player, target)) return;
        }
    }

    /**
     * Type 2 x type 3 pairs only get the separation treatment.
     */
    private void handleSlideHit(Actor a, Actor b) {
        this.pushApart(a, b);
    }

    /**
     * Push a non-blocking actor left/right along X so it no longer overlaps a
     * blocking one. Does nothing unless at least one of the two states is
     * blocking and both actors are drawn above layer 1.
     *
     * Returns true if the pair qualified for separation.
     */
    private boolean pushApart(Actor dynamic, Actor static_) {
        // Nothing is pushed unless at least one state blocks and both actors are drawn above layer
        // 1.
        if (!dynamic.state.blocking && !static_.state.blocking) return false;
        if (dynamic.definition.group <= 1 || static_.definition.group <= 1) return false;
        // The mover is placed on the side it came from.
        if (!dynamic.state.blocking) {
            // The mover goes back to the side it came from, judged by prevX. If prevX equals the
            // other's posX, it stays put.
            if (dynamic.prevX < static_.posX) nudge(dynamic, static_, 1);
            else if (dynamic.prevX > static_.posX) nudge(dynamic, static_, -1);
        } else if (!static_.state.blocking) {
            if (static_.prevX < dynamic.posX) nudge(static_, dynamic, 1);
            else if (static_.prevX > dynamic.posX) nudge(static_, dynamic, -1);
        }
        return true;
    }

    private static void nudge(Actor mover, Actor target, int dir) {
        // Place mover just outside target on the chosen side, one extra unit
        // away so they don't re-collide on the next frame.
        int offset = (target.definition.halfWidth + mover.definition.halfWidth) * dir;
        // For example, target at 1000 with half widths 100 and 50 and dir 1 puts the mover at 849.
        // That is one unit clear of the 850 touch point, since touching edges still overlap.
        mover.setX(target.posX - offset - dir);
    }

    private void rebuildActiveList() {
        // The list is rebuilt in slot order, undoing the reordering from swap removal.
        this.activeCount = 0;
        for (int i = 0; i < 19; i++) {
            if (this.sprites[i].active) {
                this.spriteOrder[this.activeCount++] = (short)i;
            }
        }
    }

    // --- Wave spawning -------------------------------------------------------
    //
    // Only for levels with at least one wave:
    //   1. While spawnTimer > 0, find the first kind=1 actor of the current wave;
    //      once the focus has moved past it by the viewport span, set it to
    //      state 0 and count the timer down; when it expires the wave advances.
    //   2. If the level ends after its last wave and that wave is reached,
    //      the level is finished.
    //   3. Otherwise, when no enemies of the current wave remain, every kind=1
    //      actor of the wave is set to state 1 and a 2 s timer starts.
    private void updateSpawning(int elapsedMs) {
        // theme is the level's wave count; levels with none skip wave logic.
        if (this.levelData.theme <= 0) {
            return;
        }

        // While spawnTimer runs, no new wave starts. It only counts down once the focus is far
        // enough past the wave's first kind-1 actor.
        if (this.spawnTimer > 0) {
            Actor pod = null;
            boolean inside = false;

            // Find the first kind=1 actor tied to the current wave.
            for (int i = 0; i < this.activeCount; i++) {
                Actor actor = this.sprites[this.spriteOrder[i]];
                if (actor.definition.kind != 1) continue;
                if (actor.cooldown != this.wave) continue;

                pod = actor;
                // Has the focus moved past this actor by the viewport span,
                // in the actor's facing direction?
                int span = this.view.getSpan();
                if (this.focus == null) {
                    break;
                }
                if (actor.facing == 1) {
                    // span << 9 is twice the span in 24.8. Facing 1 needs the focus to the left of
                    // the actor by that amount.
                    inside = this.focus.posX <= pod.posX - (span << 9);
                } else {
                    inside = this.focus.posX >= pod.posX + (span << 9);
                }
                break;
            }

            // Without a qualifying actor or a passed focus, the timer is frozen at its value.
            if (inside) {
                pod.setState((short)0);
                if (this.spawnTimer <= elapsedMs) {
                    this.spawnTimer = 0;
                    this.wave++;
                } else {
                    this.spawnTimer -= elapsedMs;
                }
            }
            return;
        }

        // Last wave reached -> level complete.
        if (this.levelData.scrolls && this.wave >= this.levelData.theme) {
            this.finishLevel(true);
            return;
        }

        int remaining = this.countActiveEnemies();
        // New kind-1 actors start only when the current wave's count reaches zero.
        if (remaining != 0) return;

        // Out of enemies: start the wave's kind=1 actors and a fresh 2 s timer.
        for (int i = 0; i < this.activeCount; i++) {
            Actor actor = this.sprites[this.spriteOrder[i]];
            if (actor.cooldown == this.wave && actor.definition.kind == 1) {
                actor.setState((short)1);
            }
        }
        // The 2 s timer then holds the next wave until it drains while the focus is past the
        // kind-1 actor.
        this.spawnTimer = 2000;
    }

    // Player passive energy regeneration: while the character is in idle or
    // walk state, add elapsedMs to `focus.energy`.
    private void updateFocus(int elapsedMs) {
        // Compares state objects by identity against the definition's idle and walk entries.
        if (focus.state == focus.definition.frameStates[focus.definition.idleState]
            || focus.state == focus.definition.frameStates[focus.definition.walkState]) {
            // 16 * elapsedMs >> 4 equals elapsedMs, so regen is one energy unit per ms, e.g. 20 ms
            // adds 20.
            focus.addEnergy(16 * elapsedMs >> 4);
        }
    }

    // Toggle `paused`. Resuming re-sends keys 3 and 4 if they are still set.
    public final void setPaused(boolean paused) {
        this.paused = paused;
        if (paused) return;

        boolean[] bits = this.getSlotFlags(1);
        // Only keys 3 and 4 are re-sent on resume; any other held key needs a fresh press.
        if (bits[3]) this.triggerSlot(3);
        if (bits[4]) this.triggerSlot(4);
    }

    public final boolean[] getSlotFlags(int slot) {
        // Slots are 1-based here; 0 or 5 would go out of range.
        return (boolean[]) this.slotFlags[slot - 1];
    }

    public final int getSlotCount(int slot) {
        return this.slotCounts[slot - 1];
    }

    // Reset one of the 4 input slots (0 = none) and release held keys.
    public final void clearSlots(int slot) {
        if (slot != 0) {
            boolean[] bits = (boolean[]) this.slotFlags[slot - 1];
            for (int i = 0; i < 13; i++) {
                bits[i] = false;
            }
            this.slotCounts[slot - 1] = 13;
        }
        this.game.releaseKeys();
    }

    public final void setMusic(boolean play) {
        this.game.progress.setMusic(play);
    }

    public final void playSound(int soundId) {
        this.game.progress.playSound(soundId);
    }

    private void startTimer(int ms) {
        // With a save present the timer is loaded but never runs.
        this.timerRunning = !this.game.hasSave;
        this.timeLeft = ms;
    }

    public final void stopTimer() {
        this.timerRunning = false;
    }

    // Slides the timer panel in, unless game.hasSave is set.
    private void startRun() {
        if (!this.game.hasSave) {
            if (this.phase == 0) {
                this.phase = 1;
                // 500 ms matches the divisor used by renderTimer for the slide.
                this.phaseTimer = 500;
            }
            this.slideOffset = 0;
            this.slideActive = false;
        }
    }

    // Slide the timer panel out.
    public final void beginExit() {
        this.phase = 3;
        this.phaseTimer = 500;
    }

    // End a level. Two paths:
    //   - complete: clear keys and move on to the next level.
    //   - otherwise: reload the current level.
    private void finishLevel(boolean complete) {
        if (complete) {
            this.restartLevel();
            return;
        }
        // Failure reloads the same level through a screen wipe, without saving progress.
        this.game.board.startLevel(this.levelIndex, false);
    }

    // Make `sprite` the focus actor; the old focus loses control.
    private void setFocus(Actor sprite) {
        if (sprite == null) return;
        // The old focus gives up control (controller 0) before the new one takes it.
        if (this.focus != null) this.focus.setController(0);
        this.focus = sprite;
        this.focus.setController(1);
        this.selected = this.focus;
    }

    public final int countSpecialSprites() {
        int count = 0;
        for (int i = 0; i < 19; i++) {
            Actor a = this.sprites[i];
            if (!a.active) continue;
            if (a.definition.kind == 3) {
                count++;
            }
        }
        return count;
    }

    // Count active enemies of the current wave. Kind 2 actors count as
    // their `delay` value.
    private int countActiveEnemies() {
        int enemies = 0;
        for (int i = 0; i < this.activeCount; i++) {
            Actor actor = this.sprites[this.spriteOrder[i]];
            short kind = actor.definition.kind;
            if (kind == 1) continue;
            if (actor.cooldown != this.wave) continue;
            // Kind 2 actors count as their delay value and kind 1 actors do not count, e.g. one
            // plain enemy plus a kind-2 with delay 3 gives 4.
            enemies += kind == 2 ? actor.delay : 1;
        }
        return enemies;
    }

    // Clear held keys and move on to the next level; in demo mode level 1
    // calls game.resetPlayState() instead.
    private void restartLevel() {
        boolean[] p1Slots = this.getSlotFlags(1);
        for (byte i = 0; i < p1Slots.length; i++) {
            p1Slots[i] = false;
        }
        // Group-1 actors re-check transitions so they see the keys just cleared.
        for (int i = 0; i < this.activeCount; i++) {
            Actor a = this.sprites[this.spriteOrder[i]];
            if (a.group == 1) {
                a.checkTransitions();
            }
        }
        if (this.game.isDemo() && this.levelIndex == 1) {
            this.game.resetPlayState();
        } else {
            this.game.board.startLevel(this.nextLevelIndex(), true);
        }
    }

    // Next level index; levels cycle through 6 indices.
    private short nextLevelIndex() {
        // Wraps after index 5 back to 0, e.g. 5 gives 0.
        return (short)((this.levelIndex + 1) % 6);
    }

    // Map a level x/y coordinate into screen px.
    public final int toScreenX(int worldValue) {
        // Precedence gives ((world * scaleX >> 8) - cameraX) >> 8: scaled to 24.8 screen space,
        // then to whole pixels.
        return (worldValue * this.scaleX >> 8) - this.cameraX >> 8;
    }

    public final int toScreenY(int worldValue) {
        return (worldValue * this.scaleY >> 8) - this.cameraY >> 8;
    }

    // Read entity at `index` and, if it's a spawn entry, route to spawnEntity.
    private void spawnFromSlot(short index) {
        LevelEntity entry = this.levelData.entities[index];
        if (entry.type != 0) {
            return;
        }
        EntityParams enemy = (EntityParams) entry;
        this.spawnEntity((short)enemy.spriteId, index, enemy.spawnValue);
    }

    private static boolean isLocked() {
        return false;
    }

    // Return the level entity at `index`.
    private LevelEntity getLevelEntry(short index) {
        return this.levelData.entities[index];
    }

    // Per-frame camera tick.
    //
    // Steps:
    //   1. Project effects.x/y through the scale to land on world coordinates.
    //   2. Offset by half-viewport so the camera centers on the target.
    //   3. Clamp X into [0, worldWidth-viewport] or center on the world,
    //      depending on whether the world fits in the viewport.
    //   4. Clamp Y the same way, except at an edge the level leaves open
    //      (levelData.openTop / levelData.bonus).
    //   5. If the previous position was out of bounds, move toward the target
    //      by at most 1280 per axis instead of jumping.
    //   6. Add the scroll offsets into the final x/y.
    private void updateCamera() {
        // scaledWidth << 7 is half the screen width in 24.8, so the target lands at the screen
        // center.
        this.cameraX = (this.effects.x * this.scaleX >> 8) - (this.game.scaledWidth << 7);
        this.cameraY = (this.effects.y * this.scaleY >> 8) - (this.game.scaledHeight << 7);

        // X clamp: if world fits in viewport, lock to level center; otherwise
        // clamp into [0, worldWidth-viewport].
        if (this.game.scaledWidth << 8 < this.worldWidth) {
            if (this.cameraX < 0) {
                this.cameraX = 0;
            } else if (this.cameraX >= this.worldWidth - (this.game.scaledWidth << 8)) {
                this.cameraX = this.worldWidth - (this.game.scaledWidth << 8);
            }
        } else {
            // A world narrower than the screen is centered instead of clamped.
            this.cameraX = (this.worldWidth >> 1) - (this.game.scaledWidth << 7);
        }

        // Y clamp: same as X, except at edges the level leaves open.
        if (this.game.scaledHeight << 8 < this.worldHeight) {
            // An open top (openTop != 0) lets the camera go above 0, and bonus != 0 lets it go
            // past the bottom.
            if (this.cameraY < 0 && this.levelData.openTop == 0) {
                this.cameraY = 0;
            } else if (this.cameraY >= this.worldHeight - (this.game.scaledHeight << 8)
                    && this.levelData.bonus == 0) {
                this.cameraY = this.worldHeight - (this.game.scaledHeight << 8);
            }
        } else if (this.levelData.openTop == 0 && this.levelData.bonus == 0) {
            this.cameraY = (this.worldHeight >> 1) - (this.game.scaledHeight << 7);
        }

        // Limited step toward the target while coming back from out of bounds.
        if (this.cameraX != this.prevCameraX
            && (this.prevCameraX < 0 || this.prevCameraX > this.worldWidth - (this.game.scaledWidth << 8))) {
            this.deltaX = this.cameraX - this.prevCameraX;
            int step = 1280;
            if (1280 > PykeGame.absValue(this.deltaX)) step = this.deltaX;
            else if (this.deltaX < 0) step = -1280;
            this.cameraX = this.prevCameraX + step;
        }

        if (this.cameraY != this.prevCameraY
            && ((this.prevCameraY < 0 && this.levelData.openTop == 0)
                || (this.prevCameraY > this.worldHeight - (this.game.scaledHeight << 8)) && this.levelData.bonus == 0)) {
            this.deltaY = this.cameraY - this.prevCameraY;
            int step = 1280;
            if (1280 > PykeGame.absValue(this.deltaY)) step = this.deltaY;
            else if (this.deltaY < 0) step = -1280;
            this.cameraY = this.prevCameraY + step;
        }

        // Previous positions are stored before the scroll offsets are added, so scroll shake does
        // not feed the clamp or the step limit.
        this.prevCameraX = this.cameraX;
        this.prevCameraY = this.cameraY;
        this.cameraX += this.scrollX * this.scaleX;
        this.cameraY += this.scrollY * this.scaleY;
    }

    // Start the level's music; level 0 also starts game.intro.
    private void playIntro() {
        // A musicId of -1 means the level has no music.
        if (this.levelData.musicId != -1) {
            this.game.playMusic(this.levelData.musicId);
        }
        if (this.levelIndex == 0) {
            this.game.intro.play(true, false, false);
        }
    }
}
