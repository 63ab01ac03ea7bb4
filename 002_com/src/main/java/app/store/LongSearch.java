/*
 * Linear search returning the first index in list from start up to start + length holding value,
 * or -1.
 */
package app.store;

public final class LongSearch {
    public static final int indexOf(final long value, final long[] list, final int start, final int length) {
        final int end = start + length;
        for (int i = start; i < end; i++) {
            if (list[i] == value) return i;
        }
        return -1;
    }
}
