/*
 * Holds the state of an on-screen hint owned by a Level. It keeps a label sprite from the game's
 * main pack, a phase with its timer, the selection, and layout values taken from the view width
 * and the label's widest frame.
 */
package com.ralvidor.pykegame;

import com.ralvidor.sprite.Sprite;

public final class FadeHint {
    public Level owner;
    public int pageIndex;
    public int phase;
    public int timer;
    public Sprite label;
    public int margin;
    public int rowHeight;
    public int selected;
    public int repeatCount;

    public FadeHint(Level level) {
        this.owner = level;
        this.label = new Sprite(level.game.mainPack, 0);
        this.label.setAnimation(50);
        this.phase = 2;
        // margin is a quarter of the view width, for example 60 on a 240-pixel view. rowHeight is
        // four plus the label's maximum width.
        this.margin = (level.game.viewWidth * 25) / 100;
        this.rowHeight = 4;
        this.rowHeight += this.label.getMaxWidth();
        this.selected = -1;
        this.repeatCount = 1;
        this.pageIndex = 1;
    }

    /**
     * Only phase 0 or 3 restarts, moving into phase 1 with a timer of 500. The selection returns
     * to -1 in every case.
     */
    public final void restartPhase() {
        if (this.phase == 0 || this.phase == 3) {
            this.phase = 1;
            this.timer = 500;
        }
        this.selected = -1;
    }
}
