/*
 * Decodes an object resource from the game's "obj" stream: a fixed header of shorts, ints and
 * single bytes, then defCount definition records. Each record holds a hit box, animation and range
 * values, two bytes of packed flags and optional arrays of stat and state records. Reading is
 * strictly sequential, so every field must be read in exactly the order and width written here or
 * all later fields shift. isBitSet unpacks the packed flags, and clearDefs releases the nested
 * arrays afterwards.
 */
package com.ralvidor.pykegame;

import io.buffer.BinaryStream;

/** Descriptor and per-type definitions loaded from the "obj" section. */
public class ObjectData {
    public short id;
    public short width;
    public short height;
    public int flags;
    public int x;
    public int y;
    public byte layer;
    public boolean solid;
    public int value;
    public short speed;
    public byte frameCount;
    public byte frameRate;
    public byte spriteX;
    public byte spriteY;
    public byte hitX;
    public byte hitY;
    public byte hitWidth;
    public byte hitHeight;
    public byte soundId;
    public byte priority;
    public byte groupId;
    public byte extra1;
    public byte extra2;
    public byte extra3;
    public byte extra4;
    public byte extra5;
    public byte extra6;
    public short defCount;
    public ObjectDef[] defs;

    public ObjectData(PykeGame game, short resourceId) {
        this.id = resourceId;
        BinaryStream stream = game.loadData(resourceId, "obj");
        // With no stream only id is set, and defCount stays zero, so clearDefs then loops zero
        // times.
        if (stream == null) {
            return;
        }

        width = (short) stream.readUnsignedShort();
        height = (short) stream.readUnsignedShort();
        // The unsigned 32-bit value is narrowed to int, so values above Integer.MAX_VALUE come out
        // negative.
        flags = (int) stream.readUnsignedInt();
        x = stream.readInt();
        y = stream.readInt();
        layer = (byte) stream.readUnsignedByte();
        solid = stream.readUnsignedByte() != 0;
        value = stream.readUnsignedShort();
        speed = stream.readShort();

        // From here each byte is kept signed, so 0xFF reads as -1.
        frameCount = stream.readByte();
        frameRate = stream.readByte();
        spriteX = stream.readByte();
        spriteY = stream.readByte();
        hitX = stream.readByte();
        hitY = stream.readByte();
        hitWidth = stream.readByte();
        hitHeight = stream.readByte();
        soundId = stream.readByte();
        priority = stream.readByte();
        groupId = stream.readByte();
        extra1 = stream.readByte();
        extra2 = stream.readByte();
        extra3 = stream.readByte();
        extra4 = stream.readByte();
        extra5 = stream.readByte();
        extra6 = stream.readByte();

        defCount = (short) stream.readUnsignedShort();
        // One ObjectDef slot per count; a count of zero leaves an empty array and skips the loop.
        defs = new ObjectDef[defCount];

        for (int i = 0; i < defCount; i++) {
            ObjectDef def = new ObjectDef();
            defs[i] = def;

            // Exactly three signed bytes fill the hit box that the ObjectDef constructor sized to
            // 3.
            for (int j = 0; j < 3; j++) {
                def.hitBox[j] = (short) stream.readByte();
            }

            def.spriteId = (short) stream.readByte();
            def.animDelay = stream.readShort();
            def.animCount = stream.readShort();
            def.animStart = stream.readShort();
            def.frameStart = stream.readByte();
            def.frameEnd = stream.readByte();
            def.rangeX = stream.readUnsignedByte();
            def.rangeY = stream.readShort();

            // The first flag byte holds flag0 to flag7 from bit 0 upward; e.g. 0x05 sets flag0 and
            // flag2 only.
            short bitBuffer = stream.readUnsignedByte();

            def.flag0 = isBitSet(bitBuffer, 0);
            def.flag1 = isBitSet(bitBuffer, 1);
            def.flag2 = isBitSet(bitBuffer, 2);
            def.flag3 = isBitSet(bitBuffer, 3);
            def.flag4 = isBitSet(bitBuffer, 4);
            def.flag5 = isBitSet(bitBuffer, 5);
            def.flag6 = isBitSet(bitBuffer, 6);
            def.flag7 = isBitSet(bitBuffer, 7);

            // Only the two low bits of this second byte are kept, as flag8 and flag9.
            bitBuffer = stream.readUnsignedByte();
            def.flag8 = isBitSet(bitBuffer, 0);
            def.flag9 = isBitSet(bitBuffer, 1);

            def.mask = stream.readByte();
            def.eventCount = stream.readUnsignedByte();
            def.actionCount = stream.readUnsignedByte();

            // A zero count leaves the array null rather than empty, so readers of events and
            // actions must check for null.
            if (def.eventCount != 0) {
                def.events = new FighterStats[def.eventCount];
            } else {
                def.events = null;
            }

            if (def.actionCount != 0) {
                def.actions = new ActorState[def.actionCount];
            } else {
                def.actions = null;
            }

            // Each event record is eleven bytes: ten signed stat bytes, then a byte that is
            // nonzero when flipped.
            for (int j = 0; j < def.eventCount; j++) {
                FighterStats item = new FighterStats();
                def.events[j] = item;
                item.attack = stream.readByte();
                item.defense = stream.readByte();
                item.speed = stream.readByte();
                item.weight = stream.readByte();
                item.jumpHeight = stream.readByte();
                item.reach = stream.readByte();
                item.stamina = stream.readByte();
                item.agility = stream.readByte();
                item.luck = stream.readByte();
                item.range = stream.readByte();
                item.flipped = stream.readUnsignedByte() != 0;
            }

            // Each state record is thirteen bytes: a flag byte using bits 0 to 5, kind, a
            // four-byte timer, facing, animIndex, stateIndex, a two-byte lifetime, zOrder and
            // hidden.
            for (int j = 0; j < def.actionCount; j++) {
                ActorState item = new ActorState();
                def.actions[j] = item;
                bitBuffer = stream.readUnsignedByte();
                item.alive = isBitSet(bitBuffer, 0);
                item.visible = isBitSet(bitBuffer, 1);
                item.solid = isBitSet(bitBuffer, 2);
                item.blocking = isBitSet(bitBuffer, 3);
                item.active = isBitSet(bitBuffer, 4);
                item.dirty = isBitSet(bitBuffer, 5);
                item.kind = (byte) stream.readUnsignedByte();
                item.timer = (int) stream.readUnsignedInt();
                item.facing = (byte) stream.readUnsignedByte();
                item.animIndex = (byte) stream.readUnsignedByte();
                item.stateIndex = (byte) stream.readUnsignedByte();
                item.lifetime = stream.readUnsignedShort();
                item.zOrder = (short) stream.readByte();
                item.hidden = stream.readUnsignedByte() != 0;
            }
        }

        // Closed only after a complete read; the early return above has no stream to close.
        stream.close();
    }

    /**
     * Nulls each entry's nested arrays before dropping defs itself; it relies on defCount matching
     * the length of defs, as a full load leaves it.
     */
    public final void clearDefs() {
        for (int i = 0; i < defCount; i++) {
            defs[i].events = null;
            defs[i].actions = null;
        }
        defs = null;
    }

    /**
     * Shifts the wanted bit down to position 0 and masks it; e.g. value 6, bitIndex 1 gives
     * (6>>1)&1 = 1, so true.
     */
    public final boolean isBitSet(int value, int bitIndex) {
        return ((value >> bitIndex) & 1) != 0;
    }
}
