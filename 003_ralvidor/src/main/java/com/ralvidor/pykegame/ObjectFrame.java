/*
 * One frame of an object definition as GameObjectDef reads it. values starts with five entries,
 * and triggers is null when triggerCount is 0.
 */
package com.ralvidor.pykegame;

public final class ObjectFrame {
    public short[] values;
    public boolean solid;
    public boolean visible;
    public int duration;
    public byte kind;
    public int startFrame;
    public boolean flipped;
    public int delay;
    public short hitCount;
    public short triggerCount;
    public FrameTrigger[] triggers;

    public ObjectFrame() {
        this.values = new short[5];
    }
}
