package com.ralvidor.pykegame;

import io.buffer.BinaryStream;

/**
 * A record of a "lev" resource: its type and position, then a body read by the subclass.
 */
public abstract class Renderable {
    public short originX;
    public short originY;
    public short size;

    /**
     * Each subclass writes its own body to the given stream.
     */
    public abstract void render(BinaryStream writer);
}
