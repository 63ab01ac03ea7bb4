/*
 * Runs one in-world actor whose per-state behaviour comes from actorType.parts and whose
 * collisions come from the level's tile map. A caller prepares it with initialize and then
 * setState, because advance, render and the move helpers read stateDef without a null check. Each
 * advance call counts down stun and invulnerability, applies jumps and gravity in 16-tick steps,
 * then applies horizontal motion. Frozen states move through moveHorizontally and moveVertically,
 * which walk tile edge by edge, stop on tile value 2 and record the side hit in hitResult. Any
 * hit, and any setSector call, runs checkTransitions, which picks the next state from
 * stateDef.transitions.
 */
package com.ralvidor.pykegame;

import javax.microedition.lcdui.Graphics;

public final class Sprite {
   public LevelObject actorType;
   public ObjectPart stateDef;
   /**
    * Level slot index whose flags feed the sector conditions; 0 means none, and those conditions
    * then count as false.
    */
   public int sector;
   public int slot;
   public Sprite partner;
   public boolean active;
   /**
    * Grows with every advance call and is never reset there; elapsed is zeroed by setState and
    * compared against transition thresholds.
    */
   public int totalTicks;
   public int elapsed;
   /**
    * Remaining stun time in the same units as ticks; render shows it as whole seconds rounded up.
    */
   public int hitStun;
   public int invulnTimer;
   /**
    * Set by a matching transition entry marked animated, instead of changing state.
    */
   public boolean finished;
   public Animator2 animator = new Animator2();
   /**
    * 1 moves left (x decreases) and 2 moves right; it also indexes stateDef.frameIndices.
    */
   public int direction;
   public int velocity;
   /**
    * Positions carry 8 fractional bits: the tile lookups use x >> 8 as the pixel coordinate.
    */
   public int posX;
   public int posY;
   public int prevX;
   public int frameCounter;
   /**
    * Ticks not yet spent on a whole 16-tick vertical step.
    */
   public int moveAccum;
   /**
    * Positive values move down; moveVertically zeroes it on any vertical hit.
    */
   public int fallSpeed;
   public int jumpCharge;
   public int cooldown;
   public int maxDistance;
   /**
    * Collision code of the latest move: 0 none, 2 wall, 3 floor while moving down, 4 ceiling while
    * moving up.
    */
   public int hitResult;
   public int targetX;
   public int targetY;
   public GameField level;
   /**
    * Scaled by 256; the maximum is actorType.colorIndex << 8.
    */
   public int health;
   /**
    * -1 uses velocity as is; any other value scales it as facing * velocity >> 8, so 128 halves
    * it.
    */
   public int facing;
   public game.sprite.Sprite sprite;

   /**
    * Only an active sprite releases its actor type through the loading panel; afterwards stateDef
    * is null, so it must not advance again until it is set up anew.
    */
   public final void releaseResources() {
      if (this.active) {
         this.sprite.setSequence(0);
         this.level.game.loadingPanel.release(this.actorType);
         this.actorType = null;
         this.partner = null;
         this.stateDef = null;
         this.active = false;
      }
   }

   public final void advance(int ticks) {
      this.totalTicks += ticks;
      this.elapsed += ticks;
      if (this.hitStun != 0) {
         // The expiry actions run only when the remaining stun is no larger than this tick count.
         // They are 1500 of invulnerability, a switch to state actorType.layer, and health
         // refilled to 30%.
         if (this.hitStun <= ticks) {
            this.hitStun = 0;
            this.invulnTimer = 1500;
            this.setState((short) this.actorType.layer);
            // For example, colorIndex 10 gives a maximum of 2560 and a refill to 2560 * 30 / 100 =
            // 768.
            this.health = (this.actorType.colorIndex << 8) * 30 / 100;
         } else {
            this.hitStun -= ticks;
         }
      }

      // Counts down like hitStun but clamps at 0 without any expiry action.
      if (this.invulnTimer != 0) {
         if (this.invulnTimer <= ticks) {
            this.invulnTimer = 0;
         } else {
            this.invulnTimer -= ticks;
         }
      }

      // The animator is stepped only while a mode set through triggerAnimation is active.
      if (this.animator.mode != 0) {
         this.animator.step(this, 1, ticks, 0, (ObjectSprite)null);
      }

      // prevX keeps the position from before this call's motion, so the two can be compared
      // afterwards.
      this.prevX = this.posX;
      int lastTile;
      if (!this.stateDef.fixedPosition) {
         // vertical motion is applied in fixed steps of 16 ticks
         this.moveAccum += ticks;
         // Extra ticks carry over: 40 ticks run two steps and leave 8 for the next call.
         while (this.moveAccum >= 16) {
            this.moveAccum -= 16;
            // A jump keeps rising only while sector condition 7 (flag 1) holds. Each step drains
            // 16 from the charge and holds fallSpeed at initialFall. Without a sector, or once the
            // flag is off, the charge is dropped and gravity resumes.
            if (this.jumpCharge != 0) {
               boolean inAir = false;
               if (this.sector != 0) {
                  inAir = this.checkCondition(7);
               }

               if (inAir) {
                  if (this.jumpCharge < 16) {
                     this.jumpCharge = 0;
                  } else {
                     this.jumpCharge -= 16;
                  }

                  this.fallSpeed = this.stateDef.initialFall;
               } else {
                  this.jumpCharge = 0;
               }
            } else {
               // Gravity adds 31 per step, and the speed is capped at 1000 below.
               this.fallSpeed += 31;
            }

            if (this.fallSpeed != 0) {
               if (this.fallSpeed > 1000) {
                  this.fallSpeed = 1000;
               }

               // The pre-move speed is kept because moveVertically zeroes fallSpeed on impact and
               // the bounce needs it.
               lastTile = this.fallSpeed;
               // (fallSpeed * 16) >> 4 equals fallSpeed, so each step moves fallSpeed position
               // units.
               int newY = this.posY + (this.fallSpeed * 16 >> 4);
               // hitResult is cleared so that only this move's collision is seen.
               this.hitResult = 0;
               this.moveTo(this.posX, newY);
               if (this.hitResult != 0) {
                  // On landing with friction set, velocity is scaled and the fall is reversed. For
                  // example, friction 128 and a speed of 400 give half the velocity and fallSpeed
                  // -(400 * 128) >> 8 = -200, an upward bounce.
                  if (this.hitResult == 3) {
                     this.moveAccum = 0;
                     if (this.stateDef.friction != 0) {
                        this.velocity = this.velocity * this.stateDef.friction >> 8;
                        this.fallSpeed = -(lastTile * this.stateDef.friction) >> 8;
                     }
                  }

                  this.checkTransitions();
                  this.hitResult = 0;
               }
            }
         }
      }

      if (this.velocity != 0) {
         lastTile = this.velocity;
         if (this.facing != -1) {
            lastTile = this.facing * this.velocity >> 8;
         }

         int step;
         // step = (speed * timeout >> 8) * ticks >> 4, and nonzero steps under 4 in size are
         // raised to 4. For example, speed 256, timeout 256 and 16 ticks give 256; a result of 2
         // becomes 4.
         if ((step = (lastTile * this.actorType.timeout >> 8) * ticks >> 4) < 0 && step > -4) {
            step = -4;
         } else if (step > 0 && step < 4) {
            step = 4;
         }

         this.hitResult = 0;
         // Directions other than 1 and 2 leave x unchanged.
         if (this.direction == 1) {
            this.moveTo(this.posX - step, this.posY);
         } else if (this.direction == 2) {
            this.moveTo(this.posX + step, this.posY);
         }

         if (this.hitResult != 0) {
            this.checkTransitions();
            this.hitResult = 0;
         }

      }
   }

   final void render(Graphics g) {
      if (this.sprite != null) {
         int targetX = this.level.toScreenX(this.posX);
         int targetY = this.level.toScreenY(this.posY);
         // The frame limit is the actor's vertical extent; it places the stun countdown above the
         // sprite.
         int max = this.getFrameLimit();
         if (this.level.hud.tileSheet != null) {
            // The current tile sheet's flags value is added to the vertical draw position.
            targetY += this.level.hud.tileSheet.flags;
         }

         this.sprite.paint(g, targetX, targetY);
         if (this.hitStun != 0) {
            TextFont f = this.level.font;
            TextBuffer buf;
            (buf = this.level.game.resourceBuffer).reset();
            // Whole seconds rounded up: 2500 left shows 3.
            buf.appendInt(this.hitStun / 1000 + 1);
            // Half the text width, used to centre the number on targetX.
            int width = f.measure(buf) >> 1;
            // top is the extent in pixels plus the font's bottom metric; the clock is drawn half
            // that distance up.
            int top = (max >> 8) + f.metrics.bottom;
            this.level.clock.render(g, targetX, targetY - (top >> 1));
            // In touch mode only the clock is drawn; otherwise the number is drawn too, and for
            // the player the navigator overlay as well.
            if (!this.level.touchMode) {
               if (this == this.level.player) {
                  this.level.game.navigator.overlay.drawAt(g, targetX, targetY - top - f.metrics.top);
               }

               f.draw(g, buf, targetX - width, targetY - top);
            }
         }

      }
   }

   public final boolean initialize() {
      // If setSequence throws any Error, the sprite falls back to sequence 0 and returns false
      // before any field is reset.
      try {
         this.sprite.setSequence(this.actorType.width);
      } catch (Error err) {
         this.sprite.setSequence(0);
         return false;
      }

      // stateDef is left null here, so the caller must call setState before advance or render.
      this.stateDef = null;
      this.partner = null;
      this.hitResult = 0;
      this.totalTicks = 0;
      this.elapsed = 0;
      this.velocity = 0;
      this.direction = 2;
      this.animator.mode = 0;
      this.moveAccum = 0;
      this.fallSpeed = 0;
      this.jumpCharge = 0;
      // Starts at full health, the same cap that adjustHealth clamps to.
      this.health = this.actorType.colorIndex << 8;
      this.cooldown = 0;
      this.frameCounter = 0;
      this.sector = 0;
      this.facing = -1;
      this.hitStun = 0;
      this.invulnTimer = 0;
      this.maxDistance = 0;
      return true;
   }

   /**
    * Zero and the current direction are ignored, so the animation is not restarted needlessly.
    */
   public final void setDirection(int dir) {
      if (dir != 0 && this.direction != dir) {
         this.direction = dir;
         this.applyFrame();
      }

   }

   public final void setState(short index) {
      this.stateDef = null;
      this.elapsed = 0;
      // The index must be valid for actorType.parts. applyFrame runs after the assignment because
      // it reads frameIndices from the new state.
      this.stateDef = this.actorType.parts[index];
      this.applyFrame();
      // Entering a state replaces any horizontal speed with the state's own speed; a jump state
      // also loads fallSpeed and the jump charge.
      this.velocity = this.stateDef.speed;
      if (this.stateDef.hasJump) {
         this.fallSpeed = this.stateDef.initialFall;
         this.jumpCharge = this.stateDef.jumpHeight;
      } else {
         this.jumpCharge = 0;
      }

      // An attacking state turns the actor around, and updateFacing may then override that from
      // the sector flags.
      if (this.stateDef.attacking) {
         this.direction = flipDirection(this.direction);
         this.applyFrame();
         this.updateFacing();
      }

      // A value other than -1 is passed to level.playEffect on every entry into this state.
      if (this.stateDef.nextState != -1) {
         this.level.playEffect(this.stateDef.nextState);
      }

   }

   /**
    * Applies only to airborne states with a sector; flag 3 wins over flag 4, and the frame is
    * reapplied only if the direction changed.
    */
   private void updateFacing() {
      if (this.stateDef.airborne && this.sector != 0) {
         boolean[] flags = this.level.getSlotFlags(this.sector);
         int oldDirection = this.direction;
         if (flags[3]) {
            this.direction = 1;
         } else if (flags[4]) {
            this.direction = 2;
         }

         if (oldDirection != this.direction) {
            this.applyFrame();
         }

      }
   }

   /**
    * Does nothing before the first setState, so an earlier setDirection shows no frame change.
    */
   private void applyFrame() {
      if (this.stateDef != null) {
         this.sprite.setAnimation((this.stateDef.frameIndices[this.direction]));
      }
   }

   /**
    * Codes 1 to 3 set the mode and step the animator once with zero ticks; any other code stops
    * it.
    */
   public final void triggerAnimation(int code) {
      switch (code) {
         case 0:
         default:
            this.animator.mode = 0;
            break;
         case 1:
            this.setAnimatorMode(1);
            break;
         case 2:
            this.setAnimatorMode(2);
            break;
         case 3:
            this.setAnimatorMode(3);
      }

   }

   /**
    * Entries are tested in order, and the first whose enabled checks all pass wins, so later
    * entries are skipped. A disabled check counts as passed.
    */
   public final void checkTransitions() {
      if (this.stateDef != null) {
         this.updateFacing();
         // While the stage is done, or without a sector, any entry that uses a sector condition
         // cannot match.
         boolean rest = this.level.game.isStageDone();

         for(int i = 0; i < this.stateDef.transitionCount; ++i) {
            TileAttributes entry = this.stateDef.transitions[i];
            boolean positionMatch = true;
            boolean timeMatch = true;
            boolean collisionMatch = true;
            boolean animationMatch = true;
            boolean velocityMatch = true;
            boolean pushMatch = true;
            // The flags select the checks: solid tests a sector condition, slippery tests elapsed
            // time, hazardous tests the sprite's finished flag, climbable tests the collision,
            // breakable tests the vertical direction, and switchTile tests health.
            if (entry.solid) {
               if (this.sector != 0 && !rest) {
                  positionMatch = this.checkCondition(entry.kind);
               } else {
                  positionMatch = false;
               }
            }

            if (entry.slippery) {
               timeMatch = this.isPastDistance(entry.value);
            }

            if (entry.hazardous) {
               collisionMatch = this.checkFlip(entry.direction);
            }

            if (entry.climbable) {
               animationMatch = this.checkHitCondition(entry.altImageIndex);
            }

            if (entry.breakable) {
               velocityMatch = this.checkVelocityCondition(entry.variant);
            }

            if (entry.switchTile) {
               pushMatch = this.checkSpeedCondition(entry.extraValue);
            }

            if (positionMatch && timeMatch && collisionMatch && animationMatch && velocityMatch && pushMatch) {
               if (entry.animated) {
                  this.finished = true;
               } else {
                  this.setState(entry.duration);
               }

               return;
            }
         }

      }
   }

   /**
    * Index 0 is true; 1 means any of the first 13 flags and 2 means none of them; 3 means flag 3
    * or 4; 6 to 10 read flags 0 to 4; 14 to 18 compare the slot limit with 0 to 4. Every other
    * index is false. The flags array must hold at least 13 entries.
    */
   private boolean checkCondition(int index) {
      boolean inAir = false;
      boolean[] flags = this.level.getSlotFlags(this.sector);
      int maxDistance = this.level.getSlotLimit(this.sector);
      if (index == 0) {
         inAir = true;
      } else {
         switch (index) {
            case 1:
               for(int i = 0; i < 13; ++i) {
                  if (flags[i]) {
                     inAir = true;
                     break;
                  }
               }
               break;
            case 2:
               inAir = true;

               for(int i = 0; i < 13; ++i) {
                  if (flags[i]) {
                     inAir = false;
                     break;
                  }
               }
               break;
            case 3:
               if (!flags[3] && !flags[4]) {
                  inAir = false;
               } else {
                  inAir = true;
               }
               break;
            case 4:
            case 5:
            case 11:
            case 12:
            case 13:
            default:
               inAir = false;
               break;
            case 6:
               inAir = flags[0];
               break;
            case 7:
               inAir = flags[1];
               break;
            case 8:
               inAir = flags[2];
               break;
            case 9:
               inAir = flags[3];
               break;
            case 10:
               inAir = flags[4];
               break;
            case 14:
               if (maxDistance == 0) {
                  inAir = true;
               } else {
                  inAir = false;
               }
               break;
            case 15:
               if (maxDistance == 1) {
                  inAir = true;
               } else {
                  inAir = false;
               }
               break;
            case 16:
               if (maxDistance == 2) {
                  inAir = true;
               } else {
                  inAir = false;
               }
               break;
            case 17:
               if (maxDistance == 3) {
                  inAir = true;
               } else {
                  inAir = false;
               }
               break;
            case 18:
               if (maxDistance == 4) {
                  inAir = true;
               } else {
                  inAir = false;
               }
         }
      }

      return inAir;
   }

   private boolean isPastDistance(int distance) {
      if (this.elapsed >= distance) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Base 1 passes while the sprite is not finished, base 2 while it is finished, and any other
    * base passes.
    */
   private boolean checkFlip(int base) {
      boolean isFlipped = this.sprite.finished;
      if (base == 1) {
         return !isFlipped;
      } else {
         return base != 2 ? true : isFlipped;
      }
   }

   /**
    * Target 1 accepts any collision; other targets must equal hitResult, so 3 matches only a floor
    * hit. No collision fails.
    */
   private boolean checkHitCondition(int target) {
      if (this.hitResult != 0) {
         if (target != 1 && target != this.hitResult) {
            return false;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Kind 1 requires falling (fallSpeed > 0), kind 2 requires rising, and any other kind passes.
    */
   private boolean checkVelocityCondition(int kind) {
      if (kind == 1) {
         if (this.fallSpeed > 0) {
            return true;
         } else {
            return false;
         }
      } else if (kind == 2) {
         if (this.fallSpeed < 0) {
            return true;
         } else {
            return false;
         }
      } else {
         return true;
      }
   }

   /**
    * max is compared in the same 256-scaled units as health.
    */
   private boolean checkSpeedCondition(int max) {
      if (this.health <= max) {
         return true;
      } else {
         return false;
      }
   }

   private void setAnimatorMode(int mode) {
      this.animator.mode = mode;
      if (this.animator.mode != 0) {
         this.animator.step(this, 0, 0, 0, (ObjectSprite)null);
      }

   }

   /**
    * Transitions run while the previous sector is still set, and only then does the new index take
    * effect.
    */
   public final void setSector(int index) {
      this.level.clearSlot(index);
      this.checkTransitions();
      this.sector = index;
   }

   /**
    * prevX is set too, so the jump shows no displacement.
    */
   public final void setX(int newX) {
      this.prevX = newX;
      this.posX = newX;
   }

   /**
    * A damage value of -1 selects maxDistance for looping states or startY - 1 otherwise; 0 gives
    * 0; any other value n gives (n << 8) - 1, so 3 gives 767.
    */
   public final int getFrameLimit() {
      int max = 0;
      if (this.stateDef.damage != -1) {
         if (this.stateDef.damage == 0) {
            max = 0;
         } else {
            max = (this.stateDef.damage << 8) - 1;
         }
      } else if (this.stateDef.looping) {
         max = this.maxDistance;
      } else {
         max = this.actorType.startY - 1;
      }

      return max;
   }

   public final void startStun(int milliseconds) {
      if (!this.isStunned()) {
         // A new stun is ignored while one is running; the stored value is one less than
         // requested.
         this.hitStun = milliseconds - 1;
         this.setState((short) this.actorType.scale);
      }

   }

   public final boolean isStunned() {
      return this.hitStun > 0;
   }

   public final boolean isInvulnerable() {
      return this.invulnTimer > 0;
   }

   /**
    * The stun never reaches 0 here; leaving 1 makes the next advance with any ticks run the expiry
    * actions, even if the sprite was not stunned before.
    */
   public final void reduceStun(int amount) {
      if (this.hitStun < amount) {
         this.hitStun = 0;
      } else {
         this.hitStun -= amount;
      }

      if (this.hitStun == 0) {
         this.hitStun = 1;
      }

   }

   /**
    * Health is clamped to 0..colorIndex << 8: 100 with delta -300 gives 0.
    */
   public final void adjustHealth(int delta) {
      if (delta < 0) {
         if (this.health < -delta) {
            this.health = 0;
         } else {
            this.health += delta;
         }
      } else if (this.health + delta > this.actorType.colorIndex << 8) {
         this.health = this.actorType.colorIndex << 8;
      } else {
         this.health += delta;
      }

   }

   private void moveTo(int targetX, int targetY) {
      TileMap field = this.level.hud;
      // Only frozen states collide with tiles; other states jump to the target and never set
      // hitResult.
      if (this.stateDef.frozen) {
         this.targetX = targetX;
         this.targetY = targetY;
         int deltaX = PykeGame.absValue(targetX - this.posX);
         int deltaY = PykeGame.absValue(targetY - this.posY);
         if (deltaX != 0 || deltaY != 0) {
            // the axis with the larger distance is resolved first
            if (deltaX >= deltaY) {
               // On a tie the horizontal axis goes first.
               this.moveHorizontally(this.targetX, field);
               this.moveVertically(this.targetY, field);
            } else {
               this.moveVertically(this.targetY, field);
               this.moveHorizontally(this.targetX, field);
            }

         }
      } else {
         this.posX = targetX;
         this.posY = targetY;
      }

   }

   /**
    * Walks toward the clamped target one tile edge at a time. At each sample it reads the tile at
    * the feet, at half height and at full height (startY - 1 above); value 2 at any of them
    * blocks. On a block, posX snaps just outside the blocking column and hitResult becomes 2; posY
    * is not changed.
    */
   private void moveHorizontally(int targetX, TileMap field) {
      if (this.posX != targetX) {
         if (targetX < 0) {
            targetX = 0;
         } else if (targetX >= this.level.startX) {
            targetX = this.level.startX - 1;
         }

         // The tile size comes from the sheet's originX field.
         short tileWidth = field.tileSheet.originX;
         int x = this.posX;
         int y = this.posY;
         int direction = targetX - this.posX;
         int tileOffset = (x >> 8) % tileWidth;
         int halfHeight = this.actorType.startY - 1;
         if (direction != 0) {
            boolean updateEdges;
            if (direction > 0) {
               // Chooses whether the first stop lands on a tile edge or one unit short of it.
               updateEdges = tileOffset == tileWidth - 1;
            } else {
               updateEdges = tileOffset != 0;
            }

            while(true) {
               int block = (x >> 8) / tileWidth;
               if (x < 0) {
                  block = -1;
               }

               int tile = field.getTile(x, y);
               int midTile = field.getTile(x, y - (halfHeight >> 1));
               int bottomTile = field.getTile(x, y - halfHeight);
               boolean blocked = false;
               if (tile != 2 && midTile != 2) {
                  if (bottomTile == 2) {
                     blocked = true;
                  }
               } else {
                  blocked = true;
               }

               if (blocked) {
                  if (direction < 0) {
                     // For example, tileWidth 16 moving right into column 5 gives posX (80 << 8) -
                     // 1 = 20479; moving left, posX becomes the first unit of the column to the
                     // right of the blocker.
                     this.posX = ((block + 1) * tileWidth << 8);
                  } else {
                     this.posX = (block * tileWidth << 8) - 1;
                  }

                  this.hitResult = 2;
                  break;
               }

               // Only a step below 0 gives x < 0; its column reads as -1, and then the walk jumps
               // to the target.
               if (x < 0) {
                  x = targetX;
               }

               if (x == targetX) {
                  this.posX = x;
                  this.posY = y;
                  break;
               }

               // x moves to the next tile edge in the direction of travel, never past the target.
               block = (x >> 8) / tileWidth;
               if (x > targetX) {
                  x = block * tileWidth << 8;
                  if (x < targetX) {
                     x = targetX;
                  }
               } else if (x < targetX) {
                  x = (block + 1) * tileWidth << 8;
                  if (x > targetX) {
                     x = targetX;
                  }
               }

               // Together with the toggle, this alternates between stopping one unit short of an
               // edge and on it, so both the last unit of one tile and the first of the next are
               // sampled.
               if (!updateEdges && x != targetX) {
                  --x;
               }

               updateEdges = !updateEdges;
            }
         }

      }
   }

   /**
    * Same edge walk as moveHorizontally on y, clamped to 0..level.startY - 1, also sized by
    * originX. Moving up it tests the head at y minus the frame limit; moving down it tests the
    * feet at y.
    */
   private void moveVertically(int targetY, TileMap field) {
      if (this.posY != targetY) {
         if (targetY < 0) {
            targetY = 0;
         } else if (targetY >= this.level.startY) {
            targetY = this.level.startY - 1;
         }

         short tileHeight = field.tileSheet.originX;
         int y = this.posY;
         int x = this.posX;
         int direction = targetY - this.posY;
         int tileOffset = (y >> 8) % tileHeight;
         int maxDistance = this.getFrameLimit();
         if (direction != 0) {
            boolean updateEdges;
            if (direction > 0) {
               updateEdges = tileOffset == tileHeight - 1;
            } else {
               updateEdges = tileOffset != 0;
            }

            while(true) {
               int block = (y >> 8) / tileHeight;
               if (y < 0) {
                  block = -1;
               }

               int newBlock;
               if (direction < 0) {
                  newBlock = field.getTile(x, y - maxDistance);
               } else {
                  newBlock = field.getTile(x, y);
               }

               if (newBlock == 2) {
                  if (direction < 0) {
                     // The head is placed at the start of the tile below the blocker, and the
                     // frame limit is added back to get the feet position.
                     this.posY = (((y - maxDistance >> 8) / tileHeight + 1) * tileHeight << 8) + maxDistance;
                     this.hitResult = 4;
                  } else {
                     // The feet stop on the last unit above the blocking row: tile size 16 at row
                     // 10 gives (160 << 8) - 1 = 40959.
                     this.posY = (block * tileHeight << 8) - 1;
                     this.hitResult = 3;
                  }

                  // Any vertical hit stops the fall, which is why advance keeps its own copy for
                  // the bounce.
                  this.fallSpeed = 0;
                  break;
               }

               if (y < 0) {
                  y = targetY;
               }

               if (y == targetY) {
                  this.posY = y;
                  this.posX = x;
                  break;
               }

               block = (y >> 8) / tileHeight;
               if (y > targetY) {
                  y = block * tileHeight << 8;
                  if (y < targetY) {
                     y = targetY;
                  }
               } else if (y < targetY) {
                  y = (block + 1) * tileHeight << 8;
                  if (y > targetY) {
                     y = targetY;
                  }
               }

               if (!updateEdges && y != targetY) {
                  --y;
               }

               updateEdges = !updateEdges;
            }

         }
      }
   }

   /**
    * 1 becomes 2, and every other value becomes 1.
    */
   private static int flipDirection(int dir) {
      if (dir == 1) {
         return 2;
      } else {
         return 1;
      }
   }
}
