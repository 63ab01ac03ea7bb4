package com.ralvidor.pykegame;

import com.ralvidor.ByteWriter;

/**
 * Holds the string table that TextBuffer.expandEntry decodes entries from.
 */
public final class FontData {
    public int pageOffsets[];
    public char charMap[];
    public int entryCount;
    public int format;
    public ByteWriter reader;
    public byte[] widths;

    public FontData() {
        this.reader = new ByteWriter();
    }
}
