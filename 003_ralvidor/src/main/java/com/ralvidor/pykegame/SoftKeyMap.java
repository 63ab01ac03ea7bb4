/*
 * Plays one of nine sounds, loaded at construction and chosen by an index from 0 to 8, in answer
 * to press, release and tap. A press plays the sound with -1 as the second argument and remembers
 * it as activeCode. Release and tap play it with 1. Every call passes repeatDelay as the third
 * argument. While exclusive is set and mode is nonzero, press and release do nothing. setEnabled
 * replays the last press or release so that the sound comes back in the same state.
 */
package com.ralvidor.pykegame;

import com.ralvidor.sound.SoundPlayer;
import com.ralvidor.engine.BaseGameMidlet;

public final class SoftKeyMap {
    private boolean enabled;
    public int mode;
    private int activeCode = -1;
    private int lastKeyIndex = -1;
    private boolean pressed = false;
    private int repeatDelay = 0;
    private int keyCodeUp = -1;
    private int keyCodeDown = -1;
    private int keyCodeLeft = -1;
    private int keyCodeRight = -1;
    private int keyCodeFire = -1;
    private int keyCodeSoftLeft = -1;
    private int keyCodeSoftRight = -1;
    private int keyCodeClear = -1;
    private int keyCodeMenu = -1;
    public boolean exclusive;
    private int[] pendingCodes;

    /**
     * repeatDelay starts from the saved value and falls back to 66 only when sound is enabled and
     * the saved value is 0. mode starts from the saved mode but is forced to 1 when either
     * BaseGameMidlet flag is set.
     */
    public SoftKeyMap() {
        this.enabled = true;
        SoundPlayer.initialize(9);
        this.enabled = SoundPlayer.isEnabled();
        this.repeatDelay = PykeGame.savedSlotCount;
        if (this.enabled && this.repeatDelay == 0) {
            this.repeatDelay = 66;
        }
        this.pendingCodes = new int[9];
        for (int i = 0; i < this.pendingCodes.length; i++) {
            this.pendingCodes[i] = -1;
        }
        this.mode = PykeGame.savedMode;
        if (BaseGameMidlet.flag256 || BaseGameMidlet.flag257) {
            this.mode = 1;
        }
        this.exclusive = true;
        // Each index from 0 to 8 loads ResourceNames.names at the same index. keyCodeFor maps
        // those indices back to the handles.
        this.keyCodeUp = lookupCode(0);
        this.keyCodeDown = lookupCode(1);
        this.keyCodeLeft = lookupCode(2);
        this.keyCodeRight = lookupCode(3);
        this.keyCodeFire = lookupCode(4);
        this.keyCodeSoftLeft = lookupCode(5);
        this.keyCodeSoftRight = lookupCode(6);
        this.keyCodeClear = lookupCode(7);
        this.keyCodeMenu = lookupCode(8);
    }

    /**
     * Any index outside 0 to 8 gives -1.
     */
    private int keyCodeFor(int i) {
        switch (i) {
            case 0:
                return this.keyCodeUp;
            case 1:
                return this.keyCodeDown;
            case 2:
                return this.keyCodeLeft;
            case 3:
                return this.keyCodeRight;
            case 4:
                return this.keyCodeFire;
            case 5:
                return this.keyCodeSoftLeft;
            case 6:
                return this.keyCodeSoftRight;
            case 7:
                return this.keyCodeClear;
            case 8:
                return this.keyCodeMenu;
            default:
                return -1;
        }
    }

    /**
     * Stops playback and then unloads all nine sound handles.
     */
    public final void releaseAll() {
        clearActive();
        SoundPlayer.unloadSound(this.keyCodeUp);
        SoundPlayer.unloadSound(this.keyCodeDown);
        SoundPlayer.unloadSound(this.keyCodeLeft);
        SoundPlayer.unloadSound(this.keyCodeRight);
        SoundPlayer.unloadSound(this.keyCodeFire);
        SoundPlayer.unloadSound(this.keyCodeSoftLeft);
        SoundPlayer.unloadSound(this.keyCodeSoftRight);
        SoundPlayer.unloadSound(this.keyCodeClear);
        SoundPlayer.unloadSound(this.keyCodeMenu);
    }

    /**
     * Always stops the current sound. activeCode is only forgotten while sound is enabled, so a
     * disabled map keeps its last code.
     */
    public final void clearActive() {
        SoundPlayer.stopSound();
        if (this.activeCode == -1 || !this.enabled) {
            return;
        }
        this.activeCode = -1;
    }

    /**
     * Unlike clearActive, this keeps activeCode, so resendActive can restart the same sound
     * afterwards.
     */
    public final void stopRepeat() {
        if (this.activeCode == -1 || !this.enabled) {
            return;
        }
        SoundPlayer.stopSound();
    }

    /**
     * Restarts the active sound in its press form, with -1 as the second argument.
     */
    public final void resendActive() {
        if (this.activeCode == -1 || !this.enabled) {
            return;
        }
        SoundPlayer.playSound(this.activeCode, -1, this.repeatDelay);
    }

    /**
     * clearActive runs first, so the current sound stops even when the press is then ignored.
     * lastKeyIndex and pressed are recorded even while sound is disabled, which lets setEnabled
     * replay the press later. An index of -1 only records the index.
     */
    public final void press(int i) {
        clearActive();
        if (this.exclusive && this.mode != 0) {
            return;
        }
        this.lastKeyIndex = i;
        if (i == -1) {
            return;
        }
        this.pressed = true;
        if (!this.enabled) {
            return;
        }
        this.activeCode = keyCodeFor(i);
        SoundPlayer.playSound(this.activeCode, -1, this.repeatDelay);
    }

    /**
     * Unlike press, a release does not stop the current sound first, and -1 leaves all state
     * unchanged.
     */
    public final void release(int i) {
        if (i == -1) {
            return;
        }
        if (this.exclusive && this.mode != 0) {
            return;
        }
        this.lastKeyIndex = i;
        this.pressed = false;
        if (!this.enabled) {
            return;
        }
        this.activeCode = keyCodeFor(i);
        SoundPlayer.playSound(this.activeCode, 1, this.repeatDelay);
    }

    /**
     * When sound is enabled, index 0 always plays; other indices play only when exclusive is off
     * or mode is 1. activeCode, lastKeyIndex and pressed are left unchanged.
     */
    public final void tap(int i) {
        if (i == -1) {
            return;
        }
        if (this.enabled) {
            if (i == 0 || !this.exclusive || this.mode == 1) {
                int i2 = keyCodeFor(i);
                SoundPlayer.stopSound();
                SoundPlayer.playSound(i2, 1, this.repeatDelay);
            }
        }
    }

    private static int lookupCode(int keyIndex) {
        return SoundPlayer.loadSound(ResourceNames.names[keyIndex]);
    }

    /**
     * A new delay takes effect at once only on a held press, by restarting its sound. Other sounds
     * use it on their next play.
     */
    public final void setRepeatDelay(int delayMs) {
        this.repeatDelay = delayMs;
        if (this.activeCode == -1 || !this.enabled) {
            return;
        }
        if (this.pressed) {
            SoundPlayer.stopSound();
            SoundPlayer.playSound(this.activeCode, -1, this.repeatDelay);
        }
    }

    public final int getRepeatDelay() {
        return this.repeatDelay;
    }

    /**
     * Disabling stops and forgets the active sound before SoundPlayer is switched off. Enabling
     * replays the last press or release, so a held key sounds again.
     */
    public final void setEnabled(boolean z) {
        if (this.enabled == z) {
            return;
        }
        if (!z) {
            clearActive();
        }
        SoundPlayer.setEnabled(z);
        this.enabled = z;
        if (this.enabled && this.lastKeyIndex != -1) {
            if (this.pressed) {
                press(this.lastKeyIndex);
            } else {
                release(this.lastKeyIndex);
            }
        }
    }

    public final boolean isEnabled() {
        return this.enabled;
    }
}
