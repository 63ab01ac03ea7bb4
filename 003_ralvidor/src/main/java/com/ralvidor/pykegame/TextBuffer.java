/*
 * A character buffer with one flag bit per character that marks control codes. Text arrives from
 * string-table entries, plain strings or integers, and TextBox reads chars together with isFlagged
 * to lay it out. Appends write at length directly, so callers must keep length within the
 * capacity.
 */
package com.ralvidor.pykegame;

import io.buffer.BinaryStream;

public final class TextBuffer {
    public char[] chars;
    private byte[] flags;
    public int length;
    public FontData font;

    public TextBuffer(int capacity) {
        this(2048, null);
    }

    public TextBuffer(int maxChars, FontData fontData) {
        this.chars = new char[maxChars];
        // Holds one bit per character, eight per byte, plus a spare byte, so 2048 characters use
        // 257 bytes.
        this.flags = new byte[(maxChars >> 3) + 1];
        this.font = fontData;
    }

    /**
     * Only the flag bits need zeroing, because markLastChar only ever sets bits and characters are
     * overwritten before being read again.
     */
    public final void clear() {
        if (this.length > 0) {
            ByteUtil.fillDoubling(this.flags, (byte) 0);
        }
        this.length = 0;
    }

    /**
     * For example, index 10 reads bit 2 of byte 1.
     */
    public final boolean isFlagged(int index) {
        return (this.flags[index >> 3] & ((byte) (1 << (index & 7)))) != 0;
    }

    /**
     * Appends one table entry starting at pageOffsets[entryIndex]. Codes are one byte when format
     * is 1 and two bytes otherwise. Codes below 249 map through charMap, codes 249 to 254 are kept
     * as flagged controls, and 255 ends the entry. For 249 a short argument follows and is stored
     * as a plain char. For example, the codes 5, 249, 30, 255 append charMap[5], a flagged 249 and
     * char 30.
     */
    public final void expandEntry(int entryIndex) {
        FontData font = this.font;
        TextBuffer store = this;
        FontData font2 = font;
        BinaryStream source = font.reader;
        int entryOffset = font2.pageOffsets[entryIndex];
        // Without a buffer, the stream is read from wherever it already stands.
        if (source.buffer != null) {
            source.position = entryOffset;
        }
        int charCode;
        do {
            if (font2.format == 1) {
                charCode = font2.reader.readUnsignedByte();
            } else {
                charCode = font2.reader.readUnsignedShort();
            }
            if (charCode < 249) {
                store.appendChar(font2.charMap[charCode]);
            } else if (charCode != 255) {
                store.appendChar((char) charCode);
                store.markLastChar();
                switch (charCode) {
                    case 249:
                        store.appendChar((char) font2.reader.readShort());
                        break;
                }
            }
        } while (charCode != 255);
    }

    /**
     * Newlines become the flagged 0xFE line break, and every other character is copied unflagged.
     */
    public final void append(String str) {
        int strLen = str.length();
        for (int i = 0; i < strLen; i++) {
            if (str.charAt(i) == '\n') {
                char[] cArr = this.chars;
                int i2 = this.length;
                this.length = i2 + 1;
                cArr[i2] = '\u00fe';
                markLastChar();
            } else {
                char[] cArr2 = this.chars;
                int i3 = this.length;
                this.length = i3 + 1;
                cArr2[i3] = str.charAt(i);
            }
        }
    }

    public final void appendChar(char c) {
        char[] cArr = this.chars;
        int i = this.length;
        this.length = i + 1;
        cArr[i] = c;
    }

    /**
     * Digits are built backwards in the tail of chars, so the number must fit before that tail.
     * For example, -305 writes '-' at length, builds 5, 0, 3 backwards at the end, copies them
     * forward and adds 4 to length.
     */
    public final void appendInt(int value) {
        int writePos = this.length;
        int value2 = value;
        int startLen = 0;
        int writePos2 = writePos;
        int n = value2;
        char[] token = this.chars;
        if (value2 == 0) {
            int i = writePos2;
            writePos2++;
            token[i] = '0';
            this.length++;
        } else {
            if (n < 0) {
                token[writePos2] = '-';
                writePos2++;
                startLen = 1;
                n = -n;
            }
            // Digits are built at the end of the array, then moved into place
            int order = token.length - 1;
            while (n != 0 && order != 0) {
                token[order] = "0123456789ABCDEF".charAt(n % 10);
                order--;
                n /= 10;
            }
            int order2 = order + 1;
            int temp = writePos2;
            while (true) {
                int temp2 = temp;
                if (order2 >= token.length) {
                    break;
                }
                int orderStart = order2;
                order2++;
                token[temp2] = token[orderStart];
                temp = temp2 + 1;
            }
            this.length += (temp - writePos2) + startLen;
        }
    }

    /**
     * Sets the flag bit of the character just appended and leaves the other bits in that byte
     * unchanged.
     */
    public final void markLastChar() {
        int lastIndex = this.length - 1;
        this.flags[lastIndex >> 3] = (byte) ((this.flags[lastIndex >> 3] & ((byte) (~(1 << (lastIndex & 7))))) | ((byte) (1 << (lastIndex & 7))));
    }
}
