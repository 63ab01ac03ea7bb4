/*
 * Turns a map layout into blocks that can be drawn and queried. load reads the layout, takes from
 * the game's cache the tile set named by the layout's version, fetches the image and sheet for
 * index, and expands every layout cell into a grid of block values mapped through the game's
 * tileIndexMap. getTile answers lookups on that grid from fixed-point positions. draw hands off to
 * the TileRenderer that setIndex creates, or else draws each visible block itself. unload returns
 * the tile set to the cache and drops the grid.
 */
package com.ralvidor.pykegame;

import io.buffer.BinaryStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
	public int index;
	public GameField level;
	public MapData layout;
	public TileSet tileSet;
	public Image tileImage;
	public Image altImage;
	public TileSheet tileSheet;
	/**
	 * Block values indexed [row][column] in block units, filled by load and cleared by unload.
	 */
	private byte[][] tiles;
	/**
	 * Read only by getTile.
	 */
	public int clampY;
	public int tileWidth;
	public int tileHeight;
	/**
	 * Pixel size of one block for getTile's lookup, copied from the tile sheet by load.
	 */
	public int cellWidth;
	public int cellHeight;
	/**
	 * Map size counted in blocks (cells times blocks per cell); these size tiles and bound
	 * getTile.
	 */
	public int mapPixelWidth;
	public int mapPixelHeight;
	/**
	 * Created by setIndex; while it is set, draw delegates to it.
	 */
	private TileRenderer viewport;

	public TileMap(GameField level)
	{
		layout = new MapData();
		new BinaryStream();
		this.level = level;
	}

	public final void setIndex(int index)
	{
		this.index = index;
		viewport = new TileRenderer();
	}

	/**
	 * Draws the visible part of the map. Rows above or below the map repeat the last
	 * wrapTop / wrapBottom rows; columns past the right edge repeat only if the layout wraps.
	 */
	public final void draw(Graphics graphics, int cameraX, int cameraY, int wrapTop, int wrapBottom)
	{
		if (viewport != null)
		{
			viewport.scroll(cameraX, cameraY, wrapTop, wrapBottom);
			viewport.draw(graphics);
			return;
		}
		else if (layout != null)
		{
			int screenWidth = this.level.game.gameWidth;
			int screenHeight = this.level.game.gameHeight;
			// A cell spans tileSet.cellHeight blocks across and tileSet.cellCount blocks down, and
			// each block is tileSheet.pixelWidth by pixelHeight pixels.
			int cellPixelWidth = ((int)this.tileSet.cellHeight * this.tileSheet.pixelWidth);
			int cellPixelHeight = ((int)this.tileSet.cellCount * this.tileSheet.pixelHeight);
			int startCol = cameraX / cellPixelWidth;
			int startRow = cameraY / cellPixelHeight;
			// Two extra cells cover the partial cells at both screen edges; e.g. a 176-pixel
			// screen with 32-pixel cells gives 5 + 2 columns.
			int visibleCols = screenWidth / cellPixelWidth + 2;
			int visibleRows = screenHeight / cellPixelHeight + 2;
			int cellIndexX = cameraX % cellPixelWidth;
			int cellIndexY = cameraY % cellPixelHeight;
			int mapTileRow = startRow;
			int mapTileCol = startCol;
			int endCol = visibleCols;
			int endRow = visibleRows;
			// Integer division rounds toward zero, so a negative cameraY falls in the row below;
			// stepping back one row brings the partly visible cell above into the loop, while
			// drawY still counts from startRow.
			if (cameraY < 0)
			{
				mapTileRow--;
			}
			for (int tileRow = mapTileRow; tileRow < mapTileRow + endRow; tileRow++)
			{
				int adjustedTileRow = tileRow;
				// With wrapTop positive, rows above the map are folded into range by
				// PykeGame.positiveMod over wrapTop; otherwise they are skipped.
				if (tileRow < 0)
				{
					if (wrapTop > 0)
					{
						adjustedTileRow = PykeGame.positiveMod(tileRow, wrapTop);
					}
					else
					{
						continue;
					}
				}
				else if (tileRow >= this.layout.height)
				{
					if (wrapBottom > 0)
					{
						// E.g. with height 10 and wrapBottom 2, row 10 becomes 8 + positiveMod(0,
						// 2).
						adjustedTileRow = this.layout.height - wrapBottom + PykeGame.positiveMod(tileRow - this.layout.height, wrapBottom);
					}
					else
					{
						continue;
					}
				}
				for (int tileCol = mapTileCol; tileCol < mapTileCol + endCol; tileCol++)
				{
					// Columns left of the map are never drawn. Columns past the right edge wrap by
					// plain modulo when the layout wraps, since tileCol is then positive.
					if (tileCol >= 0)
					{
						int adjustedTileCol = tileCol;
						if (tileCol >= this.layout.width)
						{
							if (this.layout.wrapping)
							{
								adjustedTileCol = tileCol % this.layout.width;
							}
							else
							{
								continue;
							}
						}
						int blockOffset = this.getBlockOffset(adjustedTileCol + adjustedTileRow * this.layout.width);
						for (int blockY = 0; blockY < this.tileSet.cellCount; blockY++)
						{
							int drawY = (tileRow - startRow) * cellPixelHeight - cellIndexY + blockY * this.tileSheet.pixelHeight;
							// Blocks that lie wholly off screen are culled; a block at drawY of 1
							// - pixelHeight still shows one row.
							if (drawY > -this.tileSheet.pixelHeight && drawY < screenHeight)
							{
								for (int blockX = 0; blockX < this.tileSet.cellHeight; blockX++)
								{
									int drawX = (tileCol - startCol) * cellPixelWidth - cellIndexX + blockX * this.tileSheet.pixelWidth;
									if (drawX > -this.tileSheet.pixelWidth && drawX < screenWidth)
									{
										// Block value 255 marks an empty block and draws nothing.
										int tileIndex = this.tileSet.pixelData[blockOffset + blockX + blockY * this.tileSet.cellHeight] & 0xFF;
										boolean shouldRender = tileIndex != 255;
										byte altSource = 0;
										if (shouldRender)
										{
											altSource = this.tileSheet.altFlags[tileIndex];
										}
										if (shouldRender)
										{
											Image currentImage = this.tileImage;
											// altImage replaces tileImage only for blocks whose
											// altFlags entry is 0.
											if (this.altImage != null && altSource == 0)
											{
												currentImage = this.altImage;
											}
											// The sheet is a grid that is columns blocks wide;
											// e.g. cellValue 19 with 8 columns draws the source
											// block at column 3, row 2.
											byte cellValue = this.tileSheet.cellIndex[tileIndex];
											graphics.drawRegion(
												currentImage,
												cellValue % this.tileSheet.columns * this.tileSheet.pixelWidth,
												cellValue / this.tileSheet.columns * this.tileSheet.pixelHeight,
												this.tileSheet.pixelWidth,
												this.tileSheet.pixelHeight,
												0,
												drawX,
												drawY,
												0
											);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// Restores a full-screen clip; the delegated path returns before reaching this.
		graphics.setClip(0, 0, this.level.game.gameWidth, this.level.game.gameHeight);
	}

	public final void load(short mapId)
	{
		// Order matters: the layout loads first because its version picks the tile set from the
		// cache, and index, set by setIndex, picks the image and sheet.
		this.layout.load(this.level.game, mapId);
		this.tileSet = (TileSet)this.level.game.tileCache.get(this.layout.version);
		this.tileImage = this.level.game.getImage(this.index);
		this.tileSheet = this.level.game.getSlot(this.index);
		if (this.viewport != null)
		{
			this.viewport.setMap(this);
		}
		this.tileWidth = (int)this.tileSet.cellHeight;
		this.tileHeight = (int)this.tileSet.cellCount;
		this.cellWidth = this.tileSheet.cellWidth;
		this.cellHeight = this.tileSheet.cellHeight;
		this.mapPixelWidth = this.layout.width * this.tileWidth;
		this.mapPixelHeight = this.layout.height * this.tileHeight;
		// E.g. a layout of 20 by 15 cells with 2 by 2 blocks per cell gives 30 rows of 40 blocks.
		this.tiles = new byte[this.mapPixelHeight][this.mapPixelWidth];
		
		for (int mapRow = 0; mapRow < this.layout.height; mapRow++)
		{
			for (int mapCol = 0; mapCol < this.layout.width; mapCol++)
			{
				int blockOffset = getBlockOffset(mapCol + mapRow * this.layout.width);
				for (int pixelRow = 0; pixelRow < tileHeight; pixelRow++)
				{
					for (int pixelCol = 0; pixelCol < tileWidth; pixelCol++)
					{
						byte tileIndex = this.tileSet.pixelData[blockOffset + pixelCol + pixelRow * tileWidth];
						// Each block's tile-set value is translated through the game's
						// tileIndexMap before it is stored.
						this.tiles[mapRow * tileHeight + pixelRow][mapCol * tileWidth + pixelCol] = this.level.game.tileIndexMap[tileIndex];
					}
				}
			}
		}
	}

	public final void unload()
	{
		if (this.layout != null)
		{
			this.layout.clear();
		}
		// Once tiles is null, getTile cannot be used until the next load.
		this.level.game.tileCache.release(this.tileSet);
		this.tiles = (byte[][])null;
	}

	public final int getBlockOffset(int cellIndex)
	{
		// Start of a cell's block grid in tileSet.pixelData, found as the layout's tile number
		// times the blocks per cell; e.g. tile 3 with 2 by 2 cells starts at 12.
		return this.layout.tiles[cellIndex] * this.tileSet.cellHeight * this.tileSet.cellCount;
	}

	/**
	 * Looks up the tile at a fixed-point position (8 fractional bits). Columns outside the map
	 * return 1.
	 */
	public final int getTile(int pixelX, int pixelY)
	{
		// The shift drops the 8 fractional bits and the division by block width gives the column;
		// e.g. pixelX 5120 is pixel 20, which is column 2 with 8-pixel blocks.
		int tileX = (pixelX >> 8) / cellWidth;
		if (tileX < 0 || tileX >= mapPixelWidth)
		{
			return 1;
		}
		int tileY = (pixelY >> 8) / cellHeight;
		// With clampY positive, positions above the map read row 0; other rows outside the map
		// return 1.
		if (pixelY < 0 && clampY > 0)
		{
			tileY = 0;
		}
		if (tileY < 0 || tileY >= mapPixelHeight)
		{
			return 1;
		}
		// The stored byte widens to int, so values above 127 come back negative.
		return tiles[tileY][tileX];
	}

	public final int getPixelWidth()
	{
		if (this.layout != null && this.tileSet != null && this.tileSheet != null)
		{
			// Pixel width is blocks per cell times the sheet's cellWidth times the number of cells
			// across; it returns 0 until layout, tile set and sheet are all present.
			return this.tileSet.cellHeight * this.tileSheet.cellWidth * this.layout.width;
		}
		return 0;
	}

	public final int getPixelHeight()
	{
		if (this.layout != null && this.tileSet != null && this.tileSheet != null)
		{
			return this.tileSet.cellCount * this.tileSheet.cellHeight * this.layout.height;
		}
		return 0;
	}

	public final int getCellWidth()
	{
		// Reads tileSheet directly, so load must have run first.
		return this.tileSheet.cellWidth;
	}

	public final int getTileWidth()
	{
		return this.tileSheet.pixelWidth;
	}

	public final int getTileHeight()
	{
		return this.tileSheet.pixelHeight;
	}

}
