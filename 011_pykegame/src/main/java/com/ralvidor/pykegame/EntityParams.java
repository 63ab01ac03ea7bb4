/*
 * Entity of type 0 that reads four signed parameter bytes, in order valueA to valueD, after Level
 * has read its type and position.
 */
package com.ralvidor.pykegame;

import com.ralvidor.DataReader;

public final class EntityParams extends LevelEntity {

    public byte valueA;
    public byte valueB;
    public byte valueC;
    public byte valueD;

    public final void readParams(DataReader r) {
        valueA = r.readByte();
        valueB = r.readByte();
        valueC = r.readByte();
        valueD = r.readByte();
    }
}
