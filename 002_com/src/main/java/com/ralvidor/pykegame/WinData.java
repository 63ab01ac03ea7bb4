/*
 * Reads a "win" resource by skipping fixed runs of unsigned shorts. x1, y1, x2 and y2 sit at short
 * positions 7, 14, 22 and 31, and speed and delay follow at 36 and 37. If loadData returns null,
 * every field stays 0.
 */
package com.ralvidor.pykegame;

import io.buffer.BinaryStream;

public final class WinData
{
	public short x1;
	public short y1;
	public short x2;
	public short y2;
	public short speed;
	public short delay;

	public WinData(PykeGame game, short resourceId)
	{
		BinaryStream stream;
		if ((stream = game.loadData(resourceId, "win")) != null)
		{
			stream.readUnsignedShort();
			stream.readUnsignedShort();
			stream.readUnsignedShort();
			stream.readUnsignedShort();
			stream.readUnsignedShort();
			stream.readUnsignedShort();
			stream.readUnsignedShort();
			// The corner values are read unsigned and cast to short, so a stored 0xFFFF becomes
			// -1.
			this.x1 = (short)stream.readUnsignedShort();
			stream.readUnsignedShort();
			stream.readUnsignedShort();
			stream.readUnsignedShort();
			stream.readUnsignedShort();
			stream.readUnsignedShort();
			stream.readUnsignedShort();
			this.y1 = (short)stream.readUnsignedShort();
			stream.readUnsignedShort();
			stream.readUnsignedShort();
			stream.readUnsignedShort();
			stream.readUnsignedShort();
			stream.readUnsignedShort();
			stream.readUnsignedShort();
			stream.readUnsignedShort();
			this.x2 = (short)stream.readUnsignedShort();
			stream.readUnsignedShort();
			stream.readUnsignedShort();
			stream.readUnsignedShort();
			stream.readUnsignedShort();
			stream.readUnsignedShort();
			stream.readUnsignedShort();
			stream.readUnsignedShort();
			stream.readUnsignedShort();
			this.y2 = (short)stream.readUnsignedShort();
			stream.readUnsignedShort();
			stream.readUnsignedShort();
			stream.readUnsignedShort();
			stream.readUnsignedShort();
			// Unlike the corners, speed and delay are read directly as signed shorts.
			this.speed = stream.readShort();
			this.delay = stream.readShort();
			stream.close();
		}
	}

}
