package com.ralvidor.pykegame;

/**
 * Fixed-size text assembly buffer.
 * A bitmap marks the positions that hold control characters copied in by
 * the shared script decoder.
 */
public class TextBuffer {
	public char[] chars;
	public byte[] flags;
	public int position;
	public TextScript decoder;

	public TextBuffer(int capacity) {
		this(capacity, null);
	}

	public TextBuffer(int capacity, TextScript script) {
		chars = new char[capacity];
		// This holds one bit per character, rounded up; for example, a capacity of 10 needs 2
		// bytes.
		flags = new byte[(capacity >> 3) + 1];
		decoder = script;
	}

	/**
	 * Resets the buffer and clears all markup flags.
	 */
	public final void clear() {
		position = 0;
		for (int i = 0; i < flags.length; i++) {
			flags[i] = 0;
		}
	}

	/**
	 * Returns the current write cursor inside the text buffer.
	 */
	public final int getPosition() {
		return position;
	}

	/**
	 * Sets one bit in the markup bitmap.
	 */
	public final void setFlag(int index, boolean value) {
		byte bit = (byte)(1 << (index & 7));
		// This always sets the bit, since the value argument is ignored.
		flags[index >> 3] = (byte)((flags[index >> 3] & ~bit) | bit);
	}

	public final char getChar(int index) {
		return chars[index];
	}

	public final boolean isSet(int index) {
		return (flags[index >> 3] & (byte)(1 << (index & 7))) != 0;
	}

	/**
	 * Decodes one script entry into the current buffer.
	 */
	public final void renderString(int entryIndex) {
		decoder.drawString(this, entryIndex);
	}

	/**
	 * Appends plain literal text into the fixed-size character array.
	 */
	public final void appendString(String str) {
		int strLength = str.length();
		for (int i = 0; i < strLength; i++) {
			// Nothing checks the capacity, so writing past the end of chars throws
			// ArrayIndexOutOfBoundsException.
			chars[position++] = str.charAt(i);
		}
	}

	public final void appendChar(char ch) {
		chars[position++] = ch;
	}

	/**
	 * Appends a number in decimal.
	 */
	public final void appendNumber(int value) {
		appendDigits(value, 10);
	}

	public final void appendDigits(int value, int radix) {
		position += formatInt(value, chars, position, radix);
	}

	public final void markLast() {
		setFlag(position - 1, true);
	}

	public final int measure(TextRenderer renderer) {
		return renderer.measureText(this);
	}

	/**
	 * Writes an integer in the given radix into a caller-owned array.
	 * The digits are built at the end of the array and then moved to the offset.
	 */
	public static final int formatInt(int value, char[] out, int offset, int radix) {
		if(value == 0) {
			out[offset] = '0';
			return 1;
		}
		int pos = offset;
		if(value < 0) {
			out[pos++] = '-';
			// Integer.MIN_VALUE stays negative after negation, so its digit indexes come out
			// negative.
			value = -value;
		}
		int i = out.length - 1;
		// The digits are built from the end of out backward, so they overwrite the tail of the
		// caller's array. The loop also stops at index 0.
		while(value != 0 && i != 0) {
			out[i] = "0123456789ABCDEF".charAt(value % radix);
			value /= radix;
			i--;
		}
		// After this step i points at the most significant digit, and the copy then moves the
		// digits to start at pos.
		i++;
		while(i < out.length) {
			out[pos] = out[i];
			i++; pos++;
		}
		return pos - offset;
	}
}
