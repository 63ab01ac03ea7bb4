/*
 * Builds an object definition from the "obj" resource with the given id, reading fields strictly
 * in stream order. A header comes first, then frameCount frames, each followed by its own hit
 * records and trigger records. Hit records are consumed only to keep the stream aligned, while
 * trigger records become FrameTrigger objects on the frame. When loadResource returns null every
 * field keeps its default and frames stays null.
 */
package com.ralvidor.pykegame;

import io.buffer.BinaryStream;

public final class GameObjectDef {
    public short id;
    public short category;
    public short width;
    public short height;
    public int timer;
    public short speed;
    public byte layer;
    public short health;
    public short damage;
    public short score;
    public short hitWidth;
    public short hitHeight;
    public short special;
    public short offsetX;
    public short frameCount;
    public ObjectFrame[] frames;

    public GameObjectDef(PykeGame game, short id) {
        this.id = id;
        BinaryStream reader = game.loadResource(id, "obj");
        if (reader != null) {
            // The leading short is read and dropped; id comes from the argument, not the stream.
            reader.readShort();
            this.category = reader.readShort();
            // Unsigned 16-bit reads cast to short turn negative above 32767, here and in the other
            // short fields.
            this.width = ((short)reader.readUnsignedShort());
            this.height = ((short)reader.readUnsignedShort());
            // This unsigned 32-bit value turns negative in the int when it exceeds
            // Integer.MAX_VALUE.
            this.timer = ((int)reader.readUnsignedInt());
            this.speed = ((short)reader.readUnsignedShort());
            this.layer = ((byte)reader.readUnsignedByte());
            this.health = ((short)reader.readUnsignedShort());
            this.damage = ((short)reader.readUnsignedShort());
            this.score = ((short)reader.readUnsignedShort());
            this.hitWidth = ((short)reader.readUnsignedShort());
            this.hitHeight = ((short)reader.readUnsignedShort());
            this.special = ((short)reader.readUnsignedShort());
            this.offsetX = ((short)reader.readUnsignedShort());
            this.frameCount = ((short)reader.readUnsignedShort());
            // A frameCount of 0 gives an empty array, not null.
            this.frames = new ObjectFrame[this.frameCount];
            int frameIndex = 0;
            while (frameIndex < (this.frameCount)) {
                int valueIndex = 0;
                ObjectFrame frame = this.frames[frameIndex] = new ObjectFrame();
                // Exactly five shorts are read, matching the size ObjectFrame gives values.
                while (valueIndex < 5) {
                    frame.values[valueIndex] = ((short)reader.readUnsignedShort());
                    valueIndex += 1;
                }
                // One byte between the values and the solid flag is skipped.
                reader.readUnsignedByte();
                frame.solid = reader.readUnsignedByte() != 0;
                frame.visible = reader.readUnsignedByte() != 0;
                frame.duration = reader.readInt();
                frame.kind = ((byte)reader.readUnsignedByte());
                frame.startFrame = reader.readInt();
                frame.flipped = reader.readUnsignedByte() != 0;
                frame.delay = reader.readInt();
                // Both counts are read before any record, because all hit records come first and
                // the triggers follow.
                frame.hitCount = ((short)reader.readUnsignedShort());
                frame.triggerCount = ((short)reader.readUnsignedShort());
                // triggers stays null for a frame with no triggers, so code reading it must check
                // for null.
                if ((frame.triggerCount) != 0) {
                    frame.triggers = new FrameTrigger[frame.triggerCount];
                } else {
                    frame.triggers = null;
                }
                // Hit records are read past and not kept.
                int entry = 0;
                // Each skipped hit record is two unsigned shorts, twenty-two shorts, two bytes and
                // an int. Changing this sequence shifts every later read.
                while (entry < (frame.hitCount)) {
                    reader.readUnsignedShort();
                    reader.readUnsignedShort();
                    reader.readShort();
                    reader.readShort();
                    reader.readShort();
                    reader.readShort();
                    reader.readShort();
                    reader.readShort();
                    reader.readShort();
                    reader.readShort();
                    reader.readShort();
                    reader.readShort();
                    reader.readShort();
                    reader.readShort();
                    reader.readShort();
                    reader.readShort();
                    reader.readShort();
                    reader.readShort();
                    reader.readShort();
                    reader.readShort();
                    reader.readShort();
                    reader.readShort();
                    reader.readShort();
                    reader.readShort();
                    reader.readUnsignedByte();
                    reader.readUnsignedByte();
                    reader.readInt();
                    entry += 1;
                }
                entry = 0;
                while (entry < (frame.triggerCount)) {
                    FrameTrigger trigger = new FrameTrigger();
                    frame.triggers[entry] = trigger;
                    // Nine single-byte fields come first. They are followed by the health, stance,
                    // elapsed and distance values, three more bytes, a signed nextAction short and
                    // a finishes byte.
                    trigger.checkInput = ((byte)reader.readUnsignedByte());
                    trigger.checkHealth = ((byte)reader.readUnsignedByte());
                    trigger.checkStance = ((byte)reader.readUnsignedByte());
                    trigger.checkElapsed = ((byte)reader.readUnsignedByte());
                    trigger.checkDistance = ((byte)reader.readUnsignedByte());
                    trigger.checkAnimation = ((byte)reader.readUnsignedByte());
                    trigger.checkPlayer = ((byte)reader.readUnsignedByte());
                    trigger.checkMoveFlag = ((byte)reader.readUnsignedByte());
                    trigger.inputCondition = ((byte)reader.readUnsignedByte());
                    trigger.health = ((short)reader.readUnsignedShort());
                    trigger.stance = ((byte)reader.readUnsignedByte());
                    // These unsigned 32-bit reads also turn negative in the int above
                    // Integer.MAX_VALUE.
                    trigger.elapsed = ((int)reader.readUnsignedInt());
                    trigger.distance = ((int)reader.readUnsignedInt());
                    trigger.animationCondition = ((byte)reader.readUnsignedByte());
                    trigger.playerCondition = ((byte)reader.readUnsignedByte());
                    trigger.moveFlag = ((byte)reader.readUnsignedByte());
                    trigger.nextAction = reader.readShort();
                    trigger.finishes = reader.readUnsignedByte() != 0;
                    entry += 1;
                }
                frameIndex += 1;
            }
            reader.close();
        }
    }
}
