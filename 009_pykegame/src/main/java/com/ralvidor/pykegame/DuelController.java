/*
 * Runs a one-on-one duel between two Actors. startFight places them a tile apart and starts an
 * intro in which states 1–3 wait on the camera, the banner view and the animator. State 4 is the
 * exchange, with keys driving the left fighter and a random timer driving the right one. Each side
 * steps through numbered actions whose timers run down in updateLeft and updateRight, and strikes
 * are either blocked or subtract from leftCooldown or rightCooldown. A block may open a timing
 * contest (states 5–6) whose balance leads to state 7 or 8, and a side reaching zero leads through
 * state 9 to endFight.
 */
package com.ralvidor.pykegame;

import javax.microedition.lcdui.Graphics;

public class DuelController {

   /**
    * Both tables map leftAction 0..14 to an animation of leftAnim; startFight picks A when the
    * left fighter is pykeOne and B otherwise.
    */
   public static final int[] frameTableA = new int[]{14, 19, 26, 16, 18, 23, 15, 17, 20, 24, 21, 25, 22, 15, 17};
   public static final int[] frameTableB = new int[]{23, 28, 35, 25, 27, 32, 24, 26, 29, 33, 30, 34, 31, 24, 26};
   /**
    * Maps rightAction to an animation of centerFill; its nine entries cover the only right actions
    * used, 0..8.
    */
   public static final int[] animFrameOrder = new int[]{0, 4, 10, 8, 9, 7, 2, 3, 1};

   /**
    * Indexed by the 0..4 timing rating from onInput; drawEffects renders the chosen value as text
    * through renderString.
    */
   public static final int[] flashColors = new int[]{155, 156, 157, 158, 159};

   /**
    * Both are indexed by a cell mark 0..4; drawCell takes pressedFrames for the cell under the
    * current charge and idleFrames otherwise.
    */
   public static final int[] idleFrames = new int[]{1, 3, 5, 7, 9};
   public static final int[] pressedFrames = new int[]{2, 4, 6, 8, 10};

   public GameLevel world;
   public TextRenderer textRenderer;

   public Indicator leftFill;
   public Indicator rightFill;
   public Indicator centerFill;
   public Indicator digitFont;

   public final int slotCount;
   public int digitWidth;

   public Actor leftFighter;
   /**
    * Left fighter's remaining hit total: startFight sets it to 500, each unblocked right strike
    * cuts it by 60, and drawHud draws it against a maximum of 500.
    */
   public int leftCooldown;
   public Indicator leftAnim;
   public int[] activeFrames;
   public int leftAction;
   public int leftActionTimer;
   public int leftScreenX;
   public int leftScreenY;

   public Actor rightFighter;
   /**
    * The right fighter's counterpart starts at 800 and loses 80 per unblocked left strike.
    */
   public int rightCooldown;
   public Indicator rightAnim;
   public int[] rightFrames;
   public int rightAction;
   public int rightActionTimer;
   public int rightScreenX;
   public int rightScreenY;

   /**
    * 0 means no duel, and endFight always returns here; only state 4 runs the right fighter's
    * random attacks.
    */
   public int state;
   /**
    * Contest score from -1000 to 1000: it is reset on entering state 5, raised by well-timed
    * presses, and mapped across the bar by drawBars.
    */
   public int balance;
   public int fightX;
   public int fightY;
   public int flashColorIndex;
   /**
    * Countdown in ms until the right fighter's next random attack in state 4; a right block pushes
    * it up to at least 1200.
    */
   public int rightThinkTimer;
   public int flashTimer;
   public int stunTimer;
   public int blockTimer;
   public int pauseTimer;
   /**
    * Grows by 25 per ms in state 6; chargeSnapshot copies it each time the bars are drawn, and
    * onInput judges presses against that copy.
    */
   public int chargeLevel;
   public int chargeSnapshot;

   public DuelController(GameLevel level) {
      this.slotCount = 4;
      this.world = level;
      this.textRenderer = level.hud;
      this.leftFill = new Indicator(this.world.game.mainFile, 0);
      this.rightFill = new Indicator(this.world.game.mainFile, 0);
      this.centerFill = new Indicator(this.world.game.mainFile, 0);
      this.digitFont = new Indicator(this.world.game.mainFile, 0);
      this.state = 0;
   }

   public final void resetBars() {
      this.leftFill.setSequence(0);
      this.rightFill.setSequence(0);
      this.centerFill.setSequence(0);
      this.digitFont.setSequence(0);
   }

   /**
    * Must run before drawBars, which sizes its cells by digitWidth.
    */
   public final void initBars() {
      this.leftFill.setSequence(31);
      this.rightFill.setSequence(47);
      this.centerFill.setSequence(23);
      this.digitFont.setSequence(21);
      this.digitFont.setAnimation(1);
      this.digitWidth = this.digitFont.getWidth();
   }

   /**
    * Keys 0–2 are used; states 1, 2 and 3 ignore input.
    */
   public final void onInput(int key) {
      if(this.state == 6) {
         if(key == 0 || key == 1 || key == 2) {
            // a press inside the target window pushes the balance and rates the timing
            if(this.chargeSnapshot >= 19000 && this.chargeSnapshot <= 31000) {
               // Example: a snapshot of 25000 gives offset 6000, a balance gain of 50 + 6000 * 300
               // / 12000 = 200, and percent 50, which is rating 2.
               int offset = this.chargeSnapshot - 19000;
               this.adjustBalance(50 + offset * 300 / 12000);
               int percent = offset * 100 / 12000;
               byte rating;
               if(percent < 20) {
                  rating = 0;
               } else if(percent < 40) {
                  rating = 1;
               } else if(percent < 60) {
                  rating = 2;
               } else if(percent < 80) {
                  rating = 3;
               } else {
                  rating = 4;
               }

               this.startFlash(rating);
            } else {
               // In this branch a value below 25000 is an early press under 19000 and costs 25; a
               // late press above 31000 costs 250.
               if(this.chargeSnapshot < 25000) {
                  this.adjustBalance(-25);
               } else {
                  this.adjustBalance(-250);
               }

               this.startFlash(0);
            }
         }
      } else if(this.state == 7) {
         if((key == 0 || key == 1 || key == 2) && this.leftAction == 0) {
            // Starts combo windup 9, 11 or 13, which updateLeft advances to strike 10, 12 or 14.
            this.setLeftAction(9 + PykeGame.randomRange(0, 2) * 2);
         }
      } else if(this.state == 8) {
         if(key == 0 || key == 1 || key == 2) {
            // Each press removes 100 ms from the 1500 ms stun, so fifteen presses alone end it.
            this.stunTimer -= 100;
            if(this.stunTimer <= 0) {
               this.setState(4);
            }
         }
      } else if(this.state != 1 && this.state != 2 && this.state != 3) {
         // In every other state an idle left fighter starts a windup: key 1 begins action 6 and
         // key 2 begins action 3.
         if(key == 1) {
            if(this.leftAction == 0) {
               this.setLeftAction(6);
            }
         } else if(key == 2 && this.leftAction == 0) {
            this.setLeftAction(3);
         }
      }

   }

   public final void tick(int elapsed) {
      if(this.state == 6) {
         this.chargeLevel += 25 * elapsed;
         // The cap is reached after 2000 ms of charging; the penalty resets chargeLevel through
         // adjustBalance.
         if(this.chargeLevel >= 50000) {
            this.adjustBalance(-250);
         }

         // the balance drifts toward the right fighter while charging
         int drain = (20 * elapsed >> 8) * (256 + this.rightFighter.ownerID * 2) >> 8;
         // Example: elapsed 64 and ownerID 64 give 1280 >> 8 = 5, then 5 * 384 >> 8 = 7. This
         // drift bypasses adjustBalance, so on its own it never changes state.
         this.balance -= drain;
      } else if(this.state == 5) {
         this.blockTimer += elapsed;
         if(this.blockTimer >= 200) {
            this.blockTimer = 0;
            this.setState(6);
         }
      } else if(this.state == 9) {
         this.pauseTimer += elapsed;
         if(this.pauseTimer >= 1200) {
            this.pauseTimer = 0;
            // The defeated side gets a delay, and the isDelayed checks below call endFight once it
            // reports as delayed.
            if(this.rightCooldown <= 0) {
               this.rightFighter.beginDelay(40000);
            } else if(this.leftCooldown <= 0) {
               this.leftFighter.beginDelay(10000);
            }
         }
      } else if(this.state == 7 || this.state == 8) {
         this.stunTimer -= elapsed;
         if(this.stunTimer <= 0) {
            this.setState(4);
         }
      } else if(this.state == 1) {
         if(this.world.camera.isStopped()) {
            this.setState(2);
         }
      } else if(this.state == 2) {
         if(!this.world.bannerView.isAnimating()) {
            this.setState(3);
         }
      } else if(this.state == 3 && !this.world.game.animator.hasEvent()) {
         this.setState(4);
      }

      // An endFight from the left branch nulls rightFighter, so the right branch is skipped on
      // that tick.
      if(this.leftFighter != null) {
         this.leftAnim.update(elapsed);
         if(this.leftFighter.isDelayed()) {
            this.endFight();
         } else {
            this.updateLeft(elapsed);
         }
      }

      if(this.rightFighter != null) {
         this.rightAnim.update(elapsed);
         if(this.rightFighter.isDelayed()) {
            this.endFight();
         } else {
            this.updateRight(elapsed);
         }
      }

      if(this.flashTimer > 0) {
         if(this.flashTimer < elapsed) {
            this.flashTimer = 0;
         } else {
            this.flashTimer -= elapsed;
         }
      }

   }

   public final void drawFighter(Graphics g, Actor actor) {
      if(actor == this.leftFighter) {
         this.drawLeftFighter(g);
      } else if(actor == this.rightFighter) {
         this.drawRightFighter(g);
      }

   }

   /**
    * The screen positions cached here feed drawHud, so the fighters must be drawn before the HUD
    * in each frame.
    */
   public final void drawLeftFighter(Graphics g) {
      int screenX = this.world.toScreenX(this.leftFighter.x);
      int screenY = this.world.toScreenY(this.leftFighter.y);
      if(this.world.tileMap.tileInfo != null) {
         screenY += this.world.tileMap.tileInfo.format;
      }

      this.leftAnim.paint(g, screenX, screenY);
      this.leftScreenX = screenX;
      this.leftScreenY = screenY;
   }

   public final void drawRightFighter(Graphics g) {
      int screenX = this.world.toScreenX(this.rightFighter.x);
      int screenY = this.world.toScreenY(this.rightFighter.y);
      if(this.world.tileMap.tileInfo != null) {
         screenY += this.world.tileMap.tileInfo.format;
      }

      this.rightAnim.paint(g, screenX, screenY);
      this.rightScreenX = screenX;
      this.rightScreenY = screenY;
   }

   public final void drawHud(Graphics g) {
      int unitWidth = this.world.tileMap.getTileWidth();
      int unitHeight = this.world.tileMap.getTileHeight();
      int x = this.leftScreenX;
      int y = this.leftScreenY;
      ProgressBar bar = this.world.progressGauge;
      int value = this.leftCooldown;
      // Each bar is a quarter tile wide and two tiles tall. The left bar sits one tile left of the
      // left fighter and the right bar one tile right of the right fighter, with maxima equal to
      // the starting 500 and 800.
      bar.drawBar(g, x - unitWidth, y, unitWidth >> 2, unitHeight << 1, value, 500, 1);
      x = this.rightScreenX;
      y = this.rightScreenY;
      bar = this.world.progressGauge;
      value = this.rightCooldown;
      bar.drawBar(g, x + unitWidth, y, unitWidth >> 2, unitHeight << 1, value, 800, 1);
      if(this.state == 7) {
         this.world.lockIcon.paint(g, this.rightScreenX, this.rightScreenY - (unitHeight << 1));
      } else if(this.state == 8) {
         this.world.lockIcon.paint(g, this.leftScreenX, this.leftScreenY - (unitHeight << 1));
      }

      if(this.state == 8 || this.state == 7) {
         x = this.world.toScreenX(this.fightX);
         y = this.world.toScreenY(this.fightY + (unitHeight << 8));
         this.world.game.duelPrompt.paint(g, x, y);
      }

   }

   public final void drawEffects(Graphics g) {
      if(this.flashTimer > 0) {
         TextBuffer text = this.world.game.resourceBuffer;
         text.clear();
         text.renderString(flashColors[this.flashColorIndex]);
         int unitHeight = this.world.tileMap.getTileHeight();
         int textWidth = this.textRenderer.measureText(text);
         // The rating text is centred on fightX and sits below the fight point, but never less
         // than bannerView.radius below it.
         int x = this.world.toScreenX(this.fightX) - textWidth / 2;
         int y = this.world.toScreenY(this.fightY) + unitHeight + this.digitFont.getHeight();
         int minY = this.world.toScreenY(this.fightY) + this.world.bannerView.radius;
         if(minY > y) {
            y = minY;
         }

         this.textRenderer.drawText(g, text, x, y);
      }

      if(this.state == 6 || this.state == 5) {
         this.drawBars(g);
         // Taken after drawing, so onInput judges a press against the charge the player last saw.
         this.chargeSnapshot = this.chargeLevel;
      }

   }

   public final void drawBars(Graphics g) {
      this.world.tileMap.getTileWidth();
      int unitHeight = this.world.tileMap.getTileHeight();
      // cells is fixed at 16, so the checks keep it and markStart is (16 - 4) >> 1 = 6, giving
      // cells 6..9 marks 1..4.
      int cells = 16;
      // cell count is kept even and at least 6
      if((cells & 1) == 1) {
         ++cells;
      }

      if(cells < 6) {
         cells = 6;
      }

      int markStart = cells - 4 >> 1;
      int barWidth = cells * this.digitWidth;
      int left = this.world.toScreenX(this.fightX) - (barWidth >> 1);
      int top;
      // At blockTimer 0 top equals gameHeight, at 200 it is the resting row, and at 100 it is
      // halfway between.
      if(this.state == 5) {
         // slides in from the bottom of the screen
         top = this.blockTimer * (this.world.toScreenY(this.fightY) + unitHeight - this.world.game.gameHeight) / 200 + this.world.game.gameHeight;
      } else {
         top = this.world.toScreenY(this.fightY) + unitHeight;
      }

      // Example: chargeLevel 25000 lights cell 25000 * 16 / 50000 = 8. The marked cells 6..9 cover
      // charge 18750 to 31249, close to the 19000–31000 window that onInput scores.
      int activeCell = this.chargeLevel * cells / 50000;
      int cellX = left;

      for(int cell = 0; cell < cells; ++cell) {
         int mark = 0;
         if(cell >= markStart && cell < markStart + 4) {
            mark = cell - markStart + 1;
         }

         this.drawCell(g, cellX, top, mark, cell == activeCell);
         cellX += this.digitWidth;
      }

      this.digitFont.setAnimation(0);
      this.digitFont.paint(g, left, top);
      this.digitFont.setAnimation(11);
      this.digitFont.paint(g, left + barWidth, top);
      // The balance splits the line: green (0x00FF00) fills from the left and red (0xFF0000) fills
      // the rest. Example: barWidth 160 and balance 500 give shift 40, green 120 wide, and red 160
      // - 80 - 40 - 1 = 39 wide.
      int shift = barWidth * this.balance / 2000;
      this.fillRectColor(g, left, top + 3, (barWidth >> 1) + shift, 2, '\uff00');
      this.fillRectColor(g, left + (barWidth >> 1) + shift, top + 3, barWidth - (barWidth >> 1) - shift - 1, 2, 16711680);
   }

   public final void drawCell(Graphics g, int x, int y, int mark, boolean active) {
      this.digitFont.setAnimation(active?pressedFrames[mark]:idleFrames[mark]);
      this.digitFont.paint(g, x, y);
   }

   public final void fillRectColor(Graphics g, int x, int y, int width, int height, int color) {
      g.setColor(color);
      g.fillRect(x, y, width, height);
   }

   public final boolean isFighting() {
      return this.leftFighter != null;
   }

   public final void startFight(Actor left, Actor right) {
      if(!this.isFighting()) {
         if(right.isDelayed()) {
            return;
         }

         if(!right.canAct()) {
            return;
         }

         // If the left fighter is pykeTwo in action defs[14] and faces the same way as the right,
         // it switches to action 15, the screen shakes and right is delayed by 5000, and no duel
         // starts.
         if(left == this.world.pykeTwo && left.action == left.levelData.defs[14] && left.facing == right.facing) {
            left.setAction((short)15);
            this.world.addShake(1000);
            right.beginDelay(5000);
            return;
         }

         // A duel further needs both fighters on the same row, neither delayed, both able to act,
         // and probeTile(0, 1, true) returning 2 for each.
         if(left.y != right.y) {
            return;
         }

         if(left.isDelayed()) {
            return;
         }

         if(!left.canAct()) {
            return;
         }

         int tileSize = this.world.tileMap.getTileWidth();
         int middle = left.x + (right.x - left.x >> 1);
         int leftShift = 0;
         int rightShift = 0;
         if(left.probeTile(0, 1, true) != 2) {
            return;
         }

         if(right.probeTile(0, 1, true) != 2) {
            return;
         }

         // Each probe, half a tile out from the middle, decides which way to shift, so the
         // fighters always end one tile apart. When both probes return 2 they are centred on
         // middle; when one side fails it stays at middle and the other moves a whole tile away.
         if(left.probeAt(middle - (tileSize << 7), left.y, 0, 1, true) != 2) {
            rightShift += tileSize << 7;
         } else {
            leftShift += -(tileSize << 7);
         }

         if(right.probeAt(middle + (tileSize << 7), right.y, 0, 1, true) != 2) {
            leftShift += -(tileSize << 7);
         } else {
            rightShift += tileSize << 7;
         }

         // These must be set before setState(1), which resets the actions and plays frame 0
         // through leftAnim and rightAnim; the right side always uses centerFill with
         // animFrameOrder.
         if(left == this.world.pykeOne) {
            this.leftAnim = this.leftFill;
            this.activeFrames = frameTableA;
         } else {
            this.leftAnim = this.rightFill;
            this.activeFrames = frameTableB;
         }

         left.moveTo(middle + leftShift, left.y);
         left.speedY = 0;
         left.setAction((short)left.levelData.extra1);
         this.leftFighter = left;
         this.leftCooldown = 500;
         this.rightAnim = this.centerFill;
         this.rightFrames = animFrameOrder;
         right.moveTo(middle + rightShift, right.y);
         right.speedY = 0;
         right.setAction((short)right.levelData.extra1);
         this.rightFighter = right;
         this.rightCooldown = 800;
         this.fightX = left.x + (right.x - left.x >> 1);
         this.fightY = left.y;
         this.setState(1);
         this.world.selectActor(left);
         this.world.game.duelPrompt.setAnimation(1);
         this.world.setSound(1, true);
      }

   }

   public final void endFight() {
      if(this.state != 0) {
         // Fighters not already delayed get action levelData.frameCount, and then both references
         // are dropped.
         if(this.leftFighter != null && this.leftFighter.levelData != null && !this.leftFighter.isDelayed()) {
            this.leftFighter.setAction((short)this.leftFighter.levelData.frameCount);
         }

         if(this.rightFighter != null && this.rightFighter.levelData != null && !this.rightFighter.isDelayed()) {
            this.rightFighter.setAction((short)this.rightFighter.levelData.frameCount);
         }

         this.leftFighter = null;
         this.rightFighter = null;
         this.world.game.duelPrompt.setAnimation(0);
         int screenX = this.world.toScreenX(this.fightX);
         int screenY = this.world.toScreenY(this.fightY);
         this.world.bannerView.animateRadiusTo(screenX, screenY, 1000, 0);
         this.world.loadBackground();
      }

      this.state = 0;
   }

   public final boolean isInFight(Actor actor) {
      return actor == this.leftFighter || actor == this.rightFighter;
   }

   public final void setState(int newState) {
      this.state = newState;
      // Entering 2 aims bannerView at the fight point with a radius of three tiles, and 3 loads
      // animator event 13. Entering 5 sets both actions to 2 and clears balance, 6 and 9 keep the
      // current actions, and every other state resets both actions to 0.
      if(newState == 2) {
         int unitWidth = this.world.tileMap.getTileWidth();
         int screenX = this.world.toScreenX(this.fightX);
         int screenY = this.world.toScreenY(this.fightY);
         this.world.bannerView.setTarget(screenX, screenY, unitWidth * 3, 1000, 0);
      } else if(newState == 5) {
         this.setLeftAction(2);
         this.setRightAction(2);
         this.balance = 0;
      } else if(newState == 3) {
         this.world.game.animator.loadEvent((short)13);
      } else if(newState != 6 && newState != 9) {
         this.setLeftAction(0);
         this.setRightAction(0);
      }

      // States 7 and 8 set stunTimer, which tick counts down to return to state 4.
      if(newState == 8) {
         this.stunTimer = 1500;
      } else if(newState == 7) {
         this.stunTimer = 2500;
      }

   }

   public final void adjustBalance(int amount) {
      this.balance += amount;
      // Reaching 1000 enters state 7 and dropping below -1000 enters state 8; any other value
      // keeps the state.
      if(this.balance >= 1000) {
         this.setState(7);
      } else if(this.balance < -1000) {
         this.setState(8);
      }

      // Every adjustment clears the charge, so each press or penalty starts a fresh one.
      this.chargeSnapshot = 0;
      this.chargeLevel = 0;
   }

   public final void startFlash(int colorIndex) {
      this.flashColorIndex = colorIndex;
      this.flashTimer = 1000;
   }

   /**
    * Sets the timer per action: 500 for recoil 1 and 800 for windups 3 and 6. Strikes 4 and 7 get
    * 500 and hit at once; combo windups 9, 11 and 13 get 400. Combo strikes 10, 12 and 14 get 150,
    * hit and shake the screen; actions 0 and 2 leave the timer unchanged.
    */
   public final void setLeftAction(int action) {
      this.leftAction = action;
      if(action == 1) {
         this.leftActionTimer = 500;
      } else if(action == 3 || action == 6) {
         this.leftActionTimer = 800;
      } else if(action == 4 || action == 7) {
         this.leftActionTimer = 500;
         this.applyLeftHit();
      } else if(action == 5 || action == 8) {
         // A block has a 20 in 100 chance of opening the contest. setState(5) then sets action 2
         // on both sides itself, so this call returns before setting a timer or frame.
         if(PykeGame.randomRange(1, 100) <= 20) {
            this.setState(5);
            return;
         }

         this.leftActionTimer = 500;
      } else if(action != 9 && action != 11 && action != 13) {
         if(action == 10 || action == 12 || action == 14) {
            this.leftActionTimer = 150;
            this.applyLeftHit();
            this.world.addShake(400);
         }
      } else {
         this.leftActionTimer = 400;
      }

      this.playLeftFrame();
   }

   public final void playLeftFrame() {
      this.leftAnim.setAnimation(this.activeFrames[this.leftAction]);
   }

   /**
    * Strike 4 is stopped by right action 3 or 5 and strike 7 by 6 or 8, which puts right into
    * block 5 or 8; combo strikes 10, 12 and 14 are never blocked.
    */
   public final void applyLeftHit() {
      // a matching guard blocks the hit
      if(this.leftAction == 4) {
         if(this.rightAction == 3 || this.rightAction == 5) {
            this.world.spawnNear(0, this.rightFighter);
            this.setRightAction(5);
            return;
         }
      } else if(this.leftAction == 7 && (this.rightAction == 6 || this.rightAction == 8)) {
         this.world.spawnNear(1, this.rightFighter);
         this.setRightAction(8);
         return;
      }

      this.world.spawnNear(0, this.rightFighter);
      // An unblocked hit costs 80. On reaching zero the duel enters state 9, and both timers are
      // set to 1200 after setRightAction so that its 300 does not override them.
      this.rightCooldown -= 80;
      if(this.rightCooldown <= 0) {
         this.setState(9);
         this.world.addShake(1000);
         this.setRightAction(1);
         this.leftActionTimer = 1200;
         this.rightActionTimer = 1200;
      } else {
         this.setRightAction(1);
      }

   }

   public final void updateLeft(int elapsed) {
      int action = this.leftAction;
      if(this.leftActionTimer < elapsed) {
         this.leftActionTimer = 0;
      } else {
         this.leftActionTimer -= elapsed;
      }

      // Timers clamp at zero. When one expires, windups advance to their strike (action + 1), and
      // strikes and recoils return to idle.
      if(this.leftActionTimer == 0) {
         switch(action) {
         case 1:
         case 4:
         case 5:
         case 7:
         case 8:
         case 10:
         case 12:
         case 14:
            // A defeated left fighter, with cooldown at or below zero, keeps its last action
            // instead of going idle.
            if(this.leftCooldown > 0) {
               this.setLeftAction(0);
            }
            break;
         case 3:
         case 6:
         case 9:
         case 11:
         case 13:
            this.setLeftAction(action + 1);
         }
      }

      this.world.tickActor(this.leftFighter, elapsed);
   }

   public final void setRightAction(int action) {
      this.rightAction = action;
      if(action == 1) {
         this.rightActionTimer = 300;
      } else if(action == 3 || action == 6) {
         // Windup length shrinks as ownerID grows: ownerID 64 gives 1200 * 192 >> 8 = 900 ms.
         this.rightActionTimer = 1200 * (256 - this.rightFighter.ownerID) >> 8;
      } else if(action == 4 || action == 7) {
         this.rightActionTimer = 400;
         this.applyRightHit();
         if(this.state == 8) {
            this.world.addShake(400);
         }
      } else if(action == 5 || action == 8) {
         // A right block delays the next random attack by at least 1200 ms before the same 20 in
         // 100 contest check as the left side.
         if(this.rightThinkTimer < 1200) {
            this.rightThinkTimer = 1200;
         }

         if(PykeGame.randomRange(1, 100) <= 20) {
            this.setState(5);
            return;
         }

         this.rightActionTimer = 500;
      }

      this.playRightFrame();
   }

   public final void playRightFrame() {
      this.rightAnim.setAnimation(this.rightFrames[this.rightAction]);
   }

   /**
    * Mirrors applyLeftHit with the roles swapped; each unblocked hit costs the left fighter 60.
    */
   public final void applyRightHit() {
      // a matching guard blocks the hit
      if(this.rightAction == 4) {
         if(this.leftAction == 3 || this.leftAction == 5) {
            this.world.spawnNear(0, this.leftFighter);
            this.setLeftAction(5);
            return;
         }
      } else if(this.rightAction == 7 && (this.leftAction == 6 || this.leftAction == 8)) {
         this.world.spawnNear(1, this.leftFighter);
         this.setLeftAction(8);
         return;
      }

      this.world.spawnNear(0, this.leftFighter);
      this.leftCooldown -= 60;
      if(this.leftCooldown <= 0) {
         this.setState(9);
         this.world.addShake(1000);
         this.setLeftAction(1);
         this.leftActionTimer = 1200;
         this.rightActionTimer = 1200;
      } else {
         this.setLeftAction(1);
      }

   }

   public final void updateRight(int elapsed) {
      int action = this.rightAction;
      if(this.rightActionTimer < elapsed) {
         this.rightActionTimer = 0;
      } else {
         this.rightActionTimer -= elapsed;
      }

      if(this.rightActionTimer == 0) {
         // The right side uses only actions 0..8, so only windups 3 and 6 advance here.
         switch(action) {
         case 1:
         case 4:
         case 5:
         case 7:
         case 8:
            if(this.rightCooldown > 0) {
               this.setRightAction(0);
            }
            break;
         case 3:
         case 6:
            this.setRightAction(action + 1);
         }
      }

      if(this.state == 4) {
         // the right fighter picks a random attack when its think timer runs out
         if(this.rightThinkTimer <= elapsed) {
            // Picks windup 3 or 6 at random regardless of the current action, then waits a random
            // 1200–2000 ms.
            if(PykeGame.randomRange(0, 1) == 0) {
               this.setRightAction(3);
            } else {
               this.setRightAction(6);
            }

            this.rightThinkTimer = PykeGame.randomRange(1200, 2000);
         } else {
            this.rightThinkTimer -= elapsed;
         }
      } else if(this.state == 8 && this.rightAction == 0) {
         // In state 8, with the left fighter stunned, the right one starts a new windup 3 or 6
         // whenever it is idle.
         this.setRightAction(3 + PykeGame.randomRange(0, 1) * 3);
      }

      this.world.tickActor(this.rightFighter, elapsed);
   }
}
