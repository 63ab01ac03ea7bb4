/*
 * Runs a timed screen built from frames of sprite animation 39: between one and six columns, each
 * holding a vertical position in legY that the player raises or lowers and then commits. A commit
 * counts as a step when legY plus legReach falls inside a window around restBottom; a miss resets
 * the count to zero. readLayout must run before start, because start uses restTop, swingRange and
 * swingStart. Each frame the owner calls update with the elapsed time, render and onInput; render
 * writes anchorX, which update reads on the next frame. Positions are fixed point with 8 fraction
 * bits, and the pullPos/pullTarget slide also blocks input while it moves.
 */
package com.ralvidor.pykegame;

public final class Spider
{
	public SpiderSpec spec;
	public Level level;
	private com.ralvidor.slic.Sprite reader;
	private short keyLegRaise;  
	private short keyLegLower;
	private short keyBodyTop;
	private short keyLegFoldHi;
	private short keyFootLow;  
	private short keyShadow;
	private short keyBodyBack;
	private short keyHipLow;
	private short keyTorso;
	private short keyHeadBack;
	private short keyPelvis;
	private short keyLowerLeg;
	private short keyThigh;
	private short keyKnee;
	private short keyFoot;
	private short keyHeadFront;
	private short keyHeadCap;
	private short keyEye;
	private short keyEyeFlash;
	private boolean blinkOn;
	private int blinkTimer;
	private int hurryTimer;
	public int timer;
	private int bodyWidth;
	private int bodyHeight;
	private int spreadWidth;
	private short headSize;
	private short legStep;
	private short legLength;
	public boolean hitFlag;
	public boolean missFlag;
	private int anchorX;
	private int anchorY;
	private int lastX;
	private int lastY;
	private int minY;
	private int maxY;
	private int restTop;
	private int restBottom;
	private int swingRange;
	private int swingStart;
	private int[] legY;
	private int[] legReach;
	private byte legCount;
	private byte stepCount;
	private byte activeLeg;
	private byte steppingLeg;
	private int stepSize;
	private int pullPos;
	private int pullSpeed;
	private int pullTarget;
	private int pullOrigin;
	private boolean stepping;
	private int reachWidth;
	
	//local state:
	//0: inactive
	//1: waiting to show the hint
	//2: waiting for the hint to finish
	//3: waiting for the start sequence to end
	//4: playing
	//5: pulling to the final position
	//6: waiting for the hint, then leaving
	private byte state;
	
	/**
	 * legY and legReach have six slots, matching the cap that start puts on legCount.
	 */
	public Spider(Level level)
	{
		legY = new int[6];
		legReach = new int[6];
		
		this.level = level;
		reader = new com.ralvidor.slic.Sprite(level.game.resources, 0);
		
		// These are frame numbers within the animation that readLayout selects; stop switches to
		// animation 0, and start does not reselect 39.
		keyBodyTop = 1;
		keyLowerLeg = 13;
		keyThigh = 11;
		keyKnee = 12;
		keyFoot = 23;
		keyPelvis = 10;
		keyHeadFront = 14;
		keyHeadCap = 16;
		keyHeadBack = 22;
		keyEye = 15;
		keyEyeFlash = 24;
		keyFootLow = 3;
		keyShadow = 2;
		keyTorso = 9;
		keyBodyBack = 8;
		keyLegFoldHi = 19;
		keyLegLower = 21;
		keyLegRaise = 20;
		keyHipLow = 7;
		
		state = 0;
	}
	
	/**
	 * Example: with legLength 10 and headSize 16, restTop = 30<<8 = 7680, swingRange = 10<<7 =
	 * 1280 (5.0), swingStart = 12<<8 = 3072 and restBottom = 8960.
	 */
	public final void readLayout()
	{
		reader.setAnimation(39);
		reader.setFrame(keyPelvis);                   
		
		legStep = reader.getWidth();            
		legLength = reader.getHeight();          
		
		reader.setFrame(keyBodyTop);                  
		reader.getWidth();                      
		headSize = reader.getHeight();           

		//positions are fixed point with 8 fraction bits:
		reader.setFrame(keyLegRaise);                 
	    spreadWidth = reader.getHeight() << 8;   

	    // Three times legLength, computed as a doubling plus one more.
	    int legTot = (legLength << 1) + legLength;
	    restTop = legTot << 8;
	    
	    swingRange = legLength << 7;
	    swingStart = headSize - (headSize >> 2);
	    swingStart <<= 8;

	    minY = 0;
	    maxY = restTop;
	    restBottom = restTop + swingRange;
	}
	
	public final void stop()
	{
		reader.setAnimation(0);
	}
	
	public final void start(SpiderSpec spec)
	{
		timer = 0;
		hitFlag = missFlag = false;
		this.spec = spec;
		
		// A spec value of zero or below gives a random count from randomRange(1, 6); values above
		// 6 are capped at 6 to fit the arrays.
		legCount = (byte)spec.spiderLegs;
		if(legCount <= 0)
			legCount = (byte)PykeGame.randomRange(1, 6);
		else if(legCount > 6)
			legCount = 6;

		if(spec.spiderSpeed > 0)
			stepSize = spec.spiderSpeed << 2;
		else
			stepSize = 0;

		activeLeg = stepCount = 0;
		
		for(int i = 0; i < legCount; i++)
		{
			legY[i] = restTop;
			legReach[i] = PykeGame.randomRange(swingRange, swingStart);
		}

		// bodyHeight and bodyWidth sum the same frames that render draws for the body, so changing
		// what render draws needs a matching change here.
		reader.setFrame(keyBodyBack);
		bodyHeight = reader.getHeight();
		reader.setFrame(keyTorso);
		bodyHeight += reader.getHeight() * 4;
		reader.setFrame(keyHipLow);
		bodyHeight += reader.getHeight();

		bodyWidth = reader.getWidth();          
		bodyWidth += legStep * legCount;
		reader.setFrame(keyHeadFront);
		bodyWidth += reader.getWidth();        
		
		// Half of (screenWidth - bodyWidth + 2*legStep) in fixed point; because pullPos starts at
		// its negative, the slide's x (pullOrigin + pullPos) starts at 0. Example: 240 - 200 + 20
		// = 60, <<7 = 7680.
		pullOrigin = (level.game.screenWidth - bodyWidth + (legStep << 1)) << 7;
		pullPos = -pullOrigin;
		// One screen width per 2000 time units; a 240-pixel screen gives 61440 / 2000 = 30 per
		// unit after integer division.
		pullSpeed = (level.game.screenWidth << 8) / 2000;
		pullTarget = 0;
		stepping = false;
		steppingLeg = -1;
		hurryTimer = 0;
		blinkOn = true;
		blinkTimer = 0;
		anchorX = level.game.screenWidth >> 1;
		anchorY = ((level.game.screenHeight - bodyHeight) >> 1) + (restBottom >> 8);
		lastX = anchorX;
		lastY = anchorY;
		reachWidth = (headSize >> 1) + (headSize >> 2);
		
		// A queued restart skips states 1 and 2: the hint shows with no delay and play waits only
		// for the start sequence.
		if(level.restartQueued)
		{
			state = 3;
			level.restartQueued = false;
			level.hintSystem.show(level.game.screenWidth >> 1, level.game.screenHeight >> 1,
				reachWidth, 0, 0);
		}
		else
			state = 1;
	}
	
	public final void reset()
	{
		if(state != 0)
			state = 0;
	}
	
	/**
	 * Moves the active column by a random 512 to 2048 (2 to 8 pixels) plus stepSize; up lowers
	 * legY. The result is clamped to [minY, maxY], which is [0, restTop].
	 */
	private void moveLeg(boolean up)
	{
		if(up)
		{
			legY[activeLeg] -= PykeGame.randomRange(512,
				2048) + stepSize;
			if(legY[activeLeg] < minY)
				legY[activeLeg] = minY;
		}
		else
		{
			legY[activeLeg] += PykeGame.randomRange(512,
				2048) + stepSize;
			if(legY[activeLeg] > maxY)
				legY[activeLeg] = maxY;
		} 
	}
	
	/**
	 * Both bounds are strict. Example: with restBottom 8960 and spreadWidth 2048, legY plus
	 * legReach must lie strictly between 7936 and 9984.
	 */
	private boolean isLegInReach()
	{
		return 
			((legY[activeLeg] + legReach[activeLeg] >
				restBottom - (spreadWidth >> 1)) &&
			(legY[activeLeg] + legReach[activeLeg] < 
				restBottom + (spreadWidth >> 1)));
	}
	
	private void onLegLanded()
	{
		if(isLegInReach())
		{
			// A running timer blocks new feedback flags, so update vibrates at most once for each
			// 1500-unit window.
			if(timer == 0)
			{
				timer = 1500;
				hitFlag = true;
			}
			
			//snap to bottom:
			legY[activeLeg] = restBottom - legReach[activeLeg];
			
			//moved one step closer to goal:
			stepCount++;
			if(allStepsDone())
			{
				// The last step hides the hint, pauses the level and sets pullTarget to the final
				// slide offset; state 6 then waits for the hide animation.
				state = 5;
				level.hintSystem.hideAt(anchorX, anchorY, 1000,
					1000);
				level.setPaused(true);
				reader.setFrame(keyEye);            
				pullTarget = ((bodyWidth - reader.getWidth() -
					legStep) << 8);
				blinkOn = true;
			}
			else
				pullTarget += (legStep << 8);
		}
		else //missed:
		{
			// A miss starts 1000 units of blinking on this column, resets progress and nudges the
			// slide by half of (legStep - frame width); update then slides back to 0.
			stepping = true;
			steppingLeg = activeLeg;
			hurryTimer = 1000;
			stepCount = 0;
			
			if(timer == 0)
			{
				timer = 1500;
				missFlag = true;
			}
			
			reader.setFrame(keyBodyTop);
			pullTarget += ((legStep - reader.getWidth()) << 7);
		}
	}
	
	private boolean allStepsDone()
	{
		return (stepCount >= legCount);
	}
	
	/**
	 * Also true in the final states 5 and 6.
	 */
	public final boolean isReady()
	{
		return (state >= 2);
	}

	public final void update(int tLastFrame)
	{
		switch(state)
		{
		case 0:
			return;
			
		case 1:
			if(level.restartQueued)
			{
				level.hintSystem.show(level.game.screenWidth >> 1,
					level.game.screenHeight >> 1, reachWidth, 0, 0);
				level.cursorShown = false;
				state = 2;
				level.restartQueued = false;
				return;
			}
			
			// Waits until the level shows its cursor and no hint animation is running, then shows
			// the hint with 1000 as its fourth argument.
			if(level.cursorShown && !level.hintSystem.isAnimating())
			{
				level.hintSystem.show(level.game.screenWidth >> 1,
					level.game.screenHeight >> 1, reachWidth,
					1000, 0);
				level.cursorShown = false;
				state = 2;
				return;
			}
			break;

		case 2:
			if(level.restartQueued)
			{
				level.hintSystem.hide();
				level.restartQueued = false;
				state = 3;
				return;
			}
			
			if(!level.hintSystem.isAnimating())
			{
				state = 3;
				return;
			}
			break;
			
		case 3:
			// The request is repeated every frame until the sequencer stops running; only then is
			// the level unpaused.
			level.game.sequencer.request((short)46);
			if(!level.game.sequencer.isRunning())
			{
				state = 4;
				level.setPaused(false);
				return;
			}
			break;
			
		case 4:
			// anchorX is written by render, so the hint follows the slide one frame later.
			if(anchorX != lastX || anchorY != lastY)
			{
				level.hintSystem.moveTo(anchorX, anchorY, 200);
				lastX = anchorX;
				lastY = anchorY;
			}
			
			for(byte i = 0; i < legCount; i++)
			{
				// Because << binds more loosely than +, the whole sum is shifted into fixed point.
				// Columns whose threshold lies beyond the slide's current x sink by stepSize every
				// frame, a fixed amount not scaled by time, clamped at maxY.
				if(pullOrigin + pullPos <
					((level.game.screenWidth - bodyWidth) >> 1) + ((i + 2) * legStep) << 8)
				{
					legY[i] += stepSize;
					if(legY[i] > maxY)
						legY[i] = maxY;
				}
			}
			
			// The timer equals 1500 only on the first update after onLegLanded sets it, because it
			// is decremented right after this check.
			if(timer == 1500)
			{
				if(hitFlag)
					level.vibrate(12);
				else if(missFlag)
					level.vibrate(11);
				missFlag = hitFlag = false;
			}
			
			// The timer is clamped at 0 instead of going negative, so the timer == 0 tests in
			// onLegLanded keep working.
			if(timer > 0)
			{
				if(timer < tLastFrame)
					timer = 0;
				else
					timer -= tLastFrame;
			}
	
			// An overshoot is clamped to the target, and only on arrival does activeLeg advance to
			// stepCount; onInput stays blocked until then.
			if(pullPos < pullTarget)
			{
				pullPos += pullSpeed * tLastFrame;
				if(pullPos >= pullTarget)
				{
					pullPos = pullTarget;
					activeLeg = stepCount;
				}
			}
			else if(pullPos > pullTarget)
			{
				pullPos -= pullSpeed * tLastFrame;
				if(pullPos <= pullTarget)
				{
					pullPos = pullTarget;
					activeLeg = stepCount;
				}
			}
			
			// After a miss, reaching the nudge target sends the slide back to 0.
			if(stepping && pullPos == pullTarget)
			{
				stepping = false;
				pullTarget = 0;
			}
	
			// blinkTimer is not reset on a miss, so the first toggle may happen at once;
			// afterwards blinkOn flips every 200 units until hurryTimer runs out.
			if(hurryTimer > 0)
			{
				hurryTimer -= tLastFrame;
				blinkTimer -= tLastFrame;
				if(hurryTimer <= 0)
				{
					blinkOn = true;
					steppingLeg = -1;
				}
				else
				{
					if(blinkTimer <= 0)
					{
						blinkOn = !blinkOn;
						blinkTimer = 200;
					}
				}
			}
			break;
	
		case 5:
			// This state only moves forward. It ends when the target is reached or overshot and clamped.
			if(pullPos < pullTarget)
				pullPos += pullSpeed * tLastFrame;
			
			if(pullPos >= pullTarget)
			{
				pullPos = pullTarget;
				state = 6;
				return;
			}
			break;

		// Leaves only after the hint's hide animation, started by hideAt in onLegLanded, has
		// finished.
		case 6:
			if(!level.hintSystem.isAnimating())
			{
				state = 0;
				level.dismissMenu();
			}
			break;
		}
	}
	
	public final void render(com.ralvidor.ui.Graphics gc)
	{
		short py = (short)((level.game.screenHeight - bodyHeight) >> 1);
		short px = (short)((level.game.screenWidth - bodyWidth) >> 1);
		short y, x;
		byte i;
		
		gc.setColor(4144959);
		gc.fillRect(0, 0, level.game.screenWidth, level.game.screenHeight);
		
		//draw body top:
		y = py;
		x = px;
		
		reader.setFrame(keyBodyBack);
		reader.draw(gc, x, y);
		y += reader.getHeight();
		
		reader.setFrame(keyTorso);
		for(i = 0; i < 4; i++)
		{
			// Row 1 draws keyHeadBack, but the step after it uses the keyTorso height, matching
			// the four torso heights that start adds up.
			if(i == 1)
			{
				reader.setFrame(keyHeadBack);
				reader.draw(gc, x, y);
				reader.setFrame(keyTorso);
			}
			else
				reader.draw(gc, x, y);
				
			y += reader.getHeight();
		}
		
		reader.setFrame(keyHipLow);
		reader.draw(gc, x, y);
		x += reader.getWidth();
		
		for(i = 0; i < legCount; i++)
		{
			y = py;
			
			reader.setFrame(keyPelvis);
			reader.draw(gc, x, y);
			y += reader.getHeight();
			
			reader.setFrame(keyThigh);
			reader.draw(gc, x, y);
			y += reader.getHeight();
			reader.draw(gc, x, y);
			y += reader.getHeight();

			reader.setFrame(keyFoot);
			reader.draw(gc, x, y);
			y += reader.getHeight();
			
			reader.setFrame(keyKnee);
			for(byte j = 0; j < 2; j++)
			{
				reader.draw(gc, x, y);
				y += reader.getHeight();
			}
			
			reader.setFrame(keyLowerLeg);
			reader.draw(gc, x, y);
			x += legStep;
		}
		
		y = py;
		reader.setFrame(keyHeadFront);
		reader.draw(gc, x, y);
		y += reader.getHeight();
		
		reader.setFrame(keyEye);
		for(i = 0; i < 4; i++)
		{
			if(i == 1)
			{
				reader.setFrame(keyEyeFlash);
				reader.draw(gc, x, y);
				reader.setFrame(keyEye);
			}
			else
				reader.draw(gc, x, y);
			y += reader.getHeight();
		}
		
		reader.setFrame(keyHeadCap);
		reader.draw(gc, x, y);
		
		// Column markers start 1.5 legStep to the right of the centred body. Each marker is drawn
		// at legY below py, and its second part is drawn legReach further down.
		x = (short)(((level.game.screenWidth - bodyWidth) >> 1) + legStep + (legStep >> 1));
		for(i = 0; i < legCount; i++)
		{
			y = (short)(py + (legY[i] >> 8));
			
			// The blinking missed column is highlighted while blinkOn is set; when no miss is
			// blinking, the active column is highlighted instead.
			if((i == steppingLeg && blinkOn) || (i == activeLeg && steppingLeg == -1))
				reader.setFrame(keyLegFoldHi);
			else
				reader.setFrame(keyBodyTop);
	
			reader.draw(gc, x, y + (headSize >> 1));
			
			if((i == steppingLeg && blinkOn) || (i == activeLeg && steppingLeg == -1))
				reader.setFrame(keyLegLower);
			else
				reader.setFrame(keyLegRaise);
			reader.draw(gc, x, (short)(y + (legReach[i] >> 8)));
	
			x += legStep;
		}
		
		// The shadow ends at the slide's current x, and keyFootLow tiles then repeat leftward past
		// the screen edge; a width of at least 1 ensures the loop ends.
		int ax = (pullOrigin + pullPos) >> 8;
		int ay = py + (restBottom >> 8);
		
		reader.setFrame(keyShadow);
		ax -= reader.getWidth();
		reader.draw(gc, ax, ay);
		
		reader.setFrame(keyFootLow);
		short tileWidth = reader.getWidth();
		if(tileWidth < 1)
			tileWidth = 1;

		while(ax > 0)
		{
			ax -= tileWidth;
			reader.draw(gc, ax, ay);
		}
		
		// Feeds the slide position to update through anchorX.
		ax = (pullOrigin + pullPos) >> 8;
		if(ax != anchorX)
			anchorX = (pullOrigin + pullPos) >> 8;
	}
	
	/**
	 * Keys 1 and 2 move the active column, and 0 or 4 commits it. All keys are ignored while the
	 * slide moves, and a commit is also ignored until activeLeg has caught up with stepCount.
	 */
	public final void onInput(int key)
	{
		if(pullPos != pullTarget)
			return;
		
		switch (key)
		{
		case 1:
			moveLeg(true);
			break;
			
		case 2:
			moveLeg(false);
			break;

		case 0:
		case 4:
			if(activeLeg != stepCount)
				return;

			onLegLanded();
			break;
		}
	}
	
	
}
