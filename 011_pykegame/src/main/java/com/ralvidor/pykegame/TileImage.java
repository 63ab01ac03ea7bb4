/*
 * Loads a tile sheet by id through loadScript with suffix "tb": four unsigned shorts, then
 * rows*height*columns pixel bytes. For example, 4 columns, 2 rows and height 16 give 128 bytes. If
 * loading returns null, pixels stays null.
 */
package com.ralvidor.pykegame;

import com.ralvidor.DataReader;

public final class TileImage {
	public short tileId;
	public byte [] pixels;
	public short width, height;
	public short columns, rows;
	
	public TileImage(PykeGame game, short id) {
		tileId = id;
		DataReader reader;
		if (null != (reader = game.loadScript(id, "tb"))) {
			width = (short)reader.readUnsignedShort();
			height = (short)reader.readUnsignedShort();
			columns = (short)reader.readUnsignedShort();
			rows = (short)reader.readUnsignedShort();
	        pixels = new byte [rows * height * columns];
	        reader.readFully(pixels);
	        reader.close();
		}
	}
	
	public final void release() {
		pixels = null;
	}
}
