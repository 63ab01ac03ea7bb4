/*
 * Loads one object from the "obj" resource for the given id: first a fixed header, then each part,
 * then each part's tiles, all in the stream's order. Flag bytes are unpacked bit by bit through
 * testBit into boolean fields. If loadData returns null, only id is set and parts stays null.
 * clearParts afterwards drops each part's tile array and then the part array.
 */
package com.ralvidor.pykegame;

import io.buffer.BinaryStream;

/**
 * An object loaded from an "obj" resource, made up of a list of ObjectPart elements.
 */
public final class LevelObject
{

    public short id;
    public short width;
    public short height;
    public int timeout;
    public int startX;
    public int startY;
    public byte type;
    public short colorIndex;
    public byte layer;
    public byte rotation;
    public byte scale;
    public byte animFrames;
    public byte animSpeed;

    public byte opacity;
    public byte hitMask;
    public byte collisionGroup;

    // parts
    public short partCount;
    public ObjectPart[] parts;

    public LevelObject(PykeGame game, short objectId)
    {
        short objId = objectId;
        this.id = objId;

        BinaryStream stream;
        if ((stream = game.loadData(objId, "obj")) != null)
        {
            this.width = (short) stream.readUnsignedShort();
            this.height = (short) stream.readUnsignedShort();
            // The unsigned 32-bit value is cast to int, so values above Integer.MAX_VALUE become
            // negative, e.g. 0xFFFFFFFF gives -1.
            this.timeout = (int) stream.readUnsignedInt();
            this.startX = stream.readInt();
            this.startY = stream.readInt();
            this.type = (byte) stream.readUnsignedByte();
            // Discarded reads keep later fields aligned with the stream layout.
            stream.readUnsignedByte();
            stream.readUnsignedShort(); // reserved
            this.colorIndex = stream.readShort();
            this.layer = stream.readByte();
            this.rotation = stream.readByte();
            stream.readByte();
            stream.readByte();
            stream.readByte();
            this.scale = stream.readByte();
            stream.readByte();
            stream.readByte();
            stream.readByte();
            stream.readByte();
            this.animFrames = stream.readByte();
            stream.readByte();
            this.animSpeed = stream.readByte();
            this.opacity = stream.readByte();
            stream.readByte();
            this.hitMask = stream.readByte();
            this.collisionGroup = stream.readByte();
            this.partCount = (short) stream.readUnsignedShort();
            this.parts = new ObjectPart[this.partCount];

            for (int p = 0; p < this.partCount; ++p)
            {
                ObjectPart part = this.parts[p] = new ObjectPart();
                // index records the part's position in the parts array.
                part.index = p;

                // Each signed byte widens to short with its sign kept, so a stored 0xFF becomes
                // -1.
                for (int v = 0; v < 3; ++v)
                    part.values[v] = (short) stream.readByte();

                stream.readByte(); // reserved

                part.x = stream.readShort();
                part.y = stream.readShort();
                part.z = stream.readShort();
                part.priority = stream.readByte();
                stream.readByte(); // reserved
                // Read unsigned, so alpha ranges from 0 to 255.
                part.alpha = stream.readUnsignedByte();
                part.speed = stream.readShort();
                part.frameCount = (short) stream.readUnsignedShort();

                // unpack part flags
                short partFlags = stream.readUnsignedByte();
                // Only bits 0, 2, 3, 4 and 5 of this byte are tested; bits 1, 6 and 7 have no
                // effect.
                part.mirrored = testBit(partFlags, 0);
                part.flippedH = testBit(partFlags, 2);
                part.flippedV = testBit(partFlags, 3);
                part.hidden = testBit(partFlags, 4);
                part.solid = testBit(partFlags, 5);

                // animation flags
                short animFlags = stream.readUnsignedByte();
                // Only the two lowest bits of the animation byte are used.
                part.animated = testBit(animFlags, 0);
                part.looped = testBit(animFlags, 1);

                part.fade = stream.readByte();

                // tiles
                part.tileCount = stream.readUnsignedByte();
                // A count of 0 leaves tiles null rather than an empty array, and the loop below
                // then runs zero times.
                if (part.tileCount != 0)
                    part.tiles = new TileAttributes[part.tileCount];
                else
                    part.tiles = null;

                for (int t = 0; t < part.tileCount; ++t)
                {
                    TileAttributes tile = part.tiles[t] = new TileAttributes();

                    // unpack tile state flags
                    short tileFlags = stream.readUnsignedByte();
                    // Bits 0 to 5 map to the six tile flags; bits 6 and 7 are ignored.
                    tile.solid = testBit(tileFlags, 0);
                    tile.slippery = testBit(tileFlags, 1);
                    tile.hazardous = testBit(tileFlags, 2);
                    tile.climbable = testBit(tileFlags, 3);
                    tile.breakable = testBit(tileFlags, 4);
                    tile.switchTile = testBit(tileFlags, 5);

                    tile.kind = (byte) stream.readUnsignedByte();
                    // Same unsigned-to-int cast as timeout, so large values wrap to negative.
                    tile.value = (int) stream.readUnsignedInt();
                    tile.direction = (byte) stream.readUnsignedByte();
                    tile.altImageIndex= (byte) stream.readUnsignedByte();
                    tile.variant = (byte) stream.readUnsignedByte();
                    tile.extraValue = stream.readUnsignedShort();
                    // A signed byte, so stored values from 0x80 upward give a negative duration.
                    tile.duration = (short) stream.readByte();
                    // Any nonzero byte counts as true.
                    tile.animated = (stream.readUnsignedByte() != 0);
                }
            }

            stream.close();
        }
    }

    /**
     * Shifts the wanted bit to position 0 and masks it, e.g. value 0x24 (binary 100100) gives true
     * for bit 2 since 0x24 >> 2 is 9 and 9 & 1 is 1, and false for bit 3 since 0x24 >> 3 is 4 and
     * 4 & 1 is 0.
     */
    private static boolean testBit(int value, int bitIndex)
    {
        if (((value >> bitIndex) & 1) != 0)
            return true;
        else
            return false;
    }

    public final void clearParts()
    {
        // Uses partCount as the loop bound, so it must still match the length of parts.
        for (int p = 0; p < this.partCount; ++p)
            this.parts[p].tiles = null;
        this.parts = null;
    }
}
