/*
 * Runs a column-clearing board game: each column holds up to three cells of coloured kinds, and
 * the player moves a cursor and taps cells that match the currently selected kind. startLevel
 * sizes and fills the board, and it must run after loadSprites, because the layout uses the cell
 * size read there. update then drives a state machine: 1 waits, 2 grows columns in from the right,
 * 3 advances the screen loader, 4 is play, 5 is the end delay and 6 closes. draw renders from the
 * same shared arrays (cells, columnStack, columnProgress) that update, handleInput and tapCell
 * change, so those arrays must stay consistent with one another.
 */
package com.ralvidor.pykegame;

import com.ralvidor.slic.Sprite;
import com.ralvidor.ui.Graphics;

public final class BoardLogic {
   public GameBoard game;
   public TextRenderer scene;
   public Actor level;
   public int penaltyTimer;
   public Sprite boardSprite;
   public Sprite markSprite;
   public short[] frameIndex;
   public short cellWidth;
   public short cellHeight;
   public byte columnCount;
   public byte lineCount;
   public byte columnHeight;
   public byte activeColumns;
   public byte cellCount;
   public byte remainingCount;
   // kind index per cell; -1 is empty, values below -1 are cells fading out
   public byte[] cells;
   /**
    * One flag per cell of every column but the last; when set, the cursor may cross at that row
    * between this column and the next one on its right.
    */
   public boolean[] reachable;
   public boolean[] kindUsed;
   /**
    * For each column, its position among the live columns, or -1 once the column has been cleared;
    * checkColumn keeps the positions contiguous.
    */
   public byte[] columnStack;
   /**
    * Growth of each column from 0 to 100: it rises while the column appears in state 2 and falls
    * after the column is cleared.
    */
   public byte[] columnProgress;
   /**
    * Index of the kind the player must tap, chosen again by selectKind.
    */
   public byte selectedKind;
   public byte selectedColumn;
   public byte selectedRow;
   public short columnSpacing;
   public short scrollX;
   public short headerHeight;
   public short boardTop;
   public short boardHeight;
   public short scrollOffset;
   public short scrollOffsetY;
   public short targetScroll;
   public short shuffleTimer;
   public boolean cursorVisible;
   public boolean iconVisible;
   public short hintTimer;
   public int blinkTimer;
   public short blinkCount;
   public byte comboCount;
   public int comboTimer;
   public int stateTimer;
   public byte state;

   public BoardLogic(GameBoard gamex) {
      this.game = gamex;
      this.scene = gamex.hud;
      // Arrays are sized for the largest board: 10 columns by 3 rows gives 30 cells, the 9
      // linkable columns give 27 links, and there are 6 kinds.
      this.cells = new byte[30];
      this.reachable = new boolean[27];
      this.kindUsed = new boolean[6];
      this.columnStack = new byte[10];
      this.columnProgress = new byte[10];
      this.boardSprite = new Sprite(gamex.screen.spriteData, 0);
      this.markSprite = new Sprite(gamex.screen.spriteData, 0);
      // Maps a kind to its frame in markSprite; here it is the identity.
      this.frameIndex = new short[6];
      this.frameIndex[0] = 0;
      this.frameIndex[1] = 1;
      this.frameIndex[2] = 2;
      this.frameIndex[3] = 3;
      this.frameIndex[4] = 4;
      this.frameIndex[5] = 5;
      this.state = 0;
   }

   public final void loadSprites() {
      this.boardSprite.setImage(22);
      this.markSprite.setImage(56);
      this.boardSprite.setFrame(1);
      // Frame 1 is the plain cell, so its size becomes the cell size used by every layout
      // calculation.
      this.cellHeight = this.boardSprite.getHeight();
      this.cellWidth = this.boardSprite.getWidth();
   }

   public final void clearSprites() {
      this.boardSprite.setImage(0);
      this.markSprite.setImage(0);
   }

   public final void startLevel(Actor levelx) {
      this.level = levelx;
      this.penaltyTimer = 0;
      this.boardSprite.setFrame(0);
      int topHeight = this.boardSprite.getHeight();
      this.boardSprite.setFrame(2);
      int bottomHeight = this.boardSprite.getHeight();
      // Column count and kind count come from the level; 0 picks a random value, and anything else
      // is clamped to 1..10 columns or 1..6 kinds.
      this.columnCount = (byte)levelx.interval;
      this.lineCount = (byte)levelx.extraA;
      if (this.columnCount == 0) {
         this.columnCount = (byte)PykeGame.randomInt(1, 10);
      } else if (this.columnCount < 1) {
         this.columnCount = 1;
      } else if (this.columnCount > 10) {
         this.columnCount = 10;
      }

      if (this.lineCount == 0) {
         this.lineCount = (byte)PykeGame.randomInt(1, 6);
      } else if (this.lineCount < 1) {
         this.lineCount = 1;
      } else if (this.lineCount > 6) {
         this.lineCount = 6;
      }

      // Number of rows that fit in the screen height left after the overlay, margins, caps and a
      // font line, capped at 3 below; this keeps cellCount at most 30.
      byte maxHeight = (byte)((this.game.screen.height - (this.game.overlay.height + 5 + 5 + this.cellHeight + topHeight + bottomHeight + this.scene.font.height)) / this.cellHeight);
      if (maxHeight < 3) {
         this.columnHeight = maxHeight;
      } else {
         this.columnHeight = 3;
      }

      this.cellCount = (byte)(this.columnCount * this.columnHeight);
      this.remainingCount = this.cellCount;

      for(int i = 0; i < this.cells.length; ++i) {
         this.cells[i] = 0;
      }

      for(int i = 0; i < this.reachable.length; ++i) {
         this.reachable[i] = false;
      }

      for(int i = 0; i < this.kindUsed.length; ++i) {
         this.kindUsed[i] = false;
      }

      // lineCount serves as the number of kinds, and markReachable gives each column up to two
      // links (both random draws may pick the same row).
      this.fillCells(this.lineCount);
      this.markReachable((byte)2);
      this.selectedKind = 0;
      this.selectedColumn = (byte)(this.columnCount >> 1);
      this.selectedRow = (byte)(this.columnHeight - 1);
      this.boardSprite.setFrame(4);
      // Spacing is a cell plus the gap taken by the link sprite (frame 4).
      this.columnSpacing = (short)(this.cellWidth + (4 - (this.boardSprite.getWidth() >> 1)));
      this.boardSprite.setFrame(0);
      this.headerHeight = (short)(this.game.overlay.height + 5 + this.scene.font.height + (this.boardSprite.getHeight() >> 1));
      this.boardTop = (short)(this.game.overlay.height + 5 + this.scene.font.height + this.boardSprite.getHeight());
      this.boardHeight = (short)(this.cellHeight * this.columnHeight);
      this.scrollOffset = 0;
      this.scrollOffsetY = 0;
      // An even count of 4 or more has no middle column, so the view starts half a spacing to the
      // left.
      if (this.columnCount % 2 != 0 || this.columnCount < 4) {
         this.targetScroll = 0;
      } else {
         this.targetScroll = (short)(-(this.columnSpacing >> 1));
      }

      this.shuffleTimer = 0;
      this.cursorVisible = true;
      this.iconVisible = true;
      this.hintTimer = 0;
      this.blinkTimer = 0;
      this.blinkCount = 0;
      this.comboCount = 0;
      this.comboTimer = 0;
      this.stateTimer = 0;
      // A queued restart skips the intro: every column is shown fully grown and play starts from
      // state 3.
      if (this.game.restartQueued) {
         this.state = 3;
         this.game.restartQueued = false;
         this.game.hintSystem.openAt(this.game.screen.width >> 1, this.game.screen.height >> 1, 0, 0);
         this.game.setPaused(false);
         this.activeColumns = this.columnCount;

         for(int i = 0; i < this.columnStack.length; ++i) {
            this.columnStack[i] = (byte)i;
            this.columnProgress[i] = 100;
         }
      } else {
         this.state = 1;
         this.activeColumns = 1;

         // Otherwise only the rightmost column is placed; state 2 adds the others leftward.
         for(int i = 0; i < this.columnStack.length - 1; ++i) {
            this.columnStack[i] = -1;
         }

         this.columnStack[this.columnCount - 1] = (byte)(this.columnCount - 1);

         for(int i = 0; i < this.columnProgress.length; ++i) {
            this.columnProgress[i] = 0;
         }
      }

      // Centres the active columns. For example, a 240 screen, cell width 20, spacing 22 and 3
      // columns give (240 - 64) >> 1 = 88.
      this.scrollX = (short)(this.game.screen.width - (this.cellWidth + this.columnSpacing * (this.activeColumns - 1)) >> 1);
   }

   public final void cancel() {
      if (this.state != 0) {
         this.state = 0;
      }
   }

   /**
    * Gives each cell a random kind below importancex and records which kinds are present.
    */
   private void fillCells(byte importancex) {
      for(byte i = 0; i < this.cellCount; ++i) {
         this.cells[i] = (byte)PykeGame.randomInt(0, importancex - 1);
         this.kindUsed[this.cells[i]] = true;
      }
   }

   /**
    * For each column except the last, sets importancex random rows as links to the next column.
    */
   private void markReachable(byte importancex) {
      for(byte column = 0; column < this.columnCount - 1; ++column) {
         for(byte i = 0; i < importancex; ++i) {
            this.reachable[this.indexOf(column, (byte)PykeGame.randomInt(0, this.columnHeight - 1))] = true;
         }
      }
   }

   /**
    * Cells are stored column by column, so row r of column c is at c * columnHeight + r; row 0 is
    * the top cell.
    */
   private byte indexOf(byte column, byte row) {
      return (byte)(column * this.columnHeight + row);
   }

   /**
    * Starts the cell fading at -100 and clears the kind's flag once no live cell of that kind is
    * left; fading cells are negative, so they never match.
    */
   private void removeCell(byte column, byte row) {
      byte removedKind = this.cells[this.indexOf(column, row)];
      this.cells[this.indexOf(column, row)] = -100;
      --this.remainingCount;

      for(byte index = 0; index < this.cellCount; ++index) {
         if (this.cells[index] == removedKind) {
            return;
         }
      }

      this.kindUsed[removedKind] = false;
   }

   /**
    * Cells that are fading already count as gone, so a column is retired as soon as its last live
    * cell is tapped.
    */
   private void checkColumn(byte column) {
      byte index = this.indexOf(column, (byte)0);

      for(byte i = 0; i < this.columnHeight; ++i) {
         if (this.cells[index + i] > -1) {
            return;
         }
      }

      // Lowers the positions above the removed one. For example, positions 0,1,2 with position 1
      // removed become 0,-1,1.
      byte order = this.columnStack[column];
      this.columnStack[column] = -1;

      byte next;
      for(byte filled = 0; filled < this.columnCount; ++filled) {
         if (this.columnStack[filled] > order) {
            this.columnStack[filled]--;
         }
      }

      // The cursor moves to the nearest live column on the left, otherwise to the right, and
      // becomes -1 when none is left.
      if ((next = this.findPrevColumn(this.selectedColumn)) == -1) {
         next = this.findNextColumn(this.selectedColumn);
      }

      this.selectedColumn = next;
      // activeColumns still counts the retired column until its shrink finishes, so activeColumns
      // - 1 is the number remaining. With 5 remaining the selected position p gives a target of
      // -(p - 2) * spacing, which centres it; an even count adds half a spacing.
      if (this.selectedColumn != -1 && this.activeColumns >= 4) {
         if (this.activeColumns >= 4) {
            if ((this.activeColumns - 1) % 2 != 0) {
               this.targetScroll = (short)(0 - (this.columnStack[this.selectedColumn] - (this.activeColumns - 1 >> 1)) * this.columnSpacing);
            } else {
               this.targetScroll = (short)(0 - ((this.columnStack[this.selectedColumn] - (this.activeColumns - 1 >> 1)) * this.columnSpacing + (this.columnSpacing >> 1)));
            }
         }
      } else {
         this.targetScroll = 0;
      }
   }

   /**
    * Sets selectedKind to the highest kind in use, then, if several are in use, steps forward
    * cyclically through the kinds in use by a random number of hops, at most 36 steps. A change of
    * kind resets the combo and makes the icon blink for 1200.
    */
   private void selectKind() {
      byte previous = this.selectedKind;
      byte count = 0;

      for(byte index = 0; index < 6; ++index) {
         if (this.kindUsed[index]) {
            ++count;
            this.selectedKind = (byte)index;
         }
      }

      if (count == 0) {
         this.selectedKind = 0;
         this.comboCount = 0;
         this.comboTimer = 0;
      } else {
         if (count > 1) {
            // Only rearmed when two or more kinds remain, so with a single kind state 4 calls this
            // on every update.
            this.shuffleTimer = (short)PykeGame.randomInt(3500, 7000);
            byte hopsAway = (byte)PykeGame.randomInt(1, (int)count);

            for(int attempt = 0; hopsAway > 0 && attempt < 36; ++attempt) {
               ++this.selectedKind;
               this.selectedKind = (byte)(this.selectedKind % this.lineCount);
               if (this.kindUsed[this.selectedKind]) {
                  --hopsAway;
               }
            }
         }

         if (this.selectedKind != previous) {
            this.comboCount = 0;
            this.comboTimer = 0;
            this.hintTimer = 1200;
         }

      }
   }

   /**
    * Collapses a column after a cell finishes fading: each cell above moves down one row and the
    * top becomes -1. For example, with 3 rows, index 5 copies cells 4 to 5 and 3 to 4, then clears
    * 3.
    */
   private void shiftCells(byte index) {
      for(byte fill = (byte)(index % this.columnHeight); fill > 0; --fill) {
         this.cells[index] = this.cells[index - 1];
         --index;
      }

      this.cells[index] = -1;
   }

   private byte findPrevColumn(byte current) {
      for(byte index = (byte)(current - 1); index >= 0; --index) {
         if (this.columnStack[index] != -1) {
            return index;
         }
      }

      return -1;
   }

   private byte findNextColumn(byte current) {
      for(byte index = (byte)(current + 1); index < this.columnCount; ++index) {
         if (this.columnStack[index] != -1) {
            return index;
         }
      }

      return -1;
   }

   /**
    * True if a column in the run of cleared columns directly right of current is still shrinking;
    * draw hides links across such a gap.
    */
   private boolean hasFillingAfter(byte current) {
      for(byte index = (byte)(current + 1); index < this.columnCount && this.columnStack[index] == -1; ++index) {
         if (this.columnProgress[index] > 0 && this.columnProgress[index] < 100) {
            return true;
         }
      }

      return false;
   }

   private boolean isEmpty() {
      for(byte index = 0; index < this.columnCount; ++index) {
         if (this.columnStack[index] > -1) {
            return false;
         }
      }

      return true;
   }

   /**
    * True only when every column is on the stack and has grown to 100.
    */
   private boolean isComplete() {
      for(byte index = 0; index < this.columnCount; ++index) {
         if (this.columnStack[index] == -1 || this.columnProgress[index] < 100) {
            return false;
         }
      }

      return true;
   }

   public final boolean isPlaying() {
      return this.state >= 2;
   }

   public final void update(int elapsed) {
      switch(this.state) {
      case 0:
         return;
      // Moves to state 2 either at once on a queued restart, or once the pointer was shown and the
      // previous animation ended; the third argument differs between the two (0 versus 1000).
      case 1:
         if (this.game.restartQueued) {
            this.game.hintSystem.openAt(this.game.screen.width >> 1, this.game.screen.height >> 1, 0, 0);
            this.game.cursorShown = false;
            this.state = 2;
            this.game.restartQueued = false;
         } else if (this.game.cursorShown && !this.game.hintSystem.isAnimating()) {
            this.game.hintSystem.openAt(this.game.screen.width >> 1, this.game.screen.height >> 1, 1000, 0);
            this.game.cursorShown = false;
            this.state = 2;
         }
         break;
      case 2:
         // A restart during the intro shows every column fully grown and jumps straight to state
         // 3.
         if (this.game.restartQueued) {
            this.game.restartQueued = false;
            this.game.hintSystem.skip();
            this.state = 3;

            for(byte index = 0; index < this.columnCount; ++index) {
               this.columnStack[index] = index;
               this.columnProgress[index] = 100;
            }

            this.activeColumns = this.columnCount;
            this.scrollX = (short)(this.game.screen.width - (this.cellWidth + this.columnSpacing * (this.columnCount - 1)) >> 1);
         } else {
            if (!this.game.hintSystem.isAnimating() && this.isComplete()) {
               this.state = 3;
               break;
            }

            this.stateTimer += elapsed;
            // Growth per tick is elapsed * 85 / 256. For example, elapsed 30 adds 9, so a column
            // fills in about 12 ticks; 100 + 9 still fits in a byte before the clamp.
            int delta = elapsed * 85;

            for(byte column = 0; column < this.columnCount; ++column) {
               if (this.columnStack[column] != -1 && this.columnProgress[column] < 100) {
                  this.columnProgress[column] = (byte)(this.columnProgress[column] + (delta >> 8));
                  if (this.columnProgress[column] > 100) {
                     this.columnProgress[column] = 100;
                  }
               }
            }

            // Every 300 time units one more column appears, right to left, since newColumn counts
            // down from columnCount - 1.
            if (this.stateTimer > 300 && this.columnCount != this.activeColumns) {
               this.stateTimer = 0;
               ++this.activeColumns;
               byte newColumn = (byte)(this.columnCount - this.activeColumns);
               this.columnStack[newColumn] = newColumn;
               this.scrollX = (short)(this.game.screen.width - (this.cellWidth + this.columnSpacing * (this.activeColumns - 1)) >> 1);
            }
         }
         break;
      case 3:
         // Stays in state 3 until the screen loader finishes, then unpauses and starts play.
         this.game.screen.loader.advance((short)45);
         if (!this.game.screen.loader.isActive()) {
            this.state = 4;
            this.game.setPaused(false);
         }
         break;
      case 4:
         // Every 200 units the cursor toggles while blinkCount is positive, using up one count
         // each time it turns visible again; the kind icon toggles while hintTimer is still
         // running.
         if (this.blinkTimer >= 200) {
            this.blinkTimer = 0;
            if (this.blinkCount == 0) {
               this.cursorVisible = true;
            } else {
               this.cursorVisible = !this.cursorVisible;
               if (this.cursorVisible) {
                  --this.blinkCount;
               }
            }

            if (this.hintTimer <= 0) {
               this.iconVisible = true;
            } else {
               this.iconVisible = !this.iconVisible;
            }
         } else {
            this.blinkTimer += elapsed;
            if (this.hintTimer > 0) {
               this.hintTimer -= elapsed;
            }
         }

         if (this.shuffleTimer <= 0) {
            this.selectKind();
         } else {
            this.shuffleTimer -= elapsed;
         }

         if (this.comboTimer > 0) {
            this.comboTimer -= elapsed;
            if (this.comboTimer <= 0) {
               this.comboTimer = 0;
               this.comboCount = 0;
            }
         }

         // tapCell sets 500 on a match while the timer is idle, so the vibration fires on the next
         // update, before the countdown starts.
         if (this.penaltyTimer == 500) {
            this.game.vibrate(10);
         }

         if (this.penaltyTimer > 0) {
            if (this.penaltyTimer < elapsed) {
               this.penaltyTimer = 0;
            } else {
               this.penaltyTimer -= elapsed;
            }
         }

         // scroll step in 16.16 fixed point per elapsed unit
         int scrollDelta = elapsed * 16777;
         if (this.scrollOffset < this.targetScroll) {
            this.scrollOffset = (short)(this.scrollOffset + (scrollDelta >> 16));
            if (this.scrollOffset > this.targetScroll) {
               this.scrollOffset = this.targetScroll;
            }
         } else if (this.scrollOffset > this.targetScroll) {
            this.scrollOffset = (short)(this.scrollOffset - (scrollDelta >> 16));
            if (this.scrollOffset < this.targetScroll) {
               this.scrollOffset = this.targetScroll;
            }
         }
         break;
      case 5:
         // Waits 500 after the last cell, then starts the closing animation and pauses; state 6
         // returns to 0 once that animation ends.
         if (this.stateTimer <= 0) {
            this.state = 6;
            this.game.hintSystem.closeAt(this.game.screen.width >> 1, this.game.screen.height >> 1, 1000, 0);
            this.game.setPaused(true);
         } else {
            this.stateTimer -= elapsed;
         }
         break;
      case 6:
         if (!this.game.hintSystem.isAnimating()) {
            this.state = 0;
            this.game.refocusPointer();
         }
      }

      if (this.state >= 4) {
         // Fading cells rise by elapsed / 2, so a cell at -100 needs about 200 units; on reaching
         // -1 the column above drops down into its place.
         for(byte index = 0; index < this.cellCount; ++index) {
            if (this.cells[index] < -1) {
               this.cells[index] = (byte)(this.cells[index] + (128 * elapsed >> 8));
               if (this.cells[index] >= -1) {
                  this.cells[index] = -1;
                  this.shiftCells(index);
               }
            }
         }

         // A retired column shrinks at the same rate it grew. Once it reaches 0 it gives up its
         // slot, and the board is centred again; the value goes below 0, so this runs only once.
         for(byte column = 0; column < this.columnCount; ++column) {
            if (this.columnStack[column] == -1 && this.columnProgress[column] > 0) {
               this.columnProgress[column] = (byte)(this.columnProgress[column] - (85 * elapsed >> 8));
               if (this.columnProgress[column] <= 0) {
                  --this.activeColumns;
                  if (this.activeColumns < 4) {
                     this.targetScroll = 0;
                  }

                  this.scrollX = (short)(this.game.screen.width - (this.cellWidth + this.columnSpacing * (this.activeColumns - 1)) >> 1);
               }
            }
         }
      }

   }

   /**
    * Draws one column: its number, the top cap (frame 0), one frame-1 cell per row with the cursor
    * overlay (frame 3), and the bottom cap (frame 2).
    */
   private void drawColumn(Graphics armature, byte index, int x, int y) {
      this.boardSprite.setFrame(0);
      Message text = this.game.screen.textBuffer;
      text.clear();
      text.appendNumber(index + 1);
      this.scene.drawText(armature, text, x + (this.boardSprite.getWidth() - this.scene.textWidth(text) >> 1), y);
      int matrixTop = y + this.scene.font.height;
      this.boardSprite.setFrame(0);
      this.boardSprite.draw(armature, x, matrixTop);
      matrixTop += this.boardSprite.getHeight();
      this.boardSprite.setFrame(1);
      byte cell = 0;
      byte column = (byte)(index * this.columnHeight);
      int cellY = matrixTop;

      for(; cell < this.columnHeight; ++cell) {
         this.boardSprite.draw(armature, x, cellY);
         if (cell == this.selectedRow && index == this.selectedColumn && this.cursorVisible) {
            this.boardSprite.setFrame(3);
            this.boardSprite.draw(armature, x, cellY);
            this.boardSprite.setFrame(1);
         }

         if (this.cells[column] > -1) {
            this.markSprite.setFrame(this.frameIndex[this.cells[column]]);
            this.markSprite.draw(armature, x, cellY);
         } else if (this.cells[column] < -1) {
            // A fading cell is a box whose grey level and height shrink with -cell / 100. For
            // example, -50 gives grey 127 at half the mark height; under the cursor the red
            // channel goes from 255 down to 106.
            int clear = 255 * -this.cells[column] / 100;
            int width = (this.markSprite.getHeight() << 8) * -this.cells[column] / 100 >> 8;
            if (cell == this.selectedRow && index == this.selectedColumn && this.cursorVisible) {
               int red = 149 * -this.cells[column] / 100;
               red += 106;
               armature.setColor(red << 16 | clear << 8 | clear);
            } else {
               armature.setColor(clear << 16 | clear << 8 | clear);
            }

            armature.fillRect(x + (this.boardSprite.getWidth() - this.markSprite.getWidth() >> 1), cellY + (this.boardSprite.getHeight() - width >> 1), this.markSprite.getWidth(), width);
         }

         cellY += this.cellHeight;
         ++column;
      }

      this.boardSprite.setFrame(2);
      this.boardSprite.draw(armature, x, cellY);
   }

   /**
    * Draws a growing or shrinking column as a grey box centred on the board rows. For example,
    * progress 50 with boardHeight 60 gives grey 127 and height 30, starting 15 below boardTop.
    */
   private void drawProgress(Graphics armature, byte index, int x) {
      int clear = 255 * this.columnProgress[index] / 100;
      int height = (this.boardHeight << 8) * this.columnProgress[index] / 100 >> 8;
      armature.setColor(clear << 16 | clear << 8 | clear);
      armature.fillRect(x, this.boardTop + (this.boardHeight - height >> 1), this.cellWidth, height);
   }

   public final void draw(Graphics armature) {
      // Columns are placed from the centred scrollX plus the shake and the eased scroll.
      int x = this.scrollX + this.game.shakeDx + this.scrollOffset;
      int y = this.game.overlay.height + 5 + this.game.shakeDy + this.scrollOffsetY;
      armature.setColor(0);
      armature.fillRect(0, 0, this.game.screen.width, this.game.screen.height);
      armature.setColor(3223865);
      armature.fillRect(0, 0, this.game.screen.width, this.headerHeight);
      armature.fillRect(0, this.boardTop + this.boardHeight + (this.boardSprite.getHeight() >> 1), this.game.screen.width, this.game.screen.height - (this.boardTop + this.boardHeight + (this.boardSprite.getHeight() >> 1)));
      if (x > 0) {
         armature.setColor(9437184);
         if (this.activeColumns > 0) {
            armature.fillRect(0, this.boardTop, x, this.boardHeight);
         } else {
            armature.fillRect(0, this.boardTop, this.game.screen.width, this.boardHeight);
         }
      }

      int scoreX = x;
      // During the intro, columns not yet on the stack take no slot; in other states a retired
      // column keeps its slot while it shrinks.
      if (this.state == 2) {
         for(byte column = 0; column < this.columnCount; ++column) {
            if (this.columnStack[column] != -1) {
               if (this.columnProgress[column] < 100) {
                  this.drawProgress(armature, column, x);
               } else {
                  this.drawColumn(armature, column, x, y);
                  if (column == this.selectedColumn) {
                     scoreX = x;
                  }
               }

               x += this.columnSpacing;
            }
         }
      } else {
         for(byte column = 0; column < this.columnCount; ++column) {
            if (this.columnStack[column] == -1) {
               if (this.columnProgress[column] > 0) {
                  this.drawProgress(armature, column, x);
                  x += this.columnSpacing;
               }
            } else {
               this.drawColumn(armature, column, x, y);
               if (column == this.selectedColumn) {
                  scoreX = x;
               }

               x += this.columnSpacing;
            }
         }
      }

      // From three matches in a row the combo count is shown beside the selected column, at the
      // height of the cursor row.
      if (this.comboCount >= 3) {
         Message text = this.game.screen.textBuffer;
         text.clear();
         text.appendChar('+');
         text.appendNumber(this.comboCount);
         this.scene.drawText(armature, text, scoreX + this.cellWidth, this.boardTop + this.selectedRow * this.cellHeight);
      }

      if (!this.isEmpty() && this.state > 2) {
         this.boardSprite.setFrame(4);
         int matrixX = this.scrollX + (this.cellWidth - this.boardSprite.getWidth()) + this.game.shakeDx + this.scrollOffset;
         byte cellIndex = 0;

         // Link sprites are drawn as four frame-4 copies per reachable row to the right of each
         // column. cellIndex advances by one column in either branch so it stays aligned with
         // indexOf, and matrixX moves only for columns that take a slot above.
         for(byte column = 0; column < this.columnCount - 1; ++column) {
            if (this.columnStack[column] == -1 || this.findNextColumn(column) == -1 || this.hasFillingAfter(column)) {
               cellIndex = (byte)(cellIndex + this.columnHeight);
            } else {
               int matrixY = this.boardTop + (this.cellHeight >> 1) + this.game.shakeDy + this.scrollOffsetY;

               for(byte cell = 0; cell < this.columnHeight; ++cell) {
                  if (this.reachable[cellIndex]) {
                     for(byte i = 0; i < 4; ++i) {
                        this.boardSprite.draw(armature, matrixX + i * this.boardSprite.getWidth(), matrixY);
                     }
                  }

                  matrixY += this.cellHeight;
                  ++cellIndex;
               }
            }

            if (this.columnProgress[column] > 0) {
               matrixX += this.columnSpacing;
            }
         }

         if (this.iconVisible) {
            this.markSprite.setFrame(this.frameIndex[this.selectedKind]);
            // The target kind's icon sits left of the centre, halfway between the bottom of the
            // board and the bottom of the screen.
            this.markSprite.draw(armature, (this.game.screen.width >> 1) - this.markSprite.getWidth(), this.game.screen.height + (this.boardTop + this.boardHeight + this.boardSprite.getHeight()) - this.cellHeight >> 1);
         }
      }

      if (this.state >= 5) {
         Message text = this.game.screen.textBuffer;
         text.clear();
         text.appendText(27);
         int textX = this.game.screen.width - this.scene.textWidth(text) >> 1;
         int textY = this.game.screen.height - this.scene.font.height >> 1;
         this.scene.drawText(armature, text, textX, textY);
      }

   }

   /**
    * Input codes: 0 taps the cursor cell, 1 and 2 move up and down clamped to the rows, and 3 and
    * 4 move to the nearest live column left or right. Each movement stops any cursor blinking.
    */
   public final void handleInput(int input) {
      byte next;
      switch(input) {
      case 0:
         this.tapCell(this.selectedColumn, this.selectedRow);
         break;
      case 1:
         --this.selectedRow;
         if (this.selectedRow < 0) {
            this.selectedRow = 0;
         }

         this.blinkCount = 0;
         break;
      case 2:
         ++this.selectedRow;
         if (this.selectedRow > this.columnHeight - 1) {
            this.selectedRow = (byte)(this.columnHeight - 1);
         }

         this.blinkCount = 0;
         break;
      case 3:
         if ((next = this.findPrevColumn(this.selectedColumn)) != -1) {
            // Links are stored on the left column of a pair, so moving left checks the target
            // column and moving right checks the current one.
            if (this.reachable[this.indexOf(next, this.selectedRow)]) {
               this.selectedColumn = next;
               if (this.activeColumns >= 4) {
                  this.targetScroll += this.columnSpacing;
               }
            }

            this.blinkCount = 0;
         }
         break;
      case 4:
         if ((next = this.findNextColumn(this.selectedColumn)) != -1) {
            if (this.reachable[this.indexOf(this.selectedColumn, this.selectedRow)]) {
               this.selectedColumn = next;
               if (this.activeColumns >= 4) {
                  this.targetScroll -= this.columnSpacing;
               }
            }

            this.blinkCount = 0;
         }
      }

   }

   /**
    * A tap on a cell of another kind, or on an empty or fading one (all negative), only vibrates.
    * A match removes the cell, adds a shake, extends the combo for 2000, may retire the column and
    * pick a new kind, and enters state 5 once no column is left.
    */
   private void tapCell(byte column, byte row) {
      if (this.remainingCount > 0) {
         byte kind = this.cells[this.indexOf(column, row)];
         if (this.selectedKind != kind) {
            this.game.vibrate(9);
         } else {
            if (this.penaltyTimer == 0) {
               this.penaltyTimer = 500;
            }

            this.removeCell(column, row);
            this.game.addShake(500);
            ++this.comboCount;
            this.comboTimer = 2000;
            this.checkColumn(column);
            if (!this.kindUsed[this.selectedKind]) {
               this.selectKind();
            }

            if (this.isEmpty()) {
               this.game.addShake(-3000);
               this.state = 5;
               this.stateTimer = 500;
            }

         }
      } else {
         // With no cells remaining, a tap resets the combo and blinks the cursor four times.
         this.comboCount = 0;
         this.blinkCount = 4;
      }
   }
}
