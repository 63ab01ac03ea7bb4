/*
 * Runs one level of a column-clearing game. setupLevel sizes a grid of at most ten columns and
 * three rows, fills it with random colors and random connectors between neighbouring columns, and
 * picks the intro path. update drives a byte state machine (STATE) through banner intro, column
 * reveal, play and fade-out, and also runs the cell-shrink and column-fade animations. draw
 * renders whatever that leaves in cells, columnSlots and columnAnim. Input reaches moveCursor,
 * whose select case calls selectCell, which clears matching cells and then calls onColumnCleared
 * and chooseNextColor. initSprites must run before setupLevel, because setupLevel divides by
 * rowSectionHeight and uses cellWidth.
 */
package com.ralvidor.pykegame;

import javax.microedition.lcdui.Graphics;

public class Board {
	
	public GameLevel screen;
	public TextRenderer textRenderer;
	
	/* **************
	 * Game settings
	 * ************** */
	
	/*   cells: The cells containing the colors.
	 *   filled: Indicates if a port is available.
	 *   colorUsed: Indicates if a color is used in the board
	 *   columnSlots: Indicates the actual column for column 1..n
	 *   columnAnim: The progress count for each column
	 */
	
	public Actor level;
	/**
	 * Laid out column by column through cellIndex: 0..5 is a color, -1 is empty, and values below
	 * -1 are a cell shrinking from -100 toward -1. With at most 10 columns and 3 rows the grid
	 * needs 30 entries.
	 */
	public byte[] cells = new byte[30];
	/**
	 * Uses the same layout as cells, but only for the first columns-1 columns: entry (c,row) is
	 * the connector from column c to the next column at that row; 9 such columns of 3 rows need 27
	 * entries.
	 */
	public boolean[] filled = new boolean[27];
	public boolean[] colorUsed = new boolean[6];
	/**
	 * Holds the display slot of each logical column, or -1 once it is hidden; onColumnCleared
	 * lowers every slot above a removed one, so visible slots stay packed from 0.
	 */
	public byte[] columnSlots = new byte[10];
	/**
	 * Holds the 0..100 growth of each column; in IN it rises for slotted columns, and later update
	 * lowers it for hidden columns until they stop taking space.
	 */
	public byte[] columnAnim = new byte[10];

	/**
	 * Counts down from 500 after a successful pick; update plays sound 10 only while it still
	 * equals 500, so once per flash.
	 */
	public int flashTimer;

	/* **************
	 * Visuals
	 * ************** */
	public Indicator ballSprite;
	public Indicator gemSprite;
	/**
	 * Maps a color index to the gem animation drawn for it; the constructor sets it to identity.
	 */
	public short[] gemIds;
	
	/**
	 * initSprites sets these from animation 1 of the ball sprite: the height of one grid row and
	 * the drawn width of a column.
	 */
	public short cellWidth, rowSectionHeight;
	
	/* **************
	 * Input and Game settings
	 * ************** */
	public byte rows, columns, colors;
	/**
	 * Counts the columns currently taking horizontal space; it sets the scrollBase centring, and
	 * the cursor scrolls only when it is 4 or more.
	 */
	public byte activeColumns;
	/**
	 * remaining drops by one per cleared cell; selectCell ignores color picks once it is 0.
	 */
	public byte cellCount, remaining;
	/**
	 * Holds the color the player must select next; chooseNextColor keeps it among the colors still
	 * in use.
	 */
	public byte pickColor;
	public byte cursorColumn, cursorRow;

	/* **************
	 * Drawing
	 * ************** */
	public short columnWidth;
	/**
	 * Left x of the first drawn column, chosen to centre activeColumns columns on screen; it is
	 * recomputed whenever activeColumns changes.
	 */
	public short scrollBase;
	
	public short topY, gridY, gridHeight;
	public short scrollX, offsetY;
	/**
	 * scrollX eases toward this in COMPLETE; moving the cursor one column shifts it by columnWidth
	 * in the opposite direction.
	 */
	public short targetScroll;
	
	/**
	 * Milliseconds left before chooseNextColor may switch color again.
	 */
	public short pauseTimer;
	
	public boolean cursorVisible, hintVisible;
	/**
	 * Cursor blink cycles still due after a pick made with no cells left; any cursor move sets it
	 * back to 0.
	 */
	public short cooldown;

	public int blinkTimer;
	/**
	 * While this is positive the hint gem blinks instead of staying on.
	 */
	public short hintDelay;

	/* *******************
	 * Match related
	 * ******************* */
	public byte matchCount;	
	/**
	 * Time left in the current streak; when it runs out, matchCount resets.
	 */
	public int matchTimer;
	
	/* *******************
	 * State handling
	 * ******************* */
	
	public int stateTimer;
	/**
	 * Holds one of the STATE constants; the code compares them by number, so their order matters.
	 */
	public byte state;

	
	/*   Constructor
	 * 
	 */
	
	public Board(GameLevel screen) {
		super();
		
		this.screen=screen;
		this.textRenderer=screen.hud;
		
		// Both sprites start on sequence 0; initSprites switches them to the board's artwork.
		ballSprite=new Indicator(this.screen.game.mainFile, 0);
		gemSprite=new Indicator(this.screen.game.mainFile, 0);
		gemIds =  new short[6];
		
		gemIds[0]=0;
		gemIds[1]=1;
		gemIds[2]=2;
		gemIds[3]=3;
		gemIds[4]=4;
		gemIds[5]=5;
		
		state=STATE.UNLOADED;
	}

	
	/*   Initialize the sprites needed for this board
	 * 
	 */
	public final void initSprites() {
		// draw uses animation 0 of sequence 20 above a column, 1 for each row, 2 below, 3 over the
		// cursor cell and 4 between columns; sequence 53 supplies the gems.
		ballSprite.setSequence((short)20);
		gemSprite.setSequence((short)53);
		
		ballSprite.setAnimation(1);
		// Animation 1 is the per-row piece, so its size defines a grid cell.
		rowSectionHeight=ballSprite.getHeight();
		cellWidth=ballSprite.getWidth();
	}
	
	/*   Reset the sprites that we used
	 * 
	 */
	public final void resetSprites() {
		// Returns both sprites to sequence 0, as the constructor left them.
		ballSprite.setSequence((short)0);
		gemSprite.setSequence((short)0);
	}

	
	/*   Setup a new level
	 * 
	 */

	public final void setupLevel(Actor nextLevel) {
		int i;
		byte drawHeight;
		short topHeight, bottomHeight;
		
		level=nextLevel;
		flashTimer=0;
		
		ballSprite.setAnimation(0);
		// The heights of the top and bottom caps are reserved when the row count is worked out.
		topHeight=ballSprite.getHeight();
		ballSprite.setAnimation(2);
		bottomHeight=ballSprite.getHeight();
		
		// Get level properties
		columns=(byte)level.scale;
		colors=(byte)level.poolID;
		
		// Adjust if it is a random level
		if (columns==0) {
			columns=(byte) PykeGame.randomRange(1, 10);
		} else if (columns<1) {
			columns=1;
		} else if (columns>10) {
			columns=10;
		}
		if (colors==0) {
			colors=(byte) PykeGame.randomRange(1, 6);
		} else if (colors<1) {
			colors=1;
		} else if (colors>6) {
			colors=6;
		}
		
		// Get row height
		drawHeight=(byte) ((screen.game.gameHeight-(screen.hintOverlay.frameY+10+rowSectionHeight+topHeight+bottomHeight+textRenderer.fontMetrics.pageWidth))/rowSectionHeight);
		if (drawHeight<3) {
			rows=(byte)drawHeight;
		} else {
			rows=3;
		}
		
		// Initialize #cells, and facts
		cellCount=(byte)(columns*rows);
		remaining=cellCount;
		
		// The whole of each array is cleared, not just cellCount entries, so values left by a
		// larger previous level cannot show.
		for (i=0;i<cells.length;i++) {
			cells[i]=0;
		}
		for (i=0;i<filled.length;i++) {
			filled[i]=false;
		}
		for (i=0;i<colorUsed.length;i++) {
			colorUsed[i]=false;
		}
		
		// Picks two random rows per gap, so a gap gets one connector instead of two when both
		// picks land on the same row.
		fillInitialCells(colors);
		fillCells((byte)2);
		
		pickColor=0;
		
		// The cursor starts in the middle column and the bottom row; 5 columns give column 2.
		cursorColumn=(byte)(columns>>1);
		cursorRow=(byte)(rows-1);
		
		// Determine needed drawing facts
		ballSprite.setAnimation(4);
		// Sets the column pitch as cellWidth plus 4 minus half the connector width; e.g. 20 wide
		// cells and a 16 wide connector give 16.
		columnWidth=(short)(cellWidth+(4-(ballSprite.getWidth()>>1)));	/* Add the offset */
		ballSprite.setAnimation(0);
		
		// gridY is where drawColumn starts row 0 when there is no shake; topY lies halfway through
		// the top cap, where draw ends the top band.
		topY=(short) (screen.hintOverlay.frameY+5+textRenderer.fontMetrics.pageWidth+(ballSprite.getHeight()>>1));
		gridY=(short) (screen.hintOverlay.frameY+5+textRenderer.fontMetrics.pageWidth+ballSprite.getHeight());
		gridHeight=(short) (rowSectionHeight*rows);
		
		scrollX=0;

		offsetY=0;
		
		// Calculate column position, current column + center shifted to 4 columns if EVEN
		if (columns%2==0) {
			if (columns>=4) {
				targetScroll=(short) (-(columnWidth>>1));
			} else {
				targetScroll=0;
			}
		} else {
			targetScroll=0;
		}
		pauseTimer=0;
		
		cursorVisible=true;
		hintVisible=true;
		hintDelay=0;
		blinkTimer=0;
		
		cooldown=0;
		
		matchCount=0;
		matchTimer=0;
		
		stateTimer=0;
		
		// A pending banner skips the intro: the banner jumps to its end at once and every column
		// is shown full size in PLAYING.
		if (screen.bannerPending==true) {
			// Immediately fade the banner in
			state=STATE.PLAYING;
			screen.bannerPending=false;
			
			screen.bannerView.animateRadiusTo(screen.game.gameWidth>>1, screen.game.gameHeight>>1, 0, 0);
			screen.setFrozen(false);

			// Draw all columns immediately
			activeColumns=columns;
			// Centres the full row of columns; e.g. width 240, cellWidth 20, pitch 24 and 5
			// columns give (240-116)>>1 = 62.
			scrollBase=(short) ((screen.game.gameWidth-(cellWidth+columnWidth*(columns-1)))>>1);
			for (i=0;i<columnSlots.length;i++) {
				columnSlots[i]=(byte) i;
				columnAnim[i]=(byte) 100;
			}
		} else {
			// Otherwise only the last column gets a slot, and update's IN state adds the others
			// from right to left.
			state=STATE.PENDING;

			// Make sure first column is loaded
			activeColumns=1;
			scrollBase=(short) ((screen.game.gameWidth-(cellWidth+columnWidth*(activeColumns-1)))>>1);
			for (i=0;i<columnSlots.length-1;i++) {
				columnSlots[i]=-1;
			}
			columnSlots[columns-1]=(byte) (columns-1);
			for (i=0;i<columnAnim.length;i++) {
				columnAnim[i]=0;
			}
		}
	}
	
	/*   Reset
	 * 
	 */
	
	public final void resetState() {
		if (state!=STATE.UNLOADED) {
			state=STATE.UNLOADED;
		}
	}	
	
	/*   Initial filling
	 * 
	 */
	
	public final void fillInitialCells(byte maxColors) {
		byte i;
		
		// Each cell gets a random color below maxColors and marks it used; after setupLevel's
		// reset, colorUsed is true only for colors present.
		for (i=0;i<cellCount;i++) {
			cells[i]=(byte) PykeGame.randomRange(0, maxColors-1);
			colorUsed[cells[i]]=true;
		}
	}
	
	/*   Determine which cells are filled
	 * 
	 */
	
	public final void fillCells(byte count) {
		byte i, j;
		int row;
		
		// There are only columns-1 gaps; the last column has no connector to its right.
		for (i=0;i<columns-1;i++) {
			for (j=0;j<count;j++) {
				row=PykeGame.randomRange(0, rows-1);
				filled[cellIndex(i, (byte)row)]=true;
			}
		}
	}
	
	/*   Translate row/column to index into array
	 * 
	 */
	
	public final byte cellIndex(byte column, byte row) {
		// Indexes column by column: with 3 rows, column 2 row 1 is index 7.
		return (byte)((column*rows)+row);
	}
	
	/*   Clear the cell, and all with the same color, if extinct
	 * 
	 */
	
	public final void clearCell(byte column, byte row) {
		int i;
		byte cell;
		byte color;

		/*   Pick the cell, and reset it
		 * 
		 */
		cell=cellIndex(column, row);
		color=cells[cell];
		// -100 starts the shrink animation, which update raises toward -1 before shifting the
		// column down. Being negative, it never matches in the scan below, so the picked cell does
		// not keep its own color alive.
		cells[cell]=(byte) -100;
		remaining--;

		/*   Now check if color is still available someplace else
		 * 
		 */
		for (i=0;i<cellCount;i++) {
			if (cells[i]==color) return;
		}
		
		colorUsed[color]=false;
	}
	
	/*   Column finished
	 * 
	 */
	public final void onColumnCleared(byte column) {
		byte index;
		int i;
		byte oldIndex;
		byte newCursor;
	
		// Check if column is empty
		index=cellIndex(column, (byte) 0);
		for (i=0;i<rows;i++) {
			// Any color value left keeps the column. Empty and shrinking cells both count as gone,
			// so removal starts while the last cell is still shrinking.
			if (cells[index+i]>-1) {
				return;
			}
		}
		
		/*   The current column is empty. Move all other columns one to the left.
		 * 
		 */
		oldIndex=columnSlots[column];
		// Compacts the slots; e.g. slots 0,1,2,3 with slot 1 removed become 0,-1,1,2.
		columnSlots[column]=(byte) -1;
		for (i=0;i<columns;i++) {
			if (columnSlots[i]>oldIndex) {
				columnSlots[i]--;
			}
		}
		
		// Select a new cursor
		newCursor=findPrevColumn(cursorColumn);
		if (newCursor==-1) {
			newCursor=findNextColumn(cursorColumn);
		}
		cursorColumn=newCursor;
		
		// Check positioning
		if (cursorColumn==-1 || activeColumns<4) {
			targetScroll=0;
		} else {
			if (activeColumns>=4) {
				if ((activeColumns-1)%2!=0) {
					targetScroll=(short) (0-((columnSlots[cursorColumn]-(activeColumns-1>>1))*columnWidth));
				} else {
					targetScroll=(short) (0-((columnSlots[cursorColumn]-(activeColumns-1>>1))*columnWidth+(columnWidth>>1)));
				}
			}
		}
	}
	
	/*   Determine the next color to pick.
	 * 
	 */
	
	public final void chooseNextColor() {
		int i;
		int skip;
		byte count;
		byte oldColor;

		oldColor=pickColor;
		
		count=0;
		// Counts the used colors and leaves pickColor on the highest one.
		for (i=0;i<6;i++) {
			if (colorUsed[i]==true) {
				count++;
				pickColor=(byte) i;
			}
		}

		// With nothing left, it falls back to color 0 and ends the streak.
		if (count==0) {
			pickColor=0;
			matchCount=0;
			matchTimer=0;
			return;
		}
		// With exactly one color left it stays on that color and does not reload pauseTimer, so
		// update calls this on every tick until there is a choice again.
		if (count>1) {
			pauseTimer=(short) PykeGame.randomRange(3500, 7000);
			// Walks forward cyclically through the colors, counting used ones; e.g. with {0,2,4}
			// used, 5 colors, a start of 4 and skip 2, it visits 0 (skip 1), 1 and 2 (skip 0),
			// giving 2.
			skip=PykeGame.randomRange(1, count);
			for (i=0;skip>0 && i<36;i++) {	/*	Bounded number of steps	*/
				pickColor++;
				pickColor%=colors;
				if (colorUsed[pickColor]==true) {
					skip--;
				}
			}
		}
		// A new color ends the current streak and makes the hint blink for 1200 ms.
		if (pickColor!=oldColor) {
			matchCount=0;
			matchTimer=0;
			hintDelay=1200;
		}
	}
	
	/*   Shift column one cell down (used at cell clear)
	 * 
	 */
	
	public final void shiftColumnDown(byte cellIndex) {
		byte counter;
		byte index;
		
		// counter is the row within the column, so copying stops at row 0; e.g. with 3 rows, index
		// 5 copies 4 into 5 and 3 into 4, then sets 3 to -1.
		counter=(byte) (cellIndex%rows);
		index=cellIndex;
		
		while (counter>0) {
			cells[index]=cells[index-1];
			counter--;
			index--;
		}
		cells[index]=-1;
	}
	
	/*   Keep track of which column we're on
	 * 
	 */
	
	public final byte findPrevColumn(byte column) {
		byte i;
		
		// Scans logical columns, not display slots, and skips hidden ones (-1).
		for (i=(byte) (column-1);i>=0;i--) {
			if (columnSlots[i]!=-1) {
				return i;
			}
		}
		return -1;
	}
	
	public final byte findNextColumn(byte column) {
		byte i;
		
		for (i=(byte) (column+1);i<columns;i++) {
			if (columnSlots[i]!=-1) {
				return i;
			}
		}
		
		return -1;
	}
	
	/*   Check if the hidden columns directly to the right still animate
	 * 
	 */
	
	public final boolean hasPendingColumn(byte column) {
		byte i;
		
		// Walks only the run of hidden columns just to the right and reports one that is still
		// fading (between 0 and 100); draw uses this to hide connectors across a gap that is still
		// closing.
		for (i=(byte) (column+1);i<columns && columnSlots[i]==-1;i++) {
			if (columnAnim[i]>0 && columnAnim[i]<100) {
				return true;
			}
		}
		
		return false;
	}
	
	/*   Check if there are no column available at all
	 * 
	 */
	
	public final boolean isClear() {
		byte i;
		
		for (i=0;i<columns;i++) {
			if (columnSlots[i]>-1) {
				return false;
			}
		}
		
		return true;
	}

	/*   Check if board is in stable mode again
	 * 
	 */
	public final boolean isFinished() {
		byte i;
		
		for (i=0;i<columns;i++) 
		{
			// Stable means every column has a slot and is fully grown.
			if ((columnSlots[i]==-1) || (columnAnim[i]<100)) {
				return false;
			}
		}
		
		return true;
	}
	
	/*   Check if board is active
	 * 
	 */
	
	public final boolean isActive() {
		// Relies on the numeric order of STATE: IN and every later state count as active.
		if (state>=STATE.IN) {
			return true;
		}
		return false;
	}
	
	/*   Update handling
	 * 
	 */
	
	public final void update(int inc) {
		int i;

		// Adjust timers, etc.
		switch (state) {
		case STATE.UNLOADED:
			break;
		case STATE.PENDING:
			// With a pending banner the fade is instant (duration 0); otherwise it waits for
			// screen.focusChanged and an idle banner, then runs a 1000 ms fade.
			if (screen.bannerPending==true) {
				screen.bannerView.animateRadiusTo(screen.game.gameWidth>>1, screen.game.gameHeight>>1, 0, 0);
				screen.focusChanged=false;

				state=STATE.IN;
				screen.bannerPending=false;
			} else {
				// Start the banner fade once the focus has changed
				if (screen.focusChanged==true && !screen.bannerView.isAnimating()) {
					screen.bannerView.animateRadiusTo(screen.game.gameWidth>>1, screen.game.gameHeight>>1, 1000, 0);
					screen.focusChanged=false;

					state=STATE.IN;
				}
			}
			break;
		case STATE.IN:
			// A pending banner in IN skips the rest of the reveal, and all columns jump to full
			// size.
			if (screen.bannerPending==true) {
				screen.bannerPending=false;
				
				screen.bannerView.reset();
				state=STATE.PLAYING;
				
				for (i=0;i<columns;i++) {
					columnSlots[i]=(byte) i;
					columnAnim[i]=(byte) 100;
				}
				activeColumns=columns;
				
				scrollBase=(short) ((screen.game.gameWidth-(cellWidth+columnWidth*(columns-1)))>>1);
			} else {
				// Stays in IN until the banner is idle and every column has a slot at 100.
				if (screen.bannerView.isAnimating()==false && isFinished()==true) {
					state=STATE.PLAYING;
				} else {
					stateTimer+=inc;
					for (i=0;i<columns;i++) {
						if (columnSlots[i]!=-1 && columnAnim[i]<100) {
							// Growth is inc*85/256 per tick; at inc 30 that is 9, so a column
							// fills in about 12 ticks.
							columnAnim[i]+=(inc*85)>>8;
							if (columnAnim[i]>100) {
								columnAnim[i]=100;
							}
						}
					}
					// Move to next column
					if (stateTimer>300 && columns!=activeColumns) {
						stateTimer=0;
						activeColumns++;
						i=(byte) (columns-activeColumns);
						columnSlots[i]=(byte) i;
						
						scrollBase=(short) ((screen.game.gameWidth-(cellWidth+columnWidth*(activeColumns-1)))>>1);
					}
				}
			}
			break;
		case STATE.PLAYING:
			
			// Moves on to COMPLETE once screen.game.animator.hasEvent() reports false after event
			// 45 is loaded.
			screen.game.animator.loadEvent((short)45);
			
			if (screen.game.animator.hasEvent()==false) {
				state=STATE.COMPLETE;
				
				screen.setFrozen(false);
			}
			break;
		case STATE.COMPLETE:
			// Adjust values
			if (blinkTimer>=200) {
				blinkTimer=0;
				if (cooldown==0) {
					cursorVisible=true;
				} else {
					cursorVisible= !cursorVisible;
					if (cursorVisible==true) {
						cooldown--;
					}
				}
				if (hintDelay<=0) {				
					hintVisible=true;
				} else {
					hintVisible= !hintVisible;
				}
			} else {
				blinkTimer+=inc;
				if (hintDelay>0) {
					hintDelay-=inc;
				}
			}
			// At zero or below, chooseNextColor may pick again; it reloads pauseTimer only when
			// more than one color is in use.
			if (pauseTimer<=0) {
				chooseNextColor();
			} else {
				pauseTimer-=inc;
			}
			if (matchTimer>0) {
				matchTimer-=inc;
				if (matchTimer<=0) {
					matchTimer=0;
					matchCount=0;
				}
			}
			// flashTimer equals 500 only on the first tick after selectCell sets it, because the
			// decrement follows in the same tick; it stops at 0 instead of going negative.
			if (flashTimer==500) {
				screen.playSound(10);
			}
			if (flashTimer>0) {
				if (flashTimer<inc) {
					flashTimer=0;
				} else {
					flashTimer-=inc;
				}
			}
			
			// Position column draw
			i=inc*16777;
			if (scrollX<targetScroll) {
				scrollX+=i>>16;
				if (scrollX>targetScroll) {
					scrollX=targetScroll;
				}
			} else if (scrollX>targetScroll) {
				scrollX-=i>>16;
				if (scrollX<targetScroll) {
					scrollX=targetScroll;
				}
			}
			break;
		case STATE.END:
			// END waits out its stateTimer (500 from selectCell), then fades the banner over 1000
			// ms and freezes the screen; OUT calls screen.triggerFinish once that fade ends.
			if (stateTimer<=0) {
				state=STATE.OUT;
				
				screen.bannerView.animateRadiusTo(screen.game.gameWidth>>1, screen.game.gameHeight>>1, 1000, 0);
				screen.setFrozen(true);
			} else {
				stateTimer-=inc;
			}
			
			break;
		case STATE.OUT:
			if (screen.bannerView.isAnimating()==false) {
				state=STATE.UNLOADED;
				screen.triggerFinish();
			}
			break;
		}
		
		// Manage cell animation
		if (state>=STATE.COMPLETE) {
			for (i=0;i<cellCount;i++) {
				if (cells[i]<-1) {
					cells[i]+=(inc*128)>>8;
					if (cells[i]>=-1) {
						cells[i]=-1;
						shiftColumnDown((byte)i);
					}
				}
			}
			
			// Hidden columns shrink at the rate they grew. When one reaches 0 it stops taking
			// space, so activeColumns drops and the grid is recentred, with scrolling reset below
			// 4 columns.
			for (i=0;i<columns;i++) {
				if (columnSlots[i]==-1 && columnAnim[i]>0) {
					columnAnim[i]-=(inc*85)>>8;
					if (columnAnim[i]<=0) {
						activeColumns--;
						if (activeColumns<4) {
							targetScroll=0;
						}
						
						scrollBase=(short) ((screen.game.gameWidth-(cellWidth+columnWidth*(activeColumns-1)))>>1);
					}
				}
			}
		}
	}
	
	/*   Draw one column
	 * 
	 */
	
	public final void drawColumn(Graphics b, byte column, int xOff, int y) {
		byte i;
		int color;
		short width, height;
		TextBuffer buf=screen.game.resourceBuffer;
		
		ballSprite.setAnimation(0);
		
		// Draw the number of this column
		buf.clear();
		buf.appendNumber(column+1);
		width=(short) (ballSprite.getWidth()-textRenderer.measureText(buf));
		textRenderer.drawText(b, buf, xOff+(width>>1), y);
		
		y+=textRenderer.fontMetrics.pageWidth;
		
		// Draw top
		ballSprite.setAnimation(0);
		ballSprite.paint(b, xOff, y);
		y+=ballSprite.getHeight();
		
		ballSprite.setAnimation(1);

		// Draw each row the column
		i=(byte) (column*rows);
		// i walks this column's cells in step with row, starting at column*rows.
		for (byte row=0;row<rows;row++) {
			ballSprite.paint(b, xOff, y);
			
			if (row==cursorRow && column==cursorColumn) {
				if (cursorVisible==true) {
					ballSprite.setAnimation(3);
					ballSprite.paint(b, xOff, y);
					ballSprite.setAnimation(1);
				}
			}
			
			// A color draws its gem and -1 draws nothing.
			if (cells[i]>-1) {
				gemSprite.setAnimation(gemIds[cells[i]]);
				gemSprite.paint(b, xOff, y);
			} else {
				if (cells[i]<-1) {
					// For a shrinking cell, v = -cells[i] falls from 100; the height is v% of the
					// gem and the gray is 255*v/100, so v 50 gives half height and gray 127. Under
					// a visible cursor, red is 106 plus up to 149, reaching 255 at v 100.
					width=(short) -cells[i];
					height=(short) -cells[i];
					height=(short) (((gemSprite.getHeight()<<8)*height/100)>>8);
					width=(short) ((65280*width/100)>>8);
					if (row==cursorRow && column==cursorColumn) {
						if (cursorVisible==true) {
							color=((38144*-cells[i]/100>>8)+106) << 16 | (width)<<8 |(width);
						} else {
							color=width<<16 | width<<8 |width;
						}
					} else {
						color=width<<16 | width<<8 |width;
					}
					b.setColor(color);
					
					b.fillRect(xOff+((ballSprite.getWidth()-gemSprite.getWidth())>>1), y+((ballSprite.getHeight()-height)>>1), gemSprite.getWidth(), height);
				}
			}
			y+=rowSectionHeight;
			i++;
		}
		
		ballSprite.setAnimation(2);
		ballSprite.paint(b, xOff, y);
	}
	
	/*   Draw a column in progress
	 * 
	 */
	
	public final void drawProgressColumn(Graphics b, byte column, int xOff, int y) {
		int color;
		short height;
		
		// Height and gray scale with columnAnim; at 50 with gridHeight 60 the bar is 30 high and
		// gray 127, centred on the grid.
		height=columnAnim[column];
		color=(65280*height/100)>>8;
		height=(short) (((gridHeight<<8)*height/100)>>8);
		color=color<<16 | color<<8 |color;
		
		b.setColor(color);
		b.fillRect(xOff, gridY+((gridHeight-height)>>1), cellWidth, height);
	}
	
	/*   Draw board
	 * 
	 */
	
	public final void draw(Graphics b) {
		int i;
		byte column;
		int xOff;
		int y;
		int marker;
		TextBuffer buf=screen.game.resourceBuffer;

		// Columns are laid out left to right from scrollBase plus shake and scroll, and each one
		// drawn advances xOff by columnWidth.
		xOff=scrollBase+screen.shakeX+scrollX;
		y=screen.hintOverlay.frameY+5+screen.shakeY+offsetY;
		
		// Draw backdrop
		i=0;
		b.setColor(i);
		b.fillRect(0, 0, screen.game.gameWidth, screen.game.gameHeight);

		// Draw top
		i=(49) << 16 | (49)<<8 |(57);
		b.setColor(i);
		b.fillRect(0, 0, screen.game.gameWidth, topY);

		// Draw bottom
		b.fillRect(0, gridY+gridHeight+(ballSprite.getHeight()>>1), screen.game.gameWidth, screen.game.gameHeight-(gridY+gridHeight+(ballSprite.getHeight()>>1)));
		
		// Draw color grid
		if (xOff>0) {
			// Fills a red margin left of the first column, or the full width once no columns
			// remain.
			i=(144) << 16 | (0)<<8 |(0);
			b.setColor(i);
			if (activeColumns>0) {
				b.fillRect(0, gridY, xOff, gridHeight);
			} else {
				b.fillRect(0, gridY, screen.game.gameWidth, gridHeight);
			}
		}
		
		// marker ends at the cursor column's x, where the streak label goes.
		marker=xOff;
		
		// Draw board
		if (state==STATE.IN) {
			for (column=0;column<columns;column++) {
				if (columnSlots[column]!=-1) {
					if (columnAnim[column]<100) {
						drawProgressColumn(b, column, xOff, y);
					} else {
						drawColumn(b, column, xOff, y);
						if (column==cursorColumn) {
							marker=xOff;
						}
					}
					xOff+=columnWidth;
				}
			}
		} else {
			for (column=0;column<columns;column++) {
				if (columnSlots[column]==-1) {
					if (columnAnim[column]>0) {
						drawProgressColumn(b, column, xOff, y);
						xOff+=columnWidth;
					}
				} else {
					drawColumn(b, column, xOff, y);
					if (column==cursorColumn) {
						marker=xOff;
					}
					xOff+=columnWidth;
				}
			}
		}
		
		// Draw number of cleared cells in a row
		if (matchCount>=3) {
			buf.clear();
			buf.appendChar('+');
			buf.appendNumber(matchCount);
			textRenderer.drawText(b, buf, marker + cellWidth, gridY + (cursorRow * rowSectionHeight));
		}
		
		// Draw pane, and cell count
		if (isClear()==false && state>STATE.IN) {
			ballSprite.setAnimation(4);
			
			// Starts at the right edge of the first column minus one connector width.
			xOff=scrollBase+(cellWidth-ballSprite.getWidth());
			xOff+=screen.shakeX+scrollX;
			
			column=0;
			for (byte board=0;board<columns-1;board++) {
				// A gap's connectors show only when its left column has a slot, a later column has
				// one too, and no column in between is still fading.
				if (columnSlots[board]!=-1 && findNextColumn(board)!=-1) {
					if (!hasPendingColumn(board)) {
						y=gridY+(rowSectionHeight>>1)+screen.shakeY+offsetY;
						for (byte row=0;row<rows;row++) {
							if (filled[column]==true) {
								for (byte passes=0;passes<4;passes++) {
									ballSprite.paint(b, xOff+passes*ballSprite.getWidth(), y);
								}
							}
							y+=rowSectionHeight;
							column++;
						}
					} else {
						column+=rows;
					}
				} else {
					column+=rows;
				}
				// xOff advances only for columns whose animation is above 0.
				if (columnAnim[board]>0) {
					xOff+=columnWidth;
				}
			}
			
			// Draws the gem of the color to pick below the grid.
			if (hintVisible) {
				gemSprite.setAnimation(gemIds[pickColor]);
				gemSprite.paint(b, (screen.game.gameWidth>>1)-gemSprite.getWidth(), (screen.game.gameHeight+(gridY+gridHeight+ballSprite.getHeight())-rowSectionHeight)>>1);
			}
		}
		
		// Draw the end message
		if (state>=STATE.END) {
			buf.clear();
			buf.renderString(27);
			xOff = (screen.game.gameWidth-textRenderer.measureText(buf))>>1;
			y = (screen.game.gameHeight-textRenderer.fontMetrics.pageWidth)>>1;
			textRenderer.drawText(b, buf, xOff, y);
		}
	}
	
	/*   Handle cursor input
	 * 
	 */
	
	public final void moveCursor(int dir) {
		byte column;
		
		// dir 0 selects, 1 and 2 move up and down within the rows, and 3 and 4 move left and
		// right.
		switch (dir) {
		case 0:
			selectCell(cursorColumn, cursorRow);
			break;
		case 1:
		    cursorRow--;
			if (cursorRow<0) {
				cursorRow=0;
			}
			// Any vertical move stops the cursor blink left by a finished board.
			cooldown=0;
			break;
		case 2:
		    cursorRow++;
			if (cursorRow>(rows-1)) {
				cursorRow=(byte) (rows-1);
			}
			cooldown=0;
			break;
		case 3:
			// Moving left needs a connector at the cursor row in the gap owned by the target
			// column, while moving right needs one in the current column's gap. Scrolling follows
			// the cursor once 4 or more columns are active.
			column=findPrevColumn(cursorColumn);
			if (column!=-1) {
				if (filled[cellIndex(column, cursorRow)]==true) {
					cursorColumn=column;
					if (activeColumns>=4) {
						targetScroll+=columnWidth;
					}
				}
				cooldown=0;
			}
			break;
		case 4:
			column=findNextColumn(cursorColumn);
			if (column!=-1) {
				if (filled[cellIndex(cursorColumn, cursorRow)]==true) {
					cursorColumn=column;
					if (activeColumns>=4) {
						targetScroll-=columnWidth;
					}
				}
				cooldown=0;
			}
			break;
		}
	}

	/*   Select cell with cursor
	 * 
	 */
	
	public final void selectCell(byte column, byte row) {
		// Only the current color can be cleared; empty (-1) and shrinking cells never equal
		// pickColor, which stays in 0..5.
		if (remaining>0) {	/*	if this is 0, no cells are left	*/
			if (pickColor==cells[cellIndex(column, row)]) {
				// A running flash is not restarted, so sound 10 cannot repeat within 500 ms.
				if (flashTimer==0) {
					flashTimer=500;
				}
				clearCell(column, row);
				
				screen.addShake(500);
				
				matchCount++;
				// Each hit keeps the streak alive for another 2 s; update ends it when matchTimer
				// runs out.
				matchTimer=2000;
				
				// Runs after clearCell, so the cleared cell already counts as empty.
				onColumnCleared(column);
				
				// Switches color only once the last cell of it is gone.
				if (colorUsed[pickColor]==false) {
					chooseNextColor();
				}
				
				// Once the last column is gone the board enters END, with 500 ms before the banner
				// fade.
				if (isClear()==true) {	/*	All column cleared	*/
					screen.addShake(-3000);
					state=STATE.END;
					stateTimer=500;
				}
			} else {
				screen.playSound(9);
			}
		} else {
			// Picking with nothing left makes the cursor blink for 4 cycles instead.
			matchCount=0;
			cooldown=4;
		}
	}
	
	/**
	 * The values are ordered; isActive, update and draw compare them with >= and >.
	 */
	public static class STATE {
		public static final byte UNLOADED							=   0;
		public static final byte PENDING							=   1;
		public static final byte IN									=   2;
		public static final byte PLAYING							=   3;
		public static final byte COMPLETE							=   4;
		public static final byte END								=   5;
		public static final byte OUT								=   6;
	}

}
