/*
 * Reads four bytes from a BinaryStream into first, second, third and fourth, in that order.
 */
package com.ralvidor.pykegame;

import io.buffer.BinaryStream;

public final class ByteRecord extends Record
{

	public byte first;
	public byte second;
	public byte third;
	public byte fourth;

	public final void read(BinaryStream stream)
	{
		first = stream.readByte();
		second = stream.readByte();
		third = stream.readByte();
		fourth = stream.readByte();
	}
}
