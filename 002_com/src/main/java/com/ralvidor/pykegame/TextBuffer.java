package com.ralvidor.pykegame;

/**
	* Fixed-capacity character buffer with a parallel bitset that marks single positions.
	* The contents are handed to a TextSink when emit is called.
	*/
public final class TextBuffer
{
	public char[] chars;
	public byte[] bits;
	public int position;
	public TextSink sink;

	public TextBuffer(int capacity)
	{
		this(capacity, null);
	}

	public TextBuffer(int capacity, TextSink sink)
	{
		chars = new char[capacity];
		// One bit per character, rounded up with a spare byte; e.g. capacity 16 gives 3 bytes.
		bits = new byte[(capacity >> 3) + 1];
		this.sink = sink;
	}

	/**
	 * Clears the position and all marks; characters are left in place and are overwritten by later
	 * appends.
	 */
	public final void reset()
	{
		position = 0;
		for (int i = 0; i < bits.length; i++)
		{
			bits[i] = 0;
		}
	}

	private void setBit(int index)
	{
		byte mask = (byte)(1 << (index & 7));
		// Sets one bit and leaves the other bits of that byte as they were.
		bits[index >> 3] = (byte)((bits[index >> 3] & (byte)~mask) | mask);
	}

	public final char charAt(int index)
	{
		return chars[index];
	}

	public final boolean isBitSet(int index)
	{
		return (bits[index >> 3] & (byte)(1 << (index & 7))) != 0;
	}

	public final void emit(int context)
	{
		sink.drawText(this, context);
	}

	/**
	 * Append methods do no capacity check; writing past the end throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final void appendString(String value)
	{
		int length = value.length();
		for (int i = 0; i < length; i++)
		{
			chars[position++] = value.charAt(i);
		}
	}

	public final void appendChar(char value)
	{
		chars[position++] = value;
	}

	public final void appendInt(int value)
	{
		appendIntRadix(value, 10);
	}

	private void appendIntRadix(int value, int radix)
	{
		position += formatInt(value, chars, position, radix);
	}

	/**
	 * Marks the most recently appended character; called on an empty buffer it indexes -1.
	 */
	public final void markLast()
	{
		setBit(position - 1);
	}

	/**
	 * Writes the digits into the end of the buffer first, then moves them to the offset.
	 * Returns the number of characters written.
	 */
	private static int formatInt(int value, char[] buffer, int offset, int radix)
	{
		if (value == 0)
		{
			buffer[offset] = '0';
			return 1;
		}
		int read = offset;
		int dst;
		if (value < 0)
		{
			buffer[offset++] = '-';
			// Integer.MIN_VALUE stays negative after negation.
			value = -value;
		}
		for (dst = buffer.length - 1; value != 0 && dst != 0; --dst)
		{
			buffer[dst] = "0123456789ABCDEF".charAt(value % radix);
			value /= radix;
		}
		for (dst++; dst < buffer.length; offset++, dst++)
		{
			buffer[offset] = buffer[dst];
		}
		return offset - read;
	}
}
