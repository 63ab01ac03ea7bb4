/*
 * Reads a "lev" resource into map size, time limit, gravity, a scroll flag and an array of
 * objects. The reads follow the stream layout exactly, and discarded values are still read to keep
 * it aligned. If the resource is missing, every field keeps its default and objects stays null.
 */
package com.ralvidor.pykegame;

import io.buffer.BinaryStream;

public final class LevelData {
    public short width;
    public short height;
    public short timeLimit;
    public short gravity;
    public boolean scrollable;
    public short objectCount;
    public Renderable[] objects;

    public LevelData(PykeGame game, short id) {
        BinaryStream reader = game.loadResource(id, "lev");
        if (reader != null) {
            reader.readUnsignedShort();
            this.width = ((short)reader.readUnsignedShort());
            this.height = ((short)reader.readUnsignedShort());
            this.timeLimit = ((short)reader.readUnsignedShort());
            this.gravity = reader.readShort();
            reader.readShort();
            this.scrollable = reader.readUnsignedByte() != 0;
            // skipCount is read before objectCount, but the entries it counts lie after
            // objectCount in the stream.
            short skipCount = ((short)reader.readUnsignedShort());
            this.objectCount = ((short)reader.readUnsignedShort());
            int index = 0;
            while (index < skipCount) {
                reader.readUnsignedShort();
                index += 1;
            }
            this.objects = new Renderable[this.objectCount];
            int objectIndex = 0;
            while (objectIndex < (this.objectCount)) {
                // Each object record starts with an unsigned int that is read and dropped, then
                // its type.
                reader.readUnsignedInt();
                short type = ((short)reader.readUnsignedShort());
                Renderable object = null;
                switch (type) {
                    case 0:
                        object = new StreamRecord();
                        break;
                    default:
                        break;
                }
                this.objects[objectIndex] = object;
                // The type is kept in originX. The reader is then passed to render, which carries
                // on from the position after size.
                object.originX = type;
                object.originY = reader.readShort();
                object.size = reader.readShort();
                object.render(reader);
                objectIndex += 1;
            }
            reader.close();
        }
    }
}
