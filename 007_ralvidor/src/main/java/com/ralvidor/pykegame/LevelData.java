/*
 * Loads one level's layout from the "lev" resource chosen by ordinal. The data is read in order: a
 * header of origin, size, time limit and a flag, then a list of player entries that is read and
 * thrown away, then a run of typed entity records. Each entity's common fields are read here, and
 * the rest is left to the record's own readFrom. When the resource cannot be loaded, every field
 * keeps its default and entities stays null.
 */
package com.ralvidor.pykegame;

import com.ralvidor.DataReader;

/**
 * LEVEL: the level specification.
 */
public class LevelData {
    public short originX;
    public short originY;
    public short sizeX;
    public short sizeY;
    public short timeLimit;
    public boolean flagged;

    public StreamRecord[] entities;
    public short entityCount;

    public LevelData(PykeGame game, short ordinal) {
        DataReader in = game.loadResource(ordinal, "lev");
        if (in != null) {
            // Header values are stored as ints in the stream and narrowed to short.
            originX = (short) in.readInt();
            originY = (short) in.readInt();
            sizeX = (short) in.readInt();
            sizeY = (short) in.readInt();
            timeLimit = in.readShort();
            in.readShort(); // unused
            flagged = in.readByte() != 0;
            short playerCount = (short) in.readInt();
            entityCount = (short) in.readInt();

            // Skip the player entries.
            for (int k = 0; k < playerCount; k++) {
                in.readInt();
            }

            // Read stream data.
            entities = new StreamRecord[entityCount];
            for (int k = 0; k < entityCount; k++) {
                // The id is stored as a long and narrowed to int.
                int recordId = (int) in.readLong();
                short recordType = (short) in.readInt();
                StreamRecord record = null;
                switch(recordType) {
                case 0: record = new AnimationRecord(); break;
                }

                entities[k] = record;
                record.recordId = recordId;
                record.sizeX = recordType;
                record.sizeY = in.readShort();
                record.offset = in.readShort();

                // readFrom has to consume exactly its record's bytes, because the next loop pass
                // reads the next record header straight after it.
                record.readFrom(in);
            }
            in.close();
        }
    }

    /**
     * Frees the stream data.
     */
    public void releaseEntities() {
        entities = null;
    }
}
