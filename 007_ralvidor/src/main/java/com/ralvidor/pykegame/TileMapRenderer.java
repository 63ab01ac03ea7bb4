package com.ralvidor.pykegame;

import com.ralvidor.graphics.Surface;
import com.ralvidor.graphics.SpriteImage;

// Scrolling tilemap renderer using a double-buffer for smooth pixel-precise scrolling
public class TileMapRenderer {
	// Buffer image <- tiles draw here
	private SpriteImage buffer;
	private Surface bufferGraphics;
	
	// currently attached level
	private LevelView mapData;
	
	// buffer sizes
	private int bufferW, bufferH;
	
	// Viewport (screen) size in pixels
	private int viewW, viewH;
	
	// Size of a single map tile in pixels
	private int tileW, tileH;
	
	// Viewport size in tiles
	private int tilesAcross, tilesDown;
	
	// Offset in tiles and pixels within the tiled buffer, to be added to the first visible tile
	private int offsetTileX, offsetTileY, pixelOffsetX, pixelOffsetY;
	
	// Index of the first visible tile
	private int firstTileX, firstTileY;
	
	// Construct a new renderer
	public TileMapRenderer() {
		reset();
	}
	
	// Attach to a map view
	public void attach(LevelView mapData) {
		// Remember the level
		this.mapData = mapData;
		
		// determine viewport size
		PykeGame engine = mapData.game.game;
		viewW = engine.viewWidth;
		viewH = engine.viewHeight;
		
		// Calculate tile specifications
		tileW = mapData.tileSet.spacingX;
		tileH = mapData.tileSet.spacingY;
		// One extra tile covers the partly visible tile at each edge: a 240-pixel view with
		// 16-pixel tiles gives 15 + 1 = 16 tiles across.
		tilesAcross = (viewW / tileW) + 1;
		tilesDown = (viewH / tileH) + 1;
		
		// The double-buffer is large enough so we can smoothly scroll it
		bufferW = tileW * (tilesAcross + 1);
		bufferH = tileH * (tilesDown + 1);
		
		// Create the buffer
		if (buffer == null || buffer.getWidth() != bufferW || buffer.getHeight() != bufferH)
		{
			// The allocation uses tileW and tileH, and happens again whenever the buffer size
			// changes, so later attaches get a buffer matching their tile size.
			int bufWidth = tilesAcross + 1; // Add 1 more for smooth scrolling
			int bufHeight = tilesDown + 1;
			buffer = new SpriteImage(bufWidth * tileW, bufHeight * tileH);
			bufferGraphics = buffer.getSurface();
		}
		
		// reset runs after the tile counts are known, so firstTileX and firstTileY land far enough
		// away that the next scroll redraws every cell.
		reset(); // clear the buffer and set zero offset
	}
	
	// Move the buffer to the current camera position, drawing newly visible tiles
	public void scroll() {
		// Get current position
		int posX = (mapData.game.camera.x >> 8) * mapData.game.scaleX >> 8;
		int posY = (mapData.game.camera.y >> 8) * mapData.game.scaleY >> 8;
		posX -= viewW >> 1;
		posY -= viewH >> 1;

		// calculate the difference (in tiles)
		int newTileX = posX / tileW;
		int newTileY = posY / tileH;

		int pixelOffsetNewX = posX % tileW;
		int pixelOffsetNewY = posY % tileH;
		// Java's % keeps the sign of the dividend, so for negative positions the remainder is
		// moved into 0..tileW-1 and the tile index steps down: -5 with 16-pixel tiles becomes tile
		// -1, offset 11.
		if (pixelOffsetNewX < 0) {
			pixelOffsetNewX += tileW;
			newTileX--;
		}
		if (pixelOffsetNewY < 0) {
			pixelOffsetNewY += tileH;
			newTileY--;
		}

		int difTileX = newTileX - firstTileX;
		int difTileY = newTileY - firstTileY;

		// calculate the offset
		offsetTileX = (offsetTileX + difTileX);
		pixelOffsetX = pixelOffsetNewX;
		firstTileX = newTileX;

		offsetTileY = (offsetTileY + difTileY);
		pixelOffsetY = pixelOffsetNewY;
		firstTileY = newTileY;

		// Keep the tile offset as small as possible
		offsetTileX = wrap(offsetTileX, 0, bufferW / tileW);
		offsetTileY = wrap(offsetTileY, 0, bufferH / tileH);

		// Draw new columns (if scrolled to the right)
		int difX = Math.min(tilesAcross + 1, Math.abs(difTileX));
		if (difTileX > 0) {
			int drawX = firstTileX + tilesAcross;
			while (difX > 0) {
				for (int drawY = 0; drawY <= tilesDown; drawY++) {
					// drawCell takes the row first and the column second.
					drawCell(drawY + firstTileY, drawX, true, true);
				}
				difX--;
				drawX--;
			}
		}

		// Draw new columns (if scrolled to the left)
		if (difTileX < 0) {
			int drawX = firstTileX;
			while (difX > 0) {
				for (int drawY = 0; drawY <= tilesDown; drawY++) {
					drawCell(drawY + firstTileY, drawX, true, true);
				}
				difX--;
				drawX++;
			}
		}

		// Draw new rows if scrolled up/down
		int difY = Math.min(tilesDown + 1, Math.abs(difTileY));

		// Scrolled down
		if (difTileY > 0) {
			int drawY = firstTileY + tilesDown;
			while (difY > 0) {
				for (int drawX = 0; drawX <= tilesAcross; drawX++) {
					drawCell(drawY, drawX + firstTileX, true, true);
				}
				difY--;
				drawY--;
			}
		}

		// Scrolled up
		if (difTileY < 0) {
			int drawY = firstTileY;
			while (difY > 0) {
				for (int drawX = 0; drawX <= tilesAcross; drawX++) {
					drawCell(drawY, drawX + firstTileX, true, true);
				}
				difY--;
				drawY++;
			}
		}
	}
	
	// Render the buffer
	public void render(Surface g) {
		// Get buffer size
		int bufW = bufferW;
		int bufH = bufferH;
		
		// Scroll the buffer to the correct position
		int drawPixelX = (offsetTileX * tileW + pixelOffsetX) % bufW;
		int drawPixelY = (offsetTileY * tileH + pixelOffsetY) % bufH;

		// Size of the first part to render
		int size1X = Math.min(viewW, bufW - drawPixelX);
		int size1Y = Math.min(viewH, bufH - drawPixelY);

		// Size of the second part to render, when buffer wraps
		int size2X = viewW - size1X;
		int size2Y = viewH - size1Y;
		
		// draw the 4 parts of the buffer
		buffer.drawRegion2(g, 0, 0, size1X, size1Y, drawPixelX, drawPixelY);
		if (size2X > 0)
			buffer.drawRegion2(g, size1X, 0, size2X, size1Y, 0, drawPixelY);
		if (size2Y > 0)
			buffer.drawRegion2(g, 0, size1Y, size1X, size2Y, drawPixelX, 0);
		if ((size2X > 0) && (size2Y > 0))
			buffer.drawRegion2(g, size1X, size1Y, size2X, size2Y, 0, 0);
	}
	
	// Redraw all visible cells of a single map tile into the buffer
	public void drawTileAt(int mapXTile, int mapYTile) {
		int firstCellX = mapXTile * mapData.sheet.tileWidth;
		int firstCellY = mapYTile * mapData.sheet.tileHeight;

		for (int cellX = 0; cellX < mapData.sheet.tileWidth; cellX++) {
			for (int cellY = 0; cellY < mapData.sheet.tileHeight; cellY++) {
				// These names are swapped: mapRow is built from X and mapCol from Y, and both are
				// then passed to drawCell in row, column order.
				int mapRow = firstCellX + cellX;
				int mapCol = firstCellY + cellY;

				if ((mapRow >= firstTileY) && (mapRow < firstTileY + tilesDown + 1)
						&& (mapCol >= firstTileX) && (mapCol < firstTileX + tilesAcross + 1)) {
					drawCell(mapRow, mapCol, true, true);
				}
			}
		}
	}
	
	// Draw a map cell, handles referenced tiles and frames from anims
	private void drawCell(int mapYTile, int mapXTile, boolean draw, boolean rememberAnim) {
		// Each map cell spans tileWidth by tileHeight sheet tiles; the quotient picks the map
		// entry and the remainder picks the sub-tile within it.
		int tileX = mapYTile / mapData.sheet.tileWidth;
		int tileY = mapXTile / mapData.sheet.tileHeight;
		int tileOffsetX = mapYTile % mapData.sheet.tileWidth;
		int tileOffsetY = mapXTile % mapData.sheet.tileHeight;

		int cellX = offsetTileX + (mapXTile - firstTileX);
		int cellY = offsetTileY + (mapYTile - firstTileY);

		cellX = wrap(cellX, 0, bufferW / tileW);
		cellY = wrap(cellY, 0, bufferH / tileH);

		// Cells outside the map are filled black, so stale buffer content never shows at the map
		// edges.
		if ((mapYTile < 0) || (mapXTile < 0)
				|| (tileY >= mapData.grid.width)
				|| (tileX >= mapData.grid.height)) {
			if (draw) {
				bufferGraphics.setColor(0);
				bufferGraphics.fillRect(cellX * tileW, cellY * tileH, tileW, tileH);
			}
			return;
		}
		
		int mapIndex = tileY + tileX * mapData.grid.width;

		// Get tile
		if (mapData.loadTile(mapIndex)) {
			int index = (int) mapData.tileIndex;

			// Get correct tile from tile collection
			if ((mapData.sheet.tileHeight == 1) && (mapData.sheet.tileWidth == 1)) {
				// a 1x1 block is the tile itself
			} else {
				index = mapData.sheet.pixels[index
						+ tileOffsetY + (tileOffsetX * mapData.sheet.tileHeight)] & 65535;
			}

			// Draw the tile (65535 marks an empty tile)
			if (index != 65535) {
				if (draw) {
					int indexX = (index % mapData.game.game.tileSet.columns) * tileW;
					int indexY = (index / mapData.game.game.tileSet.columns) * tileH;

					mapData.image.drawRegion2(bufferGraphics, cellX * tileW, cellY
							* tileH, tileW, tileH, indexX, indexY);
				}
			} else {
				if (draw) {
					// If an empty index was returned, clear the buffer
					bufferGraphics.setColor(0);
					bufferGraphics.fillRect(cellX * tileW, cellY * tileH, tileW, tileH);
				}
			}
		}
	}
	
	// Reset the renderer, clearing the buffer and resetting all offsets
	private void reset() {
		// Calculate the tile offsets
		offsetTileX = 0;
		offsetTileY = 0;

		// Calculate the pixel offsets
		pixelOffsetX = 0;
		pixelOffsetY = 0;

		// Force a full buffer redraw
		firstTileX = -2 * tilesAcross;
		firstTileY = -2 * tilesDown;
		
		// Remove the old buffer content
		if ((null != bufferGraphics) && (null != buffer)) {
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
		}
	}
	
	// Helper function to keep an (offset) value within a valid range, wrapping when outside the range
	private int wrap(int value, int min, int max) {
		int rangeSize = max - min;
		
		// Loops rather than a single %, so values several ranges out still wrap; rangeSize must be
		// positive or the loop never ends.
		while (value < min)
			value += rangeSize;
		
		while (value >= max)
			value -= rangeSize;
		
		return value;
	}
}
