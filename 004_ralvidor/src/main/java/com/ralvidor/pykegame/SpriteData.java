/*
 * Loads one sprite's header, pixel bytes, palette and tile map from the "ts" resource of an id.
 * Before that, it stores the id's named resource in game.resources at game.resourceSlot. If
 * openResource returns null, every field keeps its default. release drops the three arrays but
 * keeps the header values.
 */
package com.ralvidor.pykegame;

public final class SpriteData {
	public short xOffset;
	public short yOffset;
	public short frameWidth;
	public short frameHeight;
	public short flags;
	public short cols;
	public short rows;
	public short tileCols;
	public short tileRows;
	public byte[] pixels;
	public byte[] palette;
	public byte[] tileMap;
	public boolean hasPalette;

	public SpriteData(PykeGame game, short id) {
		load(this, game, id);
	}

	private static void load(SpriteData data, PykeGame game, short id) {
		game.resources[game.resourceSlot] = com.ralvidor.ui.ResourceLoader
				.load(LevelTable.resourceNames[id]);
		com.ralvidor.DataStream reader;
		if ((reader = game.openResource(id, "ts")) != null) {
			data.xOffset = (short) reader.readUnsignedShort();
			data.yOffset = (short) reader.readUnsignedShort();
			data.frameWidth = (short) reader.readUnsignedShort();
			data.frameHeight = (short) reader.readUnsignedShort();
			data.flags = reader.readShort();
			data.cols = (short) reader.readUnsignedShort();
			data.rows = (short) reader.readUnsignedShort();
			data.tileCols = (short) reader.readUnsignedShort();
			data.tileRows = (short) reader.readUnsignedShort();
			// pixels and palette both hold cols times rows bytes, e.g. 4 by 3 gives 12 each.
			int count = data.cols * data.rows;
			data.pixels = new byte[count];
			reader.readFully(data.pixels);
			data.palette = new byte[count];
			// A flag byte after the pixels tells whether a stored palette follows.
			data.hasPalette = (reader.readUnsignedByte() != 0);
			int idx;
			if (data.hasPalette) {
				reader.readFully(data.palette);
			} else {
				// without a stored palette each index maps to itself
				for (idx = 0; idx < count; idx++)
					data.palette[idx] = ((byte) idx);
			}
			// The tile map is read last: tileCols times tileRows bytes.
			data.tileMap = new byte[data.tileCols * data.tileRows];
			reader.readFully(data.tileMap);
			reader.close();
		}
	}

	public final void release() {
		this.pixels = null;
		this.palette = null;
		this.tileMap = null;
	}
}
