/*
 * Loads a "cs" resource into a byte array: a header of three unsigned ints, two unsigned bytes and
 * an unsigned short comes before the payload, and the header's second int sets the payload length.
 */
package com.ralvidor.pykegame;

import io.buffer.BinaryStream;

public final class DataBlock
{
	public byte [] data;
	public int count;
	public int length;
	public short id;
	public boolean compressed;

	public DataBlock(PykeGame game, short resourceId)
	{
		this.id = resourceId;
		BinaryStream stream;
		// If loadData returns null, only id is set and data stays null.
		if ((stream = game.loadData(resourceId, "cs")) != null)
		{
			stream.readUnsignedInt();
			this.length = (int)stream.readUnsignedInt();
			this.count = (int)stream.readUnsignedInt();
			stream.readUnsignedByte();
			this.compressed = stream.readUnsignedByte() != 0;
			stream.readUnsignedShort();
			this.data = new byte[this.length];
			stream.readBytes(this.data);
			stream.close();
		}
	}

	public final void release()
	{
		// Drops the payload so its memory can be reclaimed.
		this.data = (byte[])null;
	}

}
