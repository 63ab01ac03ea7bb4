/*
 * Fixed-capacity character buffer with a parallel bit set holding one bit per character position.
 * The append methods write at length and advance it, so writing past capacity throws
 * ArrayIndexOutOfBoundsException. markEnd sets the bit of the last written character. clear resets
 * length and all bits but leaves chars untouched. notifyListener passes a position to the
 * TextScript listener.
 */
package com.ralvidor.pykegame;

public final class TextBuffer {

    public char[] chars;
    public byte[] bits;
    public int length;
    public TextScript listener;

    public TextBuffer(int capacity) {
        this(capacity, null);
    }

    public TextBuffer(int capacity, TextScript listener) {
        chars = new char[capacity];
        // One bit per character, rounded up: capacity 20 gives 3 bytes, or 24 bits.
        bits = new byte[(capacity >> 3) + 1];
        this.listener = listener;
    }

    public final void clear() {
        length = 0;
        for (int i = 0; i < bits.length; i++)
            bits[i] = 0;
    }

    private void setBit(int i) {
        // Bit i lives at bit i&7 of byte i>>3; i=10 is byte 1 with mask 4.
        byte mask = (byte) (1 << (i & 7));
        byte invMask = (byte) ~mask;
        bits[i >> 3] = (byte) ((bits[i >> 3] & invMask) | mask);
    }

    public final char charAt(int i) {
        return chars[i];
    }

    public final boolean isBitSet(int i) {
        return (bits[i >> 3] & (1 << (i & 7))) != 0;
    }

    public final void notifyListener(int i) {
        // Requires a listener, which the one-argument constructor leaves null.
        listener.draw(this, i);
    }

    public final void appendString(String s) {
        for (int i = 0, n = s.length(); i < n; i++)
            chars[length++] = s.charAt(i);
    }

    public final void appendChar(char c) {
        chars[length++] = c;
    }

    public final void appendInt(int value) {
        appendNumber(value, 10);
    }

    private void appendNumber(int value, int radix) {
        length += formatInt(value, chars, length, radix);
    }

    public final void markEnd() {
        // At least one character must have been appended first.
        setBit(length - 1);
    }

    // Digits are built from the end of the buffer backwards, then moved to offset.
    private static int formatInt(int value, char[] out, int offset, int radix) {
        if (value == 0) {
            out[offset] = '0';
            return 1;
        }
        int sign = 0;
        if (value < 0) {
            // The '-' is written straight at offset, so the count returned below adds sign for it.
            out[offset++] = '-';
            value = -value;
            sign = 1;
        }
        // The tail of the same chars array serves as scratch, so any characters stored there are
        // overwritten.
        int i = out.length - 1;
        while (value != 0 && i != 0) {
            out[i] = "0123456789ABCDEF".charAt(value % radix);
            value /= radix;
            i--;
        }
        int src = i + 1;
        int dst = offset;
        while (src < out.length)
            out[dst++] = out[src++];
        // For -42 with radix 10 into a 32-char array at offset 5: '-' goes to 5, '2' to 31 and '4'
        // to 30, digits are copied to 6 and 7, and the method returns 2+1=3.
        return dst - offset + sign;
    }
}
