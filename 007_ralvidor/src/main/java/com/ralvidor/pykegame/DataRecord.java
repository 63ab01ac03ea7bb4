package com.ralvidor.pykegame;

/**
 * A small record of three short values and two byte values.
 */
public class DataRecord {
    public short posX;

    public short posY;

    public short kind;

    public byte direction;

    public byte frame;
}
