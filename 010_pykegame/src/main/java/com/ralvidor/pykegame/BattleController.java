/*
 * Runs a two-actor clash mini-game. startClash checks and places the pair, then update steps
 * phases 1→2→3 (camera settle, hint, dialogue) into phase 4. In phase 4, player input and a random
 * opponent drive each side's state machine of wind-up, strike, block and recoil on countdown
 * timers. A block can open a timing contest (phases 5 and 6), whose tension score leads to phase 7
 * or 8; each of those returns to 4. A side at zero health leads to phase 9, a stun and endClash.
 * drawPyke must run before drawUi in a frame, since drawUi reads the screen positions it caches.
 */
package com.ralvidor.pykegame;

import com.ralvidor.slic.Sprite;
import com.ralvidor.ui.Graphics;

public final class BattleController {
	public TextRenderer stage;
	public Sprite speedGauge;
	public Sprite powerGauge;
	public Sprite focusGauge;
	public Sprite scoreGauge;
	/**
	 * Pixel width of one score-gauge segment, measured in initGauges; the timing bar is 16 of
	 * these wide.
	 */
	public int gaugeStep;
	public Actor leftPyke;
	public int leftHealth;
	public Sprite leftLabel;
	/**
	 * Frame table indexed by leftState, so it needs an entry for every left state 0–14; both left
	 * sets have 15.
	 */
	public int[] leftFrames;
	public int leftState;
	public int leftTimer;
	public int leftX;
	public int leftY;
	public Actor rightPyke;
	public int rightHealth;
	public Sprite rightLabel;
	/**
	 * Indexed by rightState; the right side only enters states 0–8, which matches the nine entries
	 * of frameOrder.
	 */
	public int[] rightFrames;
	public int rightState;
	public int rightTimer;
	public int rightX;
	public int rightY;
	/**
	 * 0 means no clash; startClash sets 1 and endClash sets it back to 0.
	 */
	public int phase;
	public int midX;
	public int midY;
	/**
	 * Time left before the opponent's next random wind-up in phase 4; a right block raises it to
	 * at least 1200.
	 */
	public int idleTimer;
	/**
	 * Grows over time in phase 6 and is reset by every addTension; lastDamage is the copy taken in
	 * the last drawEffects, and that copy is what onInput scores.
	 */
	public int damage;
	public int lastDamage;
	/**
	 * Contest balance: reaching 1000 through addTension enters phase 7, going below -1000 enters
	 * phase 8; the timing bar draws it as a split point.
	 */
	public int tension;
	public GameBoard game;
	public int flashIndex;
	public int flashTimer;
	public int countdown;
	public int escapeTimer;
	public int pauseTimer;
	public static final int[] leftFrameSet = new int[]{
		14, 19, 26, 16, 18, 23, 15, 17, 20, 24, 21, 25, 22, 15, 17
	};

	public static final int[] rightFrameSet = new int[]{
		23, 28, 35, 25, 27, 32, 24, 26, 29, 33, 30, 34, 31, 24, 26
	};
	public static final int[] frameOrder = new int[]{
		0, 4, 10, 8, 9, 7, 2, 3, 1
	};
	/**
	 * Message ids indexed by the flashIndex 0–4 passed to startFlash.
	 */
	public static final int[] textIds = new int[]{
		155, 156, 157, 158, 159
	};
	/**
	 * Timing-bar segment frames: index 0 for plain segments and 1–4 for the four middle segments;
	 * hitFrames is used for the segment under the current damage.
	 */
	public static final int[] idleFrames = new int[]{1, 3, 5, 7, 9};
	public static final int[] hitFrames = new int[]{2, 4, 6, 8, 10};

	/**
	 * All four gauges share one sprite source and stay on animation 0 until initGauges.
	 */
	public BattleController(GameBoard game) {
		this.game = game;
		this.stage = game.hud;
		this.speedGauge = new Sprite(this.game.game.spriteData, 0);
		this.powerGauge = new Sprite(this.game.game.spriteData, 0);
		this.focusGauge = new Sprite(this.game.game.spriteData, 0);
		this.scoreGauge = new Sprite(this.game.game.spriteData, 0);
		this.phase = 0;
	}

	public final void resetGauges() {
		this.speedGauge.setAnimation(0);
		this.powerGauge.setAnimation(0);
		this.focusGauge.setAnimation(0);
		this.scoreGauge.setAnimation(0);
	}

	public final void initGauges() {
		this.speedGauge.setAnimation(33);
		this.powerGauge.setAnimation(50);
		this.focusGauge.setAnimation(25);
		this.scoreGauge.setAnimation(23);
		// Frame 1 must be set before getWidth, because the segment step is measured on it.
		this.scoreGauge.setFrame(1);
		this.gaugeStep = this.scoreGauge.getWidth();
	}

	public final void onInput(int command) {
		if(this.phase == 6) {
			if(command == 0 || command == 1 || command == 2) {
				int damageDealt = this.lastDamage;
				int midPoint = 19000;

				// Only lastDamage in 19000..31000 scores. E.g. 25000 normalizes to 6000, adds
				// 50+150=200 tension, maps to 50 percent and shows flash 2.
				if(damageDealt >= midPoint && damageDealt <= midPoint + 12000) {
					int normalizedDamage = damageDealt - midPoint;
					int damageBonus = 50 + normalizedDamage * 300 / 12000;
					this.addTension(damageBonus);
					normalizedDamage = normalizedDamage * 100 / 12000;
					int flashType;
					if(normalizedDamage < 20) {
						flashType = 0;
					} else if(normalizedDamage < 40) {
						flashType = 1;
					} else if(normalizedDamage < 60) {
						flashType = 2;
					} else if(normalizedDamage < 80) {
						flashType = 3;
					} else {
						flashType = 4;
					}
					this.startFlash(flashType);
				} else {
					// Reached only outside the scoring window, so values below 19000 cost 25 and
					// values above 31000 cost 250.
					if(damageDealt < 25000) {
						this.addTension(-25);
					} else {
						this.addTension(-250);
					}
					this.startFlash(0);
				}
				return;
			}
		} else if(this.phase == 7) {
			if((command == 0 || command == 1 || command == 2) && this.leftState == 0) {
				// A press while idle starts wind-up 9 plus an even random offset; updateLeft later
				// advances it to the matching strike.
				this.setLeftState(9 + PykeGame.randomInt(0, 2) * 2);
				return;
			}
		} else if(this.phase == 8) {
			if(command == 0 || command == 1 || command == 2) {
				// Phase 8's countdown is decreased only here, so leaving phase 8 takes fifteen
				// presses.
				this.countdown -= 100;
				if(this.countdown <= 0) {
					this.setPhase(4);
				}
				return;
			}
		} else {
			// Phases 1–3 ignore input; in any other phase, command 1 or 2 starts wind-up 6 or 3 if
			// the left side is idle.
			if(this.phase == 1) {
				return;
			}
			if(this.phase == 2) {
				return;
			}
			if(this.phase == 3) {
				return;
			}

			if(command == 1) {
				if(this.leftState == 0) {
					this.setLeftState(6);
					return;
				}
			} else if(command == 2 && this.leftState == 0) {
				this.setLeftState(3);
			}
		}

	}

	public final void update(int delta) {
		int difficulty;
		if(this.phase == 6) {
			// Damage rises by 25 per delta unit; at 50000 (the full bar) it costs 250 tension, and
			// addTension restarts it from zero.
			this.damage = this.damage + 25 * delta;
			if(this.damage >= 50000) {
				this.addTension(-250);
			}

			int rightExtra = this.rightPyke.extraB;
			// Tension also drains every frame, scaled by the opponent's extraB: with delta 64 and
			// extraB 0 the drain is 1280>>8=5, then 5*256>>8=5. This direct subtraction skips
			// addTension's threshold check.
			difficulty = 20 * delta >> 8;
			this.tension -= difficulty * (256 + rightExtra * 2) >> 8;
		} else if(this.phase == 5) {
			this.escapeTimer += delta;
			// Phase 5 lasts 200 units, the same span drawHealthBar uses to slide the bar in.
			if(this.escapeTimer >= 200) {
				this.escapeTimer = 0;
				this.setPhase(6);
			}
		} else if(this.phase == 9) {
			this.pauseTimer += delta;
			if(this.pauseTimer >= 1200) {
				this.pauseTimer = 0;
				// After the 1200 pause the side at zero health is stunned; the next update sees
				// the stun and calls endClash.
				if(this.rightHealth <= 0) {
					this.rightPyke.startStun(40000);
				} else if(this.leftHealth <= 0) {
					this.leftPyke.startStun(10000);
				}
			}
		} else if(this.phase == 7) {
			this.countdown -= delta;
			if(this.countdown <= 0) {
				this.setPhase(4);
			}
		} else if(this.phase == 1) {
			if(this.game.camera.isSettled()) {
				this.setPhase(2);
			}
		} else if(this.phase == 2) {
			if(!this.game.hintSystem.isActive()) {
				this.setPhase(3);
			}
		} else if(this.phase == 3 && !this.game.game.dialogue.isShowing()) {
			this.setPhase(4);
		}

		// If the left stun ends the clash, endClash also clears rightPyke, so the right block
		// below is skipped for that frame.
		if(this.leftPyke != null) {
			this.leftLabel.update(delta);
			if(this.leftPyke.isStunned()) {
				this.endClash();
			} else {
				this.updateLeft(delta);
			}
		}

		if(this.rightPyke != null) {
			this.rightLabel.update(delta);
			if(this.rightPyke.isStunned()) {
				this.endClash();
			} else {
				this.updateRight(delta);
			}
		}

		if(this.flashTimer > 0) {
			// Clamped so a large delta never drives the timer negative.
			if(this.flashTimer < delta) {
				this.flashTimer = 0;
			} else {
				this.flashTimer -= delta;
			}
		}

	}

	public final void drawPyke(Graphics canvas, Actor actor) {
		if(actor == this.leftPyke) {
			this.drawLeftPyke(canvas);
		} else if(actor == this.rightPyke) {
			this.drawRightPyke(canvas);
		}

	}

	private void drawLeftPyke(Graphics canvas) {
		int x = this.game.screenX(this.leftPyke.posX);
		int y = this.game.screenY(this.leftPyke.posY);
		if(this.game.background.tileInfo != null) {
			y += this.game.background.tileInfo.drawOffsetY;
		}

		this.leftLabel.draw(canvas, x, y);
		// Cached so drawUi can place bars and markers relative to this side later in the same
		// frame.
		this.leftX = x;
		this.leftY = y;
	}

	private void drawRightPyke(Graphics canvas) {
		int x = this.game.screenX(this.rightPyke.posX);
		int y = this.game.screenY(this.rightPyke.posY);
		if(this.game.background.tileInfo != null) {
			y += this.game.background.tileInfo.drawOffsetY;
		}

		this.rightLabel.draw(canvas, x, y);
		this.rightX = x;
		this.rightY = y;
	}

	public final void drawUi(Graphics canvas) {
		int tileWidth = this.game.background.getTileWidth();
		int tileHeight = this.game.background.getTileHeight();
		// Bar maxima match the starting health set in startClash: 500 for the left side and 800
		// for the right.
		int maxHealth = 500;
		this.game.effects.drawBar(canvas, this.leftX - tileWidth, this.leftY, tileHeight << 1,
				this.leftHealth, maxHealth, 1);
		maxHealth = 800;
		this.game.effects.drawBar(canvas, this.rightX + tileWidth, this.rightY, tileHeight << 1,
				this.rightHealth, maxHealth, 1);
		if(this.phase == 7) {
			// The turn bar is drawn over the right side in phase 7 and over the left side in phase
			// 8, two tile-heights up.
			this.game.turnBar.draw(canvas, this.rightX, this.rightY - (tileHeight << 1));
		} else if(this.phase == 8) {
			this.game.turnBar.draw(canvas, this.leftX, this.leftY - (tileHeight << 1));
		}

		if(this.phase == 8 || this.phase == 7) {
			int markerX = this.game.screenX(this.midX);
			// tileHeight<<1<<7 equals tileHeight*256, one tile-height in world units, because midY
			// is fixed point.
			int markerY = this.game.screenY(this.midY + (tileHeight << 1 << 7));
			this.game.game.hudSprites.clashIcon.draw(canvas, markerX, markerY);
		}

	}

	public final void drawEffects(Graphics canvas) {
		Message message;
		int messageY;
		if(this.flashTimer > 0) {
			(message = this.game.game.message).clear();
			// The flash text is centred on the clash midpoint, below the gauge, or lower still if
			// the hint offset reaches further down.
			message.appendText(textIds[this.flashIndex]);
			int tileHeight = this.game.background.getTileHeight();
			int messageWidth = this.stage.measure(message);
			int messageX = this.game.screenX(this.midX) - messageWidth / 2;
			messageY = this.game.screenY(this.midY) + tileHeight + this.scoreGauge.getHeight();
			int alternativeY = this.game.screenY(this.midY) + this.game.hintSystem.offsetY;
			if(alternativeY > messageY) {
				messageY = alternativeY;
			}

			this.stage.draw(canvas, message, messageX, messageY);
		}

		if(this.phase == 6 || this.phase == 5) {
			this.drawHealthBar(canvas);
			// Snapshot taken at draw time; onInput scores this value, so a press is judged on what
			// was last shown rather than on damage added since.
			this.lastDamage = this.damage;
		}

	}

	private void drawHealthBar(Graphics canvas) {
		int tileHeight = this.game.background.getTileHeight();
		int healthBarWidth = this.gaugeStep * 16;
		int healthBarCenterX = healthBarWidth >> 1;
		int healthBarX = this.game.screenX(this.midX) - healthBarCenterX;
		int healthBarY;
		if(this.phase == 5) {
			// The bar slides linearly from screenHeight at escapeTimer 0 to its target row at 200.
			healthBarY = this.game.screenY(this.midY) + tileHeight;
			// Slides in from the bottom of the screen
			healthBarY = this.escapeTimer * (healthBarY - this.game.game.screenHeight) / 200 + this.game.game.screenHeight;
		} else {
			healthBarY = this.game.screenY(this.midY) + tileHeight;
		}

		int totalHits = 16;
		// Index of the highlighted segment, e.g. damage 25000 gives 8. Segments 6–9 cover
		// 18750–31249, close to onInput's 19000–31000 scoring window.
		int currentHits = this.damage * totalHits / 50000;
		int currentX = healthBarX;

		for(int i = 0; i < totalHits; ++i) {
			int effectFrame = 0;
			if(i >= 6 && i < 10) {
				effectFrame = i - 6 + 1;
			}

			this.drawSegment(canvas, currentX, healthBarY, effectFrame, i == currentHits);
			currentX += this.gaugeStep;
		}

		this.scoreGauge.setFrame(0);
		this.scoreGauge.draw(canvas, healthBarX, healthBarY);
		this.scoreGauge.setFrame(11);
		this.scoreGauge.draw(canvas, healthBarX + healthBarWidth, healthBarY);
		// Tension from -1000 to 1000 moves the split between the two fills from the bar's left end
		// to its right end. E.g. width 160 and tension 500 give 40, a split 120 px from the left.
		int dividerX = healthBarWidth * this.tension / 2000;
		fillRect(canvas, healthBarX, healthBarY + 3, healthBarCenterX + dividerX, 2, '\uff00');
		fillRect(canvas, healthBarX + healthBarCenterX + dividerX, healthBarY + 3,
				healthBarWidth - healthBarCenterX - dividerX - 1, 2, 16711680);
	}

	private void drawSegment(Graphics canvas, int x, int y, int segmentIndex, boolean isDamaged) {
		int frame = isDamaged ? hitFrames[segmentIndex] : idleFrames[segmentIndex];
		this.scoreGauge.setFrame(frame);
		this.scoreGauge.draw(canvas, x, y);
	}

	private static void fillRect(Graphics canvas, int x, int y, int width, int height, int color) {
		canvas.setColor(color);
		canvas.fillRect(x, y, width, height);
	}

	/**
	 * Only leftPyke is tested; startClash sets both sides together and endClash clears both.
	 */
	public final boolean isEngaged() {
		boolean engaged;
		if(this.leftPyke != null) {
			engaged = true;
		} else {
			engaged = false;
		}

		return engaged;
	}

	public final void startClash(Actor left, Actor right) {
		if(!this.isEngaged()) {
			if(right.isStunned()) {
				return;
			}

			if(!right.canUseSkill()) {
				return;
			}

			// A partnerB in its stateTable[14] state, facing the same way as the target, skips the
			// clash: it switches to state 15, shakes the screen and stuns the target for 5000.
			if(left == this.game.partnerB && left.state == left.info.stateTable[14] &&
					left.facing == right.facing) {
				left.setState((short)15);
				this.game.addShake(1000);
				right.startStun(5000);
				return;
			}

			// Both actors must share posY and return 2 from probe(0, 1, true).
			if(left.posY != right.posY) {
				return;
			}

			if(left.isStunned()) {
				return;
			}

			if(!left.canUseSkill()) {
				return;
			}

			int tileWidth = this.game.background.getTilesPerRow();
			// World coordinates carry 8 fraction bits, so tileWidth << 7 is half a tile.
			int midX = left.posX + (right.posX - left.posX >> 1);
			int leftOffset = 0;
			int rightOffset = 0;
			if(left.probe(0, 1, true) != 2) {
				return;
			}

			if(right.probe(0, 1, true) != 2) {
				return;
			}

			// Each side takes the half-tile spot beside the midpoint if probing it returns 2;
			// otherwise the other side moves out by that half, so the pair always ends one tile
			// apart. E.g. left blocked and right clear leaves left at midX and puts right a full
			// tile past it.
			if(left.probeAt(midX - (tileWidth << 7), left.posY, 0, 1, true) != 2) {
				rightOffset += tileWidth << 7;
			} else {
				leftOffset += -(tileWidth << 7);
			}

			if(right.probeAt(midX + (tileWidth << 7), right.posY, 0, 1, true) != 2) {
				leftOffset += -(tileWidth << 7);
			} else {
				rightOffset += tileWidth << 7;
			}

			// Only partnerA uses speedGauge and leftFrameSet; the right side always uses
			// focusGauge and frameOrder.
			if(left == this.game.partnerA) {
				this.leftLabel = this.speedGauge;
				this.leftFrames = leftFrameSet;
			} else {
				this.leftLabel = this.powerGauge;
				this.leftFrames = rightFrameSet;
			}

			left.moveTo(midX + leftOffset, left.posY);
			left.velocityY = 0;
			left.setState((short)left.info.clashState);
			this.leftPyke = left;
			this.leftHealth = 500;
			this.rightLabel = this.focusGauge;
			this.rightFrames = frameOrder;
			right.moveTo(midX + rightOffset, right.posY);
			right.velocityY = 0;
			right.setState((short)right.info.clashState);
			this.rightPyke = right;
			this.rightHealth = 800;
			// Recomputed from the final positions, since the offsets may have shifted the pair.
			this.midX = left.posX + (right.posX - left.posX >> 1);
			this.midY = left.posY;
			this.setPhase(1);
			this.game.setCursor(left);
			this.game.game.hudSprites.clashIcon.setFrame(1);
			this.game.setVibration(1, true);
		}
	}

	public final void endClash() {
		// Idle states and the hint apply only to a running clash; phase is set to zero in every
		// case.
		if(this.phase != 0) {
			if(this.leftPyke != null && this.leftPyke.info != null && !this.leftPyke.isStunned()) {
				this.leftPyke.setState((short)this.leftPyke.info.idleState);
			}

			if(this.rightPyke != null && this.rightPyke.info != null && !this.rightPyke.isStunned()) {
				this.rightPyke.setState((short)this.rightPyke.info.idleState);
			}

			this.leftPyke = null;
			this.rightPyke = null;
			this.game.game.hudSprites.clashIcon.setFrame(0);
			int screenX = this.game.screenX(this.midX);
			int screenY = this.game.screenY(this.midY);
			this.game.hintSystem.show(screenX, screenY, 1000, 0);
			this.game.game.audio.restoreMusic();
		}

		this.phase = 0;
	}

	public final boolean isInvolved(Actor actor) {
		boolean involved;
		if(actor != this.leftPyke && actor != this.rightPyke) {
			involved = false;
		} else {
			involved = true;
		}

		return involved;
	}

	private void setPhase(int phase) {
		this.phase = phase;
		if(phase == 2) {
			int tileWidth = this.game.background.getTileWidth();
			int screenX = this.game.screenX(this.midX);
			int screenY = this.game.screenY(this.midY);
			this.game.hintSystem.showSpread(screenX, screenY, tileWidth * 3, 1000, 0);
		} else if(phase == 5) {
			this.setLeftState(2);
			this.setRightState(2);
			this.tension = 0;
		} else if(phase == 3) {
			this.game.game.dialogue.show((short)13);
		} else if(phase != 6 && phase != 9) {
			this.setLeftState(0);
			this.setRightState(0);
		}

		if(phase == 8) {
			this.countdown = 1500;
			return;
		}

		if(phase == 7) {
			this.countdown = 2500;
		}

	}

	/**
	 * Every call also empties damage, so each scored press or penalty restarts the bar.
	 */
	private void addTension(int amount) {
		this.tension += amount;
		if(this.tension >= 1000) {
			this.setPhase(7);
		} else if(this.tension < -1000) {
			this.setPhase(8);
		}

		this.lastDamage = 0;
		this.damage = 0;
	}

	private void startFlash(int flashIndex) {
		this.flashIndex = flashIndex;
		this.flashTimer = 1000;
	}

	/**
	 * Timers: 800 for wind-ups 3 and 6; 500 for strikes 4 and 7, which resolve at once via
	 * leftAttack; 500 for blocks 5 and 8; 500 for recoil 1; 400 for wind-ups 9, 11 and 13; 150 for
	 * strikes 10, 12 and 14. Any other state keeps the old timer.
	 */
	private void setLeftState(int state) {
		this.leftState = state;
		if(state == 1) {
			this.leftTimer = 500;
		} else if(state != 3 && state != 6) {
			if(state == 4 || state == 7) {
				this.leftTimer = 500;
				this.leftAttack();
			} else if(state != 5 && state != 8) {
				if(state != 9 && state != 11 && state != 13) {
					if(state == 10 || state == 12 || state == 14) {
						this.leftTimer = 150;
						this.leftAttack();
						this.game.addShake(400);
					}
				} else {
					this.leftTimer = 400;
				}
			} else {
				// A block has a 20 percent chance to open the contest; returning here skips the
				// timer and sprite, because setPhase(5) has already set state 2 and its frame.
				if(PykeGame.randomInt(1, 100) <= 20) {
					this.setPhase(5);
					return;
				}

				this.leftTimer = 500;
			}
		} else {
			this.leftTimer = 800;
		}

		this.applyLeftSprite();
	}

	private void applyLeftSprite() {
		this.leftLabel.setFrame(this.leftFrames[this.leftState]);
	}

	/**
	 * Strike 4 is stopped by an opponent in state 3 or 5, and strike 7 by one in 6 or 8; the
	 * opponent then enters the matching block. Any other case, including strikes 10, 12 and 14,
	 * hits for 80.
	 */
	private void leftAttack() {
		if(this.leftState == 4) {
			if(this.rightState == 3 || this.rightState == 5) {
				this.game.spawnAtPiece(0, this.rightPyke);
				this.setRightState(5);
				return;
			}
		} else if(this.leftState == 7 && (this.rightState == 6 || this.rightState == 8)) {
			this.game.spawnAtPiece(1, this.rightPyke);
			this.setRightState(8);
			return;
		}

		this.game.spawnAtPiece(0, this.rightPyke);
		this.rightHealth -= 80;
		// A knockout enters phase 9 and holds both timers at 1200, so the recoil lasts through the
		// pause.
		if(this.rightHealth <= 0) {
			this.setPhase(9);
			this.game.addShake(1000);
			this.setRightState(1);
			this.rightTimer = 1200;
			this.leftTimer = 1200;
		} else {
			this.setRightState(1);
		}

	}

	private void updateLeft(int delta) {
		int currentState = this.leftState;
		if(this.leftTimer < delta) {
			this.leftTimer = 0;
		} else {
			this.leftTimer -= delta;
		}

		if(this.leftTimer == 0) {
			switch(currentState) {
				case 1:
				case 4:
				case 5:
				case 7:
				case 8:
				case 10:
				case 12:
				case 14:
					// Finished strikes, blocks and recoil return to idle only while health
					// remains, so a knocked-out side stays in recoil.
					if(this.leftHealth > 0) {
						this.setLeftState(0);
					}
					break;
				case 3:
				case 6:
				case 9:
				case 11:
				case 13:
					// Wind-ups advance to their strike: 3→4, 6→7, 9→10, 11→12, 13→14.
					this.setLeftState(currentState + 1);
			}
		}

		GameBoard.stepPiece(this.leftPyke, delta);
	}

	private void setRightState(int state) {
		this.rightState = state;
		int fxStart;
		if(state == 1) {
			this.rightTimer = 300;
		} else if(state != 3 && state != 6) {
			if(state == 4 || state == 7) {
				this.rightTimer = 400;
				this.rightAttack();
				if(this.phase == 8) {
					this.game.addShake(400);
				}
			} else if(state == 5 || state == 8) {
				// A right block also delays the opponent's next wind-up to at least 1200.
				if(this.idleTimer < 1200) {
					this.idleTimer = 1200;
				}

				if(PykeGame.randomInt(1, 100) <= 20) {
					this.setPhase(5);
					return;
				}

				this.rightTimer = 500;
			}
		} else {
			// Wind-up time shrinks with extraB: extraB 64 gives 1200*192>>8 = 900.
			fxStart = 1200 * (256 - this.rightPyke.extraB);
			this.rightTimer = fxStart >> 8;
		}

		this.applyRightSprite();
	}

	private void applyRightSprite() {
		this.rightLabel.setFrame(this.rightFrames[this.rightState]);
	}

	private void rightAttack() {
		if(this.rightState == 4) {
			if(this.leftState == 3 || this.leftState == 5) {
				this.game.spawnAtPiece(0, this.leftPyke);
				this.setLeftState(5);
				return;
			}
		} else if(this.rightState == 7 && (this.leftState == 6 || this.leftState == 8)) {
			this.game.spawnAtPiece(1, this.leftPyke);
			this.setLeftState(8);
			return;
		}

		this.game.spawnAtPiece(0, this.leftPyke);
		// The opponent's hits cost the left side 60, against the 80 dealt by the left side.
		this.leftHealth -= 60;
		if(this.leftHealth <= 0) {
			this.setPhase(9);
			this.game.addShake(1000);
			this.setLeftState(1);
			this.leftTimer = 1200;
			this.rightTimer = 1200;
		} else {
			this.setLeftState(1);
		}

	}

	private void updateRight(int delta) {
		int currentState = this.rightState;
		if(this.rightTimer < delta) {
			this.rightTimer = 0;
		} else {
			this.rightTimer -= delta;
		}

		if(this.rightTimer == 0) {
			switch(currentState) {
				case 1:
				case 4:
				case 5:
				case 7:
				case 8:
					if(this.rightHealth > 0) {
						this.setRightState(0);
					}
					break;
				case 3:
				case 6:
					this.setRightState(currentState + 1);
			}
		}

		// In phase 4 the opponent picks wind-up 3 or 6 whenever idleTimer runs out, then waits
		// 1200–2000 more; in phase 8 it winds up again whenever it is idle.
		if(this.phase == 4) {
			if(this.idleTimer <= delta) {
				if(PykeGame.randomInt(0, 1) == 0) {
					this.setRightState(3);
				} else {
					this.setRightState(6);
				}

				this.idleTimer = PykeGame.randomInt(1200, 2000);
			} else {
				this.idleTimer -= delta;
			}
		} else if(this.phase == 8) {
			if(this.rightState == 0) {
				this.setRightState(3 + PykeGame.randomInt(0, 1) * 3);
			}
		}

		GameBoard.stepPiece(this.rightPyke, delta);
	}
}
