package com.ralvidor.pykegame;

import com.ralvidor.slic.Sprite;
import com.ralvidor.ui.Graphics;

public final class Actor {

   public GameBoard world;
   public boolean alive;
   public boolean done;
   public Path spec;
   public int depth;
   public Actor owner;
   public int tag;
   public int hitState;
   public int stance;
   public Sprite sprite;
   public Sprite effect;
   public State state;
   public ActorType info;
   public int elapsed;
   public int lastRepeat;
   public boolean repeats;
   public int slide; // Determines effective forward speed
   public byte[] bytes = new byte[4];
   public int facing;
   public int health;
   public int clock;
   public EffectQueue effectQueue = new EffectQueue();

   // Position & tracking
   public int posX, posY, prevX, prevY, targetX, targetY, startX, startY;
   public int fallTick, velocityY;
   public int stunTimer;
   public Actor grabbed;
   public int linkId, interval, extraA, extraB;
   public Actor carrier;
   public boolean paused;
   public int speedScale; // -1 for no scaling
   public Actor pushTarget;
   public State pushState;

   public int holdTimer;
   public int cooldown;     // Stun grace period

   // Path following
   public Path path;
   public int pathStartX, pathStartY, pathProgress;
   public boolean pathDone;

   public int airHeight, airOffset;
   public boolean flagA, flagB, flagC, flagD;

   public int drawX, drawY;
   Path ridePath;

   /**
    * Releases the sprite and all references held by a live actor.
    */
   public final void release() {
      if (alive) {
         sprite.load(0);
         effect = null;
         world.game.spriteCache.release(info);
         info = null;
         spec = null;
         owner = null;
         state = null;
         grabbed = null;
         carrier = null;
         pushTarget = null;
         pushState = null;
         path = null;
         ridePath = null;
         alive = false;
      }
   }

   /**
    * Advances timers, gravity, sliding, path following and the hint icons.
    *
    * @param dt  the elapsed time in milliseconds
    */
   public final void update(int dt) {
      // clock drives repeating states and never resets during use. elapsed is time in the current
      // state and is cleared by setState.
      clock += dt;
      elapsed += dt;
      // When a stun ends, a 1.5 s cooldown starts, during which startStun is ignored. Health comes
      // back at 30% of the maximum in 8.8 units. For example, maxHealth 10 gives 2560 * 30 / 100 =
      // 768.
      if (holdTimer != 0) {
         if (holdTimer <= dt) {
            holdTimer = 0;
            cooldown = 1500;
            setState((short) info.idleState);
            health = (info.maxHealth << 8) * 30 / 100;
         } else {
            holdTimer -= dt;
         }
      }
      if (cooldown != 0) {
         if (cooldown <= dt) {
            cooldown = 0;
         } else {
            cooldown -= dt;
         }
      }
      if (effectQueue.mode != 0) {
         effectQueue.apply(this, 1, dt, 0, null);
      }
      // prevX/prevY hold the pre-step position for this frame. setPosX/setPosY overwrite both, so
      // a teleport shows no motion.
      prevX = posX;
      prevY = posY;
      if (!state.floating) {
         // Leftover milliseconds carry over in fallTick, so gravity does not depend on frame
         // length. A 40 ms frame runs two steps and keeps 8 ms.
         fallTick += dt;
         // Gravity runs in fixed 16 ms steps
         while (fallTick >= 16) {
            fallTick -= 16;
            // While stunTimer runs (set by jumping states), holding input 1 on the actor's stance
            // keeps the jump velocity, which gives a variable-height jump. Letting go ends the
            // boost at once.
            if (stunTimer != 0) {
               boolean held = false;
               if (stance != 0) {
                  held = checkCondition(7);
               }
               if (held) {
                  if (stunTimer < 16) {
                     stunTimer = 0;
                  } else {
                     stunTimer -= 16;
                  }
                  velocityY = state.jumpVelocity;
               } else {
                  stunTimer = 0;
               }
            } else if (pushTarget == null) {
               // Gravity is 8.8 per ms, so multiplying by the 16 ms step and shifting by 8 gives
               // the velocity change for one step.
               velocityY += world.getGravity() * 16 >> 8;
            }
            // An actor standing on a carrier gets no vertical velocity, because its motion comes
            // from the carrier's moveTo.
            if (carrier != null) {
               velocityY = 0;
            }
            if (velocityY != 0) {
               // Terminal fall speed differs per partner. These caps are the same numbers
               // moveVertical uses as stun thresholds, so any other actor never gets stunned by a
               // landing.
               if (this == world.partnerA) {
                  if (velocityY > 1300) {
                     velocityY = 1300;
                  }
               } else if (this == world.partnerB) {
                  if (velocityY > 800) {
                     velocityY = 800;
                  }
               } else if (velocityY > 1000) {
                  velocityY = 1000;
               }
               int fallSpeed = velocityY;
               // velocityY is in units per 16 ms step shifted by 4, so one step moves velocityY *
               // 16 / 16, which is velocityY units.
               int newY = posY + (velocityY * 16 >> 4);
               hitState = 0;
               moveTo(posX, newY);
               if (hitState != 0) {
                  // Only a floor landing (3) bounces. slide and velocityY are scaled by
                  // bounce/256, and the vertical part is reversed.
                  if (hitState == 3) {
                     fallTick = 0;
                     if (state.bounce != 0) {
                        slide = slide * state.bounce >> 8;
                        velocityY = -(fallSpeed * state.bounce) >> 8;
                     }
                  }
                  applyKeyframe();
                  hitState = 0;
               }
            }
         }
      }
      // A pushed actor rises 8 units per ms only while its pusher stays in the state it had when
      // the push began. Any state change ends the push with a vibration.
      if (pushTarget != null) {
         if (pushTarget.state == pushState) {
            moveTo(posX, posY - dt * 8);
         } else {
            world.vibrate(13);
            pushTarget = null;
         }
      }
      if (path != null) {
         advancePath(dt);
      }
      if (slide != 0) {
         int speed = slide;
         if (speedScale != -1) {
            speed = speedScale * speed >> 8;
         }
         int step;
         // Any non-zero horizontal step is at least 4 units each way, so small speeds still move
         // the actor. For example, slide 10 with speed 256 over 1 ms gives 0, which stays 0, while
         // 3 becomes 4.
         if ((step = (speed * info.speed >> 8) * dt >> 4) < 0 && step > -4) {
            step = -4;
         } else if (step > 0 && step < 4) {
            step = 4;
         }
         if (step != 0 && this == world.active) {
            world.onActiveMoved();
         }
         hitState = 0;
         // The ground is sampled before the move, so an actor that was on a slope (4 or 5) and not
         // rising is glued down to its tile row afterward.
         int ground = probe(0, 0, false);
         if (facing == 1) {
            moveTo(posX - step, posY);
         } else if (facing == 2) {
            moveTo(posX + step, posY);
         }
         if (isDownKey(ground)) {
            if (velocityY >= 0) {
               snapToTile();
            }
         }
         if (hitState != 0) {
            boolean settle = true;
            // A walking actor that bumps a one-tile step (solid ahead, open above) hops instead of
            // stopping, but only when it is not on a slope and the type has both walk and hop
            // states.
            if (canGrab() && state == info.states[info.walkState] && !isDownKey(probe(0, 0, false))
                  && canBlock() && probe(1, 0, true) == 2 && probe(1, -1, true) == 1) {
               setState((short) info.hopState);
               settle = false;
            }
            if (settle) {
               applyKeyframe();
            }
            hitState = 0;
         }
      }
      if (canClimb() && isClimbing()) {
         int top = info.height - 1;
         // The head tile is open collision (1), so the climb has reached the top.
         if (world.background.getTileCollision(posX, posY - top) == 1) {
            setState((short) info.idleState);
         }
      }
      // Standing idle on collision 3 puts the actor into its ladder state, centred on the tile
      // column with its feet on the last unit of the tile row.
      if (canStrike() && !isLadder() && state == info.states[info.idleState]
            && world.background.getTileCollision(posX, posY) == 3) {
         setState((short) info.ladderState);
         int tileW = world.background.getTilesPerRow();
         int tileH = world.background.getTilesPerCol();
         setPosX(world.background.tileColumnAt(posX) * tileW + (tileW >> 1) << 8);
         setPosY((world.background.tileRowAt(posY) * tileH + tileH << 8) - 1);
      }
      // Types 7 and 9 re-enter repeatState every interval seconds. lastRepeat is aligned to a
      // whole multiple of the period, so late frames do not add drift.
      if (repeats && (info.type == 7 || info.type == 9)) {
         int period = interval * 1000;
         if (clock - lastRepeat >= period) {
            lastRepeat = clock / period * period;
            setState((short) info.repeatState);
         }
      }
      // While walking to a spawn point, nothing below runs, including hint icons. The actor stops
      // exactly on the target column once it reaches or passes it, whichever way it faces.
      if (ridePath != null) {
         int destX = ridePath.tileX << 8;
         if (facing == 2) {
            if (posX >= destX) {
               setPosX(destX);
               attachPath((Path) null);
               return;
            }
         } else if (posX <= destX) {
            setPosX(destX);
            attachPath((Path) null);
         }
         return;
      }
      if (effect != null) {
         if (this == world.partnerA) {
            boolean canAct = false;
            boolean canHelp = false;
            boolean atExit = false;
            // The first helper that succeeds wins canAct, in the same order interact() tries them,
            // so the icon predicts what a press would do. canHelp is checked separately.
            if (state == info.states[info.idleState] || state == info.states[info.walkState]) {
               if (!(canAct = tryPairCombine(false))) {
                  canAct = tryUseItem(false);
               }
               if (!canAct) {
                  canAct = tryPickup(false);
               }
               if (!canAct) {
                  canAct = tryGrab(false);
               }
               if (!canAct) {
                  canAct = tryCollectGroup(false);
               }
               canHelp = tryFetch(false);
               // The exit icon only shows when the other partner is not already at the exit.
               if ((atExit = isBlockedAtEdge()) && world.partnerB != null) {
                  atExit = !world.partnerB.isBlockedAtEdge();
               }
            }
            // Each hint animation plays once, on the frame the condition turns true. The flag then
            // just follows the condition so it can start again later.
            if (!flagA) {
               if (canAct) {
                  effect.playAnimation(0);
                  flagA = true;
               }
            } else {
               flagA = canAct;
            }
            if (!flagB) {
               if (canHelp) {
                  effect.playAnimation(1);
                  flagB = true;
               }
            } else {
               flagB = canHelp;
            }
            if (!flagC) {
               if (atExit) {
                  effect.playAnimation(2);
                  flagC = true;
               }
            } else {
               flagC = atExit;
            }
         }
         if (this == world.partnerB) {
            boolean canAct = false;
            boolean canHelp = false;
            boolean atExit = false;
            if (state == info.states[info.idleState] || state == info.states[info.walkState]
                  || state == info.states[info.climbState]) {
               // paired is remembered because canChain is only offered as a help hint when
               // pair-combine is not possible.
               boolean paired = canAct = tryPairCombine(false);
               if (!canAct) {
                  canAct = tryFetch(false);
               }
               if (!canAct) {
                  canAct = tryHold(false);
               }
               if (!canAct) {
                  canAct = tryCollectGroup(false);
               }
               if (!(canHelp = tryUseItem(false))) {
                  canHelp = hasTargetAhead();
               }
               if (!canHelp) {
                  canHelp = tryPickup(false);
               }
               if (!canHelp) {
                  canHelp = tryGrab(false);
               }
               if (!canHelp && !paired) {
                  canHelp = canChain();
               }
               if ((atExit = isBlockedAtEdge()) && world.partnerA != null) {
                  atExit = !world.partnerA.isBlockedAtEdge();
               }
            }
            if (!flagA) {
               if (canAct) {
                  effect.playAnimation(0);
                  flagA = true;
               }
            } else {
               flagA = canAct;
            }
            if (!flagB) {
               if (canHelp) {
                  effect.playAnimation(1);
                  flagB = true;
               }
            } else {
               flagB = canHelp;
            }
            if (!flagC) {
               if (atExit) {
                  effect.playAnimation(2);
                  flagC = true;
               }
            } else {
               flagC = atExit;
            }
         }
      }
   }

   /**
    * Draws the actor, its stun countdown, overlay and stretched segments.
    *
    * @param graphics  the target graphics
    */
   final void draw(Graphics graphics) {
      // A custom renderer takes over drawing completely for actors it handles.
      if (world.customRenderer.handles(this)) {
         world.customRenderer.draw(graphics, this);
         return;
      }
      if (sprite != null) {
         int sx;
         drawX = sx = world.screenX(posX);
         int sy;
         drawY = sy = world.screenY(posY);
         int height = getHeight();
         int clipX = 0;
         int clipY = 0;
         int clipW = 0;
         int clipH = 0;
         if (world.background.tileInfo != null) {
            sy += world.background.tileInfo.offsetY;
         }
         // Type 39 is clipped to the single tile row above its path target, and the previous clip
         // is put back after the draw.
         if (info.type == 39) {
            // Clip to the row above the path target
            int tileH = world.background.getTileHeight();
            int top = world.screenY(spec.tileY << 8);
            clipX = graphics.getClipX();
            clipY = graphics.getClipY();
            clipW = graphics.getClipWidth();
            clipH = graphics.getClipHeight();
            graphics.setClip(world.game.viewX, world.game.viewY + top - tileH, world.game.viewWidth, tileH);
         }
         sprite.draw(graphics, sx, sy);
         if (info.type == 39) {
            graphics.setClip(clipX, clipY, clipW, clipH);
         }
         if (holdTimer != 0) {
            Font font = world.font;
            TextBuffer text = world.game.text;
            text.clear();
            // The countdown shows whole seconds rounded up. For example, 8999 ms shows 9 and 1 ms
            // shows 1.
            text.appendInt(holdTimer / 1000 + 1);
            int halfWidth = font.width(text) >> 1;
            int lift = (height >> 8) + font.metrics.height;
            world.stunMarker.draw(graphics, sx, sy - (lift >> 1));
            if (!world.textHidden) {
               if (this == world.active) {
                  world.game.hud.timerIcon.draw(graphics, sx, sy - lift - font.metrics.gap);
               }
               font.draw(graphics, text, sx - halfWidth, sy - lift);
            }
         }
         // The overlay borrows the main sprite: it swaps animation, draws, then goes back to the
         // facing animation at frame 0. The main animation's frame is reset as a side effect.
         if (state.overlayAnim != -1) {
            sprite.setAnimation(state.overlayAnim, true);
            sprite.setFrame(0);
            sprite.draw(graphics, sx, sy - (airOffset >> 8));
            sprite.setAnimation(state.anims[facing], true);
            sprite.setFrame(0);
         }
         // Stretched states repeat the sprite once per tile up the measured air height, except for
         // the last partial tile.
         if (state.stretched) {
            int tileH = world.background.getTileHeight();
            int offset = airOffset >> 8;
            while (offset > tileH) {
               offset -= tileH;
               sprite.draw(graphics, sx, sy - offset);
            }
         }
      }
   }

   /**
    * Draws the hint icon above the actor when any hint is active.
    *
    * @param graphics  the target graphics
    */
   public final void drawEffect(Graphics graphics) {
      if (flagA || flagB || flagC || flagD) {
         int x = drawX;
         int y = drawY;
         // effectScale is 8.8, and the height is 8.8 too, so there are two shifts of 8 in total.
         int lift = getHeight() * world.effectScale >> 8;
         effect.draw(graphics, x, y - (lift >> 8));
      }
   }

   /**
    * Resets the actor for reuse.
    *
    * @return false if the sprite could not be loaded
    */
   public final boolean stop() {
      // Bail if memory too low to load the sprite
      try {
         sprite.load(info.spriteId);
      } catch (Error e) {
         sprite.load(0);
         return false;
      }
      state = null;
      spec = null; owner = null;

      hitState = 0; effect = null;
      clock = 0; elapsed = 0; lastRepeat = 0; repeats = true;
      slide = 0; facing = 2;

      effectQueue.mode = 0;

      // Movement
      fallTick = 0; velocityY = 0; stunTimer = 0;

      health = info.maxHealth << 8; grabbed = null;

      linkId = 0; interval = 0; extraA = 0; extraB = 0; carrier = null;
      stance = 0;
      paused = false; speedScale = -1; pushTarget = null; pushState = null;

      holdTimer = 0; cooldown = 0; path = null; airHeight = 0;
      flagA = flagB = flagC = flagD = false; ridePath = null;

      return true;
   }

   /**
    * Copies the four configuration bytes; a null array clears the first one.
    *
    * @param config  the configuration byte array, or null
    */
   public final void loadBytes(byte[] config) {
      if (config == null) { bytes[0] = 0; return; }
      for (int i = 0; i < 4; i++) bytes[i] = config[i];
   }

   /*--- Boolean property predicates ---*/

   private boolean canGrab() {
      return info.walkState != -1;
   }

   private boolean canClimb() {
      return info.climbTopState != -1;
   }

   private boolean canTouch() {
      return info.carriedState != -1;
   }

   /*--- State management ---*/

   /**
    * Updates the facing direction; 0 leaves it unchanged.
    *
    * @param board  the new facing
    */
   public final void setStance(int board) {
      if (board != 0 && facing != board) {
         facing = board;
         refreshSprite();
      }
   }

   /**
    * Switches the actor to the given state, applying snapping, jumps,
    * spawned pieces, turns, shakes and vibration.
    *
    * @param name  the state index
    */
   public final void setState(short name) {
      // Any state change cancels a walk to a spawn point. attachPath(null) calls setState(idle)
      // before this state is applied.
      if (ridePath != null) attachPath((Path) null);

      // The goal piece trades 1000 of the countdown for state 15
      if (this == world.goal &&
          (name == 8 || name == 9) &&
          world.countdown >= 1000) {
         world.countdown -= 1000;
         name = 15;
      }

      State newState = info.states[name];

      // Partner A refuses an upward jump when the tile two rows above is not playable, and keeps
      // its current state.
      if (this == world.partnerA && newState.jumps && newState.jumpVelocity < 0) {
         int prob = probe(0, -2, false);
         // Can't jump into a blocked space
         if (!GameBoard.isPlayable(prob)) {
            return;
         }
      }

      // elapsed restarts, so time conditions measure from entry into this state.
      state = newState; elapsed = 0; refreshSprite();

      slide = state.slide;

      if (state.snapToGrid) {
         MapRenderer bg = world.background;

         // Snap X to the cell edge on the facing side
         int cw = bg.getTilesPerRow();

         // When facing right, X goes to the first unit of the next column. Otherwise it goes to
         // the last unit before this column. The actor also rises two tile rows (the shift by 9 is
         // rows times 2, times 256).
         if (facing == 2)
            posX = (bg.tileColumnAt(posX) + 1) * cw << 8;
         else
            posX = (bg.tileColumnAt(posX) * cw << 8) - 1;

         setPosY(posY - (bg.getTilesPerCol() << 9));
         setPosX(posX);
      }
      if (state.jumps) {
         velocityY = state.jumpVelocity; stunTimer = state.jumpTime;
         // An upward jump drops the actor off anything carrying it.
         if (velocityY < 0) carrier = null;
      } else stunTimer = 0;

      // Create side-effect pieces defined by the triggers field
      for (int i = 0; i < state.triggerCount; i++) {
         Trigger s = state.triggers[i];
         byte xOff = 0, yOff = 0;

         if (facing == 1)
            { xOff = s.leftX; yOff = s.leftY; }
         else if (facing == 2)
            { xOff = s.rightX; yOff = s.rightY; }

         // Spawned pieces use the offset for the current facing, in whole pixels shifted into 8.8.
         // A scattered piece gets a random slide and an upward velocity.
         Actor spawned =
            world.spawnPiece(
               (short) s.pieceType, posX + (xOff << 8), posY + (yOff << 8),
               s.targetState, null, facing, -1);
         if (spawned != null) {
            spawned.owner = this;
            spawned.setState((short) s.targetState);
            spawned.linkId = s.linkId; spawned.interval = s.interval;
            spawned.extraA = s.extraA; spawned.extraB = s.extraB;
            if (s.scatter) {
               spawned.slide = PykeGame.randomRange(-256, 256);
               spawned.velocityY = -PykeGame.randomRange(500, 1000);
            }
         }
      }
      // A turn flips the facing, and steerable states then let held input override it.
      if (state.turnAround) {
         facing = opposite(facing);
         updateStance();
      }
      if (state.shake != 0) world.addShake(state.shake * 100);
      if (state.vibration != -1) world.vibrate(state.vibration);

      // State-specific actions below this line
      if (this == world.partnerB && state == info.states[8]) {
         for (int i = 0, p = 0; i < world.pieceCount; i++, p++) {
            Actor other = world.pieces[world.pieceIndices[p]];
            if (other != grabbed && other.info.type == 41 &&
                ((ItemData) other.spec).group ==
                   ((ItemData) grabbed.spec).group)
            {
               if (other.state == other.info.states[1]) {
                  setPosX(other.posX); setPosY(other.posY);

                  world.setCursorPiece(this, -1, 1500);

                  if (world.active == this)
                     world.setState((byte) 1);
               } else {
                  world.selected = other;
                  world.setCursorPiece(other, -1, 1500);
                  world.setState((byte) 4);
               }
               setState((short) 9); return;
            }
         }
      }
   }

   /**
    * Recalculates the facing direction from the input flags for steerable states.
    */
   private void updateStance() {
      if (state.steerable && stance != 0) {
         boolean flags[] = world.flagsFor(stance);
         int f = facing;
         // Flag 3 takes priority over flag 4 when both are held.
         if (flags[3]) facing = 1;
         else if (flags[4]) facing = 2;

         if (f != facing) refreshSprite();
      }
   }

   private void refreshSprite() {
      if (state != null) sprite.playAnimation(state.anims[facing]);
   }

   /*--- Input handling & animation ---*/

   /**
    * Applies an animation trigger to the entity's effect queue.
    *
    * @param key  the trigger value; anything outside 1..6 clears the queue
    */
   public final void handleKey(int key) {
      switch (key) {
      case 1:
         startAnimation(1); break;
      case 2:
         startAnimation(2); break;
      case 3:
         startAnimation(3); break;
      case 4:
         startAnimation(4); break;
      case 5:
         startAnimation(5); break;
      case 6:
         startAnimation(6); break;
      default:
         effectQueue.mode = 0; break;
      }
   }

   /*--- Pressure & support logic ---*/

   /**
    * Makes every touchable piece resting on top of this one ride along with it.
    */
   private void pushNeighbors() {
      int h = getHeight();
      int left = posX - info.halfWidth;
      int right = posX + info.halfWidth;
      for (int i = 0, p = 0; i < world.pieceCount; i++, p++) {
         Actor oc = world.pieces[world.pieceIndices[p]];
         if (oc == this || !oc.canTouch()) continue;
         int d = oc.posX - oc.info.halfWidth;
         if (left <= oc.posX + oc.info.halfWidth &&
             right >= d &&
             oc.posY == posY - h - 1) {
            oc.carrier = this;
            oc.setState((short) oc.info.carriedState);
            oc.setPosY(posY - h - 1);
         }
      }
   }

   /**
    * Dispatches a player interaction to the matching partner-specific helper.
    */
   public final void interact() {
      if (this == world.partnerA) {
         if (state == info.states[info.idleState]) {
            if (tryPairCombine(true)) return;
            if (tryUseItem(true)) return;
            if (tryPickup(true)) return;
            if (tryGrab(true)) return;
            if (tryCollectGroup(true)) return;
         }
      } else if (this == world.partnerB) {
         if (state == info.states[info.idleState]) {
            if (tryPairCombine(true)) return;
            if (tryFetch(true)) return;
            if (tryHold(true)) return;
            if (tryCollectGroup(true)) return;
         }
      }
   }

   /**
    * Checks whether partner A is standing on partner B and both can team up.
    *
    * @param exec  whether to perform the action
    * @return true if the action is valid
    */
   private boolean tryPairCombine(boolean exec) {
      Actor left = world.partnerA;
      Actor right = world.partnerB;
      if (left == null || right == null) return false;

      // Both actors must be idle to team up
      if (left.state != left.info.states[left.info.idleState]) return false;
      if (right.state != right.info.states[right.info.idleState]) return false;

      MapRenderer bg = world.background;
      int reach = bg.getTilesPerRow() << 8;

      boolean inRange = false;
      if (right.posX < left.posX) {
         inRange = (left.posX >= right.posX &&
                    left.posX <= right.posX + (reach * 3 >> 1));
      } else {
         inRange = (left.posX <= right.posX &&
                    left.posX >= right.posX - (reach * 3 >> 1));
      }
      if (!inRange || left.posY != right.posY - right.getHeight() - 1) {
         return false;
      }
      if (exec) {
         // Face each other
         if (right.posX > left.posX) {
            right.setStance(1);
            left.setStance(2);
         } else {
            right.setStance(2);
            left.setStance(1);
         }
         left.setState((short) 8);
         right.setState((short) 3);
      }
      return true;
   }

   /**
    * Reports whether an idle partner B faces a step of collision 2 with
    * collision 1 above it.
    *
    * @return true if chaining is valid
    */
   private boolean canChain() {
      Actor left = world.partnerA;
      Actor right = world.partnerB;
      if (left == null || right == null) return false;

      // Right partner must be idle
      if (right.state != right.info.states[right.info.idleState]) {
         return false;
      }

      int cellAhead = probe(1, -1, true);
      int cellAboveAhead = probe(1, -2, true);
      return (cellAhead == 2 &&
              cellAboveAhead == 1);
   }

   /**
    * Checks for a type 42 piece at the actor and uses it when requested,
    * pushing every linked type 39 piece.
    *
    * @param exec  whether to perform the action
    * @return true if the action is valid
    */
   private boolean tryUseItem(boolean exec) {
      Actor weapon = world.findTargetAt(this, (short) 42);
      if (weapon == null) return false;
      if (exec) {
         setState((short) 9); weapon.setState((short) 1);
         setPosX(weapon.posX); int link = weapon.linkId;
         if (link != 0) {
            // Every type 39 piece with the same non-zero link starts riding up, for as long as
            // this actor keeps state 9.
            for (int q = 0; q < world.pieceCount; q++) {
               Actor linked = world.pieces[world.pieceIndices[q]];
               if (linked.linkId == link &&
                   linked.info.type == 39)
               {
                  world.vibrate(13);
                  linked.pushOther(this);
               }
            }
         }
      }
      return true;
   }

   /**
    * Checks for a type 41 piece in its first state and picks it up when requested.
    *
    * @param exec  whether to perform the action
    * @return true if the action is valid
    */
   private boolean tryPickup(boolean exec) {
      Actor o = world.findTargetAt(this, (short) 41);
      if (o == null || o.state != o.info.states[0]) {
         return false;
      }
      if (exec) {
         setPosX(o.posX); setState((short) 18);
         o.setState((short) 3);
      }
      return true;
   }

   /**
    * Checks for a type 20 piece in its first state and opens its bonus when
    * requested and the piece is linked.
    *
    * @param exec  whether to perform the action
    * @return true if the action is valid
    */
   private boolean tryGrab(boolean exec) {
      Actor o = world.findTargetAt(this, (short) 20);
      if (o == null || o.state != o.info.states[0]) {
         return false;
      }
      int link = o.linkId;
      // The piece counts as valid even without a link, but the bonus only opens when it has one.
      if (link != 0 && exec) world.openBonusFor(o);
      return true;
   }

   /**
    * Checks for an active type 40 piece and, when requested, releases every
    * pushable piece of the same group.
    *
    * @param exec  whether to perform the action
    * @return true if the action is valid
    */
   private boolean tryCollectGroup(boolean exec) {
      Actor ob = world.findTargetAt(this, (short) 40);
      if (ob == null || ob.state != ob.info.states[1]) {
         return false;
      }
      byte group = ((ItemData) ob.spec).group;
      // Group 0 means no group. The check still succeeds, but nothing is released.
      if (group != 0) {
         for (int pos = 0; pos < world.pieceCount; pos++) {
            Actor me =
               world.pieces[world.pieceIndices[pos]];
            if (me.spec != null && ((ItemData) me.spec).group == group) {
               if (!me.isPushable()) continue;
               if (exec) {
                  me.setPathPaused(false); me.pushNeighbors();
                  // When the released piece is off screen, the view moves to it for 1.5 s.
                  if (!world.isOnScreen(me)) {
                     world.setCursorPiece(me, -1, 1500);
                     world.selected = me;
                     world.setState((byte) 4);
                  }
                  world.vibrate(6);
               }
            }
         }
      }
      return true;
   }

   /**
    * Checks for a type 12 piece ahead that is not in its second state and
    * opens its menu when requested.
    *
    * @param exec  whether to perform the action
    * @return true if the action is valid
    */
   private boolean tryFetch(boolean exec) {
      Actor o = world.findTargetAhead(this, (short) 12);
      if (o == null || o.state == o.info.states[1]) {
         return false;
      }
      if (exec) world.openMenuFor(o);
      return true;
   }

   /**
    * Reports whether a type 39 piece is ahead.
    *
    * @return true if one is found
    */
   private boolean hasTargetAhead() {
      Actor o = world.findTargetAhead(this, (short) 39);
      if (o != null) return true;
      return false;
   }

   /**
    * Checks for a type 41 piece in its second state and takes hold of it.
    *
    * @param exec  whether to perform the action
    * @return true if the action is valid
    */
   private boolean tryHold(boolean exec) {
      Actor o = world.findTargetAt(this, (short) 41);
      if (o == null || o.state != o.info.states[1]) return false;
      if (exec) {
         grabbed = o; setPosX(o.posX); setPosY(o.posY);
         setState((short) 7);
      }
      return true;
   }

   /**
    * Detects when this partner has reached the level exit.
    *
    * @return true if this partner is at the exit and may leave
    */
   private boolean isBlockedAtEdge() {
      if (world.partnerA == null || world.partnerB == null) {
         return false;
      }
      boolean pastEdge = false;

      // A non-zero exit edge means leaving past the left (negative) or right side
      if (world.level.exitEdge != 0) {
         // A negative exitEdge means within -exitEdge pixels of the left edge. A positive one
         // means within exitEdge pixels of the right edge.
         int mx = world.background.getPixelWidth() << 8;
         if (this == world.partnerA) {
            if (world.partnerA != null)
               if (world.level.exitEdge < 0)
                  pastEdge = world.partnerA.posX <= -world.level.exitEdge << 8;
               else
                  pastEdge = world.partnerA.posX >= mx - (world.level.exitEdge << 8);
         } else if (this == world.partnerB) {
            if (world.partnerB != null)
               if (world.level.exitEdge < 0)
                  pastEdge = world.partnerB.posX <= -world.level.exitEdge << 8;
               else
                  pastEdge = world.partnerB.posX >= mx - (world.level.exitEdge << 8);
         }
      } else {
         // Otherwise an active type 31 piece marks the exit
         Actor gear = world.findTargetAt(this, (short) 31);
         if (gear != null && gear.state == gear.info.states[1]) {
            if (this == world.partnerA) {
               // With an exit piece, a partner only counts as at the exit while the other partner
               // is not also on an exit piece.
               pastEdge =
                  world.partnerB != null ? !world.partnerB.isTargeted() : false;
            } else if (this == world.partnerB) {
               pastEdge =
                  world.partnerA != null ? !world.partnerA.isTargeted() : false;
            }
         }
      }
      return pastEdge;
   }

   /**
    * Reports whether a type 31 piece is at this actor.
    *
    * @return true if one is found
    */
   private boolean isTargeted() {
      Actor o = world.findTargetAt(this, (short) 31);
      if (o != null) return true;
      return false;
   }

   /*--- State table evaluation ---*/

   /**
    * Goes through the state's conditions and follows the first one that matches.
    */
   public final void applyKeyframe() {
      if (state == null) return;

      updateStance();
      boolean pause = world.game.isPaused();

      // Conditions are tried in order and only the first full match acts. An ended state sets done
      // and does not switch.
      for (int i = 0; i < state.conditionCount; i++) {
         Condition condition = state.conditions[i];
         boolean b1 = true, b2 = true, b3 = true,
                 b4 = true, b5 = true, b6 = true;

         if (condition.checkFloor) {
            // Without a stance, or while the game is paused, a floor test only passes for code 2
            // (no input).
            if (stance != 0 && !pause) {
               b1 = checkCondition(condition.floor);
            } else { b1 = condition.floor == 2 &&
                          stance == 0 && !pause; }
         }
         if (condition.checkTime)
            b2 = timerReached(condition.time);
         if (condition.checkAnim)
            b3 = checkWater(condition.anim);
         if (condition.checkHit)
            b4 = checkHit(condition.hit);
         if (condition.checkVelocity)
            b5 = checkFacing(condition.velocity);
         if (condition.checkHealth)
            b6 = checkHealth(condition.health);

         if (b1 && b2 && b3 && b4 && b5 && b6) {
            if (condition.ends) { done = true; break; }

            setState(condition.nextState);
            break;
         }
      }
   }

   /**
    * Tests the input flags and input count of the current stance against a
    * condition code.
    *
    * @param board the condition code
    * @return {@code true} if the actor matches, {@code false} otherwise
    */
   private boolean checkCondition(int board) {
      boolean boardMask[] = world.flagsFor(stance);
      int cc = world.countOf(stance);

      // Codes 1 and 2 scan the first 13 input flags. Codes 4/5 and 19/20 are relative to facing,
      // so forward and back swap when the actor turns.
      if (board == 0) return true;

      switch(board) {
      case 1:
         for (int i = 0; i < 13; i++) {
            if (boardMask[i]) return true;
         }
         return false;
      case 2:
         for (int i = 0; i < 13; i++) {
            if (boardMask[i]) return false;
         }
         return true;
      case 3:
         if (!boardMask[3] &&
             !boardMask[4]) return false;
         return true;
      case 4:
         if (facing == 2)
            return boardMask[3];
         else return boardMask[4];
      case 5:
         if (facing == 2)
            return boardMask[4];
         else return boardMask[3];
      case 6:
         return boardMask[0];
      case 7:
         return boardMask[1];
      case 8:
         return boardMask[2];
      case 9:
         return boardMask[3];
      case 10:
         return boardMask[4];
      case 14:
         if (cc == 0) return true; else return false;
      case 15:
         if (cc == 1) return true; else return false;
      case 16:
         if (cc == 2) return true; else return false;
      case 17:
         if (cc == 3) return true; else return false;
      case 18:
         if (cc == 4) return true; else return false;
      case 19:
         if (facing == 2) {
            if (cc == 3) return true; else return false;
         } else {
            if (cc == 4) return true; else return false;
         }
      case 20:
         if (facing == 2) {
            if (cc == 4) return true; else return false;
         } else {
            if (cc == 3) return true; else return false;
         }
      }
      return false;
   }

   /**
    * Compares the time spent in the current state to the given threshold.
    */
   private boolean timerReached(int time) {
      if (elapsed >= time) return true;
      return false;
   }

   /**
    * Tests whether the sprite animation has finished: mode 1 wants it running,
    * mode 2 wants it finished, any other mode always matches.
    */
   private boolean checkWater(int mode) {
      boolean b = sprite.isFinished();
      if (mode == 1) {
         if (!b) return true; else return false;
      }
      if (mode == 2) {
         return b;
      }
      return true;
   }

   /**
    * Returns true when a collision happened this step and matches the given
    * value; 1 matches any collision.
    *
    * @param flag  the required collision value
    * @return {@code true} on match
    */
   private boolean checkHit(int flag) {
      if (hitState != 0) {
         if (flag != 1 && flag != hitState) return false;
         return true;
      }
      return false;
   }

   /**
    * Returns true when {@code velocityY} matches the requested vertical direction:
    * 1 for moving down, 2 for moving up, anything else always matches.
    *
    * @param board the requested direction
    * @return {@code true} if the actor matches, {@code false} otherwise
    */
   private boolean checkFacing(int board) {
      if (board == 1) {
         if (velocityY > 0) return true; else return false;
      }
      else if (board == 2) {
         if (velocityY < 0) return true; else return false;
      }
      return true;
   }

   /**
    * Reports whether the actor's health is at or below the given value.
    */
   private boolean checkHealth(int value) {
      if (health <= value) return true;
      return false;
   }

   /*--- Animation & effect system ---*/

   /**
    * Starts the given effect mode on the actor's effect queue.
    *
    * @param key  the effect mode
    */
   private void startAnimation(int key) {
      effectQueue.mode = key;
      if (effectQueue.mode != 0) effectQueue.apply(this, 0, 0, 0, null);
   }

   /*--- Climbing logic ---*/

   /**
    * Grabs the ledge ahead after moving down, if the state allows it.
    *
    * @param oldY  the Y position before the move
    * @return true if the ledge was grabbed
    */
   private boolean tryClimb(int oldY) {
      if (carrier != null) {
         return false;
      }
      if (state.grabsLedges) {
         // A ledge is grabbed only while falling or level, and only when the column ahead was open
         // at head height before the move and solid after it.
         int tX = posX;

         if (oldY > posY) return false;

         // Sample the column just ahead of the actor
         if (facing == 2) ++tX; else --tX;

         int ty1 = info.height;
         int c1 = world.background.getTileCollision(tX, oldY - ty1);

         // Ledge: the head was clear before the move and is blocked now
         if (c1 != 2) {
            int headY = posY - ty1;
            int c3 = world.background.getTileCollision(tX, headY);
            if (c3 == 2) {
               // The actor hangs flush at the block edge, with the head aligned to the top of the
               // block. Hit code 5 lets the state table choose the hang state.
               setPosX(world.background.blockEdge(tX, facing == 2));
               setPosY(world.background.previousBlockEdge(headY) + ty1);
               hitState = 5;
               applyKeyframe();
               hitState = 0;
               return true;
            }
         }
      }
      return false;
   }

   /*--- Path & layer helpers ---*/

   /**
    * Clears the given input layer, re-evaluates the state and adopts the layer.
    */
   public final void setFloor(int layerLevel) {
      // The keyframe runs before stance changes, so conditions are judged against the old layer.
      world.clearLayer(layerLevel);
      applyKeyframe();
      stance = layerLevel;
   }

   /**
    * Reports whether the collision value is one of the two slope tiles.
    *
    * @param k the collision value
    * @return {@code true} for 4 or 5, {@code false} otherwise
    */
   private static boolean isDownKey(int k) {
      if (k == 5 ||
            k == 4) return true;
      return false;
   }

   /*--- Collision & geometry queries ---*/

   /**
    * Probes a tile at the given column/row offset from the current position.
    *
    * @param xOffset  the column offset in whole tiles
    * @param yOffset  the row offset in whole tiles
    * @param mirror   whether to mirror the x offset for facing left
    * @return the tile collision value
    */
   public final int probe(int xOffset, int yOffset, boolean mirror) {
      return probeAt(posX, posY, xOffset, yOffset, mirror);
   }

   /**
    * Probes a tile at the given offset relative to an arbitrary world position.
    *
    * @param worldX   the base world X
    * @param worldY   the base world Y
    * @param xOffset  the column offset in whole tiles
    * @param yOffset  the row offset in whole tiles
    * @param mirror   whether to mirror the x offset for facing left
    * @return the tile collision value
    */
   public final int probeAt(int worldX, int worldY, int xOffset, int yOffset, boolean mirror) {
      MapRenderer bg = world.background;
      int w = bg.getTilesPerRow() << 8;
      int h = bg.getTilesPerCol() << 8;
      int xo = xOffset * w;
      // A positive xOffset means "ahead" only when mirror is set. Otherwise it is always to the
      // right.
      if (mirror && facing == 1) xo = -xo;
      return bg.getTileCollision(worldX + xo, worldY + yOffset * h);
   }

   /**
    * Sets both the current and previous X position.
    *
    * @param x  the new x in 8.8 fixed point
    */
   public final void setPosX(int x) { prevX = x; posX = x; }

   /**
    * Sets both the current and previous Y position.
    *
    * @param y  the new Y in 8.8 fixed point
    */
   public final void setPosY(int y) {
      prevY = y; posY = y;
   }

   /**
    * Moves the actor to the bottom of its current tile row.
    */
   private void snapToTile() {
      MapRenderer bg = world.background;
      int size = bg.tileInfo.originX << 8;
      // snapped is the top of the tile row, and snapped + size - 1 is its last unit.
      int snapped = (posY / size) * size;
      moveTo(posX, snapped + size - 1);
   }

   /**
    * Reports the actor's collision height, falling back to the type default
    * when not overridden by the current state.
    *
    * @return the collision height in 8.8 fixed point
    */
   public final int getHeight() {
      if (state.height != -1) {
         // A state height of 0 gives 0 rather than -1. Positive heights are whole pixels converted
         // to 8.8, minus one unit.
         if (state.height == 0) return 0;
         return (state.height << 8) - 1;
      } else if (state.stretched) return airHeight;
      return info.height - 1;
   }

   /**
    * Reports the actor's collision width, falling back to the type default
    * when not overridden by the current state.
    *
    * @return the collision width
    */
   public final int getWidth() {
      if (state.width != -1) return state.width;
      return info.width;
   }

   /**
    * Reports whether the actor is in one of its climb states.
    *
    * @return true if the actor is climbing
    */
   private boolean isClimbing() {
      if (canClimb()) {
         if (state != info.states[info.climbState] &&
             state != info.states[info.climbTopState]) return false;
         return true;
      }
      return false;
   }

   private boolean isLadder() {
      if (canStrike()) {
         if (state == info.states[info.ladderState]) return true;
         return false;
      }
      return false;
   }

   public final boolean isPushable() {
      short type = info.type;
      if (type == 29 || type == 30) {
         return true;
      } else { return false; }
   }

   /**
    * Makes this actor and the pusher face each other and ride up while the
    * pusher keeps its state.
    *
    * @param pusher  the actor doing the pushing
    */
   private void pushOther(Actor pusher) {
      if (posX > pusher.posX) {
         setStance(1); pusher.setStance(2);
      } else {
         setStance(2); pusher.setStance(1);
      }
      pushTarget = pusher; pushState = pusher.state;
   }

   /**
    * Stuns the actor for the given duration (in milliseconds) and clears its health.
    *
    * @param time the stun duration in milliseconds
    */
   public final void startStun(int time) {
      if (isStunned() || cooldown != 0) return;

      // The stored time is one less, so isStunned stays true until update clears it. Health drops
      // to 0 so health conditions fire.
      holdTimer = time - 1; health = 0;
      setState((short) info.stunState);
   }

   /**
    * Reports whether the actor is currently stunned.
    */
   public final boolean isStunned() {
      return holdTimer > 0;
   }

   /**
    * Reports whether the actor is in the grace period after a stun.
    */
   public final boolean hasCooldown() {
      return cooldown > 0;
   }

   /**
    * Shortens the stun by the given amount, leaving at least 1 ms so it ends
    * on the next update.
    *
    * @param stun  the stun reduction in milliseconds
    */
   public final void reduceStun(int stun) {
      if (holdTimer < stun) holdTimer = 0;
      else holdTimer -= stun;

      // A stun in progress can be cut to 1 ms but never ended here. The restore path in update
      // must run.
      if (holdTimer <= 0) { holdTimer = 1; }
   }

   /**
    * Adds the given delta to the actor's health, clamping at zero below and the
    * type's maximum above.
    *
    * @param delta  the health change to apply
    */
   public final void addHealth(int delta) {
      if (delta < 0) {
         if (health < -delta) health = 0; else health += delta;
      } else {
         // The upper bound is the 8.8 maximum that stop() sets.
         if (health + delta > info.maxHealth << 8)
            health = info.maxHealth << 8;
         else health += delta;
      }
   }

   /**
    * Starts following the given spawn path, or clears the path for -1.
    *
    * @param num  the path index, or -1 to disable pathing
    */
   public final void setPath(int num) {
      if (num == -1) { path = null; return; }
      startPath(world.getSpawn((short) num));
   }

   /*--- Path following ---*/

   private void startPath(Path ed) {
      if ((path = ed) != null) {
         pathProgress = 0; pathStartX = posX;
         pathStartY = posY; pathDone = false;
      }
   }

   /**
    * Pauses path traversal; unpausing a running path finishes the current segment.
    *
    * @param val  true to pause
    */
   public final void setPathPaused(boolean val) {
      if (!val && !pathDone && path != null) {
         // pathDone is set during finishPath so a nested setPathPaused(true) sticks, then it is
         // cleared so the new path runs.
         pathDone = true; finishPath(); pathDone = false;
      } else pathDone = val;
   }

   /**
    * Moves on to the next path; grouped pieces then pause and drop their riders.
    */
   private void finishPath() {
      setPath(((PathData) path).nextPath);
      // spec must be an ItemData here. After a grouped piece finishes, it pauses and its carried
      // pieces go idle.
      if (((ItemData) spec).group != 0) {
         setPathPaused(true);
         if (isPushable()) {
            for (int q = 0; q < world.pieceCount; q++) {
               Actor rider = world.pieces[world.pieceIndices[q]];
               if (rider.carrier == this) {
                  rider.setState((short) rider.info.idleState);
               }
            }
         }
      }
   }

   /**
    * Interpolates the actor's position along the current path segment.
    *
    * @param tick  the elapsed time
    */
   private void advancePath(int tick) {
      if (!pathDone) {
         short count = ((PathData) path).duration;
         pathProgress += tick;
         // Progress is clamped so the final position lands exactly on the target and finishPath
         // runs once. The target Y is the last unit above the tile row. duration must not be 0.
         if (pathProgress > count) pathProgress = count;
         int dx = (path.tileX << 8) - pathStartX,
             dy = (path.tileY << 8) - 1 - pathStartY;

         moveTo(pathStartX + (dx * pathProgress) / count,
                pathStartY + (dy * pathProgress) / count);
         if (pathProgress == count) finishPath();
      }
   }

   /**
    * Measures the open space above the actor up to the first tile of collision 2.
    */
   public final void computeAirHeight() {
      MapRenderer bg = world.background;
      int th = bg.getTileHeight() << 8;
      int h = bg.getTilesPerCol() << 8;
      airHeight = 0; airOffset = 0;
      // The walk goes up one tile row at a time until a solid tile. airHeight is in collision
      // units and airOffset is in draw-tile units.
      for (int texU = posY; texU > 0; texU -= h) {
         int c = bg.getTileCollision(posX, texU);
         if (c == 2) return;
         airHeight += h;
         airOffset += th;
      }
   }

   /*--- State capability checks ---*/

   private boolean canStrike() {
      if (info.ladderState != -1) return true;
      return false;
   }

   private boolean canBlock() {
      if (info.hopState != -1) return true;
      return false;
   }

   /**
    * Reports whether the player's skill ability is available.
    *
    * @return true if a skill button press would trigger an action
    */
   public final boolean canUseSkill() {
      if (cooldown != 0) return false;
      if (isLadder()) return false;
      if (info.skillState != -1) return true;
      return false;
   }

   /** Walks the actor to the spawn point with the given id. */
   public final void setStateById(short id) {
      attachPath(world.getSpawn(id));
   }

   private void attachPath(Path p) {
      ridePath = null;
      if (p != null) {
         int destX = p.tileX << 8;
         // The walk state is used only when the actor is not already on the target column and the
         // type can walk. Otherwise ridePath is set and the actor waits where it is.
         if (posX != destX && canGrab()) {
            if (posX < destX) setStance(2);
            else setStance(1);
            setState((short) info.walkState);
         }
      }
      ridePath = p;
      // A null path returns the actor to idle. This is what setState's own attachPath(null) relies
      // on.
      if (ridePath == null)
         setState((short) info.idleState);
   }

   /**
    * Reports whether the actor is walking to a spawn point.
    */
   public final boolean isCarried() {
      if (ridePath != null) return true;
      return false;
   }

   /*--- Movement & physics ---*/

   /**
    * Moves the actor toward a destination, checking collisions when the state
    * requires it, and drags riding pieces along.
    *
    * @param x   the requested destination X
    * @param y   the requested destination Y
    */
   public final void moveTo(int x, int y) {
      // Positions are 8.8 fixed point. startX/startY record where this move began so the delta
      // actually travelled (after collision clipping) can be handed on to riders, not the
      // requested delta.
      MapRenderer bg = world.background;
      startX = posX; startY = posY;
      if (state.collides) {
         targetX = x; targetY = y;
         int dxa = (x - posX), dya = (y - posY);
         int ax = MathUtil.abs(dxa), ay = MathUtil.abs(dya);

         // Nothing to do if already there
         if (ax == 0 && ay == 0) return;
         // The longer axis is resolved first so a mostly horizontal move is not stopped early by a
         // vertical hit, and the reverse. Each axis clips against tiles on its own.
         if (ax >= ay) {
            // Longer axis first
            moveHorizontal(targetX, bg);
            moveVertical(targetY, bg);
         } else {
            moveVertical(targetY, bg);
            moveHorizontal(targetX, bg);
         }
      } else { posX = x; posY = y; }

      int dx1 = posX - startX, dy1 = posY - startY;

      // Riders are moved by the distance this actor really covered. Each rider's own moveTo then
      // drags its riders in turn, so stacks follow a single call.
      for (int i = 0, p = 0; i < world.pieceCount; i++, p++) {
         Actor rider = world.pieces[world.pieceIndices[p]];
         if (rider.carrier != this || !rider.info.carriesRiders) continue;
         rider.moveTo(rider.posX + dx1, rider.posY + dy1);
      }
   }

   /**
    * Moves the actor horizontally toward the target X, handling slopes and collisions.
    *
    * @param x   the target X
    * @param bg  the map to query for tile collisions
    */
   public final void moveHorizontal(int x, MapRenderer bg) {
      if (posX == x) return;

      if (x < 0) x = 0;
      else if (x >= world.maxScrollX) x = world.maxScrollX - 1;

      short size = bg.tileInfo.originX;
      int x1 = posX, y1 = posY, dx = x - posX;
      int xpos = 0;
      // sub is the pixel offset inside the current tile. When the actor starts on the tile's last
      // pixel (moving right) or inside the tile (moving left), xpos begins at 1, which changes how
      // the first boundary step is taken.
      int sub = (x1 >> 8) % size;
      int size2 = info.height - 1;

      if (dx == 0) return; else if (dx > 0)
         xpos = (sub == size - 1) ? 1 : 0;
      else xpos = (sub != 0) ? 1 : 0;

      // The walk steps tile boundary by tile boundary, probing feet, middle and head at each stop.
      // A fast move therefore cannot tunnel through a one-tile wall.
      while (true) {
         // For negative positions the shift and divide would round toward zero, so the column is
         // forced to -1 to keep the left-edge snap formula correct.
         int cx = (x1 >> 8) / size;
         if (x1 < 0) cx = -1;
         int my = (x1 >> 8) % size, mx = (y1 >> 8) % size;

         // Collision probes: feet, middle and head
         int c1 = bg.getTileCollision(x1, y1);
         int c2 = bg.getTileCollision(x1, y1 - (size2 >> 1));
         int c3 = bg.getTileCollision(x1, y1 - size2);

         boolean done = false;

         // A solid tile at the feet or middle always blocks. A solid tile only at the head can
         // instead start a climb when the type has climb states.
         if (c1 == 2 || c2 == 2)
            done = true;
         else if (c3 == 2) {
            if (canClimb()) { if (!isClimbing()) setState((short) info.climbState); }
            else done = true;
         }
         if (done) {
            // The actor is snapped flush against the blocking column: to the first pixel of the
            // next column when moving left, or one sub-pixel before this column when moving right.
            if (dx < 0) posX = (cx + 1) * size << 8;
            else posX = (cx * size << 8) - 1;
            hitState = 2; return;
         }

         // Sliding logic
         if (c1 == 5) {
            if (my + mx >= size - 1 && dx > 0) {
               posX = ((cx + 1) * size - mx - 1 << 8) - 1;
               // 181/256 is about 1/sqrt 2 (0.707). It splits the remaining horizontal distance
               // into equal x and y parts of a 45-degree step. For example, 1024 left becomes dy =
               // 724.
               int dy = MathUtil.abs(x - posX) * 181 >> 8;
               // The extra -1 lifts the actor off the slope surface so the recursive move does not
               // hit the same slope tile again.
               moveTo(posX + dy, posY - dy - 1);
               return;
            }
         } else if (c1 == 4 && my <= mx && dx < 0) {
            posX = (cx * size + mx + 1 << 8);
            int dy = MathUtil.abs(x - posX) * 181 >> 8;
            moveTo(posX - dy, posY - dy - 1);
            return;
         }

         if (x1 < 0) x1 = x;

         if (x1 == x) {
            posX = x1; posY = y1; break;
         }

         int cy = (x1 >> 8) / size;
         if (x1 > x) {
            // The next stop is the tile boundary in the direction of travel, clamped to the
            // target. The alternating xpos and --x1 step onto the last pixel of one tile and then
            // the first pixel of the next, so both tiles get probed.
            if ((x1 = cy * size << 8) < x) x1 = x;
         } else if (x1 < x) {
            if ((x1 = (cy + 1) * size << 8) > x) x1 = x;
         }
         if (xpos == 0 && x1 != x) --x1;
         xpos = (xpos == 0) ? 1 : 0;
      }
   }

   /**
    * Moves the actor vertically toward the target Y, handling slopes and landings.
    */
   private void moveVertical(int y, MapRenderer bg) {
      if (posY == y) return;

      if (y < 0) y = 0;
      else if (y >= world.maxScrollY) y = world.maxScrollY - 1;

      short size = bg.tileInfo.originX;
      int y1 = posY, x1 = posX, dy = y - posY;
      int xpos = 0;
      // This mirrors the boundary walk in moveHorizontal, using the current collision height
      // instead of the type height.
      int sub = (y1 >> 8) % size;
      int size2 = getHeight();

      if (dy == 0) return; else if (dy > 0)
         xpos = (sub == size - 1) ? 1 : 0;
      else xpos = (sub != 0) ? 1 : 0;

      while (true) {
         int cy = (y1 >> 8) / size;
         if (y1 < 0) cy = -1;
         int my = (y1 >> 8) % size, mx = (x1 >> 8) % size;

         // Moving up probes the head unless pushed, otherwise the feet
         int ty, c1;
         // While pushed upward (pushTarget set) the feet are probed, because a rider is being
         // lifted from below. Otherwise a rising actor checks its head.
         if (dy < 0 && pushTarget == null) {
            ty = y1 - size2;
            c1 = bg.getTileCollision(x1,ty);
         }else{
            ty = y1;
            c1 = bg.getTileCollision(x1,ty);
         }

         if(c1 == 2) {
            if(dy < 0) {
               if(pushTarget != null) posY = (cy+1)*size << 8;
               else posY = ((((y1-size2) >> 8)/size+1)*size << 8) + size2;
               hitState = 4;
            }
            else {
               posY = (cy*size << 8) - 1;
               // Landing too fast stuns the partners
               int threshold = -1;
               if(this == world.partnerA)
                  threshold = 1300;
               else if(this == world.partnerB)
                  threshold = 800;
               if(threshold != -1 && velocityY >= threshold) {
                  world.addShake(1000);
                  startStun(9000);
                  world.vibrate(8);
               }
               else hitState = 3;
            }
            velocityY = 0;
            return;
         }
         // Sliding logic
         else if(c1 == 5) {
            // On a slope the feet are placed on the diagonal surface at column offset mx, and the
            // landing counts as a floor hit (3).
            if(!(mx+my < size-1) && dy > 0) {
               posY = ((cy+1)*size-mx-1 << 8)-1;
               hitState = 3;
               velocityY = 0;
               return;
            }
         }
         else if(c1 == 4) {
            if(mx <= my && dy > 0) {
               posY = (cy*size+mx << 8)-1;
               hitState = 3;
               velocityY = 0;
               return;
            }
         }

         if(y1 < 0) y1 = y;

         if(y1 == y)
         {
            // tryClimb compares the old and new Y, so posY must be saved before it is overwritten.
            int oldY = posY;
            posY = y1; posX = x1;
            tryClimb(oldY);
            break;
         }

         int cx = (y1 >> 8)/size;
         if(y1 > y) {
            if((y1 = cx*size << 8) < y) y1 = y;
         }
         else if(y1 < y) {
            if((y1 = (cx+1)*size << 8) > y) y1 = y;
         }
         // As in moveHorizontal, the boundary step alternates between a tile's last pixel and the
         // next tile's first pixel.
         if(xpos == 0 && y1 != y) --y1;
         xpos = (xpos == 0)?1:0;
      }
   }

   /*--- Static utility methods ---*/

   /**
    * Reverses a facing: 1 becomes 2, anything else becomes 1.
    *
    * @param board  the facing to flip
    * @return the flipped facing
    */
   public static int opposite(int board)
   {
      if(board == 1) return 2;
      return 1;
   }
}
