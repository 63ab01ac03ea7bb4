/*
 * Plays an intro. A background is tiled into an off-screen snapshot, the logo then appears in
 * 8x8-pixel cells in shuffled order and in growing batches, it holds for 1.5 seconds, and after
 * that handleEvent returns false. The init event (4) must come first because it sets the game
 * reference that paint and tick rely on. Tick events (3) drive a phase counter from 0 to 3. Paint
 * events (1) draw the snapshot and the revealed cells. setup builds the shuffled order and the
 * layout, which renderSnapshot and painting both read.
 */
package com.ralvidor.graphics;

import java.util.Random;

import com.ralvidor.engine.BaseGameMidlet;

public final class IntroScreen implements EventHandler{
	
	private int logoWidth;
	private int logoHeight;
	
	private int screenWidth;
	private int screenHeight;
	
	/**
	 * These margins centre the largest multiple-of-32 area on screen. setup recomputes them, and
	 * renderSnapshot uses them as the destination origin of the background pieces.
	 */
	private int offsetX = 8;
	private int offsetY = 8;
	
	private SpriteImage logo;
	private SpriteImage background;
	
    /**
     * tileOrder is a shuffled permutation of cell indices, and tileRevealed holds one flag per
     * cell; tick sets the flags and paint reads them.
     */
    private int[] tileOrder;
    private boolean[] tileRevealed;
	
	private long lastTime;
	
	/**
	 * Milliseconds gathered since the phase logic last used them.
	 */
	private int frameDelta = 0;
	
	private BaseGameMidlet game;
	
	/**
	 * Phase 0 runs setup, phase 1 reveals cells, phase 2 holds while counting phaseElapsed, and
	 * phase 3 makes handleEvent return false.
	 */
	private int phase;
	private int phaseElapsed;
	
    private SpriteImage	snapshot = null;
    
    private int rows;
	private int cols;
	/**
	 * nextTile indexes tileOrder for the next reveal. batchSize is the number of cells shown per
	 * 50 ms step; it starts at 1 and grows by one each step.
	 */
	private int nextTile;
	private int batchSize;

	
	public IntroScreen(){
		new Object();
	}

	public boolean handleEvent(int event, Object eventData) {
    	
    	switch(event){
        case 1: { // paint
        	Surface surface = (Surface)eventData;
        	// Drawing happens only when handleResize returns false for this surface.
        	if(!BaseGameMidlet.getInstance().handleResize(surface)) {
				// A change in view height means the screen changed, so layout and snapshot are
				// rebuilt.
				if ((game.getPainter() != null &&
						screenHeight != BaseGameMidlet.getInstance().getViewHeight())) {
					setup();
					renderSnapshot(new SpriteImage(screenWidth, screenHeight));
				}

				// The whole display is cleared to black first, then the clip is narrowed to the
				// intro area.
				surface.setColor(0);
				surface.setClip(0,0, BaseGameMidlet.getInstance().getWidth(), BaseGameMidlet.getInstance().getHeight());
				surface.fillRect(0,0, BaseGameMidlet.getInstance().getWidth(), BaseGameMidlet.getInstance().getHeight());

				surface.setClip(0, 0, screenWidth, screenHeight);

				if (snapshot != null) {
					snapshot.drawImage2(surface, 0, 0);

					if (!BaseGameMidlet.flag131) {
						// draw the logo cells revealed so far, 8x8 pixels each
						for (int i = 0; i < tileRevealed.length; ++i) {
							if (tileRevealed[i]) {
								int ti = tileOrder[i];
								// Turns a cell index into a pixel offset in the logo: with cols =
								// 10, index 23 gives tx = 3*8 = 24 and ty = 2*8 = 16.
								int tx = (ti % cols) << 3;
								int ty = (ti / cols) << 3;

								// Source and destination use the same offset, so each cell lands
								// where it sits in the centred logo.
								logo.drawRegion2(surface,
										((screenWidth - logoWidth) >> 1) + tx,
										((screenHeight - logoHeight) >> 1) + ty,
										8, 8, tx, ty);
							}
						}
					}
				}
			}
    	} break;

        case 3: { // tick
            long time = System.currentTimeMillis();

            // Only forward time is counted, so a clock that jumps backwards adds nothing.
            if (time > lastTime) {
                frameDelta += (time - lastTime);
            }

            lastTime = time;

            switch (phase) {
	        case 0:
	            setup();
	            // Phase 0 runs once and builds the snapshot at full game size; frameDelta is reset
	            // so the reveal does not start with the setup time already counted.
	            renderSnapshot(new SpriteImage(game.getWidth(), game.getHeight()));
	            frameDelta = 0;
	            nextTile = 0;
	            phase++;
	            break;
	        case 1:
	        	try {
	        		// reveal a growing batch of cells every 50 ms
	        		while (frameDelta > 50) {
	        			frameDelta -= 50;
	        			for (int i = 0; i < batchSize; ++i) {
	        				// Once every cell is out, the phase switches to the hold. break leaves
	        				// only the for loop, so the while loop keeps draining frameDelta and
	        				// growing batchSize.
	        				if (nextTile >= tileOrder.length) {
	        					phase = 2;
	        					phaseElapsed = 0;
	        					break;
	        				}

	        				int ti = tileOrder[nextTile++];
	        				tileRevealed[ti] = true;
	        			}

	        			// Each step reveals one more cell than the last: 48 cells take ten steps
	        			// (1+2+...+10 = 55 ≥ 48), about 500 ms.
	        			++batchSize;
	        		}
	        	} catch(java.lang.Exception e){}
	            break;

	        case 2:
	            phaseElapsed += frameDelta;
	            frameDelta = 0;
	            // The finished logo stays up until more than 1500 ms have gone by.
	            if (phaseElapsed > 1500) {
	                phase++;
	            }
	            break;
            } 
            
            game.requestRedraw();
            
        } break;

        case 4: // init
			game = BaseGameMidlet.getInstance();
		
            // Ticks every 50 ms, the same length as one reveal step.
            game.setTickInterval(50);
            phase = 0;
            
            game.requestRedraw();
        	lastTime = System.currentTimeMillis();
        	break;
        	
        case 6: // shown again
			// Resetting lastTime keeps the hidden period from being counted as elapsed time.
			lastTime = System.currentTimeMillis();
			break;
			
        case 5:
        case 8: 
        case 9:
        	break;
        	
        case 7: // shutdown
            // Ticks stop and the images are released before false is returned.
            game.setTickInterval(0);

            snapshot = null;
            logo = null;
            background = null;
            System.gc();
            
            try {
                Thread.sleep(50);
            } catch (java.lang.Exception ex) { }

            return false;

        default:
            return true;
        }

        // Once phase 3 is reached, handled events return false; event 7 and unknown events return
        // directly above.
        if (phase == 3) {
            return false;
        }
        
	    return true;
	}

	/**
	 * Loads both images and derives the layout and the shuffled order. Any failure, for example a
	 * missing logo leaving logo null, is swallowed, and the fields after the failing step keep
	 * their old values.
	 */
	private void setup() {
		try {
			logo = SpriteImage.load("/lib-intro_ralvidor_logo.png");
			background = SpriteImage.load("/lib-intro_bg.png");

			if (game.getPainter() != null) {
				screenWidth = game.getPainter().getClipWidth();
				screenHeight =  game.getPainter().getClipHeight();
			} else {
				screenWidth = game.getWidth();
				screenHeight = game.getHeight();
			}

			// The view size is the value that stays in effect for layout.
			screenWidth = BaseGameMidlet.getInstance().getViewWidth();
			screenHeight = BaseGameMidlet.getInstance().getViewHeight();

			logoWidth = logo.getWidth();
			logoHeight = logo.getHeight();

			// Partial cells are dropped: a logo 100 pixels wide gives 12 columns, and its last 4
			// pixels are never revealed.
			rows = logoHeight / 8;
			cols = logoWidth / 8;

			tileOrder = new int[rows * cols];

			for (int i = 0; i < tileOrder.length; ++i) {
				tileOrder[i] = i;
			}

			tileRevealed = new boolean[rows * cols];

			for (int i = 0; i < tileRevealed.length; ++i) {
				tileRevealed[i] = false;
			}

			// shuffle the reveal order, two passes
			Random random = new Random();
			for (int i = 0; i < 2; ++i) {
				for (int j = 0; j < tileOrder.length; ++j) {

					// Swaps position j with a random position in j..length-1. The mask clears the
					// sign bit so the modulo is never negative.
					int z = j + (random.nextInt() & 0x7fffffff) % (tileOrder.length - j);

					int tmp = tileOrder[z];
					tileOrder[z] = tileOrder[j];
					tileOrder[j] = tmp;
				}
			}

			// Takes the largest multiple of 32 that fits: a width of 240 gives 224, so offsetX =
			// 8.
			int viewWidth = (screenWidth / 32) << 5;
			int viewHeight = (screenHeight / 32) << 5;

			offsetX = (screenWidth - viewWidth) / 2;
			offsetY = (screenHeight - viewHeight) / 2;

			batchSize = 1;
		} catch (Exception e) { }
	}

	/**
	 * Keeps the given image as the snapshot and paints it: a black fill, then 32x32 background
	 * pieces over the screen, plus the whole logo when flag131 is set.
	 */
	private void renderSnapshot(SpriteImage snapshot) {
	       this.snapshot = snapshot;

	       Surface g = snapshot.getSurface();

	       g.setColor(0);
	       // The first fill covers the whole image and the second the screen area.
	       g.fillRect(0, 0, snapshot.getWidth(), snapshot.getHeight());
	       
	       g.setColor(0);
	       g.fillRect(0, 0, screenWidth, screenHeight);
	       
	       int cols = screenWidth / 32;
	       int rows = screenHeight / 32;

	       // These locals shadow the fields and give the source origin in the background image;
	       // the fields give the destination origin.
	       int offsetX = 0;
	       int offsetY = 0;
	       
	       if (background != null) {			
	           // tile the background with 32x32 pieces: first, middle or last piece per row and column
	           for (int y = 0; y < rows; ++y) {
	               for (int x = 0; x < cols; ++x) {
	                   // With offsetX = 8, column x lands at 8 + 32x.
	                   int px = this.offsetX + (x << 5);
	                   int py = this.offsetY + (y << 5);
	                   // The last row or column is tested first, so a single row or column uses
	                   // the piece at 64. Offsets up to 64 plus 32 pixels need a background at
	                   // least 96 pixels on each side.
	                   int sy = offsetY + ((y == rows - 1) ? 64 : ((y == 0) ? 0 : 32));
	                   int sx = offsetX + ((x == cols - 1) ? 64 : ((x == 0) ? 0 : 32));
	                  
	                   // With flag131 set, the middle piece is used everywhere.
	                   if (BaseGameMidlet.flag131) {
	                       sy = sx = offsetX + 32;
	                   }

		                background.drawRegion2(g,
		                		px, py, 32, 32, sx, sy);
	               }
	           }
	       }

	       
	       // With flag131 set, the whole logo is baked into the snapshot, which is why paint skips
	       // the cell-by-cell reveal in that case.
	       if (BaseGameMidlet.flag131 && logo != null) {
	           int logoX = (screenWidth >> 1) - (logo.getWidth() >> 1);
	           int logoY = (screenHeight >> 1) - (logo.getHeight() >> 1);
	           // The clip is saved and restored so later drawing on this surface keeps its earlier
	           // clip.
	           int clipX = g.graphics.getClipX();
	           int clipY = g.graphics.getClipY();
	           int clipWidth = g.graphics.getClipWidth();
	           int clipHeight = g.graphics.getClipHeight();
	           g.setClip(logoX, logoY, logo.getWidth(), logo.getHeight());
	           logo.drawImage2(g, logoX, logoY);
	           g.setClip(clipX, clipY, clipWidth, clipHeight);
	       }
	   }
	}
