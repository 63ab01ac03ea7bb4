/*
 * Runs a full-screen black transition as a small state machine. State 1 closes black borders
 * inward, and render then paints one solid frame (state 2) and moves to state 3. On its next call,
 * update does the pending work: it reloads the save or loads the queued level. It then opens the
 * borders again in state 4 and returns to idle state 0. Because the work waits for render to leave
 * state 2, it only runs after the screen has been fully painted black. Both phases last 400 units
 * of the delta passed to update.
 */
package com.ralvidor.pykegame;

import javax.microedition.lcdui.Graphics;

public class ScreenFade {
    public PykeGame game;
    public int remaining;
    public int state;
    public int pendingId;
    public boolean pendingReset;
    public boolean playRepeat;

    public ScreenFade(PykeGame game) {
        this.game = game;
        this.state = 0;
        this.pendingId = -1;
        this.playRepeat = false;
    }

    public final void update(int delta) {
        if(this.state == 1) {
            if(delta >= this.remaining) {
                this.state = 2;
            } else {
                this.remaining -= delta;
            }
        }

        if(this.state == 4) {
            if(delta >= this.remaining) {
                this.state = 0;
            } else {
                this.remaining -= delta;
            }
        }

        if(this.state == 3) {
            if(this.pendingReset) {
                this.game.readSave();
                if(this.game.animator.hasEvent()) {
                    this.game.animator.switchEvent((short)23);
                }
                this.game.resetTimer();
                this.pendingReset = false;
            } else if(this.pendingId != -1) {
                // The loop keeps going while loading a level leaves a new pendingId set. Each id
                // is cleared before its load so that a fresh request can be seen.
                while(this.pendingId != -1) {
                    int id = this.pendingId;
                    this.pendingId = -1;
                    this.game.levelView.loadLevel((short)id, this.playRepeat);
                    // Level 0 lies behind the title menu.
                    if(id == 0) {
                        this.game.mainMenu.show(true, false, false);
                    }
                }

                this.game.resetTimer();
            }

            // Fade-in starts even when nothing was pending.
            this.state = 4;
            this.remaining = 400;
        }

    }

    public final void render(Graphics g) {
        if(this.state == 1) {
            // progress runs from 0 to 256 in 8.8 fixed point, and the shift by 9 makes each border
            // reach half the screen at full progress. For example, with remaining 200 and a width
            // of 240, progress is 128 and fadeX is 128*240>>9, or 60.
            int progress = (400 - this.remaining << 8) / 400;
            g.setColor(0);
            int w = this.game.gameWidth;
            int h = this.game.gameHeight;
            int fadeX = progress * w >> 9;
            int fadeY = progress * h >> 9;
            g.fillRect(0, 0, w, fadeY);
            g.fillRect(0, h - fadeY, w, fadeY);
            g.fillRect(0, 0, fadeX, h);
            g.fillRect(w - fadeX, 0, fadeX, h);
        }

        if(this.state == 4) {
            int progress = (this.remaining << 8) / 400;
            g.setColor(0);
            int w = this.game.gameWidth;
            int h = this.game.gameHeight;
            int fadeX = progress * w >> 9;
            int fadeY = progress * h >> 9;
            g.fillRect(0, 0, w, fadeY);
            g.fillRect(0, h - fadeY, w, fadeY);
            g.fillRect(0, 0, fadeX, h);
            g.fillRect(w - fadeX, 0, fadeX, h);
        }

        // This black frame is drawn once, and the state change here is what lets update run the
        // pending work.
        if(this.state == 2) {
            g.setColor(0);
            g.fillRect(0, 0, this.game.gameWidth, this.game.gameHeight);
            this.state = 3;
        }

    }

    public final boolean isActive() {
        return this.state != 0;
    }

    /**
     * This is false only in states 2 and 3, while the screen is solid black and waiting for the
     * pending load.
     */
    public final boolean isIdle() {
        return this.state == 0 || this.state == 4 || this.state == 1;
    }

    public final void beginFadeOut() {
        this.state = 1;
        this.remaining = 400;
    }

    /**
     * playRepeat is only set for a nonzero level. When the level view's overlay is on and the
     * target is not level 0, the pause menu's startLevel runs instead of a fade, but pendingId
     * still stays queued.
     */
    public final void scheduleTransition(short targetLevel, boolean showOverlay, boolean skipFade) {
        this.pendingReset = false;
        this.pendingId = targetLevel;
        this.playRepeat = showOverlay && targetLevel != 0;
        if(this.game.levelView.overlayOn && targetLevel != 0) {
            this.game.levelView.pauseMenu.startLevel();
        } else {
            this.beginFadeOut();
        }
    }

    public final void releaseLock() {
        this.game.levelView.overlayOn = false;
        this.game.animator.loadEvent((short)43);
    }

    /**
     * With pendingReset set, state 3 reloads the save and resets the timer instead of loading
     * pendingId.
     */
    public final void holdFadeOut() {
        this.pendingReset = true;
        this.beginFadeOut();
    }
}
