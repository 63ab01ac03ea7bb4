/*
 * Loads a "tb" tile resource: the constructor reads four shorts (width, height, depth, tiles) and
 * then tiles*height*depth bytes into data, and release drops that array.
 */
package com.ralvidor.pykegame;

import io.buffer.BinaryStream;

public class TileData {
	
	public short resourceId;
	
	public short width, height;
	public short depth, tiles;
	
	public byte[] data;

	public TileData(PykeGame game, short id) {
		super();
		
		BinaryStream s;
		
		resourceId=id;
		s=game.loadData(resourceId, "tb");
		if (s!=null) {
			width=(short) s.readShort();
			height=(short) s.readShort();
			depth=(short) s.readShort();
			tiles=(short) s.readShort();
			
			// Width is not part of the byte count; if loadData returns null, every field stays
			// zero and data stays null.
			data=new byte[tiles*height*depth];
			s.readBytes(data);
			s.close();
		}
	}

	/*   Clean up
	 * 
	 */
	
	public final void release() {
		data=null;
	}
}
