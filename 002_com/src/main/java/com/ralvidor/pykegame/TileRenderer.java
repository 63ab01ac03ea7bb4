package com.ralvidor.pykegame;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Scrolling tile renderer with an off-screen tile buffer.
 * Renders the visible portion of a tile map onto the screen,
 * supporting smooth scrolling and optional axis wrapping.
 */
public final class TileRenderer
{
    // screen dimensions
    private int viewWidth;
    /**
     * All fields are in pixels except the tile counts and tile offsets.
     */
    private int viewHeight;

    // tile dimensions
    private int tileWidth;
    private int tileHeight;

    // visible tile area
    private int visibleCols;
    private int visibleRows;

    // wrapping dimensions (in pixels)
    private int wrapWidth;
    private int wrapHeight;

    // scroll offsets
    private int tileOffsetX;
    private int tileOffsetY;
    private int pixelOffsetX;
    private int pixelOffsetY;

    // last origin column/row drawn
    private int originCol;
    private int originRow;

    // wrapped tile counts (for per-axis wrapping mode)
    private int leftWrapTiles;
    private int rightWrapTiles;

    // off-screen buffer holding the drawn tiles
    private Image buffer;
    private Graphics bufferGraphics;

    // tile map to render
    private TileMap tileMap;

    public TileRenderer()
    {
        // Before setMap, visibleCols and visibleRows are zero, so the origin starts at 0 and
        // buffer is null, which skips the fill.
        this.resetView();
    }

    public final void setMap(TileMap map)
    {
        this.tileMap = map;

        // reset view dimensions
        PykeGame game = this.tileMap.level.game;
        this.viewWidth = game.gameWidth;
        this.viewHeight = game.gameHeight;

        this.tileWidth = map.tileSheet.cellWidth;
        this.tileHeight = map.tileSheet.cellHeight;

        // calculate visible area with 1-tile padding
        this.visibleCols = (this.viewWidth / this.tileWidth) + 1;
        this.visibleRows = (this.viewHeight / this.tileHeight) + 1;

        // calculate wrapping dimensions (+1 tile buffer for smooth wrapping)
        this.wrapWidth = (this.visibleCols + 1) * this.tileWidth;
        this.wrapHeight = (this.visibleRows + 1) * this.tileHeight;

        // buffer dimensions in 12-pixel steps, with padding, and never smaller than the ring
        int bufWidth = Math.max((this.viewWidth / 12 + 1 + 1) * 12, this.wrapWidth);
        int bufHeight = Math.max((this.viewHeight / 12 + 1 + 1) * 12, this.wrapHeight);

        // create or recreate buffer image
        if (this.buffer == null ||
            this.buffer.getWidth() != bufWidth ||
            this.buffer.getHeight() != bufHeight)
        {
            this.buffer = Image.createImage(bufWidth, bufHeight);
            this.bufferGraphics = this.buffer.getGraphics();
        }

        // Resetting moves the origin far off-screen, so the next scroll sees a large delta and
        // redraws every visible cell.
        this.resetView();
    }

    public final void scroll(int pixelX, int pixelY, int wrapLeft, int wrapRight)
    {
        // Java's % and / truncate toward zero; the fix-up below turns them into floor division,
        // e.g. -5 with 16 px tiles gives column -1 with offset 11.
        int newPixelOffsetX = pixelX % this.tileWidth;
        int newPixelOffsetY = pixelY % this.tileHeight;

        int newTileOriginCol = pixelX / this.tileWidth;
        int newTileOriginRow = pixelY / this.tileHeight;

        // handle negative pixel offsets
        if (newPixelOffsetY < 0)
        {
            newPixelOffsetY += this.tileHeight;
            newTileOriginRow--;
        }
        if (newPixelOffsetX < 0)
        {
            newPixelOffsetX += this.tileWidth;
            newTileOriginCol--;
        }

        int colDelta = newTileOriginCol - this.originCol;
        int rowDelta = newTileOriginRow - this.originRow;

        // update all offset values
        this.tileOffsetX += colDelta;
        this.pixelOffsetX = newPixelOffsetX;
        this.originCol = newTileOriginCol;

        this.tileOffsetY += rowDelta;
        this.pixelOffsetY = newPixelOffsetY;
        this.originRow = newTileOriginRow;

        // wrap offsets to valid range
        this.tileOffsetX = wrapCoord(this.tileOffsetX, 0, this.wrapWidth / this.tileWidth);
        this.tileOffsetY = wrapCoord(this.tileOffsetY, 0, this.wrapHeight / this.tileHeight);

        // store horizontal wrap boundaries
        this.leftWrapTiles = wrapLeft;
        this.rightWrapTiles = wrapRight;

        // scroll right: draw new columns from right edge
        int colsToUpdate = Math.min(this.visibleCols + 1, Math.abs(colDelta));
        if (colDelta > 0)
        {
            // start from the newest column and move left
            int col = this.originCol + this.visibleCols;

            for (int i = colsToUpdate; i > 0; --i)
            {
                // Rows are inclusive of visibleRows to fill the extra padding row.
                for (int row = 0; row <= this.visibleRows; ++row)
                    this.drawCell(row + this.originRow, col, true);

                --col;
            }
        }

        // scroll left: draw new columns from left edge
        if (colDelta < 0)
        {
            // start from the newest column and move right
            int col = this.originCol;

            for (int i = colsToUpdate; i > 0; --i)
            {
                for (int row = 0; row <= this.visibleRows; ++row)
                    this.drawCell(row + this.originRow, col, true);

                ++col;
            }
        }

        // scroll down: draw new rows from bottom edge
        int rowsToUpdate = Math.min(this.visibleRows + 1, Math.abs(rowDelta));
        if (rowDelta > 0)
        {
            // start from the newest row and move up
            int row = this.originRow + this.visibleRows;

            for (int i = rowsToUpdate; i > 0; --i)
            {
                for (int col = 0; col <= this.visibleCols; ++col)
                    this.drawCell(row, col + this.originCol, true);

                --row;
            }
        }

        // scroll up: draw new rows from top edge
        if (rowDelta < 0)
        {
            // start from the newest row and move down
            int row = this.originRow;

            for (int i = rowsToUpdate; i > 0; --i)
            {
                for (int col = 0; col <= this.visibleCols; ++col)
                    this.drawCell(row, col + this.originCol, true);

                ++row;
            }
        }
    }

    public final void draw(Graphics g)
    {
        // The ring, not the image size, gives the wrap period; the image must be at least
        // wrapWidth by wrapHeight.
        int buffWidth = this.wrapWidth;
        int buffHeight = this.wrapHeight;

        // calculate first visible cell
        int firstVisibleX = (this.tileOffsetX * this.tileWidth + this.pixelOffsetX) % buffWidth;
        int firstVisibleY = (this.tileOffsetY * this.tileHeight + this.pixelOffsetY) % buffHeight;

        // calculate heights/widths to draw (handle wrapping at edges)
        int firstHeight = Math.min(this.viewHeight, buffHeight - firstVisibleY);
        int secondHeight = this.viewHeight - firstHeight;
        // Despite the names, secondWidth is the part drawn before the right edge of the ring, and
        // firstWidth is what wraps to x 0.
        int secondWidth = Math.min(this.viewWidth, buffWidth - firstVisibleX);
        int firstWidth = this.viewWidth - secondWidth;

        // draw all wrapped portions
        Image buff = this.buffer;

        // first quadrant
        g.drawRegion(buff, firstVisibleX, firstVisibleY,
                     secondWidth, firstHeight,
                     Sprite.TRANS_NONE, 0, 0, 0);

        // second quadrant (wrap horizontally)
        if (firstWidth > 0)
            g.drawRegion(this.buffer, 0, firstVisibleY,
                         firstWidth, firstHeight,
                         Sprite.TRANS_NONE, secondWidth, 0, 0);

        // third quadrant (wrap vertically)
        if (secondHeight > 0)
            g.drawRegion(this.buffer, firstVisibleX, 0,
                         secondWidth, secondHeight,
                         Sprite.TRANS_NONE, 0, firstHeight, 0);

        // fourth quadrant (wrap both)
        if (firstWidth > 0 && secondHeight > 0)
            g.drawRegion(this.buffer, 0, 0,
                         firstWidth, secondHeight,
                         Sprite.TRANS_NONE, secondWidth, firstHeight, 0);
    }

    private void drawCell(int col, int row, boolean toBuffer)
    {
        boolean needsWrap = false;

        short tileWidthPx = this.tileMap.tileSet.tileWidth;
        int globalTileX = row / this.tileMap.tileSet.tileHeight;
        int tileRow = row % this.tileMap.tileSet.tileHeight;

        // wrap negative or out-of-bounds tile coordinates
        int wrappedCol = col;
        // Out-of-range rows wrap only when the layout allows it; otherwise the cell is blanked.
        if (globalTileX >= this.tileMap.layout.rows)
        {
            if (this.tileMap.layout.wrapRows)
                globalTileX = globalTileX % this.tileMap.layout.rows;
            else
                needsWrap = true;
        }
        else if (globalTileX < 0)
            needsWrap = true;

        if (tileRow < 0)
            needsWrap = true;

        // handle column wrapping (only if not already out of bounds)
        if (!needsWrap)
        {
            if (col < 0)
            {
                // Negative columns wrap inside the first leftWrapTiles tiles of the map.
                if (this.leftWrapTiles > 0)
                    wrappedCol = PykeGame.positiveMod(col, this.leftWrapTiles * tileWidthPx);
                else
                    needsWrap = true;
            }
            else if (col >= this.tileMap.layout.cols * tileWidthPx)
            {
                if (this.rightWrapTiles > 0)
                {
                    // Columns past the map end repeat its last rightWrapTiles tiles; e.g. 10
                    // columns of 8 px and 2 wrap tiles map pixel 85 to 64 + 5 = 69.
                    wrappedCol = this.tileMap.layout.cols * tileWidthPx -
                                 (this.rightWrapTiles * tileWidthPx) +
                                 PykeGame.positiveMod(col - this.tileMap.layout.cols * tileWidthPx,
                                                      this.rightWrapTiles * tileWidthPx);
                }
                else
                    needsWrap = true;
            }
        }

        // calculate tile indices
        int tileCol = wrappedCol / tileWidthPx;
        int colPixel = wrappedCol % tileWidthPx;
        if (colPixel < 0)
            needsWrap = true;

        // calculate screen position
        int screenCol = this.tileOffsetX + (row - this.originCol);
        int screenRow = this.tileOffsetY + (col - this.originRow);

        // Maps the cell to its slot in the ring buffer.
        screenCol = wrapCoord(screenCol, 0, this.wrapWidth / this.tileWidth);
        screenRow = wrapCoord(screenRow, 0, this.wrapHeight / this.tileHeight);

        // draw empty cell if out of bounds
        if (needsWrap)
        {
            if (toBuffer)
            {
                this.bufferGraphics.setColor(0x000000);
                this.bufferGraphics.fillRect(screenCol * this.tileWidth,
                                             screenRow * this.tileHeight,
                                             this.tileWidth, this.tileHeight);
            }
            return;
        }

        // get tile index from 2D array
        int arrayIndex = globalTileX +
                         (tileCol * this.tileMap.layout.rows);
        // Index is column-major: rows vary fastest.
        int tileDataOffset = this.tileMap.getBlockOffset(arrayIndex);
        byte tileValue = this.tileMap.tileSet.tileIndices[tileDataOffset + tileRow +
                                                          (colPixel * this.tileMap.tileSet.tileHeight)];

        // tileValue is a byte, so the empty-cell marker is compared as its low 8 bits.
        if (tileValue != (byte) 65535)
        {
            if (toBuffer)
            {
                // look up the frame index in the map to get the actual cell position
                byte frameIndex = this.tileMap.tileSheet.frameMap[tileValue & 0xFF];
                // Frames are laid out row by row across sheetColumns cells.
                int sprOffsetX = (frameIndex % this.tileMap.tileSheet.sheetColumns) * this.tileWidth;
                int sprOffsetY = (frameIndex / this.tileMap.tileSheet.sheetColumns) * this.tileHeight;
                this.bufferGraphics.drawRegion(
                    this.tileMap.tileImage,
                    sprOffsetX, sprOffsetY,
                    this.tileWidth, this.tileHeight,
                    Sprite.TRANS_NONE,
                    screenCol * this.tileWidth,
                    screenRow * this.tileHeight, 0
                );
            }
        }
        else if (toBuffer)
        {
            this.bufferGraphics.setColor(0x000000);
            this.bufferGraphics.fillRect(screenCol * this.tileWidth,
                                         screenRow * this.tileHeight,
                                         this.tileWidth, this.tileHeight);
        }
    }

    private void resetView()
    {
        this.tileOffsetX = 0;
        this.tileOffsetY = 0;
        this.pixelOffsetX = 0;
        this.pixelOffsetY = 0;

        // off-screen start positions
        this.originCol = -2 * this.visibleCols;
        this.originRow = -2 * this.visibleRows;

        // fill buffer with black
        if (this.bufferGraphics != null && this.buffer != null)
        {
            this.bufferGraphics.setColor(0x000000);
            int bufWidth = this.buffer.getWidth();
            int bufHeight = this.buffer.getHeight();
            this.bufferGraphics.fillRect(0, 0, bufWidth, bufHeight);
        }
    }

    /**
     * Loops rather than using %, so values far out of range cost one pass per range, and a zero
     * range never ends.
     */
    private static int wrapCoord(int value, int min, int max)
    {
        int range = max - min;
        while (value < min)
            value += range;
        while (value >= max)
            value -= range;
        return value;
    }
}
