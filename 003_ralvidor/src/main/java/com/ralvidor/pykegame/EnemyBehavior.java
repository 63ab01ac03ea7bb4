package com.ralvidor.pykegame;

public final class EnemyBehavior {

	public int state = 0;
	public int timer;
	public int anchorX;
	public int anchorY;
	public int phase;
	private int startX;
	private int startY;
	public int serial;

	private static int instanceCount = 0;

	// event_type 0 initialises the behaviour, 1 advances it by dt
	public final int handleEvent(Entity e, int event_type, int dt, int extra, Object userData) {
		switch (this.state) {
			case 0:
				return 0;

			case 8: {
				switch (event_type) {
				case 0:
					timer = 300;
					e.setAnimation(e.def.animIdle);
					e.setDirection(4);
					break;
				case 1:
					timer = subtractClamped(timer, dt);
					if (timer == 0) {
						timer = PykeGame.hasConfig(300, 800);

						// turn around when no progress was made since the last update
						if (e.x == anchorX && e.y == anchorY) {
							e.setDirection(Entity.opposite(e.dir));
						}

						// leave a marker on the current spot unless one is already there
						if (e.def.type == 68 && e.world.findAt(e.x, e.y, 67) == null) {
							Entity m = e.world.spawn((short) 67, e.x, e.y, 0, null, 1, -1);
							m.activate();
						}
					}
					break;
				default:
					return 0;
				}
				// Recording the position after every update is what the "no progress" check
				// compares against on the next expiry; moving this before the timer check would
				// make the entity always look stuck.
				anchorX = e.x;
				anchorY = e.y;
				return 0;
			}

			case 9: {
				switch (event_type) {
				case 0:
					timer = 300;
					e.setAnimation(e.def.animIdle);
					e.setDirection(2);
					break;
				case 1:
					timer = subtractClamped(timer, dt);
					// Unlike state 8, the timer is only reset when the entity is stuck, so after
					// expiry it stays at 0 and the stuck check runs on every update until it
					// fires.
					if (timer == 0 && e.x == anchorX && e.y == anchorY) {
						timer = PykeGame.hasConfig(300, 800);
						e.setDirection(Entity.opposite(e.dir));
					}
					// This marker check runs on every update, not only when the timer expires as
					// in state 8.
					if (e.def.type == 68 && e.world.findAt(e.x, e.y, 67) == null) {
						Entity m = e.world.spawn((short) 67, e.x, e.y, 0, null, 1, -1);
						m.activate();
					}
					break;
				default:
					return 0;
				}
				anchorX = e.x;
				anchorY = e.y;
				return 0;
			}

			case 10: {
				switch (event_type) {
				case 0:
					timer = 300;
					// In this state anchorX is reused as a second countdown for type 57, starting
					// at 2000, rather than as a position.
					anchorX = 2000;
					navigateTile(e);
					e.setAnimation(e.def.animIdle);
					e.setDirection(2);
					break;
				case 1:
					timer = subtractClamped(timer, dt);
					if (timer == 0) {
						timer = PykeGame.hasConfig(300, 400);
						navigateTile(e);
					}
					if (e.def.type == 57) {
						anchorX = subtractClamped(anchorX, dt);
						// turn into type 49 when touching a neighbour of type 48, 49 or 58
						for (int nx = -1; nx < 2; nx++) {
							for (int ny = -1; ny < 2; ny++) {
								Entity m;
								// The centre cell is skipped and nothing converts while falling.
								// Returning right after marking the entity removed stops the scan
								// from spawning a second type 49.
								if ((nx != 0 || ny != 0) && !e.falling && (m = e.neighbor(nx, ny)) != null
										&& (m.def.type == 49 || m.def.type == 48 || m.def.type == 58)) {
									Entity spawned = e.world.spawn((short) 49, e.x, e.y, 0, null, 1, -1);
									spawned.activate();
									e.removed = true;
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
					timer = 1000;
					seekFood(e);
					e.setAnimation(e.def.animIdle);
					e.setDirection(2);
					break;
				case 1:
					timer = subtractClamped(timer, dt);
					if (timer == 0) {
						timer = PykeGame.hasConfig(1000, 2000);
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
					// anchorX set to 4 here is overwritten by fireShot, which sets it to 4 again
					// or to 0 when no direction is open.
					anchorX = 4;
					fireShot(e);
					break;
				case 1:
					timer = subtractClamped(timer, dt);
					if (timer == 0) {
						timer = PykeGame.hasConfig(800, 1000);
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
					if (timer == 0 && e.x == anchorX && e.y == anchorY) {
						timer = PykeGame.hasConfig(400, 500);
						randomTurn(e);
					}
					break;
				default:
					return 0;
				}
				anchorX = e.x;
				anchorY = e.y;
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
					if (timer == 0 && e.x == anchorX && e.y == anchorY) {
						timer = PykeGame.hasConfig(400, 800);
						turnRight(e);
					}
					break;
				default:
					return 0;
				}
				anchorX = e.x;
				anchorY = e.y;
				return 0;
			}

			case 15: {
				switch (event_type) {
				case 0:
					timer = 400;
					turnLeft(e);
					anchorX = e.x;
					anchorY = e.y;
					phase = 0;
					e.setDirection(3);
					break;
				case 1:
					timer = subtractClamped(timer, dt);
					if (timer == 0) {
						// turn when no progress was made since the last update
						if (e.x == anchorX && e.y == anchorY) {
							timer = PykeGame.hasConfig(400, 800);
							turnLeft(e);
						}
						// The neighbour checks run in order down, up, left, right, so when several
						// category 9 entities are adjacent the last match, right, wins.
						if (e.currentAnim == e.def.anims[e.def.animMove] && e.isSettled()) {
							Entity m;
							// head towards an adjacent entity of category 9
							if ((m = e.neighbor(0, 1)) != null && m.def.category == 9)
								e.setDirection(2);
							if ((m = e.neighbor(0, -1)) != null && m.def.category == 9)
								e.setDirection(1);
							if ((m = e.neighbor(-1, 0)) != null && m.def.category == 9)
								e.setDirection(3);
							if ((m = e.neighbor(1, 0)) != null && m.def.category == 9)
								e.setDirection(4);
						}
					}
					anchorX = e.x;
					anchorY = e.y;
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
						timer = PykeGame.hasConfig(400, 800);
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
						timer = PykeGame.hasConfig(400, 800);
						if (e.currentAnim == e.def.anims[e.def.animTransition]) {
							// jump to the stored target once the animation has played
							if (e.animator.isDone()) {
								// In this state phase and startX hold the jump target x and y,
								// both in the same 8-bit fixed point as e.x and e.y.
								e.x = phase;
								e.y = startX;
								e.setAnimation(e.def.animMove);
							}
						} else if (e.currentAnim == e.def.anims[e.def.animMove]) {
							if (e.animator.isDone()) {
								e.setAnimation(e.def.animIdle);
							}
						} else if (e.currentAnim == e.def.anims[e.def.animIdle]) {
							if (e.x == anchorX && e.y == anchorY) {
								e.setDirection(Entity.opposite(e.dir));
							}
							short cellW = e.world.map.tiles.originX;
							short cellH = e.world.map.tiles.originY;
							if (e.world.player != null) {
								// Positions are fixed point with 8 fractional bits, so the
								// difference is shifted down to pixels before dividing by the tile
								// height; integer division truncates toward zero, so anything less
								// than one full row apart counts as the same row.
								int rows = (e.y - e.world.player.y >> 8) / cellH;
								int absRows = rows;
								if (rows < 0) {
									absRows = -absRows;
								}
								if (absRows < 1) {
									// same row as the player: face it if the way is clear
									boolean clear = true;
									// cols is positive when the entity is right of the player and
									// negative when left, which is why the else branch negates it
									// for the loop count.
									int cols = (e.x - e.world.player.x >> 8) / cellW;
									if (e.x > e.world.player.x) {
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
									// Stops at the first blocked or occupied tile, so free reaches
									// 4 only when all four tiles to that side are open.
									for (int i = 1; i <= 4 && e.world.player.canMoveTo(i, 0)
											&& e.world.player.neighbor(i, 0) == null; i++) {
										free++;
									}
									if (free == 4) {
										// The target x is four tiles from the player: cellW << 2
										// << 8 is four tile widths in fixed point, e.g. 16-pixel
										// tiles give 64 pixels, 16384 units.
										phase = e.world.player.x + (cellW << 2 << 8);
										// Snaps to the centre of the player's row. With cellW 16
										// and player y at 40 pixels: 40 / 16 * 16 + 8 = 40, then
										// << 8. This divides by the tile width, not the height, so
										// rows line up only on square tiles.
										startX = (e.world.player.y >> 8) / cellW * cellW + cellW / 2 << 8;
										e.setAnimation(e.def.animTransition);
									}
									free = 0;
									for (int i = 1; i <= 4 && e.world.player.canMoveTo(-i, 0)
											&& e.world.player.neighbor(-i, 0) == null; i++) {
										free++;
									}
									// Both sides are tested; if both are clear the left-side
									// target overwrites the right-side one.
									if (free == 4) {
										phase = e.world.player.x - (cellW << 2 << 8);
										startX = (e.world.player.y >> 8) / cellW * cellW + cellW / 2 << 8;
										e.setAnimation(e.def.animTransition);
									}
								}
							}
						}
					}
					anchorX = e.x;
					anchorY = e.y;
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
						timer = PykeGame.hasConfig(2000, 3000);
						short cellW = e.world.map.tiles.originX;
						short cellH = e.world.map.tiles.originY;
						// shoot in the facing direction, then turn around
						if (e.dir == 1 && e.canMoveTo(0, -1)) {
							Entity m = e.world.spawn((short) 61, e.x, e.y - (cellH << 8), 0, null, 1, 17);
							m.activate();
						} else if (e.dir == 2 && e.canMoveTo(0, 1)) {
							Entity m = e.world.spawn((short) 61, e.x, e.y + (cellH << 8), 0, null, 2, 17);
							m.activate();
						} else if (e.dir == 3 && e.canMoveTo(-1, 0)) {
							Entity m = e.world.spawn((short) 61, e.x - (cellW << 8), e.y, 0, null, 3, 17);
							m.activate();
						} else if (e.dir == 4 && e.canMoveTo(1, 0)) {
							Entity m = e.world.spawn((short) 61, e.x + (cellW << 8), e.y, 0, null, 4, 17);
							m.activate();
						}
						e.setDirection(Entity.opposite(e.dir));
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
					startX = e.x;
					startY = e.y;
					// Each instance of this state gets a distinct serial, which is copied onto
					// every trail piece it lays so the pieces can be tied to their layer.
					serial = ++instanceCount;
					// target the first entity of type 45
					for (int ci = 0; ci < e.world.entityCount; ci++) {
						Entity found = e.world.entities[e.world.entityIndex[ci]];
						if (found.def.type == 45) {
							anchorX = found.x;
							anchorY = found.y;
							return 0;
						}
					}
					return 0;
				case 1: {
					timer = subtractClamped(timer, dt);
					if (timer == 0) {
						// While animation 4 plays no step is taken, but the timer is still reset
						// below.
						if (e.currentAnim != e.def.anims[4]) {
							short cellW = e.world.map.tiles.originX;
							short cellH = e.world.map.tiles.originY;
							int dx = 0;
							int dy = 0;

							// step towards the target without reversing
							if (e.y > anchorY) {
								if (e.canMoveTo(0, -1) && e.dir != 2) {
									dy = -(cellH << 8);
								}
							} else if (e.y < anchorY) {
								if (e.canMoveTo(0, 1) && e.dir != 1) {
									dy = cellH << 8;
								}
							} else if (e.x > anchorX) {
								if (e.canMoveTo(-1, 0) && e.dir != 4) {
									dx = -(cellW << 8);
								}
							} else if (e.x < anchorX && e.canMoveTo(1, 0) && e.dir != 3) {
								dx = cellW << 8;
							}

							// otherwise keep going or turn aside
							if (dy == 0 && dx == 0) {
								if (e.dir == 1) {
									if (e.canMoveTo(0, -1)) {
										dy = -(cellH << 8);
									} else if (e.canMoveTo(1, 0)) {
										dx = cellW << 8;
									} else if (e.canMoveTo(-1, 0)) {
										dx = -(cellW << 8);
									}
								} else if (e.dir == 2) {
									if (e.canMoveTo(0, 1)) {
										dy = cellH << 8;
									} else if (e.canMoveTo(1, 0)) {
										dx = cellW << 8;
									} else if (e.canMoveTo(-1, 0)) {
										dx = -(cellW << 8);
									}
								} else if (e.dir == 4) {
									if (e.canMoveTo(1, 0)) {
										dx = cellW << 8;
									} else if (e.canMoveTo(0, -1)) {
										dy = -(cellH << 8);
									} else if (e.canMoveTo(0, 1)) {
										dy = cellH << 8;
									}
								} else if (e.dir == 3) {
									if (e.canMoveTo(-1, 0)) {
										dx = -(cellW << 8);
									} else if (e.canMoveTo(0, -1)) {
										dy = -(cellH << 8);
									} else if (e.canMoveTo(0, 1)) {
										dy = cellH << 8;
									}
								}
							}

							// While retracing (phase != 0) forward steps are cancelled so only the
							// retrace branch runs.
							if (phase != 0) {
								dx = 0;
								dy = 0;
							}

							if (dy != 0) {
								Entity cp = dy < 0 ? e.world.findAtTile(e.tileX, e.tileY - 1, 3)
										: e.world.findAtTile(e.tileX, e.tileY + 1, 3);
								// The step is taken unless the type 3 entity in the target tile is
								// the player.
								if (cp == null || cp != e.world.player) {
									int py = e.y;
									byte d = e.dir;
									byte trailDir = d;
									int trailVariant = 1;
									e.y += dy;
									if (dy > 0) {
										e.setDirection(2);
									} else {
										e.setDirection(1);
									}
									// a turn leaves a corner piece behind
									if (e.dir != d) {
										trailVariant = 2;
										if (e.dir == 1) {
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
									// The trail piece is spawned at the tile just left, not the
									// new position.
									e.world.spawn((short) 44, e.x, py, trailVariant, null, trailDir, -1).behavior.serial = serial;
								}
							} else if (dx != 0) {
								Entity cp = dx < 0 ? e.world.findAtTile(e.tileX - 1, e.tileY, 3)
										: e.world.findAtTile(e.tileX + 1, e.tileY, 3);
								if (cp == null || cp != e.world.player) {
									int px = e.x;
									byte d = e.dir;
									byte trailDir = d;
									int trailVariant = 1;
									e.x += dx;
									if (dx > 0) {
										e.setDirection(4);
									} else {
										e.setDirection(3);
									}
									if (e.dir != d) {
										trailVariant = 2;
										if (e.dir == 4) {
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
									e.world.spawn((short) 44, px, e.y, trailVariant, null, trailDir, -1).behavior.serial = serial;
								}
							} else {
								// stuck: retrace the trail, consuming it
								phase = 1;
								int stepX = 0;
								int stepY = 0;
								byte turnDir = 1;
								// Steps back against the facing, onto the trail piece that should
								// lie behind.
								if (e.dir == 1) {
									stepY = 1;
								} else if (e.dir == 4) {
									stepX = -1;
								} else if (e.dir == 2) {
									stepY = -1;
								} else if (e.dir == 3) {
									stepX = 1;
								}

								Entity mt = e.world.findAtTile(e.tileX + stepX, e.tileY + stepY, 44);
								// No trail behind means there is nothing left to retrace, so
								// retracing ends.
								if (mt == null) {
									phase = 0;
								} else {
									if (mt.currentAnim == mt.def.anims[1]) {
										turnDir = mt.dir;
									} else if (mt.currentAnim == mt.def.anims[2]) {
										if (mt.dir == 1) {
											if (e.dir != 1) turnDir = 2;
											else turnDir = 4;
										} else if (mt.dir == 4) {
											if (e.dir == 4) turnDir = 2;
											else turnDir = 3;
										} else if (mt.dir == 2) {
											if (e.dir == 2) turnDir = 3;
											else turnDir = 1;
										} else if (mt.dir == 3) {
											if (e.dir == 3) turnDir = 1;
											else turnDir = 4;
										}
									}
									mt.removed = true;
									if (stepX != 0) {
										e.x += stepX * cellW << 8;
									} else if (stepY != 0) {
										e.y += stepY * cellH << 8;
									}
									e.setDirection(turnDir);
									// Retracing stops on reaching the spawn position recorded at
									// initialisation.
									if (e.x == startX && e.y == startY) {
										phase = 0;
									}
								}
							}
						}
						// Retracing uses a short 300 to 400 interval; normal movement waits 3000
						// to 4000.
						if (phase != 0) {
							timer = PykeGame.hasConfig(300, 400);
							break;
						}
						timer = PykeGame.hasConfig(3000, 4000);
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
	 * Drives a falling/sliding cycle through idle, transition and fall animations, moving only
	 * when the tile below is open or, if blocked, stepping sideways onto a suitable ledge.
	 */
	private static void navigateTile(Entity e) {
		if (e.canMoveTo(0, 1)) {
			if (e.currentAnim == e.def.anims[e.def.animIdle]) {
				Entity tile = e.tileAt(0, 0);
				if (tile != null && tile.def != null) {
					e.falling = true;
				}
				e.setDirection(2);
				e.setAnimation(e.def.animTransition);
				return;
			}
			if (e.currentAnim == e.def.anims[e.def.animTransition]) {
				e.setDirection(2);
				e.setAnimation(e.def.animFall);
				return;
			}
		} else {
			if (e.currentAnim == e.def.anims[e.def.animIdle]) {
				Entity t1 = e.tileAt(0, 1);
				// A category 7 entity counts as support only if its timer is not -111.
				if (t1 != null && (t1.def.category == 7 && t1.behavior.timer != -111 || t1.def.category == 6
						|| t1.def.category == 9 || t1.def.type == 57)) {
					if (e.canMoveTo(1, 0) && e.canMoveTo(1, 1)) {
						Entity t2 = e.tileAt(1, -1);
						if (t2 == null || t2.def.category != 7 && t2.def.category != 9 && t2.def.type != 57) {
							Entity t3 = e.tileAt(2, 0);
							if (t3 != null && (t3.def.category == 7 || t3.def.category == 9 || t3.def.type == 57)) {
								Entity t4 = e.tileAt(2, 1);
								if (t4 == null || t4.def.category != 7 && t4.def.category != 9 && t4.def.type != 57) {
									e.setDirection(4);
									e.setAnimation(e.def.animMove);
								}
							} else {
								e.setDirection(4);
								e.setAnimation(e.def.animMove);
							}
						}
					} else {
						Entity t5;
						if (e.canMoveTo(-1, 0) && e.canMoveTo(-1, 1)
								&& ((t5 = e.tileAt(-1, -1)) == null || t5.def.category != 7 && t5.def.category != 9 && t5.def.type != 57)) {
							e.setDirection(3);
							e.setAnimation(e.def.animMove);
						}
					}
				}
				if (e.falling) {
					e.falling = false;
				}
				return;
			}
			if (e.currentAnim == e.def.anims[e.def.animTransition]) {
				e.setDirection(2);
				e.setAnimation(e.def.animIdle);
			}
		}
	}

	private void seekFood(Entity e) {
		Entity m;
		if ((m = e.neighbor(0, 1)) != null && m.def.category == 8) {
			e.setDirection(2);
			e.setAnimation(e.def.animMove);
		} else if ((m = e.neighbor(0, -1)) != null && m.def.category == 8) {
			e.setDirection(1);
			e.setAnimation(e.def.animMove);
		} else if ((m = e.neighbor(1, 0)) != null && m.def.category == 8) {
			e.setDirection(4);
			e.setAnimation(e.def.animMove);
		} else if ((m = e.neighbor(-1, 0)) != null && m.def.category == 8) {
			e.setDirection(3);
			e.setAnimation(e.def.animMove);
		} else {
			// n over 7 reverses, 4 to 7 turns one way and 0 to 3 the other, per directionFor.
			int n = PykeGame.hasConfig(0, 10);
			int dir;
			if (n > 7) {
				dir = directionFor(e, 0);
			} else if (n > 3) {
				dir = directionFor(e, 1);
			} else {
				dir = directionFor(e, 2);
			}
			e.setDirection(dir);
			e.setAnimation(e.def.animMove);
		}
	}

	private void fireShot(Entity e) {
		anchorX = 4;
		// scalePercent acts as a shared world cooldown: any shooter that fires sets it to 1600 and
		// blocks every other shooter until it drops to 0 or below.
		if (e.world.scalePercent <= 0) {
			int sub = 0;
			// Roughly one shot in eight spawns with variant 1 instead of 0, assuming hasConfig's
			// bounds are inclusive.
			int chance = PykeGame.hasConfig(1, 8);
			if (chance == 1) sub = 1;

			short cellW = e.world.map.tiles.originX;
			short cellH = e.world.map.tiles.originY;
			Entity shot = null;

			if (e.canMoveTo(0, -1)) {
				e.world.scalePercent = 1600;
				// Every shot is spawned with direction 1 whichever side it appears on.
				shot = e.world.spawn((short) 36, e.x, e.y - (cellH << 8), sub, null, 1, 11);
			} else if (e.canMoveTo(0, 1)) {
				e.world.scalePercent = 1600;
				shot = e.world.spawn((short) 36, e.x, e.y + (cellH << 8), sub, null, 1, 11);
			} else if (e.canMoveTo(-1, 0)) {
				e.world.scalePercent = 1600;
				shot = e.world.spawn((short) 36, e.x - (cellW << 8), e.y, sub, null, 1, 11);
			} else if (e.canMoveTo(1, 0)) {
				e.world.scalePercent = 1600;
				shot = e.world.spawn((short) 36, e.x + (cellW << 8), e.y, sub, null, 1, 11);
			} else {
				anchorX = 0;
			}

			// Both the shooter and the new shot have their frame refreshed so the joins match.
			updateFrameByNeighbors(e);
			if (shot != null) updateFrameByNeighbors(shot);
		}
	}

	// picks the frame that matches which neighbouring tiles hold no type 36 entity
	private static void updateFrameByNeighbors(Entity e) {
		short tileW = e.world.map.tiles.originX;
		short tileH = e.world.map.tiles.originY;
		int cellW = tileW << 8;
		int cellH = tileH << 8;
		boolean up = e.world.findAt(e.x, e.y - cellH, 36) == null;
		boolean down = e.world.findAt(e.x, e.y + cellH, 36) == null;
		boolean right = e.world.findAt(e.x + cellW, e.y, 36) == null;
		boolean left = e.world.findAt(e.x - cellW, e.y, 36) == null;

		// Neighbour lookups happen before this check, so the lookups run even for entities without
		// a sprite.
		if (e.frameSprite == null) return;

		if (up && down && right && left) { e.frameSprite.setFrame(13); }
		else if (up && down && right && !left) { e.frameSprite.setFrame(12); }
		else if (up && down && !right && left) { e.frameSprite.setFrame(9); }
		else if (up && !down && right && left) { e.frameSprite.setFrame(10); }
		else if (!up && down && right && left) { e.frameSprite.setFrame(11); }
		else if (up && !down && right && !left) { e.frameSprite.setFrame(1); }
		else if (up && !down && !right && left) { e.frameSprite.setFrame(7); }
		else if (!up && down && right && !left) { e.frameSprite.setFrame(3); }
		else if (!up && down && !right && left) { e.frameSprite.setFrame(5); }
		else if (!up && !down && !right && !left) { e.frameSprite.setFrame(8); }
		else if (up && down && !right && !left) { e.frameSprite.setFrame(15); }
		else if (!up && !down && right && left) { e.frameSprite.setFrame(14); }
		else if (up && !down && !right && !left) { e.frameSprite.setFrame(0); }
		else if (!up && down && !right && !left) { e.frameSprite.setFrame(4); }
		else if (!up && !down && right && !left) { e.frameSprite.setFrame(2); }
		else if (!up && !down && !right && left) { e.frameSprite.setFrame(6); }
	}

	private void randomTurn(Entity e) {
		if (e.currentAnim == e.def.anims[e.def.animIdle]) {
			int n = PykeGame.hasConfig(0, 10);
			int dir;
			if (n > 7) {
				dir = directionFor(e, 0);
			} else if (n > 3) {
				dir = directionFor(e, 1);
			} else {
				dir = directionFor(e, 2);
			}
			e.setDirection(dir);
			e.setAnimation(e.def.animMove);
		}
	}

	private static void turnRight(Entity e) {
		if (e.currentAnim == e.def.anims[e.def.animIdle]) {
			if (e.dir == 2) {
				e.setDirection(3);
			} else if (e.dir == 3) {
				e.setDirection(1);
			} else if (e.dir == 1) {
				e.setDirection(4);
			} else if (e.dir == 4) {
				e.setDirection(2);
			}
			e.setAnimation(e.def.animMove);
		}
	}

	private static void turnLeft(Entity e) {
		if (e.currentAnim == e.def.anims[e.def.animIdle]) {
			if (e.dir == 2) {
				e.setDirection(4);
			} else if (e.dir == 4) {
				e.setDirection(1);
			} else if (e.dir == 1) {
				e.setDirection(3);
			} else if (e.dir == 3) {
				e.setDirection(2);
			}
			e.setAnimation(e.def.animMove);
		}
	}

	private void searchAndMove(Entity e) {
		if (e.currentAnim == e.def.anims[e.def.animTransition]) {
			int searchRadius = 4;
			short cellW = e.world.map.tiles.originX;
			short cellH = e.world.map.tiles.originY;
			e.behavior.anchorX = e.x;
			e.behavior.anchorY = e.y;
			boolean done = false;
			// remember a random reachable spot nearby
			for (int dx = -searchRadius / 2; dx < searchRadius / 2 && !done; dx++) {
				for (int dy = -searchRadius / 2; dy < searchRadius / 2 && !done; dy++) {
					if (e.canMoveTo(dx, dy)) {
						e.behavior.anchorX = e.x + (dx * cellW << 8);
						e.behavior.anchorY = e.y + (dy * cellH << 8);
						if (PykeGame.hasConfig(1, 4) == 1) {
							e.setAnimation(e.def.animMove);
							done = true;
							break;
						}
					}
				}
			}
			if (!done) {
				e.setAnimation(e.def.animMove);
			}
		} else if (e.currentAnim == e.def.anims[e.def.animMove]) {
			// The move completes by teleporting to the remembered spot, then picks one of four
			// directions at random.
			e.x = anchorX;
			e.y = anchorY;
			int n = PykeGame.hasConfig(0, 3);
			if (n == 0) e.setDirection(2);
			else if (n == 1) e.setDirection(1);
			else if (n == 2) e.setDirection(4);
			else e.setDirection(3);
			e.setAnimation(e.def.animIdle);
		}
	}

	/**
	 * Mode 0 reverses, mode 1 turns one way (up to 3, right to 1, down to 4, else 2), any other
	 * mode turns the other way.
	 */
	private static int directionFor(Entity e, int mode) {
		if (mode == 0) {
			return Entity.opposite(e.dir);
		}
		if (mode == 1) {
			if (e.dir == 1) {
				return 3;
			}
			if (e.dir == 4) {
				return 1;
			}
			if (e.dir == 2) {
				return 4;
			}
			return 2;
		} else {
			if (e.dir == 1) {
				return 4;
			}
			if (e.dir == 4) {
				return 2;
			}
			if (e.dir == 2) {
				return 3;
			}
			return 1;
		}
	}

	/**
	 * Counts a timer down without going negative: subtractClamped(100, 250) is 0,
	 * subtractClamped(300, 120) is 180. The handlers wait for exactly 0 before acting, so the
	 * clamp is what lets an overshooting dt still trigger.
	 */
	private static int subtractClamped(int a, int b) {
		return a < b ? 0 : a - b;
	}
}
