/*
 * Runs a screen transition as a small state machine. State 1 closes black borders over 400 time
 * units, and state 2 paints one fully black frame. State 3 restarts the game or queues a level
 * load, then waits for loading to end. State 4 opens the borders over 400 units, and 0 is idle.
 * advance handles the timed states and the work of state 3, while paint moves 2 to 3, so that work
 * begins only after a black frame has been drawn.
 */
package com.ralvidor.pykegame;

import com.ralvidor.graphics.Surface;

public final class FadeTransition {
    private PykeGame game;
    private int timer;
    public int state;
    private boolean restart;
    /**
     * Level to load in state 3; -1 means none.
     */
    private int pendingLevel;
    private int pendingX;
    private int pendingY;

    public FadeTransition(PykeGame game) {
        this.game = game;
        this.state = 0;
        this.pendingLevel = -1;
        this.pendingX = -1;
        this.pendingY = -1;
    }

    public final void advance(int delta) {
        if (this.state == 1) {
            if (delta < this.timer) {
                this.timer -= delta;
            } else {
                this.state = 2;
            }
        }
        // State 4 is checked before state 3, so when state 3 switches to 4 later in this call, the
        // opening begins with its full 400 on the next call.
        if (this.state == 4) {
            if (delta < this.timer) {
                this.timer -= delta;
            } else {
                this.state = 0;
            }
        }
        if (this.state == 3) {
            if (this.restart) {
                this.game.restoreGame();
                if (this.game.isNewGame()) {
                    this.game.openDialog(25);
                }
                this.game.resetFrameTimer();
                this.restart = false;
            } else {
                if (this.pendingLevel != -1) {
                    // pendingLevel is cleared before queueLoad, so a new request set during that
                    // call is loaded by another pass of this loop.
                    while (this.pendingLevel != -1) {
                        int level = this.pendingLevel;
                        this.pendingLevel = -1;
                        this.game.level.queueLoad(((short)level), this.pendingX, this.pendingY, false);
                    }
                    this.game.resetFrameTimer();
                }
            }
            // State 3 holds, with paint keeping the screen black, until the level no longer
            // reports loading.
            if (!this.game.level.isLoading()) {
                this.state = 4;
                this.timer = 400;
            }
        }
    }

    public final void paint(Surface surface) {
        // Black borders close in during state 1 and open out during state 4.
        if (this.state == 1) {
            // progress runs from 0 to 256 as the timer drops. Each border is progress × size >> 9,
            // so at 256 it is half the view and the four rectangles cover everything; with timer
            // 200, progress is 128 and borderX is a quarter of the width.
            int progress = (((400 - this.timer) << 8) / 400);
            surface.setColor(0);
            int width = this.game.viewWidth;
            int height = this.game.viewHeight;
            int borderX = ((progress * width) >> 9);
            int borderY = ((progress * height) >> 9);
            surface.fillRect(0, 0, width, borderY);
            surface.fillRect(0, (height - borderY), width, borderY);
            surface.fillRect(0, 0, borderX, height);
            surface.fillRect((width - borderX), 0, borderX, height);
        }
        if (this.state == 4) {
            int progress = ((this.timer << 8) / 400);
            surface.setColor(0);
            int width = this.game.viewWidth;
            int height = this.game.viewHeight;
            int borderX = ((progress * width) >> 9);
            int borderY = ((progress * height) >> 9);
            surface.fillRect(0, 0, width, borderY);
            surface.fillRect(0, (height - borderY), width, borderY);
            surface.fillRect(0, 0, borderX, height);
            surface.fillRect((width - borderX), 0, borderX, height);
        }
        if (this.state == 2) {
            surface.setColor(0);
            surface.fillRect(0, 0, this.game.viewWidth, this.game.viewHeight);
            this.state = 3;
        }
        // The screen is also blacked out whenever a level is loading and the HUD's menuId is 0,
        // even outside the transition.
        if (this.state == 3 || this.game.level.isLoading() && this.game.hud.menuId == 0) {
            surface.setColor(0);
            surface.fillRect(0, 0, this.game.viewWidth, this.game.viewHeight);
        }
    }

    public final boolean isActive() {
        if (this.state == 0) {
            return false;
        }
        return true;
    }

    public final void startFade() {
        this.state = 1;
        this.timer = 400;
    }

    public final void startLevelLoad(short level, int x, int y) {
        this.restart = false;
        this.pendingLevel = level;
        this.pendingX = -2;
        this.pendingY = -1;
        this.startFade();
    }

    public final void startRestart() {
        this.restart = true;
        this.startFade();
    }
}
