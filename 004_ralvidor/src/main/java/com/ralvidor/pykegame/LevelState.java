/*
 * Drives a two-option level menu and the end-of-level results screen, using a phase and subPhase
 * state machine. update and onEvent advance it, and render draws it. start opens the menu in phase
 * 1. stop adds the time used on the level to elapsedTime; if the level shows results, it fades
 * into phase 3. There a sprite strip slides in, the result text is typed out and the time counts
 * up. A key press then slides the strip away, and finishRun saves the best time and advances the
 * level. The other menu option runs through phases 5, 2 and 6 back to 0. bestTimes keeps one best
 * time per level number and is saved by write and read.
 */
package com.ralvidor.pykegame;

public final class LevelState {
   public PykeGame game;
   public World world;
   public BitmapFont font;
   /**
    * Dialog shown in phase 1; update clears it once an option is confirmed.
    */
   public Dialog pendingMenu;
   /**
    * 0 inactive, 1 menu, 2 message, 3 results, 4 and 5 waiting on a fade, 6 waiting for a level
    * load.
    */
   public byte phase;
   /**
    * Step of the results screen in phase 3, from 1 (waiting for the fade-in) to 7 (strip hidden,
    * level advanced).
    */
   public byte subPhase;
   /**
    * Number of result characters revealed so far, out of maxStep; drawHud shares it out line by
    * line.
    */
   public short stepIndex;
   /**
    * Time left before the next character is revealed, lowered by delta.
    */
   public int stepTimer;
   public short maxStep;
   /**
    * False during the off half of the new-record blink; the best-time line is hidden then.
    */
   public boolean flashOn;
   /**
    * Remaining blink time after a new record; it starts at 2000 when a record is set.
    */
   public int penaltyTimer;
   public int blinkTimer;
   /**
    * Time used across levels, added in stop and cleared only by reset on a timer-resetting level
    * or by clearAll.
    */
   public int elapsedTime;
   /**
    * Best time shown for this level: the lower of the stored best and elapsedTime.
    */
   public int bestTime;
   /**
    * Counter that subPhase 4 raises towards the final times.
    */
   public int currentTime;
   public boolean recordEnabled;
   /**
    * Best time per level number, indexed by level.number.
    */
   public int[] bestTimes;
   public boolean newRecord;
   /**
    * Left edge of the sliding sprite strip; scrollTarget is where the slide stops.
    */
   public short scrollX;
   public short scrollTarget;
   /**
    * Widths of the track sprites, so that each later track is drawn to the left of the one before
    * it.
    */
   public short offsetA;
   public short offsetB;
   public short offsetC;
   public com.ralvidor.slic.Sprite trackA;
   public com.ralvidor.slic.Sprite trackB;
   public com.ralvidor.slic.Sprite trackC;
   public com.ralvidor.slic.Sprite timerTrack;
   /**
    * Each track is updated and drawn only when its flag is set.
    */
   boolean hasTrackA;
   boolean hasTrackB;
   boolean hasTrackC;

   public LevelState(World world) {
      this.world = world;
      this.game = this.world.game;
      this.font = world.font;
      this.pendingMenu = null;
      this.phase = 0;
      this.subPhase = 0;
      this.stepIndex = 0;
      this.stepTimer = 0;
      this.maxStep = 0;
      this.flashOn = true;
      this.penaltyTimer = 0;
      this.blinkTimer = 0;
      this.elapsedTime = 0;
      this.bestTime = 0;
      this.currentTime = 0;
      this.recordEnabled = true;
      this.bestTimes = new int[13];

      // 3599999 marks a slot without a recorded time
      for(int i = 0; i < this.bestTimes.length; ++i) {
         this.bestTimes[i] = 3599999;
      }

      this.newRecord = false;
      this.scrollX = 0;
      this.scrollTarget = 0;
      this.offsetA = 0;
      this.offsetB = 0;
      this.offsetC = 0;
      this.timerTrack = new com.ralvidor.slic.Sprite(world.game.sprites, 0);
      this.hasTrackA = false;
      this.hasTrackB = false;
      this.hasTrackC = false;
   }

   public final boolean update(int delta) {
      if(!this.isActive()) {
         return false;
      } else {
         // While the menu is up in phase 1, only the menu is handled and no sprite is updated.
         if(this.pendingMenu != null && this.phase == 1) {
            if(this.pendingMenu.hasChanged()) {
               UiManager.show(this.pendingMenu);
            }

            if(this.pendingMenu.confirmed && Dialog.keyReleased()) {
               this.pendingMenu.dismiss();
               int choice;
               // Option 0 reloads the current level; any other option fades out into phase 5,
               // which then leads to the message of phase 2.
               if((choice = this.pendingMenu.selectedIndex) == 0) {
                  this.game.levels.load(this.world.levelId, false);
               } else {
                  this.world.transition.fadeOut(this.game.width >> 1, this.game.height >> 1, 1000, 0);
                  this.phase = 5;
                  this.world.setState(4);
                  this.game.softKeys.right.clear();
                  this.game.softKeys.right.notifyListener(91);
                  this.game.setSoftKey(this.game.softKeys.right, 1);
                  this.game.softKeys.left.clear();
                  this.game.softKeys.left.notifyListener(90);
                  this.game.setSoftKey(this.game.softKeys.left, 0);
                  this.game.showSoftKeys(true);
               }

               this.pendingMenu = null;
            }
         } else {
            this.timerTrack.update(delta);
            if(this.hasTrackA) {
               this.trackA.update(delta);
            }

            if(this.hasTrackB) {
               this.trackB.update(delta);
            }

            if(this.hasTrackC) {
               this.trackC.update(delta);
            }

            switch(this.phase) {
            case 3:
               switch(this.subPhase) {
               case 1:
                  // Waits for the fade-in started in phase 4 to end, then places the strip off the
                  // left edge with its target at half the screen width.
                  if(!this.world.transition.isRunning()) {
                     this.subPhase = 2;
                     this.scrollX = 0;
                     this.scrollTarget = (short)(this.game.width >> 1);
                     // Level 30 uses the timer sprite alone and starts at its width; other levels
                     // start at minus the width of the first present track, e.g. a 40-wide trackA
                     // gives scrollX -40.
                     if(this.world.levelId == 30) {
                        this.timerTrack.setAnimation(0);
                        this.scrollX = this.timerTrack.getWidth();
                     } else {
                        if(this.hasTrackA) {
                           this.trackA.setAnimation(2);
                           this.offsetA = this.trackA.getWidth();
                           this.scrollX = (short)(-this.offsetA);
                        } else {
                           this.offsetA = 0;
                        }

                        if(this.hasTrackB) {
                           this.trackB.setAnimation(2);
                           this.offsetB = this.trackB.getWidth();
                           if(this.scrollX == 0) {
                              this.scrollX = (short)(-this.offsetB);
                           }
                        } else {
                           this.offsetB = 0;
                        }

                        if(this.hasTrackC) {
                           this.trackC.setAnimation(2);
                           this.offsetC = this.trackC.getWidth();
                           if(this.scrollX == 0) {
                              this.scrollX = (short)(-this.offsetC);
                           }
                        } else {
                           this.offsetC = 0;
                        }
                     }

                     this.game.softKeys.right.clear();
                     this.game.softKeys.right.notifyListener(91);
                     this.game.setSoftKey(this.game.softKeys.right, 1);
                     this.game.softKeys.left.clear();
                     this.game.softKeys.left.notifyListener(90);
                     this.game.setSoftKey(this.game.softKeys.left, 0);
                     this.game.showSoftKeys(true);
                  }
                  break;
               case 2:
                  // Moves 4 pixels per update whatever the delta; going from -40 to a target of
                  // 120 takes 40 updates.
                  if(this.scrollX < this.scrollTarget) {
                     this.scrollX = (short)(this.scrollX + 4);
                  } else {
                     this.subPhase = 3;
                     this.scrollX = this.scrollTarget;
                     if(this.world.levelId == 30) {
                        this.timerTrack.setAnimation(0);
                     } else {
                        if(this.hasTrackA) {
                           this.trackA.setAnimation(0);
                        }

                        if(this.hasTrackB) {
                           this.trackB.setAnimation(0);
                        }

                        if(this.hasTrackC) {
                           this.trackC.setAnimation(0);
                        }
                     }
                  }
                  break;
               case 3:
               	// Reveals one character each time the 50 timer runs out; once stepIndex equals
               	// maxStep, the next update moves to subPhase 4.
               	if (stepIndex == maxStep) {
               		subPhase = 4;
               	} else if (stepTimer <= 0){
               		stepIndex++;
               		stepTimer = 50;
               		if (stepIndex == maxStep) {
               			stepTimer <<= 2;
               		}
               	} else {
               		stepTimer -= delta;
               	}
                  break;
               case 4:
                  // Ends once the counter has reached both final times. With elapsedTime 5000 and
                  // bestTime 4000 it reads 1983, 3966, then 5949, which is clamped to 5000, and
                  // the fourth update moves to subPhase 5.
                  if(this.currentTime >= this.elapsedTime && (this.currentTime >= this.bestTime || this.bestTime == 3599999)) {
                     this.subPhase = 5;
                     if(this.newRecord) {
                        this.penaltyTimer = 2000;
                     }
                  } else {
                     // Counts up by 1983 per update whatever the delta.
                     this.currentTime += 1983;
                  }

                  // Clamps the counter to the larger of elapsedTime and bestTime so it does not
                  // overshoot the final value.
                  if(this.elapsedTime > this.bestTime) {
                     if(this.currentTime > this.elapsedTime) {
                        this.currentTime = this.elapsedTime;
                        break;
                     }
                  } else if(this.elapsedTime < this.bestTime && this.currentTime > this.bestTime) {
                     this.currentTime = this.bestTime;
                  }
                  break;
               case 5:
                  // Without a new record penaltyTimer is 0, so the first update drops it below 0
                  // and leaves flashOn true; with a record, flashOn toggles every 200 for 2000.
                  if(this.penaltyTimer >= 0) {
                     this.penaltyTimer -= delta;
                     this.blinkTimer -= delta;
                     if(this.penaltyTimer <= 0) {
                        this.flashOn = true;
                     } else if(this.blinkTimer <= 0) {
                        this.flashOn = !this.flashOn;
                        this.blinkTimer = 200;
                     }
                  }
                  break;
               case 6:
                  // Slides out at 4 per update until the target set in onEvent, then saves the
                  // time and advances.
                  if(this.scrollX < this.scrollTarget) {
                     this.scrollX = (short)(this.scrollX + 4);
                  } else {
                     this.finishRun();
                  }
               }
               break;
            case 4:
               // Phase 4 follows the fade-out from stop; once it ends, the results screen fades
               // in.
               if(!this.world.transition.isRunning()) {
                  this.phase = 3;
                  this.world.transition.fadeIn(this.game.width >> 1, this.game.height >> 1, 1000, 0);
               }
               break;
            case 5:
               // Phase 5 follows the menu's fade-out; once it ends, the phase 2 message fades in.
               if(!this.world.transition.isRunning()) {
                  this.phase = 2;
                  this.world.transition.fadeIn(this.game.width >> 1, this.game.height >> 1, 1000, 0);
               }
               break;
            case 6:
               // Goes inactive once game.levels no longer reports busy after the load requested in
               // phase 2.
               if(!this.game.levels.isBusy()) {
                  this.phase = 0;
               }
            }
         }

         return true;
      }
   }

   public final void render(com.ralvidor.ui.Graphics canvas) {
      if(!this.isActive()) {
         return;
      }

      // Phase 4 skips the black fill, so whatever is drawn beneath stays visible during the
      // fade-out.
      if(this.phase != 4) {
         canvas.setColor(0);
         canvas.fillRect(0, 0, this.game.width, this.game.height);
      }


      switch(this.phase) {
      case 2:
         TextBuffer buf;
         (buf = this.game.textBuffer).clear();
         buf.notifyListener(25);
         int lineHeight = this.font.metrics.height;
         int textWidth = this.font.stringWidth(buf);
         // Text 25 is centered across the width and placed one line below the vertical middle.
         this.font.drawString(canvas, buf, this.game.width - textWidth >> 1, (this.game.height >> 1) + lineHeight);
         break;
      case 3:
         this.drawHud(canvas);
      }

   }

   /**
    * Draws at most maxWidth characters of buf at x 8, cutting buf in place, and returns the budget
    * left for later lines: with a budget of 10, a 6-character line draws fully and returns 4, and
    * a 14-character line draws 10 and returns 0.
    */
   private short drawTimeLine(com.ralvidor.ui.Graphics canvas, TextBuffer buf, short y, short maxWidth) {
      if(buf.length > maxWidth) {
         buf.length = maxWidth;
      }

      short remaining=(short)(maxWidth - buf.length);
      this.font.drawString(canvas, buf, 8, y);
      return remaining;
   }

   /**
    * Formats millis as minutes:seconds:hundredths, with seconds and hundredths padded to two
    * digits; 65430 gives 1:05:43 and 3599999 gives 59:59:99.
    */
   private static void appendTime(TextBuffer buf, int millis) {
      buf.appendInt(millis / 1000 / 60);
      buf.append(':');
      if(millis / 1000 % 60 < 10) {
         buf.append('0');
      }

      buf.appendInt(millis / 1000 % 60);
      buf.append(':');
      if(millis % 1000 / 10 < 10) {
         buf.append('0');
      }

      buf.appendInt(millis % 1000 / 10);
   }

   /**
    * Draws phase 3 by subPhase: the heading while the fade-in runs, the sprite strip from subPhase
    * 2 until 7, and from subPhase 3 up to four text lines. The text lines share the stepIndex
    * budget, so they appear one after another.
    */
   private void drawHud(com.ralvidor.ui.Graphics canvas) {
      // Leaves room for four text rows plus 8 pixels above the bottom edge.
      short top=(short)(this.game.height - ((this.font.metrics.height << 2) + 8));
      if(this.subPhase == 1) {
         this.game.textBuffer.clear();
         this.game.textBuffer.notifyListener(28);
         this.game.textBuffer.append(' ');
         this.game.textBuffer.notifyListener(29);
         int width = this.font.stringWidth(this.game.textBuffer);
         this.font.drawString(canvas, this.game.textBuffer, this.game.width - width >> 1, this.game.height >> 1);
      }

      if(this.subPhase >= 2 && this.subPhase != 7) {
         int sx = this.scrollX;
         // The timer sprite is drawn twice, the second copy one sprite width to the left.
         if(this.world.levelId == 30) {
            this.timerTrack.draw(canvas, sx, this.game.height >> 1);
            int next = sx - this.timerTrack.getWidth();
            this.timerTrack.draw(canvas, next, this.game.height >> 1);
         } else {
            if(this.hasTrackA) {
               this.trackA.draw(canvas, sx, this.game.height >> 1);
               // Each later track is drawn one width further left, so the strip extends leftwards
               // from scrollX.
               sx -= this.offsetA;
            }

            if(this.hasTrackB) {
               this.trackB.draw(canvas, sx, this.game.height >> 1);
               sx -= this.offsetB;
            }

            if(this.hasTrackC) {
               this.trackC.draw(canvas, sx, this.game.height >> 1);
            }
         }
      }

      if(this.subPhase >= 3) {
         int rowH=this.font.metrics.height + this.font.metrics.spacing;
         TextBuffer buf;
         (buf=this.game.textBuffer).clear();
         buf.notifyListener(28);
         buf.append(' ');
         buf.appendInt(this.world.level.number);
         short remain=this.drawTimeLine(canvas, buf, top, this.stepIndex);
         short rowY=(short)(top + rowH);
         if(remain > 0) {
            buf.clear();
            buf.notifyListener(30);
            buf.append(' ');
            // The time line never shows more than elapsedTime, even while the counter runs past
            // it.
            appendTime(buf, this.currentTime < this.elapsedTime ? this.currentTime : this.elapsedTime);
            remain=this.drawTimeLine(canvas, buf, rowY, remain);
            rowY=(short)(rowY + rowH);
         }

         if(remain > 0) {
            buf.clear();
            // Until the count ends, the best line follows the counter while it is below bestTime,
            // then shows bestTime; an unrecorded best leaves the buffer empty.
            int shown=this.currentTime < this.bestTime && this.subPhase <= 4 ? this.currentTime : this.bestTime;
            if(shown != 3599999) {
               buf.notifyListener(31);
               buf.append(' ');
               appendTime(buf, shown);
            }

            if(this.flashOn || this.subPhase != 5) {
               remain=this.drawTimeLine(canvas, buf, rowY, remain);
            } else {
               // While the line blinks off, its characters still use up the budget, so the lines
               // after it keep their revealed length.
               remain = (short)(remain - buf.length);
            }

            rowY=(short)(rowY + rowH);
         }

         if(remain > 0 && this.newRecord) {
            buf.clear();
            buf.notifyListener(33);
            this.drawTimeLine(canvas, buf, rowY, remain);
            rowY=(short)(rowY + rowH);
         }

         // While typing, a box is drawn after the text last placed in buf; its width is that of
         // buf's first character, measured after cutting buf to length 1.
         if(this.subPhase == 3) {
         	int labelW=this.font.stringWidth(buf);
            buf.length = 1;
            int textW = this.font.stringWidth(buf);
            canvas.setColor(8434936);
            canvas.fillRect(8 + labelW, rowY - this.font.metrics.height, textW, this.font.metrics.height);
            canvas.setColor(4751608);
            canvas.drawRect(8 + labelW, rowY - this.font.metrics.height, textW, this.font.metrics.height);
         }
      }

   }

   /**
    * A key skips the current step: in phase 2 it starts loading level 0, and in phase 3 it ends
    * the slide-in, the typing or the count, or starts or finishes the slide-out.
    */
   public final void onEvent(int key) {
      if(!this.isActive()) {
         return;
      }

      switch(this.phase) {
      case 0:
         return;
      case 2:
         this.game.levels.load((short)0, false);
         this.phase = 6;
         return;
      case 3:
         switch(this.subPhase) {
         case 2:
            this.subPhase = 3;
            this.scrollX = this.scrollTarget;
            if(this.world.levelId == 30) {
               this.timerTrack.setAnimation(0);
            } else {
               if(this.hasTrackA) {
                  this.trackA.setAnimation(0);
               }

               if(this.hasTrackB) {
                  this.trackB.setAnimation(0);
               }

               if(this.hasTrackC) {
                  this.trackC.setAnimation(0);
                  return;
               }
               break;
            }
            break;
         case 3:
        	 // Reveals all the text at once; update then moves to subPhase 4.
        	 stepIndex = maxStep;
        	 break;
         case 4:
            // Jumps the counter to its final value, so the next update finds the end condition
            // met.
            this.currentTime = this.elapsedTime > this.bestTime?this.elapsedTime:this.bestTime;
            break;
         case 5:
            // Only key codes 0, 12 and 5 leave the results; other keys are ignored here.
            if(key != 0 && key != 12 && key != 5) {
               break;
            }

            this.subPhase = 6;
            // The target adds each present track's width to the screen width, so the whole strip
            // passes the right edge.
            this.scrollTarget = (short)this.game.width;
            if(this.world.levelId == 30) {
               this.timerTrack.setAnimation(0);
            } else {
               if(this.hasTrackA) {
                  this.trackA.setAnimation(2);
                  this.scrollTarget += this.offsetA;
               }

               if(this.hasTrackB) {
                  this.trackB.setAnimation(2);
                  this.scrollTarget += this.offsetB;
               }

               if(this.hasTrackC) {
                  this.trackC.setAnimation(2);
                  this.scrollTarget += this.offsetC;
                  return;
               }
               break;
            }
            break;
         case 6:
            // Another key during the slide-out finishes it at once.
            this.finishRun();
         }
      }
   }

   /**
    * Saves elapsedTime as the level's best only if recording is on, the level number has a slot
    * and the time is strictly lower. It then sets subPhase 7, which hides the strip, and advances
    * the level.
    */
   private void finishRun() {
      if(this.recordEnabled && this.bestTimes.length > this.world.level.number && this.bestTimes[this.world.level.number] > this.elapsedTime) {
         this.bestTimes[this.world.level.number] = this.elapsedTime;
      }

      if(this.world.levelId == 30) {
         this.timerTrack.setAction(0);
      }

      this.subPhase = 7;
      this.game.levels.advance();
   }

   public final boolean isActive() {
       return phase != 0;
   }

   public final boolean hasPending() {
       return pendingMenu != null;
   }

   public final boolean isNotCounting() {
       return phase != 3;
   }

   /**
    * True on the menu's second-option path, whose phases run 5, 2, 6 before returning to 0.
    */
   public final boolean isFinished() {
       return phase == 2 || phase == 5 || phase == 6;
   }

   /**
    * Switches to a new world and goes inactive; elapsedTime keeps growing unless the new level
    * resets the timer and its number is above 0.
    */
   public final void reset(World levelData) {
      this.world = levelData;
      this.phase = 0;
      if(levelData.level.resetsTimer && levelData.level.number > 0) {
         this.elapsedTime = 0;
         this.recordEnabled = true;
      }
   }

   public final void start() {
      // Only starts from inactive; update handles the menu from then on, in phase 1.
      if(this.phase == 0) {
         this.createMenu();
         this.phase = 1;
      }
   }

   /**
    * Does nothing unless inactive.
    */
   public final void stop() {
      if(this.phase == 0) {
         // Adds the time used on a timed level, e.g. a 60-second limit with timeLeft 12500 adds
         // 47500.
         if(this.world.level.timeLimit > 0 && this.world.timeLeft > 0) {
            this.elapsedTime += this.world.level.timeLimit * 1000 - this.world.timeLeft;
         }

         if(this.world.level.showsResults) {
            if(this.world.levelId == 30) {
               this.timerTrack.setAction(13);
            }

            this.world.setPaused(true);
            this.world.transition.fadeOut(this.game.width >> 1, this.game.height >> 1, 1000, 0);
            this.phase = 4;
            this.currentTime = 0;
            // A tie with the stored best is not a new record; without a slot for this level
            // number, the best is unrecorded and the run counts as a record.
            if(this.bestTimes.length > this.world.level.number) {
               this.bestTime = this.bestTimes[this.world.level.number] > this.elapsedTime?this.elapsedTime:this.bestTimes[this.world.level.number];
               this.newRecord = this.bestTimes[this.world.level.number] > this.elapsedTime;
            } else {
               this.bestTime = 3599999;
               this.newRecord = true;
            }

            this.subPhase = 1;
            this.stepIndex = 0;
            this.stepTimer = 0;
            // Builds the full result text with placeholder times only to measure it; its length
            // becomes maxStep, the number of characters subPhase 3 reveals.
            this.game.textBuffer.clear();
            this.game.textBuffer.notifyListener(28);
            this.game.textBuffer.append(' ');
            this.game.textBuffer.appendInt(this.world.level.number);
            this.game.textBuffer.append(' ');
            this.game.textBuffer.notifyListener(29);
            this.game.textBuffer.notifyListener(30);
            this.game.textBuffer.append(' ');
            appendTime(this.game.textBuffer, 3599999);
            this.game.textBuffer.notifyListener(31);
            this.game.textBuffer.append(' ');
            appendTime(this.game.textBuffer, 3599999);
            if(this.newRecord) {
               this.game.textBuffer.notifyListener(33);
            }

            this.maxStep = (short)this.game.textBuffer.length;
            this.world.setState(6);
            return;
         }

         // Levels without a results screen advance straight away.
         this.game.levels.advance();
      }

   }

   /**
    * Title 24 with options 26 and 27; update treats option index 0 as reloading the level.
    */
   private void createMenu() {
   	int x = this.game.width - 16;
      this.pendingMenu = this.game.dialogs.create((short)8, (short)x, (short)8, 3, (short)8, (short)0, (short)0, (short)-1, (short)-1, false, true, true);
      this.pendingMenu.setTitle(24);
      this.pendingMenu.addOption((short)26);
      this.pendingMenu.addOption((short)27);
      this.pendingMenu.show();
   }

   /**
    * Slot 1 is always valid and slots 0 and below never are; a higher slot is valid when it or the
    * slot before it has a time, e.g. slot 3 once slot 2 has one. For slots above 1 the slot must
    * be below 13.
    */
   public final boolean isValidSlot(byte slot) {
      return slot <= 0?false:slot == 1 || this.bestTimes[slot] != 3599999 || this.bestTimes[slot - 1] != 3599999;
   }

   /**
    * A count byte, then one int per slot, which is the layout read expects.
    */
   public final void write(com.ralvidor.DataStream out) {
      out.writeByte((byte)this.bestTimes.length);

      for(int i = 0; i < this.bestTimes.length; ++i) {
         out.writeInt(this.bestTimes[i]);
      }

   }

   public final void read(com.ralvidor.DataStream in) {
      byte count = in.readByte();

      byte slot;
      int value;
      for(slot = 0; slot < count && slot < this.bestTimes.length; ++slot) {
         // Zero or negative values are stored as unrecorded.
         if((value = in.readInt()) <= 0) {
            this.bestTimes[slot] = 3599999;
         } else {
            this.bestTimes[slot] = value;
         }
      }

      // Slots the saved data did not cover become unrecorded.
      while(slot < this.bestTimes.length) {
         this.bestTimes[slot] = 3599999;
         ++slot;
      }

   }

   /**
    * Goes inactive and clears the accumulated time, keeping the best times.
    */
   public final void clearAll() {
      this.phase = 0;
      this.elapsedTime = 0;
   }
}
