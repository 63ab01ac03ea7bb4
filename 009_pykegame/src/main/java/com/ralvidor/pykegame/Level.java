/*
 * Reads one level's definition from a resource loaded by id with the "lev" kind. A fixed header
 * comes first: size, start and spawn points, timer, score goal, theme, wrap flags, music and tile
 * set bytes. A list of entity records follows, each with a common header read here and a
 * type-specific tail read by the entity's own load. The read order must match the file byte for
 * byte. If loading returns null, every field keeps its default and entities stays null.
 */
package com.ralvidor.pykegame;

import io.buffer.BinaryStream;

public class Level {
    public short levelWidth;
    public short levelHeight;
    public short startX;
    public short startY;
    public boolean hasTimer;
    public boolean hasBonus;
    public int scoreGoal;
    public short timeLimit;
    public byte theme;
    public boolean loopsH;
    public boolean loopsV;
    public short musicId;
    public byte tileSetA;
    public byte tileSetB;
    public byte tileSetC;
    public byte tileSetD;
    public short spawnX;
    public short spawnY;
    public boolean isLocked;
    public boolean skipIntro;
    public byte difficulty;
    public short entityCount;
    public short itemCount;
    public Entity[] entities;

    public Level(PykeGame pyke, short levelId) {
        BinaryStream data = pyke.loadData(levelId, "lev");
        if (data != null) {
            this.levelWidth = data.readShort();
            this.levelHeight = data.readShort();
            this.startX = data.readShort();
            this.startY = data.readShort();
            // Flags are stored as one byte each, and any nonzero value is true.
            this.hasTimer = data.readUnsignedByte() != 0;
            this.hasBonus = data.readUnsignedByte() != 0;
            this.scoreGoal = data.readInt();
            // Unsigned values narrowed to short show up negative above 32767.
            this.timeLimit = (short) data.readUnsignedShort();
            this.theme = data.readByte();
            this.loopsH = data.readUnsignedByte() != 0;
            this.loopsV = data.readUnsignedByte() != 0;
            this.musicId = data.readShort();
            this.tileSetA = (byte) data.readUnsignedByte();
            this.tileSetB = (byte) data.readUnsignedByte();
            this.tileSetC = (byte) data.readUnsignedByte();
            this.tileSetD = (byte) data.readUnsignedByte();
            this.spawnX = data.readShort();
            this.spawnY = data.readShort();
            this.isLocked = data.readUnsignedByte() != 0;
            this.skipIntro = data.readUnsignedByte() != 0;
            this.difficulty = (byte) data.readUnsignedByte();
            this.entityCount = (short) data.readUnsignedShort();
            this.itemCount = (short) data.readUnsignedShort();
            this.entities = new Entity[itemCount];
            // One record per itemCount: a 32-bit id narrowed to int, the type, the position, the
            // active flag, then the type's own fields.
            for (int i = 0; i < itemCount; i++) {
                int id = (int) data.readUnsignedInt();
                short type = (short) data.readUnsignedShort();
                Entity entity = null;
                // The type picks the subclass whose load reads the rest of the record: 0 for
                // BasicEntity, 1 for StepEntity.
                switch (type) {
                    case 0:
                        entity = new BasicEntity();
                        break;
                    case 1:
                        entity = new StepEntity();
                        break;
                }
                // Header fields are set before load, so the subclass reads from the stream
                // position right after the active flag.
                this.entities[i] = entity;
                entity.entityId = id;
                entity.entityType = type;
                entity.posX = data.readShort();
                entity.posY = data.readShort();
                entity.active = data.readUnsignedByte() != 0;
                entity.load(data);
            }
            // Closed only after every entity record is read.
            data.close();
        }
    }

    /**
     * Leaves entities null, as when loading failed.
     */
    public final void clearEntities() {
        this.entities = null;
    }
}
