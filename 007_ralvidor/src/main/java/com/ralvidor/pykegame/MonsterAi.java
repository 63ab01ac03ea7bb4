/*
 * Runs per-piece monster behaviours as small timer-driven state machines. dispatch picks a
 * behaviour from the field state, and the chosen run routine then treats its state argument as a
 * phase: 0 calls the enter method, 1 calls the tick method, and every other value does nothing.
 * Each tick method lowers timer by the elapsed time through decayTowardZero and, once it reaches
 * zero, performs a step and usually rearms it with randomRange. The fields timer, lastX, lastY,
 * targetX and targetY are shared by all behaviours and mean different things in each, so enter for
 * the current behaviour must run before its tick.
 */
package com.ralvidor.pykegame;

public class MonsterAi {
	
	/**
	 * Selects the behaviour in dispatch. The default 0, and any value outside 8 to 0x12, makes
	 * dispatch do nothing and return 0.
	 */
	public int state = 0;
	/**
	 * Countdown in the same units as the time argument. Tick methods act only when it is exactly
	 * zero.
	 */
	public int timer;
	/**
	 * Usually the piece position recorded on the previous tick, used to tell whether the piece
	 * stood still. Chase reuses it as a second countdown and shoot reuses it as a 4/0 marker.
	 */
	public int lastX;
	public int lastY;
	/**
	 * World-unit landing point for the guard jump, written in guardStep and applied when the start
	 * animation finishes. enterTurn zeroes targetX.
	 */
	public int targetX;
	public int targetY;
	
	/**
	 * Switches on the field this.state, not on the state parameter, which is only forwarded as the
	 * phase. Example: with this.state 0xA and state 1, control goes to runChase and then
	 * tickChase. Every path returns 0.
	 */
	public int dispatch(Piece p, int state, int time, int check, Object other) {
		switch(this.state) {
		case 0:
			return 0;
		case 8:
			return this.runWander(p,state,time,check,other);
		case 9:
			return this.runPatrol(p,state,time,check,other);
		case 0xA:
			return this.runChase(p,state,time,check,other);
		case 0xB:
			return this.runFlee(p,state,time,check,other);
		case 0xC:
			return this.runShoot(p,state,time,check,other);
		case 0xD:
			return this.runSeek(p,state,time,check,other);
		case 0xE:
			return this.runPursue(p,state,time,check,other);
		case 0xF:
			return this.runTurn(p,state,time,check,other);
		case 0x10:
			return this.runAim(p,state,time,check,other);
		case 0x11:
			return this.runGuard(p,state,time,check,other);
		case 0x12:
			return this.runSleep(p,state,time,check,other);
		default:
			return 0;
		}
	}
	
	/**
	 * Phase 0 enters the behaviour and phase 1 advances it. Phases 2 to 8 and any other value are
	 * ignored. Every other run method below has the same shape.
	 */
	public int runWander(Piece p, int state, int time, int check, Object other) {
		
		switch(state) {
		case 0:
			this.enterWander(p);
			break;
		case 1:
			this.tickWander(p,time);
			break;
		case 2:
			break;
		case 3:
			break;
		case 4:
			break;
		case 5:
			break;
		case 6:
			break;
		case 7:
			break;
		case 8:
			break;
		}
		
		return 0;
	}
	
	/**
	 * Records the start position so that the first tick has something to compare against.
	 */
	void enterWander(Piece p) {
			
		this.timer = 300;
			
		p.setAnimation(p.info.idleAnim);
		p.setDirection(4);
			
		this.lastX = p.posX;
		this.lastY = p.posY;
	}
	
	void tickWander(Piece p, int time) {
		// Example: with timer 300 and time 120, timer becomes 180. With time 400 it clamps to 0
		// rather than going negative.
		this.timer = decayTowardZero(this.timer,time);
		
		if(this.timer == 0) {
			this.timer = randomRange(300,800);
			
			// lastX and lastY are refreshed on every tick, so this compares with the previous tick
			// rather than with the last timer expiry.
			if(p.posX == this.lastX && p.posY == this.lastY) {
				p.setDirection(Piece.rotateDirection(p.direction));
			}
			
			// A piece whose info id is 65 drops an actor of type 64 on its own spot at each
			// expiry, unless findActorOfType already finds one there.
			if(p.info.id == 65) {
				
				if(p.world.findActorOfType(p.posX,p.posY,64) == null) {
					p.world.spawnActor((short)64,p.posX,p.posY,0,null,1,-1).centerOnTile();
				}
			}
		}
			
			
		this.lastX = p.posX;
		this.lastY = p.posY;
	}
	
	public int runPatrol(Piece p, int state, int time, int check, Object other) {
		
		switch(state) {
		case 0:
			this.enterPatrol(p);
			break;
		case 1:
			this.tickPatrol(p,time);
			break;
		case 2:
			break;
		case 3:
			break;
		case 4:
			break;
		case 5:
			break;
		case 6:
			break;
		case 7:
			break;
		case 8:
			break;
		}
		
		return 0;
	}
	
	void enterPatrol(Piece p) {
		
		this.timer = 300;
		
		p.setAnimation(p.info.idleAnim);
		p.setDirection(2);
		
		this.lastX = p.posX;
		this.lastY = p.posY;
	}
	
	/**
	 * Unlike wander, the timer is rearmed only when the piece stood still. Otherwise it stays at
	 * zero and the stillness test repeats on the next tick.
	 */
	void tickPatrol(Piece p, int time) {
		
		this.timer = decayTowardZero(this.timer,time);
		
		if(this.timer == 0) {
			if(p.posX == this.lastX && p.posY == this.lastY) {
				this.timer = randomRange(300,800);
				p.setDirection(Piece.rotateDirection(p.direction));
			}
		}
		
		// This check runs on every tick, not only at expiry as in tickWander.
		if(p.info.id == 65) {
			
			if(p.world.findActorOfType(p.posX,p.posY,64) == null) {
				p.world.spawnActor((short)64,p.posX,p.posY,0,null,1,-1).centerOnTile();
			}
		}
			
		this.lastX = p.posX;
		this.lastY = p.posY;
	}
	
	public int runChase(Piece p, int state, int time, int check, Object other) {
		
		switch(state) {
		case 0:
			this.enterChase(p);
			break;
		case 1:
			this.tickChase(p,time);
			break;
		case 2:
			break;
		case 3:
			break;
		case 4:
			break;
		case 5:
			break;
		case 6:
			break;
		case 7:
			break;
		case 8:
			break;
		}
		
		return 0;
	}
	
	void enterChase(Piece p) {
		
		this.timer = 300;
		
		// Starts the second countdown that tickChase decays for id 54 pieces. chaseMove runs
		// before the animation is forced to idle, so it acts on the animation the piece had before
		// entering.
		this.lastX = 2000;
		this.chaseMove(p);
		
		p.setAnimation(p.info.idleAnim);
		p.setDirection(2);
	}
	
	void tickChase(Piece p, int time) {
		this.timer = decayTowardZero(this.timer, time);
		
		if(this.timer == 0) {
			this.timer = randomRange(300,400);
			this.chaseMove(p);
		}
		
		// An id 54 piece that is not onObject scans its eight neighbours. The first neighbour with
		// id 46, 45 or 55 makes it spawn a type 46 actor in its place and mark itself removed. The
		// immediate return means only one replacement is spawned.
		if(p.info.id == 54) {
			
			this.lastX = decayTowardZero(this.lastX,time);
			
			for(int dx = -1; dx < 2; ++dx) {
				for(int dy = -1; dy < 2; ++dy) {
					if(dx != 0 || dy != 0) {
						if(!p.onObject) {
							Piece other = p.getNeighbor(dx,dy);
							if(other != null) {
								if(other.info.id == 46 || other.info.id == 45 || other.info.id == 55) {
									
									p.world.spawnActor((short)46,p.posX,p.posY,0,null,1,-1).centerOnTile();
									p.removed = true;
									return;
								}
							}
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * Advances an animation cycle that depends on isBlocked(0,1). When it is true, idle goes to
	 * start (setting onObject if an object with info sits at the piece's own cell) and start goes
	 * to end. When it is false, idle may begin a sideways move and start returns to idle.
	 */
	void chaseMove(Piece p) {
		
		if(p.isBlocked(0,1)) {
			
			if(p.currentAnim == p.info.animations[p.info.idleAnim]) {
				Piece other = p.getObjectAt(0,0);
				if(other != null) {
					if(other.info != null) {
						p.onObject = true;
					}
				}
				
				p.setDirection(2);
				p.setAnimation(p.info.startAnim);
				
			} else if(p.currentAnim == p.info.animations[p.info.startAnim]) {
				p.setDirection(2);
				p.setAnimation(p.info.endAnim);
			}
		} else {
			if(p.currentAnim == p.info.animations[p.info.idleAnim]) {
				
				Piece other = p.getObjectAt(0,1);		
				// Nothing happens when the cell at (0,1) is empty or holds none of the following:
				// a category 7 object whose path.mode is not -111, a category 6 or 9 object, or an
				// id 54 object.
				if(other == null || (!((other.info.category == 7) && (other.path.mode != -111)) && (other.info.category != 6) && (other.info.category != 9) && (other.info.id != 54))) {
					//do nothing
				} else {
					
					// The right side is tried first. If both right-side cells are blocked but the
					// checks fail, the left side is not tried. Below, "qualifying" means category
					// 7 or 9 or id 54. To go right, (1,-1) must not qualify; then, if (2,0)
					// qualifies, (2,1) must not.
					if(p.isBlocked(1,0) && p.isBlocked(1,1)) {
						
						other = p.getObjectAt(1, -1);
						if(other == null || (other.info.category != 7 && other.info.category != 9 && other.info.id != 54)) {
						
							other = p.getObjectAt(2, 0);
							if(other != null && (other.info.category == 7 || other.info.category == 9 || other.info.id == 54)) {
								
								other = p.getObjectAt(2, 1);
								if(other == null || (other.info.category != 7 && other.info.category != 9 && other.info.id != 54)) {
									
									p.setDirection(4);
									p.setAnimation(p.info.moveAnim);
								}
							} else {
								
								p.setDirection(4);
								p.setAnimation(p.info.moveAnim);
							}
						}

					} else if(p.isBlocked(-1,0) && p.isBlocked(-1,1)) {
						
						// The left side needs only (-1,-1) to be free of a qualifying object
						// before facing 3 and moving.
						other = p.getObjectAt(-1,-1);
						if(other == null || (other.info.category != 7 && other.info.category != 9 && other.info.id != 54)) {

							p.setDirection(3);
							p.setAnimation(p.info.moveAnim);
								
						}
					}
				}
				
				// Cleared on every idle pass while isBlocked(0,1) is false, whether or not a move
				// was chosen.
				if(p.onObject) {
					p.onObject = false;
				}
				
			} else if(p.currentAnim == p.info.animations[p.info.startAnim]) {
				p.setDirection(2);
				p.setAnimation(p.info.idleAnim);
			}
		}
	}
	
	public int runFlee(Piece p, int state, int time, int check, Object other) {
		
		switch(state) {
		case 0:
			this.enterFlee(p);
			break;
		case 1:
			this.tickFlee(p,time);
			break;
		case 2:
			break;
		case 3:
			break;
		case 4:
			break;
		case 5:
			break;
		case 6:
			break;
		case 7:
			break;
		case 8:
			break;
		}
		
		return 0;
	}
	
	void enterFlee(Piece p) {
		
		this.timer = 1000;
		
		// fleeStep picks a move, but the next two lines override it, so entering flee always
		// leaves the piece idle and facing 2.
		this.fleeStep(p);
		p.setAnimation(p.info.idleAnim);
		p.setDirection(2);
	}
	
	void tickFlee(Piece p, int time) {
		this.timer = decayTowardZero(this.timer,time);
		
		if(this.timer == 0) {
			this.timer = randomRange(1000,2000);
			this.fleeStep(p);
		}
	}
	
	/**
	 * Within this method, directions pair with offsets as 2 for (0,1), 1 for (0,-1), 4 for (1,0)
	 * and 3 for (-1,0). The first neighbour of category 8 found in that order wins.
	 */
	void fleeStep(Piece p) {
		
		Piece other = p.getNeighbor(0,1);
		
		if(other != null && other.info.category == 8) {
			p.setDirection(2);
			p.setAnimation(p.info.moveAnim);
			return;
		}
		
		other = p.getNeighbor(0,-1);
		
		if(other != null && other.info.category == 8) {
			p.setDirection(1);
			p.setAnimation(p.info.moveAnim);
			return;
		}
		
		other = p.getNeighbor(1,0);
		
		if(other != null && other.info.category == 8) {
			p.setDirection(4);
			p.setAnimation(p.info.moveAnim);
			return;
		}
		
		other = p.getNeighbor(-1,0);
		
		if(other != null && other.info.category == 8) {
			p.setDirection(3);
			p.setAnimation(p.info.moveAnim);
			return;
		}
		
		// When no category 8 neighbour is found, the roll picks a mode. Above 7 means
		// rotateDirection, 4 to 7 means mode 1, and lower means mode 2. Example: a roll of 5 while
		// facing 4 gives mode 1, which turns the piece to face 1.
		int action = randomRange(0,10);
		
		int direction;
		if(action > 7) {
			direction = this.pickDirection(p,0);
		} else if(action > 3) {
			direction = this.pickDirection(p,1);
		} else {
			direction = this.pickDirection(p,2);
		}
		
		p.setDirection(direction);
		p.setAnimation(p.info.moveAnim);
	}
	
	public int runShoot(Piece p, int state, int time, int check, Object other) {
		
		switch(state) {
		case 0:
			this.enterShoot(p);
			break;
		case 1:
			this.tickShoot(p,time);
			break;
		case 2:
			break;
		case 3:
			break;
		case 4:
			break;
		case 5:
			break;
		case 6:
			break;
		case 7:
			break;
		case 8:
			break;
		}
		
		return 0;
	}
	
	void enterShoot(Piece p) {
		
		this.timer = 800;
		// Marks that a shot is being attempted. shoot resets it to 0 when no side is blocked.
		this.lastX = 4;
		this.shoot(p);
	}
	
	void tickShoot(Piece p, int time) {
		this.timer = decayTowardZero(this.timer, time);
		
		if(this.timer == 0) {
			this.timer = randomRange(800,1000);
			this.shoot(p);
		}
	}
	
	void shoot(Piece p) {
		
		this.lastX = 4;
		
		// warningTimer belongs to the world, so a shot from any shooter holds off all shooters
		// until it drops to 0 or below. It is not lowered here.
		if(p.world.warningTimer <= 0) {
			
			int flags = 0;
			int roll;
			// Bit 0x1 is set on the spawned bolt only when the roll is 1.
			roll = randomRange(1,8);
			if(roll == 1) {
				flags |= 0x1;
			}
			
			Piece bolt = null;
			short blockHeight = p.world.session.level.bannerSprite;
			short blockWidth = p.world.session.level.pendingAction;
			
			// Only the first blocked side, in the order (0,-1), (0,1), (-1,0), (1,0), gets a type
			// 31 actor one cell away. Cell sizes are shifted left 8 to convert to world units.
			// Example: pendingAction 16 puts the actor 4096 units above.
			if(p.isBlocked(0,-1)) {
				p.world.warningTimer = 1600;
				bolt = p.world.spawnActor((short)31,p.posX,p.posY - (blockWidth << 8), flags, null, 1, 11);
			}
			else if(p.isBlocked(0,1)) {
				p.world.warningTimer = 1600;
				bolt = p.world.spawnActor((short)31,p.posX,p.posY + (blockWidth << 8), flags, null, 1, 11);
			}
			else if(p.isBlocked(-1,0)) {
				p.world.warningTimer = 1600;
				bolt = p.world.spawnActor((short)31,p.posX - (blockHeight << 8),p.posY, flags, null, 1, 11);
			}
			else if(p.isBlocked(1,0)) {
				p.world.warningTimer = 1600;
				bolt = p.world.spawnActor((short)31,p.posX + (blockHeight << 8),p.posY, flags, null, 1, 11);
			}
			else {
				this.lastX = 0;
			}
			
			// The frame is refreshed for the shooter and for the new bolt, so both reflect the
			// type 31 actors now around them.
			this.placeTrap(p);
			if(bolt != null) {
				this.placeTrap(bolt);
			}
		}
	}
	
	/**
	 * Looks for a type 31 actor one cell away on each of the four sides and sets the overlay frame
	 * from the resulting pattern. The sixteen branches cover all sixteen free/occupied
	 * combinations. Example: an actor only to the north gives frame 11, and none anywhere gives
	 * frame 13. The method does nothing visible when overlay is null.
	 */
	void placeTrap(Piece p) {
		
		int canPlaceNorth;
		int canPlaceSouth;
		int canPlaceEast;
		int canPlaceWest;
		
		Piece existing;
		int remoteX;
		int remoteY;
		
		short blockHeight = p.world.session.level.bannerSprite;
		short blockWidth = p.world.session.level.pendingAction;
		
		int unitsHeight = blockHeight << 8;
		int unitsWidth = blockWidth << 8;
		
		
		//Check north
		remoteX = p.posX;
		remoteY = p.posY - unitsWidth;
		
		existing = p.world.findActorOfType(remoteX, remoteY, 31);
		
		if(existing == null) {
			canPlaceNorth = 1;
		} else {
			canPlaceNorth = 0;
		}
		
		//Check south
		remoteX = p.posX;
		remoteY = p.posY + unitsWidth;
		
		existing = p.world.findActorOfType(remoteX, remoteY, 31);
		
		if(existing == null) {
			canPlaceSouth = 1;
		} else {
			canPlaceSouth = 0;
		}
		
		//Check east
		remoteX = p.posX + unitsHeight;
		remoteY = p.posY;
		
		existing = p.world.findActorOfType(remoteX, remoteY, 31);
		
		if(existing == null) {
			canPlaceEast = 1;
		} else {
			canPlaceEast = 0;
		}
		
		//Check west
		remoteX = p.posX - unitsHeight;
		remoteY = p.posY;
		
		
		existing = p.world.findActorOfType(remoteX, remoteY, 31);
		
		if(existing == null) {
			canPlaceWest = 1;
		} else {
			canPlaceWest = 0;
		}
		
		//Pick the overlay frame from the free sides
		
		if(p.overlay != null) {
			if(canPlaceNorth != 0 && canPlaceSouth != 0 && canPlaceEast != 0 && canPlaceWest != 0) {
				p.overlay.setFrame(13);
			}
			else if(canPlaceNorth != 0 && canPlaceSouth != 0 && canPlaceEast != 0 && canPlaceWest == 0) {
				p.overlay.setFrame(12);
			}
			else if(canPlaceNorth != 0 && canPlaceSouth != 0 && canPlaceEast == 0 && canPlaceWest != 0) {
				p.overlay.setFrame(9);
			}
			else if(canPlaceNorth != 0 && canPlaceSouth == 0 && canPlaceEast != 0 && canPlaceWest != 0) {
				p.overlay.setFrame(10);
			}
			else if(canPlaceNorth == 0 && canPlaceSouth != 0 && canPlaceEast != 0 && canPlaceWest != 0) {
				p.overlay.setFrame(11);
			}
			else if(canPlaceNorth != 0 && canPlaceSouth == 0 && canPlaceEast != 0 && canPlaceWest == 0) {
				p.overlay.setFrame(1);
			}
			else if(canPlaceNorth != 0 && canPlaceSouth == 0 && canPlaceEast == 0 && canPlaceWest != 0) {
				p.overlay.setFrame(7);
			}
			else if(canPlaceNorth == 0 && canPlaceSouth != 0 && canPlaceEast != 0 && canPlaceWest == 0) {
				p.overlay.setFrame(3);
			}
			else if(canPlaceNorth == 0 && canPlaceSouth != 0 && canPlaceEast == 0 && canPlaceWest != 0) {
				p.overlay.setFrame(5);
			}
			else if(canPlaceNorth == 0 && canPlaceSouth == 0 && canPlaceEast == 0 && canPlaceWest == 0) {
				p.overlay.setFrame(8);
			}
			else if(canPlaceNorth != 0 && canPlaceSouth != 0 && canPlaceEast == 0 && canPlaceWest == 0) {
				p.overlay.setFrame(15);
			}
			else if(canPlaceNorth == 0 && canPlaceSouth == 0 && canPlaceEast != 0 && canPlaceWest != 0) {
				p.overlay.setFrame(14);
			}
			else if(canPlaceNorth != 0 && canPlaceSouth == 0 && canPlaceEast == 0 && canPlaceWest == 0) {
				p.overlay.setFrame(0);
			}
			else if(canPlaceNorth == 0 && canPlaceSouth != 0 && canPlaceEast == 0 && canPlaceWest == 0) {
				p.overlay.setFrame(4);
			}
			else if(canPlaceNorth == 0 && canPlaceSouth == 0 && canPlaceEast != 0 && canPlaceWest == 0) {
				p.overlay.setFrame(2);
			}
			else if(canPlaceNorth == 0 && canPlaceSouth == 0 && canPlaceEast == 0 && canPlaceWest != 0) {
				p.overlay.setFrame(6);
			}
		}
	}
	
	public int runSeek(Piece p, int state, int time, int check, Object other) {
		
		switch(state) {
		case 0:
			this.enterSeek(p);
			break;
		case 1:
			this.tickSeek(p,time);
			break;
		case 2:
			break;
		case 3:
			break;
		case 4:
			break;
		case 5:
			break;
		case 6:
			break;
		case 7:
			break;
		case 8:
			break;
		}
		
		return 0;
	}
	
	void enterSeek(Piece p) {
		
		this.timer = 400;
		this.seekStep(p);
		
		this.lastX = p.posX;
		this.lastY = p.posY;
	}
	
	/**
	 * Like tickPatrol, the timer is rearmed only when the piece has not moved since the previous
	 * tick.
	 */
	void tickSeek(Piece p, int time) {
		this.timer = decayTowardZero(this.timer, time);
		
		if(this.timer == 0) {
			if(p.posX == this.lastX && p.posY == this.lastY) {
				this.timer = randomRange(400,500);
				this.seekStep(p);
			}
		}
		
		this.lastX = p.posX;
		this.lastY = p.posY;
	}
	
	/**
	 * Acts only while idle, so a piece still running its move animation keeps going. The roll
	 * split is the same as in fleeStep.
	 */
	void seekStep(Piece p) {
		
		if(p.currentAnim == p.info.animations[p.info.idleAnim]) {
			int action = randomRange(0,10);
			
			int direction;
			if(action > 7) {
				direction = this.pickDirection(p,0);
			} else if(action > 3) {
				direction = this.pickDirection(p,1);
			} else {
				direction = this.pickDirection(p,2);
			}
			
			p.setDirection(direction);
			p.setAnimation(p.info.moveAnim);
		}
	}
	
	public int runPursue(Piece p, int state, int time, int check, Object other) {
		
		switch(state) {
		case 0:
			this.enterPursue(p);
			break;
		case 1:
			this.tickPursue(p,time);
			break;
		case 2:
			break;
		case 3:
			break;
		case 4:
			break;
		case 5:
			break;
		case 6:
			break;
		case 7:
			break;
		case 8:
			break;
		}
		
		return 0;
	}
	
	void enterPursue(Piece p) {
		
		this.timer = 400;
		this.pursueStep(p);
		
		this.lastX = p.posX;
		this.lastY = p.posY;
	}
	
	void tickPursue(Piece p, int time) {
		
		this.timer = decayTowardZero(this.timer,time);
		
		if(this.timer == 0) {
			if(p.posX == this.lastX && p.posY == this.lastY) {
				this.timer = randomRange(400,800);
				this.pursueStep(p);
			}
		}
		
		this.lastX = p.posX;
		this.lastY = p.posY;
	}
	
	/**
	 * Cycles facing 2, then 3, then 1, then 4, which matches pickDirection mode 2. A direction
	 * outside 1 to 4 is left unchanged here, but the move animation still starts.
	 */
	void pursueStep(Piece p) {
		if(p.currentAnim == p.info.animations[p.info.idleAnim]) {
			if(p.direction == 2) {
				p.setDirection(3);
			} else if(p.direction == 3) {
				p.setDirection(1);
			} else if(p.direction == 1) {
				p.setDirection(4);
			} else if(p.direction == 4) {
				p.setDirection(2);
			}
			
			p.setAnimation(p.info.moveAnim);
		}
	}
	public int runTurn(Piece p, int state, int time, int check, Object other) {
		
		switch(state) {
		case 0:
			this.enterTurn(p);
			break;
		case 1:
			this.tickTurn(p,time);
			break;
		case 2:
			break;
		case 3:
			break;
		case 4:
			break;
		case 5:
			break;
		case 6:
			break;
		case 7:
			break;
		case 8:
			break;
		}
		
		return 0;
	}
	
	void enterTurn(Piece p) {
		
		this.timer = 400;
		this.turnStep(p);
		
		this.lastX = p.posX;
		this.lastY = p.posY;
		this.targetX = 0;
		// turnStep has already used the old facing, so this only sets the starting facing for
		// later turns.
		p.setDirection(3);
	}
	
	void tickTurn(Piece p, int time) {
		
		this.timer = decayTowardZero(this.timer,time);
		
		if(this.timer == 0) {
			if(p.posX == this.lastX && p.posY == this.lastY) {
				this.timer = randomRange(400,800);
				this.turnStep(p);
			}
			
			// This runs whenever timer is zero. Because the timer is not rearmed while the piece
			// moves, that means on every such tick. The later checks override the earlier ones, so
			// with category 9 both below and to the right, the piece ends facing 4.
			if(p.currentAnim == p.info.animations[p.info.moveAnim]) {
				if(p.isAligned()) {
					
					Piece other;
					
					other = p.getNeighbor(0,1);
					if(other != null && other.info.category == 9) {
						p.setDirection(2);
					}
					
					other = p.getNeighbor(0,-1);
					if(other != null && other.info.category == 9) {
						p.setDirection(1);
					}
					
					other = p.getNeighbor(-1,0);
					if(other != null && other.info.category == 9) {
						p.setDirection(3);
					}
					
					other = p.getNeighbor(1,0);
					if(other != null && other.info.category == 9) {
						p.setDirection(4);
					}
				}
			}
		}
		
		
		this.lastX = p.posX;
		this.lastY = p.posY;
	}
	
	/**
	 * Cycles facing 2, then 4, then 1, then 3, which matches pickDirection mode 1.
	 */
	void turnStep(Piece p) {
		
		if(p.currentAnim == p.info.animations[p.info.idleAnim]) {
			if(p.direction == 2) {
				p.setDirection(4);
			} else if(p.direction == 4) {
				p.setDirection(1);
			} else if(p.direction == 1) {
				p.setDirection(3);
			} else if(p.direction == 3) {
				p.setDirection(2);
			}
			
			p.setAnimation(p.info.moveAnim);
		}
	}
	
	public int runAim(Piece p, int state, int time, int check, Object other) {
		
		switch(state) {
		case 0:
			this.enterAim(p);
			break;
		case 1:
			this.tickAim(p,time);
			break;
		case 2:
			break;
		case 3:
			break;
		case 4:
			break;
		case 5:
			break;
		case 6:
			break;
		case 7:
			break;
		case 8:
			break;
		}
		
		return 0;
	}
	
	void enterAim(Piece p) {
		
		this.timer = 400;
		this.aimStep(p);
	}
	
	void tickAim(Piece p, int time) {
		
		this.timer = decayTowardZero(this.timer,time);
		
		if(this.timer == 0) {
			this.timer = randomRange(400,800);
			this.aimStep(p);
		}
	}
	
	/**
	 * Runs a two-step hop. From the start animation it picks a destination and switches to move.
	 * From move it lands on path.destX/destY with a random facing and goes idle. Any other
	 * animation is left alone.
	 */
	void aimStep(Piece p) {
		
		if(p.currentAnim == p.info.animations[p.info.startAnim]) {
			this.scanArea(p,4,4);
			p.setAnimation(p.info.moveAnim);
		}
		else if(p.currentAnim == p.info.animations[p.info.moveAnim]) {
			// Snaps the piece to the destination cell that scanArea picked.
			p.posX = p.path.destX;
			p.posY = p.path.destY;
			
			int direction;
			// Values 0, 1 and 2 give facings 2, 1 and 4. Anything else gives 3.
			int rand = randomRange(0,3);
			if(rand == 0) {
				direction = 2;
			} else if(rand == 1) {
				direction = 1;
			} else if(rand == 2) {
				direction = 4;
			} else {
				direction = 3;
			}
			
			p.setDirection(direction);
			
			p.setAnimation(p.info.idleAnim);
		}
	}
	
	/**
	 * With dx and dy of 4, offsets -2 to 1 are scanned on each axis, X outer, which makes 16
	 * cells. Each cell where isBlocked is true becomes a candidate, and a 1-in-4 roll takes it at
	 * once. Otherwise the last such cell scanned wins, or the piece's own position if there is
	 * none. Example: scanX -2 with bannerSprite 16 gives posX - 8192.
	 */
	void scanArea(Piece p, int dx, int dy) {
		
		short blockHeight = p.world.session.level.bannerSprite;
		short blockWidth = p.world.session.level.pendingAction;
		
		int limitHalfX = dx / 2;
		int limitHalfY = dy / 2;
		
		int scanX; //block coordinates to check with p.isBlocked()
		int scanY; //these need to be multiplied by the block size
		
		int freeX;
		int freeY;
		
		freeX = p.posX;
		freeY = p.posY;
		
		
		for(scanX = -limitHalfX; scanX < limitHalfX; ++scanX) {
			for(scanY = -limitHalfY; scanY < limitHalfY; ++scanY) {
				
				if(p.isBlocked(scanX,scanY)) {
					freeX = p.posX + ((scanX * blockHeight) << 8);
					freeY = p.posY + ((scanY * blockWidth) << 8);
					
					if(randomRange(1,4) == 1) {
						p.path.destX = freeX;
						p.path.destY = freeY;
						return;
					}
				}
			}
		}
		
		p.path.destX = freeX;
		p.path.destY = freeY;
	}
	
	public int runGuard(Piece p, int state, int time, int check, Object other) {
		
		switch(state) {
		case 0:
			this.enterGuard(p);
			break;
		case 1:
			this.tickGuard(p,time);
			break;
		case 2:
			break;
		case 3:
			break;
		case 4:
			break;
		case 5:
			break;
		case 6:
			break;
		case 7:
			break;
		case 8:
			break;
		}
		
		return 0;
	}
	
	/**
	 * lastX and lastY are not set here, so the first stillness test in guardStep compares against
	 * whatever an earlier behaviour left in them.
	 */
	void enterGuard(Piece p) {
		
		this.timer = 400;
		p.setDirection(4);
	}
	
	void tickGuard(Piece p, int time) {
			
		this.timer = decayTowardZero(this.timer,time);
		
		if(this.timer == 0) {
			this.timer = randomRange(400,800);
			this.guardStep(p);
		}
		
		this.lastX = p.posX;
		this.lastY = p.posY;
	}
	
	/**
	 * Runs a three-phase jump. From idle it watches the player. When the start animation finishes,
	 * the piece moves to targetX/targetY and plays move. When move finishes, it returns to idle.
	 */
	void guardStep(Piece p) {

		if(p.currentAnim == p.info.animations[p.info.startAnim]) {
			if(p.animator.isDone()) {
				
				p.posX = this.targetX;
				p.posY = this.targetY;
				
				p.setAnimation(p.info.moveAnim);
			}
			
		} else if(p.currentAnim == p.info.animations[p.info.moveAnim]) {
			
			if(p.animator.isDone()) {
				p.setAnimation(p.info.idleAnim);
			}
		} else if(p.currentAnim == p.info.animations[p.info.idleAnim]) {
			
			if(p.posX == this.lastX && p.posY == this.lastY) {
				p.setDirection(Piece.rotateDirection(p.direction));
			}
			
			short blockHeight = p.world.session.level.bannerSprite;
			short blockWidth = p.world.session.level.pendingAction;
			
			if(p.world.player == null) {
				return;
			}
			
			// The subtraction binds before the shift. Example: a gap of 2048 units with
			// pendingAction 16 gives 8 / 16 = 0, which counts as the same row.
			int dy = (p.posY - p.world.player.posY >> 8) / blockWidth;
			if(dy < 0) {
				dy = (int) -dy;
			}
			
			if(dy < 1) {
				
				int i;
				
				boolean flag = true;
				
				int dx;
				// With the piece right of the player, offsets 0 to dx-1 must all report isBlocked
				// before it faces 3. When dx is 0 the loop never runs and the facing changes
				// anyway. The mirror case uses -dx and faces 4.
				dx = (p.posX - p.world.player.posX >> 8) / blockHeight;
				
				if(p.posX > p.world.player.posX) {
					for(i = 0; i < dx; ++i) {
						if(!p.isBlocked(-i,0)) {
							flag = false;
							break;
						}
					}
					
					if(flag) {
						p.setDirection(3);
						return;
					}
				} else {
					for(i = 0; i < -dx; ++i) {
						if(!p.isBlocked(i,0)) {
							flag = false;
							break;
						}
					}
					
					if(flag) {
						p.setDirection(4);
						return;
					}
				}
			} else {
				
				int count = 0;
				
				// Counts consecutive cells right of the player that are isBlocked and have no
				// neighbour piece, stopping at the first failure.
				for(int i = 1; i <= 4; ++i) {
					if(p.world.player.isBlocked(i,0) && p.world.player.getNeighbor(i,0) == null) {
						count++;
					} else {
						break;
					}
				}
				if(count == 4) {
					
					this.targetX = p.world.player.posX + ((blockHeight * 4) << 8);
					// Snaps to the middle of the player's cell using bannerSprite for Y. Example:
					// playerY 5000 with bannerSprite 16 gives 19 / 16 * 16 = 16, then 24, then
					// 6144.
					this.targetY = (p.world.player.posY >> 8) / blockHeight * blockHeight;
					this.targetY = this.targetY + (blockHeight / 2);
					this.targetY = this.targetY << 8;
										
					p.setAnimation(p.info.startAnim);
				}
				
				count = 0;
				
				// The left side is checked after the right, so when both have four clear cells its
				// target wins and setAnimation runs twice.
				for(int i = 1; i <= 4; ++i) {
					if(p.world.player.isBlocked(-i,0) && p.world.player.getNeighbor(-i,0) == null) {
						count++;
					} else {
						break;
					}
				}
				
				if(count == 4) {
					
					this.targetX = p.world.player.posX - ((blockHeight * 4) << 8);
					this.targetY = (p.world.player.posY >> 8) / blockHeight * blockHeight;
					this.targetY = this.targetY + (blockHeight / 2);
					this.targetY = this.targetY << 8;
					
					p.setAnimation(p.info.startAnim);
				}
					
			}
		}
	}
	
	public int runSleep(Piece p, int state, int time, int check, Object other) {
		
		switch(state) {
		case 0:
			this.enterSleep(p);
			break;
		case 1:
			this.tickSleep(p,time);
			break;
		case 2:
			break;
		case 3:
			break;
		case 4:
			break;
		case 5:
			break;
		case 6:
			break;
		case 7:
			break;
		case 8:
			break;
		}
		
		return 0;
	}
	
	void enterSleep(Piece p) {
		this.timer = 2000;
	}
	
	void tickSleep(Piece p, int time) {
		
		this.timer = decayTowardZero(this.timer,time);
		
		if(this.timer == 0) {
			this.timer = randomRange(2000,3000);
			this.placeTrapAndTurn(p);
		}
	}
	
	/**
	 * Spawns a type 58 actor one cell ahead in the facing direction, only if isBlocked is true
	 * there, passing the facing as the sixth argument. The piece rotates afterwards whether or not
	 * anything spawned.
	 */
	void placeTrapAndTurn(Piece p) {
		
		short blockHeight = p.world.session.level.bannerSprite;
		short blockWidth = p.world.session.level.pendingAction;
		
		if(p.direction == 1 && p.isBlocked(0,-1)) {
			p.world.spawnActor((short)58,p.posX,p.posY - (blockWidth << 8), 0, null, 1, 17).centerOnTile();
		}
		
		else if(p.direction == 2 && p.isBlocked(0,1)) {
			p.world.spawnActor((short)58,p.posX,p.posY + (blockWidth << 8), 0, null, 2, 17).centerOnTile();
		}
		
		else if(p.direction == 3 && p.isBlocked(-1,0)) {
			p.world.spawnActor((short)58,p.posX - (blockHeight << 8),p.posY, 0, null, 3, 17).centerOnTile();
		}
		
		else if(p.direction == 4 && p.isBlocked(1, 0)) {
			p.world.spawnActor((short)58,p.posX + (blockHeight << 8),p.posY, 0, null, 4, 17).centerOnTile();
		}
			
		p.setDirection(Piece.rotateDirection(p.direction));
	}
	
	/**
	 * Mode 1 cycles 1 to 3 to 2 to 4 and mode 2 is its exact reverse. Directions outside 1 to 4
	 * map to 2 in mode 1 and to 1 in mode 2.
	 */
	int pickDirection(Piece p, int mode)
	 {
		int dir;
		if(mode == 0) {
			dir = Piece.rotateDirection(p.direction);
		} else if(mode == 1) {
			
			if(p.direction == 1) {
				dir = 3;
			} else if(p.direction == 4) {
				dir = 1;
			} else if(p.direction == 2) {
				dir = 4;
			} else {
				dir = 2;
			}
		} else {
			if(p.direction == 1) {
				dir = 4;
			} else if(p.direction == 4) {
				dir = 2;
			} else if(p.direction == 2) {
				dir = 3;
			} else {
				dir = 1;
			}
		}
		
		return dir;
	}
	
	/**
	 * Example: (300, 120) gives 180, and (250, 300) gives 0.
	 */
	public static int decayTowardZero(int value, int amount)
	 {
		int decayedValue;
		if(value < amount)
			decayedValue = 0;
		else
			decayedValue = value - amount;
		return decayedValue;
	}
	
	/**
	 * Every random choice in this class goes through this wrapper, so changing it affects all
	 * behaviours at once.
	 */
	public static int randomRange(int min, int max) {
		return PykeGame.randomRange(min,max);
	}
}
