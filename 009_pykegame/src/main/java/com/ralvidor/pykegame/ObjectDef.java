/*
 * Holds one object definition record that ObjectData fills field by field from its stream. The
 * constructor only allocates the three-entry hitBox, leaving events and actions null until the
 * loader sets them.
 */
package com.ralvidor.pykegame;

/** One definition entry of an object, filled in by ObjectData. */
public class ObjectDef {
    public short[] hitBox;
    public short spriteId;
    public boolean flag0;
    public boolean flag1;
    public boolean flag2;
    public boolean flag3;
    public boolean flag4;
    public boolean flag5;
    public boolean flag6;
    public boolean flag7;
    public boolean flag8;
    public boolean flag9;
    public int animDelay;
    public int animCount;
    public int animStart;
    public byte frameStart;
    public byte frameEnd;
    public short rangeX;
    public short rangeY;
    public byte mask;
    /**
     * These counts give the lengths of events and actions; a zero count leaves its array null.
     */
    public short eventCount;
    public short actionCount;
    public FighterStats[] events;
    public ActorState[] actions;

    public ObjectDef() {
        hitBox = new short[3];
    }
}
