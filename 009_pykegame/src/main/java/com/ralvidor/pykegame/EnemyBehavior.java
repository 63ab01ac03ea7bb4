package com.ralvidor.pykegame;

/**
 * Behavior state machines for a single actor.
 * The current state selects the handler; command 0 initializes it,
 * command 1 updates it with the elapsed time and command 2 reports a
 * removed child actor.
 */
public class EnemyBehavior {
	/**
	 * Switches to the handler for the current behavior state.
	 */
	public final int dispatchState(Actor actor, int command, int intArg0, int intArg1, Object context) {
		switch (state) {
			case 0: //idle
				return 0;
			case 1:
				return dispatchApproach(actor, command, intArg0, intArg1, context);
			case 2:
				return dispatchSpawn(actor, command, intArg0, intArg1, context);
			case 3:
				return dispatchPursue(actor, command, intArg0, intArg1, context);
			case 4:
				return dispatchGroup(actor, command, intArg0, intArg1, context);
			case 5:
				return dispatchProximity(actor, command, intArg0, intArg1, context);
			case 6:
				return dispatchFire(actor, command, intArg0, intArg1, context);
		}
		return 0;
	}
	/**
	 * The group state fills this array with up to four members; unused slots stay null.
	 */
	public Actor[] party = new Actor[4];

	/** Current top-level behavior state for this actor. */
	public int state = 0;
	/** Time left before the actor may turn around again. */
	public int timer;
	/** Time left in the current mode. */
	public int delay;
	/** Current phase within the selected state. */
	public int mode;
	/** Time left until the next spawn attempt. */
	public int cooldown;
	Actor target;
	boolean triggered;

	/**
	 * Alternates between waiting, moving and holding toward the player,
	 * depending on sight checks against the player.
	 */
	public final int dispatchApproach(Actor actor, int command, int intArg0, int intArg1, Object context) {
		switch (command) {
			case 0:
				timer = 0;
				delay = 0;
				mode = 0;
				break;
			case 1:
				int elapsedMs = intArg0;
				if (!actor.game.canControl()) {
					break;
				}
				if (actor.isDelayed()) {
					break;
				}
				timer = decrement(timer, elapsedMs);
				delay = decrement(delay, elapsedMs);
				Actor playerActor = actor.game.focusActor;
				if (playerActor != null) {
					// A player who cannot act or is delayed counts as absent, so the actor ignores
					// it for sight.
					if (!playerActor.canAct()) {
						playerActor = null;
					} else if (playerActor.isDelayed()) {
						playerActor = null;
					}
				}
				boolean canSeePlayer;
				if (playerActor != null) {
					canSeePlayer = actor.game.hasLineOfSight(actor, playerActor);
				} else {
					canSeePlayer = false;
				}
				// A hold ends as soon as the probed tile is no longer of type 2, even while the
				// player can still be seen.
				if (mode == 2 && actor.probeTile(1, 1, true) != 2) {
					enterWait(actor);
					break;
				}
				if (mode == 2 && !canSeePlayer) {
					enterChase(actor);
					break;
				}
				// When the delay runs out the mode changes in a cycle: wait leads to chase, chase
				// leads to wait, and hold leads to chase. Seeing the player in wait or chase leads
				// to hold instead.
				if (delay == 0) {
					if (mode == 0) {
						if (playerActor != null && canSeePlayer) {
							enterHold(actor);
							break;
						} else {
							enterChase(actor);
						}
					} else if (mode == 1) {
						if (playerActor != null && canSeePlayer) {
							enterHold(actor);
							break;
						} else {
							enterWait(actor);
						}
					} else if (mode == 2) {
						enterChase(actor);
					}
				}
				if (mode == 0) {
					if (canSeePlayer) {
						enterChase(actor);
					}
				} else if (mode == 1) {
					if (canSeePlayer) {
						enterHold(actor);
					} else if (actor.probeTile(1, 1, true) != 2) {
						enterWait(actor);
					}
				} else if (mode == 2) {
					if (playerActor != null) {
						lookAt(actor, playerActor.x);
					} else {
						enterChase(actor);
					}
				}
				break;
		}
		return 0;
	}

	/**
	 * Starts the waiting phase.
	 */
	public final void enterWait(Actor actor) {
		mode = 0;
		// For example, with groupId 2 the wait is a random value between 1000 and 4000 ms.
		int pauseMs = actor.group * 1000;
		delay = randomRange(pauseMs >> 1, pauseMs << 1);
		actor.setAction((short) actor.levelData.frameCount);
	}

	/**
	 * Begins the timed chase phase around the actor's anchor point.
	 */
	public final void enterChase(Actor actor) {
		mode = 1;
		int chaseMs = actor.scale * 1000;
		// A range of zero turns the chase into a wait, so the mode never stays at 1 with no time
		// set.
		if (chaseMs == 0) {
			enterWait(actor);
		} else {
			delay = randomRange(chaseMs >> 1, chaseMs << 1);
			lookAt(actor, actor.id);
			actor.setAction((short) actor.levelData.frameRate);
		}
	}

	/**
	 * Transitions into the hold phase after sight is gained.
	 */
	public final void enterHold(Actor actor) {
		mode = 2;
		// The hold lasts for the actor's cooldown in whole seconds.
		delay = actor.poolID * 1000;
		actor.setAction((short) actor.levelData.hitHeight);
	}

	/**
	 * Turns the actor toward a target x position.
	 */
	public final void lookAt(Actor actor, int targetX) {
		faceTarget(actor, targetX);
	}

	/**
	 * Coordinates a group of up to four actors of type 23.
	 * Members are collected on first use; one idle member at a time is sent
	 * out, and once all of them reach action 7 the group is finished.
	 */
	public final int dispatchGroup(Actor actor, int command, int intArg0, int intArg1, Object context) {
		switch (command) {
			case 0:
				int partyCount = 0;
				// This scans the first 49 actor slots. At most four are kept, and fewer than four
				// leave null entries that are skipped.
				for (int i = 0; i < 49; i++) {
					Actor candidate = actor.game.actors[i];
					if (partyCount < 4 && candidate.active && candidate.levelData.id == 23) {
						party[partyCount] = candidate;
						partyCount++;
					}
				}
				releaseMembers(actor);
				break;
			case 1:
				int elapsedMs = intArg0;
				if (mode == 4) {
					break;
				}
				delay = decrement(delay, elapsedMs);
				boolean allAmbushed = true;
				for (int i = 0; i < 4; i++) {
					Actor member = party[i];
					// The group is finished only when every member is in action 7 (empty slots
					// count as done), and then mode 4 stops all further updates.
					if (member == null || member.action == member.levelData.defs[7]) {
						continue;
					}
					allAmbushed = false;
					break;
				}
				if (allAmbushed) {
					mode = 4;
					actor.game.cleared = true;
					actor.game.game.animator.loadEvent((short) 2);
					break;
				}
				if (delay == 0) {
					if (mode == 0) {
						enterAmbush(actor);
					} else if (mode == 3) {
						releaseMembers(actor);
					}
				}
				break;
		}
		return 0;
	}

	/**
	 * Sends members in action 1 or 2 back to action 0 and waits before the next ambush.
	 */
	public final void releaseMembers(Actor actor) {
		mode = 0;
		delay = randomRange(3000, 6000);
		for (int i = 0; i < 4; i++) {
			Actor member = party[i];
			if (member != null && (member.action == member.levelData.defs[1]
					|| member.action == member.levelData.defs[2])) {
				member.setAction((short) 0);
			}
		}
	}

	/**
	 * Sends one member, starting from a random index, out of action 0.
	 */
	public final void enterAmbush(Actor actor) {
		mode = 3;
		delay = randomRange(8000, 15000);
		// Members are tried in a rotating order from a random start, and at most one is sent out
		// on each call.
		int startIndex = randomRange(0, 3);
		for (int n = 0; n < 4; n++) {
			int index = (startIndex + n) % 4;
			Actor member = party[index];
			if (member != null && member.action == member.levelData.defs[0]) {
				member.setAction((short) 1);
				break;
			}
		}
	}

	/**
	 * Reacts when the player comes within range of the actor.
	 */
	public final int dispatchProximity(Actor actor, int command, int intArg0, int intArg1, Object context) {
		switch (command) {
			case 1:
				int elapsedMs = intArg0;
				Actor playerActor = actor.game.focusActor;
				if (playerActor == null) {
					break;
				}
				// Distance here is Manhattan distance in the same units as x and y, and 4096 is
				// the trigger radius.
				int distance = Math.abs(playerActor.x - actor.x) + Math.abs(playerActor.y - actor.y);
				if (actor.action == actor.levelData.defs[0]) {
					if (distance < 4096) { // player is within range
						actor.setAction((short) 1);
					}
				} else if (actor.action == actor.levelData.defs[2]) {
					if (distance < 4096) { // player is within range
						playerActor.beginDelay(8000);
					}
					// Once the actor reaches action 2 it is finished, whether or not the player
					// was in range.
					actor.finished = true;
				}
				break;
		}
		return 0;
	}

	/**
	 * Keeps one spawned child actor alive at a time while the actor's region is current.
	 */
	public final int dispatchFire(Actor actor, int command, int intArg0, int intArg1, Object context) {
		switch (command) {
			case 0:
				target = null;
				break;
			case 1:
				int elapsedMs = intArg0;
				// The actor only spawns while the current region matches its groupId.
				if (actor.game.activeGroup != actor.group) {
					break;
				}
				if (target == null) {
					target = actor.game.spawnActor((short)45, actor.x, actor.y + 2048, -1, null, -1, 5);
					if (target != null) {
						target.speed = randomRange(-128, 128);
						actor.setAction((short)1);
					}
				}
				break;
			case 2:
				Actor childEvent = (Actor)context;
				// Only the removal of its own child clears target, which lets the next update
				// spawn a replacement.
				if (target == childEvent) {
					target = null;
				}
				break;
		}
		return 0;
	}

	/**
	 * Alternates moving bursts toward the player and attacks when close.
	 */
	public final int dispatchPursue(Actor actor, int command, int intArg0, int intArg1, Object context) {
		switch (command) {
			case 0:
				timer = 0;
				mode = 0;
				delay = 0;
				triggered = false;
				enterPursue(actor);
				break;
			case 1:
				int elapsedMs = intArg0;
				Actor playerActor = actor.game.focusActor;
				if (playerActor == null) {
					break;
				}
				// Being hurt resets the actor to mode 0 and forces triggered on. Any action other
				// than stand, walk or hurt stops the update.
				if (actor.action == actor.levelData.defs[actor.levelData.extra5] && mode != 0) {
					mode = 0;
					triggered = true;
					break;
				} else if (actor.action != actor.levelData.defs[actor.levelData.frameCount] && actor.action != actor.levelData.defs[actor.levelData.frameRate]) {
					break;
				}
				timer = decrement(timer, elapsedMs);
				delay = decrement(delay, elapsedMs);
				int distance = Math.abs(playerActor.x - actor.x) + Math.abs(playerActor.y - actor.y);
				// The attack reach is three tiles shifted left by 7 bits, which assumes positions
				// use 128 units per tile unit.
				int threshold = (actor.game.tileMap.getTileWidth() * 3) << 7;
				if (delay == 0) {
					if (mode == 0) {
						enterPursue(actor);
					} else if (mode == 2) {
						enterRetreat(actor);
					}
				}
				faceTarget(actor, playerActor.x);
				if(triggered && distance <= threshold) {
					actor.setAction((short)actor.levelData.extra3);
				}
				break;
		}
		return 0;
	}

	/**
	 * Ends the pursuit burst and arms the attack.
	 */
	public final void enterRetreat(Actor actor) {
		mode = 0;
		delay = randomRange(1000, 3000);
		triggered = true;
		actor.setAction((short) actor.levelData.frameCount);
	}

	/**
	 * Starts a fresh pursuit burst and chooses whether to attack on contact.
	 */
	public final void enterPursue(Actor actor) {
		mode = 2;
		delay = randomRange(1000, 3000);
		// There is an even chance of attacking on contact during this burst.
		triggered = randomRange(1, 100) <= 50;
		actor.setAction((short) actor.levelData.frameRate);
	}

	/**
	 * Periodically spawns one of two actor types while the actor's region is current.
	 * A cooldown of -1 allows unlimited spawns; a positive value counts down per spawn.
	 */
	public final int dispatchSpawn(Actor actor, int command, int intArg0, int intArg1, Object context) {
		switch (command) {
			case 0:
				cooldown = 0;
				break;
			case 1:
				int intArgElapsedMs = intArg0;
				if (actor.game.activeGroup != actor.group) {
					break;
				}
				// The countdown only runs when the actor's cooldown is -1 or positive; with 0 it
				// stays frozen unless it already stands at zero.
				if (actor.poolID == -1 || actor.poolID > 0) {
					if (cooldown <= intArgElapsedMs) {
						cooldown = 0;
					} else {
						cooldown -= intArgElapsedMs;
					}
				}
				if (cooldown == 0) {
					cooldown = 4000;
					// Each attempt resets the wait to 4000 ms, whether or not a spawn happens, and
					// nothing is spawned while two or more already exist.
					if (actor.game.countSpecials() < 2) {
						Actor spawnedActor = null;
						boolean spawnAlternate = true;
						if (randomRange(1, 100) <= 50) {
							spawnedActor = actor.game.spawnActor((short)26, actor.x, actor.y, -1, null, -1, 3);
							spawnAlternate = false;
						}
						if (spawnAlternate) {
							spawnedActor = actor.game.spawnActor((short)22, actor.x, actor.y, -1, null, -1, 3);
						}
						if (spawnedActor != null) {
							spawnedActor.group = actor.group;
							// A positive actor.cooldown is the number of spawns left; it is spent
							// only when a spawn succeeds.
							if (actor.poolID > 0) {
								actor.poolID--;
							}
							actor.setAction((short)2);
						}
					}
				}
				break;
		}
		return 0;
	}

	/**
	 * Chooses a facing direction that points toward a target x coordinate.
	 */
	public final void faceTarget(Actor actor, int targetX) {
		// Turning is allowed at most once every 700 ms, which stops the actor from flipping back
		// and forth every frame.
		if (timer != 0) {
			return;
		}
		if(actor.x < targetX) {
			actor.setFacing(2);
		} else {
			actor.setFacing(1);
		}
		timer = 700;
	}

	/**
	 * Shared countdown helper that clamps a timer at zero.
	 */
	public static final int decrement(int value, int step) {
		// The result never goes below zero; for example, decrement(300, 500) returns 0.
		if(value < step) {
			return 0;
		}
		return value - step;
	}

	/**
	 * Small wrapper used to keep the behavior randomization readable.
	 */
	public static final int randomRange(int min, int max) {
		return PykeGame.randomRange(min, max);
	}
}
