package com.ralvidor.pykegame;

import com.ralvidor.DataReader;

/**
 * Abstract base for records read from a {@link DataReader}.
 * Subclasses implement {@link #readFrom(DataReader)} to
 * populate their fields.
 */
public abstract class StreamRecord {
    /**
     * Identifier of this record.
     */
    public int id;
    /**
     * Horizontal size.
     */
    public short sizeX;
    /**
     * Vertical size.
     */
    public short sizeY;
    /**
     * Offset value.
     */
    public short offset;

    /**
     * Deserializes this record's fields
     * from the given reader.
     *
     * @param reader the data reader positioned at
     *               the record's first field.
     */
    public abstract void readFrom(DataReader reader);
}
