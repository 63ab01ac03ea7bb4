/*
 * Draws a vertical gauge out of frames of one Indicator sprite, which the constructor loads from
 * the game's main file. drawBar stacks cell frames from a start row upward and caps each end with
 * its own frame. Every frame goes through drawSegment, which switches the shared sprite's
 * animation before painting. So the sprite is left on whatever frame was drawn last.
 */
package com.ralvidor.pykegame;

import javax.microedition.lcdui.Graphics;

public class ProgressBar {
    public GameLevel owner;
    public Indicator sprite;
    public int spriteWidth;
    public int spriteHeight;

    public ProgressBar(GameLevel owner) {
        this.owner = owner;
        this.sprite = new Indicator(this.owner.game.mainFile, 35);
        this.sprite.setAnimation(1);
        this.spriteWidth = this.sprite.getWidth();
        this.spriteHeight = this.sprite.getHeight();
    }

    /**
     * The cell count is maxHeight divided by spriteHeight, rounded up, with a minimum of one. For
     * example, 50/8 gives 7 cells. With current 3 and max 7, filledCount is 3 and danger is 30% of
     * 7, or 2. The first three cells use frame 3, and would use frame 4 once filledCount drops to
     * 2 or less. Empty cells use frame 1.
     */
    public final void drawBar(Graphics graphics, int offsetX, int offsetY, int reserved, int maxHeight, int current, int max, int filled) {
        int count = maxHeight / this.spriteHeight;
        if(maxHeight % this.spriteHeight != 0) {
            ++count;
        }

        if(count == 0) {
            count = 1;
        }

        int filledCount = count * current / max;
        int danger = 30 * count / 100;
        int startY = 0;
        // A filled value of 0 starts at the bottom and grows upward past offsetY. Any other value
        // starts at offsetY itself.
        if(filled == 0) {
            startY = offsetY + count * this.spriteHeight;
        } else {
            startY = offsetY;
        }

        int drawY = startY;
        // The frame 2 cap shares its y with the first cell. The frame 0 cap lands one row above
        // the last cell.
        this.drawSegment(graphics, offsetX, startY, 2);

        for(int i = 0; i < count; ++i) {
            int spriteId = i < filledCount?(filledCount <= danger?4:3):1;
            this.drawSegment(graphics, offsetX, drawY, spriteId);
            drawY -= this.spriteHeight;
        }

        this.drawSegment(graphics, offsetX, drawY, 0);
    }

    public final void drawSegment(Graphics graphics, int x, int y, int frame) {
        this.sprite.setAnimation(frame);
        this.sprite.paint(graphics, x, y);
    }
}
