package com.ralvidor.pykegame;

import com.ralvidor.ui.Graphics;

public final class ScreenTransition {
    public PykeGame game;
    /**
     * States always run in order 1, 2, 3, 4, 0; starting a new wipe jumps back to 1.
     */
    public int  state;        // 0=idle, 1=overlay-in, 2=covered, 3=loading, 4=overlay-out
    public int  timer;        // 0..400 ms phase counter
    public int  pendingLevel; // -1 = none, else level index to load
    public boolean restartPending; // true = reload the saved state
    public boolean keepProgress;     // passed through to loadLevel

    public ScreenTransition(PykeGame game) {
        this.game      = game;
        this.state     = 0;
        this.pendingLevel  = -1;
        this.keepProgress     = false;
    }

    // Per-frame tick. Each animated phase waits for timer to drain (400ms)
    // before flipping to the next one:
    //   1 -> expire => 2
    //   4 -> expire => 0 (idle)
    //   3 (loading) => do the actual loadLevel / loadState call,
    //                  then => 4 (open again).
    public final void advance(int deltaTime) {
        if (this.state == 1) {
            // Leftover time from a finished phase is not carried into the next one.
            if (deltaTime >= this.timer) {
                this.state = 2;
            } else {
                this.timer -= deltaTime;
            }
        }

        if (this.state == 4) {
            if (deltaTime >= this.timer) {
                this.state = 0;
            } else {
                this.timer -= deltaTime;
            }
        }

        // While loading, the loop repeats if loading queued another level.
        if (this.state == 3) {
            int lvl;
            if (this.restartPending) {
                // A restart from save takes priority over a queued level.
                this.game.loadState();
                this.game.resetTimer();
                this.restartPending = false;
            } else if (this.pendingLevel != -1) {
                // A loadLevel that queues another level (e.g. through finishLevel) is handled in
                // the same pass.
                while (this.pendingLevel != -1) {
                    lvl = this.pendingLevel;
                    this.pendingLevel = -1;
                    this.game.menuPanel.loadLevel((short)lvl, this.keepProgress);
                }
                this.game.resetTimer();
            }
            // Reaching state 3 always opens the wipe again, even if nothing was queued.
            this.state = 4;
            this.timer = 400;
        }
    }

    // Render whichever phase is current, as a 4-rectangle black wipe whose
    // size follows `timer`.
    public final void render(Graphics g) {
        if (this.state == 1) {
            // zoom goes from 0 to 256 as the timer drains. At 256 each bar is half the screen, so
            // the four bars cover it.
            int zoom = (400 - this.timer << 8) / 400;
            g.setColor(0);
            int w = this.game.scaledWidth;
            int h = this.game.scaledHeight;
            int dx = zoom * w >> 9;  // bar size: zoom/256 of half the screen
            int dy = zoom * h >> 9;
            g.fillRect(0, 0, w, dy);
            g.fillRect(0, h - dy, w, dy);
            g.fillRect(0, 0, dx, h);
            g.fillRect(w - dx, 0, dx, h);
        }

        if (this.state == 4) {
            // Opening reverses this: zoom falls from 256 to 0 as the timer drains.
            int zoom = (this.timer << 8) / 400;
            g.setColor(0);
            int w = this.game.scaledWidth;
            int h = this.game.scaledHeight;
            int dx = zoom * w >> 9;
            int dy = zoom * h >> 9;
            g.fillRect(0, 0, w, dy);
            g.fillRect(0, h - dy, w, dy);
            g.fillRect(0, 0, dx, h);
            g.fillRect(w - dx, 0, dx, h);
        }

        if (this.state == 2) {
            g.setColor(0);
            g.fillRect(0, 0, this.game.scaledWidth, this.game.scaledHeight);
            this.state = 3;
        }
    }

    // True while wipe is in/holding/out (anything but idle).
    public final boolean isActive() {
        return this.state != 0;
    }

    // True unless the screen is fully covered (states 2 and 3).
    public final boolean isIdle() {
        // False only in states 2 and 3, while the screen is fully black.
        return this.state == 0 || this.state == 4 || this.state == 1;
    }

    // Start covering the screen.
    private void resetTimer() {
        this.state = 1;
        this.timer     = 400;
    }

    // Queue a level load behind a screen wipe.
    public final void startLevel(short lvl, boolean flag) {
        this.restartPending = false;
        // A new request replaces any level still queued and cancels a pending restart.
        this.pendingLevel  = lvl;
        this.keepProgress     = flag;
        this.resetTimer();
    }

    // Queue level 1.
    public final void startFadeIn() {
        this.startLevel((short)1, true);
    }

    // Start a full restart-from-save flow.
    public final void startRestart() {
        this.restartPending = true;
        this.resetTimer();
    }
}
