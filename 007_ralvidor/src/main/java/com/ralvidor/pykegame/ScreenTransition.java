/*
 * Runs a full-screen fade to black that hides loading work. start enters a 400 ms shrink-in, in
 * which black bars close in from all four edges, and update counts that time down. Next, render
 * paints one fully black frame and only then moves into loading, so the load work in update always
 * runs behind a black screen. Loading applies one pending request, then waits until the actor
 * manager stops loading. After that, a 400 ms grow-out opens the bars again and the state returns
 * to idle. Requests come in through queueAdvance, schedule or the pendingReset flag.
 */
package com.ralvidor.pykegame;

import com.ralvidor.ui.Graphics;

public class ScreenTransition {
    private static final int SHRINK_IN_TIME = 400;
    private static final int GROW_OUT_TIME = 400;
    private static final byte STATE_IDLE = 0;
    private static final byte STATE_SHRINK_IN = 1;
    private static final byte STATE_WAIT_LOAD = 2;
    private static final byte STATE_LOADING = 3;
    private static final byte STATE_GROW_OUT = 4;

    public PykeGame game;
    /**
     * The cycle is idle, shrink-in, wait-load, loading, grow-out, idle; the step from wait-load to
     * loading happens in render, not in update.
     */
    public int state; // One of: STATE_IDLE, STATE_SHRINK_IN, ...
    public int remaining;
    public boolean pendingAdvance;
    public int pendingCell;
    public int pendingCol;
    public int pendingRow;
    public boolean pendingReset;

    public ScreenTransition(PykeGame game) {
        this.game = game;
        this.state = STATE_IDLE;
        this.pendingCell = -1;
        this.pendingCol = -1;
        this.pendingRow = -1;
    }

    public void onReset() {}

    public void update(int dt) {
        if (state == STATE_SHRINK_IN) {
            // A step larger than the time left ends the phase at once, rather than driving
            // remaining below zero.
            if (dt >= remaining) {
                state = STATE_WAIT_LOAD;
            } else {
                remaining -= dt;
            }
        }
        if (state == STATE_GROW_OUT) {
            if (dt >= remaining) {
                state = STATE_IDLE;
            } else {
                remaining -= dt;
            }
        }
        if (state == STATE_LOADING) {
            // Only one kind of pending work is done per pass, checked in the order reset, advance,
            // cell.
            if (pendingReset) {
                game.resetGame();
                game.resetTickClock();
                pendingReset = false;
            } else if (pendingAdvance) {
                game.startLevel();
                if (game.isRunning()) game.startDialog(97);
                game.resetTickClock();
                pendingAdvance = false;
            } else if (pendingCell != -1) {
                // pendingCell is cleared before queueLoad, so the loop runs again only if that
                // call sets a new cell.
                while (pendingCell != -1) {
                    int cell = pendingCell;
                    pendingCell = -1;
                    game.actorManager.queueLoad((short) cell, pendingCol, pendingRow, false);
                }
                game.resetTickClock();
            }
            // Stays in loading, keeping the screen black, for as many updates as the actor manager
            // needs.
            if (!game.actorManager.isLoading()) {
                state = STATE_GROW_OUT;
                remaining = GROW_OUT_TIME;
            }
        }
    }

    public void render(Graphics g) {
        if (state == STATE_SHRINK_IN) {
            // amt runs from 0 to 256 as the phase goes on, and the shift by 9 makes each bar half
            // the view at 256, so the bars meet in the middle. Example: remaining 200 and
            // viewWidth 240 give amt 128 and x 60, which is a quarter of the width on each side.
            int amt = ((GROW_OUT_TIME - remaining) << 8) / GROW_OUT_TIME;
            g.setColor(0);
            int vw = game.viewWidth, vh = game.viewHeight, x = amt * vw >> 9, y = amt * vh >> 9;
            g.fillRect(0, 0, vw, y);
            g.fillRect(0, vh - y, vw, y);
            g.fillRect(0, 0, x, vh);
            g.fillRect(vw - x, 0, x, vh);
        }
        if (state == STATE_GROW_OUT) {
            // Same bar math, with amt falling from 256 to 0 as remaining runs out, so the bars
            // open up.
            int amt = (remaining << 8) / GROW_OUT_TIME;
            g.setColor(0);
            int vw = game.viewWidth, vh = game.viewHeight, x = amt * vw >> 9, y = amt * vh >> 9;
            g.fillRect(0, 0, vw, y);
            g.fillRect(0, vh - y, vw, y);
            g.fillRect(0, 0, x, vh);
            g.fillRect(vw - x, 0, x, vh);
        }
        if (state == STATE_WAIT_LOAD) {
            g.setColor(0);
            g.fillRect(0, 0, game.viewWidth, game.viewHeight);
            state = STATE_LOADING;
        }
        // Also blacks out the view outside a transition while actors are loading and the stage
        // tick counter is zero.
        if (state == STATE_LOADING ||
                game.actorManager.isLoading() && game.stage.tickCounter == 0) {
            g.setColor(0);
            g.fillRect(0, 0, game.viewWidth, game.viewHeight);
        }
    }

    public boolean isActive() {
        return state != STATE_IDLE;
    }

    /**
     * True while the bars are animating; false only in wait-load and loading, when the screen is
     * fully covered.
     */
    public boolean isIdle() {
        return state == STATE_IDLE ||
               state == STATE_GROW_OUT ||
               state == STATE_SHRINK_IN;
    }

    public void start() {
        state = STATE_SHRINK_IN;
        remaining = SHRINK_IN_TIME;
    }

    /**
     * Clears any pending advance so that the cell load is what runs, unless pendingReset is also
     * set.
     */
    public void schedule(short cell, int col, int row) {
        pendingAdvance = false;
        pendingCell = cell;
        pendingCol = col;
        pendingRow = row;
        start();
    }

    public void onFinish() {}

    public void queueAdvance() {
        pendingAdvance = true;
        start();
    }
}
