/*
 * Static helpers for byte arrays and integer math; no method keeps state. The two 32-bit readers
 * decode four bytes with the lowest byte first. readInt32 returns a signed int, and readUInt32
 * returns an unsigned value widened to long. isqrt works in 8.8 fixed point, the scale Camera uses
 * for positions.
 */
package com.ralvidor.pykegame;

public final class ByteUtil {
    public static final byte[] tag = new byte[]{'h', 'e', 'r', 'o'};

    public static void fillDoubling(byte[] data, byte value) {
        int length = data.length;
        if (length > 0) {
            data[0] = 0;
        }
        // Copies the already filled prefix forward, doubling it each pass.
        int filled = 1;
        while (filled < length) {
            int count = length - filled;
            // The last pass copies only what is left: for length 5 the passes copy 1, 2 and then 1
            // element, so filled goes 1, 2, 4, 8 and the loop stops.
            if (count >= filled) {
                count = filled;
            }
            System.arraycopy(data, 0, data, filled, count);
            filled += filled;
        }
    }

    public static int isqrt(int value) {
        if (value <= 0) {
            return 0;
        }
        // Newton's method, twelve iterations.
        int root = (value + 256) >> 1;
        int step = 0;
        while (step < 12) {
            root = ((root + ((int)((((long)value) << 16) / root >> 8))) >> 1);
            step += 1;
        }
        return root;
    }

    public static int abs(int value) {
        // For Integer.MIN_VALUE the negation overflows and the result stays negative.
        if (value < 0) {
            return -value;
        }
        return value;
    }

    public static long readUInt32(byte[] data, int offset) {
        // Masking with 0xffffffffL turns the int sum into an unsigned value, so bytes FF FF FF FF
        // read as 4294967295 here but as -1 through readInt32.
        return ((((((data[offset] & 255) + ((data[(offset + 1)] & 255) << 8)) + ((data[(offset + 2)] & 255) << 16)) + ((data[(offset + 3)] & 255) << 24)) & 0xffffffffL));
    }

    public static int readInt32(byte[] data, int offset) {
        return (((((data[offset] & 255) + ((data[(offset + 1)] & 255) << 8)) + ((data[(offset + 2)] & 255) << 16)) + ((data[(offset + 3)] & 255) << 24)));
    }

    public static short readUByte(byte[] data, int offset) {
        return ((short)(data[offset] & 255));
    }

    public static byte readByte(byte[] data, int offset) {
        return data[offset];
    }

    public static boolean arraysEqual(byte[] first, byte[] second) {
        // Two null arrays count as equal, and one null against a non-null is unequal; otherwise
        // the lengths must match and then every element.
        if (first == null && second == null) {
            return true;
        }
        if (first == null && second != null) {
            return false;
        }
        if (first != null && second == null) {
            return false;
        }
        if ((first.length) != (second.length)) {
            return false;
        }
        int index = 0;
        while (index < (first.length)) {
            if ((first[index]) != (second[index])) {
                return false;
            }
            index += 1;
        }
        return true;
    }
}
