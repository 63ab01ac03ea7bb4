/*
 * Looks up tile flags at fixed-point world positions. The grid holds one block index per cell,
 * stored row by row, and overrides can replace a cell's block. The sheet splits each block into
 * tileWidth × tileHeight sub-tiles of one cell each, sized by the game's tile set. getTileFlag
 * turns the final tile number into the returned flag.
 */
package com.ralvidor.pykegame;

import com.ralvidor.graphics.SpriteImage;

public final class LevelView {
    public Level game;
    public TileGrid grid;
    public TileSheet sheet;
    public SpriteImage image;
    public TileSet tileSet;
    public short tileIndex;
    /**
     * Per-cell replacement block indices read by loadTile, where -1 means use the grid. With 1024
     * entries, cell indices must stay below that.
     */
    int[] overrides;
    public TileMapRenderer visibility;
    public int lastX;
    public int lastY;
    public int offsetX;
    public int offsetY;

    public LevelView(Level level) {
        this.grid = new TileGrid();
        this.overrides = new int[1024];
        this.visibility = new TileMapRenderer();
        this.lastX = 0;
        this.lastY = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.game = level;
    }

    public final boolean loadTile(int cell) {
        // Only the low 16 bits of the grid value count.
        int tile = (this.grid.cells[cell] & 65535);
        if ((this.overrides[cell]) != -1) {
            tile = this.overrides[cell];
        }
        // 65535 marks an empty cell.
        if (tile == 65535) {
            return false;
        }
        // tileIndex is where the block's first sub-tile sits in sheet.pixels: with a 2 × 2 sheet,
        // block 3 starts at 12. The short cast wraps offsets above 32767.
        this.tileIndex = ((short)(((this.sheet.tileWidth * this.sheet.tileHeight) * tile)));
        return true;
    }

    public final int tileAtCell(int x, int y, int cellX, int cellY) {
        // Shifts the position by whole cells, with cell size from the game's tile set, and
        // converts back to fixed point before calling tileAt.
        return this.tileAt((((x >> 8) + (this.game.game.tileSet.originX * cellX)) << 8), (((y >> 8) + (cellY * this.game.game.tileSet.originY)) << 8));
    }

    public final int tileAt(int x, int y) {
        if (this.sheet != null && this.tileSet != null) {
            short tileWidth = this.sheet.tileWidth;
            short tileHeight = this.sheet.tileHeight;
            short cellWidth = this.game.game.tileSet.originX;
            short cellHeight = this.game.game.tileSet.originY;
            int blockWidth = (cellWidth * tileWidth);
            int blockHeight = (cellHeight * tileHeight);
            // With 16-pixel cells and tileWidth 2 a block is 32 pixels wide. An x of 70 pixels is
            // then column 2, and subX is (70 % 32) / 16 = 0.
            int column = ((x >> 8) / blockWidth);
            int row = ((y >> 8) / blockHeight);
            // Java division truncates toward zero, so a small negative position would compute
            // column 0; this check keeps it from reading the first cell.
            if (x < 0 || y < 0) {
                return 1;
            }
            if (column >= 0 && row >= 0 && column < this.grid.width && row < this.grid.height) {
                boolean found = this.loadTile((column + (this.grid.width * row)));
                short base = this.tileIndex;
                if (found) {
                    // For 1 × 1 sheets the block index itself goes to getTileFlag, without reading
                    // sheet.pixels.
                    if (tileWidth == 1 && tileHeight == 1) {
                        return this.game.game.getTileFlag(base);
                    }
                    int subX = (((x >> 8) % blockWidth) / cellWidth);
                    int subY = (((y >> 8) % blockHeight) / cellHeight);
                    short tile = this.sheet.pixels[base + subX + subY * tileWidth];
                    return this.game.game.getTileFlag((short) tile);
                }
            }
        }
        // A missing sheet or tile set, a position outside the grid and an empty cell all give 1.
        return 1;
    }
}
