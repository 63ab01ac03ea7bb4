/*
 * Draws the heads-up display in the bottom-right corner of the play area from the level's current
 * state: a status icon, up to three item sprites, and a label with a panel centred over it. The
 * sprites are built once from the level's main pack, and each frame only their sequences change,
 * chosen from level.state and level.keyDoor. A small state machine with a countdown timer runs
 * beside this; tick advances it, and startCountdown and stopCountdown drive it.
 */
package com.ralvidor.pykegame;

import com.ralvidor.sprite.Sprite;
import com.ralvidor.graphics.Surface;

public final class PykeHud {

    /**
     * Countdown state: the constructor sets 2, startCountdown moves 0 to 1, and tick moves 1 to 2
     * and 3 to 0 once the timer runs out.
     */
    private int state;
    private int timer;
    private Level game;
    private Sprite panelSprite;
    private Sprite scoreDigitsA;
    private Sprite scoreDigitsB;
    private Sprite scoreDigitsC;
    private Sprite iconSprite;
    private Sprite labelSprite;

    public PykeHud(Level level) {
        this.game = level;

        panelSprite = new Sprite(level.game.mainPack, 0);
        panelSprite.setAnimation(47);

        labelSprite = new Sprite(level.game.mainPack, 0);
        labelSprite.setAnimation(6);
        labelSprite.setSequence(1);

        labelSprite.getMaxWidth();

        labelSprite.setSequence(0);

        scoreDigitsA = new Sprite(level.game.mainPack, 0);
        scoreDigitsA.setAnimation(51);

        scoreDigitsB = new Sprite(level.game.mainPack, 0);
        scoreDigitsB.setAnimation(51);

        scoreDigitsC = new Sprite(level.game.mainPack, 0);
        scoreDigitsC.setAnimation(51);

        scoreDigitsA.setSequence(0);
        scoreDigitsB.setSequence(1);
        scoreDigitsC.setSequence(2);

        iconSprite = new Sprite(level.game.mainPack, 0);
        iconSprite.setAnimation(81);

        state = 2;
    }

    public final void dispose() {
        game = null;

        panelSprite.release();

        iconSprite.release();

        labelSprite.release();
    }

    /**
     * Subtracts the elapsed time from the timer; once the elapsed time exceeds what remains, the
     * timer is zeroed and the state advances. Example: from 500 with steps of 200 the timer reads
     * 300, then 100, and the third step finishes it. If a step equals the remainder exactly, the
     * timer reaches 0 but the state changes only on the next positive step.
     */
    public final void tick(int time) {
        if (state != 2) {
            if (timer < time) {
                timer = 0;
                if (state == 1) {
                    state = 2;
                } else if (state == 3) {
                    state = 0;
                }
            } else {
                timer -= time;
            }
        }
    }

    public final void render(Surface surface) {
        // Icon sequence: 0 while level.state is 0, 1 while it is 2 or 3, and otherwise chosen by
        // keyDoor; a keyDoor value not listed leaves the previous sequence in place.
        if (game.state == 0) {
            iconSprite.setSequence(0);
        } else if (game.state != 3 && game.state != 2) {
            if (game.keyDoor == 10) {
                iconSprite.setSequence(5);
            } else if (game.keyDoor == 22) {
                iconSprite.setSequence(3);
            } else if (game.keyDoor == 21) {
                iconSprite.setSequence(4);
            } else if (game.keyDoor == 20) {
                iconSprite.setSequence(7);
            } else if (game.keyDoor == 23) {
                iconSprite.setSequence(6);
            }
        } else {
            iconSprite.setSequence(1);
        }

        // Each of the five listed keyDoor values gives the label sequence 1 and a matching panel
        // sequence; any other value shows sequence 0 for both.
        if (game.keyDoor == 10) {
            panelSprite.setSequence(3);
            labelSprite.setSequence(1);
        } else if (game.keyDoor == 22) {
            panelSprite.setSequence(1);
            labelSprite.setSequence(1);
        } else if (game.keyDoor == 21) {
            panelSprite.setSequence(2);
            labelSprite.setSequence(1);
        } else if (game.keyDoor == 20) {
            panelSprite.setSequence(5);
            labelSprite.setSequence(1);
        } else if (game.keyDoor == 23) {
            panelSprite.setSequence(4);
            labelSprite.setSequence(1);
        } else {
            panelSprite.setSequence(0);
            labelSprite.setSequence(0);
        }

        // The icon sits 4 pixels in from the right edge of the view, with its bottom on the
        // play-area height.
        int iconX = game.game.viewWidth - 4 - iconSprite.getMaxWidth();
        int y = game.game.getPlayHeight();
        iconSprite.paint(surface, iconX, y - iconSprite.getMaxHeight());

        // The item row starts four item widths plus 16 left of the icon. Example: iconX 152 and
        // item width 10 give x 96, so the first item is drawn at 100, the second at 94 after x
        // drops by 6, and the third at 88; without the second, the third takes its place at 94.
        int x = iconX - (scoreDigitsA.getMaxWidth() << 2) - 16;

        if (game.hasHammer) {
            scoreDigitsA.paint(surface, x + 4, y - 4 - scoreDigitsA.getMaxHeight());
        }
        if (game.hasKnife) {
            x -= scoreDigitsA.getMaxWidth() - 4;
            scoreDigitsB.paint(surface, x + 4, y - 4 - scoreDigitsB.getMaxHeight());
        }
        if (game.hasBoots) {
            int bootsX = x - (scoreDigitsB.getMaxWidth() - 4);
            scoreDigitsC.paint(surface, bootsX + 4, y - 4 - scoreDigitsC.getMaxHeight());
        }

        // The label's right edge is placed 4 pixels left of the icon, and its bottom lines up with
        // the icon's.
        x = iconX - 4;
        int labelHeight = labelSprite.getMaxHeight();
        labelSprite.paint(surface, x - labelSprite.getMaxWidth(), y - labelHeight);
        // panel is centred on the label
        panelSprite.paint(surface,
                x - labelSprite.getMaxWidth() + (labelSprite.getMaxWidth() >> 1) - (panelSprite.getMaxWidth() >> 1),
                y - labelHeight + (labelHeight >> 1) - (panelSprite.getMaxHeight() >> 1));
    }

    public final void startCountdown() {
        if (state == 0) {
            state = 1;
            timer = 500;
        }
    }

    public final void stopCountdown() {
        // Zeroing the timer makes the next tick with a positive step finish the countdown.
        timer = 0;
    }
}
