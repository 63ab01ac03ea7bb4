/*
 * Runs one movable map object per instance. Its position is fixed-point with 8 fractional bits,
 * its behaviour comes from an action definition picked out of levelData.defs, and it keeps a set
 * of millisecond timers. update is called with the elapsed time each frame. It counts down stun
 * timers, applies gravity in 16 ms steps, applies horizontal speed, path and target movement, and
 * refreshes the hint indicator of the two player actors. Every movement goes through moveTo, which
 * resolves tile collisions in moveHorizontal and moveVertical and leaves a code in collision.
 * Callers then run selectBranch, which reads that code to choose the next action and clears it
 * afterwards. reset must succeed before an instance is used, and release drops its links again.
 */
package com.ralvidor.pykegame;

import javax.microedition.lcdui.Graphics;

/**
 * Game object whose fields are public and are read and written directly by the level code and by
 * other actors (carriers, pullers, owners, partners).
 */
public class Actor {

	/**
	 * Does nothing unless active. It returns levelData to the loading panel and nulls every actor
	 * and definition link, so a released instance no longer refers to other objects.
	 */
	public final void release() {
		if (this.active) {
			this.sprite.setSequence(0);
			this.indicator = null;
			this.game.game.loadingPanel.release(this.levelData);
			this.levelData = null;
			this.data = null;
			this.owner = null;
			this.action = null;
			this.partner = null;
			this.carrier = null;
			this.puller = null;
			this.pullerAction = null;
			this.pathTarget = null;
			this.target = null;
			this.active = false;
		}
	}

	/**
	 * The argument is the elapsed time in milliseconds; stun, grace and path timers are compared
	 * in thousands against it. The steps run in a fixed order: timers, gravity, pulling, path
	 * move, horizontal speed, terrain reactions, target walk, then hints. A target walk returns
	 * early and skips the hint update for that frame.
	 */
	public final void update(int i) {
		this.totalTick += i;
		this.ageTimer += i;
		// When the stun expires, the actor returns to its frameCount action and gets a 1500 ms
		// grace period (flameTimer) during which canAct is false and beginDelay is refused. Life
		// comes back as 30% of the maximum: speed 10 gives a maximum of 2560 and a life of 768.
		if (this.stunTimer != 0) {
			if (this.stunTimer <= i) {
				this.stunTimer = 0;
				this.flameTimer = 1500;
				setAction((short) this.levelData.frameCount);
				this.life = ((this.levelData.speed << 8) * 30) / 100;
			} else {
				this.stunTimer -= i;
			}
		}
		if (this.flameTimer != 0) {
			if (this.flameTimer <= i) {
				this.flameTimer = 0;
			} else {
				this.flameTimer -= i;
			}
		}
		// A non-zero behaviour state receives message 1 with the elapsed time every frame;
		// setEffect sends message 0 once when the state is set.
		if (this.flame.state != 0) {
			this.flame.dispatchState(this, 1, i, 0, null);
		}
		// The position before any movement this frame is recorded; setX and setY overwrite it, so
		// teleports show no movement delta.
		this.lastPosX = this.x;
		this.lastPosY = this.y;
		// Actions with flag0 skip the whole vertical physics block, so their vertical speed is
		// frozen.
		if (!this.action.flag0) {
			this.physicsTimer += i;
			// physics runs in fixed 16 ms steps
			while (this.physicsTimer >= 16) {
				this.physicsTimer -= 16;
				// While gravityLock is set and surface condition 7 holds, speedY is pinned to the
				// action's launch speed and the lock shrinks by 16 per step. Without a surface, or
				// once the condition fails, the lock ends at once and normal gravity resumes on
				// the next step.
				if (this.gravityLock != 0) {
					boolean z = false;
					if (this.surfaceType != 0) {
						z = checkCondition(7);
					}
					if (z) {
						if (this.gravityLock < 16) {
							this.gravityLock = 0;
						} else {
							this.gravityLock -= 16;
						}
						this.speedY = this.action.animCount;
					} else {
						this.gravityLock = 0;
					}
				} else if (this.puller == null) {
					// Gravity adds getTimeLimit()*16/256 per step and is suspended while another
					// actor pulls this one up.
					this.speedY += (this.game.getTimeLimit() * 16) >> 8;
				}
				if (this.carrier != null) {
					this.speedY = 0;
				}
				if (this.speedY != 0) {
					// The caps match the landing limits in moveVertical: pykeOne is capped at
					// 1300, and a landing at speedY of 1300 or more stuns it. So any fall long
					// enough to reach the cap ends in a stun.
					if (this == this.game.pykeOne) {
						if (this.speedY > 1300) {
							this.speedY = 1300;
						}
					} else if (this == this.game.pykeTwo) {
						if (this.speedY > 800) {
							this.speedY = 800;
						}
					} else if (this.speedY > 1000) {
						this.speedY = 1000;
					}
					int i3 = this.speedY;
					// The shift pair cancels, so each 16 ms step moves speedY units; a speedY of
					// 1300 moves just over 5 pixels per step.
					int newY = this.y + ((this.speedY * 16) >> 4);
					this.collision = 0;
					moveTo(this.x, newY);
					if (this.collision != 0) {
						// Collision 3 is a landing. Clearing physicsTimer drops the steps still
						// owed for this frame. A non-zero rangeX turns the landing into a bounce:
						// with rangeX 128 and an impact speed of 1000, speed is halved and speedY
						// becomes -500.
						if (this.collision == 3) {
							this.physicsTimer = 0;
							if (this.action.rangeX != 0) {
								this.speed = (this.speed * this.action.rangeX) >> 8;
								this.speedY = (-(i3 * this.action.rangeX)) >> 8;
							}
						}
						selectBranch();
						this.collision = 0;
					}
				}
			}
		}
		// The actor rises 8 units per millisecond for as long as its puller stays in the action
		// recorded by attachTo. Any change of action by the puller breaks the link and plays sound
		// 13.
		if (this.puller != null) {
			if (this.puller.action == this.pullerAction) {
				moveTo(this.x, this.y - i * 8);
			} else {
				this.game.playSound(13);
				this.puller = null;
			}
		}
		if (this.pathTarget != null) {
			advanceMove(i);
		}
		// lastAbsSpeed of -1 means no extra scaling; otherwise it multiplies speed as a factor
		// over 256. With speed 256, flags 256 and 16 ms, the step is ((256*256>>8)*16)>>4 = 256
		// units, one pixel. Any non-zero step smaller than 4 units is raised to 4 so slow motion
		// never rounds away.
		if (this.speed != 0) {
			int i4 = this.speed;
			if (this.lastAbsSpeed != -1) {
				i4 = (this.lastAbsSpeed * i4) >> 8;
			}
			int i6 = ((i4 * this.levelData.flags) >> 8) * i >> 4;
			if (i6 < 0 && i6 > -4) {
				i6 = -4;
			} else if (i6 > 0 && i6 < 4) {
				i6 = 4;
			}
			// Moving the focused actor by its own speed ends any camera follow.
			if (i6 != 0 && this == this.game.focusActor) {
				this.game.clearFollow();
			}
			this.collision = 0;
			// The tile under the feet is sampled before the move. If the actor started on a
			// diagonal tile (value 4 or 5) and is not rising, it is snapped to the bottom of its
			// row afterwards.
			int probeTile = probeTile(0, 0, false);
			if (this.facing == 1) {
				moveTo(this.x - i6, this.y);
			} else if (this.facing == 2) {
				moveTo(this.x + i6, this.y);
			}
			if (isFalling(probeTile)) {
				probeTile(0, 0, false);
				if (this.speedY >= 0) {
					snapToRow();
				}
			}
			if (this.collision != 0) {
				boolean z2 = true;
				// Special case for a horizontal block: while walking in its spriteY action on flat
				// ground, an actor with a hitX action switches to it when the tile one ahead is 2
				// and the tile one ahead and one up is 1. In every other case the branch table
				// decides.
				if (hasOnEnter() && this.action == this.levelData.defs[this.levelData.spriteY] && !isFalling(probeTile(0, 0, false)) && hasOnExit() && probeTile(1, 0, true) == 2 && probeTile(1, -1, true) == 1) {
					setAction((short) this.levelData.hitX);
					z2 = false;
				}
				if (z2) {
					selectBranch();
				}
				this.collision = 0;
			}
		}
		// In an attacking action, a pixel value of 1 at head height (levelData.y - 1 above the
		// feet) sends the actor back to its frameCount action.
		if (hasOnHit() && isAttacking()) {
			int top = this.levelData.y - 1;
			if (this.game.tileMap.getPixel(this.x, this.y - top) == 1) {
				setAction((short) this.levelData.frameCount);
			}
		}
		// An idle actor with a hitY action that stands on pixel value 3 switches to hitY and is
		// centred on that tile. With 16-pixel tiles in column 3 it gets x = (48 + 8) << 8, and y
		// is set to the last unit of the tile's row.
		if (hasOnDie() && !isDying() && this.action == this.levelData.defs[this.levelData.frameCount] && this.game.tileMap.getPixel(this.x, this.y) == 3) {
			setAction((short) this.levelData.hitY);
			int tileWidth = this.game.tileMap.getTileWidth();
			int tileHeight = this.game.tileMap.getTileHeight();
			setX(this.game.tileMap.getTileColumn(this.x) * tileWidth + (tileWidth >> 1) << 8);
			setY((this.game.tileMap.getTileRow(this.y) * tileHeight + tileHeight << 8) - 1);
		}
		// For ids 7 and 9, while inFlight, the soundId action fires every scale*1000 ms. lastStep
		// is snapped down to a multiple of the interval: with scale 2 and totalTick 4300, lastStep
		// becomes 4000 and the next trigger is due at 6000.
		if (this.inFlight && (this.levelData.id == 7 || this.levelData.id == 9)) {
			int interval = this.scale * 1000;
			if (this.totalTick - this.lastStep >= interval) {
				this.lastStep = this.totalTick / interval * interval;
				setAction((short) this.levelData.soundId);
			}
		}
		// The walk ends when x reaches or passes the marker in the facing direction. The actor
		// snaps onto the marker, and setTarget(null) returns it to its frameCount action.
		if (this.target != null) {
			int i2 = this.target.posX << 8;
			if (this.facing == 2) {
				if (this.x >= i2) {
					setX(i2);
					setTarget((Entity) null);
				}
			} else if (this.x <= i2) {
				setX(i2);
				setTarget((Entity) null);
			}
			return;
		}
		// Each hint flag plays its indicator animation (0, 1 or 2) once, when its condition
		// becomes true. It stays set while the condition holds and is cleared as soon as it fails,
		// so the animation can replay later. The probes run with false, so nothing changes.
		if (this.indicator != null) {
			if (this == this.game.pykeOne) {
				boolean z4 = false;
				boolean i8 = false;
				boolean z = false;
				// pykeOne is checked only in its frameCount or spriteY action. The checks run in
				// the same order interact uses, so the first true one matches what a press would
				// do.
				if (this.action == this.levelData.defs[this.levelData.frameCount] || this.action == this.levelData.defs[this.levelData.spriteY]) {
					z4 = checkPairAligned(false);
					if (!z4) {
						z4 = checkSpecialPickup(false);
					}
					if (!z4) {
						z4 = tryLift(false);
					}
					if (!z4) {
						z4 = tryTake(false);
					}
					if (!z4) {
						z4 = tryKick(false);
					}
					i8 = checkFreeHand(false);
					// The exit hint shows only when this player qualifies and the other player
					// does not.
					z = isBridgeClear();
					if (z && this.game.pykeTwo != null) {
						z = !this.game.pykeTwo.isBridgeClear();
					}
				}
				if (!this.actionHintShown) {
					if (z4) {
						this.indicator.setAnimation(0);
						this.actionHintShown = true;
					}
				} else {
					this.actionHintShown = z4;
				}
				if (!this.useHintShown) {
					if (i8) {
						this.indicator.setAnimation(1);
						this.useHintShown = true;
					}
				} else {
					this.useHintShown = i8;
				}
				if (!this.exitHintShown) {
					if (z) {
						this.indicator.setAnimation(2);
						this.exitHintShown = true;
					}
				} else {
					this.exitHintShown = z;
				}
			}
			if (this == this.game.pykeTwo) {
				boolean z4 = false;
				boolean i7 = false;
				boolean z = false;
				// pykeTwo is also checked in its extra3 action. Its first hint covers pairing,
				// mounting, grabbing and kicking; the second covers pickups, nearby triggers,
				// lifting, taking and stacking.
				if (this.action == this.levelData.defs[this.levelData.frameCount] || this.action == this.levelData.defs[this.levelData.spriteY] || this.action == this.levelData.defs[this.levelData.extra3]) {
					z4 = checkPairAligned(false);
					boolean z6 = z4;
					if (!z4) {
						z4 = checkFreeHand(false);
					}
					if (!z4) {
						z4 = tryGrabPartner(false);
					}
					if (!z4) {
						z4 = tryKick(false);
					}
					if (!i7) {
						i7 = checkSpecialPickup(false);
					}
					if (!i7) {
						i7 = hasNearbyTrigger();
					}
					if (!i7) {
						i7 = tryLift(false);
					}
					if (!i7) {
						i7 = tryTake(false);
					}
					if (!i7 && !z6) {
						i7 = isPairStacked();
					}
					z = isBridgeClear();
					if (z && this.game.pykeOne != null) {
						z = !this.game.pykeOne.isBridgeClear();
					}
				}
				if (!this.actionHintShown) {
					if (z4) {
						this.indicator.setAnimation(0);
						this.actionHintShown = true;
					}
				} else {
					this.actionHintShown = z4;
				}
				if (!this.useHintShown) {
					if (i7) {
						this.indicator.setAnimation(1);
						this.useHintShown = true;
					}
				} else {
					this.useHintShown = i7;
				}
				if (!this.exitHintShown) {
					if (z) {
						this.indicator.setAnimation(2);
						this.exitHintShown = true;
					}
				} else {
					this.exitHintShown = z;
				}
			}
		}
	}

	/**
	 * Actors in a fight are drawn by the player controller instead. The screen position is stored
	 * in screenX and screenY for drawIndicator, so draw must run before drawIndicator in a frame.
	 */
	final void draw(Graphics graphics, int i, int i2) {
		if (this.game.playerController.isInFight(this)) {
			this.game.playerController.drawFighter(graphics, this);
			return;
		}
		if (this.sprite != null) {
			int x = this.screenX = this.game.toScreenX(this.x);
			int y = this.screenY = this.game.toScreenY(this.y);
			int headroom = getHeadroom();
			int clipX = 0;
			int clipY = 0;
			int clipWidth = 0;
			int clipHeight = 0;
			if (this.game.tileMap.tileInfo != null) {
				y += this.game.tileMap.tileInfo.format;
			}
			// For id 39, the clip is narrowed to a full-width band one frame high that ends at the
			// screen row of data.posY, and the previous clip is restored after painting.
			if (this.levelData.id == 39) {
				int frameHeight = this.game.tileMap.getFrameHeight();
				int toScreenY = this.game.toScreenY(this.data.posY << 8);
				clipX = graphics.getClipX();
				clipY = graphics.getClipY();
				clipWidth = graphics.getClipWidth();
				clipHeight = graphics.getClipHeight();
				graphics.setClip(this.game.game.offsetX, this.game.game.offsetY + toScreenY - frameHeight, this.game.game.gameWidth, frameHeight);
			}
			this.sprite.paint(graphics, x, y);
			if (this.levelData.id == 39) {
				graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			}
			// The stun countdown shows whole seconds rounded up: beginDelay(9000) stores 8999,
			// which shows as 9, and a stunTimer of 1 shows as 1. The icon sits half the lift above
			// the feet and the number at the full lift.
			if (this.stunTimer != 0) {
				TextRenderer textRenderer = this.game.hud;
				TextBuffer textBuffer = this.game.game.resourceBuffer;
				textBuffer.clear();
				textBuffer.appendNumber((this.stunTimer / 1000) + 1);
				int halfWidth = textRenderer.measureText(textBuffer) >> 1;
				int i3 = (headroom >> 8) + textRenderer.fontMetrics.pageWidth;
				this.game.timerBarIcon.paint(graphics, x, y - (i3 >> 1));
				if (!this.game.overlayActive) {
					if (this == this.game.focusActor) {
						this.game.game.focusMarker.paint(graphics, x, (y - i3) - textRenderer.fontMetrics.lineSpacing);
					}
					if (true) {
						textRenderer.drawText(graphics, textBuffer, x - halfWidth, y - i3);
					}
				}
			}
			// The overlay frame is painted raised by afterTick. The facing animation is then
			// reselected so the next paint shows the normal frame.
			if (this.action.spriteId != -1) {
				this.sprite.setAnimation(this.action.spriteId, true);
				this.sprite.setFrame(0);
				this.sprite.paint(graphics, x, y - (this.afterTick >> 8));
				this.sprite.setAnimation(this.action.hitBox[this.facing], true);
				this.sprite.setFrame(0);
			}
			// The sprite is repeated every frame height under the raised position. With
			// afterTick>>8 = 50 and a frame height of 16, extra copies are painted at 34, 18 and 2
			// pixels above the feet.
			if (this.action.flag5) {
				int frameHeight = this.game.tileMap.getFrameHeight();
				int i4 = this.afterTick >> 8;
				while (i4 > frameHeight) {
					i4 -= frameHeight;
					this.sprite.paint(graphics, x, y - i4);
				}
			}
		}
	}

	/**
	 * Uses the screen position cached by the last draw call. The headroom is scaled by scaleY/256
	 * and then converted from fixed-point to pixels.
	 */
	public final void drawIndicator(Graphics graphics) {
		if (this.actionHintShown || this.useHintShown || this.exitHintShown || this.hintForced) {
			int lift = getHeadroom() * this.game.scaleY >> 8;
			this.indicator.paint(graphics, this.screenX, this.screenY - (lift >> 8));
		}
	}

	/**
	 * levelData must already be set. If selecting its sprite sequence throws an Error, the sprite
	 * falls back to sequence 0 and false is returned with every other field unchanged. On success
	 * the actor faces direction 2, has full life and has no action, so a setAction call has to
	 * follow before update, draw or moveTo, which read action.
	 */
	public final boolean reset() {
		try {
			this.sprite.setSequence(this.levelData.width);
		} catch (Error e) {
			this.sprite.setSequence(0);
			return false;
		}
		this.action = null;
		this.data = null;
		this.owner = null;
		this.offsetX = 0;
		this.offsetY = 0;
		this.collision = 0;
		this.indicator = null;
		this.totalTick = 0;
		this.ageTimer = 0;
		this.lastStep = 0;
		this.inFlight = true;
		this.speed = 0;
		this.facing = 2;
		this.flame.state = 0;
		this.physicsTimer = 0;
		this.speedY = 0;
		this.gravityLock = 0;
		this.life = this.levelData.speed << 8;
		this.partner = null;
		this.group = 0;
		this.scale = 0;
		this.poolID = 0;
		this.ownerID = 0;
		this.carrier = null;
		this.surfaceType = 0;
		this.marked = false;
		this.lastAbsSpeed = -1;
		this.puller = null;
		this.pullerAction = null;
		this.stunTimer = 0;
		this.flameTimer = 0;
		this.pathTarget = null;
		this.fallDistance = 0;
		this.actionHintShown = false;
		this.useHintShown = false;
		this.exitHintShown = false;
		this.hintForced = false;
		this.target = null;
		return true;
	}

	/**
	 * A null array clears only the first byte. Otherwise exactly four bytes are copied, so the
	 * source needs at least four.
	 */
	public final void setPayload(byte[] bArr) {
		if (bArr == null) {
			this.payload[0] = (byte) 0;
			return;
		}
		int i = 0;
		while (i < 4) {
			this.payload[i] = bArr[i];
			i++;
		}
	}

	/**
	 * Direction 0 is ignored and the animation is refreshed only on a real change. 1 moves x down
	 * and 2 moves x up throughout this class.
	 */
	public final void setFacing(int i) {
		if (i != 0 && this.facing != i) {
			this.facing = i;
			refreshFrame();
		}
	}

	/**
	 * The argument indexes levelData.defs. Clearing a target first is safe because setTarget nulls
	 * the target before its own setAction call, so this does not recurse.
	 */
	public final void setAction(short s) {
		if (this.target != null) {
			setTarget((Entity) null);
		}
		// For the boss actor, actions 8 and 9 become action 15 while at least 1000 bonus time
		// remains, and each swap spends 1000.
		if (this == this.game.bossActor && (s == (short) 8 || s == (short) 9) && this.game.bonusTimer >= 1000) {
			this.game.bonusTimer -= 1000;
			s = (short) 15;
		}
		ObjectDef objectDef = this.levelData.defs[s];
		// For pykeOne, an upward launch action (flag1 with a negative animCount) is refused unless
		// the tile two rows above passes isKindA; the previous action then stays.
		if (this == this.game.pykeOne && objectDef.flag1 && objectDef.animCount < 0) {
			int above = probeTile(0, -2, false);
			if (!this.game.isKindA(above)) {
				return;
			}
		}
		this.action = objectDef;
		this.ageTimer = 0;
		refreshFrame();
		this.speed = this.action.animDelay;
		// flag2 moves x onto the tile edge in the facing direction and lifts the actor two tiles.
		// With 16-pixel tiles in column 5 facing 2, x becomes 96 << 8; facing 1 gives (80 << 8) -
		// 1.
		if (this.action.flag2) {
			TileMapLayer zi = this.game.tileMap;
			int tileWidth = zi.getTileWidth();
			if (this.facing == 2) {
				this.x = (zi.getTileColumn(this.x) + 1) * tileWidth << 8;
			} else {
				this.x = (zi.getTileColumn(this.x) * tileWidth << 8) - 1;
			}
			setY(this.y - (zi.getTileHeight() * 2 << 8));
			setX(this.x);
		}
		// A launch sets speedY and the gravity lock from the action. An upward launch also
		// detaches the actor from its carrier, which otherwise zeroes speedY on every step.
		if (this.action.flag1) {
			this.speedY = this.action.animCount;
			this.gravityLock = this.action.animStart;
			if (this.speedY < 0) {
				this.carrier = null;
			}
		} else {
			this.gravityLock = 0;
		}
		// Each event spawns a child at a per-facing byte offset in pixels. The child remembers its
		// owner and offset, runs the event's defense action and copies four tuning values. flipped
		// children get a random horizontal speed and an upward speed of 500 to 1000.
		for (int i2 = 0; i2 < this.action.eventCount; i2++) {
			FighterStats fighterStats = this.action.events[i2];
			byte i4 = 0;
			byte i5 = 0;
			if (this.facing == 1) {
				i4 = fighterStats.speed;
				i5 = fighterStats.weight;
			} else if (this.facing == 2) {
				i4 = fighterStats.jumpHeight;
				i5 = fighterStats.reach;
			}
			Actor spawnActor = this.game.spawnActor((short) fighterStats.attack, this.x + (i4 << 8), this.y + (i5 << 8), fighterStats.defense, null, this.facing, -1);
			if (spawnActor != null) {
				spawnActor.owner = this;
				spawnActor.offsetX = i4 << 8;
				spawnActor.offsetY = i5 << 8;
				spawnActor.setAction((short) fighterStats.defense);
				spawnActor.group = fighterStats.stamina;
				spawnActor.scale = fighterStats.agility;
				spawnActor.poolID = fighterStats.luck;
				spawnActor.ownerID = fighterStats.range;
				if (fighterStats.flipped) {
					spawnActor.speed = PykeGame.randomRange(-256, 256);
					spawnActor.speedY = -PykeGame.randomRange(500, 1000);
				}
			}
		}
		if (this.action.flag3) {
			this.facing = opposite(this.facing);
			refreshFrame();
			refreshFacing();
		}
		if (this.action.mask != 0) {
			this.game.addShake(this.action.mask * 100);
		}
		if (this.action.frameStart != -1) {
			this.game.playSound(this.action.frameStart);
		}
		// When pykeTwo enters action 8, it looks for another id-41 actor whose groupId matches
		// that of its partner's data, so partner must already be set by tryGrabPartner. If that
		// actor is in its defs[1] action, pykeTwo moves onto it; otherwise the camera follows it
		// with state 4. Either way pykeTwo then switches to action 9.
		if (this == this.game.pykeTwo && this.action == this.levelData.defs[8]) {
			for (int i = 0; i < this.game.activeCount; i++) {
				Actor h = this.game.actors[this.game.activeIndexes[i]];
				if (h != this.partner && h.levelData.id == 41 && ((BasicEntity) h.data).groupId == ((BasicEntity) this.partner.data).groupId) {
					if (h.action == h.levelData.defs[1]) {
						setX(h.x);
						setY(h.y);
						this.game.setFollow(this, -1, 1500);
						if (this.game.focusActor == this) {
							this.game.setState((byte) 1);
						}
					} else {
						this.game.setSelected(h);
						this.game.setFollow(h, -1, 1500);
						this.game.setState((byte) 4);
					}
					setAction((short) 9);
					return;
				}
			}
			return;
		}
	}

	/**
	 * Only actions with flag4 on a surface react. Surface flag 3 forces facing 1 and otherwise
	 * flag 4 forces facing 2, so flag 3 wins when both are set.
	 */
	public final void refreshFacing() {
		if (this.action.flag4 && this.surfaceType != 0) {
			boolean[] flags = this.game.getFlags(this.surfaceType);
			int i = this.facing;
			if (flags[3]) {
				this.facing = 1;
			} else if (flags[4]) {
				this.facing = 2;
			}
			if (i != this.facing) {
				refreshFrame();
			}
		}
	}

	/**
	 * hitBox is indexed by facing, so it holds animations at positions 1 and 2.
	 */
	public final void refreshFrame() {
		if (this.action != null) {
			this.sprite.setAnimation(this.action.hitBox[this.facing]);
		}
	}

	/**
	 * Values 1 to 6 are passed to setEffect; any other value clears the behaviour state without
	 * dispatching a message.
	 */
	public final void applyEffect(int i) {
		switch (i) {
			case 1:
				setEffect(1);
				return;
			case 2:
				setEffect(2);
				return;
			case 3:
				setEffect(3);
				return;
			case 4:
				setEffect(4);
				return;
			case 5:
				setEffect(5);
				return;
			case 6:
				setEffect(6);
				return;
			default:
				this.flame.state = 0;
				return;
		}
	}

	public final void setCarrier(Actor h) {
		this.carrier = h;
	}

	/**
	 * Picks up every carriable actor that overlaps horizontally (each side extends levelData.x
	 * from x) and whose feet sit exactly one unit above this actor's head. Those actors get this
	 * one as carrier and switch to their priority action; moveTo then drags along the solid ones.
	 */
	public final void stackOthers() {
		int headroom = getHeadroom();
		int i = this.x - this.levelData.x;
		int i2 = this.x + this.levelData.x;
		for (int i3 = 0; i3 < this.game.activeCount; i3++) {
			Actor h = this.game.actors[this.game.activeIndexes[i3]];
			if (h != this && h.canBeCarried()) {
				int i4 = h.x - h.levelData.x;
				if (i <= h.x + h.levelData.x && i2 >= i4 && h.y == this.y - headroom - 1) {
					h.setCarrier(this);
					h.setAction((short) h.levelData.priority);
					h.setY(this.y - headroom - 1);
				}
			}
		}
	}

	/**
	 * A press performs only the first applicable interaction, and only from the idle frameCount
	 * action. The order matches the hint checks in update.
	 */
	public final void interact() {
		if (this == this.game.pykeOne) {
			if (this.action == this.levelData.defs[this.levelData.frameCount]) {
				if (checkPairAligned(true)) {
					return;
				}
				if (checkSpecialPickup(true)) {
					return;
				}
				if (tryLift(true)) {
					return;
				}
				if (tryTake(true)) {
					return;
				}
				if (tryKick(true)) {
					return;
				}
			}
		} else if (this == this.game.pykeTwo && this.action == this.levelData.defs[this.levelData.frameCount]) {
			if (checkPairAligned(true)) {
				return;
			}
			if (checkFreeHand(true)) {
				return;
			}
			if (tryGrabPartner(true)) {
				return;
			}
			if (tryKick(true)) {
				return;
			}
		}
	}

	/**
	 * Both players must be idle, and pykeOne must stand exactly on pykeTwo's head within 1.5 tiles
	 * horizontally (24 pixels for 16-pixel tiles). When performing, they turn toward each other
	 * and start actions 8 and 3.
	 */
	public final boolean checkPairAligned(boolean z) {
		Actor h = this.game.pykeOne;
		Actor h2 = this.game.pykeTwo;
		if (h != null && h2 != null) {
			if (h.action != h.levelData.defs[h.levelData.frameCount]) {
				return false;
			}
			if (h2.action != h2.levelData.defs[h2.levelData.frameCount]) {
				return false;
			}
			TileMapLayer zi = this.game.tileMap;
			int tileWidth = zi.getTileWidth() << 8;
			zi.getTileHeight();
			boolean z2;
			if (h2.x < h.x) {
				z2 = h.x >= h2.x && h.x <= h2.x + ((tileWidth * 3) >> 1);
			} else {
				z2 = h.x <= h2.x && h.x >= h2.x - ((tileWidth * 3) >> 1);
			}
			if (z2 && h.y == h2.y - h2.getHeadroom() - 1) {
				if (z) {
					if (h2.x > h.x) {
						h2.setFacing(1);
						h.setFacing(2);
					} else {
						h2.setFacing(2);
						h.setFacing(1);
					}
					h.setAction((short) 8);
					h2.setAction((short) 3);
				}
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Only pykeTwo's action is checked. The tiles are probed relative to this actor: a value of 2
	 * one tile ahead and a value of 1 two tiles up.
	 */
	public final boolean isPairStacked() {
		Actor h = this.game.pykeOne;
		Actor h2 = this.game.pykeTwo;
		if (h != null && h2 != null) {
			if (h2.action != h2.levelData.defs[h2.levelData.frameCount]) {
				return false;
			}
			int ahead = probeTile(1, -1, true);
			int aboveAhead = probeTile(1, -2, true);
			if (ahead == 2 && aboveAhead == 1) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Performing on an overlapping id-42 actor starts action 9 here and action 1 on it. Every
	 * id-39 actor in the same non-zero group is attached to this actor as its puller.
	 */
	public final boolean checkSpecialPickup(boolean z) {
		Actor overlapping = this.game.findOverlapping(this, (short) 42);
		if (overlapping != null) {
			if (z) {
				setAction((short) 9);
				overlapping.setAction((short) 1);
				setX(overlapping.x);
				int i = overlapping.group;
				if (i != 0) {
					for (int i2 = 0; i2 < this.game.activeCount; i2++) {
						Actor h = this.game.actors[this.game.activeIndexes[i2]];
						if (h.group == i && h.levelData.id == 39) {
							this.game.playSound(13);
							h.attachTo(this);
						}
					}
				}
			}
			return true;
		}
		return false;
	}

	public final boolean hasNearbyTrigger() {
		return this.game.findNeighbor(this, (short) 39) != null;
	}

	/**
	 * Applies only while the overlapping id-41 actor is in its defs[0] action; that actor then
	 * moves to action 3 and this one to action 18.
	 */
	public final boolean tryLift(boolean z) {
		Actor overlapping = this.game.findOverlapping(this, (short) 41);
		if (overlapping != null && overlapping.action == overlapping.levelData.defs[0]) {
			if (z) {
				setX(overlapping.x);
				setAction((short) 18);
				overlapping.setAction((short) 3);
			}
			return true;
		}
		return false;
	}

	/**
	 * Reports true for any id-20 actor in its defs[0] action. Performing starts a drag only when
	 * that actor has a non-zero group.
	 */
	public final boolean tryTake(boolean z) {
		Actor overlapping = this.game.findOverlapping(this, (short) 20);
		if (overlapping != null && overlapping.action == overlapping.levelData.defs[0]) {
			if (overlapping.group != 0 && z) {
				this.game.startDrag(overlapping);
			}
			return true;
		}
		return false;
	}

	/**
	 * For an id-40 actor in its defs[1] action, performing halts every special actor with the same
	 * non-zero groupId and makes it pick up what stands on it. An off-screen one also gets camera
	 * focus.
	 */
	public final boolean tryKick(boolean z) {
		Actor overlapping = this.game.findOverlapping(this, (short) 40);
		if (overlapping != null && overlapping.action == overlapping.levelData.defs[1]) {
			byte i = ((BasicEntity) overlapping.data).groupId;
			if (i != 0) {
				for (int i2 = 0; i2 < this.game.activeCount; i2++) {
					Actor h = this.game.actors[this.game.activeIndexes[i2]];
					if (h.data != null && ((BasicEntity) h.data).groupId == i && h.isSpecial() && z) {
						h.setRunning(false);
						h.stackOthers();
						if (!this.game.isOnScreen(h)) {
							this.game.setFollow(h, -1, 1500);
							this.game.setSelected(h);
							this.game.setState((byte) 4);
						}
						this.game.playSound(6);
					}
				}
			}
			return true;
		}
		return false;
	}

	public final boolean checkFreeHand(boolean z) {
		Actor findNeighbor = this.game.findNeighbor(this, (short) 12);
		if (findNeighbor != null && findNeighbor.action != findNeighbor.levelData.defs[1]) {
			if (z) {
				this.game.startMount(findNeighbor);
			}
			return true;
		}
		return false;
	}

	/**
	 * The grabbed id-41 actor becomes partner, which setAction reads when this actor later enters
	 * action 8.
	 */
	public final boolean tryGrabPartner(boolean z) {
		Actor overlapping = this.game.findOverlapping(this, (short) 41);
		if (overlapping != null && overlapping.action == overlapping.levelData.defs[1]) {
			if (z) {
				this.partner = overlapping;
				setX(overlapping.x);
				setY(overlapping.y);
				setAction((short) 7);
			}
			return true;
		}
		return false;
	}

	/**
	 * With a non-zero level musicId, the exit is a map edge: a negative value means x at most
	 * -musicId pixels from the left (-3 gives x <= 3 << 8), and a positive value means within
	 * musicId pixels of the right edge. Otherwise this actor must overlap an id-31 actor in its
	 * defs[1] action while the other player overlaps no id-31 actor.
	 */
	public final boolean isBridgeClear() {
		boolean z = false;
		if (this.game.pykeOne != null && this.game.pykeTwo != null) {
			if (this.game.levelData.musicId != 0) {
				int width = this.game.tileMap.getWidth() << 8;
				if (this == this.game.pykeOne) {
					if (this.game.pykeOne != null) {
						if (this.game.levelData.musicId < 0) {
							z = this.game.pykeOne.x <= -this.game.levelData.musicId << 8;
						} else {
							z = this.game.pykeOne.x >= width - (this.game.levelData.musicId << 8);
						}
					}
				} else if (this == this.game.pykeTwo && this.game.pykeTwo != null) {
					if (this.game.levelData.musicId < 0) {
						z = this.game.pykeTwo.x <= -this.game.levelData.musicId << 8;
					} else {
						z = this.game.pykeTwo.x >= width - (this.game.levelData.musicId << 8);
					}
				}
			} else {
				Actor overlapping = this.game.findOverlapping(this, (short) 31);
				if (overlapping != null && overlapping.action == overlapping.levelData.defs[1]) {
					if (this == this.game.pykeOne) {
						if (this.game.pykeTwo != null) {
							z = !this.game.pykeTwo.isInHole();
						} else {
							z = false;
						}
					} else if (this == this.game.pykeTwo) {
						if (this.game.pykeOne != null) {
							z = !this.game.pykeOne.isInHole();
						} else {
							z = false;
						}
					}
				}
			}
		} else {
			z = false;
		}
		return z;
	}

	public final boolean isInHole() {
		Actor overlapping = this.game.findOverlapping(this, (short) 31);
		if (overlapping != null) {
			return true;
		}
		return false;
	}

	/**
	 * Tries the current action's transitions in order and applies only the first whose enabled
	 * tests all pass; disabled tests count as passed. A hidden transition sets finished instead of
	 * changing the action.
	 */
	public final void selectBranch() {
		if (this.action == null) {
			return;
		}
		refreshFacing();
		boolean inputBlocked = this.game.game.mainMenu.isShowing();
		for (int i = 0; i < this.action.actionCount; i++) {
			ActorState ji = this.action.actions[i];
			boolean z = true;
			boolean z2 = true;
			boolean z3 = true;
			boolean z4 = true;
			boolean z5 = true;
			boolean z6 = true;
			if (ji.alive) {
				// With a surface and no menu showing, the surface test uses checkCondition.
				// Otherwise only kind 2 can pass, and only with no surface and no menu.
				if (this.surfaceType != 0 && !inputBlocked) {
					z = checkCondition(ji.kind);
				} else {
					z = ji.kind == 2 && this.surfaceType == 0 && !inputBlocked;
				}
			}
			if (ji.visible) {
				z2 = isTimeReached(ji.timer);
			}
			if (ji.solid) {
				z3 = checkSpriteFlag(ji.facing);
			}
			if (ji.blocking) {
				z4 = checkEndFlag(ji.animIndex);
			}
			if (ji.active) {
				z5 = checkDirection(ji.stateIndex);
			}
			if (ji.dirty) {
				z6 = isHealthAtMost(ji.lifetime);
			}
			if (z && z2 && z3 && z4 && z5 && z6) {
				if (ji.hidden) {
					this.finished = true;
				} else {
					setAction(ji.zOrder);
				}
				return;
			}
		}
	}

	/**
	 * Surface flags hold 13 entries and the counter is read from the same surface. Kinds 4, 5, 19
	 * and 20 mirror with facing: facing 2 reads flag 3 or counter 3 for kinds 4 and 19, and other
	 * facings read flag 4 or counter 4. Kinds 11 to 13 and kinds above 20 are always false.
	 */
	public final boolean checkCondition(int i) {
		boolean[] flags = this.game.getFlags(this.surfaceType);
		int counter = this.game.getCounter(this.surfaceType);
		if (i == 0) {
			return true;
		}
		switch (i) {
			case 1:
				for (int i2 = 0; i2 < 13; i2++) {
					if (flags[i2]) {
						return true;
					}
				}
				return false;
			case 2:
				for (int i2 = 0; i2 < 13; i2++) {
					if (flags[i2]) {
						return false;
					}
				}
				return true;
			case 3:
				return flags[3] || flags[4];
			case 4:
				return this.facing == 2 ? flags[3] : flags[4];
			case 5:
				return this.facing == 2 ? flags[4] : flags[3];
			case 6:
				return flags[0];
			case 7:
				return flags[1];
			case 8:
				return flags[2];
			case 9:
				return flags[3];
			case 10:
				return flags[4];
			case 14:
				return counter == 0;
			case 15:
				return counter == 1;
			case 16:
				return counter == 2;
			case 17:
				return counter == 3;
			case 18:
				return counter == 4;
			case 19:
				return this.facing == 2 ? counter == 3 : counter == 4;
			case 20:
				return this.facing == 2 ? counter == 4 : counter == 3;
			default:
				return false;
		}
	}

	public final boolean isTimeReached(int i) {
		return this.ageTimer >= i;
	}

	/**
	 * 1 requires the animation to be running, 2 requires it to be finished, and any other value
	 * passes.
	 */
	public final boolean checkSpriteFlag(int i) {
		boolean finishedAnim = this.sprite.isFinished();
		if (i == 1) {
			return !finishedAnim;
		}
		if (i == 2) {
			return finishedAnim;
		}
		return true;
	}

	/**
	 * Codes set by movement: 2 horizontal block, 3 landing, 4 head hit, 5 ledge from tryClimb.
	 * Requirement 1 accepts any of them, and with no collision the test always fails.
	 */
	public final boolean checkEndFlag(int i) {
		if (this.collision != 0) {
			return i == 1 || i == this.collision;
		} else {
			return false;
		}
	}

	/**
	 * 1 requires moving down (positive speedY), 2 moving up, and anything else passes.
	 */
	public final boolean checkDirection(int i) {
		if (i == 1) {
			return this.speedY > 0;
		} else {
			if (i == 2) {
				return this.speedY < 0;
			} else {
				return true;
			}
		}
	}

	public final boolean isHealthAtMost(int i) {
		return this.life <= i;
	}

	public final void setEffect(int state) {
		this.flame.state = state;
		if (this.flame.state != 0) {
			this.flame.dispatchState(this, 0, 0, 0, null);
		}
	}

	/**
	 * The argument is the y before the last vertical move. A flag6 actor that is not carried and
	 * did not move up is checked one unit ahead. If the tile at its old head height is open but
	 * its current head height is a 2, it snaps onto the tile boundary with its feet levelData.y
	 * below it, and collision 5 drives selectBranch.
	 */
	public final boolean tryClimb(int i) {
		if (this.carrier != null) {
			return false;
		}
		if (this.action.flag6) {
			int i2 = this.x;
			if (i > this.y) {
				return false;
			}
			if (this.facing == 2) {
				i2++;
			} else {
				i2--;
			}
			int i3 = this.levelData.y;
			if (this.game.tileMap.getPixel(i2, i - i3) != 2) {
				int i4 = this.y - i3;
				if (this.game.tileMap.getPixel(i2, i4) == 2) {
					setX(this.game.tileMap.getTileBoundaryX(i2, this.facing == 2));
					setY(this.game.tileMap.getTileBoundaryY(i4) + i3);
					this.collision = 5;
					selectBranch();
					this.collision = 0;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * selectBranch runs before surfaceType changes, so that branch still tests the previous
	 * surface with freshly reset flags.
	 */
	public final void setSurface(int i) {
		this.game.resetFlags(i);
		selectBranch();
		this.surfaceType = i;
	}

	/**
	 * Values 4 and 5 are the diagonal tiles handled by the slope code in moveHorizontal and
	 * moveVertical.
	 */
	public final boolean isFalling(int i) {
		return i == 5 || i == 4;
	}

	public final int probeTile(int distX, int distY, boolean faceCheck) {
		return probeAt(this.x, this.y, distX, distY, faceCheck);
	}

	/**
	 * Offsets are whole tiles. With faceCheck, a positive distX points the way the actor faces.
	 */
	public final int probeAt(int x, int y, int distX, int distY, boolean faceCheck) {
		TileMapLayer zi = this.game.tileMap;
		int tileWidth = zi.getTileWidth() << 8;
		int tileHeight = zi.getTileHeight() << 8;
		int i = distX * tileWidth;
		if (faceCheck && this.facing == 1) {
			i = -i;
		}
		return zi.getPixel(x + i, y + distY * tileHeight);
	}

	public final void setX(int i) {
		this.lastPosX = i;
		this.x = i;
	}

	public final void setY(int i) {
		this.lastPosY = i;
		this.y = i;
	}

	/**
	 * Puts the feet on the last unit of the current row. With a 16-pixel size, y = 5000 gives a
	 * row top of 4096 and a new y of 8191.
	 */
	public final void snapToRow() {
		int i = this.game.tileMap.tileInfo.offsetX << 8;
		int rowTop = this.y / i * i;
		moveTo(this.x, rowTop + i - 1);
	}

	/**
	 * The height above the feet used for ceilings and stacking. frameEnd 2 gives 511 and 0 gives
	 * 0; flag5 actions use the open space measured by measureFall.
	 */
	public final int getHeadroom() {
		if (this.action.frameEnd != -1) {
			return this.action.frameEnd == 0 ? 0 : (this.action.frameEnd << 8) - 1;
		} else {
			if (this.action.flag5) {
				return this.fallDistance;
			}
			return this.levelData.y - 1;
		}
	}

	/**
	 * An action's own rangeY overrides the level default unless it is -1.
	 */
	public final int getDuration() {
		if (this.action.rangeY != -1) {
			return this.action.rangeY;
		}
		return this.levelData.layer;
	}

	public final boolean isAttacking() {
		if (hasOnHit()) {
			return this.action == this.levelData.defs[this.levelData.extra3] || this.action == this.levelData.defs[this.levelData.hitWidth];
		} else {
			return false;
		}
	}

	public final boolean isDying() {
		if (hasOnDie()) {
			return this.action == this.levelData.defs[this.levelData.hitY];
		} else {
			return false;
		}
	}

	public final boolean isSpecial() {
		short id = this.levelData.id;
		return id == 29 || id == 30;
	}

	/**
	 * The actors turn toward each other, and the puller's current action is recorded so update can
	 * end the pull when it changes.
	 */
	public final void attachTo(Actor h) {
		if (this.x > h.x) {
			setFacing(1);
			h.setFacing(2);
		} else {
			setFacing(2);
			h.setFacing(1);
		}
		this.puller = h;
		this.pullerAction = h.action;
	}

	/**
	 * Refused while already stunned or during the grace period. Storing i - 1 makes the countdown
	 * show i/1000 seconds at first, and life drops to 0 until recovery.
	 */
	public final void beginDelay(int i) {
		if (!isDelayed() && this.flameTimer == 0) {
			this.stunTimer = i - 1;
			this.life = 0;
			setAction((short) this.levelData.extra4);
		}
	}

	public final boolean isDelayed() {
		return this.stunTimer > 0;
	}

	public final boolean isBusy() {
		return this.flameTimer > 0;
	}

	/**
	 * Never ends the stun here: the timer is kept at 1 or more, so the next update expires it and
	 * restores the actor normally.
	 */
	public final void reduceDelay(int i) {
		if (this.stunTimer < i) {
			this.stunTimer = 0;
		} else {
			this.stunTimer -= i;
		}
		if (this.stunTimer <= 0) {
			this.stunTimer = 1;
		}
	}

	/**
	 * Keeps life between 0 and the maximum of levelData.speed << 8.
	 */
	public final void adjustHealth(int i) {
		if (i < 0) {
			if (this.life < (-i)) {
				this.life = 0;
			} else {
				this.life += i;
			}
		} else if (this.life + i > (this.levelData.speed << 8)) {
			this.life = this.levelData.speed << 8;
		} else {
			this.life += i;
		}
	}

	public final void setNextState(int i) {
		if (i == -1) {
			this.pathTarget = null;
		} else {
			setMove(this.game.getMarker((short) i));
		}
	}

	/**
	 * Interpolation runs from the position at this call, and the clock restarts; a null marker
	 * leaves the start fields untouched.
	 */
	public final void setMove(Entity cVar) {
		this.pathTarget = cVar;
		if (cVar != null) {
			this.ageTick = 0;
			this.startPosX = this.x;
			this.startPosY = this.y;
			this.halted = false;
		}
	}

	/**
	 * setRunning(true) pauses the path, and setRunning(false) resumes a paused one. Calling false
	 * while already running jumps to the next marker through finishMove, and halted ends false
	 * whatever finishMove set.
	 */
	public final void setRunning(boolean z) {
		if (z || this.halted || this.pathTarget == null) {
			this.halted = z;
			return;
		}
		this.halted = true;
		finishMove();
		this.halted = false;
	}

	/**
	 * The marker's speedX names the next marker, and -1 ends the path. Grouped actors pause on
	 * each arrival, and special actors also return every actor they carry to its frameCount
	 * action.
	 */
	public final void finishMove() {
		setNextState(((StepEntity) this.pathTarget).speedX);
		if (((BasicEntity) this.data).groupId != 0) {
			setRunning(true);
			if (isSpecial()) {
				for (int i = 0; i < this.game.activeCount; i++) {
					Actor h = this.game.actors[this.game.activeIndexes[i]];
					if (h.carrier == this) {
						h.setAction((short) h.levelData.frameCount);
					}
				}
			}
		}
	}

	/**
	 * Linear interpolation over the marker's speedY in milliseconds. From x 0 toward a marker at
	 * 10 pixels (2560) over 200 ms, 50 ms gives x 640. The y target is one unit above the marker
	 * row so the feet rest on it.
	 */
	public final void advanceMove(int i) {
		if (!this.halted) {
			short s = ((StepEntity) this.pathTarget).speedY;
			this.ageTick += i;
			if (this.ageTick > s) {
				this.ageTick = s;
			}
			int dx = (this.pathTarget.posX << 8) - this.startPosX;
			int dy = ((this.pathTarget.posY << 8) - 1) - this.startPosY;
			moveTo(this.startPosX + dx * this.ageTick / s, this.startPosY + dy * this.ageTick / s);
			if (this.ageTick == s) {
				finishMove();
			}
		}
	}

	/**
	 * Scans upward from the feet one tile at a time until a 2 tile or the top of the map. Each
	 * open tile adds a tile height to fallDistance and a frame height to afterTick; getHeadroom
	 * and draw use these values for flag5 actions.
	 */
	public final void measureFall() {
		TileMapLayer zi = this.game.tileMap;
		int frameHeight = zi.getFrameHeight() << 8;
		int tileHeight = zi.getTileHeight() << 8;
		this.fallDistance = 0;
		this.afterTick = 0;
		for (int i = this.y; i > 0 && zi.getPixel(this.x, i) != 2; i -= tileHeight) {
			this.fallDistance += tileHeight;
			this.afterTick += frameHeight;
		}
	}

	/**
	 * These level fields hold action indexes, and -1 marks the action as absent.
	 */
	public final boolean hasOnEnter() {
		return this.levelData.spriteY != -1;
	}

	public final boolean hasOnDie() {
		return this.levelData.hitY != -1;
	}

	public final boolean hasOnHit() {
		return this.levelData.hitWidth != -1;
	}

	public final boolean hasOnExit() {
		return this.levelData.hitX != -1;
	}

	public final boolean canAct() {
		if (this.flameTimer != 0) {
			return false;
		}
		if (isDying()) {
			return false;
		}
		return this.levelData.hitHeight != -1;
	}

	public final boolean canBeCarried() {
		return this.levelData.priority != -1;
	}

	public final void setTarget(short s) {
		setTarget(this.game.getMarker(s));
	}

	/**
	 * The target is cleared first so the nested setAction does not recurse. A non-null marker
	 * turns the actor toward it and starts the spriteY walk action if it exists; a null marker
	 * returns it to frameCount.
	 */
	public final void setTarget(Entity cVar) {
		this.target = null;
		if (cVar != null) {
			int i = cVar.posX << 8;
			if (this.x != i && hasOnEnter()) {
				if (this.x < i) {
					setFacing(2);
				} else {
					setFacing(1);
				}
				setAction((short) this.levelData.spriteY);
			}
		}
		this.target = cVar;
		if (this.target == null) {
			setAction((short) this.levelData.frameCount);
		}
	}

	public final boolean hasTarget() {
		return this.target != null;
	}

	/**
	 * Only actions with flag7 collide with tiles; others move straight to the target point.
	 * Afterward, every solid actor carried by this one is moved by the same actual delta,
	 * recursively down a stack.
	 */
	public final void moveTo(int i, int i2) {
		TileMapLayer zi = this.game.tileMap;
		this.prevX = this.x;
		this.prevY = this.y;
		boolean checkCollision = true;
		if (checkCollision) {
			checkCollision = this.action.flag7;
		}
		if (checkCollision) {
			this.moveTargetX = i;
			this.moveTargetY = i2;
			int distX = FixedMath.absValue(i - this.x);
			int distY = FixedMath.absValue(i2 - this.y);
			if (distX == 0 && distY == 0) {
				return;
			}
			// resolve the longer axis first
			if (distX >= distY) {
				moveHorizontal(this.moveTargetX, zi);
				moveVertical(this.moveTargetY, zi);
			} else {
				moveVertical(this.moveTargetY, zi);
				moveHorizontal(this.moveTargetX, zi);
			}
		} else {
			this.x = i;
			this.y = i2;
		}
		int dx = this.x - this.prevX;
		int dy = this.y - this.prevY;
		for (int i3 = 0; i3 < this.game.activeCount; i3++) {
			Actor h = this.game.actors[this.game.activeIndexes[i3]];
			if (h.carrier == this && h.levelData.solid) {
				h.moveTo(h.x + dx, h.y + dy);
			}
		}
	}

	/**
	 * The target is clamped to the map, then the path is walked tile by tile. Feet, middle and
	 * head (levelData.y - 1 above the feet) are sampled at each position. A 2 at feet or middle
	 * blocks, as does a 2 at the head unless the actor has an attack action, which it starts
	 * instead. A block snaps x to the tile edge and sets collision 2.
	 */
	public final void moveHorizontal(int targetX, TileMapLayer zi) {
		if (this.x == targetX) {
			return;
		}
		if (targetX < 0) {
			targetX = 0;
		} else if (targetX >= this.game.mapWidthFixed) {
			targetX = this.game.mapWidthFixed - 1;
		}
		short tileSize = zi.tileInfo.offsetX;
		int tileX = this.x;
		int tileY = this.y;
		int direction = targetX - this.x;
		int currentTileAlignX = (tileX >> 8) % tileSize;
		int offsetHalf = this.levelData.y - 1;
		if (direction == 0) {
			return;
		}
		boolean isAligned;
		if (direction > 0) {
			isAligned = currentTileAlignX == tileSize - 1;
		} else {
			isAligned = currentTileAlignX != 0;
		}
		// Positions alternate between the last unit of one tile and the first unit of the next, so
		// the tiles on both sides of each boundary are sampled. For a move to the right,
		// isAligned's toggle chooses which of the two comes next.
		while (true) {
			int column = (tileX >> 8) / tileSize;
			if (tileX < 0) {
				column = -1;
			}
			int inTileX = (tileX >> 8) % tileSize;
			int inTileY = (tileY >> 8) % tileSize;
			int tileFeet = zi.getPixel(tileX, tileY);
			int tileMid = zi.getPixel(tileX, tileY - (offsetHalf >> 1));
			int tileHead = zi.getPixel(tileX, tileY - offsetHalf);
			boolean blocked = false;
			if (tileFeet != 2 && tileMid != 2) {
				if (tileHead == 2) {
					if (hasOnHit()) {
						if (!isAttacking()) {
							setAction((short) this.levelData.extra3);
						}
					} else {
						blocked = true;
					}
				}
			} else {
				blocked = true;
			}
			if (blocked) {
				if (direction < 0) {
					this.x = (column + 1) * tileSize << 8;
				} else {
					this.x = (column * tileSize << 8) - 1;
				}
				this.collision = 2;
				return;
			}
			// slope tiles: step up diagonally by the remaining distance
			if (tileFeet == 5) {
				// Once past the diagonal of a value-5 tile going right, x is set onto the slope
				// and the rest of the move is retried diagonally up, each axis scaled by 181/256:
				// 512 units left become 362 right and 363 up.
				if (inTileX + inTileY >= tileSize - 1 && direction > 0) {
					this.x = ((column + 1) * tileSize - inTileY - 1 << 8) - 1;
					int diff = FixedMath.absValue(targetX - this.x) * 181 >> 8;
					moveTo(this.x + diff, this.y - diff - 1);
					return;
				}
			} else if (tileFeet == 4 && inTileX <= inTileY && direction < 0) {
				this.x = column * tileSize + inTileY + 1 << 8;
				int diff = FixedMath.absValue(targetX - this.x) * 181 >> 8;
				moveTo(this.x - diff, this.y - diff - 1);
				return;
			}
			if (tileX < 0) {
				tileX = targetX;
			}
			if (tileX == targetX) {
				this.x = tileX;
				this.y = tileY;
				return;
			}
			int chunk = (tileX >> 8) / tileSize;
			if (tileX > targetX) {
				tileX = chunk * tileSize << 8;
				if (tileX < targetX) {
					tileX = targetX;
				}
			} else if (tileX < targetX) {
				tileX = (chunk + 1) * tileSize << 8;
				if (tileX > targetX) {
					tileX = targetX;
				}
			}
			if (!isAligned && tileX != targetX) {
				tileX--;
			}
			isAligned = !isAligned;
		}
	}

	/**
	 * Works like moveHorizontal along y, but samples only one point: the head when moving up
	 * unless pulled, otherwise the feet. On reaching the target, it hands the previous y to
	 * tryClimb.
	 */
	public final void moveVertical(int targetY, TileMapLayer zi) {
		if (this.y == targetY) {
			return;
		}
		if (targetY < 0) {
			targetY = 0;
		} else if (targetY >= this.game.mapHeightFixed) {
			targetY = this.game.mapHeightFixed - 1;
		}
		short tileSize = zi.tileInfo.offsetX;
		int tileY = this.y;
		int tileX = this.x;
		int direction = targetY - this.y;
		int mod = (tileY >> 8) % tileSize;
		int headroom = getHeadroom();
		if (direction == 0) {
			return;
		}
		boolean isOnEdge;
		if (direction > 0) {
			isOnEdge = mod == tileSize - 1;
		} else {
			isOnEdge = mod != 0;
		}
		while (true) {
			int row = (tileY >> 8) / tileSize;
			if (tileY < 0) {
				row = -1;
			}
			int rny = (tileY >> 8) % tileSize;
			int rnx = (tileX >> 8) % tileSize;
			int thisPixel;
			if (direction < 0 && this.puller == null) {
				thisPixel = zi.getPixel(tileX, tileY - headroom);
			} else {
				thisPixel = zi.getPixel(tileX, tileY);
			}
			if (thisPixel == 2) {
				// A ceiling puts the head just below the tile, or the feet when pulled, and sets
				// collision 4. Any stop by a 2 tile zeroes speedY.
				if (direction < 0) {
					if (this.puller != null) {
						this.y = (row + 1) * tileSize << 8;
					} else {
						this.y = ((((tileY - headroom) >> 8) / tileSize + 1) * tileSize << 8) + headroom;
					}
					this.collision = 4;
				} else {
					this.y = (row * tileSize << 8) - 1;
					// landing too fast stuns the player characters
					int fallLimit;
					if (this == this.game.pykeOne) {
						fallLimit = 1300;
					} else if (this == this.game.pykeTwo) {
						fallLimit = 800;
					} else {
						fallLimit = -1;
					}
					// A stunning landing sets no collision code, so update runs no branch for it;
					// the stun action comes from beginDelay.
					if (fallLimit != -1 && this.speedY >= fallLimit) {
						this.game.addShake(1000);
						beginDelay(9000);
						this.game.playSound(8);
					} else {
						this.collision = 3;
					}
				}
				this.speedY = 0;
				return;
			}
			if (thisPixel == 5) {
				// Falling onto a diagonal tile lands the feet on the slope surface with collision
				// 3.
				if (rnx + rny >= tileSize - 1 && direction > 0) {
					this.y = ((row + 1) * tileSize - rnx - 1 << 8) - 1;
					this.collision = 3;
					this.speedY = 0;
					return;
				}
			} else if (thisPixel == 4 && rnx <= rny && direction > 0) {
				this.y = (row * tileSize + rnx << 8) - 1;
				this.collision = 3;
				this.speedY = 0;
				return;
			}
			if (tileY < 0) {
				tileY = targetY;
			}
			if (tileY == targetY) {
				int previousY = this.y;
				this.y = tileY;
				this.x = tileX;
				tryClimb(previousY);
				return;
			}
			int chunk = (tileY >> 8) / tileSize;
			if (tileY > targetY) {
				tileY = chunk * tileSize << 8;
				if (tileY < targetY) {
					tileY = targetY;
				}
			} else if (tileY < targetY) {
				tileY = (chunk + 1) * tileSize << 8;
				if (tileY > targetY) {
					tileY = targetY;
				}
			}
			if (!isOnEdge && tileY != targetY) {
				tileY--;
			}
			isOnEdge = !isOnEdge;
		}
	}

	/**
	 * Every value other than 1, including 0, maps to 2.
	 */
	public static final int opposite(int i) {
		if (i == 1) {
			return 2;
		}
		return 1;
	}

	public GameLevel game;
	public boolean active;
	public boolean finished;
	public Entity data;
	public int id;
	public int priority;
	public Actor owner;
	public int offsetX;
	public int offsetY;
	public int tag;
	/**
	 * 0 when clear; otherwise the code of the last collision (see checkEndFlag), reset by whoever
	 * consumes it.
	 */
	public int collision;
	public int surfaceType;
	public Indicator sprite;
	public Indicator indicator;
	public ObjectDef action;
	public ObjectData levelData;
	public int ageTimer;
	public int lastStep;
	public boolean inFlight;
	public int speed;
	/**
	 * Four bytes filled by setPayload.
	 */
	public byte[] payload = new byte[4];
	public int facing;
	/**
	 * Fixed-point, up to levelData.speed << 8.
	 */
	public int life;
	public int totalTick;
	public EnemyBehavior flame = new EnemyBehavior();
	/**
	 * x and y locate the feet, in fixed-point with 8 fractional bits.
	 */
	public int x;
	public int y;
	public int lastPosX;
	public int lastPosY;
	public int moveTargetX;
	public int moveTargetY;
	public int prevX;
	public int prevY;
	public int physicsTimer;
	public int speedY;
	/**
	 * Remaining time the launch speed stays pinned; see update.
	 */
	public int gravityLock;
	public Actor partner;
	public int group;
	public int scale;
	public int poolID;
	public int ownerID;
	public Actor carrier;
	public boolean marked;
	/**
	 * -1 disables the speed factor; other values scale speed by value/256.
	 */
	public int lastAbsSpeed;
	public Actor puller;
	public ObjectDef pullerAction;
	/**
	 * Non-zero while stunned, counting down in milliseconds.
	 */
	public int stunTimer;
	/**
	 * Grace time after a stun, during which canAct is false and no new stun starts.
	 */
	public int flameTimer;
	/**
	 * Current path marker, or null when not following a path.
	 */
	public Entity pathTarget;
	public int startPosX;
	public int startPosY;
	public int ageTick;
	public boolean halted;
	public int fallDistance;
	/**
	 * Fixed-point raise used by draw for overlays and repeats; set by measureFall.
	 */
	public int afterTick;
	public boolean actionHintShown;
	public boolean useHintShown;
	public boolean exitHintShown;
	public boolean hintForced;
	/**
	 * Screen position from the last draw, reused by drawIndicator.
	 */
	public int screenX;
	public int screenY;
	Entity target;
}
