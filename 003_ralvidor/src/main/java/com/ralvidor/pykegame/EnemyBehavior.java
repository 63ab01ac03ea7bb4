/*
 * Drives enemy movement in a tile grid. handleEvent picks a behaviour from the state field and
 * sets it up on event 0. On event 1 it counts timer down by dt, acts each time the timer reaches
 * zero, and in most states draws a fresh random delay. Positions use fixed point with 8 fractional
 * bits, and one cell is the tile set's originX or originY shifted left by 8, so moves and spawns
 * step whole cells. The helpers turn, fall, shoot or hop the Actor through setDirection and
 * setAction, and several states save its position in anchorX and anchorY after each update to
 * notice when it made no progress. Each instance belongs to one actor; across instances only the
 * static counter behind serial and world fields such as bonusTimer are shared.
 */
package com.ralvidor.pykegame;

public final class EnemyBehavior {

	/**
	 * Selects the behaviour run by handleEvent; 0 and any value without a case make it do nothing.
	 */
	public int state = 0;
	/**
	 * Countdown lowered by dt on each update; the behaviour acts when it reaches 0.
	 */
	public int timer;
	/**
	 * Meaning depends on the state: the position seen at the previous update (states 8, 9, 13 to
	 * 15 and 17), a countdown started at 2000 (10), a value of 4 or 0 set by fireShot (12), or the
	 * target position (19).
	 */
	public int anchorX;
	public int anchorY;
	/**
	 * Holds the jump target x in state 17, and in state 19 is non-zero while the actor retraces
	 * its trail back to its start.
	 */
	public int phase;
	/**
	 * Start position in state 19, compared after each backward step to end the retrace; state 17
	 * reuses startX as the jump target y.
	 */
	private int startX;
	private int startY;
	/**
	 * Copied onto every trail piece that state 19 spawns, tying the pieces to this instance.
	 */
	public int serial;

	/**
	 * Shared by all instances and pre-incremented in state 19 setup, so the first serial handed
	 * out is 1 and each later one is larger.
	 */
	private static int instanceCount = 0;

	// event_type 0 initialises the behaviour, 1 advances it by dt
	public final int handleEvent(Actor e, int event_type, int dt, int extra, Object userData) {
		// Every path returns 0; all effects go through the Actor and its world.
		switch (this.state) {
			case 0:
				return 0;

			case 8: {
				switch (event_type) {
				case 0:
					// Directions 1, 2, 3 and 4 mean up, down, left and right, as the canMoveTo
					// offsets in states 18 and 19 show; this state starts walking right after a
					// first delay of 300.
					timer = 300;
					e.setAction(e.definition.health);
					e.setDirection(4);
					break;
				case 1:
					timer = subtractClamped(timer, dt);
					if (timer == 0) {
						timer = PykeGame.randomRange(300, 800);

						// turn around when no progress was made since the last update
						if (e.px == anchorX && e.py == anchorY) {
							e.setDirection(Actor.oppositeDirection(e.direction));
						}

						// leave a marker on the current spot unless one is already there
						if (e.definition.id == 68 && e.world.findSpriteOfTypeAt(e.px, e.py, 67) == null) {
							Actor m = e.world.spawnSprite((short) 67, e.px, e.py, 0, null, 1, -1);
							m.snapToGrid();
						}
					}
					break;
				default:
					return 0;
				}
				// Saved after every update, not only on expiry, so the stuck test compares against
				// the position one update earlier; an unknown event returns before reaching this.
				anchorX = e.px;
				anchorY = e.py;
				return 0;
			}

			case 9: {
				switch (event_type) {
				case 0:
					timer = 300;
					e.setAction(e.definition.health);
					e.setDirection(2);
					break;
				case 1:
					timer = subtractClamped(timer, dt);
					// Unlike state 8, the timer is reloaded only when the actor is also stuck, so
					// once it hits 0 the test repeats on every update until the actor stalls.
					if (timer == 0 && e.px == anchorX && e.py == anchorY) {
						timer = PykeGame.randomRange(300, 800);
						e.setDirection(Actor.oppositeDirection(e.direction));
					}
					// Runs on every update here, not only when the timer expires as in state 8.
					if (e.definition.id == 68 && e.world.findSpriteOfTypeAt(e.px, e.py, 67) == null) {
						Actor m = e.world.spawnSprite((short) 67, e.px, e.py, 0, null, 1, -1);
						m.snapToGrid();
					}
					break;
				default:
					return 0;
				}
				anchorX = e.px;
				anchorY = e.py;
				return 0;
			}

			case 10: {
				switch (event_type) {
				case 0:
					timer = 300;
					// Here anchorX is a countdown from 2000, lowered by dt below for id 57, not a
					// position.
					anchorX = 2000;
					navigateTile(e);
					e.setAction(e.definition.health);
					e.setDirection(2);
					break;
				case 1:
					timer = subtractClamped(timer, dt);
					if (timer == 0) {
						timer = PykeGame.randomRange(300, 400);
						navigateTile(e);
					}
					if (e.definition.id == 57) {
						anchorX = subtractClamped(anchorX, dt);
						// turn into type 49 when touching a neighbour of type 48, 49 or 58
						for (int nx = -1; nx < 2; nx++) {
							for (int ny = -1; ny < 2; ny++) {
								Actor m;
								// Checks the eight surrounding cells, skipping the actor's own,
								// and only while it is not falling; returning at once after the
								// first match spawns a single type 49 entity.
								if ((nx != 0 || ny != 0) && !e.falling && (m = e.findBlocker(nx, ny)) != null
										&& (m.definition.id == 49 || m.definition.id == 48 || m.definition.id == 58)) {
									Actor spawned = e.world.spawnSprite((short) 49, e.px, e.py, 0, null, 1, -1);
									spawned.snapToGrid();
									e.finished = true;
									return 0;
								}
							}
						}
					}
					break;
				default:
					break;
				}
				return 0;
			}

			case 11: {
				switch (event_type) {
				case 0:
					// State 11 waits longer than the others: 1000 at first, then 1000 to 2000
					// between food checks.
					timer = 1000;
					seekFood(e);
					e.setAction(e.definition.health);
					e.setDirection(2);
					break;
				case 1:
					timer = subtractClamped(timer, dt);
					if (timer == 0) {
						timer = PykeGame.randomRange(1000, 2000);
						seekFood(e);
					}
					break;
				default:
					break;
				}
				return 0;
			}

			case 12: {
				switch (event_type) {
				case 0:
					timer = 800;
					// fireShot writes anchorX itself, so this value is replaced at once.
					anchorX = 4;
					fireShot(e);
					break;
				case 1:
					timer = subtractClamped(timer, dt);
					if (timer == 0) {
						timer = PykeGame.randomRange(800, 1000);
						fireShot(e);
					}
					break;
				default:
					break;
				}
				return 0;
			}

			case 13: {
				switch (event_type) {
				case 0:
					timer = 400;
					randomTurn(e);
					break;
				case 1:
					timer = subtractClamped(timer, dt);
					// As in state 9, the delay reloads only when the actor has not moved, so at 0
					// the turn is retried on each update.
					if (timer == 0 && e.px == anchorX && e.py == anchorY) {
						timer = PykeGame.randomRange(400, 500);
						randomTurn(e);
					}
					break;
				default:
					return 0;
				}
				anchorX = e.px;
				anchorY = e.py;
				return 0;
			}

			case 14: {
				switch (event_type) {
				case 0:
					timer = 400;
					turnRight(e);
					break;
				case 1:
					timer = subtractClamped(timer, dt);
					if (timer == 0 && e.px == anchorX && e.py == anchorY) {
						timer = PykeGame.randomRange(400, 800);
						turnRight(e);
					}
					break;
				default:
					return 0;
				}
				anchorX = e.px;
				anchorY = e.py;
				return 0;
			}

			case 15: {
				switch (event_type) {
				case 0:
					timer = 400;
					// setDirection(3) below replaces any direction turnLeft chose, though the
					// action turnLeft set stays.
					turnLeft(e);
					anchorX = e.px;
					anchorY = e.py;
					phase = 0;
					e.setDirection(3);
					break;
				case 1:
					timer = subtractClamped(timer, dt);
					// timer is reloaded only inside the stuck branch, so after the first expiry
					// both checks below run on every update until the actor stalls.
					if (timer == 0) {
						// turn when no progress was made since the last update
						if (e.px == anchorX && e.py == anchorY) {
							timer = PykeGame.randomRange(400, 800);
							turnLeft(e);
						}
						if (e.action == e.definition.frames[e.definition.damage] && e.isAtRest()) {
							Actor m;
							// head towards an adjacent entity of category 9
							if ((m = e.findBlocker(0, 1)) != null && m.definition.category == 9)
								e.setDirection(2);
							// Later matches override earlier ones, so with several category 9
							// neighbours right wins, then left, then up, then down.
							if ((m = e.findBlocker(0, -1)) != null && m.definition.category == 9)
								e.setDirection(1);
							if ((m = e.findBlocker(-1, 0)) != null && m.definition.category == 9)
								e.setDirection(3);
							if ((m = e.findBlocker(1, 0)) != null && m.definition.category == 9)
								e.setDirection(4);
						}
					}
					anchorX = e.px;
					anchorY = e.py;
					break;
				default:
					break;
				}
				return 0;
			}

			case 16: {
				switch (event_type) {
				case 0:
					timer = 400;
					searchAndMove(e);
					break;
				case 1:
					timer = subtractClamped(timer, dt);
					if (timer == 0) {
						timer = PykeGame.randomRange(400, 800);
						searchAndMove(e);
					}
					break;
				default:
					break;
				}
				return 0;
			}

			case 17: {
				switch (event_type) {
				case 0:
					timer = 400;
					e.setDirection(4);
					break;
				case 1:
					timer = subtractClamped(timer, dt);
					if (timer == 0) {
						timer = PykeGame.randomRange(400, 800);
						// Three actions form a cycle checked on each expiry: health looks for the
						// player and may start score; once the score animation finishes the actor
						// is moved to the target and switches to damage; once that finishes it
						// returns to health.
						if (e.action == e.definition.frames[e.definition.score]) {
							// jump to the stored target once the animation has played
							if (e.sprite.isFinished()) {
								// In this state phase and startX hold the jump target x and y,
								// both in the same 8-bit fixed point as e.px and e.py.
								e.px = phase;
								e.py = startX;
								e.setAction(e.definition.damage);
							}
						} else if (e.action == e.definition.frames[e.definition.damage]) {
							if (e.sprite.isFinished()) {
								e.setAction(e.definition.health);
							}
						} else if (e.action == e.definition.frames[e.definition.health]) {
							if (e.px == anchorX && e.py == anchorY) {
								e.setDirection(Actor.oppositeDirection(e.direction));
							}
							short cellW = e.world.tiles.tileSet.originX;
							short cellH = e.world.tiles.tileSet.originY;
							if (e.world.player != null) {
								// Shift binds looser than subtraction, so this is the pixel gap
								// (e.py - player.py) >> 8 divided by the cell height; with cellH
								// 16 a gap of 10 pixels gives 0, which counts as the same row.
								int rows = (e.py - e.world.player.py >> 8) / cellH;
								int absRows = rows;
								if (rows < 0) {
									absRows = -absRows;
								}
								if (absRows < 1) {
									// same row as the player: face it if the way is clear
									boolean clear = true;
									// Example with cellW 16 and the actor 48 pixels right of the
									// player: cols is 3, the loop tests offsets 0, -1 and -2, and
									// if all are open the actor faces left.
									int cols = (e.px - e.world.player.px >> 8) / cellW;
									if (e.px > e.world.player.px) {
										for (int i = 0; i < cols; i++) {
											if (!e.canMoveTo(-i, 0)) {
												clear = false;
												break;
											}
										}
										if (clear) {
											e.setDirection(3);
										}
									} else {
										// cols is zero or negative here; when both x values are
										// equal the loop does not run and the actor faces right.
										int count = -cols;
										for (int i = 0; i < count; i++) {
											if (!e.canMoveTo(i, 0)) {
												clear = false;
												break;
											}
										}
										if (clear) {
											e.setDirection(4);
										}
									}
								} else {
									// pick a spot four free tiles beside the player
									int free = 0;
									// Counts up to four consecutive cells right of the player that
									// are both passable and empty; the jump is set up only if all
									// four qualify.
									for (int i = 1; i <= 4 && e.world.player.canMoveTo(i, 0)
											&& e.world.player.findBlocker(i, 0) == null; i++) {
										free++;
									}
									if (free == 4) {
										// cellW << 2 << 8 is four cells in fixed point, e.g. 16 <<
										// 2 << 8 = 16384.
										phase = e.world.player.px + (cellW << 2 << 8);
										// The addition binds before << 8: the player's pixel y is
										// rounded down to a multiple of cellW and half of cellW is
										// added, e.g. cellW 16 and y 37 give 32 + 8 = 40, then 40
										// << 8.
										startX = (e.world.player.py >> 8) / cellW * cellW + cellW / 2 << 8;
										e.setAction(e.definition.score);
									}
									free = 0;
									// The left side is tested after the right, so when both are
									// free the left target overwrites the right one.
									for (int i = 1; i <= 4 && e.world.player.canMoveTo(-i, 0)
											&& e.world.player.findBlocker(-i, 0) == null; i++) {
										free++;
									}
									if (free == 4) {
										phase = e.world.player.px - (cellW << 2 << 8);
										startX = (e.world.player.py >> 8) / cellW * cellW + cellW / 2 << 8;
										e.setAction(e.definition.score);
									}
								}
							}
						}
					}
					anchorX = e.px;
					anchorY = e.py;
					break;
				default:
					break;
				}
				return 0;
			}

			case 18: {
				switch (event_type) {
				case 0:
					timer = 2000;
					break;
				case 1:
					timer = subtractClamped(timer, dt);
					if (timer == 0) {
						timer = PykeGame.randomRange(2000, 3000);
						short cellW = e.world.tiles.tileSet.originX;
						short cellH = e.world.tiles.tileSet.originY;
						// shoot in the facing direction, then turn around
						if (e.direction == 1 && e.canMoveTo(0, -1)) {
							// The shot appears one cell ahead, carrying the facing as its
							// direction; if that cell is blocked nothing spawns, yet the turn
							// below still happens.
							Actor m = e.world.spawnSprite((short) 61, e.px, e.py - (cellH << 8), 0, null, 1, 17);
							m.snapToGrid();
						} else if (e.direction == 2 && e.canMoveTo(0, 1)) {
							Actor m = e.world.spawnSprite((short) 61, e.px, e.py + (cellH << 8), 0, null, 2, 17);
							m.snapToGrid();
						} else if (e.direction == 3 && e.canMoveTo(-1, 0)) {
							Actor m = e.world.spawnSprite((short) 61, e.px - (cellW << 8), e.py, 0, null, 3, 17);
							m.snapToGrid();
						} else if (e.direction == 4 && e.canMoveTo(1, 0)) {
							Actor m = e.world.spawnSprite((short) 61, e.px + (cellW << 8), e.py, 0, null, 4, 17);
							m.snapToGrid();
						}
						e.setDirection(Actor.oppositeDirection(e.direction));
					}
					break;
				default:
					break;
				}
				return 0;
			}

			case 19: {
				switch (event_type) {
				case 0:
					timer = 3000;
					anchorX = 0;
					anchorY = 0;
					phase = 0;
					startX = e.px;
					startY = e.py;
					// serial is drawn before the search, so it is set even when no target exists;
					// with no type 45 entity the target stays at 0, 0.
					serial = ++instanceCount;
					// target the first entity of type 45
					for (int ci = 0; ci < e.world.spriteCount; ci++) {
						// spriteOrder maps list positions to slots in sprites; the first match in
						// that order becomes the target.
						Actor found = e.world.sprites[e.world.spriteOrder[ci]];
						if (found.definition.id == 45) {
							anchorX = found.px;
							anchorY = found.py;
							return 0;
						}
					}
					return 0;
				case 1: {
					timer = subtractClamped(timer, dt);
					if (timer == 0) {
						// Movement is skipped while the action equals frames[4], but the timer is
						// still reloaded below.
						if (e.action != e.definition.frames[4]) {
							short cellW = e.world.tiles.tileSet.originX;
							short cellH = e.world.tiles.tileSet.originY;
							int dx = 0;
							int dy = 0;

							// step towards the target without reversing
							if (e.py > anchorY) {
								// Vertical distance is closed before horizontal, and because of
								// the else-if chain a blocked vertical step does not fall back to
								// a horizontal one; the direction checks forbid reversing, e.g.
								// moving up is refused while facing down.
								if (e.canMoveTo(0, -1) && e.direction != 2) {
									dy = -(cellH << 8);
								}
							} else if (e.py < anchorY) {
								if (e.canMoveTo(0, 1) && e.direction != 1) {
									dy = cellH << 8;
								}
							} else if (e.px > anchorX) {
								if (e.canMoveTo(-1, 0) && e.direction != 4) {
									dx = -(cellW << 8);
								}
							} else if (e.px < anchorX && e.canMoveTo(1, 0) && e.direction != 3) {
								dx = cellW << 8;
							}

							// otherwise keep going or turn aside
							if (dy == 0 && dx == 0) {
								// With no step toward the target, the actor keeps going straight
								// if it can; otherwise it tries right then left when moving
								// vertically, or up then down when moving horizontally.
								if (e.direction == 1) {
									if (e.canMoveTo(0, -1)) {
										dy = -(cellH << 8);
									} else if (e.canMoveTo(1, 0)) {
										dx = cellW << 8;
									} else if (e.canMoveTo(-1, 0)) {
										dx = -(cellW << 8);
									}
								} else if (e.direction == 2) {
									if (e.canMoveTo(0, 1)) {
										dy = cellH << 8;
									} else if (e.canMoveTo(1, 0)) {
										dx = cellW << 8;
									} else if (e.canMoveTo(-1, 0)) {
										dx = -(cellW << 8);
									}
								} else if (e.direction == 4) {
									if (e.canMoveTo(1, 0)) {
										dx = cellW << 8;
									} else if (e.canMoveTo(0, -1)) {
										dy = -(cellH << 8);
									} else if (e.canMoveTo(0, 1)) {
										dy = cellH << 8;
									}
								} else if (e.direction == 3) {
									if (e.canMoveTo(-1, 0)) {
										dx = -(cellW << 8);
									} else if (e.canMoveTo(0, -1)) {
										dy = -(cellH << 8);
									} else if (e.canMoveTo(0, 1)) {
										dy = cellH << 8;
									}
								}
							}

							// While retracing, any planned step is dropped so control falls into
							// the retrace branch below.
							if (phase != 0) {
								dx = 0;
								dy = 0;
							}

							if (dy != 0) {
								// A type 3 entity in the target cell blocks the move only when it
								// is the world's player; the actor then waits, neither moving nor
								// retracing.
								Actor cp = dy < 0 ? e.world.findSpriteOfType(e.column, e.row - 1, 3)
										: e.world.findSpriteOfType(e.column, e.row + 1, 3);
								if (cp == null || cp != e.world.player) {
									int py = e.py;
									byte d = e.direction;
									// A straight move leaves a variant 1 piece facing the old
									// direction on the cell just left; a turn leaves a variant 2
									// corner whose direction encodes the old and new headings.
									byte trailDir = d;
									int trailVariant = 1;
									e.py += dy;
									if (dy > 0) {
										e.setDirection(2);
									} else {
										e.setDirection(1);
									}
									// a turn leaves a corner piece behind
									if (e.direction != d) {
										trailVariant = 2;
										// Example: moving right (d = 4) and then stepping up gives
										// trailDir 1; going up from any other heading gives 4;
										// going down gives 3 after right and 2 otherwise.
										if (e.direction == 1) {
											if (d == 4) {
												trailDir = 1;
											} else {
												trailDir = 4;
											}
										} else if (d == 4) {
											trailDir = 3;
										} else {
											trailDir = 2;
										}
									}
									e.world.spawnSprite((short) 44, e.px, py, trailVariant, null, trailDir, -1).motion.serial = serial;
								}
							} else if (dx != 0) {
								Actor cp = dx < 0 ? e.world.findSpriteOfType(e.column - 1, e.row, 3)
										: e.world.findSpriteOfType(e.column + 1, e.row, 3);
								if (cp == null || cp != e.world.player) {
									int px = e.px;
									byte d = e.direction;
									byte trailDir = d;
									int trailVariant = 1;
									e.px += dx;
									if (dx > 0) {
										e.setDirection(4);
									} else {
										e.setDirection(3);
									}
									if (e.direction != d) {
										trailVariant = 2;
										// Going right gives trailDir 2 after moving up and 4
										// otherwise; going left gives 3 after moving up and 1
										// otherwise.
										if (e.direction == 4) {
											if (d == 1) {
												trailDir = 2;
											} else {
												trailDir = 4;
											}
										} else if (d == 1) {
											trailDir = 3;
										} else {
											trailDir = 1;
										}
									}
									e.world.spawnSprite((short) 44, px, e.py, trailVariant, null, trailDir, -1).motion.serial = serial;
								}
							} else {
								// stuck: retrace the trail, consuming it
								phase = 1;
								// The step is opposite to the facing, back onto the cell where the
								// last piece was dropped, e.g. facing right (4) gives stepX -1.
								int stepX = 0;
								int stepY = 0;
								byte turnDir = 1;
								if (e.direction == 1) {
									stepY = 1;
								} else if (e.direction == 4) {
									stepX = -1;
								} else if (e.direction == 2) {
									stepY = -1;
								} else if (e.direction == 3) {
									stepX = 1;
								}

								// Any type 44 piece in that cell is taken, whatever its serial; if
								// none is there the retrace ends without moving.
								Actor mt = e.world.findSpriteOfType(e.column + stepX, e.row + stepY, 44);
								if (mt == null) {
									phase = 0;
								} else {
									// A straight piece (frames[1]) supplies its own direction as
									// the new facing; a corner (frames[2]) picks one from its
									// direction and the current facing; otherwise turnDir stays 1.
									if (mt.action == mt.definition.frames[1]) {
										turnDir = mt.direction;
									} else if (mt.action == mt.definition.frames[2]) {
										if (mt.direction == 1) {
											if (e.direction != 1) turnDir = 2;
											else turnDir = 4;
										} else if (mt.direction == 4) {
											if (e.direction == 4) turnDir = 2;
											else turnDir = 3;
										} else if (mt.direction == 2) {
											if (e.direction == 2) turnDir = 3;
											else turnDir = 1;
										} else if (mt.direction == 3) {
											if (e.direction == 3) turnDir = 1;
											else turnDir = 4;
										}
									}
									// The piece is flagged for removal and the actor steps onto
									// its cell, so the trail shrinks by one piece per expiry.
									mt.removed = true;
									if (stepX != 0) {
										e.px += stepX * cellW << 8;
									} else if (stepY != 0) {
										e.py += stepY * cellH << 8;
									}
									e.setDirection(turnDir);
									// Reaching the exact start position ends the retrace.
									if (e.px == startX && e.py == startY) {
										phase = 0;
									}
								}
							}
						}
						// Retrace steps come every 300 to 400; otherwise the next move waits 3000
						// to 4000.
						if (phase != 0) {
							timer = PykeGame.randomRange(300, 400);
							break;
						}
						timer = PykeGame.randomRange(3000, 4000);
					}
					break;
				}
				default:
					break;
				}
				return 0;
			}

			default:
				return 0;
		}
	}

	/**
	 * Runs on each state 10 expiry and advances one step through the health, score and special
	 * actions: it falls while the cell below is open, and on solid ground it may step sideways
	 * with action damage.
	 */
	private static void navigateTile(Actor e) {
		if (e.canMoveTo(0, 1)) {
			if (e.action == e.definition.frames[e.definition.health]) {
				// falling is set only when something with a definition overlaps the actor's own
				// cell as the fall starts; state 10 skips its neighbour check while it is set.
				Actor tile = e.findOverlap(0, 0);
				if (tile != null && tile.definition != null) {
					e.falling = true;
				}
				e.setDirection(2);
				e.setAction(e.definition.score);
				return;
			}
			if (e.action == e.definition.frames[e.definition.score]) {
				e.setDirection(2);
				e.setAction(e.definition.special);
				return;
			}
		} else {
			if (e.action == e.definition.frames[e.definition.health]) {
				// A sideways step is considered only when standing on a category 7 entity whose
				// motion.timer is not -111, a category 6 or 9 entity, or id 57.
				Actor t1 = e.findOverlap(0, 1);
				if (t1 != null && (t1.definition.category == 7 && t1.motion.timer != -111 || t1.definition.category == 6
						|| t1.definition.category == 9 || t1.definition.id == 57)) {
					// Right is tried first: the cell to the right and the one below it must be
					// open, and nothing of category 7 or 9 or id 57 may sit above-right; if such
					// an entity sits two cells right, the cell below it must be free of them.
					if (e.canMoveTo(1, 0) && e.canMoveTo(1, 1)) {
						Actor t2 = e.findOverlap(1, -1);
						if (t2 == null || t2.definition.category != 7 && t2.definition.category != 9 && t2.definition.id != 57) {
							Actor t3 = e.findOverlap(2, 0);
							if (t3 != null && (t3.definition.category == 7 || t3.definition.category == 9 || t3.definition.id == 57)) {
								Actor t4 = e.findOverlap(2, 1);
								if (t4 == null || t4.definition.category != 7 && t4.definition.category != 9 && t4.definition.id != 57) {
									e.setDirection(4);
									e.setAction(e.definition.damage);
								}
							} else {
								e.setDirection(4);
								e.setAction(e.definition.damage);
							}
						}
					} else {
						// Left is tried only when the right or below-right cell is blocked, not
						// when the later checks refused the right step, and it has no
						// two-cells-away test.
						Actor t5;
						if (e.canMoveTo(-1, 0) && e.canMoveTo(-1, 1)
								&& ((t5 = e.findOverlap(-1, -1)) == null || t5.definition.category != 7 && t5.definition.category != 9 && t5.definition.id != 57)) {
							e.setDirection(3);
							e.setAction(e.definition.damage);
						}
					}
				}
				if (e.falling) {
					e.falling = false;
				}
				return;
			}
			// Landing during score returns the actor to health, facing down.
			if (e.action == e.definition.frames[e.definition.score]) {
				e.setDirection(2);
				e.setAction(e.definition.health);
			}
		}
	}

	/**
	 * Faces the first category 8 neighbour, checked below, above, right and then left; with none,
	 * it turns at random via directionFor. Either way the action becomes damage, with no check of
	 * the current action, unlike randomTurn.
	 */
	private void seekFood(Actor e) {
		Actor m;
		if ((m = e.findBlocker(0, 1)) != null && m.definition.category == 8) {
			e.setDirection(2);
			e.setAction(e.definition.damage);
		} else if ((m = e.findBlocker(0, -1)) != null && m.definition.category == 8) {
			e.setDirection(1);
			e.setAction(e.definition.damage);
		} else if ((m = e.findBlocker(1, 0)) != null && m.definition.category == 8) {
			e.setDirection(4);
			e.setAction(e.definition.damage);
		} else if ((m = e.findBlocker(-1, 0)) != null && m.definition.category == 8) {
			e.setDirection(3);
			e.setAction(e.definition.damage);
		} else {
			// High draws reverse the actor, middle draws turn it left (mode 1) and the lowest
			// draws turn it right (mode 2).
			int n = PykeGame.randomRange(0, 10);
			int dir;
			if (n > 7) {
				dir = directionFor(e, 0);
			} else if (n > 3) {
				dir = directionFor(e, 1);
			} else {
				dir = directionFor(e, 2);
			}
			e.setDirection(dir);
			e.setAction(e.definition.damage);
		}
	}

	/**
	 * Spawns one type 36 entity in the first open cell of up, down, left and right, always with
	 * direction 1 and 11 as the last argument.
	 */
	private void fireShot(Actor e) {
		anchorX = 4;
		// bonusTimer lives on the world, so setting it to 1600 after a spawn blocks this method
		// for every actor until it is back at 0 or below.
		if (e.world.bonusTimer <= 0) {
			int sub = 0;
			int chance = PykeGame.randomRange(1, 8);
			// Only a draw of 1 from randomRange(1, 8) gives the spawned entity variant 1.
			if (chance == 1) sub = 1;

			short cellW = e.world.tiles.tileSet.originX;
			short cellH = e.world.tiles.tileSet.originY;
			Actor shot = null;

			if (e.canMoveTo(0, -1)) {
				e.world.bonusTimer = 1600;
				shot = e.world.spawnSprite((short) 36, e.px, e.py - (cellH << 8), sub, null, 1, 11);
			} else if (e.canMoveTo(0, 1)) {
				e.world.bonusTimer = 1600;
				shot = e.world.spawnSprite((short) 36, e.px, e.py + (cellH << 8), sub, null, 1, 11);
			} else if (e.canMoveTo(-1, 0)) {
				e.world.bonusTimer = 1600;
				shot = e.world.spawnSprite((short) 36, e.px - (cellW << 8), e.py, sub, null, 1, 11);
			} else if (e.canMoveTo(1, 0)) {
				e.world.bonusTimer = 1600;
				shot = e.world.spawnSprite((short) 36, e.px + (cellW << 8), e.py, sub, null, 1, 11);
			} else {
				// anchorX records whether a side was free: 4 when something spawned, 0 when all
				// four cells were blocked.
				anchorX = 0;
			}

			// The actor's own frame is refreshed even when nothing spawned.
			updateFrameByNeighbors(e);
			if (shot != null) updateFrameByNeighbors(shot);
		}
	}

	// picks the frame that matches which neighbouring tiles hold no type 36 entity
	private static void updateFrameByNeighbors(Actor e) {
		// Each flag below is true when the neighbouring cell holds no type 36 entity; every one of
		// the 16 combinations maps to a sequence, e.g. open above and right but occupied below and
		// left gives 1.
		short tileW = e.world.tiles.tileSet.originX;
		short tileH = e.world.tiles.tileSet.originY;
		int cellW = tileW << 8;
		int cellH = tileH << 8;
		boolean up = e.world.findSpriteOfTypeAt(e.px, e.py - cellH, 36) == null;
		boolean down = e.world.findSpriteOfTypeAt(e.px, e.py + cellH, 36) == null;
		boolean right = e.world.findSpriteOfTypeAt(e.px + cellW, e.py, 36) == null;
		boolean left = e.world.findSpriteOfTypeAt(e.px - cellW, e.py, 36) == null;

		// The lookups have already run; without a sprite there is no frame to set.
		if (e.sprite == null) return;

		if (up && down && right && left) { e.sprite.setSequence(13); }
		else if (up && down && right && !left) { e.sprite.setSequence(12); }
		else if (up && down && !right && left) { e.sprite.setSequence(9); }
		else if (up && !down && right && left) { e.sprite.setSequence(10); }
		else if (!up && down && right && left) { e.sprite.setSequence(11); }
		else if (up && !down && right && !left) { e.sprite.setSequence(1); }
		else if (up && !down && !right && left) { e.sprite.setSequence(7); }
		else if (!up && down && right && !left) { e.sprite.setSequence(3); }
		else if (!up && down && !right && left) { e.sprite.setSequence(5); }
		else if (!up && !down && !right && !left) { e.sprite.setSequence(8); }
		else if (up && down && !right && !left) { e.sprite.setSequence(15); }
		else if (!up && !down && right && left) { e.sprite.setSequence(14); }
		else if (up && !down && !right && !left) { e.sprite.setSequence(0); }
		else if (!up && down && !right && !left) { e.sprite.setSequence(4); }
		else if (!up && !down && right && !left) { e.sprite.setSequence(2); }
		else if (!up && !down && !right && left) { e.sprite.setSequence(6); }
	}

	/**
	 * Turns at random only while the action is health, then switches to damage; any other action
	 * leaves the actor untouched.
	 */
	private void randomTurn(Actor e) {
		if (e.action == e.definition.frames[e.definition.health]) {
			int n = PykeGame.randomRange(0, 10);
			int dir;
			if (n > 7) {
				dir = directionFor(e, 0);
			} else if (n > 3) {
				dir = directionFor(e, 1);
			} else {
				dir = directionFor(e, 2);
			}
			e.setDirection(dir);
			e.setAction(e.definition.damage);
		}
	}

	/**
	 * Turns clockwise, e.g. down to left and up to right, only while the action is health.
	 */
	private static void turnRight(Actor e) {
		if (e.action == e.definition.frames[e.definition.health]) {
			if (e.direction == 2) {
				e.setDirection(3);
			} else if (e.direction == 3) {
				e.setDirection(1);
			} else if (e.direction == 1) {
				e.setDirection(4);
			} else if (e.direction == 4) {
				e.setDirection(2);
			}
			e.setAction(e.definition.damage);
		}
	}

	/**
	 * The counter-clockwise mirror of turnRight: down to right, right to up, up to left, left to
	 * down.
	 */
	private static void turnLeft(Actor e) {
		if (e.action == e.definition.frames[e.definition.health]) {
			if (e.direction == 2) {
				e.setDirection(4);
			} else if (e.direction == 4) {
				e.setDirection(1);
			} else if (e.direction == 1) {
				e.setDirection(3);
			} else if (e.direction == 3) {
				e.setDirection(2);
			}
			e.setAction(e.definition.damage);
		}
	}

	/**
	 * Alternates two steps on the score and damage actions: the first chooses a nearby
	 * destination, the second places the actor at the anchor position with a random facing and
	 * returns to health.
	 */
	private void searchAndMove(Actor e) {
		if (e.action == e.definition.frames[e.definition.score]) {
			int searchRadius = 4;
			short cellW = e.world.tiles.tileSet.originX;
			short cellH = e.world.tiles.tileSet.originY;
			e.motion.anchorX = e.px;
			e.motion.anchorY = e.py;
			boolean done = false;
			// remember a random reachable spot nearby
			for (int dx = -searchRadius / 2; dx < searchRadius / 2 && !done; dx++) {
				for (int dy = -searchRadius / 2; dy < searchRadius / 2 && !done; dy++) {
					if (e.canMoveTo(dx, dy)) {
						e.motion.anchorX = e.px + (dx * cellW << 8);
						e.motion.anchorY = e.py + (dy * cellH << 8);
						if (PykeGame.randomRange(1, 4) == 1) {
							e.setAction(e.definition.damage);
							done = true;
							break;
						}
					}
				}
			}
			if (!done) {
				e.setAction(e.definition.damage);
			}
		} else if (e.action == e.definition.frames[e.definition.damage]) {
			e.px = anchorX;
			e.py = anchorY;
			// Draws 0 to 3 map to down, up, right and left; any draw above 2 gives left.
			int n = PykeGame.randomRange(0, 3);
			if (n == 0) e.setDirection(2);
			else if (n == 1) e.setDirection(1);
			else if (n == 2) e.setDirection(4);
			else e.setDirection(3);
			e.setAction(e.definition.health);
		}
	}

	/**
	 * Mode 0 reverses, mode 1 turns left (up to left, right to up, down to right) and any other
	 * mode turns right; a direction outside 1 to 4 becomes 2 in mode 1 and 1 in mode 2.
	 */
	private static int directionFor(Actor e, int mode) {
		if (mode == 0) {
			return Actor.oppositeDirection(e.direction);
		}
		if (mode == 1) {
			if (e.direction == 1) {
				return 3;
			}
			if (e.direction == 4) {
				return 1;
			}
			if (e.direction == 2) {
				return 4;
			}
			return 2;
		} else {
			if (e.direction == 1) {
				return 4;
			}
			if (e.direction == 4) {
				return 2;
			}
			if (e.direction == 2) {
				return 3;
			}
			return 1;
		}
	}

	/**
	 * Returns a - b floored at 0, e.g. (300, 16) gives 284 and (10, 16) gives 0, so timers land
	 * exactly on the 0 that the callers test for.
	 */
	private static int subtractClamped(int a, int b) {
		return a < b ? 0 : a - b;
	}
}
