/*
 * Loads one window layout record of thirty-six short values from a "win" resource chosen by id,
 * and keeps each value in its own public field in stream order. SpriteManager.createConfigs builds
 * one instance each for ids 0 and 1, and spawnSprite passes the instance matching the sprite type
 * to a TextBox. The values are only stored here; their meaning lies with the code that reads the
 * fields.
 */
package com.ralvidor.pykegame;

import io.buffer.BinaryStream;

public class WindowConfig
{
    /**
     * Field numbers follow read order: windowValue1 holds the first short of the resource and
     * windowValue36 the last.
     */
    public short windowValue1;
    public short windowValue2;
    public short windowValue3;
    public short windowValue4;
    public short windowValue5;
    public short windowValue6;
    public short windowValue7;
    public short windowValue8;
    public short windowValue9;
    public short windowValue10;
    public short windowValue11;
    public short windowValue12;
    public short windowValue13;
    public short windowValue14;
    public short windowValue15;
    public short windowValue16;
    public short windowValue17;
    public short windowValue18;
    public short windowValue19;
    public short windowValue20;
    public short windowValue21;
    public short windowValue22;
    public short windowValue23;
    public short windowValue24;
    public short windowValue25;
    public short windowValue26;
    public short windowValue27;
    public short windowValue28;
    public short windowValue29;
    public short windowValue30;
    public short windowValue31;
    public short windowValue32;
    public short windowValue33;
    public short windowValue34;
    public short windowValue35;
    public short windowValue36;

    public WindowConfig(PykeGame game, short windowId) {
        BinaryStream reader = game.loadResource(windowId, "win");
        // A null stream leaves every field at its default of 0, so a missing resource gives an
        // all-zero config rather than an exception.
        if (reader != null)
        {
            // Each read takes the next value from the stream, so the order of these assignments is
            // the file layout; moving or removing one line shifts every later field.
            windowValue1 = (short) reader.readShort();
            windowValue2 = (short) reader.readShort();
            windowValue3 = (short) reader.readShort();
            windowValue4 = (short) reader.readShort();
            windowValue5 = (short) reader.readShort();
            windowValue6 = (short) reader.readShort();
            windowValue7 = (short) reader.readShort();
            windowValue8 = (short) reader.readShort();
            windowValue9 = (short) reader.readShort();

            windowValue10 = (short) reader.readShort();
            windowValue11 = (short) reader.readShort();
            windowValue12 = (short) reader.readShort();
            windowValue13 = (short) reader.readShort();
            windowValue14 = (short) reader.readShort();
            windowValue15 = (short) reader.readShort();
            windowValue16 = (short) reader.readShort();
            windowValue17 = (short) reader.readShort();
            windowValue18 = (short) reader.readShort();

            windowValue19 = (short) reader.readShort();
            windowValue20 = (short) reader.readShort();
            windowValue21 = (short) reader.readShort();
            windowValue22 = (short) reader.readShort();
            windowValue23 = (short) reader.readShort();
            windowValue24 = (short) reader.readShort();
            windowValue25 = (short) reader.readShort();
            windowValue26 = (short) reader.readShort();
            windowValue27 = (short) reader.readShort();

            windowValue28 = (short) reader.readShort();
            windowValue29 = (short) reader.readShort();
            windowValue30 = (short) reader.readShort();
            windowValue31 = (short) reader.readShort();
            windowValue32 = (short) reader.readShort();
            windowValue33 = (short) reader.readShort();
            windowValue34 = (short) reader.readShort();
            windowValue35 = (short) reader.readShort();
            windowValue36 = (short) reader.readShort();

            // The stream is closed only after all thirty-six reads have run.
            reader.close();
        }
    }

    /**
     * Holds no resources of its own; SpriteManager.release calls this and then drops its reference
     * to the instance, and that is what frees the values.
     */
    public void release() {

    }
}
