/*
 * Plain holder for a position, a layer and two flip flags, with no behaviour.
 */
package com.ralvidor.pykegame;

public final class Placement {
    public short x;
    public short y;
    public short layer;
    public byte flipX;
    public byte flipY;
}
