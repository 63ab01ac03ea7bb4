/*
 * Draws one tile layer of a level and answers tile-collision queries against it. The map is a grid
 * of block indices; each names a block of blockCols×blockRows tile entries in the tile set. render
 * walks the visible blocks and their tiles, repeating rows above and below the map, and columns
 * when wrapX is set. Flagged tiles let a linked overlay renderer show through at a parallax
 * offset. setLayer must precede load, which fetches the data for this.layer and sets the size
 * fields used by the collision and edge helpers; world positions carry 8 fraction bits.
 */
package com.ralvidor.pykegame;

import com.ralvidor.Toolkit;
import com.ralvidor.ui.Graphics;
import com.ralvidor.ui.Image;

public final class MapRenderer {
	public TileMap tileMap;
	public TileSet2 tileSet;
	public Image tileImage;
	public Image altTileImage;
	public TileSet tileInfo;
	public GameBoard game;
	private SpriteOverlay overlayPainter;
	/**
	 * Layer drawn through flagged tiles; render uses its overlayPainter, which only setLayer(1)
	 * creates.
	 */
	MapRenderer overlay;
	public int tileWidth;
	public int tileHeight;
	public int tilesPerRow;
	public int tilesPerCol;
	public int blockWidth;
	public int blockHeight;
	/**
	 * When nonzero, getTileCollision accepts negative world Y; when positive, such Y is clamped to
	 * the top row.
	 */
	public int edgeMode;
	public int layer;

	public MapRenderer(GameBoard game) {
		this.tileMap = new TileMap();
		new Toolkit();
		this.game = game;
	}

	/**
	 * Layer 1 gets a SpriteOverlay, which then takes over render entirely.
	 */
	public final void setLayer(int layer) {
		this.layer = layer;
		boolean overlay = layer == 1;
		if(overlay) {
			this.overlayPainter = new SpriteOverlay();
		}
	}

	public final void render(Graphics graphics, int cameraX, int cameraY, int edgeStartRow, int edgeEndRow) {
		if(this.overlayPainter != null) {
			this.overlayPainter.render(cameraX, cameraY, edgeStartRow, edgeEndRow);
			return;
		}
		if(this.tileMap != null) {
			int viewWidth = this.game.game.screenWidth;
			int viewHeight = this.game.game.screenHeight;
			int mapTileW = this.tileSet.blockCols;
			int mapTileH = this.tileSet.blockRows;
			int blockTileW = this.tileInfo.drawWidth;
			int blockTileH = this.tileInfo.drawHeight;
			int blockW = blockTileW * mapTileW;
			int blockH = blockTileH * mapTileH;
			// The first block under the camera; two extra blocks per axis cover partly visible
			// blocks at both edges.
			int startCol = cameraX / blockW;
			int startRow = cameraY / blockH;
			int drawCols = viewWidth / blockW + 2;
			int drawRows = viewHeight / blockH + 2;
			int offsetX = cameraX % blockW;
			int offsetY = cameraY % blockH;
			int overlayH = 0;
			if(this.overlay != null) {
				overlayH = this.overlay.tileSet.blockRows * this.overlay.tileInfo.drawHeight;
			}
			int firstRow = startRow;
			// Division truncates toward zero, so cameraY -10 with 64-high blocks still gives
			// startRow 0; one more row is needed above to fill the gap.
			if(cameraY < 0) {
				--firstRow;
			}

			for(int row = firstRow; row < firstRow + drawRows; ++row) {
				int mapRow;
				if(row < 0) {
					if(edgeStartRow <= 0) {
						continue;
					}
					// Rows above the map come from the first edgeStartRow rows via MathUtil.wrap,
					// and rows below from the last edgeEndRow rows; with a count of zero those
					// rows are skipped.
					mapRow = MathUtil.wrap(row, edgeStartRow);
				} else if(row >= this.tileMap.rows) {
					if(edgeEndRow <= 0) {
						continue;
					}
					mapRow = this.tileMap.rows - edgeEndRow + MathUtil.wrap(row - this.tileMap.rows, edgeEndRow);
				} else {
					mapRow = row;
				}

				for(int col = startCol; col < startCol + drawCols; ++col) {
					if(col >= 0) {
						int mapCol;
						if(col < this.tileMap.columns) {
							mapCol = col;
						} else {
							if(!this.tileMap.wrapX) {
								continue;
							}
							// Columns past the right edge repeat only when wrapX is set; negative
							// columns are never drawn.
							mapCol = col % this.tileMap.columns;
						}

						int tileIndex = this.tileMap.blocks[mapCol + mapRow * this.tileMap.columns];
						// Start of this block's entries in tileSet.tiles.
						int offset = tileIndex * this.tileSet.blockCols * this.tileSet.blockRows;

						for(int tileY = 0; tileY < mapTileH; ++tileY) {
							int screenY = (row - startRow) * blockH - offsetY + tileY * blockTileH;
							// Tiles wholly off screen are skipped; the bounds still admit partial
							// tiles at every edge.
							if(screenY > -blockTileH && screenY < viewHeight) {
								for(int tileX = 0; tileX < mapTileW; ++tileX) {
									int screenX = (col - startCol) * blockW - offsetX + tileX * blockTileW;
									if(screenX > -blockTileW && screenX < viewWidth) {
										int tile = this.tileSet.tiles[offset + tileX + tileY * mapTileW] & 0xFF;
										// Tile entries are read as unsigned bytes; the all-ones
										// value marks an empty tile.
										boolean hasTile = tile != 255;
										byte opacity = 0;
										// With ignoreFlags set, every tile is treated as
										// unflagged.
										if(!this.tileInfo.ignoreFlags && hasTile) {
											opacity = this.tileInfo.layerFlags[tile];
										}

										if(hasTile && opacity != 0) {
											// Flagged tiles let the parallax layer show through
											if(this.overlay != null) {
												// The overlay source position is the camera scaled
												// by the level's parallax factor over 256, plus the
												// tile's screen offset; anything left of the
												// overlay's origin is cropped off.
												int layer1X = (cameraX * this.game.level.parallaxX >> 8) + screenX;
												int cropX = screenX;
												int cropW = blockTileW;
												if(layer1X < 0) {
													cropX = screenX - layer1X;
													cropW = blockTileW + layer1X;
													layer1X = 0;
												}

												int layer1Y = (cameraY * this.game.level.parallaxY >> 8) + screenY;
												int cropY = screenY;
												int cropH = blockTileH;
												// Above the top with repeating rows, the source Y
												// wraps into the overlay's edgeStartRow span; if the
												// tile then overruns that span, the overrun is drawn
												// separately from the overlay's top.
												if(layer1Y < 0 && edgeStartRow > 0) {
													layer1Y = MathUtil.wrap(layer1Y, edgeStartRow * overlayH);
													if(layer1Y + cropH > edgeStartRow * overlayH) {
														int excess = layer1Y + cropH - edgeStartRow * overlayH;
														cropH -= excess;
														this.overlay.overlayPainter.drawRegion(graphics, cropX, cropY + cropH, cropW, excess, layer1X, 0);
													}
												}

												if(layer1Y < 0) {
													cropY -= layer1Y;
													cropH += layer1Y;
													layer1Y = 0;
												}

												if(cropW > 0 && cropH > 0) {
													this.overlay.overlayPainter.drawRegion(graphics, cropX, cropY, cropW, cropH, layer1X, layer1Y);
												}
											}
											// Flag 1 shows only the overlay; other nonzero flags
											// draw the tile over it.
											if(opacity == 1) {
												hasTile = false;
											}
										}

										if(hasTile) {
											Image tileSheet = this.tileImage;
											// Unflagged tiles use the alternate sheet when one
											// exists.
											if(this.altTileImage != null && opacity == 0) {
												tileSheet = this.altTileImage;
											}

											// Sheet position comes from the frame index, e.g.
											// frame 10 with 8 sheet columns reads column 2, row 1.
											byte tileFrame = this.tileInfo.frames[tile];
											tileSheet.drawRegion(graphics, screenX, screenY, blockTileW, blockTileH,
													tileFrame % this.tileInfo.sheetColumns * blockTileW,
													tileFrame / this.tileInfo.sheetColumns * blockTileH);
										}
									}
								}
							}
						}
					}
				}
			}

		}
		// Reached only when this renderer draws itself; resets the clip to the full screen.
		graphics.setClip(0, 0, game.game.screenWidth, game.game.screenHeight);
	}

	/**
	 * setLayer must come first. The size fields set below use tileInfo.tileWidth/tileHeight, while
	 * render uses drawWidth/drawHeight.
	 */
	public final void load(short which) {
		this.tileMap.load(this.game.game, which);
		this.tileSet = (TileSet2)this.game.game.resourceCache.acquire(this.tileMap.resourceId);
		this.tileImage = this.game.game.getTileImage(this.layer);
		this.tileInfo = this.game.game.getTileSet(this.layer);
		this.altTileImage = this.game.game.altTileImages[this.layer];
		if(this.overlayPainter != null) {
			this.overlayPainter.attach(this);
		}

		this.tileWidth = this.tileSet.blockCols;
		this.tileHeight = this.tileSet.blockRows;
		this.tilesPerRow = this.tileInfo.tileWidth;
		this.tilesPerCol = this.tileInfo.tileHeight;
		this.blockWidth = this.tilesPerRow * this.tileWidth;
		this.blockHeight = this.tilesPerCol * this.tileHeight;
	}

	public final void release() {
		if(this.tileMap != null) {
			this.tileMap.release();
		}

		this.game.game.resourceCache.release(this.tileSet);
	}

	public final int tileOffset(int index) {
		return this.tileMap.blocks[index] * this.tileSet.blockCols * this.tileSet.blockRows;
	}

	public final int getTileCollision(int worldX, int worldY) {
		// Negative X returns 1, as does negative Y unless edgeMode is nonzero, and so does any
		// point outside the map. E.g. worldX 5000 is pixel 19; with blockWidth 32 and tilesPerRow
		// 16 that is block column 0, tile 1 across.
		if(worldX >= 0 && (this.edgeMode != 0 || worldY >= 0)) {
			int mapCol = (worldX >> 8) / this.blockWidth;
			int mapRow;
			if(worldY < 0 && this.edgeMode > 0) {
				mapRow = 0;
				worldY = 0;
			} else {
				mapRow = (worldY >> 8) / this.blockHeight;
			}

			if(mapCol >= 0 && mapRow >= 0 && mapCol < this.tileMap.columns && mapRow < this.tileMap.rows) {
				int tileIndex = this.tileMap.blocks[mapCol + mapRow * this.tileMap.columns];
				int offset = tileIndex * this.tileSet.blockCols * this.tileSet.blockRows;
				int tileX = (worldX >> 8) % this.blockWidth / this.tilesPerRow;
				int tileY = (worldY >> 8) % this.blockHeight / this.tilesPerCol;
				byte tile = this.tileSet.tiles[offset + tileX + tileY * this.tileWidth];
				return this.game.game.collisionFor(tile);
			} else {
				return 1;
			}
		} else {
			return 1;
		}
	}

	/**
	 * Zero until load has set the tile set and tile info.
	 */
	public final int getPixelWidth() {
		return this.tileMap != null && this.tileSet != null && this.tileInfo != null ?
				this.tileSet.blockCols * this.tileInfo.tileWidth * this.tileMap.columns : 0;
	}

	public final int getPixelHeight() {
		return this.tileMap != null && this.tileSet != null && this.tileInfo != null ?
				this.tileSet.blockRows * this.tileInfo.tileHeight * this.tileMap.rows : 0;
	}

	/**
	 * E.g. tileWidth 16 and worldPos 5000 (pixel 19, column 1, edge 4096): true gives 4095, the
	 * last unit before the column, and false gives 8192, the start of the next column.
	 */
	public final int blockEdge(int worldPos, boolean isRightEdge) {
		int tilesPerRow = this.tileInfo.tileWidth;
		int column = (worldPos >> 8) / tilesPerRow;
		int edge = column * tilesPerRow << 8;
		return isRightEdge ? edge - 1 : edge + (tilesPerRow << 8);
	}

	/**
	 * The vertical counterpart: the last unit above the row that contains worldPos.
	 */
	public final int previousBlockEdge(int worldPos) {
		int tilesPerCol = this.tileInfo.tileHeight;
		int row = (worldPos >> 8) / tilesPerCol;
		return (row * tilesPerCol << 8) - 1;
	}

	public final int getTilesPerRow() {
		return this.tileInfo.tileWidth;
	}

	public final int getTilesPerCol() {
		return this.tileInfo.tileHeight;
	}

	public final int getTileWidth() {
		return this.tileInfo.drawWidth;
	}

	public final int getTileHeight() {
		return this.tileInfo.drawHeight;
	}

	public final int tileColumnAt(int worldPos) {
		return (worldPos >> 8) / this.tileInfo.tileWidth;
	}

	public final int tileRowAt(int worldPos) {
		return (worldPos >> 8) / this.tileInfo.tileHeight;
	}
}
