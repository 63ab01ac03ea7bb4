/*
 * Runs one playable level. It owns a fixed pool of 49 actors split into six categories, the two
 * tile maps, the camera and the fight, cannon and drag controllers, and drives them each frame.
 * PykeGame feeds keys into handlePress and handleRelease, calls update with elapsed milliseconds
 * and then render; loadLevel tears everything down and rebuilds it from a Level, spawning actors
 * from the level's marker entities. Positions are 8.8 fixed point (value << 8), and most loops
 * walk activeIndexes, which rebuildActiveList refreshes. setState, followSelected and
 * updateStateMachine form a small state machine that freezes play while the camera pans to a
 * selected actor and back.
 */
package com.ralvidor.pykegame;

import io.buffer.BinaryStream;
import javax.microedition.lcdui.Graphics;

public class GameLevel {
   /**
    * The three payload keys that pickNextKind cycles focus through, in the order the static block
    * sets; spawnActor matches the same keys to give pykeOne, pykeTwo and bossActor their roles.
    */
   public static final byte[][] blockKinds;
   /**
    * Action values handed to spawnAt, picked by its index argument; spawnNear always passes index
    * 0.
    */
   public static final short[] layerIndexes = new short[]{0, 1};
   public PykeGame game;
   public TextRenderer hud;
   public Level levelData;
   /**
    * Per player, the key index handlePress is dispatching at the moment; 13 means none, because
    * key indexes run from 0 to 12.
    */
   public int[] layerCounts = new int[4];
   /**
    * Per player a boolean[13] of held keys, set on press and cleared on release; read through
    * getFlags with a 1-based player number.
    */
   public Object[] layerFlagSets = new Object[4];
   public Camera camera;
   /**
    * The actor followSelected steers the camera toward; the pan state machine waits for it to come
    * on screen.
    */
   public Actor selected;
   /**
    * Map-to-pixel ratio in 8.8 fixed point, derived from the tile info in loadLevel; 256 means one
    * pixel per map unit.
    */
   public int scaleX;
   public int scaleY;
   public TileMapLayer tileMap;
   public TileMapLayer backTileMap;
   /**
    * Every actor comes from this pool; spawnActor reuses inactive slots and creates no new actors.
    */
   public Actor[] actors = new Actor[49];
   /**
    * Pool indexes of active actors in the first activeCount entries; ascending after
    * rebuildActiveList, but removeFinished swaps entries out of order until the next rebuild.
    */
   public short[] activeIndexes = new short[49];
   public int activeCount;
   /**
    * Each groupNEnd holds the first pool slot of category N (0, 3, 9, 29, 41, 45), used as start
    * offsets by checkGroupPairs.
    */
   public int group1End;
   public int group2End;
   public int group3End;
   public int group4End;
   public int group5End;
   public int group6End;
   /**
    * The actor that takes input: selectActor gives it surfaceType 1, which handlePress and
    * handleRelease match on.
    */
   public Actor focusActor;
   public Actor pykeOne;
   public Actor pykeTwo;
   public Actor bossActor;
   /**
    * Raised by 400 on some hits and counted down to 0 in decayBonus while the boss is focused.
    */
   public int bonusTimer;
   public int waveNumber;
   public int waveTimer;
   public Indicator pykeOneIcon;
   public Indicator pykeTwoIcon;
   /**
    * Top-left of the view in 8.8 screen pixels, recomputed by clampCamera on each render;
    * toScreenX and toScreenY subtract it.
    */
   public int scrollX;
   public int scrollY;
   public HintOverlay hintOverlay;
   public LevelController pauseMenu;
   public ProgressBar progressGauge;
   public DuelController playerController;
   public LevelScene cannonController;
   public Board dragController;
   public short levelId;
   public boolean frozen;
   public int extraCounter;
   /**
    * Shake time left in milliseconds, capped at 3000 by addShake; update turns it into random
    * shakeX and shakeY offsets.
    */
   public int shakeTime;
   public short shakeX;
   public short shakeY;
   /**
    * Set by clampCamera to scroll plus half the screen size, which is the view centre in 8.8
    * pixels.
    */
   public int viewRight;
   public int viewBottom;
   public boolean overlayActive;
   /**
    * Map size in 8.8 map units (the Fixed pair) and in 8.8 screen pixels after scaling (the Px
    * pair), both set in loadLevel.
    */
   public int mapWidthFixed;
   public int mapHeightFixed;
   public int mapWidthPx;
   public int mapHeightPx;
   public boolean timerActive;
   /**
    * Countdown in milliseconds that runs only while timerActive; when it reaches 0, update calls
    * setOverlay(false).
    */
   public int timerValue;
   public int timerStart;
   /**
    * stateId 0 means no pan, 1 means panning toward selected, 2 means arrived and running the
    * subStateId step; stateTimer counts that step's milliseconds.
    */
   public byte stateId;
   public byte subStateId;
   public int stateTimer;
   public int activeGroup;
   public boolean selectionHeld;
   public Actor followTarget;
   public Entity followMarker;
   /**
    * Milliseconds until followTarget and followMarker are cleared; -1 keeps them until clearFollow
    * is called.
    */
   public int followTimer;
   public Indicator targetMarkerIcon;
   public Indicator lockIcon;
   public Indicator timerBarIcon;
   public boolean focusNearLeft;
   /**
    * Level-end flags rebuilt each unfrozen frame by resolveCollisions and markChanged; update ends
    * the level when focusNearLeft or bossWarning is set, or both pyke flags are.
    */
   public boolean pykeOneNearEdge;
   public boolean pykeTwoNearEdge;
   public boolean bossWarning;
   public boolean levelComplete;
   /**
    * levelTimer, attemptCount and graceTimer drive the text reveal in the bottom-left corner:
    * attemptCount is how many characters show, levelTimer waits for the next one, graceTimer
    * blinks the block after the last shown character.
    */
   public int levelTimer;
   public int attemptCount;
   public int graceTimer;
   public int flashFrames;
   public boolean cleared;
   public boolean bossMode;
   public boolean loadingSave;
   public Indicator pykeOneTab;
   public Indicator pykeTwoTab;
   public Indicator cursorIcon;
   /**
    * Tab positions in 8.8 screen pixels, laid out by layoutPaths; updateSlide moves the two pyke
    * tabs between these lanes and track edges.
    */
   public int laneTopA;
   public int laneBottomA;
   public int laneTopB;
   public int laneBottomB;
   public int trackRightEdge;
   public int trackLeftEdge;
   public int pykeTwoTargetX;
   public int pykeTwoTargetY;
   public int pykeOneTargetX;
   public int pykeOneTargetY;
   /**
    * Milliseconds into the 500 ms tab swap; 500 means done, and selectActor resets it to 0 when
    * focus moves to the other pyke.
    */
   public int slideProgress;
   public boolean slideLeftPykeOne;
   public boolean slideFlipped;
   public CircleWipe bannerView;
   public boolean focusChanged;
   /**
    * Set when a finished wipe should unfreeze play; update clears it and calls setFrozen(false)
    * once the wipe stops animating.
    */
   public boolean endPending;
   /**
    * Set when a key cut a wipe short; update finishes the wipe again at the end of that frame.
    */
   public boolean bannerPending;
   public boolean overlayOn;
   /**
    * Largest per-frame scroll change in 8.8 pixels (5 pixels) while the view comes back into
    * bounds; clampCamera uses the same value as a literal.
    */
   public final int maxScrollStep = 1280;
   public int scrollDeltaX;
   public int scrollDeltaY;
   public int lastScrollX;
   public int lastScrollY;
   /**
    * Milliseconds before key 2 can replay its sound; handlePress sets it to 1000 and update counts
    * it down.
    */
   public int bonusCountdown;

   /**
    * Builds every subsystem once; loadLevel reuses them for each level, so nothing here reads
    * level data. levelId -1 marks that no level is loaded yet, which loadLevel checks before
    * calling checkSlotChange.
    */
   public GameLevel(PykeGame game) {
      this.game = game;
      this.levelId = -1;
      this.hud = this.game.navigator.acquireSlot((short)0);
      this.camera = new Camera(this);
      this.tileMap = new TileMapLayer(this);
      this.tileMap.setMode(0);
      this.backTileMap = new TileMapLayer(this);
      this.backTileMap.setMode(1);
      // The front map keeps the background map as its parent.
      this.tileMap.parent = this.backTileMap;
      this.hintOverlay = new HintOverlay(this);
      this.progressGauge = new ProgressBar(this);
      this.pauseMenu = new LevelController(this);
      this.playerController = new DuelController(this);
      this.dragController = new Board(this);
      this.cannonController = new LevelScene(this);

      int index;
      // All four players' key sets start empty, with counter 13 meaning no key is being
      // dispatched.
      for(index = 0; index < 4; ++index) {
         boolean[] flags = new boolean[13];
         this.layerFlagSets[index] = flags;

         for(int key = 0; key < 13; ++key) {
            flags[key] = false;
         }

         this.layerCounts[index] = 13;
      }

      for(index = 0; index < 49; ++index) {
         Actor actor = this.actors[index] = new Actor();
         actor.game = this;
         // A fresh Actor may come without a sprite; one that already has a sprite is reset to
         // animation 0 instead.
         if (actor.sprite == null) {
            actor.sprite = new Indicator(this.game.mainFile, 0);
         } else {
            actor.sprite.setAnimation(0);
         }
      }

      // the actor pool is split into fixed slot ranges, one per actor category
      index = 0;
      // Slot counts per category are 3, 6, 20, 12, 4 and 4, which add up to 49, so the loops tag
      // every slot and the start offsets come out as 0, 3, 9, 29, 41 and 45. spawnActor matches an
      // object's height against these tags.
      this.group1End = index;

      int count;
      for(count = 0; count < 3; ++count) {
         this.actors[index++].tag = 1;
      }

      this.group2End = index;

      for(count = 0; count < 6; ++count) {
         this.actors[index++].tag = 2;
      }

      this.group3End = index;

      for(count = 0; count < 20; ++count) {
         this.actors[index++].tag = 3;
      }

      this.group4End = index;

      for(count = 0; count < 12; ++count) {
         this.actors[index++].tag = 4;
      }

      this.group5End = index;

      for(count = 0; count < 4; ++count) {
         this.actors[index++].tag = 5;
      }

      this.group6End = index;

      for(count = 0; count < 4; ++count) {
         this.actors[index++].tag = 6;
      }

      this.pykeOneIcon = new Indicator(this.game.mainFile, 4);
      this.pykeTwoIcon = new Indicator(this.game.mainFile, 4);
      this.targetMarkerIcon = new Indicator(this.game.mainFile, 30);
      this.targetMarkerIcon.setAnimation(1);
      this.timerBarIcon = new Indicator(this.game.mainFile, 50);
      this.lockIcon = new Indicator(this.game.mainFile, 2);
      this.levelComplete = false;
      this.levelTimer = 0;
      this.attemptCount = 0;
      this.graceTimer = 0;
      this.pykeOneTab = new Indicator(this.game.mainFile, 43);
      this.pykeTwoTab = new Indicator(this.game.mainFile, 44);
      this.cursorIcon = new Indicator(this.game.mainFile, 52);
      this.slideProgress = 500;
      this.slideLeftPykeOne = true;
      this.slideFlipped = false;
      // layoutPaths measures pykeOneTab, so it has to run after that icon is created.
      this.layoutPaths();
      this.bannerView = new CircleWipe(this);
      this.focusChanged = false;
      this.endPending = false;
      this.bannerPending = false;
   }

   /**
    * Routes a press to one handler, first match wins: a running wipe is skipped (unless a fight is
    * on), then the pause menu, the fight, the cannon, the drag board, and otherwise the focused
    * actor. Key 2 then also cycles focus, and any key shortens the focus actor's delay.
    */
   public final void handlePress(int key) {
      if (this.game.mainMenu.isShowing()) {
         return;
      }

      if (this.bannerView.isAnimating()) {
         // bannerPending makes update finish the wipe a second time at the end of the frame.
         if (!this.isPlayerBusy()) {
            this.bannerView.finishAnimation();
            this.bannerPending = true;
         }
      } else if (this.pauseMenu.isActive()) {
         this.pauseMenu.onAction(key);
      } else if (this.isPlayerBusy()) {
         this.playerController.onInput(key);
      } else if (this.isCannonActive()) {
         this.cannonController.handleKey(key);
      } else if (this.dragController.isActive()) {
         this.dragController.moveCursor(key);
      } else {
         // Only player 1 is fed by presses; layerCounts[0] holds the key while actors pick their
         // branch and then returns to 13.
         int player = 1;
         this.layerCounts[player - 1] = key;
         this.getFlags(player)[key] = true;
         if (!this.frozen) {
            for(int i = 0; i < this.activeCount; ++i) {
               Actor actor = this.actors[this.activeIndexes[i]];
               // Only the focused actor has surfaceType 1 (see selectActor), so only it reacts;
               // key 0 also makes it interact.
               if (actor.surfaceType == player) {
                  actor.selectBranch();
                  if (key == 0) {
                     actor.interact();
                  }
               }
            }
         }

         this.layerCounts[player - 1] = 13;
      }

      // Key 2 moves focus to the next kind through pickNextKind; the sound and the 1000 ms
      // bonusCountdown fire only when both pykes exist, the boss is not focused and the last
      // countdown has run out.
      if (key == 2 && this.canControl() && !this.pauseMenu.isActive()) {
         if (this.bonusCountdown <= 0 && this.focusActor != this.bossActor && this.pykeOne != null && this.pykeTwo != null) {
            this.playSound(0);
            this.bonusCountdown = 1000;
         }

         this.pickNextKind();
      }

      // Each press takes 400 ms off a delayed focus actor; a 7000 ms delay from a hit ends after
      // 18 presses if no time passes.
      if (this.focusActor != null && this.focusActor.isDelayed()) {
         this.focusActor.reduceDelay(400);
      }
   }

   /**
    * Clears the key for player 1 and lets the focused actor re-pick its branch. The release is
    * dropped only while the main menu shows and the game is not busy.
    */
   public final void handleRelease(int key) {
      boolean ignore = false;
      if (this.game.busy) {
         ignore = false;
      } else if (this.game.mainMenu.isShowing()) {
         ignore = true;
      }

      if (ignore) {
         return;
      }

      int player = 1;
      this.getFlags(player)[key] = false;

      for(int i = 0; i < this.activeCount; ++i) {
         Actor actor = this.actors[this.activeIndexes[i]];
         if (actor.surfaceType == player) {
            actor.selectBranch();
         }
      }
   }

   /**
    * Per-frame step. The wipe and bonusCountdown tick even under the pause menu; if
    * pauseMenu.update returns true nothing else moves. Camera and mini-modes come next, then
    * path-driven and object-17 actors, which tick even while frozen. Frozen frames only drop
    * finished actors; otherwise timers, text reveal, shake, and then either the fight or the
    * free-play actor pass with collisions and waves run.
    */
   public final void update(int elapsed) {
      if (this.levelData == null) {
         return;
      }

      // A level whose levelWidth is -1 has no tile map and nothing to simulate.
      if (this.levelData.levelWidth == -1) {
         return;
      }

      this.bannerView.advance(elapsed);
      if (this.bonusCountdown > 0) {
         this.bonusCountdown -= elapsed;
      }

      if (this.pauseMenu.update(elapsed)) {
         return;
      }

      this.followSelected(elapsed);
      this.camera.update(elapsed);
      // A wipe started by showLevelEnd or triggerFinish unfreezes play only once it has finished.
      if (this.endPending && !this.bannerView.isAnimating()) {
         this.endPending = false;
         this.setFrozen(false);
      }

      if (this.cannonController != null) {
         this.cannonController.update(elapsed);
      }

      if (this.dragController != null) {
         this.dragController.update(elapsed);
      }

      if (this.timerActive && this.timerValue == 0) {
         this.setOverlay(false);
      }

      this.hintOverlay.update(elapsed);
      if (this.canControl() || this.isPlayerBusy()) {
         this.updateStateMachine(elapsed);
         this.targetMarkerIcon.update(elapsed);
         this.timerBarIcon.update(elapsed);
         this.pykeOneIcon.update(elapsed);
         this.pykeTwoIcon.update(elapsed);
         this.pykeOneTab.update(elapsed);
         this.pykeTwoTab.update(elapsed);
         this.cursorIcon.update(elapsed);
         this.updateSlide(elapsed);
         // A followTimer of -1 keeps the marker until clearFollow is called.
         if ((this.followTarget != null || this.followMarker != null) && this.followTimer != -1) {
            if (this.followTimer <= elapsed) {
               this.clearFollow();
            } else {
               this.followTimer -= elapsed;
            }
         }

         // Actors on a path or of object id 17 are ticked here so they keep moving while frozen;
         // the free-play pass below skips exactly these actors so none is ticked twice.
         for(int i = 0; i < this.activeCount; ++i) {
            Actor actor = this.actors[this.activeIndexes[i]];
            if (actor.pathTarget != null || actor.levelData.id == 17) {
               this.tickActor(actor, elapsed);
            }
         }

         this.decayBonus(elapsed);
      }

      // Removal and rebuild still run while frozen, so actors that finish during a pan or a wipe
      // disappear at once.
      if (this.frozen) {
         this.removeFinished();
         this.rebuildActiveList();
         return;
      }

      // The level-end flags start false on each unfrozen frame; resolveCollisions and the pyke
      // check below set them again.
      this.focusNearLeft = false;
      this.pykeOneNearEdge = false;
      this.pykeTwoNearEdge = false;
      this.bossWarning = false;
      if (!this.game.mainMenu.isShowing()) {
         this.overlayOn = false;
         if (this.timerActive) {
            if (elapsed > this.timerValue) {
               this.timerValue = 0;
            } else {
               this.timerValue -= elapsed;
            }
         }

         // Reveal: one more character every 100 ms until attemptCount equals the rendered length,
         // then 2000 ms with the full text, then levelComplete. graceTimer runs from 100 down to
         // -200 and restarts, so render shows the block for 100 ms of every 300.
         if (!this.levelComplete) {
            this.levelTimer -= elapsed;
            this.graceTimer -= elapsed;
            if (this.levelTimer <= 0) {
               // The reveal length comes from rendering levelData.entityCount into the shared
               // resourceBuffer and reading its position.
               this.game.resourceBuffer.clear();
               this.game.resourceBuffer.renderString(this.levelData.entityCount);
               int total = this.game.resourceBuffer.getPosition();
               if (total == this.attemptCount) {
                  this.levelComplete = true;
               } else {
                  ++this.attemptCount;
                  if (total == this.attemptCount) {
                     this.levelTimer = 2000;
                  } else {
                     this.levelTimer = 100;
                  }
               }
            }

            if (this.graceTimer <= -200) {
               this.graceTimer = 100;
            }
         }
      }

      if (this.shakeTime != 0) {
         // Amplitude in pixels is shakeTime / 256, so 1500 ms left gives offsets up to ±5 pixels;
         // clampCamera scales them into the scroll.
         int amplitude = this.shakeTime >> 8;
         if (amplitude > 12) {
            amplitude = 12;
         }

         this.shakeX = (short)PykeGame.randomRange(-amplitude, amplitude);
         this.shakeY = (short)PykeGame.randomRange(-amplitude, amplitude);
         if (this.shakeTime < elapsed) {
            this.shakeTime = 0;
         } else {
            this.shakeTime -= elapsed;
         }
      } else {
         this.shakeX = 0;
         this.shakeY = 0;
      }

      // During a fight the fight controller moves actors; the free-play actor pass, collisions and
      // waves run only when canControl holds.
      if (this.isPlayerBusy()) {
         this.playerController.tick(elapsed);
         this.removeFinished();
         this.rebuildActiveList();
      } else if (this.canControl()) {
         for(int i = 0; i < this.activeCount; ++i) {
            Actor actor = this.actors[this.activeIndexes[i]];
            if (actor.pathTarget == null && actor.levelData.id != 17) {
               this.tickActor(actor, elapsed);
            }
         }

         this.updatePykeAssist();
         this.removeFinished();
         this.resolveCollisions();
         this.rebuildActiveList();
         this.updateWave(elapsed);
         // When at least one pyke exists, a missing pyke counts as already at the edge, so the
         // remaining one alone can end the level.
         if (this.pykeOne != null || this.pykeTwo != null) {
            if (this.pykeOne == null) {
               this.pykeOneNearEdge = true;
            }

            if (this.pykeTwo == null) {
               this.pykeTwoNearEdge = true;
            }
         }

         // setOverlay(true) ends the level through endLevelOrRestart.
         if (this.focusNearLeft || this.bossWarning || this.pykeOneNearEdge && this.pykeTwoNearEdge) {
            this.setOverlay(true);
         }
      }

      if (this.bannerPending) {
         this.bannerView.finishAnimation();
         this.bannerPending = false;
      }
   }

   /**
    * Animates the two pyke tabs swapping places over 500 ms while both pykes exist. Horizontally
    * each moves at a constant rate between trackLeftEdge and trackRightEdge; vertically the first
    * 125 ms take each tab from its top lane to its bottom lane and the remaining 375 ms carry it
    * to the other tab's top lane.
    */
   public final void updateSlide(int elapsed) {
      if (this.pykeOne != null && this.pykeTwo != null && this.slideProgress < 500) {
         this.slideProgress += elapsed;
         if (this.slideProgress > 500) {
            this.slideProgress = 500;
         }

         // Fractions are formed in 8.8: at 250 ms, (250 << 8) / 500 = 128, so trackOffset is half
         // the track width.
         int trackOffset = (this.slideProgress << 8) / 500 * (this.trackRightEdge - this.trackLeftEdge) >> 8;
         int turnPoint = 125;
         int offsetA;
         int offsetB;
         if (this.slideProgress < turnPoint) {
            offsetA = (this.slideProgress << 8) / turnPoint * (this.laneTopA - this.laneBottomA) >> 8;
            offsetB = (this.slideProgress << 8) / turnPoint * (this.laneBottomB - this.laneTopB) >> 8;
         } else {
            offsetA = (this.slideProgress - turnPoint << 8) / (500 - turnPoint) * (this.laneTopB - this.laneBottomA) >> 8;
            offsetB = (this.slideProgress - turnPoint << 8) / (500 - turnPoint) * (this.laneBottomB - this.laneTopA) >> 8;
         }

         // slideLeftPykeOne chooses which tab starts at the left; at 500 ms the newly focused
         // pyke's tab ends on the right at laneTopB, matching layoutPaths.
         if (this.slideLeftPykeOne) {
            this.pykeOneTargetX = this.trackLeftEdge + trackOffset;
            this.pykeTwoTargetX = this.trackRightEdge - trackOffset;
         } else {
            this.pykeOneTargetX = this.trackRightEdge - trackOffset;
            this.pykeTwoTargetX = this.trackLeftEdge + trackOffset;
         }

         if (this.slideLeftPykeOne) {
            if (this.slideProgress < turnPoint) {
               this.pykeOneTargetY = this.laneTopA - offsetA;
               this.pykeTwoTargetY = this.laneTopB + offsetB;
            } else {
               this.pykeOneTargetY = this.laneBottomA + offsetA;
               this.pykeTwoTargetY = this.laneBottomB - offsetB;
               // slideFlipped changes only after the turn point; drawHud uses it to decide which
               // tab is drawn on top.
               this.slideFlipped = false;
            }
         } else if (this.slideProgress < turnPoint) {
            this.pykeOneTargetY = this.laneTopB + offsetB;
            this.pykeTwoTargetY = this.laneTopA - offsetA;
         } else {
            this.pykeOneTargetY = this.laneBottomB - offsetB;
            this.pykeTwoTargetY = this.laneBottomA + offsetA;
            this.slideFlipped = true;
         }
      }
   }

   /**
    * Runs one actor's logic, then branch selection on its new state, then its sprite animation.
    */
   public final void tickActor(Actor actor, int elapsed) {
      actor.update(elapsed);
      actor.selectBranch();
      if (actor.sprite != null) {
         actor.sprite.update(elapsed);
      }
   }

   /**
    * Draws one frame. A pending flash replaces everything; otherwise the cannon or drag board fill
    * the screen, or the level is drawn as background, front map, actors by layer, indicators,
    * follow marker and HUD. Wipe, pause menu, hint overlay and reveal text go on top in that
    * order.
    */
   public final void render(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, this.game.gameWidth, this.game.gameHeight);
      if (this.levelData.levelWidth == -1) {
         return;
      }

      this.overlayActive = this.game.mainMenu.isShowing();
      if (this.drawFlash(g)) {
         return;
      }

      if (this.isCannonActive()) {
         this.cannonController.paint(g);
      } else if (this.isDragActive()) {
         this.dragController.draw(g);
      } else if (this.canControl() || this.isPlayerBusy()) {
         // Scroll is recomputed here rather than in update, so it always matches the camera
         // position being drawn.
         this.clampCamera(false);
         if (this.levelData.levelHeight != -1) {
            int clipX = 0;
            int clipY = 0;
            int clipWidth = this.game.gameWidth;
            int clipHeight = this.game.gameHeight;
            boolean clipped = false;
            // When the view has scrolled past a map edge, the background is clipped off the part
            // of the screen beyond the map; vertical edges are clipped only where tileSetA or
            // tileSetB is 0.
            if (this.scrollX < 0) {
               clipX = -this.scrollX >> 8;
               clipWidth -= clipX;
               clipped = true;
            }

            if (this.scrollX > this.mapWidthPx - (this.game.gameWidth << 8)) {
               clipWidth -= this.scrollX - (this.mapWidthPx - (this.game.gameWidth << 8)) >> 8;
               clipped = true;
            }

            if (this.scrollY < 0 && this.levelData.tileSetA == 0) {
               clipY = -this.scrollY >> 8;
               clipHeight -= clipY;
               clipped = true;
            }

            if (this.scrollY > this.mapHeightPx - (this.game.gameHeight << 8) && this.levelData.tileSetB == 0) {
               clipHeight -= this.scrollY - (this.mapHeightPx - (this.game.gameHeight << 8)) >> 8;
               clipped = true;
            }

            if (clipped) {
               g.setClip(clipX, clipY, clipWidth, clipHeight);
            }

            // the background layer scrolls at its own parallax rate
            this.backTileMap.draw(g, (this.scrollX >> 8) * this.levelData.spawnX >> 8, (this.scrollY >> 8) * this.levelData.spawnY >> 8, this.levelData.tileSetC, this.levelData.tileSetD);
            if (clipped) {
               g.setClip(0, 0, this.game.gameWidth, this.game.gameHeight);
            }
         }

         this.tileMap.draw(g, this.scrollX >> 8, this.scrollY >> 8, this.levelData.tileSetA, this.levelData.tileSetB);

         // Actors are drawn in five passes by getDuration value 0 to 4, later passes on top; in
         // each pass the focus actor is drawn last so it sits above actors of the same layer.
         for(int layer = 0; layer < 5; ++layer) {
            for(int i = 0; i < this.activeCount; ++i) {
               Actor actor = this.actors[this.activeIndexes[i]];
               if (actor.sprite != null && actor.getDuration() == layer && actor != this.focusActor) {
                  actor.draw(g, this.scaleX, this.scaleY);
               }
            }

            if (this.focusActor != null && this.focusActor.getDuration() == layer) {
               this.focusActor.draw(g, this.scaleX, this.scaleY);
            }
         }

         if (!this.game.mainMenu.isShowing() && !this.isPlayerBusy()) {
            if (this.pykeOne != null && this.pykeTwo != null) {
               // The focused pyke's indicator is drawn second so it ends up on top.
               if (this.pykeTwo == this.focusActor) {
                  this.pykeOne.drawIndicator(g);
                  this.pykeTwo.drawIndicator(g);
               } else {
                  this.pykeTwo.drawIndicator(g);
                  this.pykeOne.drawIndicator(g);
               }
            } else {
               if (this.pykeOne != null) {
                  this.pykeOne.drawIndicator(g);
               }

               if (this.pykeTwo != null) {
                  this.pykeTwo.drawIndicator(g);
               }

               if (this.bossActor != null && this.bossActor.indicator != null) {
                  this.bossActor.drawIndicator(g);
               }
            }
         }

         if (this.followTarget != null) {
            // The marker sits above the target's head: y minus getHeadroom, converted to screen
            // pixels.
            int screenX = this.toScreenX(this.followTarget.x);
            int screenY = this.toScreenY(this.followTarget.y - this.followTarget.getHeadroom());
            this.targetMarkerIcon.paint(g, screenX, screenY);
         } else if (this.followMarker != null) {
            // Marker positions are whole map units, so they are shifted into 8.8 before
            // conversion.
            int screenX = this.toScreenX(this.followMarker.posX << 8);
            int screenY = this.toScreenY(this.followMarker.posY << 8);
            this.targetMarkerIcon.paint(g, screenX, screenY);
         }

         if (this.isPlayerBusy()) {
            this.playerController.drawHud(g);
         }

         this.drawHud(g);
      }

      if (this.pauseMenu.isShowing()) {
         this.pauseMenu.paint(g);
         this.bannerView.draw(g);
      } else {
         this.bannerView.draw(g);
         if (this.cannonController.isExiting()) {
            this.pykeTwoTab.paint(g, this.game.gameWidth - (this.pykeTwoTab.getWidth() + 5), this.game.gameHeight - 5);
         } else if (this.dragController.isActive()) {
            this.pykeOneTab.paint(g, this.game.gameWidth - (this.pykeOneTab.getWidth() + 5), this.game.gameHeight - 5);
         }

         this.pauseMenu.paint(g);
      }

      if (this.pauseMenu.isNotPlaying()) {
         this.hintOverlay.draw(g);
      }

      // Reveal text: a box sized for the full rendered text plus one character, the text, and,
      // while graceTimer is not negative, a block at the width of attemptCount characters. Losing
      // control or opening the pause menu sets levelComplete, which ends the reveal for good.
      if (!this.levelComplete) {
         int lineHeight = this.hud.fontMetrics.pageWidth + this.hud.fontMetrics.lineSpacing;
         if (!this.canControl() || this.pauseMenu.isActive()) {
            this.levelComplete = true;
         }

         this.game.resourceBuffer.clear();
         this.game.resourceBuffer.renderString(this.levelData.entityCount);
         int textWidth = this.hud.measureText(this.game.resourceBuffer);
         // With position set to 1, measureText gives the block width; with position set to
         // attemptCount it gives the block's x offset.
         this.game.resourceBuffer.position = 1;
         int markWidth = this.hud.measureText(this.game.resourceBuffer);
         g.setColor(790846);
         g.fillRect(0, this.game.gameHeight - (lineHeight + 1), 10 + textWidth + markWidth + 1, lineHeight + 1);
         this.game.resourceBuffer.position = this.attemptCount;
         int markX = this.hud.measureText(this.game.resourceBuffer);
         this.hud.drawText(g, this.game.resourceBuffer, 10, this.game.gameHeight - this.hud.fontMetrics.pageWidth);
         if (this.graceTimer >= 0) {
            g.setColor(8434936);
            g.fillRect(10 + markX, this.game.gameHeight - lineHeight, markWidth, lineHeight);
            g.setColor(4751608);
            g.drawRect(10 + markX, this.game.gameHeight - lineHeight, markWidth - 1, lineHeight - 1);
         }
      }

      if (this.isPlayerBusy() && !this.pauseMenu.isActive()) {
         this.playerController.drawEffects(g);
      }
   }

   /**
    * Unfreezes play and resets both overlays; the pan state machine is left as it is.
    */
   public final void resume() {
      this.frozen = false;
      this.overlayOn = false;
      this.hintOverlay.reset();
      this.pauseMenu.reset();
   }

   /**
    * Writes format version 1, the level id and the pause menu's timeLimit; loadState reads them
    * back in the same order.
    */
   public final void saveState(BinaryStream stream) {
      stream.writeInt(1);
      stream.writeShort(this.levelId);
      stream.writeInt(this.pauseMenu.timeLimit);
   }

   /**
    * Restores a saved level. An unknown version or a level outside 0..37 loads level 0; for
    * version 1 the saved timeLimit is still read and applied. loadingSave is true only while
    * loadLevel runs.
    */
   public final void loadState(BinaryStream stream) {
      int version = stream.readInt();
      boolean invalid = false;
      short savedLevel = 0;
      int timeLimit = 0;
      switch(version) {
      case 1:
         savedLevel = stream.readShort();
         if (savedLevel < 0 || savedLevel >= 38) {
            invalid = true;
         }

         timeLimit = stream.readInt();
         break;
      default:
         invalid = true;
      }

      if (invalid) {
         savedLevel = 0;
      }

      this.loadingSave = true;
      this.loadLevel(savedLevel, false);
      this.pauseMenu.timeLimit = timeLimit;
      this.loadingSave = false;
   }

   /**
    * Replaces the current level: clears keys, releases every actor, unloads maps and controller
    * assets, resets all per-level fields and builds the new Level. With a tile map, scales are
    * derived, active markers spawn actors, one update(0) settles them, focus is chosen and timer,
    * save and controller setup follow. Without one only the background sound starts.
    */
   public final void loadLevel(short newLevelId, boolean startNow) {
      this.game.releaseKeys();

      for(int i = 0; i < 4; ++i) {
         boolean[] flags = this.getFlags(1 + i);

         for(int key = 0; key < 13; ++key) {
            flags[key] = false;
         }
      }

      for(int i = 0; i < 49; ++i) {
         this.actors[i].release();
      }

      this.activeCount = 0;
      this.rebuildActiveList();
      if (this.levelData != null && this.levelData.levelHeight != -1) {
         this.backTileMap.unload();
      }

      this.pauseMenu.hasLeft = false;
      this.pauseMenu.hasMiddle = false;
      this.pauseMenu.hasRight = false;
      this.tileMap.unload();
      this.playerController.resetBars();
      this.cannonController.releaseLayout();
      this.dragController.resetSprites();
      this.game.loadingPanel.releaseUnused();
      this.game.hudPanel.releaseUnused();
      this.game.menuPanel.releaseUnused();
      this.game.mainFile.unloadUnused();
      // checkSlotChange gets the old and new ids, so it has to run before levelId is overwritten;
      // the first load skips it because levelId is -1.
      if (this.levelId != -1) {
         this.game.checkSlotChange((int)this.levelId, (int)newLevelId);
      }

      this.levelId = newLevelId;
      this.focusActor = null;
      this.pykeOne = null;
      this.pykeTwo = null;
      this.bossActor = null;
      this.bonusTimer = 0;
      this.waveNumber = 1;
      this.waveTimer = 0;
      this.bossMode = false;
      this.selected = null;
      this.extraCounter = 0;
      this.shakeTime = 0;
      this.shakeX = 0;
      this.shakeY = 0;
      this.overlayActive = false;
      this.cleared = false;
      this.frozen = false;
      this.timerActive = false;
      this.stateId = 0;
      this.subStateId = 0;
      this.stateTimer = 0;
      this.selectionHeld = false;
      this.camera.moveTo(0, 0, 0);
      this.stopTimer();
      this.clearFollow();
      this.playerController.endFight();
      this.cannonController.stop();
      this.dragController.resetState();
      this.focusNearLeft = false;
      this.pykeOneNearEdge = false;
      this.pykeTwoNearEdge = false;
      this.flashFrames = 0;
      this.levelComplete = false;
      this.levelTimer = 0;
      this.attemptCount = 0;
      this.focusChanged = false;
      this.endPending = false;
      this.bannerPending = false;
      this.bannerView.reset();
      if (this.levelData != null) {
         this.levelData.clearEntities();
         this.levelData = null;
      }

      this.game.loadSlotFor((int)newLevelId);
      this.levelData = new Level(this.game, newLevelId);
      if (this.levelData.levelWidth != -1) {
         this.tileMap.load(this.levelData.levelWidth);
         this.tileMap.setDrawRegion(this.levelData.tileSetA);
         if (this.levelData.levelHeight != -1) {
            this.backTileMap.load(this.levelData.levelHeight);
         }

         // 8.8 ratio of pixel size to map size: anchorX 32 and offsetX 16 give (32 << 8) / 16 =
         // 512, two pixels per map unit. mapWidthPx is the map width times that ratio, in 8.8
         // pixels.
         this.scaleX = (this.tileMap.tileInfo.anchorX << 8) / this.tileMap.tileInfo.offsetX;
         this.scaleY = (this.tileMap.tileInfo.anchorY << 8) / this.tileMap.tileInfo.offsetY;
         this.mapWidthFixed = this.tileMap.getWidth() << 8;
         this.mapHeightFixed = this.tileMap.getHeight() << 8;
         this.mapWidthPx = this.tileMap.getWidth() * this.scaleX;
         this.mapHeightPx = this.tileMap.getHeight() * this.scaleY;
         if (this.levelData.startX != -1) {
            Entity start = this.getMarker(this.levelData.startX);
            this.camera.moveTo(start.posX << 8, start.posY << 8, 0);
            // Zero is within bounds, so clampCamera does not rate-limit the first jump to the
            // start position.
            this.lastScrollX = 0;
            this.lastScrollY = 0;
         }

         // Only markers flagged active spawn at load; the first pyke or boss spawned becomes focus
         // inside spawnActor.
         for(int i = 0; i < this.levelData.itemCount; ++i) {
            if (this.levelData.entities[i].active) {
               this.activateMarker((short)i);
            }
         }

         // With entityCount 0 there is nothing to reveal, so the text is marked complete at once.
         if (this.levelData.entityCount > 0) {
            this.levelTimer = 100;
         } else {
            this.levelComplete = true;
         }

         this.loadBackground();
         this.pauseMenu.setDrawRect(this);
         // A zero-length frame lets spawned actors settle and builds the active list before focus
         // is chosen.
         this.update(0);
         this.rebuildActiveList();
         if (this.levelData.loopsV && this.pykeTwo != null) {
            this.selectActor(this.pykeTwo);
         } else {
            this.pickNextKind();
         }

         if (this.levelData.timeLimit > 0) {
            // timeLimit is in seconds; the extra millisecond keeps the timer above 0 on the first
            // frame, so 60 becomes 60001.
            this.setTimer(this.levelData.timeLimit * 1000 + 1);
            this.showHintIfNeeded();
         } else {
            this.hintOverlay.clear();
         }

         if (startNow) {
            this.game.writeSave();
         }

         // Fight bars, cannon layout and drag sprites are set up only in levels without a boss
         // actor.
         if (this.bossActor == null) {
            this.playerController.initBars();
            this.cannonController.loadLayout();
            this.dragController.initSprites();
         }

         return;
      }

      this.loadBackground();
   }

   /**
    * Hands the camera a marker entity to follow at the given speed.
    */
   public final void focusOnMarker(short markerIndex, int speed) {
      Entity marker = this.getMarker(markerIndex);
      this.camera.follow(marker, speed);
   }

   /**
    * Moves the camera to the first active actor with the given kind and marks it for 1500 ms; an
    * unmatched kind does nothing.
    */
   public final void focusOnKind(byte[] kind, int speed) {
      Actor actor = this.findActorByKind(kind);
      if (actor != null) {
         this.camera.moveTo(actor.x, actor.y, speed);
         this.setFollow(actor, -1, 1500);
      }
   }

   /**
    * Activates a pooled actor for an object. The object data's height picks the pool category, and
    * the first inactive actor of that category whose reset succeeds is used. Returns null for
    * object -1, when loading the data throws an Error, or when no slot of the category can be
    * used, in which case the data is released again.
    */
   public final Actor spawnActor(short objectId, int x, int y, int action, byte[] kind, int facing, int effect) {
      if (objectId == -1) {
         return null;
      }

      ObjectData data;
      try {
         data = (ObjectData)this.game.loadingPanel.acquire(objectId);
      } catch (Error error) {
         return null;
      }

      for(int i = 0; i < 49; ++i) {
         Actor actor = this.actors[i];
         // levelData is set before reset so reset reads the new object's data; it is cleared again
         // below if reset fails.
         if (!actor.active && data.height == actor.tag) {
            actor.levelData = data;
            if (actor.reset()) {
               actor.active = true;
               actor.levelData = data;
               actor.finished = false;
               actor.setPayload(kind);
               actor.setX(x);
               actor.setY(y);
               // id and priority keep the spawn position.
               actor.id = actor.x;
               actor.priority = actor.y;
               // Action -1 picks the object's default spriteX action; a facing of 0 or less
               // becomes 2.
               actor.setAction((short)(action == -1 ? actor.levelData.spriteX : action));
               actor.setFacing(facing <= 0 ? 2 : facing);
               actor.applyEffect(effect);
               // Payload keys decide the special roles; each also hands its sprite to the pause
               // menu, and the first one spawned takes focus when nothing is focused yet.
               if (FixedMath.bytesEqual(actor.payload, FixedMath.firstLookupKey)) {
                  this.pykeOne = actor;
                  this.pauseMenu.hasMiddle = true;
                  this.pauseMenu.sliderMiddle = this.pykeOne.sprite;
                  this.pykeOne.indicator = this.pykeOneIcon;
                  if (this.focusActor == null) {
                     this.selectActor(actor);
                  }
               } else if (FixedMath.bytesEqual(actor.payload, FixedMath.secondLookupKey)) {
                  this.pykeTwo = actor;
                  this.pauseMenu.hasLeft = true;
                  this.pauseMenu.sliderLeft = this.pykeTwo.sprite;
                  this.pykeTwo.indicator = this.pykeTwoIcon;
                  if (this.focusActor == null) {
                     this.selectActor(actor);
                  }
               } else if (FixedMath.bytesEqual(actor.payload, FixedMath.thirdLookupKey)) {
                  this.bossActor = actor;
                  this.pauseMenu.hasRight = true;
                  this.pauseMenu.sliderRight = this.bossActor.sprite;
                  if (this.focusActor == null) {
                     this.selectActor(actor);
                  }
               }

               // measureFall runs once after placement; updatePykeAssist calls it again later.
               actor.measureFall();
               return actor;
            }

            actor.levelData = null;
         }
      }

      this.game.loadingPanel.release(data);
      return null;
   }

   /**
    * Spawns an object at a level marker, filling each unset argument (action -1, kind null or
    * starting with 0, facing 0 or less, effect -1) from the marker, then copies the marker's group
    * and counters into the actor. Returns null when spawnActor fails.
    */
   public final Actor spawnFromMarker(short objectId, short markerIndex, int action, byte[] kind, int facing, int effect) {
      BasicEntity marker = (BasicEntity)this.levelData.entities[markerIndex];
      if (action == -1) {
         action = marker.initialAction;
      }

      if (kind == null || kind[0] == 0) {
         kind = marker.kind;
      }

      if (facing <= 0) {
         facing = marker.facing;
      }

      if (effect == -1) {
         effect = marker.effect;
      }

      // The y is one unit above the marker's row, the same offset landOn gives riders above a top.
      Actor actor = this.spawnActor(objectId, marker.posX << 8, (marker.posY << 8) - 1, action, kind, facing, effect);
      if (actor == null) {
         return null;
      } else {
         actor.data = marker;
         actor.group = marker.groupId;
         actor.scale = marker.range;
         actor.poolID = marker.cooldown;
         actor.ownerID = marker.counter;
         // A marker with a nextState starts the actor in it; isSpecial actors whose marker has a
         // non-zero group also start running.
         if (((BasicEntity)actor.data).nextState != -1) {
            actor.setNextState(((BasicEntity)actor.data).nextState);
            if (actor.isSpecial() && ((BasicEntity)actor.data).groupId != 0) {
               actor.setRunning(true);
            }
         }

         // some objects come with a companion object at the same spot
         if (objectId == 31) {
            // The companion's result is not used; when its pool is full the main actor is still
            // returned alone.
            this.spawnActor((short)32, marker.posX << 8, (marker.posY << 8) - 1, -1, (byte[])null, -1, -1);
         } else if (objectId == 15) {
            this.spawnActor((short)16, marker.posX << 8, (marker.posY << 8) - 1, -1, (byte[])null, -1, -1);
         } else if (objectId == 12) {
            this.spawnActor((short)19, marker.posX << 8, (marker.posY << 8) - 1, -1, (byte[])null, -1, -1);
         }

         return actor;
      }
   }

   /**
    * Returns the lowest-index active actor whose payload matches kind in its first four bytes; a
    * null kind or one starting with 0 means no kind and gives null. Both arrays need at least four
    * bytes.
    */
   public final Actor findActorByKind(byte[] kind) {
      if (kind != null && kind[0] != 0) {
         for(int i = 0; i < 49; ++i) {
            Actor actor = this.actors[i];
            if (actor.active && actor.payload != null) {
               boolean matches = true;

               for(int b = 0; b < 4 && matches; ++b) {
                  matches = kind[b] == actor.payload[b];
               }

               if (matches) {
                  return actor;
               }
            }
         }

         return null;
      }

      return null;
   }

   /**
    * Uses the same no-kind rule as findActorByKind; an unmatched kind also clears selected.
    */
   public final void setSelectedByKind(byte[] kind) {
      if (kind != null && kind[0] != 0) {
         this.selected = this.findActorByKind(kind);
      } else {
         this.selected = null;
      }
   }

   public final void setSelected(Actor actor) {
      this.selected = actor;
   }

   /**
    * Drops each finished actor from the active list by moving the last entry into its place, after
    * clearing every role field and every other actor's owner or carrier link that points to it.
    * Active actors whose flame has a non-zero state are told through dispatchState, with the
    * removed actor as argument.
    */
   public final void removeFinished() {
      for(int i = 0; i < this.activeCount; ++i) {
         Actor actor = this.actors[this.activeIndexes[i]];
         if (actor.finished) {
            if (actor == this.focusActor) {
               this.focusActor = null;
            }

            if (actor == this.pykeOne) {
               this.pykeOne = null;
            }

            if (actor == this.pykeTwo) {
               this.pykeTwo = null;
            }

            if (actor == this.bossActor) {
               this.bossActor = null;
            }

            if (actor == this.selected) {
               this.selected = null;
            }

            for(int j = 0; j < this.activeCount; ++j) {
               Actor other = this.actors[this.activeIndexes[j]];
               if (other.owner == actor) {
                  other.owner = null;
               }

               if (other.carrier == actor) {
                  other.carrier = null;
               }

               if (other.flame != null && other.flame.state != 0) {
                  other.flame.dispatchState(other, 2, 0, 0, actor);
               }
            }

            this.activeIndexes[i] = this.activeIndexes[this.activeCount - 1];
            --this.activeCount;
            // Stepping back rechecks the entry just swapped in: with 5 active and entry 1
            // finished, entry 4 moves to 1 and is examined next.
            --i;
            // Released only after every reference to it has been cleared.
            actor.release();
         }
      }
   }

   /**
    * Free-play collision pass: resets push marks, checks the listed category pairs, drops carriers
    * a rider no longer stands on, then recomputes the edge flags that end the level.
    */
   public final void resolveCollisions() {
      for(int i = 0; i < this.activeCount; ++i) {
         this.actors[this.activeIndexes[i]].marked = false;
      }

      // Pairs checked by category: 1-1, 1-2, 1-5, 1-4, 2-4, and 6 against 1, 2 and 4; category 3
      // is not tested here. The counts are the pool sizes from the constructor.
      this.checkGroupPairs(1, 1, this.group1End, this.group1End, 3, 3);
      this.checkGroupPairs(1, 2, this.group1End, this.group2End, 3, 6);
      this.checkGroupPairs(1, 5, this.group1End, this.group5End, 3, 4);
      this.checkGroupPairs(1, 4, this.group1End, this.group4End, 3, 12);
      this.checkGroupPairs(2, 4, this.group2End, this.group4End, 6, 12);
      this.checkGroupPairs(6, 1, this.group6End, this.group1End, 4, 3);
      this.checkGroupPairs(6, 2, this.group6End, this.group2End, 4, 6);
      this.checkGroupPairs(6, 4, this.group6End, this.group4End, 4, 12);

      for(int i = 0; i < this.activeCount; ++i) {
         Actor actor = this.actors[this.activeIndexes[i]];
         // An actor that did not push this frame gets lastAbsSpeed -1, so pushSideways blocks its
         // first frame of pushing.
         if (!actor.marked) {
            actor.lastAbsSpeed = -1;
         }

         if (actor.carrier != null) {
            Actor carrier = actor.carrier;
            int left = actor.x - actor.levelData.x;
            int right = actor.x + actor.levelData.x;
            int carrierLeft = carrier.x - carrier.levelData.x;
            if (left <= carrier.x + carrier.levelData.x && right >= carrierLeft) {
               // A rider stays carried only while it overlaps the carrier horizontally and stands
               // exactly one unit above its top, where landOn puts it.
               if (actor.y != carrier.y - carrier.getHeadroom() - 1) {
                  actor.setCarrier((Actor)null);
               }
            } else {
               actor.setCarrier((Actor)null);
            }
         }
      }

      // musicId sets an edge zone in whole map units: negative means x within -musicId units of
      // the left edge, positive within musicId units of the right edge, 0 turns the check off.
      // musicId -3 matches x up to 768.
      if (this.levelData.musicId != 0) {
         int mapWidth = this.tileMap.getWidth() << 8;
         if (this.pykeOne == null && this.pykeTwo == null) {
            if (this.focusActor != null) {
               if (this.levelData.musicId < 0) {
                  this.focusNearLeft = this.focusActor.x <= -this.levelData.musicId << 8;
               } else {
                  this.focusNearLeft = this.focusActor.x >= mapWidth - (this.levelData.musicId << 8);
               }

               if (this.pykeTwo != null && this.focusActor == this.pykeTwo && this.focusNearLeft) {
                  this.focusNearLeft = this.pykeTwo.action != this.pykeTwo.levelData.defs[9];
               }
            }
         } else {
            // With a pyke present, each pyke flag starts true so a missing pyke counts as at the
            // edge; pykeTwo does not count while in its defs[9] action.
            this.pykeOneNearEdge = true;
            if (this.pykeOne != null) {
               if (this.levelData.musicId < 0) {
                  this.pykeOneNearEdge = this.pykeOne.x <= -this.levelData.musicId << 8;
               } else {
                  this.pykeOneNearEdge = this.pykeOne.x >= mapWidth - (this.levelData.musicId << 8);
               }
            }

            this.pykeTwoNearEdge = true;
            if (this.pykeTwo != null) {
               if (this.levelData.musicId < 0) {
                  this.pykeTwoNearEdge = this.pykeTwo.x <= -this.levelData.musicId << 8;
               } else {
                  this.pykeTwoNearEdge = this.pykeTwo.x >= mapWidth - (this.levelData.musicId << 8);
               }

               if (this.pykeTwoNearEdge) {
                  this.pykeTwoNearEdge = this.pykeTwo.action != this.pykeTwo.levelData.defs[9];
               }
            }
         }
      }
   }

   /**
    * Tests every active actor of one pool range against every active actor of another and
    * dispatches overlapping pairs by category. For the same category the inner loop starts after
    * i, so each pair is tested once and no actor meets itself.
    */
   public final void checkGroupPairs(int groupA, int groupB, int startA, int startB, int countA, int countB) {
      for(int i = startA; i < startA + countA; ++i) {
         Actor first = this.actors[i];
         if (first.active) {
            for(int j = groupA == groupB ? i + 1 : startB; j < startB + countB; ++j) {
               Actor second = this.actors[j];
               if (second.active && this.overlaps(first, second)) {
                  switch(groupA) {
                  case 1:
                     switch(groupB) {
                     case 1:
                        this.tryPushPyke(first, second);
                        this.tryPushPyke(second, first);
                        continue;
                     case 2:
                        this.handleTapPair(first, second);
                        continue;
                     case 4:
                        this.handleContact(first, second);
                        continue;
                     case 5:
                        this.checkBossWarning(first, second);
                        continue;
                     default:
                        continue;
                     }
                  case 2:
                     switch(groupB) {
                     case 4:
                        this.handleCollision(first, second);
                        continue;
                     default:
                        continue;
                     }
                  // A category-6 actor with an owner acts on what it hits unless the target's
                  // category equals the owner's, and is marked finished after any such overlap,
                  // even with its owner's own category.
                  case 6:
                     Actor owner = first.owner;
                     if (owner != null) {
                        if (owner.levelData.height != groupB) {
                           switch(groupB) {
                           case 1:
                              this.applyPairEffect(owner, first, second);
                              break;
                           case 2:
                              this.applyDoubleEffect(owner, first, second);
                              break;
                           case 4:
                              this.applyTypeEffect(owner, first, second);
                              break;
                           default:
                              break;
                           }
                        }

                        first.finished = true;
                     }
                     break;
                  default:
                     break;
                  }
               }
            }
         }
      }
   }

   /**
    * Boxes span x ± levelData.x across and from y - getHeadroom down to y; touching edges count as
    * overlap, and an actor with 0 headroom overlaps nothing.
    */
   public final boolean overlaps(Actor first, Actor second) {
      int left = first.x - first.levelData.x;
      int right = first.x + first.levelData.x;
      int otherLeft = second.x - second.levelData.x;
      if (left <= second.x + second.levelData.x && right >= otherLeft) {
         int height = first.getHeadroom();
         if (height == 0) {
            return false;
         }

         int otherHeight = second.getHeadroom();
         if (otherHeight == 0) {
            return false;
         }

         int top = first.y - height;
         int bottom = first.y;
         int otherTop = second.y - otherHeight;
         return top <= second.y && bottom >= otherTop;
      }

      return false;
   }

   /**
    * Only a pykeOne-over-pykeTwo order reaches triggerPykeMerge; checkGroupPairs calls this both
    * ways round to cover either slot order.
    */
   public final void tryPushPyke(Actor first, Actor second) {
      if (first == this.pykeOne && second == this.pykeTwo) {
         this.triggerPykeMerge(first, second);
      }
   }

   /**
    * Any overlap between categories 1 and 2 starts a fight.
    */
   public final void handleTapPair(Actor first, Actor second) {
      this.playerController.startFight(first, second);
   }

   /**
    * Object 31 flags the actor only while in its defs[1] action; any other category-5 object sets
    * bossWarning.
    */
   public final void checkBossWarning(Actor actor, Actor other) {
      if (other.levelData.id == 31) {
         if (other.action == other.levelData.defs[1]) {
            this.markChanged(actor);
         }
      } else {
         this.bossWarning = true;
      }
   }

   /**
    * Solid contact is resolved first and ends the call; otherwise object 8 delays the actor 7000
    * ms and object 10 fires applyReaction.
    */
   public final void handleContact(Actor actor, Actor other) {
      if (this.collidePair(actor, other)) {
         return;
      }

      if (other.levelData.id == 8) {
         actor.beginDelay(7000);
      } else if (other.levelData.id == 10) {
         this.applyReaction(other);
      }
   }

   /**
    * Category 2 against 4 only resolves solid contact; the result is not used.
    */
   public final void handleCollision(Actor first, Actor second) {
      this.collidePair(first, second);
   }

   /**
    * Skipped while the target is already in its extra5 action, busy or delayed. Damage is
    * shot.group << 8, so group 2 takes 512 life; at life 0 the target is delayed 7000 ms instead
    * of taking extra5. An effect object spawns near it.
    */
   public final void applyPairEffect(Actor owner, Actor shot, Actor target) {
      if (target.action != target.levelData.defs[target.levelData.extra5] && !target.isBusy() && !target.isDelayed()) {
         target.setFacing(Actor.opposite(shot.facing));
         target.adjustHealth(-shot.group << 8);
         if (target.life == 0) {
            target.beginDelay(7000);
         } else {
            target.setAction((short)target.levelData.extra5);
         }

         this.spawnNear(0, target);
      }
   }

   /**
    * A hit lands only if the target defines all three actions (extra2, extra4, groupId not -1) and
    * is in none of them. At life 0 or from a shot in its defs[1] action the target takes extra2
    * with speedY -800 and speed -128; otherwise extra5 or extra6 at random. bonusTimer gains 400
    * except in the defs[1] knockback case.
    */
   public final void applyDoubleEffect(Actor owner, Actor shot, Actor target) {
      boolean canHit = true;
      boolean hasKnock = target.levelData.extra2 != -1;
      boolean hasStun = target.levelData.extra4 != -1;
      boolean hasDown = target.levelData.groupId != -1;
      canHit = canHit && hasKnock && target.action != target.levelData.defs[target.levelData.extra2];
      canHit = canHit && hasStun && target.action != target.levelData.defs[target.levelData.extra4];
      canHit = canHit && hasDown && target.action != target.levelData.defs[target.levelData.groupId];
      if (canHit) {
         target.setFacing(Actor.opposite(shot.facing));
         target.adjustHealth(-shot.group << 8);
         if (target.life == 0) {
            target.setAction((short)target.levelData.extra2);
            target.speedY = -800;
            target.speed = -128;
            this.bonusTimer += 400;
         } else {
            if (shot.action == shot.levelData.defs[1]) {
               target.setAction((short)target.levelData.extra2);
               target.speedY = -800;
               target.speed = -128;
            } else {
               if (PykeGame.randomRange(0, 1) == 0) {
                  target.setAction((short)target.levelData.extra5);
               } else {
                  target.setAction((short)target.levelData.extra6);
               }

               this.bonusTimer += 400;
            }

            // bossActor is null in a level without a boss, so it is checked before use.
            if (this.bossActor != null && this.bossActor.action == this.bossActor.levelData.defs[10]) {
               // This overrides the speed set just above, also in the knockback case.
               target.speed = -64;
            }
         }

         this.spawnNear(0, target);
      }
   }

   /**
    * Objects 21 and 11 react only from their defs[0] action; object 23 only takes damage in
    * defs[1] or defs[2], moving to action 7 at life 0 and otherwise to 2 unless already in
    * defs[2]. Only object 23 adds bonus and spawns an effect.
    */
   public final void applyTypeEffect(Actor owner, Actor shot, Actor target) {
      if (target.levelData.id == 21) {
         if (target.action == target.levelData.defs[0]) {
            target.setAction((short)6);
         }
      } else if (target.levelData.id == 11) {
         if (target.action == target.levelData.defs[0]) {
            target.setAction((short)4);
         }
      } else if (target.levelData.id == 23 && (target.action == target.levelData.defs[1] || target.action == target.levelData.defs[2])) {
         target.adjustHealth(-shot.group << 8);
         if (target.life == 0) {
            target.setAction((short)7);
         } else if (target.action != target.levelData.defs[2]) {
            target.setAction((short)2);
         }

         this.bonusTimer += 400;
         this.spawnNear(0, target);
      }
   }

   /**
    * A pair is solid when at least one action has flag8 and both layers are above 1; otherwise
    * false and nothing moves. Landing is tested first from prevY; failing that, the actor whose
    * action lacks flag8 pushes the other away from the side it came from. Returns true for every
    * solid pair, even when nothing moves.
    */
   public final boolean collidePair(Actor first, Actor second) {
      if (!first.action.flag8 && !second.action.flag8 || first.levelData.layer <= 1 || second.levelData.layer <= 1) {
         return false;
      }

      int left = first.x - first.levelData.x;
      int right = first.x + first.levelData.x;
      int otherLeft = second.x - second.levelData.x;
      int otherRight = second.x + second.levelData.x;
      int top = first.y - first.getHeadroom();
      int bottom = first.y;
      int otherTop = second.y - second.getHeadroom();
      int otherBottom = second.y;
      if (first.prevY < otherTop && bottom >= otherTop && bottom <= otherBottom) {
         this.landOn(first, second, otherTop);
      } else if (second.prevY < top && otherBottom >= top && otherBottom <= bottom) {
         this.landOn(second, first, top);
      } else if (!first.action.flag8) {
         if (first.prevX < second.x) {
            // targetX puts pushed's left edge at pusher's right edge: pusher right edge 6000 and
            // pushed half-width 512 give 6512.
            this.pushSideways(first, second, right + second.levelData.x, 1);
         } else if (first.prevX > second.x) {
            this.pushSideways(first, second, left - second.levelData.x, -1);
         }
      } else if (!second.action.flag8) {
         if (second.prevX < first.x) {
            this.pushSideways(second, first, otherRight + first.levelData.x, 1);
         } else if (second.prevX > first.x) {
            this.pushSideways(second, first, otherLeft - first.levelData.x, -1);
         }
      }

      return true;
   }

   /**
    * Vertical speed is zeroed and the rider snapped one unit above top; collision 3 is visible
    * only during the selectBranch call on first landing on this base.
    */
   public final void landOn(Actor rider, Actor base, int top) {
      rider.speedY = 0;
      rider.setY(top - 1);
      if (rider.carrier != base) {
         rider.collision = 3;
         rider.selectBranch();
         rider.collision = 0;
         rider.setCarrier(base);
      }
   }

   /**
    * Moves pushed to targetX unless blocked by: the first frame of pushing (lastAbsSpeed -1), a
    * pushed value of 0, tile value 2 just past the target, another actor in the way, or the map
    * edge. Blocked, the pusher is placed one unit clear of pushed's near side: pushed.x 5000,
    * half-widths 512 and 256, direction 1 give 4231.
    */
   public final void pushSideways(Actor pusher, Actor pushed, int targetX, int direction) {
      boolean blocked = false;
      pusher.marked = true;
      if (pusher.lastAbsSpeed == -1) {
         blocked = true;
      }

      pusher.lastAbsSpeed = pushed.levelData.value;
      if (!blocked) {
         blocked = pusher.lastAbsSpeed == 0;
      }

      if (!blocked) {
         blocked = this.tileMap.getPixel(targetX + direction, pushed.y) == 2;
      }

      if (!blocked) {
         blocked = !this.isClear(targetX, pushed.y, pushed, pusher);
      }

      if (!blocked) {
         if (direction > 0) {
            int mapWidth = this.tileMap.getWidth() << 8;
            if (pushed.x + direction + pushed.levelData.x >= mapWidth) {
               blocked = true;
            }
         } else if (direction < 0 && pushed.x + direction - pushed.levelData.x < 0) {
            blocked = true;
         }
      }

      if (blocked) {
         pusher.setX(pushed.x - (pushed.levelData.x + pusher.levelData.x) * direction - direction);
      } else {
         int oldX = pushed.x;
         pushed.setX(targetX);
         int moved = pushed.x - oldX;

         // carry along everything standing on the pushed actor
         for(int i = 0; i < this.activeCount; ++i) {
            Actor rider = this.actors[this.activeIndexes[i]];
            if (rider != pushed && rider.carrier == pushed) {
               // Riders move by the distance pushed actually moved, which can differ from targetX
               // - oldX if setX adjusts the value.
               rider.moveHorizontal(rider.x + moved, this.tileMap);
            }
         }
      }
   }

   /**
    * Fires when upper, in its defs[2] action, crosses lower's mid-height from above this frame
    * while lower is in its spriteX action or defs[16]. Lower y 4000 with headroom 2048 gives a
    * line at 2976, so upper going from prevY 2900 to y 3000 triggers it.
    */
   public final void triggerPykeMerge(Actor lower, Actor upper) {
      if ((lower.action == lower.levelData.defs[lower.levelData.spriteX] || lower.action == lower.levelData.defs[16]) && upper.action == upper.levelData.defs[2]) {
         int half = lower.getHeadroom() >> 1;
         if (upper.y >= lower.y - half && upper.prevY < lower.y - half) {
            lower.setAction((short)11);
            upper.setAction((short)10);
            upper.setX(lower.x);
            upper.setY(lower.y);
            upper.speedY = 0;
         }
      }
   }

   /**
    * Reads the link id from trigger.owner's marker data, so the owner must be set. Each linked
    * object 15 not in defs[1] is switched to action 1, the last one becomes selected, and
    * setState(2) pans to it and later spawns object 33 (see updateStateMachine).
    */
   public final void applyReaction(Actor trigger) {
      byte linkId = ((BasicEntity)trigger.owner.data).cooldown;

      for(int i = 0; i < this.activeCount; ++i) {
         Actor actor = this.actors[this.activeIndexes[i]];
         if (actor.data != null && ((BasicEntity)actor.data).groupId == linkId && actor.levelData.id == 15 && actor.action != actor.levelData.defs[1]) {
            actor.setAction((short)1);
            this.setSelected(actor);
            this.setState((byte)2);
         }
      }
   }

   /**
    * With any pyke present focusNearLeft stays false and only that pyke's own flag is set.
    */
   public final void markChanged(Actor actor) {
      if (actor == this.focusActor) {
         this.focusNearLeft = true;
      }

      if (this.pykeOne != null || this.pykeTwo != null) {
         this.focusNearLeft = false;
      }

      if (actor == this.pykeOne) {
         this.pykeOneNearEdge = true;
      } else if (actor == this.pykeTwo) {
         this.pykeTwoNearEdge = true;
      }
   }

   /**
    * Free play means no cannon exit, no drag board and no fight.
    */
   public final boolean canControl() {
      boolean result = true;
      if (result) {
         result = !this.cannonController.isExiting();
      }

      if (result) {
         result = !this.dragController.isActive();
      }

      if (result) {
         result = !this.playerController.isFighting();
      }

      return result;
   }

   public final boolean isPlayerBusy() {
      return this.playerController.isFighting();
   }

   /**
    * The cannon mode counts as active for as long as isExiting reports true.
    */
   public final boolean isCannonActive() {
      return this.cannonController.isExiting();
   }

   public final boolean isDragActive() {
      return this.dragController.isActive();
   }

   /**
    * Hands the actor to the cannon, freezes play and shrinks the wipe over 1000 toward the actor's
    * screen position.
    */
   public final void startMount(Actor actor) {
      this.cannonController.start(actor);
      this.setFrozen(true);
      this.focusChanged = true;
      this.bannerView.shrinkRadiusTo(actor.screenX, actor.screenY, 1000, 0);
   }

   /**
    * Needs pykeTwo to exist. The wipe opens at its screen position, and update unfreezes play when
    * endPending meets a finished wipe.
    */
   public final void showLevelEnd() {
      this.endPending = true;
      this.bannerView.animateRadiusTo(this.pykeTwo.screenX, this.pykeTwo.screenY, 1000, 0);
      this.setFrozen(true);
   }

   /**
    * Puts the cannon's actor in action 1 and leaves through showLevelEnd.
    */
   public final void cancelMount() {
      if (this.cannonController != null) {
         this.cannonController.levelData.setAction((short)1);
         this.showLevelEnd();
      }
   }

   /**
    * Hands the actor to the drag board, freezes play and shrinks the wipe toward it.
    */
   public final void startDrag(Actor actor) {
      this.dragController.setupLevel(actor);
      this.focusChanged = true;
      this.setFrozen(true);
      this.bannerView.shrinkRadiusTo(actor.screenX, actor.screenY, 1000, 0);
   }

   /**
    * Needs focusActor to exist. Among active actors in the drag level's group, the first object 40
    * or 31 not in defs[1], or the first collectible in flight, goes to finishCapture; with none,
    * only the wipe and endPending take effect.
    */
   public final void triggerFinish() {
      this.bannerView.animateRadiusTo(this.focusActor.screenX, this.focusActor.screenY, 1000, 0);
      this.endPending = true;
      if (this.dragController != null) {
         int group = this.dragController.level.group;

         for(int i = 0; i < this.activeCount; ++i) {
            Actor actor = this.actors[this.activeIndexes[i]];
            if (actor.group == group) {
               if (actor.levelData.id == 40) {
                  if (actor.action != actor.levelData.defs[1]) {
                     this.finishCapture(actor, this.dragController.level, group);
                     return;
                  }
               } else if (actor.levelData.id == 31) {
                  if (actor.action != actor.levelData.defs[1]) {
                     this.finishCapture(actor, this.dragController.level, group);
                     return;
                  }
               } else if (this.isCollectible(actor) && actor.inFlight) {
                  this.finishCapture(actor, this.dragController.level, group);
                  return;
               }
            }
         }
      }
   }

   /**
    * Returns true when no active actor other than mover and ignored, with layer above 1 and
    * non-zero headroom, overlaps a box of mover's size placed at (x, y).
    */
   public final boolean isClear(int x, int y, Actor mover, Actor ignored) {
      int left = x - mover.levelData.x;
      int right = x + mover.levelData.x;
      int top = y - mover.getHeadroom();
      int bottom = y;

      for(int i = 0; i < this.activeCount; ++i) {
         Actor other = this.actors[this.activeIndexes[i]];
         if (other != mover && other != ignored && other.levelData.layer > 1) {
            int otherLeft = other.x - mover.levelData.x;
            if (left <= other.x + mover.levelData.x && right >= otherLeft) {
               int otherHeight = other.getHeadroom();
               if (otherHeight > 0) {
                  int otherTop = other.y - otherHeight;
                  if (top <= other.y && bottom >= otherTop) {
                     return false;
                  }
               }
            }
         }
      }

      return true;
   }

   /**
    * Rebuilds activeIndexes from the pool in ascending slot order.
    */
   public final void rebuildActiveList() {
      this.activeCount = 0;

      for(int i = 0; i < 49; ++i) {
         if (this.actors[i].active) {
            this.activeIndexes[this.activeCount++] = (short)i;
         }
      }
   }

   /**
    * Waves run only when theme is above 0. While waveTimer runs, the gate of the current wave, the
    * first object 12 in its group, is watched; otherwise the wave ends the level or opens its
    * gates once its actors are gone.
    */
   public final void updateWave(int elapsed) {
      if (this.levelData.theme > 0) {
         if (this.waveTimer > 0) {
            Actor gate = null;
            boolean playerPassed = false;

            for(int i = 0; i < this.activeCount; ++i) {
               Actor actor = this.actors[this.activeIndexes[i]];
               if (actor.levelData.id != 12 || actor.group != this.waveNumber) {
                  continue;
               }

               gate = actor;
               int tileWidth = this.tileMap.getTileWidth();
               // focusActor is null once it is removed; the gate then counts as not passed.
               if (this.focusActor != null && this.focusActor.y == gate.y) {
                  if (actor.facing == 1) {
                     playerPassed = this.focusActor.x <= gate.x - (tileWidth << 9);
                  } else {
                     playerPassed = this.focusActor.x >= gate.x + (tileWidth << 9);
                  }
               }
               break;
            }

            if (gate != null) {
               if (playerPassed && gate.action != gate.levelData.defs[0]) {
                  gate.setAction((short)0);
               }

               // Only a gate in its defs[0] action counts the timer down; when it runs out the
               // next wave begins.
               if (gate.action == gate.levelData.defs[0]) {
                  if (this.waveTimer <= elapsed) {
                     this.waveTimer = 0;
                     ++this.waveNumber;
                     return;
                  }

                  this.waveTimer -= elapsed;
                  return;
               }
            }

            return;
         }

         // With loopsH set, reaching wave theme ends the level; otherwise, once no actor of the
         // wave is left, its gates get action 1 and sound 5 plays, and a 2000 ms timer starts.
         if (this.levelData.loopsH && this.waveNumber >= this.levelData.theme) {
            this.setOverlay(true);
         } else if (this.countWaveActors() == 0) {
            for(int i = 0; i < this.activeCount; ++i) {
               Actor actor = this.actors[this.activeIndexes[i]];
               if (actor.group == this.waveNumber && actor.levelData.id == 12) {
                  this.playSound(5);
                  actor.setAction((short)1);
               }
            }

            this.waveTimer = 2000;
         }
      }
   }

   /**
    * Only while the boss is focused: bonusTimer counts down to 0, and in its spriteX or frameRate
    * action the boss regains life equal to elapsed, 40 life for a 40 ms frame.
    */
   public final void decayBonus(int elapsed) {
      if (this.bossActor != null && this.focusActor == this.bossActor) {
         if (this.bonusTimer < elapsed) {
            this.bonusTimer = 0;
         } else {
            this.bonusTimer -= elapsed;
         }

         if (this.focusActor.action == this.focusActor.levelData.defs[this.focusActor.levelData.spriteX] || this.focusActor.action == this.focusActor.levelData.defs[this.focusActor.levelData.frameRate]) {
            this.focusActor.adjustHealth(16 * elapsed >> 4);
         }
      }
   }

   /**
    * On unfreezing, held keys 3 and 4 are replayed through handlePress, so a key held through a
    * pan acts without a new press.
    */
   public final void setFrozen(boolean frozen) {
      this.frozen = frozen;
      if (!frozen) {
         // replay held direction keys once input is accepted again
         boolean[] flags = this.getFlags(1);
         if (flags[3]) {
            this.handlePress(3);
         }

         if (flags[4]) {
            this.handlePress(4);
         }
      }
   }

   /**
    * selectionHeld keeps sub-state 0 from unfreezing while paused. Unpausing reselects the focus,
    * which starts a new pan with play frozen until the camera arrives.
    */
   public final void setPaused(boolean paused) {
      this.setFrozen(paused);
      this.selectionHeld = paused;
      if (!paused) {
         this.selectActor(this.focusActor);
      }
   }

   /**
    * Adds to the shake, capping the total at 3000 ms.
    */
   public final void addShake(int amount) {
      if (this.shakeTime + amount > 3000) {
         this.shakeTime = 3000;
      } else {
         this.shakeTime += amount;
      }
   }

   /**
    * Uses the level's scoreGoal when it has a bonus, otherwise 500.
    */
   public final int getTimeLimit() {
      if (this.levelData.hasBonus) {
         return this.levelData.scoreGoal;
      }

      return 500;
   }

   /**
    * player is 1-based: 1 maps to index 0.
    */
   public final boolean[] getFlags(int player) {
      return (boolean[])this.layerFlagSets[player - 1];
   }

   public final int getCounter(int player) {
      return this.layerCounts[player - 1];
   }

   /**
    * Player 0 leaves all key sets alone but still releases the game's keys.
    */
   public final void resetFlags(int player) {
      if (player != 0) {
         boolean[] flags = (boolean[])this.layerFlagSets[player - 1];

         for(int key = 0; key < 13; ++key) {
            flags[key] = false;
         }

         this.layerCounts[player - 1] = 13;
      }

      this.game.releaseKeys();
   }

   public final void setMusicOn(boolean on) {
      this.game.soundManager.setEnabled(on);
   }

   public final void setSound(int sound, boolean on) {
      if (on) {
         this.game.soundManager.playSound(sound);
      } else {
         this.game.soundManager.stopSound();
      }
   }

   public final void playSound(int sound) {
      this.game.soundManager.playOnce(sound);
   }

   public final int getTimer() {
      return this.timerValue;
   }

   /**
    * With timers disabled the time is stored but does not run.
    */
   public final void setTimer(int time) {
      this.timerActive = !this.game.timersDisabled;
      this.timerStart = time;
      this.timerValue = time;
   }

   public final void stopTimer() {
      this.timerActive = false;
   }

   public final void showHintIfNeeded() {
      if (!this.game.timersDisabled) {
         this.hintOverlay.show();
      }
   }

   public final void hideHint() {
      this.hintOverlay.hide();
   }

   /**
    * Runs the step chosen by setState once the camera has reached selected. stateTimer starts at
    * 1000 for non-zero sub-states. 0 ends the pan; 1 waits, then returns to the focus with
    * setState(0); 2 ticks selected, then spawns object 33 and moves to 1; 3 ticks the group's
    * object 40 and 31 actors, then moves to 1; 4 waits, then moves to 1.
    */
   public final void updateStateMachine(int elapsed) {
      if (this.stateId == 2) {
         if (this.stateTimer >= elapsed) {
            this.stateTimer -= elapsed;
         } else {
            this.stateTimer = 0;
         }

         if (this.subStateId == 0) {
            this.stateId = 0;
            // The freeze ends here unless setPaused holds it.
            this.setFrozen(this.selectionHeld);
         } else if (this.subStateId == 1) {
            if (this.stateTimer == 0) {
               this.setSelected(this.focusActor);
               this.setState((byte)0);
               this.clearFollow();
            }
         } else if (this.subStateId == 2) {
            if (this.stateTimer == 0) {
               // A spawn failure returns null when the pool for object 33 is full, and then no
               // fields are set.
               Actor spawned = this.spawnActor((short)33, this.selected.x, this.selected.y, -1, (byte[])null, -1, 1);
               if (spawned != null) {
                  spawned.group = 3;
                  spawned.scale = 2;
                  spawned.poolID = 10;
                  spawned.ownerID = this.selected.ownerID;
               }
               this.rebuildActiveList();
               this.setState((byte)1);
            } else {
               this.tickActor(this.selected, elapsed);
            }
         } else if (this.subStateId == 3) {
            if (this.stateTimer == 0) {
               this.setState((byte)1);
            } else {
               for(int i = 0; i < this.activeCount; ++i) {
                  Actor actor = this.actors[this.activeIndexes[i]];
                  if (actor.group == this.activeGroup && (actor.levelData.id == 40 || actor.levelData.id == 31)) {
                     this.tickActor(actor, elapsed);
                  }
               }
            }
         } else if (this.subStateId == 4 && this.stateTimer == 0) {
            this.setState((byte)1);
         }
      }
   }

   /**
    * Steers the camera to selected at a speed scaled by distance and by the object's flags, and
    * moves the pan state from 1 to 2 on arrival.
    */
   public final void followSelected(int elapsed) {
      if (this.selected != null) {
         int distance = FixedMath.absValue(this.selected.y - this.camera.y) + FixedMath.absValue(this.selected.x - this.camera.x);
         int minSpeed = this.selected.levelData.flags * 192 >> 8;
         int maxSpeed = this.selected.levelData.flags * 1300 >> 8;
         // camera speed scales with the distance to the selected actor
         int speed;
         // Manhattan distance in 8.8 units: below 16 gives minSpeed, above 80 gives maxSpeed,
         // linear between. flags 256 gives 192 and 1300; distance 48 (12288) gives 192 + 1108 * 32
         // / 64 = 746.
         if (distance < 4096) {
            speed = minSpeed;
         } else if (distance > 20480) {
            speed = maxSpeed;
         } else {
            speed = minSpeed + (maxSpeed - minSpeed) * ((distance >> 8) - 16) / 64;
         }

         this.camera.moveTo(this.selected.x, this.selected.y, speed);
         // Arrival means selected is on screen with no fight, or exactly centred. Sub-state 2
         // starts selected's action 1; sub-state 3 starts the group's object 40 and 31 actors,
         // stops collectibles' flight and marks selected for 1500 ms.
         if (this.stateId == 1 && (this.isOnScreen(this.selected) && !this.isPlayerBusy() || this.isAtCenter(this.selected))) {
            this.stateId = 2;
            if (this.subStateId == 2) {
               this.selected.setAction((short)1);
            } else if (this.subStateId == 3) {
               for(int i = 0; i < this.activeCount; ++i) {
                  Actor actor = this.actors[this.activeIndexes[i]];
                  if (actor.group == this.activeGroup) {
                     if (actor.levelData.id == 40) {
                        if (actor.action != actor.levelData.defs[1]) {
                           actor.setAction((short)1);
                        }
                     } else if (actor.levelData.id == 31) {
                        if (actor.action != actor.levelData.defs[1]) {
                           actor.setAction((short)1);
                        }
                     } else if (this.isCollectible(actor)) {
                        actor.inFlight = false;
                     }
                  }
               }

               this.setFollow(this.selected, -1, 1500);
            }
         }
      }
   }

   /**
    * Moves focus to the next kind in blockKinds that has an active actor, only in sub-state 0 or
    * 1. A focus whose payload is not in the list stops it. With focus on index 1 it tries kinds 2
    * then 0, never back to the current one; with no focus it tries all three from 0.
    */
   public final void pickNextKind() {
      int kindCount = blockKinds.length;
      int next = 0;
      if (this.subStateId != 0 && this.subStateId != 1) {
         return;
      }

      if (this.focusActor != null) {
         for(int i = 0; i < kindCount && !FixedMath.bytesEqual(this.focusActor.payload, blockKinds[i]); ++i) {
            ++next;
         }

         if (next == kindCount) {
            return;
         }

         next = (next + 1) % kindCount;
      }

      int kind = next;
      int tries = kindCount;
      if (this.focusActor != null) {
         --tries;
      }

      for(int attempt = 0; attempt < tries; ++attempt) {
         for(int i = 0; i < this.activeCount; ++i) {
            Actor actor = this.actors[this.activeIndexes[i]];
            if (FixedMath.bytesEqual(actor.payload, blockKinds[kind])) {
               this.selectActor(actor);
               return;
            }
         }

         kind = (kind + 1) % kindCount;
      }
   }

   /**
    * The old focus gets surfaceType 0 and the new one 1, which handlePress uses to route input.
    * Switching to a different pyke restarts the tab slide. The camera marker follows for 1500 ms
    * unless a fight runs, and setState(0) freezes play until the camera arrives.
    */
   public final void selectActor(Actor actor) {
      if (actor == null) {
         return;
      }

      if (this.focusActor != null) {
         this.focusActor.setSurface(0);
      }

      if (this.focusActor != actor && actor == this.pykeOne) {
         this.slideLeftPykeOne = true;
         this.slideProgress = 0;
      } else if (this.focusActor != actor && actor == this.pykeTwo) {
         this.slideLeftPykeOne = false;
         this.slideProgress = 0;
      }

      this.focusActor = actor;
      this.focusActor.setSurface(1);
      this.setSelected(this.focusActor);
      if (!this.isPlayerBusy()) {
         this.setFollow(this.focusActor, -1, 1500);
      }

      this.setState((byte)0);
   }

   /**
    * Probes a point 2048 units beyond the front edge, toward larger x for facing 2 and smaller x
    * otherwise, and returns the first active object with objectId whose box contains it, or null.
    */
   public final Actor findNeighbor(Actor actor, short objectId) {
      int direction;
      if (actor.facing == 2) {
         direction = 1;
      } else {
         direction = -1;
      }

      int probeX = actor.x + (actor.levelData.x + 2048) * direction;
      int probeY = actor.y;

      for(int i = 0; i < this.activeCount; ++i) {
         Actor other = this.actors[this.activeIndexes[i]];
         int left = other.x - other.levelData.x;
         int right = other.x + other.levelData.x;
         int top = other.y - other.getHeadroom();
         int bottom = other.y;
         if (probeX >= left && probeX <= right && probeY >= top && probeY <= bottom && other.levelData.id == objectId) {
            return other;
         }
      }

      return null;
   }

   /**
    * Returns the first active object with objectId whose box overlaps the actor's, which can be
    * the actor itself when its own id matches.
    */
   public final Actor findOverlapping(Actor actor, short objectId) {
      int left = actor.x - actor.levelData.x;
      int right = actor.x + actor.levelData.x;
      int top = actor.y - actor.getHeadroom();
      int bottom = actor.y;

      for(int i = 0; i < this.activeCount; ++i) {
         Actor other = this.actors[this.activeIndexes[i]];
         int otherLeft = other.x - other.levelData.x;
         if (left <= other.x + other.levelData.x && right >= otherLeft) {
            int otherTop = other.y - other.getHeadroom();
            if (top <= other.y && bottom >= otherTop && other.levelData.id == objectId) {
               return other;
            }
         }
      }

      return null;
   }

   /**
    * False unless the viewer faces the target (facing 1 looks toward smaller x) and its eye, three
    * quarters up its height, is within the target's vertical span. The scan steps just under half
    * a tile at a time, up to 16384 units from the viewer: a tile value other than 1 or 3 blocks,
    * the target gives true, a flag8 actor blocks.
    */
   public final boolean hasLineOfSight(Actor viewer, Actor target) {
      if (viewer.x < target.x && viewer.facing == 1) {
         return false;
      } else if (viewer.x > target.x && viewer.facing == 2) {
         return false;
      }

      TileMapLayer map = this.tileMap;
      int mapWidth = map.getWidth() << 8;
      int step = (map.getTileWidth() << 7) - 1;
      if (viewer.facing == 1) {
         step = -step;
      }

      int scanX = viewer.x;
      int eyeY = viewer.y - (viewer.getHeadroom() * 3 >> 2);
      int targetTop = target.y - target.getHeadroom();
      int targetBottom = target.y;
      if (eyeY >= targetTop && eyeY <= targetBottom) {
         int minX;
         int maxX;
         if (step < 0) {
            minX = viewer.x - 16384;
            maxX = mapWidth;
         } else {
            minX = 0;
            maxX = viewer.x + 16384;
         }

         for(; scanX >= minX && scanX < maxX; scanX += step) {
            if (this.isNotKindA(map.getPixel(scanX, eyeY))) {
               return false;
            }

            for(int i = 0; i < this.activeCount; ++i) {
               Actor other = this.actors[this.activeIndexes[i]];
               int left = other.x - other.levelData.x;
               int right = other.x + other.levelData.x;
               int top = other.y - other.getHeadroom();
               int bottom = other.y;
               if (scanX >= left && scanX <= right && eyeY >= top && eyeY <= bottom) {
                  if (other == target) {
                     return true;
                  }

                  if (other.action.flag8) {
                     return false;
                  }
               }
            }

            // stop once the scan has reached the target
            if (step < 0 && scanX <= target.x || step > 0 && scanX >= target.x) {
               break;
            }
         }

         // Reaching the target while still in range gives true; running out of range gives false.
         if (scanX >= minX && scanX < maxX) {
            return true;
         }

         return false;
      }

      return false;
   }

   /**
    * Counts active objects 26 and 22 over the whole pool, not the active list.
    */
   public final int countSpecials() {
      int count = 0;

      for(int i = 0; i < 49; ++i) {
         Actor actor = this.actors[i];
         if (actor.active) {
            short id = actor.levelData.id;
            if (id == 26) {
               ++count;
            }

            if (id == 22) {
               ++count;
            }
         }
      }

      return count;
   }

   /**
    * Counts what remains of the current wave, gates excluded; each object 15 adds its poolID
    * instead of 1.
    */
   public final int countWaveActors() {
      int count = 0;

      for(int i = 0; i < this.activeCount; ++i) {
         Actor actor = this.actors[this.activeIndexes[i]];
         short id = actor.levelData.id;
         if (id != 12 && actor.group == this.waveNumber) {
            if (id == 15) {
               count += actor.poolID;
            } else {
               ++count;
            }
         }
      }

      return count;
   }

   /**
    * isKindA and isNotKindA are complements over tile values 1 and 3.
    */
   public final boolean isKindA(int tile) {
      return tile == 1 || tile == 3;
   }

   public final boolean isNotKindA(int tile) {
      return tile != 1 && tile != 3;
   }

   /**
    * Objects 7 and 9 count as collectibles in triggerFinish and followSelected.
    */
   public final boolean isCollectible(Actor actor) {
      short id = actor.levelData.id;
      return id == 7 || id == 9;
   }

   /**
    * When pykeTwo is not being carried and pykeOne stands below it within one and a half tiles
    * horizontally, an idle pykeOne gets action 16 if measureFall's fallDistance lifts it above
    * pykeTwo's y. With tileWidth 16 the range is 6144. Out of that spot, action 16 reverts to 0.
    */
   public final void updatePykeAssist() {
      Actor first = this.pykeOne;
      Actor second = this.pykeTwo;
      if (first != null && second != null) {
         if (second.carrier != null) {
            return;
         }

         int range = this.tileMap.getTileWidth() << 8;
         boolean near;
         if (second.x < first.x) {
            near = first.x >= second.x && first.x <= second.x + (range * 3 >> 1);
         } else {
            near = first.x <= second.x && first.x >= second.x - (range * 3 >> 1);
         }

         if (near && first.y > second.y) {
            if (first.action == first.levelData.defs[0]) {
               first.measureFall();
               if (first.y - first.fallDistance < second.y) {
                  first.setAction((short)16);
               }
            }

            return;
         }

         if (first.action == first.levelData.defs[16]) {
            first.setAction((short)0);
         }
      }
   }

   /**
    * Starts a pan toward selected: player 1 keys are cleared, stateId becomes 1, and play is
    * frozen until sub-state 0 completes. Non-zero sub-states get 1000 ms, counted only after
    * arrival.
    */
   public final void setState(byte subState) {
      this.resetFlags(1);
      this.stateId = 1;
      this.subStateId = subState;
      if (subState != 0) {
         this.stateTimer = 1000;
      } else {
         this.stateTimer = 0;
      }

      this.setFrozen(true);
   }

   /**
    * The group whose actors sub-state 3 ticks.
    */
   public final void setActiveGroup(int group) {
      this.activeGroup = group;
   }

   /**
    * Clears player 1's keys and lets the focused actor re-pick its branch. In the demo, level 11
    * restarts the game; otherwise the wipe shrinks toward the screen centre and the menu system
    * schedules the next level.
    */
   public final void endLevelOrRestart() {
      int player = 1;
      boolean[] flags = this.getFlags(player);

      for(int i = 0; i < flags.length; ++i) {
         flags[i] = false;
      }

      for(int i = 0; i < this.activeCount; ++i) {
         Actor actor = this.actors[this.activeIndexes[i]];
         if (actor.surfaceType == player) {
            actor.selectBranch();
         }
      }

      if (this.game.isDemo() && this.levelId == 11) {
         this.game.restart();
         return;
      }

      this.bannerView.shrinkRadiusTo(this.game.gameWidth >> 1, this.game.gameHeight >> 1, 1000, 0);
      this.game.menuSystem.scheduleTransition(this.nextLevelId(), true, true);
   }

   /**
    * Wraps after the last of 38 levels: level 37 is followed by 0.
    */
   public final short nextLevelId() {
      return (short)((this.levelId + 1) % 38);
   }

   /**
    * markerIndex -1 follows only the actor; time -1 means no expiry.
    */
   public final void setFollow(Actor target, int markerIndex, int time) {
      this.followTarget = target;
      if (markerIndex != -1) {
         this.followMarker = this.getMarker((short)markerIndex);
      } else {
         this.followMarker = null;
      }

      this.followTimer = time;
   }

   public final void clearFollow() {
      this.followTarget = null;
      this.followMarker = null;
   }

   /**
    * Map units to screen pixels: x 2560, scaleX 512 and scrollX 1280 give (5120 - 1280) >> 8 = 15.
    */
   public final int toScreenX(int x) {
      return (x * this.scaleX >> 8) - this.scrollX >> 8;
   }

   public final int toScreenY(int y) {
      return (y * this.scaleY >> 8) - this.scrollY >> 8;
   }

   public final boolean isOnScreen(Actor actor) {
      if (actor == null) {
         return false;
      }

      int screenX = this.toScreenX(actor.x);
      int screenY = this.toScreenY(actor.y);
      return screenX >= 0 && screenX < this.game.gameWidth && screenY >= 0 && screenY < this.game.gameHeight;
   }

   /**
    * Needs an exact pixel match, so with gameWidth 240 screenX must be 120.
    */
   public final boolean isAtCenter(Actor actor) {
      if (actor == null) {
         return false;
      }

      int screenX = this.toScreenX(actor.x);
      int screenY = this.toScreenY(actor.y);
      return screenX == this.game.gameWidth / 2 && screenY == this.game.gameHeight / 2;
   }

   /**
    * When pykeOne is focused it takes action 15 at the holder's spot; the target is selected, a
    * sub-state 3 pan starts for the group, and the holder takes action 1.
    */
   public final void finishCapture(Actor target, Actor holder, int group) {
      if (this.focusActor == this.pykeOne) {
         this.focusActor.setAction((short)15);
         this.focusActor.setX(holder.x);
         this.focusActor.setY(holder.y);
      }

      this.setSelected(target);
      this.setState((byte)3);
      this.setActiveGroup(group);
      holder.setAction((short)1);
   }

   /**
    * true ends the level through endLevelOrRestart; false starts the pause menu's sequence.
    */
   public final void setOverlay(boolean on) {
      this.overlayOn = on;
      if (on) {
         this.endLevelOrRestart();
      } else {
         this.pauseMenu.begin();
      }
   }

   /**
    * Only markers of entityType 0 spawn anything.
    */
   public final void activateMarker(short markerIndex) {
      Entity entity = this.levelData.entities[markerIndex];
      if (entity.entityType == 0) {
         BasicEntity marker = (BasicEntity)entity;
         this.spawnFromMarker((short)marker.entityId, markerIndex, marker.initialAction, marker.kind, marker.facing, marker.effect);
      }
   }

   /**
    * Two frames of flash: black, then white, each replacing the whole frame.
    */
   public final void setFlashFrames() {
      this.flashFrames = 2;
   }

   /**
    * Returns true while it drew a flash frame, so render skips everything else.
    */
   public final boolean drawFlash(Graphics g) {
      if (this.flashFrames > 0) {
         if ((this.flashFrames & 1) == 0) {
            g.setColor(0);
         } else {
            g.setColor(16777215);
         }

         g.fillRect(0, 0, this.game.gameWidth, this.game.gameHeight);
         --this.flashFrames;
         return true;
      }

      return false;
   }

   /**
    * Spawns object 17, which update ticks even while frozen, with its action from layerIndexes.
    */
   public final Actor spawnAt(int index, int x, int y) {
      return this.spawnActor((short)17, x, y, layerIndexes[index], (byte[])null, -1, -1);
   }

   /**
    * Places the effect three quarters up the actor's height, jittered by up to a quarter tile in
    * whole map units: tileWidth 16 gives up to ±4 units either way.
    */
   public final Actor spawnNear(int index, Actor actor) {
      int spread = this.tileMap.getTileWidth() >> 2;
      int offsetX = PykeGame.randomRange(-spread, spread) << 8;
      int offsetY = PykeGame.randomRange(-spread, spread) << 8;
      int lift = actor.getHeadroom() * 3 >> 2;
      return this.spawnAt(index, actor.x + offsetX, actor.y - lift + offsetY);
   }

   /**
    * With the boss focused, only its life gauge is drawn at the top right, life against speed << 8
    * as maximum. Otherwise, with both pykes present, the two tabs are drawn in slide order and the
    * cursor icon appears once the slide has finished.
    */
   public final void drawHud(Graphics g) {
      if (this.bossActor != null && this.focusActor == this.bossActor) {
         int margin = 5;
         int frameWidth = this.tileMap.getFrameWidth();
         int frameHeight = this.tileMap.getFrameHeight();
         int barX = this.game.gameWidth - (frameWidth >> 1) - margin;
         int barY = margin;
         ProgressBar gauge = this.progressGauge;
         int health = this.focusActor.life;
         int maxHealth = this.focusActor.levelData.speed << 8;
         gauge.drawBar(g, barX, barY, frameWidth >> 1, frameHeight << 1, health, maxHealth, 0);
         return;
      }

      if (this.pykeOne != null && this.pykeTwo != null) {
         if (this.slideFlipped) {
            this.pykeOneTab.paint(g, this.pykeOneTargetX >> 8, this.pykeOneTargetY >> 8);
            this.pykeTwoTab.paint(g, this.pykeTwoTargetX >> 8, this.pykeTwoTargetY >> 8);
         } else {
            this.pykeTwoTab.paint(g, this.pykeTwoTargetX >> 8, this.pykeTwoTargetY >> 8);
            this.pykeOneTab.paint(g, this.pykeOneTargetX >> 8, this.pykeOneTargetY >> 8);
         }

         if (this.slideProgress >= 500) {
            this.cursorIcon.paint(g, (this.trackRightEdge >> 8) - this.cursorIcon.getWidth(), (this.laneTopB >> 8) - this.cursorIcon.getHeight());
         }
      }
   }

   /**
    * Returns the level entity at markerIndex; the index must be within the level's entity array.
    */
   public final Entity getMarker(short markerIndex) {
      return this.levelData.entities[markerIndex];
   }

   /**
    * Centres the view on the camera, clamps it to the map when the map is larger than the screen
    * (not during a fight, and vertically only at edges with tileSetA or tileSetB 0), or centres a
    * smaller map. Unless snap is set, a view coming back from outside the map moves at most 1280
    * per frame; shake is added after lastScroll is stored, so it never builds up.
    */
   private void clampCamera(boolean snap) {
      this.scrollX = (this.camera.x * this.scaleX >> 8) - (this.game.gameWidth << 7);
      this.scrollY = (this.camera.y * this.scaleY >> 8) - (this.game.gameHeight << 7);
      if (this.game.gameWidth << 8 < this.mapWidthPx) {
         if (!this.isPlayerBusy()) {
            if (this.scrollX < 0) {
               this.scrollX = 0;
            } else if (this.scrollX >= this.mapWidthPx - (this.game.gameWidth << 8)) {
               this.scrollX = this.mapWidthPx - (this.game.gameWidth << 8);
            }
         }
      } else {
         // A map narrower than the screen stays centred: mapWidthPx half minus screen half.
         this.scrollX = (this.mapWidthPx >> 1) - (this.game.gameWidth << 7);
      }

      if (this.game.gameHeight << 8 < this.mapHeightPx) {
         if (!this.isPlayerBusy()) {
            if (this.scrollY < 0 && this.levelData.tileSetA == 0) {
               this.scrollY = 0;
            } else if (this.scrollY >= this.mapHeightPx - (this.game.gameHeight << 8) && this.levelData.tileSetB == 0) {
               this.scrollY = this.mapHeightPx - (this.game.gameHeight << 8);
            }
         }
      } else if (this.levelData.tileSetA == 0 && this.levelData.tileSetB == 0) {
         this.scrollY = (this.mapHeightPx >> 1) - (this.game.gameHeight << 7);
      }

      if (!snap) {
         // limit how far the view may jump in one frame when it is out of bounds
         if (this.scrollX != this.lastScrollX && (this.isPlayerBusy() || this.lastScrollX < 0 || this.lastScrollX > this.mapWidthPx - (this.game.gameWidth << 8))) {
            this.scrollDeltaX = this.scrollX - this.lastScrollX;
            int step = 1280;
            if (step > FixedMath.absValue(this.scrollDeltaX)) {
               // A lastScrollX of -2560 and a target of 0 give a delta of 2560, so this frame
               // moves only to -1280.
               step = this.scrollDeltaX;
            } else if (this.scrollDeltaX < 0) {
               step = -step;
            }

            this.scrollX = this.lastScrollX + step;
         }

         if (this.scrollY != this.lastScrollY && (this.isPlayerBusy() || this.lastScrollY < 0 && this.levelData.tileSetA == 0 || this.lastScrollY > this.mapHeightPx - (this.game.gameHeight << 8) && this.levelData.tileSetB == 0)) {
            this.scrollDeltaY = this.scrollY - this.lastScrollY;
            int step = 1280;
            if (step > FixedMath.absValue(this.scrollDeltaY)) {
               step = this.scrollDeltaY;
            } else if (this.scrollDeltaY < 0) {
               step = -step;
            }

            this.scrollY = this.lastScrollY + step;
         }
      }

      this.lastScrollX = this.scrollX;
      this.lastScrollY = this.scrollY;
      this.scrollX += this.shakeX * this.scaleX;
      this.scrollY += this.shakeY * this.scaleY;
      this.viewRight = this.scrollX + (this.game.gameWidth << 7);
      this.viewBottom = this.scrollY + (this.game.gameHeight << 7);
   }

   /**
    * Places the tab lanes from the tab icon's size with a 5-pixel margin. Height 10, width 20 and
    * gameWidth 240 give laneTopA 15, laneBottomA 10, laneTopB 25 and laneBottomB 25 pixels, and
    * track edges at 215 and 210.
    */
   private void layoutPaths() {
      int margin = 5;
      this.laneTopA = margin + this.pykeOneTab.getHeight() << 8;
      this.laneBottomA = this.pykeOneTab.getHeight() << 8;
      this.laneTopB = margin * 3 + this.pykeOneTab.getHeight() << 8;
      this.laneBottomB = this.laneBottomA + (margin + this.pykeOneTab.getHeight() << 8);
      this.trackRightEdge = this.game.gameWidth - (this.pykeOneTab.getWidth() + margin) << 8;
      this.trackLeftEdge = this.trackRightEdge - (margin << 8);
      if (this.slideLeftPykeOne) {
         this.pykeTwoTargetX = this.trackLeftEdge;
         this.pykeTwoTargetY = this.laneTopA;
         this.pykeOneTargetX = this.trackRightEdge;
         this.pykeOneTargetY = this.laneTopB;
      } else {
         this.pykeOneTargetX = this.trackLeftEdge;
         this.pykeOneTargetY = this.laneTopA;
         this.pykeTwoTargetX = this.trackRightEdge;
         this.pykeTwoTargetY = this.laneTopB;
      }
   }

   /**
    * Plays the level's startY sound unless it is -1.
    */
   public final void loadBackground() {
      if (this.levelData.startY != -1) {
         this.game.soundManager.playSound(this.levelData.startY);
      }
   }

   static {
      // Key order here sets the order pickNextKind cycles through.
      blockKinds = new byte[][]{FixedMath.firstLookupKey, FixedMath.secondLookupKey, FixedMath.thirdLookupKey};
   }
}
