package com.ralvidor.pykegame;

import com.ralvidor.ui.Graphics;
import com.ralvidor.ui.ImageLoader;

/**
 * System for rendering map tiles onto a graphics context.
 */
public final class TileMap
{
	public TileMap()
	{
		this.reset();
	}

	/**
	 * Sets the active tile map.
	 *
	 * @param map
	 *            Tile map.
	 */
	public final void setMap(MapView map)
	{
		// set map
		this.map = map;

		// view size
		this.viewWidth = this.map.level.game.scaledWidth;
		this.viewHeight = this.map.level.game.scaledHeight;
		this.tileWidth = map.tileset.startY;
		this.tileHeight = map.tileset.frameDelay;

		// include one for lower and right border space, and one for frame
		this.visibleCols = (viewWidth / tileWidth) + 1;
		this.visibleRows = (viewHeight / tileHeight) + 1;

		this.mapPixelWidth = (visibleCols + 1) * tileWidth;
		this.mapPixelHeight = (visibleRows + 1) * tileHeight;

		// buffer size in multiples of 12 pixels, with two spare units, but at least the ring
		int bufWidth = Math.max(((viewWidth / 12) + 1 + 1) * 12, this.mapPixelWidth);
		int bufHeight = Math.max(((viewHeight / 12) + 1 + 1) * 12, this.mapPixelHeight);

		if (this.buffer == null || this.buffer.getWidth() != bufWidth ||
			this.buffer.getHeight() != bufHeight)
		{
			this.buffer = new ImageLoader(bufWidth, bufHeight);
			this.bufferGraphics = this.buffer.getGraphics();
		}

		// restart
		this.reset();
	}

	/**
	 * Moves the viewport to a new position.
	 *
	 * @param worldX
	 *            In-map X position (in pixels).
	 * @param worldY
	 *            In-map Y position (in pixels).
	 * @param wrapX
	 *            Wrap-around space above the map.
	 * @param wrapY
	 *            Wrap-around space below the map.
	 */
	public final void scrollTo(int worldX, int worldY, int wrapX, int wrapY)
	{
		// change only when crosses a tile boundary
		int newWrapX = worldX % this.tileWidth;
		int newWrapY = worldY % this.tileHeight;
		int dx;
		int dy;
		int ax, ay;

		int newOffX = (worldX / this.tileWidth);
		int newOffY = (worldY / this.tileHeight);

		if (newWrapY < 0)
		{
			newWrapY += this.tileHeight;
			newOffY--;
		}

		if (newWrapX < 0)
		{
			newWrapX += this.tileWidth;
			newOffX--;
		}

		dx = newOffX - this.originCol;
		dy = newOffY - this.originRow;

		// advance the buffer origin
		this.cellX += dx;
		this.pixelOffsetX = newWrapX;
		this.originCol = newOffX;

		this.cellY += dy;
		this.pixelOffsetY = newWrapY;
		this.originRow = newOffY;

		// reposition map to handle negative position offsets
		this.cellX = TileMap.wrap(this.cellX, 0,
			this.mapPixelWidth / this.tileWidth);
		this.cellY = TileMap.wrap(this.cellY, 0,
			this.mapPixelHeight / this.tileHeight);

		this.wrapX = wrapX;
		this.wrapY = wrapY;

		// check X position change (same row for each column)
		// note: 1 more tile is draw to account for wrap-around columns
		ax = Math.min(this.visibleCols + 1, Math.abs(dx));

		// scrolling right
		if (dx > 0)
		{
			// redraw the columns entering on the right
			for (int x = this.originCol + this.visibleCols; ax > 0; --x)
			{
				// iterate over column
				for (int y = 0; y <= this.visibleRows; ++y)
				{
					this.drawCell(y + this.originRow, x, true);
				}

				ax--;
			}
		}

		// scrolling left
		if (dx < 0)
		{
			// redraw the columns entering on the left
			for (int x = this.originCol; ax > 0; ++x)
			{
				// iterate over column
				for (int y = 0; y <= this.visibleRows; ++y)
				{
					this.drawCell(y + this.originRow, x, true);
				}

				ax--;
			}
		}

		// check Y position change (same column for each row)
		// note: 1 more tile is draw to account for wrap-around rows
		ay = Math.min(this.visibleRows + 1, Math.abs(dy));

		// scrolling down
		if (dy > 0)
		{
			// redraw the rows entering at the bottom
			for (int y = this.originRow + this.visibleRows; ay > 0; --y)
			{
				// iterate over row
				for (int x = 0; x <= this.visibleCols; ++x)
				{
					this.drawCell(y, x + this.originCol, true);
				}

				ay--;
			}
		}

		// scrolling up
		if (dy < 0)
		{
			// redraw the rows entering at the top
			for (int y = this.originRow; ay > 0; ++y)
			{
				// iterate over row
				for (int x = 0; x <= this.visibleCols; ++x)
				{
					this.drawCell(y, x + this.originCol, true);
				}

				ay--;
			}
		}
	}

	/**
	 * Renders the tile map onto the given graphics context.
	 *
	 * @param g
	 *            Graphics context.
	 */
	public final void draw(Graphics g)
	{
		int mapWidth = this.mapPixelWidth;
		int mapHeight = this.mapPixelHeight;
		// Source position in the ring buffer; the view is drawn in up to four parts where it wraps
		// past the buffer's right or bottom edge.
		int wx = (this.cellX *
			this.tileWidth + this.pixelOffsetX) % mapWidth;
		int wy = (this.cellY *
			this.tileHeight + this.pixelOffsetY) % mapHeight;
		int cw = Math.min(this.viewWidth, mapWidth - wx);
		int ch = Math.min(this.viewHeight, mapHeight - wy);
		int nw = this.viewWidth - cw;
		int nh = this.viewHeight - ch;

		this.buffer.drawRegion(g, 0, 0, cw, ch, wx, wy);

		if (nw > 0)
		{
			this.buffer.drawRegion(g, cw, 0, nw, ch, 0, wy);
		}

		if (nh > 0)
		{
			this.buffer.drawRegion(g, 0, ch, cw, nh, wx, 0);
		}

		if (nw > 0 && nh > 0)
		{
			this.buffer.drawRegion(g, cw, ch, nw, nh, 0, 0);
		}
	}

	private void drawCell(int row, int col, boolean mapOnly)
	{
		boolean outside = false;
		short tileSize = this.map.layer.tileSize;

		// determine block column and column within the block
		int mapX = col / this.map.layer.columns;
		int layerX = col % this.map.layer.columns;

		int worldY = row;

		// beyond right edge of the map?
		if (mapX >= this.map.mapData.width)
		{
			// reached the map wall or uses wrapping?
			if (this.map.mapData.wrapEdges)
			{
				mapX = mapX % this.map.mapData.width;
			}
			else
			{
				outside = true;
			}
		}
		// before first block?
		else if (mapX < 0)
		{
			outside = true;
		}

		// check final horizontal boundary
		if (layerX < 0)
		{
			outside = true;
		}

		if (!outside)
		{
			// above the top of the map?
			if (row < 0)
			{
				if (this.wrapX > 0)
				{
					worldY = PykeGame.wrapIndex(row,
						this.wrapX * tileSize);
				}
				else
				{
					// wraparound disabled beyond is empty
					outside = true;
				}
			}
			// below the bottom of the map?
			else if (row >= this.map.mapData.height * tileSize)
			{
				if (this.wrapY > 0)
				{
					worldY = (this.map.mapData.height * tileSize) -
						(this.wrapY * tileSize) + PykeGame.wrapIndex(row -
						(this.map.mapData.height * tileSize),
						this.wrapY * tileSize);
				}
				else
				{
					// wraparound disabled beyond is empty
					outside = true;
				}
			}
		}

		// determine block row and row within the block
		int blockRow = worldY / this.map.layer.tileSize;
		int layerY;
		int cellIndex;

		// check final vertical boundary
		if ((layerY = worldY %
			this.map.layer.tileSize) < 0)
		{
			outside = true;
		}

		// position in the buffer
		int logicalX = this.cellX + (col - this.originCol);
		int logicalY = this.cellY + (row - this.originRow);

		int screenX = TileMap.wrap(logicalX,
			0, this.mapPixelWidth / this.tileWidth);
		int screenY = TileMap.wrap(logicalY,
			0, this.mapPixelHeight / this.tileHeight);

		// Outside and empty cells are filled black so old content does not stay in the reused
		// slot.
		if (outside)
		{
			if (mapOnly)
			{
				this.bufferGraphics.setColor(0);
				this.bufferGraphics.fillRect(screenX * this.tileWidth,
					screenY * this.tileHeight,
					this.tileWidth, this.tileHeight);
			}

			return;
		}

		cellIndex = mapX + blockRow * this.map.mapData.width;

		// ..and index within block
		int offset = this.map.rowBase(cellIndex);
		byte tileId = this.map.layer.cells[offset + layerX +
			(layerY * this.map.layer.columns)];

		// empty cell
		if (tileId == -1)
		{
			if (mapOnly)
			{
				this.bufferGraphics.setColor(0);
				this.bufferGraphics.fillRect(screenX * this.tileWidth,
					screenY * this.tileHeight,
					this.tileWidth, this.tileHeight);
			}

			return;
		}

		if (mapOnly)
		{
			// position of the tile in the tileset image
			int id = this.map.tileset.colorMap[tileId & 0xFF];
			int oldScreenY = id / this.map.tileset.tileWidth;
			int oldScreenX = id % this.map.tileset.tileWidth;

			oldScreenX *= this.tileWidth;
			oldScreenY *= this.tileHeight;

			screenX *= this.tileWidth;
			screenY *= this.tileHeight;

			this.map.renderer.drawRegion(this.bufferGraphics,
				screenX, screenY,
				this.tileWidth, this.tileHeight,
				oldScreenX, oldScreenY);
		}
	}

	private void reset()
	{
		this.cellX = 0;
		this.cellY = 0;
		this.pixelOffsetX = 0;
		this.pixelOffsetY = 0;

		// An origin two screens away forces the next scrollTo to see a large delta and redraw the
		// whole buffer.
		this.originCol = -2 * this.visibleCols;
		this.originRow = -2 * this.visibleRows;

		// clear entire buffer
		if (this.bufferGraphics != null && this.buffer != null)
		{
			this.bufferGraphics.setColor(0);
			this.bufferGraphics.fillRect(0, 0,
				this.buffer.getWidth(),
				this.buffer.getHeight());
		}
	}

	private static int wrap(int value, int min, int max)
	{
		int range = max - min;

		// Loops add or subtract the range until value is in [min, max); range must be positive or
		// this never ends.
		while (value < min)
		{
			value += range;
		}

		while (value >= max)
		{
			value -= range;
		}

		return value;
	}

	private ImageLoader buffer;

	private Graphics bufferGraphics;

	/**
	 * Currently set map.
	 */
	private MapView map;

	private int mapPixelWidth;

	private int mapPixelHeight;

	/**
	 * Width, in pixels, of the render view.
	 */
	private int viewWidth;

	/**
	 * Height, in pixels, of the render view.
	 */
	private int viewHeight;

	private int tileWidth;

	private int tileHeight;

	/**
	 * Number of visible tile columns, plus one.
	 */
	private int visibleCols;

	/**
	 * Number of visible tile rows, plus one.
	 */
	private int visibleRows;

	private int cellX;

	private int cellY;

	/**
	 * Pixel offset within the current tile along the X axis.
	 */
	private int pixelOffsetX;

	/**
	 * Pixel offset within the current tile along the Y axis.
	 */
	private int pixelOffsetY;

	private int originCol;

	private int originRow;

	/**
	 * Wrap-around space above the map (0 = none, cells there are empty).
	 */
	private int wrapX;

	/**
	 * Wrap-around space below the map (0 = none, cells there are empty).
	 */
	private int wrapY;
}
