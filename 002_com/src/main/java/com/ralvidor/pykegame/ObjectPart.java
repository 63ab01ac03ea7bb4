/*
 * One state of an actor type: motion, jump, fall and friction values, a frame index per direction,
 * and the transition entries that Sprite.checkTransitions tests in order.
 */
package com.ralvidor.pykegame;

public final class ObjectPart {
   public boolean airborne;
   public boolean attacking;
   public boolean fixedPosition;
   public boolean frozen;
   public boolean hasJump;
   public boolean hasSound;
   public boolean looping;
   public byte damage;
   public int frames;
   public int initialFall;
   public int jumpHeight;
   public int speed;
   public short friction;
   public short hurtWidth;
   public short minX;
   public byte nextState;
   public short transitionCount;
   public short[] frameIndices = new short[3];
   public TileAttributes[] transitions;
}
