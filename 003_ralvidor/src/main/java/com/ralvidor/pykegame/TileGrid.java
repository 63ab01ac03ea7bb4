/*
 * Cell values for a width × height map stored row by row; LevelView reads cell column + width ×
 * row.
 */
package com.ralvidor.pykegame;

public final class TileGrid {
    public short id;
    public short width;
    public short height;
    public short[] cells;
}
