package com.ralvidor.pykegame;

import com.ralvidor.slic.Animation;
import com.ralvidor.ui.Graphics;

/**
 * Scrolling character for side-scrolling/jumping levels.
 */
public final class Actor
{
	/**
	 * Sprite used for animations.
	 */
	public Animation sprite;

	/**
	 * Actor definition.
	 */
	public ActorDef definition;

	/**
	 * Current facing direction (1 = left, 2 = right).
	 */
	public int facing;

	/**
	 * Horizontal movement scaling, 256 = 1x speed, 512 = 2x speed, -1 = no
	 * scaling.
	 */
	public int speedScale;

	/**
	 * Energy multiplied by 256.
	 */
	public int energy;

	/**
	 * Controlling player.
	 */
	public int controller;

	/**
	 * Current state.
	 */
	public ActorState currentState;

	/**
	 * Owning level.
	 */
	public LevelController game;

	public GhostController trigger;
	public boolean active;
	public boolean finished;

	/**
	 * Time left until stun is lifted.
	 */
	public int stunTimer;

	/**
	 * Remaining invincibility time.
	 */
	public int invincibleTimer;

	public int lastDistance;

	/**
	 * Horizontal movement speed.
	 */
	public int velocity;

	/**
	 * Vertical velocity; gravity is added to it on every step.
	 */
	public int velocityX;

	/**
	 * Side on which the last move was blocked (0 = none).
	 */
	public int blocked;

	public int posX;
	public int posY;

	public Actor owner;
	public int actorType;
	public int moveAccumulator;

	public Actor()
	{
		trigger = new GhostController();
	}

	public final void onEvent(int e)
	{
		switch (e)
		{
			case 1:
				this.triggerEvent(1);
				break;

			case 2:
				this.triggerEvent(2);
				break;

			case 3:
				this.triggerEvent(3);
				break;

			default:
				this.trigger.mode = 0;
		}
	}

	/**
	 * Deactivates a character.
	 */
	public final void release()
	{
		if (!this.active)
		{
			return;
		}

		this.sprite.load(0);
		this.game.game.spriteGroupA.remove(this.definition);
		this.definition = null;
		this.owner = null;
		this.currentState = null;
		this.active = false;
	}

	/**
	 * Updates the character.
	 *
	 * @param delta
	 *            Delta for this slice of time.
	 */
	public final void update(int delta)
	{
		// elapsed and ticks both advance by the full delta before any state logic, so tick
		// conditions checked later in this call see the new total.
		this.elapsed += delta;
		this.ticks += delta;

		// check if stun is still in effect
		if (this.stunTimer != 0)
		{
			// A stun no longer than this delta ends now; on that call the stun state is entered,
			// 1500 of invincibility is granted and energy is set to 30% of max, e.g. maxEnergy 10
			// gives 2560 * 30 / 100 = 768.
			if (this.stunTimer <= delta)
			{
				this.stunTimer = 0;
				this.invincibleTimer = 1500;

				this.setState((short)this.definition.stunState);

				// 30% of max energy
				this.energy =
					(this.definition.maxEnergy << 8) * 30 / 100;
			}
			else
			{
				this.stunTimer -= delta;
			}
		}

		if (this.invincibleTimer != 0)
		{
			// Uses <= so an exact remaining time clears to zero instead of going negative;
			// isInvincible only tests > 0.
			if (this.invincibleTimer <= delta)
			{
				this.invincibleTimer = 0;
			}
			else
			{
				this.invincibleTimer -= delta;
			}
		}

		// update trigger
		if (this.trigger.mode != 0)
		{
			this.trigger.process(this, 1, delta, 0, null);
		}

		// prevX records the position before this update's moves; setX sets both so a teleport
		// shows no movement.
		this.prevX = this.posX;

		if (!this.currentState.paused)
		{
			// apply gravity in fixed steps of 16 ms
			this.moveAccumulator += delta;

			// Vertical motion runs in whole 16-unit steps; a leftover below 16 carries into the
			// next update, so the result does not depend on how delta is sliced.
			while (this.moveAccumulator >= 16)
			{
				this.moveAccumulator -= 16;

				// process velocity-based jumps
				if (this.hopTimer != 0)
				{
					boolean move = false;

					if (this.controller != 0)
					{
						move = this.checkFlag(7);
					}

					if (move)
					{
						if (this.hopTimer < 16)
						{
							this.hopTimer = 0;
						}
						else
						{
							this.hopTimer -= 16;
						}

						this.velocityX = this.currentState.initialVelocity;
					}
					else
					{
						this.hopTimer = 0;
					}
				}
				else
				{
					// Gravity: 31 per 16-unit step, added only when no hop is being held.
					this.velocityX += 31;
				}

				// vertical movement
				if (this.velocityX != 0)
				{
					// Caps downward speed at 1000 so one step never skips past more than a bounded
					// distance; upward speed has no cap.
					if (this.velocityX > 1000)
					{
						this.velocityX = 1000;
					}

					int _speed = this.velocityX;

					// velocityX * 16 >> 4 equals velocityX for the 16-unit step, e.g. 500 moves
					// posY by 500.
					int dx = this.posY + (this.velocityX * 16 >> 4);

					this.blocked = 0;
					this.moveTo(this.posX, dx);

					// detect special 'hits'
					if (this.blocked != 0)
					{
						// blocked 3 is a floor hit from moveVertical, which also zeroes velocityX;
						// _speed keeps the pre-hit value for the bounce.
						if (this.blocked == 3)
						{
							// stop any remaining fall
							this.moveAccumulator = 0;

							if (this.currentState.bounce != 0)
							{
								// bounce back proportionally
								this.velocity = this.velocity *
									this.currentState.bounce >> 8;

								// The sign flips so the bounce goes up; bounce 128 turns a fall of
								// 800 into -400.
								this.velocityX =
									-(_speed * this.currentState.bounce) >> 8;
							}
						}

						// perform state transition if needed
						this.checkTransitions();
						// Cleared after checkTransitions so a stale side is never seen by a later
						// check.
						this.blocked = 0;
					}
				}
			}
		}

		// move left/right at current speed
		if (this.velocity != 0)
		{
			// apply velocity settings
			int _speed = this.velocity;

			if (this.speedScale != -1)
			{
				_speed = (_speed * this.speedScale >> 8);
			}

			// Scaling order: optional speedScale, then definition.speedFactor, both 8.8 fixed
			// point; e.g. velocity 100, scale 512, factor 256 gives 200.
			_speed = (_speed * this.definition.speedFactor) >> 8;

			int dx = (_speed * delta) >> 4;

			// avoid any accuracy loss by enforcing a minimum step
			if (dx < 0 && dx > -4)
			{
				dx = -4;
			}
			else if (dx > 0 && dx < 4)
			{
				dx = 4;
			}

			this.blocked = 0;

			// only left and right
			if (this.facing == 1) // left
			{
				this.moveTo(this.posX - dx, this.posY);
			}
			else if (this.facing == 2) // right
			{
				this.moveTo(this.posX + dx, this.posY);
			}

			// perform state transition
			if (this.blocked != 0)
			{
				this.checkTransitions();
				this.blocked = 0;
			}
		}
	}

	final void draw(Graphics g)
	{
		if (this.sprite == null)
		{
			return;
		}

		int x = this.game.toScreenX(this.posX);
		int y = this.game.toScreenY(this.posY);
		// Read before the stun check, so currentState must be non-null whenever a sprite is set.
		int range = this.getRange();

		if (this.game.view.tileset != null)
		{
			y += this.game.view.tileset.endOffset;
		}

		this.sprite.draw(g, x, y);

		// show the time left until the stun ends
		if (this.stunTimer != 0)
		{
			TextLayout font = this.game.font;

			TextBuffer s = this.game.game.stage;
			s.clear();
			// Shown in whole seconds rounded up: 1 to 1000 shows 1, 1001 shows 2.
			s.appendInt(this.stunTimer / 1000 + 1);

			int fontWidth = font.measureWidth(s) >> 1;
			int fontHeight = (range >> 8) + font.font.height;

			this.game.effectBank.draw(g, x, y - (fontHeight >> 1));

			// While frozen, the effect is drawn but the focus icon and countdown text are skipped.
			if (this.game.frozen)
			{
				return;
			}

			// render selector icon
			if (this == this.game.focus)
			{
				this.game.game.hud.frontLayer.draw(g, x,
					y - fontHeight - font.font.spacing);
			}

			font.drawText(g, s, x - fontWidth, y - fontHeight);
		}
	}

	/**
	 * Activates an inactive character and resets it.
	 *
	 * @return FALSE if resources could not be allocated, otherwise TRUE.
	 *
	 */
	public final boolean reset()
	{
		// Loading may throw an Error, such as running out of memory; the sprite then falls back to
		// frame 0 and the actor stays unreset.
		try
		{
			this.sprite.load(this.definition.startFrame);
		}
		catch (Error e)
		{
			this.sprite.load(0);

			return false;
		}

		this.currentState = null;
		this.owner = null;
		this.blocked = 0;
		this.ticks = 0;
		this.elapsed = 0;
		this.velocity = 0;
		this.velocityX = 0;
		this.hopTimer = 0;

		this.trigger.mode = 0;

		this.moveAccumulator = 0;

		// Facing starts right (2) on every reset.
		this.facing = 2;

		// Energy starts full, in the same <<8 units used by addEnergy and checkEnergy.
		this.energy = this.definition.maxEnergy << 8;
		this.cooldown = 0;
		this.delay = 0;

		this.controller = 0;

		// default scaling
		this.speedScale = -1;

		// default values
		this.stunTimer = 0;

		this.invincibleTimer = 0;

		this.lastDistance = 0;

		return true;
	}

	/**
	 * Sets the direction the character is facing.
	 *
	 *
	 * @param facing
	 *            Direction the actor will be facing.
	 */
	public final void setFacing(int facing)
	{
		// Zero means "no change", and the same facing skips the animation reload.
		if (facing == 0 || this.facing == facing)
		{
			return;
		}

		this.facing = facing;

		// select and play the corresponding animation
		this.updateFrame();
	}

	/**
	 * Sets the new state of the actor.
	 *
	 * @param stateIndex
	 */
	public final void setState(short stateIndex)
	{
		// clear current state
		this.currentState = null;
		this.ticks = 0;

		// set state
		this.currentState = this.definition.states[stateIndex];

		// select and play the corresponding animation
		this.updateFrame();

		// determine new speed
		this.velocity = this.currentState.speed;

		// setup velocity-based jumping
		if (this.currentState.hasVelocity)
		{
			this.velocityX = this.currentState.initialVelocity;
			this.hopTimer = this.currentState.hopTicks;
		}
		else
		{
			this.hopTimer = 0;
		}

		// flip the sprite based on the state's requested direction
		if (this.currentState.flipsFacing)
		{
			this.facing = Actor.opposite(this.facing);
			this.updateFrame();
			this.updateFacing();
		}

		if (this.currentState.soundId != -1)
		{
			this.game.playSound(this.currentState.soundId);
		}
	}

	/**
	 * Updates the facing direction based on the current state and selection.
	 */
	private void updateFacing()
	{
		// Only pressed[3] (left) and pressed[4] (right) change facing; neither held keeps the
		// current one.
		if (this.currentState.followsController && this.controller != 0)
		{
			boolean[] pressed = this.game.getSlotFlags(this.controller);

			int fx = this.facing;

			if (pressed[3])
			{
				this.facing = 1;
			}
			else if (pressed[4])
			{
				this.facing = 2;
			}

			// flip if direction changed
			if (fx != this.facing)
			{
				this.updateFrame();
			}
		}
	}

	/**
	 * Updates the current actor frame based on the current state and direction.
	 */
	private void updateFrame()
	{
		if (this.currentState == null)
		{
			return;
		}

		// frames is indexed by facing, so it must have entries at 1 and 2.
		this.sprite.setAnimation(this.currentState.frames[this.facing]);
	}

	/**
	 * Checks the transitions outgoing from the current state and performs the
	 * first one whose conditions are all met.
	 */
	public final void checkTransitions()
	{
		if (this.currentState == null)
		{
			return;
		}

		this.updateFacing();

		// flag conditions fail while the meter is full
		boolean noSpawn = this.game.game.isMeterFull();

		// Conditions are tried in order and only the first full match acts; order in the
		// definition gives priority.
		for (int i = 0; i < this.currentState.conditionCount; ++i)
		{
			Condition condition = this.currentState.conditions[i];

			boolean checkFlag = true;
			boolean checkTicks = true;
			boolean checkSwitch = true;
			boolean checkBlocked = true;
			boolean checkDirection = true;
			boolean checkEnergy = true;

			if (condition.checkFlag)
			{
				// Flag conditions are false with no controller or while the meter is full, even
				// for flagId 0.
				if (this.controller != 0 && !noSpawn)
				{
					checkFlag = this.checkFlag(condition.flagIndex);
				}
				else
				{
					checkFlag = false;
				}
			}

			if (condition.checkTicks)
			{
				checkTicks = this.checkTicks(condition.ticks);
			}

			if (condition.checkSwitch)
			{
				checkSwitch = this.checkSwitch(condition.switchMode);
			}

			if (condition.checkBlocked)
			{
				checkBlocked = this.checkBlocked(condition.blockedMode);
			}

			if (condition.checkDirection)
			{
				checkDirection = this.checkDirection(condition.direction);
			}

			if (condition.checkEnergy)
			{
				checkEnergy = this.checkEnergy(condition.energy);
			}

			// check conjunction of all conditions
			if (checkFlag && checkTicks && checkSwitch && checkBlocked &&
				checkDirection && checkEnergy)
			{
				// mark as finished instead of changing state
				if (condition.ends)
				{
					this.finished = true;
					break;
				}

				this.setState(condition.nextState);
				break;
			}
		}
	}

	private boolean checkFlag(int flagId)
	{
		// pressed must have at least 13 entries, since cases 1 and 2 scan indices 0 to 12.
		boolean[] pressed = this.game.getSlotFlags(this.controller);
		int ctrlCount = this.game.getSlotCount(this.controller);

		// Flag 0 always matches, once called; unknown ids and 4, 5 and 11 to 13 never match.
		if (flagId == 0)
		{
			return true;
		}

		switch (flagId)
		{
			case 1:
				for (int i = 0; i < 13; i++)
				{
					if (pressed[i])
					{
						return true;
					}
				}

				return false;

			case 2:
				for (int i = 0; i < 13; i++)
				{
					if (pressed[i])
					{
						return false;
					}
				}

				return true;

			case 3:
				if ((!pressed[3]) && (!pressed[4]))
				{
					return false;
				}

				return true;

			case 6:
				return pressed[0];

			case 7:
				return pressed[1];

			case 8:
				if (pressed[2])
				{
					return true;
				}

				return false;

			case 9:
				return pressed[3];

			case 10:
				return pressed[4];

			case 14:
				if (ctrlCount == 0)
				{
					return true;
				}

				return false;

			case 15:
				if (ctrlCount == 1)
				{
					return true;
				}

				return false;

			case 16:
				if (ctrlCount == 2)
				{
					return true;
				}

				return false;

			case 17:
				if (ctrlCount == 3)
				{
					return true;
				}

				return false;

			case 18:
				if (ctrlCount == 4)
				{
					return true;
				}

				return false;

			default:
				return false;
		}
	}

	private boolean checkTicks(int ticks)
	{
		if (this.ticks >= ticks)
		{
			// Matches once the time in the current state (reset by setState) reaches the
			// threshold.
			return true;
		}

		return false;
	}

	private boolean checkSwitch(int switchMode)
	{
		boolean ended = this.sprite.isFinished();

		// Mode 1 holds while the animation runs, mode 2 once it ended, any other mode always
		// matches.
		if (switchMode == 1)
		{
			if (!ended)
			{
				return true;
			}

			return false;
		}

		if (switchMode == 2)
		{
			if (ended)
			{
				return true;
			}

			return false;
		}

		return true;
	}

	private boolean checkBlocked(int blockedMode)
	{
		// Any nonzero blockedMode other than 1 must equal the exact side: 2 wall, 3 floor, 4
		// ceiling.
		if (this.blocked != 0)
		{
			// mode 1 accepts any blocked side
			if (blockedMode == 1 ||
				blockedMode == this.blocked)
			{
				return true;
			}

			return false;
		}

		return false;
	}

	private boolean checkDirection(int direction)
	{
		// Direction 1 means moving down (velocityX > 0), 2 moving up, anything else matches.
		if (direction == 1)
		{
			if (this.velocityX > 0)
			{
				return true;
			}

			return false;
		}

		if (direction == 2)
		{
			if (this.velocityX < 0)
			{
				return true;
			}

			return false;
		}

		return true;
	}

	private boolean checkEnergy(int energy)
	{
		// Threshold is inclusive and in the same <<8 units as energy.
		if (this.energy <= energy)
		{
			return true;
		}

		return false;
	}

	private void triggerEvent(int eventId)
	{
		// Sets mode and runs processing at once with zero delta; update keeps calling process each
		// frame while mode stays nonzero.
		this.trigger.mode = eventId;

		if (this.trigger.mode != 0)
		{
			this.trigger.process(this, 0, 0, 0, null);
		}
	}

	public final void setController(int controller)
	{
		// Transitions are checked while the old controller is still set, before the new one is
		// stored.
		this.game.clearSlots(controller);
		this.checkTransitions();

		this.controller = controller;
	}

	/**
	 * Sets current X position.
	 *
	 *
	 * @param x
	 *            X position.
	 */
	public final void setX(int x)
	{
		this.prevX = x;
		this.posX = x;
	}

	/**
	 * Sets current Y position.
	 *
	 *
	 * @param y
	 *            Y position.
	 */
	public final void setY(int y)
	{
		this.posY = y;
	}

	/**
	 * @return Interaction range.
	 */
	public final int getRange()
	{
		// -1 means no override; 0 gives zero range; otherwise the whole-unit value is shifted to
		// <<8 and reduced by one.
		if (this.currentState.rangeOverride != -1)
		{
			if (this.currentState.rangeOverride == 0)
			{
				return 0;
			}

			return (this.currentState.rangeOverride << 8) - 1;
		}

		if (this.currentState.useDefinitionRange)
		{
			return this.lastDistance;
		}

		return this.definition.rangeDefault - 1;
	}

	/**
	 * Stuns the character for the given duration.
	 *
	 */
	public final void triggerStun(int duration)
	{
		// a stunned character cannot be stunned again
		if (!this.isStunned())
		{
			// Stored one lower than requested; a duration of 1 gives 0, so no stun registers,
			// though the respawn state is still entered.
			this.stunTimer = duration - 1;
			this.setState((short)this.definition.respawnState);
		}
	}

	public final boolean isStunned()
	{
		if (this.stunTimer > 0)
		{
			return true;
		}

		return false;
	}

	public final boolean isInvincible()
	{
		if (this.invincibleTimer > 0)
		{
			return true;
		}

		return false;
	}

	/**
	 * Shortens the remaining stun time.
	 *
	 */
	public final void reduceStun(int ticks)
	{
		if (this.stunTimer < ticks)
		{
			this.stunTimer = 0;
		}
		else
		{
			this.stunTimer -= ticks;
		}

		// keep the stun running so it ends in the next update
		if (this.stunTimer == 0)
		{
			this.stunTimer = 1;
		}
	}

	/**
	 * Adds energy to the current actor.
	 *
	 * @param energyCount
	 *            Energy to add (or subtract).
	 */
	public final void addEnergy(int energyCount)
	{
		if (energyCount < 0)
		{
			// Subtraction clamps at zero instead of going negative.
			if (this.energy < -energyCount)
			{
				this.energy = 0;
			}
			else
			{
				this.energy += energyCount;
			}

			return;
		}

		// prevent over-bonus
		if ((this.energy + energyCount) >
			(this.definition.maxEnergy << 8))
		{
			this.energy = this.definition.maxEnergy << 8;
			return;
		}

		// default adjustment
		this.energy += energyCount;
	}

	private void moveTo(int x, int y)
	{
		MapView view = this.game.view;
		int direction = 0;

		// Only stepwise states test tiles; others jump straight to the target and never set
		// blocked.
		if (this.currentState.stepwise)
		{
			this.targetX = x;
			this.targetY = y;

			int deltaX = PykeGame.absValue(x - this.posX);
			int deltaY = PykeGame.absValue(y - this.posY);

			// do not move
			if (deltaX == 0 && deltaY == 0)
			{
				return;
			}

			// The axis with the larger distance moves first, so the other axis is tested from the
			// new position.
			if (deltaX >= deltaY)
			{
				// larger horizontal distance: move horizontally first
				this.moveHorizontal(this.targetX, view);
				this.moveVertical(this.targetY, view);
			}
			else
			{
				this.moveVertical(this.targetY, view);
				this.moveHorizontal(this.targetX, view);
			}
		}
		else
		{
			this.posX = x;
			this.posY = y;
		}
	}

	/**
	 * Moves the actor along the X axis as close to toX as possible, stopping
	 * in front of solid tiles.
	 *
	 *
	 * @param toX
	 *            X position to move to.
	 */
	private void moveHorizontal(int toX, MapView view)
	{
		int blockType = 0;

		// nothing to do if already at the desired pos
		if (this.posX == toX)
		{
			return;
		}

		// may not cross or pass far wall
		if (toX < 0)
		{
			toX = 0;
		}
		else if (toX >= this.game.centerX)
		{
			toX = this.game.centerX - 1;
		}

		int charX = this.posX;
		int charY = this.posY;

		int magnitude = toX - this.posX;
		// Position within the current tile along X; it chooses whether the first step lands on an
		// edge or one unit before it.
		int axis_x = (charX >> 8) % view.tileset.frameCount;

		// actor height, used to test the middle and the top of the actor
		int yOffset = this.definition.rangeDefault - 1;

		if (magnitude == 0)
		{
			return;
		}

		// alternates between stepping onto a tile edge and just before it
		int step;

		if (magnitude > 0)
		{
			step = (axis_x == view.tileset.frameCount - 1) ? 1 : 0;
		}
		else
		{
			step = (axis_x == 0) ? 0 : 1;
		}

		while (true)
		{
			int axis = (charX >> 8) / view.tileset.frameCount;

			if (charX < 0)
			{
				axis = -1;
			}

			// bottom, middle and top collision with a wall
			blockType = view.cellAt(charX, charY);
			int blockMiddle = view.cellAt(charX, charY - (yOffset >> 1));
			int blockTop = view.cellAt(charX, charY - yOffset);

			// Solid is cell value 2 at the feet, half height or head.
			if (blockType == 2 || blockMiddle == 2 || blockTop == 2)
			{
				// stop at the right side of the wall if moving left
				if (magnitude < 0)
				{
					// Moving left stops on the first unit of the next tile; moving right stops one
					// unit before the wall tile.
					this.posX = (axis + 1) * view.tileset.frameCount << 8;
				}
				else
				{
					// set to immediate left end of wall
					this.posX = (axis * view.tileset.frameCount <<
						8) - 1;
				}

				this.blocked = 2;

				return;
			}

			// continue with original trajectory
			if (charX < 0)
			{
				charX = toX;
			}

			// finish when the destination is reached
			if (charX == toX)
			{
				this.posX = charX;
				this.posY = charY;

				return;
			}

			axis = (charX >> 8) / view.tileset.frameCount;

			// get next x offset by searching for new tile edge or far end
			if (charX > toX)
			{
				charX = axis * view.tileset.frameCount << 8;

				// do not overshoot destination
				if (charX < toX)
				{
					charX = toX;
				}
			}
			else if (charX < toX)
			{
				charX = (axis + 1) * view.tileset.frameCount << 8;

				// do not overshoot destination
				if (charX > toX)
				{
					charX = toX;
				}
			}

			// Every other step lands one unit short of the edge, so both sides of each tile
			// boundary are tested.
			if (step == 0 && charX != toX)
			{
				charX--;
			}

			step = step == 0 ? 1 : 0;
		}
	}

	/**
	 * Moves the actor along the Y axis as close to toY as possible, stopping
	 * at solid tiles above or below.
	 *
	 *
	 * @param toY
	 *            Y position to move to.
	 */
	private void moveVertical(int toY, MapView view)
	{
		int blockType = 0;

		// nothing to do if already at the desired pos
		if (this.posY == toY)
		{
			return;
		}

		// may not cross far wall
		if (toY < 0)
		{
			toY = 0;
		}
		else if (toY >= this.game.centerY)
		{
			toY = this.game.centerY - 1;
		}

		int charY = this.posY;
		int charX = this.posX;

		int magnitude = toY - this.posY;
		int axis_x = (charY >> 8) % view.tileset.frameCount;
		// Vertical tests use getRange, so the state's range override sets the head height.
		int yOffset = this.getRange();

		if (magnitude == 0)
		{
			return;
		}

		// alternates between stepping onto a tile edge and just before it
		int step;

		if (magnitude > 0)
		{
			step = (axis_x == view.tileset.frameCount - 1) ? 1 : 0;
		}
		else
		{
			step = (axis_x == 0) ? 0 : 1;
		}

		while (true)
		{
			int axis = (charY >> 8) / view.tileset.frameCount;

			if (charY < 0)
			{
				axis = -1;
			}

			// test the top when moving up, the bottom when moving down
			if (magnitude < 0)
			{
				blockType = view.cellAt(charX, charY - yOffset);
			}
			else
			{
				blockType = view.cellAt(charX, charY);
			}

			if (blockType == 2)
			{
				if (magnitude < 0)
				{
					// stop just below the ceiling
					this.posY = (((((charY - yOffset) >> 8) /
						view.tileset.frameCount) + 1) *
						view.tileset.frameCount << 8) + yOffset;

					this.blocked = 4;
				}
				else
				{
					// stop just above the floor
					this.posY = (axis * view.tileset.frameCount <<
						8) - 1;
					this.blocked = 3;
				}

				// Any vertical block stops vertical speed, so a landed actor falls again from
				// rest.
				this.velocityX = 0;

				return;
			}

			// continue with original trajectory
			if (charY < 0)
			{
				charY = toY;
			}

			// finish when the destination is reached
			if (charY == toY)
			{
				this.posY = charY;
				this.posX = charX;

				return;
			}

			axis = (charY >> 8) / view.tileset.frameCount;

			// get next y offset by searching for new tile edge or far end
			if (charY > toY)
			{
				charY = axis * view.tileset.frameCount << 8;

				// do not overshoot destination
				if (charY < toY)
				{
					charY = toY;
				}
			}
			else if (charY < toY)
			{
				charY = (axis + 1) * view.tileset.frameCount << 8;

				// do not overshoot destination
				if (charY > toY)
				{
					charY = toY;
				}
			}

			if (step == 0 && charY != toY)
			{
				charY--;
			}

			step = step == 0 ? 1 : 0;
		}
	}

	/**
	 * Any value other than 1 maps to 1, so 2 becomes 1 and 1 becomes 2.
	 */
	private static int opposite(int dir)
	{
		if (dir == 1)
		{
			return 2;
		}

		return 1;
	}

	public int cooldown;
	public int delay;
	public int elapsed;
	public int ticks;
	public int prevX;
	public int targetX;
	public int targetY;
	public int hopTimer;
}
