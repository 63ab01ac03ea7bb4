/*
 * Static helpers for 8.8 fixed-point math, where 256 stands for 1.0, a null-aware byte array
 * comparison, and a modulo that gives a non-negative result for a positive divisor.
 */
package com.ralvidor.pykegame;

public class FixedMath {
    public static final byte[] firstLookupKey = new byte[]{(byte) 107, (byte) 105, (byte) 119, (byte) 105};
    public static final byte[] secondLookupKey = new byte[]{(byte) 112, (byte) 108, (byte) 117, (byte) 109};
    public static final byte[] thirdLookupKey = new byte[]{(byte) 102, (byte) 105, (byte) 103, (byte) 0};

    // Division of two 8.8 fixed-point values.
    public static final int divideFixed(int i, int i2) {
        // Widening to long before shifting the dividend 16 left keeps the intermediate from
        // overflowing int. For example, 512 and 256 (2.0 over 1.0) give (512 << 16) / 256 >> 8 =
        // 512. A zero divisor throws ArithmeticException.
        return (int) ((((long) i) << 16) / ((long) i2) >> 8);
    }

    // Square root of an 8.8 fixed-point value by Newton's iteration.
    public static final int sqrtFixed(int a) {
        if (a <= 0) {
            return 0;
        }
        
        // Guess starts at the mean of a and 1.0, then takes twelve Newton steps. For example, a =
        // 1024 (4.0) goes 640, 524, 512 (2.0) and stays there.
        int g = (a + 256) >> 1;
        for (int i = 0; i < 12; i++) {
            g = (g + divideFixed(a, g)) >> 1;
        }
        return g;
    }

    public static final int absValue(int a) {
        return a < 0 ? -a : a;
    }

    public static final boolean bytesEqual(byte[] b1, byte[] b2) {
        // Two nulls count as equal and one null as unequal; otherwise the lengths, then each byte,
        // must match.
        if (b1 == null && b2 == null) {
            return true;
        }
        if (b1 == null && b2 != null) {
            return false;
        }
        if (b1 != null && b2 == null) {
            return false;
        }
        if (b1.length != b2.length) {
            return false;
        }
        for (int i = 0; i < b1.length; i++) {
            if (b1[i] != b2[i]) {
                return false;
            }
        }
        return true;
    }

    public static final int positiveMod(int a, int b) {
        if (a < 0) {
            // Java's % is zero or negative for negative a, so b is added unless the remainder is
            // 0. For example, -7 and 3 give -1 + 3 = 2.
            int r = a % b;
            return r == 0 ? 0 : r + b;
        }
        return a % b;
    }
}
