/*
 * Holds one string table: its stream, the entry offsets, a code-to-char map and widths. format 1
 * means one-byte codes and any other value two-byte codes (see TextBuffer.expandEntry).
 */
package com.ralvidor.pykegame;

import io.buffer.BinaryStream;

public final class FontData {
    public int pageOffsets[];
    public char charMap[];
    public int entryCount;
    public int format;
    public BinaryStream reader;
    public byte[] widths;

    public FontData() {
        this.reader = new BinaryStream();
    }
}
