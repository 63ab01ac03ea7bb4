package com.ralvidor.pykegame;

import io.buffer.BinaryStream;

/**
	* Base class for records that read their own fields from a BinaryStream.
	*/
public abstract class Record
{
	/**
	 * Positional and ordering fields shared by every record type.
	 */
	public short posX;
	public short posY;
	public short order;

	public abstract void read(BinaryStream stream);
}
