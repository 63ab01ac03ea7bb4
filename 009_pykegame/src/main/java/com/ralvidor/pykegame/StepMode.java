package com.ralvidor.pykegame;

/**
 * State set by cutscene opcode 43: whether the mode is on, with its three options.
 */
public class StepMode {
    public boolean enabled;
    public boolean first;
    public boolean second;
    public boolean third;

    public final void enable(boolean first, boolean second, boolean third) {
        this.enabled = true;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public final void disable() {
        // Only enabled is cleared; the three options keep their values from the last enable.
        this.enabled = false;
    }
}
