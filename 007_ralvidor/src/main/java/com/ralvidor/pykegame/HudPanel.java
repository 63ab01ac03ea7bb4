/*
 * Draws a bottom-right overlay of a base icon, a framed action icon and up to three key icons, all
 * chosen each frame from the owning Level's phase, pendingAction and key flags. The constructor
 * loads every animator from the game's sprite sheet and starts the panel in the shown state. press
 * starts a 500 ms appear transition from the hidden state, and tick counts that timer down, moving
 * appear to on and disappear to off. reset zeroes the timer so the next tick with positive elapsed
 * time completes the transition. paint reads owner on every call, so it must not run after dispose
 * has cleared owner.
 */
package com.ralvidor.pykegame;

import com.ralvidor.slic.Animator;
import com.ralvidor.ui.Graphics;

/**
 * HUD overlay showing the current action icon and the collected key icons.
 */
public class HudPanel {

    public static int instanceCount = 0;
    public int sequence = 0;
    public Level owner;
    /** The show/hide state of the panel. */
    public int state;
    /** Milliseconds left in the current transition. */
    public int timer;
    /**
     * The last pendingAction that paint saw while owner.phase was not 0, 2 or 3.
     */
    public int lastKind;
    public Animator iconKind;
    public Animator iconA;
    public Animator iconB;
    public Animator iconC;
    public Animator iconBase;
    public Animator iconFrame;
    /**
     * The widest frame of iconFrame's sequence 1, measured in the constructor.
     */
    public int hudSpacing;
    public static int lastId = 0;
    public int pendingKind;

    public HudPanel(Level owner) {
        this.owner = owner;
        iconKind = new Animator(owner.game.spriteSheet, 0);
        iconKind.setAnimation(47);
        iconFrame = new Animator(owner.game.spriteSheet, 0);
        iconFrame.setAnimation(6);
        // Sequence 1 is selected only long enough to measure hudSpacing, then sequence 0 is
        // restored.
        iconFrame.setSequence(1);
        hudSpacing = iconFrame.getMaxWidth();
        iconFrame.setSequence(0);
        iconA = new Animator(owner.game.spriteSheet, 0);
        iconA.setAnimation(51);
        iconB = new Animator(owner.game.spriteSheet, 0);
        iconB.setAnimation(51);
        iconC = new Animator(owner.game.spriteSheet, 0);
        iconC.setAnimation(51);
        // The three key icons share one animation and differ only by sequence 0, 1 and 2.
        iconA.setSequence(0);
        iconB.setSequence(1);
        iconC.setSequence(2);
        iconBase = new Animator(owner.game.spriteSheet, 0);
        iconBase.setAnimation(81);
        state = 2;
        pendingKind = -1;
    }

    public void dispose() {
        owner = null;
        iconKind.release();
        iconBase.release();
        iconFrame.release();
    }

    /**
     * Advances the show/hide transition by the given milliseconds.
     */
    public void tick(int millis) {
        // The on state ignores time; in the off state the timer simply stays at 0. Example: after
        // press, 50 ms ticks take the timer 500, 450, ... 50, then 0, and the eleventh tick
        // switches to the on state.
        if (state != HUD_STATE_ON) {
            if (timer < millis) {
                timer = 0;
                if (state == HUD_STATE_APPEAR) {
                    state = HUD_STATE_ON;
                } else if (state == HUD_STATE_DISAPPEAR) {
                    state = HUD_STATE_OFF;
                }
            } else {
                timer -= millis;
            }
        }
    }

    private static final int HUD_STATE_OFF = 0;
    private static final int HUD_STATE_APPEAR = 1;
    private static final int HUD_STATE_ON = 2;
    private static final int HUD_STATE_DISAPPEAR = 3;

    /**
     * Draws the action icon and the key icons in the lower right corner.
     */
    public void paint(Graphics graphics) {
        // Transition offset; computed but not applied to the drawing.
        int disappearTicks;
        int alpha;
        int temp = 4 + 16;
        if (state == HUD_STATE_ON) {
            disappearTicks = 0;
            alpha = 1;
        } else if (state == HUD_STATE_APPEAR) {
            // The offset grows linearly from 0 to 20 over the appear; with timer 250 it is 20 *
            // 250 / 500 = 10.
            disappearTicks = temp * (500 - timer) / 500;
            alpha = 1;
        } else if (state == HUD_STATE_DISAPPEAR) {
            disappearTicks = temp * timer / 500;
            alpha = 1;
        }
        // Phase 0 selects base sequence 0, and phases 2 and 3 select sequence 1. Other phases pick
        // by pendingAction, and a value outside 0, 1, 2, 3 and 11 keeps the previous sequence.
        if (owner.phase == 0) {
            iconBase.setSequence(0);
        } else if (owner.phase != 3 && owner.phase != 2) {
            if (owner.pendingAction == 11) {
                iconBase.setSequence(5);
            } else if (owner.pendingAction == 2) {
                iconBase.setSequence(3);
            } else if (owner.pendingAction == 1) {
                iconBase.setSequence(4);
            } else if (owner.pendingAction == 0) {
                iconBase.setSequence(7);
            } else if (owner.pendingAction == 3) {
                iconBase.setSequence(6);
            }
            lastKind = owner.pendingAction;
        } else {
            iconBase.setSequence(1);
        }
        // Unlike the base icon, this choice ignores phase. The frame uses sequence 1 whenever one
        // of the five known actions is pending, otherwise sequence 0.
        if (owner.pendingAction == 11) {
            iconKind.setSequence(3);
            iconFrame.setSequence(1);
        } else if (owner.pendingAction == 2) {
            iconKind.setSequence(1);
            iconFrame.setSequence(1);
        } else if (owner.pendingAction == 1) {
            iconKind.setSequence(2);
            iconFrame.setSequence(1);
        } else if (owner.pendingAction == 0) {
            iconKind.setSequence(5);
            iconFrame.setSequence(1);
        } else if (owner.pendingAction == 3) {
            iconKind.setSequence(4);
            iconFrame.setSequence(1);
        } else {
            iconKind.setSequence(0);
            iconFrame.setSequence(0);
        }

        final int MARGIN_RIGHT = 4;
        final int MARGIN_BOTTOM = 4;
        final int TILE_SIZE = 16;
        int d = 0;
        int x;
        int iconX = owner.game.viewWidth - MARGIN_RIGHT - iconBase.getMaxWidth() + d;
        // This is the canvas height minus the game's text HUD strip, so the panel sits directly
        // above that strip.
        int iconY = owner.game.getAvailableHeight();
        iconBase.draw(graphics, iconX, iconY - iconBase.getMaxHeight());
        // Key icons start four icon widths plus 16 left of the base icon. With iconA 10 wide, x =
        // iconX - 56 and A is drawn at x + 4.
        x = iconX - iconA.getMaxWidth() * 4 + d - TILE_SIZE;
        if (owner.hasKeyA) {
            iconA.draw(graphics, MARGIN_BOTTOM + x, iconY - MARGIN_BOTTOM - iconA.getMaxHeight());
        }
        if (owner.hasKeyB) {
            // x moves left only for held keys, so each shift overlaps the neighbour by 4 pixels.
            // If B is missing, C takes B's place, while A's slot never moves.
            x -= (iconA.getMaxWidth() - MARGIN_BOTTOM);
            iconB.draw(graphics, MARGIN_BOTTOM + x, iconY - MARGIN_BOTTOM - iconB.getMaxHeight());
        }
        if (owner.hasKeyC) {
            x -= (iconB.getMaxWidth() - MARGIN_BOTTOM);
            iconC.draw(graphics, MARGIN_BOTTOM + x, iconY - MARGIN_BOTTOM - iconC.getMaxHeight());
        }
        // The frame's right edge is 4 pixels left of the base icon, and its bottom is at iconY.
        x = iconX - MARGIN_RIGHT + d;
        short layerHeight = iconFrame.getMaxHeight();

        iconFrame.draw(graphics, x - iconFrame.getMaxWidth() + d, iconY - layerHeight);
        // Center the action icon inside its frame.
        iconKind.draw(graphics, x - iconFrame.getMaxWidth() + d + (iconFrame.getMaxWidth() >> 1) - (iconKind.getMaxWidth() >> 1), iconY - layerHeight + (layerHeight >> 1) - (iconKind.getMaxHeight() >> 1) + 0);

    }

    /**
     * Starts showing the panel when it is hidden.
     */
    public void press() {
        // Only the off state reacts, so a press during a disappear does not reverse it.
        if (state == HUD_STATE_OFF) {
            state = HUD_STATE_APPEAR;
            timer = 500;
        }
    }

    /**
     * Ends the current transition.
     */
    public void reset() {
        // The state is left unchanged; the following tick sees timer 0 and performs the state
        // change.
        timer = 0;
    }

    public void setMode(int kind) {
        pendingKind = kind;
    }
}
