/*
 * Decodes an object definition loaded through runtime.loadResource with type "obj". It reads the
 * header fields, then a table of state indices, then partCount ObjPart records, each followed by
 * its own edge and hit records. The read order is fixed and must match the resource layout byte
 * for byte, since no field is tagged. EnemyAi uses the state indices both for setState and to look
 * up entries in parts. If the resource cannot be loaded, every field except objId keeps its
 * default and parts stays null.
 */
package com.ralvidor.pykegame;

public final class ObjectDef {

    public short objId;

    public short originX;

    public short originY;

    public int seed;

    public int width;

    public int height;

    public byte category;

    public boolean solid;

    public int flags;

    public short sound;

    /**
     * Indices used by EnemyAi for setState and for parts lookups; each is read as a signed byte.
     */
    public byte stateIdleIdx;
    public byte stateChaseIdx;
    public byte stateSpawnIdx;
    public byte stateHitIdx;
    public byte stateDeadIdx;
    public byte stateAlertIdx;
    public byte stateAltIdx;
    public byte stateAttackIdx;
    public byte stateWalkIdx;
    public byte stateRunIdx;
    public byte stateFleeIdx;
    public byte stateStunIdx;
    public byte stateRestIdx;
    public byte stateFleeIdx2;

    public byte stateBlockIdx;
    public byte stateExtraIdx;

    public short partCount;

    public ObjPart[] parts;

    public ObjectDef(PykeGame runtime, short id) {
        objId = id;
        com.ralvidor.DataReader reader = runtime.loadResource(id, "obj");
        // A missing resource skips all decoding and leaves the definition empty.
        if (reader != null) {
            originX    = (short) reader.readUnsignedShort();
            originY    = (short) reader.readUnsignedShort();
            // An unsigned 32-bit value cast to int, so values above Integer.MAX_VALUE come out
            // negative.
            seed       = (int) reader.readUnsignedInt();
            width      = reader.readInt();
            height     = reader.readInt();
            category   = (byte) reader.readUnsignedByte();
            // Any nonzero byte reads as true.
            solid      = (reader.readUnsignedByte() != 0);
            flags      = reader.readUnsignedShort();
            sound      = reader.readShort();
            stateIdleIdx    = reader.readByte();
            stateChaseIdx   = reader.readByte();
            stateSpawnIdx   = reader.readByte();
            stateHitIdx     = reader.readByte();
            stateDeadIdx    = reader.readByte();
            stateAlertIdx   = reader.readByte();
            stateAltIdx     = reader.readByte();
            stateAttackIdx  = reader.readByte();
            stateWalkIdx    = reader.readByte();
            stateRunIdx     = reader.readByte();
            stateFleeIdx    = reader.readByte();
            stateStunIdx    = reader.readByte();
            stateRestIdx    = reader.readByte();
            stateFleeIdx2   = reader.readByte();
            // One byte between stateFleeIdx2 and stateBlockIdx is read and discarded to keep the
            // later fields aligned.
            reader.readByte();
            stateBlockIdx   = reader.readByte();
            stateExtraIdx   = reader.readByte();

            partCount = (short) reader.readUnsignedShort();
            parts     = new ObjPart[partCount];

            for (int i = 0; i < partCount; i++) {
                ObjPart op = new ObjPart();
                parts[i] = op;

                for (int p = 0; p < 3; p++) {
                    // Three frame values, each a signed byte widened to short, so each lies in
                    // -128..127.
                    op.frames[p] = (short) reader.readByte();
                }
                op.duration  = (short) reader.readByte();
                op.offsetX   = reader.readShort();
                op.offsetY   = reader.readShort();
                op.soundId   = reader.readShort();
                op.nextState = reader.readByte();
                op.fallbackState = reader.readByte();
                op.speed     = reader.readUnsignedByte();
                op.acceleration = reader.readShort();

                // Bit 1 is skipped; bits 0 and 2..7 each map to one flag, so 0x05 sets looping and
                // flipX.
                short groupFlags = reader.readUnsignedByte();
                op.looping = testBit(groupFlags, 0);
                op.flipX = testBit(groupFlags, 2);
                op.flipY = testBit(groupFlags, 3);
                op.invulnerable = testBit(groupFlags, 4);
                op.blocking = testBit(groupFlags, 5);
                op.interruptible = testBit(groupFlags, 6);
                op.affectedByGravity = testBit(groupFlags, 7);

                short modeFlags = reader.readUnsignedByte();
                op.hidden = testBit(modeFlags, 0);
                op.lockFacing = testBit(modeFlags, 1);

                op.priority = reader.readByte();

                op.edgeCount = reader.readUnsignedByte();
                op.hitCount = reader.readUnsignedByte();

                // A zero count stores null instead of an empty array, so readers of edges and hits
                // must check for null.
                if (op.edgeCount != 0) {
                    op.edges = new PartEdge[op.edgeCount];
                } else {
                    op.edges = null;
                }

                if (op.hitCount != 0) {
                    op.hits = new PartHit[op.hitCount];
                } else {
                    op.hits = null;
                }

                // All edges of a part are read before any of its hits, in the order the layout
                // stores them.
                for (int e = 0; e < op.edgeCount; e++) {
                    op.edges[e] = new PartEdge();
                    PartEdge pe = op.edges[e];
                    pe.left = reader.readByte();
                    pe.top = reader.readByte();
                    pe.right = reader.readByte();
                    pe.bottom = reader.readByte();
                    pe.kind = reader.readByte();
                    pe.power = reader.readByte();
                    pe.pushX = reader.readByte();
                    pe.pushY = reader.readByte();
                    pe.layer = reader.readByte();
                    pe.priority = reader.readByte();
                    pe.enabled = (reader.readUnsignedByte() != 0);
                }

                for (int h = 0; h < op.hitCount; h++) {
                    op.hits[h] = new PartHit();
                    PartHit ph = op.hits[h];
                    // Only bits 0..5 carry meaning here; bits 6 and 7 are ignored.
                    short hf = reader.readUnsignedByte();
                    ph.relative = testBit(hf, 0);
                    ph.followOwner = testBit(hf, 1);
                    ph.attached = testBit(hf, 2);
                    ph.once = testBit(hf, 3);
                    ph.silent = testBit(hf, 4);
                    ph.persistent = testBit(hf, 5);
                    ph.type = (byte) reader.readUnsignedByte();
                    ph.param = (int) reader.readUnsignedInt();
                    ph.offsetX = (byte) reader.readUnsignedByte();
                    ph.offsetY = (byte) reader.readUnsignedByte();
                    ph.frame = (byte) reader.readUnsignedByte();
                    ph.value = reader.readUnsignedShort();
                    // objectId is read as a signed byte, unlike the unsigned bytes around it.
                    ph.objectId = (short) reader.readByte();
                    ph.enabled = (reader.readUnsignedByte() != 0);
                }
            }

            // Closed only on the success path, since a null reader has nothing to close.
            reader.close();
        }
    }

    /** Release all per-part edge/hit arrays. */
    public final void releaseParts() {
        // Uses partCount, so it must run while parts is still set; a second call with partCount
        // above zero would dereference the null array.
        for (int i = 0; i < partCount; i++) {
            parts[i].edges = null;
            parts[i].hits = null;
        }
        parts = null;
    }

    private static boolean testBit(int flags, int bit) {
        // Shifts the bit into position 0 and masks it: flags 0xA0 with bit 7 gives 1, so the
        // result is true.
        return ((flags >> bit) & 1) != 0;
    }
}
