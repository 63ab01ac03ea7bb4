/*
 * Draws and animates a timer box that slides down from above the screen, shows the level's
 * remaining time and slides back up. The phase and its millisecond countdown are changed by show,
 * hide, clear and reset and are advanced by update, which also derives frameY. Draw reads the same
 * phase to place the box. The constructor needs the level's game and hud set, and it and draw
 * share the game's resourceBuffer, which each clears before use.
 */
package com.ralvidor.pykegame;

import javax.microedition.lcdui.Graphics;

/**
 * The level timer box at the top of the screen, showing the countdown as M:SS. Phase 0 is hidden,
 * 1 slides in, 2 is shown and 3 slides out; the slides last 500 ms.
 */
public class HintOverlay {
    public GameLevel level;
    public int phase;
    public int phaseTimer;
    public int boxWidth;
    public int boxHeight;
    /** Bottom edge of the box on screen; 0 while hidden. */
    public int frameY;

    public HintOverlay(GameLevel level) {
        this.level = level;
        TextBuffer buf = level.game.resourceBuffer;
        buf.clear();
        buf.appendString("X:XX:XX");
        int textW = level.hud.measureText(buf);
        // The box is one and a half times the widest time text, so a 40-pixel text gives a
        // 60-pixel box.
        boxWidth = textW + (textW / 2);
        boxHeight = level.hud.fontMetrics.pageWidth * 2;
        reset();
    }

    public final void show() {
        phase = 1;
        phaseTimer = 500;
    }

    public final void hide() {
        // Hiding only starts from a visible phase, so a hidden or already closing box keeps its
        // state.
        if (phase == 1 || phase == 2) {
            phase = 3;
            phaseTimer = 500;
        }
    }

    /** Hidden on the next update. */
    public final void clear() {
        phase = 3;
        phaseTimer = 0;
    }

    public final void reset() {
        phase = 0;
        phaseTimer = 0;
        frameY = 0;
    }

    public final void update(int dt) {
        if (phase != 2) {
            // A timer equal to dt drops to 0 here and the phase moves on only on the next update.
            if (phaseTimer < dt) {
                phaseTimer = 0;
                if (phase == 1) {
                    phase = 2;
                } else if (phase == 3) {
                    phase = 0;
                }
            } else {
                phaseTimer -= dt;
            }
        }
        frameY = phase == 0 ? 0 : boxY() + boxHeight;
    }

    private int boxY() {
        if (phase == 1) {
            // Slides from -boxHeight to 0 as the timer runs down; with boxHeight 20 and 250 ms
            // left the box is at -10.
            return phaseTimer * -boxHeight / 500;
        } else if (phase == 3) {
            // Runs the slide in reverse, from 0 to -boxHeight.
            return (500 - phaseTimer) * -boxHeight / 500;
        }
        return 0;
    }

    public final void draw(Graphics g) {
        if (phase == 0) {
            return;
        }
        int y = boxY();
        int x = (level.game.gameWidth - boxWidth) >> 1;
        g.setColor(790846);
        g.fillRect(x, y, boxWidth, boxHeight);
        g.setColor(430591);
        // Borders go on the left, right and bottom only, since the top edge is off screen or at
        // its edge.
        g.fillRect(x, y, 2, boxHeight);
        g.fillRect(x + boxWidth - 2, y, 2, boxHeight);
        g.fillRect(x, y + boxHeight - 2, boxWidth, 2);
        // Whole seconds, so 59999 ms shows as 0:59.
        int sec = level.getTimer() / 1000;
        TextBuffer buf = level.game.resourceBuffer;
        buf.clear();
        buf.appendNumber(sec / 60);
        buf.appendChar(':');
        // Seconds are zero-padded, so 125000 ms shows as 2:05.
        if (sec % 60 < 10) {
            buf.appendChar('0');
        }
        buf.appendNumber(sec % 60);
        int textW = level.hud.measureText(buf);
        level.hud.drawText(g, buf, (level.game.gameWidth - textW) >> 1, y + 1);
    }
}
