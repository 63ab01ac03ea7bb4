/*
 * Base for placed level objects. Level fills type, x and y, then the subclass reads its own
 * parameters from the same reader.
 */
package com.ralvidor.pykegame;

import com.ralvidor.DataReader;

public abstract class LevelEntity {

    public short type;
    public short x;
    public short y;

    public abstract void readParams(DataReader r);
}
