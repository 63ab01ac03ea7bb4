/*
 * Loads a level header and its entities from the slot's "lev" script. Header fields are read in a
 * fixed order, with unused values read and discarded to keep the reader aligned. After the header
 * come entityCount records, each giving a type, x, y and then type-specific parameters. If
 * loadScript returns null, the constructor returns early, leaving every field at its default and
 * entities null. unload drops only the entity array.
 */
package com.ralvidor.pykegame;

import com.ralvidor.DataReader;

public final class Level {

    public short width;
    public short height;
    public short timeLimit;
    public short flags;
    public byte theme;
    public boolean scrolls;
    public byte musicId;
    public byte returnPalette;
    public short entityCount;
    public LevelEntity[] entities;

    public final void unload() {
        entities = null;
    }

    public Level(PykeGame game, short slot) {
        DataReader reader = game.loadScript(slot, "lev");
        if (reader == null)
            return;

        width = reader.readShort();
        height = reader.readShort();
        timeLimit = reader.readShort();
        // Discarded reads here and below exist only to advance the reader; their widths must match
        // the file layout.
        reader.readUnsignedByte();
        reader.readUnsignedByte();
        reader.skipValue();
        flags = (short) reader.readInt();
        theme = reader.readByte();
        scrolls = reader.readUnsignedByte() != 0;
        reader.readUnsignedByte();
        reader.readShort();
        musicId = (byte) reader.readUnsignedByte();
        returnPalette = (byte) reader.readUnsignedByte();
        reader.readUnsignedByte();
        reader.readUnsignedByte();
        reader.readUnsignedByte();
        reader.readInt();
        entityCount = (short) reader.readInt();
        // The array length comes from an int truncated to short.
        entities = new LevelEntity[entityCount];

        for (int i = 0; i < entityCount; i++) {
            short type = (short) reader.readInt();
            LevelEntity entity = null;
            switch (type) {
                // Type 0 is mapped to EntityParams, whose readParams consumes four bytes after the
                // shared type, x and y.
                case 0:
                    entity = new EntityParams();
                    break;
            }
            entities[i] = entity;
            entity.type = type;
            entity.x = reader.readShort();
            entity.y = reader.readShort();
            entity.readParams(reader);
        }

        // The reader is closed only on the path where the script loaded.
        reader.close();
    }
}
