/*
 * Per-actor behaviour driven through dispatch. mode selects one of three behaviours; action 0
 * initialises and action 1 advances by scale time units. Mode 1 periodically spawns a sprite at
 * the actor. Mode 2 switches the actor between its chase and scatter states on random timers while
 * turning it toward the game's focus actor. Mode 3 alternates up to four tracked actors between
 * states 0 and 1, and deletes the save once all of them reach state 3. The timers, state and
 * frightened are shared by whichever mode runs, and every path returns 0.
 */
package com.ralvidor.pykegame;

public final class GhostController {

    /**
     * Countdown to the next phase switch in modes 2 and 3.
     */
    public int timer;

    /**
     * Countdown before the actor may turn again; it is set to 700 after each turn.
     */
    public int turnTimer;

    /**
     * Mode 1 countdown, reset to 4000 after each spawn attempt.
     */
    public int spawnTimer;

    /**
     * Phase code: mode 2 uses 0 and 2; mode 3 uses 0, 3 and 4, where 4 stops all further updates.
     */
    public int state;

    boolean frightened;

    /**
     * Up to four actors tracked by mode 3, filled by action 0 of stateTick.
     */
    public Actor[] actors;

    public int mode;

    public GhostController() {
        mode = 0;
        actors = new Actor[4];
    }

    /**
     * Mode 0 and any unknown mode do nothing. The last two parameters are ignored.
     */
    public final int dispatch(Actor actor, int action, int scale, int unused, Object unused2) {
        switch (mode) {
            default:
                return 0;
            case 0:
                return 0;
            case 1:
                return spawnTick(actor, action, scale);
            case 2:
                return chaseTick(actor, action, scale);
            case 3:
                return stateTick(actor, action, scale);
        }
    }

    /**
     * Saturating subtraction: decay(500, 700) gives 0 rather than -200, so the "== 0" timer checks
     * still fire.
     */
    private static int decay(int v, int amount) {
        return v >= amount ? v - amount : 0;
    }

    private static int randomRange(int min, int max) {
        return PykeGame.randomRange(min, max);
    }

    private int spawnTick(Actor actor, int action, int scale) {
        switch (action) {
            default:
                return 0;
            case 0:
                // Zeroing the timer makes the first action-1 call attempt a spawn at once.
                spawnTimer = 0;
                break;
            case 1:
                // Nothing happens unless the game's wave equals this actor's cooldown.
                if (actor.game.wave != actor.cooldown)
                    return 0;
                // delay acts as a spawn budget. -1 is never decremented, and a positive value
                // drops by one per spawn. At 0 the timer stops counting down, so once it is reset
                // to 4000 no further spawn occurs.
                if (actor.delay == -1 || actor.delay > 0) {
                    if (spawnTimer <= scale)
                        spawnTimer = 0;
                    else
                        spawnTimer -= scale;
                }
                if (spawnTimer == 0) {
                    // The timer is reset even when nothing spawns, because two special sprites
                    // already exist or spawnSprite returned null, so the retry comes 4000 units
                    // later.
                    spawnTimer = 4000;
                    if (actor.game.countSpecialSprites() < 2) {
                        Actor spawned = actor.game.spawnSprite((short) 3, actor.posX, actor.posY, 2);
                        if (spawned != null) {
                            spawned.cooldown = actor.cooldown;
                            if (actor.delay > 0)
                                --actor.delay;
                            actor.setState((short) 2);
                        }
                    }
                }
                break;
        }
        return 0;
    }

    private int chaseTick(Actor actor, int action, int scale) {
        switch (action) {
            default:
                break;
            case 1:
                Actor focus = actor.game.focus;
                if (focus == null)
                    return 0;
                // Entering the frightened state resets the phase to 0, sets frightened, and skips
                // this tick.
                if (actor.currentState == actor.definition.states[actor.definition.frightenedIndex] && state != 0) {
                    state = 0;
                    frightened = true;
                    return 0;
                }
                if (actor.currentState == actor.definition.states[actor.definition.scatterIndex]
                || actor.currentState == actor.definition.states[actor.definition.chaseIndex]) {
                    turnTimer = decay(turnTimer, scale);
                    timer = decay(timer, scale);
                    // Manhattan distance to the focus. The threshold is view range * 3 * 128; for
                    // a range of 10 that is 3840.
                    int dist = Math.abs(focus.posX - actor.posX) + Math.abs(focus.posY - actor.posY);
                    int threshold = actor.game.view.getRange() * 3 << 7;
                    // When the timer expires, phase 0 switches to chase (phase 2) and phase 2
                    // switches to scatter (phase 0), each with a new 1000–3000 timer.
                    if (timer == 0) {
                        if (state == 0) {
                            setChase(actor);
                        } else if (state == 2) {
                            setScatter(actor);
                        }
                    }
                    turnToward(actor, focus.posX);
                    // A set frightened flag sends the actor to its home state once the focus is
                    // within the threshold.
                    if (frightened && dist <= threshold)
                        actor.setState((short) actor.definition.homeIndex);
                }
                break;
            case 0:
                // Resetting everything and then calling setChase means every run starts in chase
                // with phase 2.
                turnTimer = 0;
                state = 0;
                timer = 0;
                frightened = false;
                setChase(actor);
                break;
        }
        return 0;
    }

    private void setScatter(Actor actor) {
        state = 0;
        timer = randomRange(1000, 3000);
        frightened = true;
        actor.setState((short) actor.definition.scatterIndex);
    }

    private void setChase(Actor actor) {
        state = 2;
        timer = randomRange(1000, 3000);
        // Roughly a 50% chance, depending on randomRange's bounds, that this chase phase can
        // trigger the return home.
        frightened = randomRange(1, 100) <= 50;
        actor.setState((short) actor.definition.chaseIndex);
    }

    private void turnToward(Actor actor, int targetX) {
        if (turnTimer == 0) {
            // The actor faces 2 when the focus is further right, and 1 otherwise, including at
            // equal x.
            if (actor.posX < targetX)
                actor.setFacing(2);
            else
                actor.setFacing(1);
            turnTimer = 700;
        }
    }

    private int stateTick(Actor actor, int action, int scale) {
        switch (action) {
            default:
                break;
            case 1:
                if (state == 4) {
                    break;
                }
                timer = decay(timer, scale);
                boolean allDead = true;
                // Null slots, left when action 0 finds fewer than 4 actors, are skipped.
                for (int i = 0; i < 4; i++) {
                    Actor a = actors[i];
                    if (a != null && a.currentState != a.definition.states[3]) {
                        allDead = false;
                        break;
                    }
                }
                if (allDead) {
                    state = 4;
                    // The save is deleted before the meter call when all tracked actors are in
                    // state index 3.
                    actor.game.game.deleteSave();
                    actor.game.game.isMeterOk((short) 0);
                    return 0;
                }
                // Phase 0 calls frighten (phase 3, 8000–15000 timer); phase 3 calls scatterAll
                // (phase 0, 3000–6000 timer).
                if (timer == 0) {
                    if (state == 0)
                        frighten();
                    else if (state == 3)
                        scatterAll();
                }
                break;
            case 0:
                int n = 0;
                // Scans 19 sprite slots and keeps at most the first 4 active kind-0 sprites.
                for (int i = 0; i < 19; i++) {
                    Actor a = actor.game.sprites[i];
                    if (n < 4 && a.active && a.definition.kind == 0)
                        actors[n++] = a;
                }
                scatterAll();
                break;
        }
        return 0;
    }

    private void scatterAll() {
        state = 0;
        timer = randomRange(3000, 6000);
        for (int i = 0; i < 4; i++) {
            Actor a = actors[i];
            // Only actors whose current state kind is 1 or 2 are sent back to state 0.
            if (a != null && (a.currentState.kind == 1 || a.currentState.kind == 2))
                a.setState((short) 0);
        }
    }

    private void frighten() {
        state = 3;
        timer = randomRange(8000, 15000);
        // The search starts at a random slot and wraps with % 4. Only the first actor found in a
        // kind-0 state is moved to state 1.
        int start = randomRange(0, 3);
        for (int i = 0; i < 4; i++) {
            Actor a = actors[(start + i) % 4];
            if (a != null && a.currentState.kind == 0) {
                a.setState((short) 1);
                return;
            }
        }
    }
}
