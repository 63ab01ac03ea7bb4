/*
 * Reads the "tb" resource with the given id: four ints for origin, width, height and depth, then
 * depth*width*height bytes of tile data.
 */
package com.ralvidor.pykegame;

/**
 * Represents a single tile map (for tile based map layer).
 *
 */
public final class TileMap {
	
	/**
	 * Tile map data.
	 */
	public byte[] data;
	
	public short tileId;
	
	public short originX;
	
	public short width;
	
	public short height;
	
	public short depth;
	
	public TileMap(final PykeGame game, final short id) {
		
		tileId = id;
		
		final com.ralvidor.DataStream r;

		// If the resource fails to open, every field except tileId keeps its default and data
		// stays null.
		if ((r = game.openResource(id, "tb")) != null) {
			originX = (short)r.readInt(); 
			width = (short)r.readInt();
			height = (short)r.readInt();
			depth = (short)r.readInt();
			data = new byte[depth * width * height];
			r.readFully(data);
			r.close();
		}
	}
	
	public final void clearData() {
		this.data = null;
	}
}
