/*
 * Holds progress values for a level. The primary snapshot also owns a second instance, which
 * saveToBackup overwrites field by field. That backup is built with a null level, so it gets no
 * backup of its own and the nesting stops at one.
 */
package com.ralvidor.pykegame;

public final class StateSnapshot {
    private Level game;
    private StateSnapshot backup;
    public int index;
    public byte direction;
    public int lives;
    public int score;
    public int combo;
    public boolean dead;
    public int key;
    public boolean paused;
    public boolean wasPressed;
    public boolean done;

    public StateSnapshot(Level level) {
        this.game = level;
        // Only the primary snapshot keeps a backup copy.
        if (this.game != null) {
            this.backup = new StateSnapshot(null);
        } else {
            this.backup = null;
        }
        this.reset();
    }

    /**
     * The defaults are index and key -1, three lives, zero score and combo, and every flag false.
     * The constructor calls this, so both snapshots start the same way.
     */
    public final void reset() {
        this.index = -1;
        this.direction = 0;
        this.lives = 3;
        this.score = 0;
        this.combo = 0;
        this.dead = false;
        this.key = -1;
        this.paused = false;
        this.wasPressed = false;
        this.done = false;
    }

    /**
     * This needs the backup, so call it only on a snapshot built with a non-null level; on the
     * backup itself it throws a NullPointerException.
     */
    public final void saveToBackup() {
        StateSnapshot copy = this.backup;
        copy.index = this.index;
        copy.direction = this.direction;
        copy.lives = this.lives;
        copy.score = this.score;
        copy.combo = this.combo;
        copy.dead = this.dead;
        copy.key = this.key;
        copy.paused = this.paused;
        copy.wasPressed = this.wasPressed;
        copy.done = this.done;
    }
}
