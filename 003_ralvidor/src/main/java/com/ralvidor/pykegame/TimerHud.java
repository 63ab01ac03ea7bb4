/*
 * Draws a "NN/NN" counter line and an icon sprite for a level, using the level's text renderer and
 * the game's shared scratch buffer. Nothing is drawn outside states 1, 2 and 3, and the
 * constructor starts in state 2. release drops the references, so render must not run after it.
 */
package com.ralvidor.pykegame;

import com.ralvidor.graphics.Surface;
import com.ralvidor.sprite.Sprite;

public final class TimerHud {
    public Level game;
    private TextRenderer renderer;
    public int state;
    public int ticks;
    public int lastIndex;
    public int minutes;
    private Sprite icon;
    public int slot;
    private int offsetY;
    private int frame = 0;

    public TimerHud(Level level) {
        this.game = level;
        this.renderer = level.tileMap;
        this.icon = new Sprite(level.game.mainPack, 0);
        this.icon.setAnimation(49);
        this.slot = 4;
        this.state = 2;
        this.lastIndex = -1;
    }

    public final void release() {
        this.renderer = null;
        this.game = null;
        this.icon.release();
    }

    public final void render(Surface surface) {
        boolean visible = false;
        // This buffer is shared across the game and is overwritten on every render.
        TextBuffer buffer = this.game.game.scratchBuffer;
        if (this.state == 2) {
            visible = true;
        } else if (this.state == 1) {
            visible = true;
        } else if (this.state == 3) {
            visible = true;
        }
        if (visible) {
            // Drawn as "NN/NN": current count against the level's target.
            buffer.clear();
            // Values under 10 get a leading zero, so 7 against 12 draws as "07/12".
            if (this.minutes < 10) {
                buffer.appendChar(('0'));
            }
            buffer.appendInt(this.minutes);
            buffer.appendChar('/');
            if (this.game.scoreTarget < 10) {
                buffer.appendChar(('0'));
            }
            buffer.appendInt(this.game.scoreTarget);
            // The text starts 8 past the icon's widest frame, and the same lastIndex value is
            // passed to both drawText and the icon's paint.
            this.renderer.drawText(surface, buffer, (this.icon.getMaxWidth() + 8), this.lastIndex);
            this.offsetY = this.lastIndex;
            this.offsetY = this.offsetY;
            this.icon.paint(surface, this.slot, this.offsetY);
        }
    }
}
