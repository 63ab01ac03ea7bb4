/*
 * Runs enemy behaviour as a message-driven state machine. process picks one of six routines by
 * state, and each routine treats msg 0 as a reset and msg 1 as a per-tick update that receives the
 * elapsed time. The fields timer, phase and turnCooldown are shared by several routines and mean
 * different things in each, so one instance should drive one behaviour. Countdowns shrink by dt,
 * stop at zero through decayTimer, and reaching zero fires the enter* step for the current phase.
 * That step sets the new phase, a new random timer and the actor's state.
 */
package com.ralvidor.pykegame;

public final class EnemyAi {
    /**
     * Chooses the routine: 1 movement, 2 spawn, 3 charge, 4 squad, 5 attack range, 6 target; any
     * other value does nothing.
     */
    public int state;
    /**
     * Time left before turnToward may turn again; it is set to 700 after a turn and decayed by the
     * movement and charge ticks.
     */
    public int turnCooldown;
    /**
     * Countdown to the next phase change, kept at zero or above by decayTimer.
     */
    public int timer;
    /**
     * Meaning depends on the routine: movement uses 0 idle, 1 wander, 2 alert; squad uses 0
     * regroup, 3 signal, 4 finished; charge uses 0 and 2.
     */
    public int phase;

    /**
     * Countdown between spawn attempts, zeroed on reset so the first matching tick spawns at once.
     */
    public int spawnTimer;
    /**
     * Actor created by updateTarget; it is cleared on reset, or when a msg 2 payload is this same
     * object.
     */
    Actor target;
    /**
     * Filled on squad reset; slots left null are skipped by every loop over it.
     */
    public Actor[] squad = new Actor[4];

    /**
     * In updateCharge, when true, being within range switches the actor to stateFleeIdx2.
     */
    boolean charging;

    /** Runs the behaviour selected by {@link #state}; always returns 0. */
    public final int process(Actor o, int msg, int d2, int extra, Object payload) {
        // msg 0 resets and msg 1 is a tick with d2 as elapsed time; only the target routine
        // receives payload.
        switch (state) {
            case 1: return updateMovement(o, msg, d2);
            case 2: return updateSpawn(o, msg, d2);
            case 3: return updateCharge(o, msg, d2);
            case 4: return updateSquad(o, msg, d2);
            case 5: return updateAttackRange(o, msg, d2);
            case 6: return updateTarget(o, msg, payload);
            default: return 0;
        }
    }

    /**
     * Subtracts without going below zero: v=300, dt=500 gives 0, not -200, so the timer == 0
     * checks still fire.
     */
    private static int decayTimer(int v, int dt) {
        return v < dt ? 0 : v - dt;
    }

    private static int randomInRange(int a, int b) {
        return com.ralvidor.pykegame.PykeGame.randomInt(a, b);
    }

    private int updateMovement(Actor actor, int msg, int dt) {
        Actor viewer;
        Actor t;
        switch (msg) {
            case 0:
                turnCooldown = 0;
                timer = 0;
                phase = 0;
                break;
            case 1:
                // Ticks are skipped while the script is stopped or the actor is dead, which
                // freezes every countdown.
                if (!actor.script.isRunning()) {
                    return 0;
                }
                if (actor.isDead()) {
                    return 0;
                }
                turnCooldown = decayTimer(turnCooldown, dt);
                timer = decayTimer(timer, dt);
                t = actor.script.player;
                // The player counts as a viewer only while active and alive; canSee then asks the
                // player's script whether it sees this actor.
                viewer = (t != null && t.isActive() && !t.isDead()) ? t : null;
                boolean canSee = viewer != null && viewer.script.canSee(actor, viewer);
                // In alert, leaving happens before any timer check: probe not returning 2 leads to
                // idle, and lost sight leads to wander.
                if (phase == 2) {
                    if (actor.probe(1, 1, true) != 2) {
                        enterIdle(actor);
                        return 0;
                    }
                    if (!canSee) {
                        enterWander(actor);
                        return 0;
                    }
                }
                // On expiry, idle and wander switch to alert if the player is seen; otherwise idle
                // goes to wander and wander goes to idle. Alert always goes to wander.
                if (timer == 0) {
                    if (phase == 0) {
                        if (viewer != null && canSee) {
                            enterAlert(actor);
                            return 0;
                        }
                        enterWander(actor);
                    } else if (phase == 1) {
                        if (viewer != null && canSee) {
                            enterAlert(actor);
                            return 0;
                        }
                        enterIdle(actor);
                    } else if (phase == 2) {
                        enterWander(actor);
                    }
                }
                // Runs every tick after any expiry change, so a phase just entered can change
                // again. An idle actor that sees the player moves to wander on this tick and to
                // alert on the next.
                if (phase == 0) {
                    if (canSee) {
                        enterWander(actor);
                    }
                } else if (phase == 1) {
                    if (canSee) {
                        enterAlert(actor);
                    } else if (actor.probe(1, 1, true) != 2) {
                        enterIdle(actor);
                    }
                } else if (phase == 2) {
                    // Alert keeps facing the viewer's y, limited by turnCooldown.
                    if (viewer != null) {
                        faceToward(actor, viewer.y);
                    } else {
                        enterWander(actor);
                    }
                }
                break;
            case 2:
                break;
        }
        return 0;
    }

    private void enterIdle(Actor a) {
        phase = 0;
        // The duration is random between half and double of tickSlot seconds: tickSlot 3 gives
        // full 3000 and a range of 1500..6000.
        int full = a.tickSlot * 1000;
        int sub = full >> 1;
        int sup = full << 1;
        int dur = randomInRange(sub, sup);
        timer = dur;
        a.setState((short) a.def.stateIdleIdx);
    }

    private void enterWander(Actor a) {
        phase = 1;
        int full = a.timeoutSec * 1000;
        // A zero timeout would give a 0..0 range, so wander falls back to idle instead.
        if (full == 0) {
            enterIdle(a);
            return;
        }
        int sub = full >> 1;
        int sup = full << 1;
        int dur = randomInRange(sub, sup);
        timer = dur;
        faceToward(a, a.homeY);
        a.setState((short) a.def.stateChaseIdx);
    }

    private void enterAlert(Actor a) {
        phase = 2;
        // Unlike idle and wander, alert uses a fixed length of repeats times 1000 with no
        // randomness.
        timer = a.repeats * 1000;
        a.setState((short) a.def.stateAttackIdx);
    }

    private void faceToward(Actor a, int x) {
        turnToward(a, x);
    }

    /**
     * On reset, fills squad with every live actor whose objId is 23 among the first 49 actors.
     * At most four are kept, and fewer than four leaves null entries that are skipped.
     */
    private int updateSquad(Actor actor, int msg, int dt) {
        switch (msg) {
            case 0: {
                int n = 0;
                Actor[] nodes = actor.script.actors;
                // Scans exactly 49 entries and reads each one's fields, so actors must hold at
                // least 49 non-null entries.
                for (int i = 0; i < 49; i++) {
                    Actor other = nodes[i];
                    if (n < 4 && other.alive && other.def.objId == 23) {
                        squad[n++] = other;
                    }
                }
                // Once the squad is collected, the regroup/signal cycle begins.
                enterRegroup();
                break;
            }
            case 1: {
                // Phase 4 is final, so the completion event below is posted only once.
                if (phase == 4) {
                    break;
                }
                timer = decayTimer(timer, dt);
                boolean allReady = true;
                // Ready means every non-null member sits in part 7; a squad with no members counts
                // as ready at once.
                for (int i = 0; i < 4; i++) {
                    Actor m = squad[i];
                    if (m != null && m.stateIdx != m.def.parts[7]) {
                        allReady = false;
                        break;
                    }
                }
                if (allReady) {
                    phase = 4;
                    actor.script.levelDone = true;
                    actor.script.events.post((short) 2);
                    return 0;
                }
                // Regroup and signal alternate, each starting the other when its timer runs out.
                if (timer == 0) {
                    if (phase == 0) {
                        enterSignal();
                    } else if (phase == 3) {
                        enterRegroup();
                    }
                }
                break;
            }
        }
        return 0;
    }

    private void enterRegroup() {
        phase = 0;
        // Waits 3000..6000 and returns members in part 1 or part 2 to state 0.
        int dur = randomInRange(3000, 6000);
        timer = dur;
        for (int i = 0; i < 4; i++) {
            Actor m = squad[i];
            if (m != null && (m.stateIdx == m.def.parts[1] || m.stateIdx == m.def.parts[2])) {
                m.setState((short) 0);
            }
        }
    }

    private void enterSignal() {
        phase = 3;
        int dur = randomInRange(8000, 15000);
        timer = dur;
        // The walk starts at a random slot and wraps; start 2 checks slots 2, 3, 0, 1. Only the
        // first member found in part 0 is set to state 1, so one member acts per signal.
        int start = randomInRange(0, 3);
        for (int i = 0; i < 4; i++) {
            int idx = (start + i) % 4;
            Actor m = squad[idx];
            if (m != null && m.stateIdx == m.def.parts[0]) {
                m.setState((short) 1);
                return;
            }
        }
    }

    /**
     * Uses no instance fields. Distance is Manhattan: dx 3000 and dy 2000 give 5000, which is
     * outside the 4096 trigger.
     */
    private static int updateAttackRange(Actor actor, int msg, int dt) {
        switch (msg) {
            case 1: {
                Actor player = actor.script.player;
                if (player == null) {
                    return 0;
                }
                int dist = Math.abs(player.y - actor.y) + Math.abs(player.x - actor.x);
                if (actor.stateIdx == actor.def.parts[0]) {
                    if (dist < 4096) {
                        actor.setState((short) 1);
                    }
                } else if (actor.stateIdx == actor.def.parts[2]) {
                    if (dist < 4096) {
                        player.stun(8000);
                    }
                    // Engaged is set on every tick spent in part 2, whether or not the player was
                    // in range.
                    actor.engaged = true;
                }
                break;
            }
        }
        return 0;
    }

    private int updateTarget(Actor actor, int msg, Object payload) {
        switch (msg) {
            case 0:
                target = null;
                break;
            case 1: {
                int ref = actor.script.currentSlot;
                // Works only on ticks whose current slot matches the actor's tickSlot.
                if (ref != actor.tickSlot) {
                    return 0;
                }
                if (target == null) {
                    // Spawns object 45 at 0x800 ahead in x and gives it a random range of
                    // -0x80..0x80; if the spawn fails, the next matching tick tries again.
                    target = actor.script.spawnActor((short) 45,
                            actor.y, actor.x + 0x800, -1, null, -1, 5);
                    if (target != null) {
                        target.range = randomInRange(-0x80, 0x80);
                        actor.setState((short) 1);
                    }
                }
                break;
            }
            case 2:
                // Compares by identity, so only the exact spawned actor clears target, and a new
                // one spawns on the next matching tick.
                if (target == (Actor) payload) {
                    target = null;
                }
                break;
        }
        return 0;
    }

    private int updateSpawn(Actor actor, int msg, int dt) {
        switch (msg) {
            case 0:
                spawnTimer = 0;
                break;
            case 1:
                if (actor.script.currentSlot != actor.tickSlot) {
                    return 0;
                }
                // The countdown runs only for unlimited (-1) or remaining (>0) repeats; at 0 it
                // freezes, so no spawn follows the one that set it.
                if (actor.repeats == -1 || actor.repeats > 0) {
                    if (spawnTimer <= dt) {
                        spawnTimer = 0;
                    } else {
                        spawnTimer -= dt;
                    }
                }
                if (spawnTimer == 0) {
                    // Rearmed before the cap check, so when two or more spawns already exist the
                    // next attempt comes 4000 later.
                    spawnTimer = 4000;
                    if (actor.script.spawnCount() >= 2) {
                        return 0;
                    }
                    int kind;
                    // A roll of 1..50 spawns object 26 and anything higher spawns object 22, an
                    // even split if the bounds are inclusive.
                    if (randomInRange(1, 100) <= 50) {
                        kind = 0;
                    } else {
                        kind = 1;
                    }
                    Actor spawned = null;
                    if (kind == 0) {
                        spawned = actor.script.spawnActor((short) 26,
                                actor.y, actor.x, -1, null, -1, 3);
                    }
                    if (kind == 1) {
                        spawned = actor.script.spawnActor((short) 22,
                                actor.y, actor.x, -1, null, -1, 3);
                    }
                    if (spawned != null) {
                        // The child takes the parent's slot, so both update on the same ticks.
                        spawned.tickSlot = actor.tickSlot;
                        // Only finite counts go down on each successful spawn; -1 never changes.
                        if (actor.repeats > 0) {
                            actor.repeats--;
                        }
                        actor.setState((short) 2);
                    }
                }
                break;
        }
        return 0;
    }

    private int updateCharge(Actor actor, int msg, int dt) {
        switch (msg) {
            case 0:
                turnCooldown = 0;
                phase = 0;
                timer = 0;
                charging = false;
                // A reset starts a charge at once instead of waiting for the timer.
                enterCharge(actor);
                break;
            case 1: {
                Actor player = actor.script.player;
                if (player == null) {
                    return 0;
                }
                // Entering the block part cuts a charge short: phase returns to 0 with charging
                // set, and nothing else runs this tick.
                if (actor.stateIdx == actor.def.parts[actor.def.stateBlockIdx] && phase != 0) {
                    phase = 0;
                    charging = true;
                    return 0;
                }
                if (actor.stateIdx == actor.def.parts[actor.def.stateIdleIdx]
                        || actor.stateIdx == actor.def.parts[actor.def.stateChaseIdx]) {
                    turnCooldown = decayTimer(turnCooldown, dt);
                    timer = decayTimer(timer, dt);
                    int dist = Math.abs(player.y - actor.y) + Math.abs(player.x - actor.x);
                    // Range grows with world scale: scale 2 gives (2*3) << 7 = 768.
                    int range = (actor.script.world.scale() * 3) << 7;
                    // Charge (phase 2) and retreat (phase 0) alternate, each lasting 1000..3000.
                    if (timer == 0) {
                        if (phase == 0) {
                            enterCharge(actor);
                        } else if (phase == 2) {
                            enterRetreat(actor);
                        }
                    }
                    turnToward(actor, player.y);
                    if (charging && dist <= range) {
                        actor.setState((short) actor.def.stateFleeIdx2);
                    }
                }
                break;
            }
        }
        return 0;
    }

    private void enterRetreat(Actor a) {
        phase = 0;
        int dur = randomInRange(1000, 3000);
        timer = dur;
        // After a retreat the actor always charges into range, whereas enterCharge sets this only
        // half the time.
        charging = true;
        a.setState((short) a.def.stateIdleIdx);
    }

    private void enterCharge(Actor a) {
        phase = 2;
        int dur = randomInRange(1000, 3000);
        timer = dur;
        charging = randomInRange(1, 100) <= 50;
        a.setState((short) a.def.stateChaseIdx);
    }

    // Turns the actor toward the given coordinate, at most once per 700 ms.
    private void turnToward(Actor a, int y) {
        // Turns with code 2 when the actor's y is below the target, and with code 1 otherwise,
        // including when the two are equal.
        if (turnCooldown == 0) {
            int ref = a.y;
            if (ref < y) {
                a.turn(2);
            } else {
                a.turn(1);
            }
            turnCooldown = 700;
        }
    }
}
