package com.ralvidor.pykegame;

/**
 * One rule of an object frame, read from an "obj" resource in this field order. Each check flag
 * enables the test against the value named beside it; the first rule whose tests all pass either
 * finishes the actor or switches it to nextAction.
 */
public final class FrameTrigger {
    /**
     * The fields are listed in the order the resource is read. A flag left at zero skips the test
     * on the value beside it.
     */
    public byte checkInput;
    public byte checkHealth;
    public byte checkStance;
    public byte checkElapsed;
    public byte checkDistance;
    public byte checkAnimation;
    public byte checkPlayer;
    public byte checkMoveFlag;
    public byte inputCondition;
    public short health;
    public byte stance;
    public int elapsed;
    public int distance;
    public byte animationCondition;
    public byte playerCondition;
    public byte moveFlag;
    /**
     * Used only when finishes is false; a finishing rule does not switch the actor.
     */
    public short nextAction;
    public boolean finishes;
}
