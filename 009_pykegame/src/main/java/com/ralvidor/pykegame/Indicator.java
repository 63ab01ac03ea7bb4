package com.ralvidor.pykegame;

import game.sprite.ResourceCache;
import game.sprite.Sprite;
import javax.microedition.lcdui.Graphics;

/**
 * An animated image from the sprite bank: one sequence (sprite set) of "/main.spk", of which one
 * animation plays.
 */
public class Indicator {
    public Sprite sprite;
    public int animation;

    public Indicator(ResourceCache bank, int sequence) {
        sprite = new Sprite(bank, sequence);
    }

    public final void setSequence(int sequence) {
        sprite.setSequence(sequence);
        // Only this object's record is reset to 0. A following setAnimation(0) is skipped unless
        // restart is set.
        animation = 0;
    }

    public final void setAnimation(int animation) {
        setAnimation(animation, false);
    }

    /** The animation restarts only when it changes, unless restart is set. */
    public final void setAnimation(int animation, boolean restart) {
        // Without restart, asking for the current animation again leaves it running where it is.
        if (restart || animation != this.animation) {
            this.animation = animation;
            sprite.setAnimation(animation);
        }
    }

    /** Frame 0 restarts the current animation. */
    public final void setFrame(int frame) {
        // Any other frame number has no effect.
        if (frame == 0) {
            sprite.setAnimation(animation);
        }
    }

    public final void update(int elapsed) {
        sprite.update(elapsed);
    }

    public final void paint(Graphics g, int x, int y) {
        sprite.paint(g, x, y);
    }

    public final short getWidth() {
        return sprite.getMaxPointX();
    }

    public final short getHeight() {
        return sprite.getMaxPointY();
    }

    public final boolean isFinished() {
        return sprite.finished;
    }
}
