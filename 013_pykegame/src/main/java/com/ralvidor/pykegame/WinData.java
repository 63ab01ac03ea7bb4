/*
 * Loads one map's "win" resource into 38 short fields in the order the file stores them. The
 * constructor asks the game to open the resource for the given map id. If that returns null, every
 * field keeps Java's default of zero. Otherwise it reads 36 ints, narrowing each to a short, then
 * reads two shorts and closes the reader.
 */
package com.ralvidor.pykegame;

import com.ralvidor.DataReader;

///Values read from a "win" resource, in file order.
public final class WinData
{
    /**
     * slot01 to slot36 each come from an int narrowed to its low 16 bits by the cast, so a stored
     * value outside -32768..32767 changes, e.g. 40000 becomes -25536.
     */
    public short slot01;
    public short slot02;
    public short slot03;
    public short slot04;
    public short slot05;
    public short slot06;
    public short slot07;
    public short slot08;
    public short slot09;
    public short slot10;
    public short slot11;
    public short slot12;
    public short slot13;
    public short slot14;
    public short slot15;
    public short slot16;
    public short slot17;
    public short slot18;
    public short slot19;
    public short slot20;
    public short slot21;
    public short slot22;
    public short slot23;
    public short slot24;
    public short slot25;
    public short slot26;
    public short slot27;
    public short slot28;
    public short slot29;
    public short slot30;
    public short slot31;
    public short slot32;
    public short slot33;
    public short slot34;
    public short slot35;
    public short slot36;
    /**
     * slot37 and slot38 are read as shorts, so no narrowing applies to them.
     */
    public short slot37;
    public short slot38;
    
    ///Reads the values; leaves them at zero if the resource cannot be opened
    public WinData(PykeGame game, short map_id)
    {
        DataReader window_reader;
        
        // A null reader skips every read, leaving each field zero rather than failing.
        if ((window_reader = game.openResource(map_id, "win")) != null) {
            // Reads must follow the file's field order exactly: moving or dropping one call shifts
            // every later value into the wrong field.
            slot01 = (short)window_reader.readInt();
            slot02 = (short)window_reader.readInt();
            slot03 = (short)window_reader.readInt();
            slot04 = (short)window_reader.readInt();
            slot05 = (short)window_reader.readInt();
            slot06 = (short)window_reader.readInt();
            slot07 = (short)window_reader.readInt();
            slot08 = (short)window_reader.readInt();
            slot09 = (short)window_reader.readInt();
            slot10 = (short)window_reader.readInt();
            slot11 = (short)window_reader.readInt();
            slot12 = (short)window_reader.readInt();
            slot13 = (short)window_reader.readInt();
            slot14 = (short)window_reader.readInt();
            slot15 = (short)window_reader.readInt();
            slot16 = (short)window_reader.readInt();
            slot17 = (short)window_reader.readInt();
            slot18 = (short)window_reader.readInt();
            slot19 = (short)window_reader.readInt();
            slot20 = (short)window_reader.readInt();
            slot21 = (short)window_reader.readInt();
            slot22 = (short)window_reader.readInt();
            slot23 = (short)window_reader.readInt();
            slot24 = (short)window_reader.readInt();
            slot25 = (short)window_reader.readInt();
            slot26 = (short)window_reader.readInt();
            slot27 = (short)window_reader.readInt();
            slot28 = (short)window_reader.readInt();
            slot29 = (short)window_reader.readInt();
            slot30 = (short)window_reader.readInt();
            slot31 = (short)window_reader.readInt();
            slot32 = (short)window_reader.readInt();
            slot33 = (short)window_reader.readInt();
            slot34 = (short)window_reader.readInt();
            slot35 = (short)window_reader.readInt();
            slot36 = (short)window_reader.readInt();
            slot37 = window_reader.readShort();
            slot38 = window_reader.readShort();
            window_reader.close();
        }
    }
}
