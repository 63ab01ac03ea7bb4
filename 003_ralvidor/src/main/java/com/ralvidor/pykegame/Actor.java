/*
 * Models one game object on the level grid: a fixed-point position with 8 fractional bits, a
 * current action taken from its definition's frame table, and triggers that switch actions. moveBy
 * advances timers by a step count and moves the actor through moveTo, which runs the slideX/slideY
 * walks against wall tiles and other actors. When a move sets moveFlag, moveBy calls applyRules,
 * which picks the next action through setAction; setAction also spawns follow-up actors for
 * several definition ids and for the player's keyDoor use. Neighbour questions go through
 * findBlocker, findOverlap, isBlockedBy and canMoveTo, which read the world's tile map and
 * per-cell actor chains. draw paints from the position captured by savePosition, not from the live
 * one.
 */
package com.ralvidor.pykegame;

import com.ralvidor.graphics.Surface;
import com.ralvidor.sprite.Sprite;

public final class Actor
{
	/**
	 * The level that owns this actor; draw, setAction, the collision helpers and damage all read
	 * shared state from it, so it must be set before any of them run.
	 */
	public Level world;
	
	/**
	 * Links in the per-cell chain that world.getSpriteAt starts; findBlocker and findOverlap
	 * follow nextInList and skip entries whose column/row differ from the cell asked for.
	 */
	Actor nextInList;
	Actor prevInList;
	
	/**
	 * Position copy taken by savePosition; draw paints from it, so a frame shows where the actor
	 * was at the last snapshot even if px/py have moved since.
	 */
	private int savedPx;
	private int savedPy;
	/**
	 * px/py are fixed-point with 8 fractional bits: pixel = px >> 8, so pixel 60 is stored as
	 * 15360.
	 */
	public int px;
	public int py;
	/**
	 * subX/subY accumulate the displacement actually travelled since the last snap, in the same
	 * 1/256 pixel units; moveBy snaps to the grid when they reach about one cell, and input
	 * turning in applyRules needs them at 0.
	 */
	public int subX;	// sub-tile position for movement tracking
	public int subY;
	public int depth;
	public int distance;
	public int elapsed;
	public int cooldown;
	public Sprite sprite;
	public Sprite overlay;	// effect sprite, drawn before the main sprite
	public GameObjectDef definition;
	public ObjectFrame action;
	/**
	 * Copied from action.duration on each setAction; moveBy multiplies it by definition.timer to
	 * get displacement per step, and 0 means no movement at all.
	 */
	public int speed;
	public EnemyBehavior motion;
	/**
	 * Cleared at the start of each moving moveBy and again after the applyRules call there, so
	 * triggers see a value only during that call.
	 */
	public byte moveFlag;	// 2 = blocked, 4 = reached a tile, 5 = pushed something
	public byte direction;
	public short health;
	public boolean active;
	/**
	 * 0 turns off input-driven turning and makes every input-checking trigger fail; any other
	 * value selects the world slot flags passed to getSlotFlags.
	 */
	public byte ruleGroup;
	public byte stance;
	public Actor target;
	public boolean locked;
	public boolean finished;
	public boolean removed = false;
	public boolean solid;
	public boolean falling;	// set by the fall behaviour while dropping onto an object
	public byte column;
	/**
	 * findBlocker and findOverlap compare column/row, not px/py. Nothing in this class assigns
	 * them, so neighbour lookups are only as current as whatever sets them.
	 */
	public byte row;	// grid coordinates
	public byte[] nextActions;
	public byte phase;
	
	/**
	 * Every actor gets its own EnemyBehavior instance and a four-entry nextActions buffer; solid
	 * starts true.
	 */
	public Actor()
	{
		nextActions = new byte[4];
		motion = new EnemyBehavior();
		solid = true;
	}
	
	/**
	 * Maps a facing to its reverse, using the convention in moveBy (1 up, 2 down, 3 left, 4
	 * right): 3 and 4 swap, 2 gives 1, and everything else, including 1 and the neutral 0, gives
	 * 2.
	 */
	public static int oppositeDirection( int dir )
	{
		if( dir == 3 ) return 4;
		if( dir == 4 ) return 3;
		if( dir == 2 ) return 1;
		return 2;
	}
	
	/**
	 * Converts the saved position to screen pixels: drop the 8 fractional bits, scale by
	 * scaleX/256, then subtract world.delayTimer or world.countdown as view offsets. Example:
	 * savedPx 25600 (pixel 100), scaleX 128 and delayTimer 10 give x = 50 - 10 = 40. The overlay
	 * is painted first so the main sprite lands over it.
	 */
	void draw( Surface graphics, int scaleX, int scaleY )
	{
		int x = ( ( savedPx >> 8 ) * scaleX >> 8 ) - world.delayTimer;
		int y = ( ( savedPy >> 8 ) * scaleY >> 8 ) - world.countdown;
		
		if( overlay != null )
		{
			// Type 59 with motion state -111 is the marker the type 71 action spawns below. Its
			// overlay follows motion.anchorX/Y and skips the on-screen test.
			if( definition.id == 59 && motion.timer == -111 )
			{
				// the overlay is drawn at the motion target instead of the actor
				int targetX = ( ( motion.anchorX >> 8 ) * scaleX >> 8 ) - world.delayTimer;
				int targetY = ( ( motion.anchorY >> 8 ) * scaleY >> 8 ) - world.countdown;
				overlay.paint( graphics, targetX, targetY );
			}
			else
			{
				// The overlay frame box starts at minus its offset from the anchor; the overlay is
				// skipped only when that box lies wholly outside [0, viewWidth) by [0,
				// viewHeight). The main sprite below gets no such test.
				int left = -overlay.getOffsetX();
				int top = -overlay.getOffsetY();
				short width = overlay.getFrameWidth();
				short height = overlay.getFrameHeight();
				
				if( x + left + width >= 0 && x + left < world.game.viewWidth &&
					y + top + height >= 0 && y + top < world.game.viewHeight )
				{
					overlay.paint( graphics, x, y );
				}
			}
		}
		
		sprite.paint( graphics, x, y );
	}
	
	public void savePosition()
	{
		savedPx = px;
		savedPy = py;
	}
	
	/**
	 * Direction 0 is ignored, so a neutral input never clears the facing; refreshFrame runs only
	 * on an actual change.
	 */
	public void setDirection( int dir )
	{
		if( dir != 0 && direction != dir )
		{
			direction = (byte)dir;
			refreshFrame();
		}
	}
	
	/**
	 * Switches to definition.frames[actionId], resets elapsed, copies duration into speed and adds
	 * the action's delay to cooldown. After that, specific definition ids, and the player holding
	 * a keyDoor, spawn follow-up actors when entering particular frames. applyRules, the push in
	 * slideX and the keyDoor walk all call this, so these spawns can happen in the middle of
	 * movement.
	 */
	public void setAction( short actionId )
	{
		// Records, before the action is replaced, whether a category 2 actor was leaving its
		// frames[offsetX] action with motion running; if so, motion receives event 0 again after
		// the switch.
		int savedSpeed = 0;
		
		if( definition.category == 2 &&
			definition.offsetX > 0 && action == definition.frames[definition.offsetX] )
		{
			if( motion.state != 0 )
				savedSpeed = 1;
		}
		
		action = null;
		elapsed = 0;
		
		// actionId must be a valid index into definition.frames and name a non-null entry.
		// refreshFrame and action.duration read it right away.
		action = definition.frames[actionId];
		
		refreshFrame();
		
		speed = action.duration;
		
		// A negative delay shortens cooldown: cooldown 3 with delay -5 gives -2, which is clamped
		// to 0.
		if( action.delay != 0 )
		{
			cooldown += action.delay;
			
			if( cooldown < 0 )
				cooldown = 0;
		}
		
		if( savedSpeed != 0 )
			motion.handleEvent( this, 0, 0, 0, null );
		
		Actor aef;
		
		// Type 71 entering frames[2] spawns a type 59 marker two cell widths to its left when
		// facing 3, otherwise to its right, and one cell height above. The marker's anchor is the
		// centre of the player's current cell: with cell width 24 and player pixel x 50, 50/24*24
		// = 48, plus 12 gives 60, stored as 60 << 8.
		if( definition.id == 71 && action == definition.frames[2] )
		{
			short startX = world.game.tileSet.originX;
			short startY = world.game.tileSet.originY;
			
			if( direction == 3 )
			{
				aef = world.spawnSprite( (short)59, px - ( ( startX << 8 ) << 1 ), py - ( startY << 8 ), -1, null, 1, -1 );
			}
			else
			{
				aef = world.spawnSprite( (short)59, px + ( ( startX << 8 ) << 1 ), py - ( startY << 8 ), -1, null, 1, -1 );
			}
			
			aef.motion.timer = -111;
			
			if( world.player != null )
			{
				aef.motion.anchorX = ( ( ( world.player.px >> 8 ) / startX * startX ) + ( startX / 2 ) ) << 8;
				aef.motion.anchorY = ( ( ( world.player.py >> 8 ) / startY * startY ) + ( startY / 2 ) ) << 8;
			}
			else
			{
				aef.motion.anchorX = 0;
				aef.motion.anchorY = 0;
			}
			
			// Setting layer 3 writes to the spawned actor's definition object, not to this actor.
			aef.motion.phase = 270;
			aef.overlay = new Sprite( world.game.mainPack, 18 );
			aef.definition.layer = 3;
		}
		
		// Type 39 entering its score frame spawns a type 40 in each of the four neighbouring cells
		// that canMoveTo allows, with the sixth argument 1 to 4 matching that side (up, down,
		// left, right). The fourth argument is 1 when the cell beyond is also open, otherwise -1.
		// The four tests are independent, so zero to four actors can appear.
		if( definition.id == 39 && action == definition.frames[definition.score] )
		{
			short startX = world.game.tileSet.originX;
			short startY = world.game.tileSet.originY;
			
			if( canMoveTo( 0, -1 ) )
			{
				if( canMoveTo( 0, -2 ) )
				{
					aef = world.spawnSprite( (short)40, px, py - ( startY << 8 ), 1, null, 1, -1 );
				}
				else
				{
					aef = world.spawnSprite( (short)40, px, py - ( startY << 8 ), -1, null, 1, -1 );
				}
			}
			
			if( canMoveTo( 0, 1 ) )
			{
				if( canMoveTo( 0, 2 ) )
				{
					aef = world.spawnSprite( (short)40, px, py + ( startY << 8 ), 1, null, 2, -1 );
				}
				else
				{
					aef = world.spawnSprite( (short)40, px, py + ( startY << 8 ), -1, null, 2, -1 );
				}
			}
			
			if( canMoveTo( -1, 0 ) )
			{
				if( canMoveTo( -2, 0 ) )
				{
					aef = world.spawnSprite( (short)40, px - ( startX << 8 ), py, 1, null, 3, -1 );
				}
				else
				{
					aef = world.spawnSprite( (short)40, px - ( startX << 8 ), py, -1, null, 3, -1 );
				}
			}
			
			if( canMoveTo( 1, 0 ) )
			{
				if( canMoveTo( 2, 0 ) )
				{
					aef = world.spawnSprite( (short)40, px + ( startX << 8 ), py, 1, null, 4, -1 );
				}
				else
				{
					aef = world.spawnSprite( (short)40, px + ( startX << 8 ), py, -1, null, 4, -1 );
				}
			}
		}
		
		if( definition.id == 66 )
		{
			short startX = world.game.tileSet.originX;
			short startY = world.game.tileSet.originY;
			
			// Shifting by 7 instead of 8 gives half a cell, so type 65 appears half a cell up and
			// half a cell left of this actor.
			if( action == definition.frames[definition.score] )
			{
				aef = world.spawnSprite( (short)65, px - ( startX << 7 ), py - ( startY << 7 ), -1, null, 3, -1 );
			}
		}
		
		if( definition.id == 65 )
		{
			if( action == definition.frames[definition.score] )
			{
				// motion.timer keeps the facing while the attack forces direction 2. The resume
				// action restores it from there.
				motion.timer = direction;
				setDirection( 2 );
			}
			else if( action == definition.frames[definition.hitHeight] )
			{
				setDirection( motion.timer );
			}
		}
		
		// The player entering its score frame while world.keyDoor is set acts along its facing:
		// the default step is +x (direction 4 or 0), and it walks up to maxSteps cells while the
		// tile type is 1. keyDoor 21 reaches 2 cells, 23 and 20 reach one, all others 32. Each
		// cell gets an effect actor of the fxId type, and actors in the way react according to
		// keyDoor.
		if( this == world.player && action == definition.frames[definition.score] && world.keyDoor != -1 )
		{
			world.clearInput( 1 );
			short startX = world.game.tileSet.originX;
			short startY = world.game.tileSet.originY;
			
			int stepX = 1;
			int stepY = 0;
			
			if( direction == 1 )
			{
				stepX = 0;
				stepY = -1;
			}
			else if( direction == 2 )
			{
				stepX = 0;
				stepY = 1;
			}
			else if( direction == 3 )
			{
				stepX = -1;
				stepY = 0;
			}
			
			int maxSteps = 32;
			boolean affectAll = true;
			
			if( world.keyDoor == 21 )
			{
				maxSteps = 2;
			}
			else if( world.keyDoor == 23 )
			{
				maxSteps = 1;
			}
			else if( world.keyDoor == 20 )
			{
				maxSteps = 1;
			}
			
			for( int step = 1; step <= maxSteps; step++ )
			{
				// The cell lookup is given the player's position rather than this actor's; inside
				// this branch they are the same actor.
				int tileType = world.tiles.tileAtCell( world.player.px, world.player.py, step * stepX, step * stepY );
				
				// The walk ends at the first tile that isn't type 1; for keyDoor 20 this also
				// keeps the use (affectAll false), so a use that meets a wall costs nothing.
				if( tileType != 1 )
				{
					if( world.keyDoor == 20 )
					{
						affectAll = false;
					}
					break;
				}
				
				Actor hitEntity = findBlocker( step * stepX, step * stepY );
				int fxId = 14;
				
				if( world.keyDoor == 22 )
				{
					fxId = 29;
				}
				else if( world.keyDoor == 21 )
				{
					fxId = 28;
				}
				else if( world.keyDoor == 23 )
				{
					fxId = 30;
				}
				else if( world.keyDoor == 20 )
				{
					fxId = 27;
				}
				
				boolean stopImmediately = true;
				
				// Empty cells, inactive actors and category 5 actors never end the walk, because
				// stopImmediately is read only in the occupied branch. keyDoor 21 uses spawn mode
				// 1 only on its last cell, and keyDoor 20 turns its effect into a moving actor
				// with motion 10 and action 4.
				if( hitEntity == null || !hitEntity.active || hitEntity.definition.category == 5 )
				{
					if( world.keyDoor == 21 && step == maxSteps )
					{
						aef = world.spawnSprite( (short)fxId, px + ( step * stepX * startX << 8 ), py + ( step * stepY * startY << 8 ), 1, null, direction, -1 );
					}
					else if( world.keyDoor == 20 )
					{
						aef = world.spawnSprite( (short)fxId, px + ( step * stepX * startX << 8 ), py + ( step * stepY * startY << 8 ), 4, null, direction, -1 );
						aef.setMotion( 10 );
						aef.setAction( (short)4 );
						aef.setDirection( direction );
						aef.motion.anchorY = 0;
					}
					else
					{
						aef = world.spawnSprite( (short)fxId, px + ( step * stepX * startX << 8 ), py + ( step * stepY * startY << 8 ), -1, null, direction, -1 );
					}
				}
				else if( hitEntity.active )
				{
					stopImmediately = false;
					
					// keyDoor 22: the listed categories and ids are marked finished and end the
					// walk, except type 67, which is finished but lets it go on. Type 52 switches
					// to its hitWidth action with motion 0 and stops it; types 7, 13, 6 and 66
					// just stop it. Type 44 restarts the first type 44 with the same serial whose
					// motion state is 19. Type 57 becomes a snapped type 49 and the walk goes on,
					// and type 11 moves to its score action and lets it pass.
					if( world.keyDoor == 22 )
					{
						if( hitEntity.definition.category == 7 || hitEntity.definition.category == 9 ||
							hitEntity.definition.category == 8 ||
							hitEntity.definition.id == 24 || hitEntity.definition.id == 2 ||
							hitEntity.definition.id == 25 || hitEntity.definition.id == 26 ||
							hitEntity.definition.id == 33 || hitEntity.definition.id == 41 ||
							hitEntity.definition.id == 58 ||
							hitEntity.definition.id == 48 || hitEntity.definition.id == 68 ||
							hitEntity.definition.id == 67 || hitEntity.definition.id == 69 ||
							( hitEntity.definition.id == 70 && hitEntity.action == hitEntity.definition.frames[hitEntity.definition.health] ) )
						{
							hitEntity.finished = true;
							stopImmediately = true;
							
							if( hitEntity.definition.id == 67 )
							{
								stopImmediately = false;
							}
						}
						else if( hitEntity.definition.id == 52 )
						{
							stopImmediately = true;
							hitEntity.setAction( hitEntity.definition.hitWidth );
							hitEntity.setMotion( 0 );
						}
						else if( hitEntity.definition.id == 7 || hitEntity.definition.id == 13 || hitEntity.definition.id == 6 || hitEntity.definition.id == 66 )
						{
							stopImmediately = true;
						}
						else if( hitEntity.definition.id == 44 )
						{
							// Walks the world's actors in spriteOrder and stops after the first
							// match.
							for( int idx = 0; idx < world.spriteCount; idx++ )
							{
								Actor bf = world.sprites[ world.spriteOrder[idx] ];
								
								if( bf.definition.id == 44 )
								{
									if( bf.motion.serial == hitEntity.motion.serial )
									{
										if( bf.motion.state == 19 )
										{
											bf.motion.phase = 1;
											bf.motion.timer = 0;
											break;
										}
									}
								}
							}
							
							stopImmediately = true;
						}
						else if( hitEntity.definition.id == 57 )
						{
							world.spawnSprite( (short)49, hitEntity.px, hitEntity.py, 0, null, 1, -1 ).snapToGrid();
							hitEntity.finished = true;
							stopImmediately = false;
						}
						else if( hitEntity.definition.id == 11 )
						{
							hitEntity.setAction( hitEntity.definition.score );
						}
					}
					else if( world.keyDoor == 10 )
					{
						stopImmediately = true;
						
						if( hitEntity.definition.offsetX > 0 )
						{
							if( hitEntity.definition.category != 7 || hitEntity.action != hitEntity.definition.frames[hitEntity.definition.score] )
							{
								hitEntity.setAction( hitEntity.definition.offsetX );
								
								if( step == 1 )
								{
									hitEntity.setDirection( direction );
								}
								else
								{
									hitEntity.setDirection( oppositeDirection( direction ) );
								}
							}
						}
						else if( hitEntity.definition.id == 67 )
						{
							hitEntity.finished = true;
						}
						
						if( hitEntity.definition.id == 57 || hitEntity.definition.id == 49 || hitEntity.definition.id == 54 )
						{
							stopImmediately = false;
						}
						
						if( hitEntity.definition.id == 67 )
						{
							stopImmediately = false;
						}
					}
					else if( world.keyDoor == 21 )
					{
						if( hitEntity.definition.id == 48 || hitEntity.definition.id == 58 ||
							hitEntity.definition.id == 49 || hitEntity.definition.id == 57 )
						{
							hitEntity.finished = true;
						}
						
						if( hitEntity.definition.category == 7 || hitEntity.definition.category == 9 || hitEntity.definition.category == 8 ||
							hitEntity.definition.id == 50 || hitEntity.definition.id == 51 )
						{
							stopImmediately = true;
						}
					}
					
					// A stopping hit gets a mode 1 effect for keyDoor 10, 22 and 21 before the
					// break; for keyDoor 20 and 23 no effect is spawned in that case.
					if( stopImmediately )
					{
						if( world.keyDoor == 10 || world.keyDoor == 22 || world.keyDoor == 21 )
						{
							aef = world.spawnSprite( (short)fxId, px + ( step * stepX * startX << 8 ), py + ( step * stepY * startY << 8 ), 1, null, direction, -1 );
						}
						
						break;
					}
					else
					{
						// Passing through an actor under keyDoor 20 keeps the use; under every
						// other keyDoor a mode -1 effect is spawned in that cell.
						if( world.keyDoor == 20 )
						{
							affectAll = false;
						}
						else
						{
							aef = world.spawnSprite( (short)fxId, px + ( step * stepX * startX << 8 ), py + ( step * stepY * startY << 8 ), -1, null, direction, -1 );
						}
					}
				}
			}
			
			// Each completed use spends one of world.lastMove. interactAt sets 3 for type 21 and 1
			// otherwise, so keyDoor 21 lasts three uses (3, 2, 1, 0), and at 0 keyDoor returns to
			// -1.
			if( affectAll )
			{
				world.lastMove--;
			}
			
			if( world.lastMove < 1 )
			{
				world.keyDoor = -1;
			}
		}
	}
	
	/**
	 * action.values is indexed by direction, so every action's values array needs entries up to
	 * index 4; a null action leaves the sprite unchanged.
	 */
	private void refreshFrame()
	{
		if( action != null )
		{
			sprite.setSequence( action.values[direction] );
		}
	}
	
	/**
	 * Applies input turning first, then tests action.triggers in order. The first trigger whose
	 * enabled checks all pass either sets finished or calls setAction with its nextAction, and no
	 * later trigger is looked at. A check whose flag is 0 always passes, so a trigger with no
	 * flags fires at once.
	 */
	public void applyRules()
	{
		if( action == null )
		{
			return;
		}
		
		// A turn to world.lastKey needs that key's slot flag and alignment on the cross axis: up
		// and down only when subX is 0, left and right only when subY is 0, so turns happen only
		// on a cell line. lastKey holds one value, so at most one of the four tests matches.
		if( action.visible && ruleGroup != 0 )
		{
			boolean[] playerDirections = world.getSlotFlags( ruleGroup );
			byte sampledPlayerDir = direction;
			
			if( playerDirections[1] && world.lastKey == 1 && subX == 0 )
			{
				direction = 1;
			}
			
			if( playerDirections[2] && world.lastKey == 2 && subX == 0 )
			{
				direction = 2;
			}
			
			if( playerDirections[3] && world.lastKey == 3 && subY == 0 )
			{
				direction = 3;
			}
			
			if( playerDirections[4] && world.lastKey == 4 && subY == 0 )
			{
				direction = 4;
			}
			
			if( sampledPlayerDir != direction )
			{
				refreshFrame();
			}
		}
		
		for( int idx = 0; idx < action.triggerCount; idx++ )
		{
			FrameTrigger rule = action.triggers[idx];
			boolean inputOk = true;
			boolean healthOk = true;
			boolean stanceOk = true;
			boolean elapsedOk = true;
			boolean distanceOk = true;
			boolean animationOk = true;
			boolean playerOk = true;
			boolean moveOk = true;
			
			// dirMask is the group's slot flags and needs at least 12 entries; ruleEntityId is the
			// group's slot count. Condition 0 passes, 1 and 2 need any flag or none, 3 any of
			// flags 1 to 4, 4 flag 3 or 4, and 5 flag 1 or 2. Conditions 6 to 13 need flag 0, 1,
			// 2, 3, 4, 7, 6 or 8 set while the count differs from that index, and 14 to 21 need
			// the count to equal those same values. Unlisted conditions fail, and so does
			// ruleGroup 0.
			if( rule.checkInput != 0 )
			{
				inputOk = false;
				
				if( ruleGroup != 0 )
				{
					boolean[] dirMask = world.getSlotFlags( ruleGroup );
					
					int ruleEntityId = world.slotCounts[ruleGroup - 1];
					
					switch( rule.inputCondition )
					{
						case 0:
							inputOk = true;
							break;
						
						case 1:
							for( int i = 0; i < 12; i++ )
							{
								if( dirMask[i] )
								{
									inputOk = true;
									break;
								}
							}
							break;
						
						case 2:
							inputOk = true;
							
							for( int i = 0; i < 12; i++ )
							{
								if( dirMask[i] )
								{
									inputOk = false;
									break;
								}
							}
							break;
						
						case 3:
							if( dirMask[1] || dirMask[2] || dirMask[3] || dirMask[4] )
							{
								inputOk = true;
							}
							break;
						
						case 4:
							if( dirMask[3] || dirMask[4] )
							{
								inputOk = true;
							}
							break;
						
						case 5:
							if( dirMask[1] || dirMask[2] )
							{
								inputOk = true;
							}
							break;
						
						case 6:
							if( ruleEntityId != 0 && dirMask[0] )
							{
								inputOk = true;
							}
							break;
						
						case 7:
							if( ruleEntityId != 1 && dirMask[1] )
							{
								inputOk = true;
							}
							break;
						
						case 8:
							if( ruleEntityId != 2 && dirMask[2] )
							{
								inputOk = true;
							}
							break;
						
						case 9:
							if( ruleEntityId != 3 && dirMask[3] )
							{
								inputOk = true;
							}
							break;
						
						case 10:
							if( ruleEntityId != 4 && dirMask[4] )
							{
								inputOk = true;
							}
							break;
						
						case 11:
							if( ruleEntityId != 7 && dirMask[7] )
							{
								inputOk = true;
							}
							break;
						
						case 12:
							if( ruleEntityId != 6 && dirMask[6] )
							{
								inputOk = true;
							}
							break;
						
						case 13:
							if( ruleEntityId != 8 && dirMask[8] )
							{
								inputOk = true;
							}
							break;
						
						case 14:
							if( ruleEntityId == 0 )
							{
								inputOk = true;
							}
							break;
						
						case 15:
							if( ruleEntityId == 1 )
							{
								inputOk = true;
							}
							break;
						
						case 16:
							if( ruleEntityId == 2 )
							{
								inputOk = true;
							}
							break;
						
						case 17:
							if( ruleEntityId == 3 )
							{
								inputOk = true;
							}
							break;
						
						case 18:
							if( ruleEntityId == 4 )
							{
								inputOk = true;
							}
							break;
						
						case 19:
							if( ruleEntityId == 7 )
							{
								inputOk = true;
							}
							break;
						
						case 20:
							if( ruleEntityId == 6 )
							{
								inputOk = true;
							}
							break;
						
						case 21:
							if( ruleEntityId == 8 )
							{
								inputOk = true;
							}
							break;
					}
				}
			}
			
			if( rule.checkHealth != 0 )
			{
				healthOk = ( health == rule.health );
			}
			
			if( rule.checkStance != 0 )
			{
				stanceOk = ( stance == rule.stance );
			}
			
			if( rule.checkElapsed != 0 )
			{
				elapsedOk = ( elapsed >= rule.elapsed );
			}
			
			if( rule.checkDistance != 0 )
			{
				distanceOk = ( distance >= rule.distance );
			}
			
			// animationCondition 1 needs the sprite still running, 2 needs it finished, and any
			// other value passes regardless.
			if( rule.checkAnimation != 0 )
			{
				byte lockTrigger = rule.animationCondition;
				boolean animationDone = sprite.isFinished();
				
				if( lockTrigger == 1 )
				{
					animationOk = !animationDone;
				}
				else
				{
					animationOk = ( lockTrigger != 2 || animationDone );
				}
			}
			
			// This check passes only while world.sound.dead is set, comparing score with combo: 1
			// needs score > 0, 5 needs score == 0, 2 above half, 3 at most half, 4 at most a
			// fifth. With combo 10, condition 2 needs 6 or more, 3 needs 5 or less and 4 needs 2
			// or less, by integer division. Other values fail.
			if( rule.checkPlayer != 0 )
			{
				playerOk = false;
				StateSnapshot fb = world.sound;
				byte frameValAgain = rule.playerCondition;
				
				if( fb.dead )
				{
					if( frameValAgain == 1 )
					{
						playerOk = fb.score > 0;
					}
					else if( frameValAgain == 5 )
					{
						playerOk = fb.score == 0;
					}
					else if( frameValAgain == 2 )
					{
						playerOk = fb.score > fb.combo / 2;
					}
					else if( frameValAgain == 3 )
					{
						playerOk = fb.score <= fb.combo / 2;
					}
					else if( frameValAgain == 4 )
					{
						playerOk = fb.score <= fb.combo / 5;
					}
				}
			}
			
			// A rule value of 1 accepts any non-zero moveFlag, and any other value must match
			// exactly; while moveFlag is 0 this check always fails.
			if( rule.checkMoveFlag != 0 )
			{
				byte frameVal = rule.moveFlag;
				
				if( moveFlag != 0 )
				{
					moveOk = ( frameVal == 1 || frameVal == moveFlag );
				}
				else
				{
					moveOk = false;
				}
			}
			
			if( inputOk && healthOk && stanceOk && elapsedOk && distanceOk && animationOk && playerOk && moveOk )
			{
				if( rule.finishes )
				{
					finished = true;
					return;
				}
				
				setAction( rule.nextAction );
				return;
			}
		}
	}
	
	/**
	 * Centres the position in its cell: with cell width 16 and pixel x 37, 37/16*16 = 32, plus 8
	 * gives 40, stored as 10240. The sub offsets reset, so moveBy starts counting a fresh cell.
	 */
	public void snapToGrid()
	{
		short startX = world.game.tileSet.originX;
		short startY = world.game.tileSet.originY;
		
		px = ( ( ( px >> 8 ) / startX * startX ) + ( startX / 2 ) ) << 8;
		py = ( ( ( py >> 8 ) / startY * startY ) + ( startY / 2 ) ) << 8;
		
		subY = 0;
		subX = 0;
	}
	
	public boolean isAtRest()
	{
		if( subX != 0 || subY != 0 )
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Called when the player runs into a wall tile. Only active actors of type 22, 21, 20, 23 or
	 * 10 react, and only while world.frozenTimer is not positive; each reaction sets it to 1000,
	 * which blocks further reactions until it is back to 0 or below.
	 */
	private void interactAt( int x, int y )
	{
		Actor hit;
		
		if( ( hit = world.getBlockingSprite( x, y, this ) ) != null )
		{
			if( hit.active )
			{
				if( world.frozenTimer <= 0 )
				{
					// On level 79, with a keyDoor held, the type 22 at either of two exact pixel
					// positions has its action field set to frames[3] directly, bypassing
					// setAction, so speed, cooldown and the sprite sequence are not updated.
					if( ( world.levelId == 79 &&
						  hit.definition.id == 22 &&
						  world.keyDoor != -1 ) &&
						( ( x == 324 << 8 && y == 108 << 8 ) ||
						  ( x == 348 << 8 && y == 108 << 8 ) ) )
					{
						hit.action = hit.definition.frames[3];
					}
					
					if( hit.definition.id == 22 ||
						hit.definition.id == 21 ||
						hit.definition.id == 20 ||
						hit.definition.id == 23 ||
						hit.definition.id == 10 )
					{
						world.frozenTimer = 1000;
						short startedAShot = world.keyDoor;
						
						// An actor in frames[0] or frames[2] hands its id to world.keyDoor, with 3
						// uses for type 21 and 1 otherwise. It then runs its rules with stance
						// forced to 1 so that stance-1 triggers can fire. Any other frame clears
						// keyDoor.
						if( hit.action == hit.definition.frames[0] || hit.action == hit.definition.frames[2] )
						{
							world.keyDoor = hit.definition.id;
							
							if( hit.definition.id == 21 )
							{
								world.lastMove = 3;
							}
							else
							{
								world.lastMove = 1;
							}
							
							hit.stance = 1;
							hit.applyRules();
							hit.stance = 0;
						}
						else
						{
							world.keyDoor = -1;
						}
						
						// If a keyDoor was held before, the hit actor is finished and a new actor
						// of the previously held type takes its place. It uses spawn mode 2 when
						// the hit actor now sits in frames[2] or frames[3], a test made after
						// applyRules may have changed that frame.
						if( startedAShot != -1 )
						{
							int spawnMode = 0;
							
							if( hit.action == hit.definition.frames[2] || hit.action == hit.definition.frames[3] )
							{
								spawnMode = 2;
							}
							
							hit.finished = true;
							world.spawnSprite( (short)startedAShot, hit.px, hit.py, spawnMode, null, 1, -1 );
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns an active actor in the cell dx,dy away by column/row. A category 7 actor that isn't
	 * a -111 marker wins at once. Otherwise the first actor not of types 8, 67 or 51 and not a
	 * -111 type 59 marker is preferred, failing that the last of the others seen, and null for an
	 * empty cell.
	 */
	public Actor findBlocker( int dx, int dy )
	{
		Actor eq = null;
		Actor bBlocker = null;
		
		for( Actor pB = world.getSpriteAt( column + dx, row + dy ); pB != null; pB = pB.nextInList )
		{
			if( pB.column != column + dx || pB.row != row + dy || !pB.active )
			{
				continue;
			}
			
			if( pB.definition.category == 7 && pB.motion.timer != -111 )
			{
				return pB;
			}
			
			if( eq == null && pB.definition.id != 8 && pB.definition.id != 67 &&
				( pB.definition.id != 59 || pB.motion.timer != -111 ) && pB.definition.id != 51 )
			{
				eq = pB;
			}
			else
			{
				bBlocker = pB;
			}
		}
		
		Actor hit = eq;
		
		if( hit == null )
		{
			hit = bBlocker;
		}
		
		return hit;
	}
	
	/**
	 * Scans the same cell chain and returns the first active actor that blocks this one. If none
	 * blocks, the last active actor in the cell is returned, so callers must still check what they
	 * got; the result is null only when no active actor is there.
	 */
	public Actor findOverlap( int dx, int dy )
	{
		Actor pE = null;
		
		for( Actor pB = world.getSpriteAt( column + dx, row + dy ); pB != null; pB = pB.nextInList )
		{
			if( pB.column != column + dx || pB.row != row + dy || !pB.active )
			{
				continue;
			}
			
			pE = pB;
			
			if( isBlockedBy( pE ) )
			{
				break;
			}
		}
		
		return pE;
	}
	
	/**
	 * The collision rules depend on who moves: the player, type 37 (blocked by any active actor
	 * outside category 8), or everyone else. motion.timer -111 marks the spawned marker, which
	 * never blocks as a category 7. The non-player test compares pixel columns as (px >> 8) / cell
	 * width; px 11520 (pixel 45) with cell 24 gives column 1.
	 */
	public boolean isBlockedBy( Actor pE )
	{
		if( this == world.player )
		{
			if( ( pE.definition.category == 7 && pE.motion.timer != -111 ) || ( pE.definition.id == 7 && !world.hasHammer ) || ( definition.category == 7 && pE == world.player && action == definition.frames[definition.offsetX] ) || ( pE.definition.id == 13 && !world.hasKnife ) || ( pE.definition.id == 6 && !world.hasBoots ) || ( pE.definition.id == 42 && direction != pE.direction ) || pE.definition.id == 36 || pE.definition.id == 39 || ( pE.definition.id == 35 && pE.action != pE.definition.frames[pE.definition.health] ) || pE.definition.id == 50 || pE.definition.id == 56 || pE.definition.id == 64 || pE.definition.id == 61 || pE.definition.id == 66 || pE.definition.id == 45 || pE.definition.id == 44 || pE.definition.id == 43 )
			{
				return true;
			}
		}
		else if( definition.id == 37 )
		{
			if( pE.active && pE.definition.category != 8 )
			{
				return true;
			}
		}
		else
		{
			int nSize = world.game.tileSet.originX;
			
			if( ( pE.definition.category == 7 && pE.motion.timer != -111 ) || pE.definition.category == 8 || ( pE.definition.category == 9 && definition.id != 52 ) || pE.definition.category == 6 || ( pE.definition.id == 3 && definition.category == 7 && ( definition.id != 38 || ( ( px >> 8 ) / nSize ) != ( ( pE.px >> 8 ) / nSize ) ) && action != definition.frames[definition.score] ) || ( pE.definition.category == 2 && definition.category != 7 && definition.category != 9 ) || pE.definition.id == 25 || pE.definition.id == 26 || pE.definition.id == 24 || pE.definition.id == 2 || pE.definition.id == 7 || pE.definition.id == 13 || pE.definition.id == 6 || pE.definition.id == 1 || pE.definition.id == 35 || pE.definition.id == 15 || pE.definition.id == 17 || pE.definition.id == 18 || pE.definition.id == 19 || pE.definition.id == 36 || pE.definition.id == 42 || pE.definition.id == 50 || pE.definition.id == 51 || pE.definition.id == 56 || pE.definition.id == 57 || pE.definition.id == 44 || pE.definition.id == 11 || ( pE.definition.id == 3 && definition.id == 11 ) || pE.definition.id == 27 || pE.definition.id == 39 || pE.definition.id == 61 || ( pE.definition.id == 64 && definition.id == 27 ) || ( pE.definition.id == 64 && !pE.canMoveTo( 0, 1 ) ) || pE.definition.id == 66 || ( pE.definition.id == 3 && definition.category == 2 && action == definition.frames[definition.offsetX] ) || ( pE.definition.category == 2 && definition.category == 7 && ( ( action == definition.frames[definition.damage] ) || ( action == definition.frames[definition.health] ) ) ) )
			{
				// A type 46 mover is not blocked by type 57 while the player's action is
				// frames[8]; world.player must be non-null here.
				if( pE.definition.id == 57 && definition.id == 46 && this.world.player.action == this.world.player.definition.frames[8] )
				{
					return false;
				}
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Advances the counters by steps, lowers cooldown to no less than 0, passes event 1 to a
	 * running motion, then moves along direction when there is an action and a non-zero speed.
	 * Displacement = ((speed * definition.timer) >> 8) * steps >> 4, in 1/256 pixel units.
	 * Example: speed 64, timer 256, steps 2 gives 64 * 2 = 128, and >> 4 gives 8. Magnitudes of 1
	 * to 3 are raised to 4 so slow actors still move.
	 */
	public void moveBy( int steps )
	{
		distance += steps;
		elapsed += steps;
		
		if( cooldown != 0 )
		{
			if( steps > cooldown )
			{
				cooldown = 0;
			}
			else
			{
				cooldown -= steps;
			}
		}
		
		if( active && motion.state != 0 )
		{
			motion.handleEvent( this, 1, steps, 0, null );
		}
		
		if( action != null && speed != 0 )
		{
			// This local shadows the distance field, which was already advanced by steps above.
			int distance = ( ( speed * definition.timer ) >> 8 ) * steps;
			distance >>= 4;
			
			if( distance < 0 && distance > -4 )
			{
				distance = -4;
			}
			else if( distance > 0 && distance < 4 )
			{
				distance = 4;
			}
			
			// Cleared before moveTo so that only this move's outcome reaches applyRules: 2 for
			// blocked, 5 for pushed, or 4 from the snap below.
			moveFlag = 0;
			int lastX = px;
			int lastY = py;
			
			if( direction == 1 )
			{
				moveTo( px, py - distance );
			}
			else if( direction == 2 )
			{
				moveTo( px, py + distance );
			}
			else if( direction == 3 )
			{
				moveTo( px - distance, py );
			}
			else if( direction == 4 )
			{
				moveTo( px + distance, py );
			}
			
			short sx = world.game.tileSet.originX;
			short sy = world.game.tileSet.originY;
			// The displacement actually travelled is accumulated, not the one requested, so
			// blocked moves don't count toward reaching a cell. Horizontal travel snaps at sx - 1
			// pixels and vertical travel at sy; with cell width 24 a snap happens once |subX|
			// reaches 23 pixels (5888).
			subX += px - lastX;
			subY += py - lastY;
			int tilesX = subX >> 8;
			
			if( tilesX < 0 )
			{
				tilesX = -tilesX;
			}
			
			int tilesY = subY >> 8;
			
			if( tilesY < 0 )
			{
				tilesY = -tilesY;
			}
			
			if( tilesX >= sx - 1 )
			{
				subX = 0;
				snapToGrid();
				moveFlag = 4;
			}
			
			if( tilesY >= sy )
			{
				subY = 0;
				snapToGrid();
				moveFlag = 4;
			}
			
			if( moveFlag != 0 )
			{
				applyRules();
				moveFlag = 0;
			}
		}
	}
	
	/**
	 * Frees the actor once; a second call on an inactive actor does nothing. It resets the sprite
	 * to animation 0, drops the overlay, releases the definition from the sprite sheet, and clears
	 * target and action, so later applyRules calls return at once and moveBy skips movement.
	 */
	public void release()
	{
		if( !active )
		{
			return;
		}
		
		sprite.setAnimation( 0 );
		
		if( overlay != null )
		{
			overlay.release();
			overlay = null;
		}
		
		world.game.spriteSheet.release( definition );
		target = null;
		action = null;
		active = false;
	}
	
	/**
	 * Motion state 0 means no motion; any other value receives event 0 right away for this actor.
	 */
	public void setMotion( int imoMotion )
	{
		motion.state = imoMotion;
		
		if( motion.state != 0 )
		{
			motion.handleEvent( this, 0, 0, 0, null );
		}
	}
	
	/**
	 * Non-zero damage adds definition.speed to cooldown and lowers health, floored at 0. For the
	 * player on a scrollable level it returns after the cooldown, so health is unchanged. Negative
	 * damage heals: health 3 with damage -5 becomes 8, then is capped at definition.height. Zero
	 * damage only applies that cap.
	 */
	public void damage( int damage )
	{
		if( damage != 0 )
		{
			cooldown += definition.speed;
			
			if( this == world.player )
			{
				if( world.levelData.scrollable )
				{
					return;
				}
				
				world.hint.restartPhase();
				world.hint.selected = 2000;
				
				// Sound 2 plays when this hit takes world health from positive to 0 or below; a
				// player already at 0 gets no sound.
				if( world.getHealth() - damage <= 0 && world.getHealth() != 0 )
				{
					world.playSound( 2 );
				}
			}
			
			if( damage > health )
			{
				health = 0;
			}
			else
			{
				health -= damage;
			}
		}
		
		if( health > definition.height )
		{
			health = definition.height;
		}
	}
	
	/**
	 * When the action isn't solid the actor jumps straight to the target. Otherwise the axis with
	 * the larger change slides first, with ties going to X, so each axis is resolved separately
	 * against walls and actors.
	 */
	private void moveTo( int destX, int destY )
	{
		LevelView tileMap = world.tiles;
		boolean diffMode = action.solid;
		
		if( !diffMode )
		{
			px = destX;
			py = destY;
			return;
		}
		
		int dx = ByteUtil.abs( destX - px );
		int dy = ByteUtil.abs( destY - py );
		
		if( dx == 0 && dy == 0 )
		{
			return;
		}
		
		if( dx >= dy )
		{
			slideX( destX, tileMap );
			slideY( destY, tileMap );
			return;
		}
		
		slideY( destY, tileMap );
		slideX( destX, tileMap );
	}
	
	/**
	 * Moves px toward endX with wall and actor checks, keeping py. An aligned actor (subX 0)
	 * facing a wall tile one cell ahead stops with moveFlag 2, and for the player that wall is
	 * passed to interactAt.
	 */
	private void slideX( int endX, LevelView tileMap )
	{
		if( px == endX )
		{
			return;
		}
		
		short sx = world.game.tileSet.originX;
		int x = px;
		int nStartY = py;
		int nDispX = endX - px;
		int xInTile = ( x >> 8 ) % sx;
		
		if( nDispX == 0 )
		{
			return;
		}
		
		// Decides whether the walk first lands on a cell's last unit or on the next cell's first,
		// and toggles on each pass. Moving right from pixel 10 in 24-pixel cells, x goes 6143,
		// 6144, 12287, 12288 and so on, so every cell is checked at its far edge.
		boolean endOnPartialTile = ( nDispX > 0 ) ? ( xInTile == sx - 1 ) : ( xInTile != 0 );
		int nDir = 1;
		int lineX;
		
		if( endX < px )
		{
			nDir = -1;
			lineX = px - ( sx << 8 );
		}
		else
		{
			lineX = px + ( sx << 8 );
		}
		
		int lineTile = tileMap.tileAt( lineX, nStartY );
		
		if( ( lineTile == 2 || lineTile == 3 ) && subX == 0 )
		{
			if( this == world.player )
			{
				interactAt( lineX, nStartY );
			}
			
			moveFlag = 2;
			return;
		}
		
		// Type 68 turns around when the next cell in its facing holds another type 68 facing the
		// same way.
		if( definition.id == 68 )
		{
			Actor pStoneBox;
			
			if( direction == 4 )
			{
				pStoneBox = findBlocker( 1, 0 );
			}
			else
			{
				pStoneBox = findBlocker( -1, 0 );
			}
			
			// Two same-facing type 68 actors in a row make this one turn around.
			if( pStoneBox != null && pStoneBox.definition.id == 68 && direction == pStoneBox.direction )
			{
				setDirection( oppositeDirection( direction ) );
			}
		}
		
		Actor pBlocker = world.getBlockingSprite( lineX, nStartY, this );
		
		// A blocker more than a cell away whose position is within a cell of endX shortens endX to
		// one cell before it; both distances are compared in whole pixels.
		if( pBlocker != null && pBlocker != this && pBlocker.active )
		{
			int nStartX = pBlocker.px - endX;
			int nEndX = pBlocker.px - px;
			
			if( nStartX < 0 )
			{
				nStartX = -nStartX;
			}
			
			if( nEndX < 0 )
			{
				nEndX = -nEndX;
			}
			
			nEndX >>= 8;
			
			if( nEndX > sx && ( nStartX >> 8 ) <= sx )
			{
				endX = ( px < pBlocker.px ) ? pBlocker.px - ( sx << 8 ) : pBlocker.px + ( sx << 8 );
			}
			
			// The player stops only when the blocker really blocks it and is within a cell, and
			// may then push it.
			if( this == world.player )
			{
				if( isBlockedBy( pBlocker ) && nEndX <= sx )
				{
					moveFlag = 2;
					int pushX;
					
					if( endX < px )
					{
						pushX = lineX - ( sx << 8 );
					}
					else
					{
						pushX = lineX + ( sx << 8 );
					}
					
					int pushTile = tileMap.tileAt( pushX, nStartY );
					Actor behind = world.getBlockingSprite( pushX, nStartY, pBlocker );
					
					// the player pushes a resting block when the cell behind it is free
					if( pushTile == 1 && pBlocker.definition.category == 7 &&
						pBlocker.action == pBlocker.definition.frames[pBlocker.definition.health] &&
						!pBlocker.canMoveTo( 0, 1 ) && pBlocker.motion.timer != -111 &&
						( behind == null || !behind.active || !pBlocker.isBlockedBy( behind ) ) &&
						( pBlocker.definition.id == 31 || pBlocker.definition.id == 46 || pBlocker.definition.id == 59 ) )
					{
						// A push hands the block to world.companion, switches it to its damage
						// action facing the player's way and runs its rules at once; the player
						// stays put this step with moveFlag 5.
						moveFlag = 5;
						world.companion = pBlocker;
						pBlocker.setAction( pBlocker.definition.damage );
						pBlocker.direction = direction;
						pBlocker.applyRules();
					}
					
					return;
				}
			}
			else if( isBlockedBy( pBlocker ) && nEndX <= sx )
			{
				moveFlag = 2;
				return;
			}
		}
		
		// Once past the middle of the current cell, with the next cell in the walk direction a
		// wall tile, px snaps to that cell's centre; in cell 2 of width 24 that is pixel 60. An x
		// below 0 counts as cell -1 and jumps to endX.
		while( true )
		{
			int nXTile = ( x >> 8 ) / sx;
			
			if( x < 0 )
			{
				nXTile = -1;
			}
			
			int inTile = ( ( x >> 8 ) % sx );
			int tileType = tileMap.tileAtCell( x, nStartY, nDir, 0 );
			
			if( tileType == 2 ||
				tileType == 3 )
			{
				if( nDispX < 0 && inTile <= sx / 2 )
				{
					px = nXTile * sx + sx / 2 << 8;
					moveFlag = 2;
					return;
				}
				
				if( nDispX > 0 && inTile >= sx / 2 )
				{
					px = nXTile * sx + sx / 2 << 8;
					moveFlag = 2;
					return;
				}
			}
			
			if( x < 0 )
			{
				x = endX;
			}
			
			if( x == endX )
			{
				break;
			}
			
			int nQuadrant = ( x >> 8 ) / sx;
			
			if( x > endX )
			{
				x = nQuadrant * sx << 8;
				
				if( x < endX )
				{
					x = endX;
				}
			}
			else if( x < endX )
			{
				x = ( nQuadrant + 1 ) * sx << 8;
				
				if( x > endX )
				{
					x = endX;
				}
			}
			
			if( !endOnPartialTile && x != endX )
			{
				x--;
			}
			
			endOnPartialTile = !endOnPartialTile;
		}
		
		px = x;
		py = nStartY;
	}
	
	/**
	 * Vertical counterpart of slideX with the same alternating walk. The actor check uses
	 * findBlocker on column/row and, for the player while world.bossPresent, also a type 43 in the
	 * cell diagonally left ahead. Each stop snaps py to the centre of the current row band.
	 */
	private void slideY( int endY, LevelView tileMap )
	{
		if( py == endY )
		{
			return;
		}
		
		// vertical steps also use the tile width
		short sx = world.game.tileSet.originX;
		int y = py;
		int x = px;
		int nDispY = endY - py;
		int nYTile = ( y >> 8 ) / sx;
		int nQuadrant = ( y >> 8 ) % sx;
		
		if( nDispY == 0 )
		{
			return;
		}
		
		boolean endOnPartialTile = ( nDispY > 0 ) ? ( nQuadrant == sx - 1 ) : ( nQuadrant != 0 );
		int nDir = ( endY < py ) ? -1 : 1;
		Actor pBlocker = findBlocker( 0, nDir );
		
		// The blocked stop applies only on the near half of the cell: moving up with nQuadrant at
		// most sx/2, or moving down with it at least sx/2.
		if( pBlocker != null && pBlocker != this && pBlocker.active && isBlockedBy( pBlocker ) && ( ( nDispY < 0 && nQuadrant <= ( sx >> 1 ) ) || ( nDispY > 0 && nQuadrant >= ( sx >> 1 ) ) ) )
		{
			py = nYTile * sx + ( sx >> 1 ) << 8;
			moveFlag = 2;
			return;
		}
		
		if( world.bossPresent && this == world.player )
		{
			if( ( pBlocker = findOverlap( -1, nDir ) ) != null && pBlocker != this && pBlocker.active && pBlocker.definition.id == 43 && ( ( nDispY < 0 && nQuadrant <= ( sx >> 1 ) ) || ( nDispY > 0 && nQuadrant >= ( sx >> 1 ) ) ) )
			{
				py = nYTile * sx + ( sx >> 1 ) << 8;
				moveFlag = 2;
				return;
			}
		}
		
		while( true )
		{
			int nRowTile = ( y >> 8 ) / sx;
			
			if( y < 0 )
			{
				nRowTile = -1;
			}
			
			int nYInTile = ( ( y >> 8 ) % sx );
			// Here the player reaches interactAt only inside the loop, with the target one cell
			// past y.
			int tileType = tileMap.tileAtCell( x, y, 0, nDir );
			
			if( tileType == 2 ||
				tileType == 3 )
			{
				if( nDispY < 0 && nYInTile <= sx / 2 )
				{
					if( this == world.player )
					{
						interactAt( x, y + ( sx * nDir << 8 ) );
					}
					
					py = nRowTile * sx + sx / 2 << 8;
					moveFlag = 2;
					return;
				}
				
				if( nDispY > 0 && nYInTile >= sx / 2 )
				{
					if( this == world.player )
					{
						interactAt( x, y + ( sx * nDir << 8 ) );
					}
					
					py = nRowTile * sx + sx / 2 << 8;
					moveFlag = 2;
					return;
				}
			}
			
			if( y < 0 )
			{
				y = endY;
			}
			
			if( y == endY )
			{
				break;
			}
			
			int nTile = ( y >> 8 ) / sx;
			
			if( y > endY )
			{
				y = nTile * sx << 8;
				
				if( y < endY )
				{
					y = endY;
				}
			}
			else if( y < endY )
			{
				y = ( nTile + 1 ) * sx << 8;
				
				if( y > endY )
				{
					y = endY;
				}
			}
			
			if( !endOnPartialTile && y != endY )
			{
				y--;
			}
			
			endOnPartialTile = !endOnPartialTile;
		}
		
		py = y;
		px = x;
	}
	
	/**
	 * Tests the cell dx,dy cells away. Negative coordinates fail, the tile must be type 1, and any
	 * active blocking actor other than this one must be excused by the cases below. Types 31 and
	 * 46, and type 59 moving down, pass at once over the listed ids without the tile test.
	 */
	public boolean canMoveTo( int dx, int dy )
	{
		Actor pB = null;
		short nSize = world.game.tileSet.originX;
		short nYSize = world.game.tileSet.originY;
		
		int nX = px + ( dx * nSize << 8 );
		int nY = py + ( dy * nYSize << 8 );
		
		if( nX < 0 || nY < 0 )
		{
			return false;
		}
		
		int eIdxBlockState = world.tiles.tileAt( nX, nY );
		
		if( ( pB = world.getBlockingSprite( nX, nY, this ) ) != null )
		{
			if( definition.id == 31 || definition.id == 46 || ( definition.id == 59 && dx == 0 && dy == 1 ) )
			{
				switch( pB.definition.id )
				{
					case 33:
					case 37:
					case 41:
					case 48:
					case 49:
					case 52:
					case 58:
					case 68:
					case 69:
					case 70:
						return true;
					
					default:
						break;
				}
			}
			
			// Excused blockers: type 49 for every mover; types 37 and 67, and a type 64 that can
			// itself move down, for category 7 movers; type 8 always. Then come per-mover lists
			// for 44, 36, 39, 38 (same column only), 41 and 56.
			if( ( definition.category == 7 && ( pB.definition.id == 37 || ( pB.definition.id == 64 && pB.canMoveTo( 0, 1 ) ) || pB.definition.id == 67 ) ) || pB.definition.id == 49 )
			{
				pB = null;
			}
			else if( pB.definition.id == 8 )
			{
				pB = null;
			}
			else if( definition.id == 44 )
			{
				if( pB.definition.id == 45 ||
					pB.definition.category == 8 ||
					pB == world.player ||
					( pB.definition.id == 59 && pB.motion.timer == -111 ) )
				{
					pB = null;
				}
			}
			else if( definition.id == 36 )
			{
				if( pB.definition.id == 45 || pB.definition.category == 8 )
				{
					pB = null;
				}
			}
			else if( definition.id == 39 )
			{
				if( pB.definition.id == 3 )
				{
					pB = null;
				}
			}
			else if( definition.id == 38 )
			{
				if( pB.definition.id == 3 && column == pB.column )
				{
					pB = null;
				}
			}
			else if( definition.id == 41 )
			{
				if( pB.definition.id == 3 )
				{
					pB = null;
				}
			}
			else if( definition.id == 56 &&
				pB.definition.id != 56 &&
				pB.definition.id != 46 &&
				pB.definition.id != 7 &&
				pB.definition.id != 13 &&
				pB.definition.id != 6 &&
				pB.definition.id != 5 &&
				pB.definition.id != 12 &&
				pB.definition.id != 4 &&
				pB.definition.id != 24 &&
				pB.definition.id != 2 &&
				pB.definition.id != 25 &&
				pB.definition.id != 26 &&
				world.findSpriteOfType( nX, nY, 56 ) == null )
			{
				pB = null;
			}
		}
		
		// Types 31, 46 and 59 can't enter the cell when its fixed-point position equals the
		// player's exactly, which happens when both this actor and the player sit at cell centres.
		if( world.player != null && nX == world.player.px && nY == world.player.py &&
			( definition.id == 31 || definition.id == 46 || definition.id == 59 ) )
		{
			return false;
		}
		
		return eIdxBlockState == 1 && ( pB == null || !pB.active || pB == this );
	}
}
