/*
 * Plain data holder for byte-sized fighter attributes plus a flipped flag; it has no logic.
 */
package com.ralvidor.pykegame;

public class FighterStats {
   public byte attack;
   public byte defense;
   public byte speed;
   public byte weight;
   public byte jumpHeight;
   public byte reach;
   public byte stamina;
   public byte agility;
   public byte luck;
   public byte range;
   public boolean flipped;

}
