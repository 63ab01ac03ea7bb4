/*
 * Reads a level's header and its list of records from the "lev" resource for one level id, keeping
 * some fields and reading past the others so that the stream stays aligned. If loadData returns
 * null, every field keeps its default value and entities stays null. clearEntities later drops the
 * record array.
 */
package com.ralvidor.pykegame;

import io.buffer.BinaryStream;

/**
 * Level header and records loaded from a "lev" resource.
 */
public final class LevelData
{
    public short mapWidth;
    public short mapHeight;
    public short tileSetId;
    public short startTime;
    public byte gravity;
    public boolean scrollLocked;
    public byte bgmIndex;
    public byte dayPhase;

    // record entry list
    public short entityCount;
    public Record[] entities;

    public LevelData(PykeGame game, short levelId)
    {
        BinaryStream stream;

        // The assignment happens inside the test, so the stream is only read and closed when the
        // resource was found.
        if ((stream = game.loadData(levelId, "lev")) != null)
        {
            this.mapWidth = stream.readShort();
            this.mapHeight = stream.readShort();
            this.tileSetId = stream.readShort();
            // Reads whose result is thrown away still consume bytes; removing one would shift
            // every field read after it.
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            stream.readInt();
            this.startTime = (short) stream.readUnsignedShort();
            this.gravity = stream.readByte();
            this.scrollLocked = (stream.readUnsignedByte() != 0);
            stream.readUnsignedByte();
            stream.readShort();
            this.bgmIndex = (byte) stream.readUnsignedByte();
            this.dayPhase = (byte) stream.readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedShort();
            this.entityCount = (short) stream.readUnsignedShort();
            // The array length comes from the unsigned count just read; a count of 0 gives an
            // empty array and skips the loop.
            this.entities = new Record[this.entityCount];

            for (int i = 0; i < this.entityCount; i++)
            {
                short recType = (short) stream.readUnsignedShort();
                Record record = null;
                switch (recType)
                {
                    case 0:
                        record = new ByteRecord();
                        break;
                }
                this.entities[i] = record;
                record.posX = recType;
                record.posY = stream.readShort();
                record.order = stream.readShort();
                // Each record reads its own type-specific bytes after the shared header, so the
                // next record starts where this one ends.
                record.read(stream);
            }

            stream.close();
        }
    }

    public final void clearEntities()
    {
        this.entities = null;
    }
}
