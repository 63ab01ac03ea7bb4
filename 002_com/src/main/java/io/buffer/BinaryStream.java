/*
 * Reads and writes little-endian values, either against a byte array window set by setBuffer or
 * against an InputStream and OutputStream. The array takes priority for reads, while writes go to
 * the array and then also to the output stream when both are set. Position counts from offset, and
 * each access checks it against limit after advancing. Most methods store a failure in error and
 * return 0, so callers check error after a sequence of calls; readBoolean and writeBoolean throw
 * it instead. reset clears all state and closes both streams.
 */
package io.buffer;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Little-endian reader/writer working either on a byte array window or on streams.
 * I/O failures are stored in {@link #error} instead of being thrown.
 */
public final class BinaryStream {
    /**
     * When non-null, reads and fillBuffer use it instead of input; writes go here and also to
     * output if that is set.
     */
    public byte[] buffer;
    /**
     * position is relative to offset, so the next byte touched is buffer[offset + position]; it
     * only moves in array mode.
     */
    public int position, offset;
    public InputStream input;
    public OutputStream output;
    /**
     * Holds the last failure; successful calls do not clear it and only reset does, so one check
     * after several calls catches a failure in any of them.
     */
    public IOException error;
    /**
     * Number of bytes available from offset; an access that would move position past it fails with
     * EOFException.
     */
    private int limit;

    /**
     * Calls reset first, so attached streams are closed and error is cleared. For example,
     * setBuffer(b, 10, 4) makes the next readInt decode b[10] to b[13], and a second readInt
     * fails.
     */
    public final void setBuffer(final byte[] data, final int off, final int len) {
        reset();
        this.buffer = data;
        this.offset = off;
        this.limit = len;
        this.position = 0;
    }

    /**
     * Also drops any buffer, which switches reads to stream mode.
     */
    public final void setInputStream(final InputStream in) {
        reset();
        this.input = in;
    }

    /**
     * Close failures are ignored so that resetting always completes.
     */
    public final void reset() {
        if (this.input != null) {
            try {
                this.input.close();
            } catch (final IOException e) {
            }
            this.input = null;
        }
        if (this.output != null) {
            try {
                this.output.close();
            } catch (final IOException e) {
            }
            this.output = null;
        }
        this.buffer = null;
        this.offset = 0;
        this.limit = 0;
        this.position = 0;
        this.error = null;
    }

    public final void close() { reset(); }

    /**
     * position is advanced before the bounds check, so a failed read still leaves it one past
     * limit.
     */
    public final byte readByte() {
        try {
            if (this.buffer != null) {
                final int index = this.offset + this.position++;
                if (this.position > this.limit) throw new EOFException();
                return this.buffer[index];
            }
            // At end of stream an EOFException is recorded in error and 0 is returned.
            if (this.input != null) return (byte) this.readStream();
        } catch (final IOException e) { this.error = e; return 0; }
        // Reached only when neither a buffer nor an input stream is set.
        throw new NullPointerException();
    }

    public final short readUnsignedByte() {
        try {
            if (this.buffer != null) {
                final int index = this.offset + this.position++;
                if (this.position > this.limit) throw new EOFException();
                return (short) (this.buffer[index] & 0xFF);
            }
            // End of stream is recorded as an EOFException rather than returned as a value.
            if (this.input != null) return (short) (this.readStream() & 0xFF);
        } catch (final IOException e) { this.error = e; return 0; }
        throw new NullPointerException();
    }

    /**
     * Decodes with the lowest byte first: bytes 01 02 03 04 give 0x04030201. In the stream branch
     * Java evaluates the operands left to right, so the first byte read is the least significant;
     * an end of stream part-way leaves the earlier bytes consumed.
     */
    public final int readInt() {
        try {
            if (this.buffer != null) {
                final int index = this.offset + this.position;
                this.position += 4;
                if (this.position > this.limit) throw new EOFException();
                return ((this.buffer[index + 3] & 0xFF) << 24)
                     | ((this.buffer[index + 2] & 0xFF) << 16)
                     | ((this.buffer[index + 1] & 0xFF) << 8)
                     | (this.buffer[index]     & 0xFF);
            }
            if (this.input != null)
                return (this.readStream() & 0xFF)
                     | ((this.readStream() & 0xFF) << 8)
                     | ((this.readStream() & 0xFF) << 16)
                     | ((this.readStream() & 0xFF) << 24);
        } catch (final IOException e) { this.error = e; return 0; }
        throw new NullPointerException();
    }

    /**
     * Sign-extends the result: bytes FF 7F give 0x7FFF, while FF FF give -1.
     */
    public final short readShort() {
        try {
            if (this.buffer != null) {
                final int index = this.offset + this.position;
                this.position += 2;
                if (this.position > this.limit) throw new EOFException();
                return (short) (((this.buffer[index + 1] & 0xFF) << 8)
                              | (this.buffer[index]     & 0xFF));
            }
            if (this.input != null)
                return (short) ((this.readStream() & 0xFF)
                              | ((this.readStream() & 0xFF) << 8));
        } catch (final IOException e) { this.error = e; return 0; }
        throw new NullPointerException();
    }

    /**
     * The cast to char yields the unsigned 16-bit value, so bytes FF FF become 65535.
     */
    public final char readChar() { return (char) this.readShort(); }

    /**
     * The int is widened to long with sign extension and then masked, so bytes FF FF FF FF give
     * 4294967295 instead of -1.
     */
    public final long readUnsignedInt() {
        try {
            if (this.buffer != null) {
                final int index = this.offset + this.position;
                this.position += 4;
                if (this.position > this.limit) throw new EOFException();
                return (long)(
                    ((this.buffer[index + 3] & 0xFF) << 24)
                  | ((this.buffer[index + 2] & 0xFF) << 16)
                  | ((this.buffer[index + 1] & 0xFF) << 8)
                  | (this.buffer[index]     & 0xFF)
                ) & 0xFFFFFFFFL;
            }
            if (this.input != null)
                return (long)(
                    (this.readStream() & 0xFF)
                  | ((this.readStream() & 0xFF) << 8)
                  | ((this.readStream() & 0xFF) << 16)
                  | ((this.readStream() & 0xFF) << 24)
                ) & 0xFFFFFFFFL;
        } catch (final IOException e) { this.error = e; return 0; }
        throw new NullPointerException();
    }

    /**
     * Unlike readShort, the int result is not narrowed, so it stays within 0 to 65535.
     */
    public final int readUnsignedShort() {
        try {
            if (this.buffer != null) {
                final int index = this.offset + this.position;
                this.position += 2;
                if (this.position > this.limit) throw new EOFException();
                return (this.buffer[index]     & 0xFF)
                     | ((this.buffer[index + 1] & 0xFF) << 8);
            }
            if (this.input != null)
                return (this.readStream() & 0xFF)
                     | ((this.readStream() & 0xFF) << 8);
        } catch (final IOException e) { this.error = e; return 0; }
        throw new NullPointerException();
    }

    /**
     * An EOFException in the array branch jumps to the catch, so the output stream is then not
     * written. The top-byte mask and shift sign-extend, but the byte cast keeps only the low eight
     * bits.
     */
    public final void writeInt(final int value) {
        try {
            if (this.buffer != null) {
                final int index = this.offset + this.position;
                this.position += 4;
                if (this.position > this.limit) throw new EOFException();
                this.buffer[index]     = (byte) (value & 0xFF);
                this.buffer[index + 1] = (byte) ((value & 0xFF00)        >> 8);
                this.buffer[index + 2] = (byte) ((value & 0xFF0000)      >> 16);
                this.buffer[index + 3] = (byte) ((value & 0xFF000000)    >> 24);
            }
            if (this.output != null) {
                this.output.write((byte) (value & 0xFF));
                this.output.write((byte) ((value & 0xFF00)     >> 8));
                this.output.write((byte) ((value & 0xFF0000)   >> 16));
                this.output.write((byte) ((value & 0xFF000000) >> 24));
            }
        } catch (final IOException e) { this.error = e; }
    }

    /**
     * Writes the low byte first, the order readShort and readUnsignedShort decode.
     */
    public final void writeShort(final short value) {
        try {
            if (this.buffer != null) {
                final int index = this.offset + this.position;
                this.position += 2;
                if (this.position > this.limit) throw new EOFException();
                this.buffer[index]     = (byte) (value & 0xFF);
                this.buffer[index + 1] = (byte) ((value & 0xFF00) >> 8);
            }
            if (this.output != null) {
                this.output.write((byte) (value & 0xFF));
                this.output.write((byte) ((value & 0xFF00) >> 8));
            }
        } catch (final IOException e) { this.error = e; }
    }

    /**
     * Writes to the array window and, if set, to the output stream; a failure lands in error.
     */
    public final void writeByte(final byte value) {
        try {
            if (this.buffer != null) {
                final int index = this.offset + this.position++;
                if (this.position > this.limit) throw new EOFException();
                this.buffer[index] = value;
            }
            if (this.output != null) this.output.write(value);
        } catch (final IOException e) { this.error = e; }
    }

    /** One byte, non-zero is true. */
    public final boolean readBoolean() throws IOException {
        final byte value = this.readByte();
        // error is never cleared by a successful read, so an error left by an earlier call also
        // makes this throw.
        if (this.error != null) throw this.error;
        return value != 0;
    }

    /**
     * Unlike the other writers, it both records the failure and rethrows it.
     */
    public final void writeBoolean(final boolean value) throws IOException {
        try {
            if (this.buffer != null) {
                final int index = this.offset + this.position++;
                if (this.position > this.limit) throw new EOFException();
                this.buffer[index] = (byte) (value ? 1 : 0);
            }
            if (this.output != null) this.output.write(value ? 1 : 0);
        } catch (final IOException e) { this.error = e; throw e; }
    }

    /** Little-endian, low int first. */
    public final long readLong() {
        // The mask stops a negative low half from sign-extending over the high half: a low int of
        // -1 and a high int of 0 give 4294967295.
        final long low = this.readInt() & 0xFFFFFFFFL;
        return low | ((long) this.readInt() << 32);
    }

    /**
     * Writes the low int first so readLong restores it; the unsigned shift brings the high half
     * down without sign bits.
     */
    public final void writeLong(final long value) {
        this.writeInt((int) value);
        this.writeInt((int) (value >>> 32));
    }

    /**
     * Reads exactly out.length bytes; a failure goes to error instead of being thrown.
     */
    public final void readBytes(final byte[] out) {
        try {
            this.readFully(out);
        } catch (final IOException e) {
            this.error = e;
        }
    }

    /**
     * Ignored in stream mode. No range check is made here; the next read or write checks the new
     * position against limit.
     */
    public final void setPosition(final int value)  {
        if (this.buffer != null) {
            this.position = value;
        }
    }

    /**
     * A negative value moves back within the window.
     */
    public final void skip(final int value) { this.setPosition(this.position + value); }

    /**
     * Turns the -1 end marker of InputStream.read into an EOFException, so callers never decode it
     * as a byte.
     */
    private int readStream() throws IOException {
        final int value = this.input.read();
        if (value < 0) throw new EOFException();
        return value;
    }

    private void readFully(final byte[] b) throws IOException {
        this.fillBuffer(b, 0, b.length);
        if (this.error != null) throw this.error;
    }

    /**
     * In array mode the remaining length is checked before copying, so an EOF leaves position
     * unchanged. A stored error from any earlier call is thrown at the end even when this copy
     * succeeded.
     */
    private void fillBuffer(final byte[] bytes, final int offset, final int len) throws IOException {
        if (this.buffer != null) {
            if (len > this.limit - this.position) throw new EOFException();
            java.lang.System.arraycopy(this.buffer, this.offset + this.position, bytes, offset, len);
            this.position += len;
        }
        int read;
        // A single read() may legally return fewer bytes than asked, so reading loops until filled.
        if (this.input != null) {
            int done = 0;
            while (done < len) {
                read = this.input.read(bytes, offset + done, len - done);
                // A -1 before len bytes arrive means the stream ended early.
                if (read < 0) throw new EOFException();
                done += read;
            }
        }
        if (this.error != null) throw this.error;
    }
}
