/*
 * Holds one tile-map layer, where each map tile is a block of cells and each cell indexes an image
 * sheet and a collision value. load reads the map, takes a tile set from the game's hudPanel and
 * builds a grid with one collision byte per cell. getPixel and the boundary helpers query that
 * grid in 8-bit fixed-point coordinates, and unload releases both. draw either hands the view to a
 * TileMapRenderer created by setMode(ANIMATED), or paints visible cells itself, optionally
 * painting a parent layer's renderer behind them as parallax. setMode must come before load for
 * the renderer to receive setLevel.
 */
package com.ralvidor.pykegame;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMapLayer {
    // Mode that uses an animator
    public static final int ANIMATED = 1;

    Camera camera = new Camera(null);
    public GameLevel host;
    public MapData map;
    public TileData tileSet;
    public SpriteSheet tileInfo;
    /**
     * Created only by setMode(ANIMATED), and when set, draw delegates entirely to it. A layer used
     * as another's parent must have one, because draw calls parent.animator.
     */
    private TileMapRenderer animator;
    public Image tileImage;
    public Image altImage;
    public int mode;

    public int tileHeight;
    public int tileDepth;
    public int tilesWide;
    public int tilesHigh;
    public int tileWidthPx;
    public int tileHeightPx;
    public int mapWidthPx;
    public int mapHeightPx;

    public int drawRegion;
    /**
     * When set, draw paints this parent's renderer behind each visible cell, scrolled by the
     * level's spawnX and spawnY factors.
     */
    TileMapLayer parent;

    /**
     * Collision grid with one byte per cell, indexed [row][column]. It exists only between load
     * and unload.
     */
    private byte[][] pixels;

    public TileMapLayer(GameLevel host) {
        this.host = host;
        map = new MapData();
    }

    public final void setMode(int value) {
        this.mode = value;
        if (mode == ANIMATED) {
            animator = new TileMapRenderer();
        }
    }

    /**
     * cameraX and cameraY are pixel offsets. UpperBoundOffset and offsetY give how many rows above
     * and below the map repeat, and zero or less leaves those rows blank.
     */
    public final void draw(
        Graphics graphics,
        int cameraX,
        int cameraY,
        int UpperBoundOffset,
        int offsetY) {
        // The delegated path returns before the final setClip reset.
        if (animator != null) {
            animator.scrollTo(cameraX, cameraY, UpperBoundOffset, offsetY);
            return;
        }

        if (map != null) {
            PykeGame game = host.game;
            int width = host.game.gameWidth;
            int height = host.game.gameHeight;
            int footOffsetX = tileSet.height;// Cells across one map tile.

            int footOffsetY = tileSet.depth;// Cells down one map tile.

            int tileW = tileInfo.anchorX;// Pixel width of a single tile in
            // the tile tileSet.
            int tileH = tileInfo.anchorY;// Pixel height of a single tile.

            // Pixel size of one whole map tile; for example, 2 cells of 16 pixels give 32.
            int tileSizeX = tileW * footOffsetX;
            int tileSizeY = tileH * footOffsetY;

            // row1 and col1 are the first visible map column and row. row2 and col2 count enough
            // tiles to span the screen plus two for partly visible tiles at the edges. offX and
            // offY are how far into the first tile the view starts.
            int row1 = cameraX / tileSizeX;
            int col1 = cameraY / tileSizeY;
            int row2 = width / tileSizeX + 2;
            int col2 = height / tileSizeY + 2;
            int offX = cameraX % tileSizeX;
            int offY = cameraY % tileSizeY;

            int camOffsetX = 0;
            int camOffsetY = 0;
            // camOffsetY is the pixel height of one of the parent's map tiles and sizes the repeat
            // band used for parallax wrapping.
            if (parent != null) {
                camOffsetX = parent.tileSet.height * parent.tileInfo.anchorX;
                camOffsetY = parent.tileSet.depth * parent.tileInfo.anchorY;
            }

            int tileID;
            int color;
            boolean visible;

            int tPos;
            int tX;
            int tY;

            int tid;

            int dX;
            int dY;
            int scrX;
            int scrY;

            int left = row1;
            int top = col1;

            // Division truncates toward zero, so a negative cameraY gives row 0 with a negative
            // offY, and one extra row above is added. For cameraY -10 and 32-pixel tiles, row -1
            // lands at dY -22.
            if (cameraY < 0) {
                top--;
            }

            int adjustedTop;
            for (int y = top; y < top + col2; y++) {
                adjustedTop = y;
                // Rows above the map repeat the first UpperBoundOffset rows, and rows below repeat
                // the last offsetY rows. For example, map.h 20 and offsetY 4 send y 22 to row 16
                // plus positiveMod(2, 4).
                if (y < 0) {
                    if (UpperBoundOffset <= 0) {
                        continue;
                    }

                    adjustedTop = FixedMath.positiveMod(y,UpperBoundOffset);
                } else if (y >= map.h) {
                    if (offsetY <= 0) {
                        continue;
                    }

                    adjustedTop =
                        map.h
                            - offsetY
                            + FixedMath.positiveMod(
                                y - map.h,
                                offsetY);
                }

                for (int x = left; x < left + row2; x++) {
                    // Negative columns are never drawn, and columns past the right edge wrap only
                    // when map.wrap is set.
                    if (x < 0) {
                        continue;
                    }
                    int xDraw = x;
                    if (x >= map.w) {
                        if (!map.wrap) {
                            continue;
                        }
                        xDraw = x % map.w;
                    }

                    tid = xDraw + adjustedTop * map.w;
                    tPos = tileOffset(tid);

                    for (int offy = 0; offy < footOffsetY; offy++) {
                        dY = ((y - col1) * tileSizeY) - offY + offy * tileH;
                        // Cells wholly above or below the screen are skipped, and the same test
                        // for x follows.
                        if (dY <= -tileH || dY >= height) {
                            continue;
                        }

                        for (int offx = 0; offx < footOffsetX; offx++) {
                            dX = ((x - row1) * tileSizeX) - offX + offx * tileW;

                            if (dX <= -tileW || dX >= width) {
                                continue;
                            }

                            visible = false;
                            // Cell value 255 marks an empty cell. Without a palette map, cellMap
                            // turns the value into tileID: nonzero lets the parent show through, 1
                            // also hides this cell, and 0 draws from altImage when present.
                            color = tileSet.data[tPos + offx + offy * footOffsetX] & 0xFF;
                            if (color != 255) {
                                visible = true;
                            }
                            tileID = 0;

                            if (tileInfo.hasPaletteMap) {
                                tileID = 0;
                            } else if (visible) {
                                tileID = tileInfo.cellMap[color];
                            }

                            if (visible && tileID != 0) {
                                // Draw the parallax layer
                                if (parent != null) {
                                    scrX = dX;
                                    tX = tileW;

                                    // spawnX and spawnY act as 8-bit fixed-point scroll factors,
                                    // so with spawnX 128 the parent moves at half the camera
                                    // speed. A negative parent x trims the left of the region
                                    // instead of drawing outside it.
                                    int pX =
                                        (cameraX
                                            * host.levelData.spawnX)
                                            >> 8;
                                    pX += scrX;

                                    if (pX < 0) {
                                        scrX -= pX;
                                        tX += pX;
                                        pX = 0;
                                    }

                                    scrY = dY;
                                    tY = tileH;

                                    int pY =
                                        (cameraY
                                            * host.levelData.spawnY)
                                            >> 8;
                                    pY += scrY;

                                    // With repeat rows above, a negative parent y wraps into a
                                    // band UpperBoundOffset parent tiles tall. Any part of the
                                    // cell past the band's end is painted from the parent's top,
                                    // below the trimmed piece. For example, with band 64, pY 60
                                    // and tY 16, 12 rows come from pY 0 and 4 rows from pY 60.
                                    if ((pY < 0) && (UpperBoundOffset > 0)) {
                                        pY =
                                            FixedMath.positiveMod(
                                                pY,
                                                UpperBoundOffset
                                                    * camOffsetY);
                                        if ((pY + tY)
                                            > (UpperBoundOffset
                                                * camOffsetY)) {
                                            int excessPY =
                                                pY
                                                    + tY
                                                    - (UpperBoundOffset
                                                        * camOffsetY);

                                            tY -= excessPY;

                                            parent.animator.paintRegion(
                                                graphics,
                                                scrX,
                                                scrY + tY,
                                                tX,
                                                excessPY,
                                                pX,
                                                0);
                                        }
                                    }

                                    // Otherwise a negative parent y trims the top, as for x, and
                                    // nothing is painted once trimming leaves no width or height.
                                    if (pY < 0) {
                                        scrY -= pY;
                                        tY += pY;
                                        pY = 0;
                                    }

                                    if ((tX > 0) && (tY > 0)) {
                                        parent.animator.paintRegion(
                                            graphics,
                                            scrX,
                                            scrY,
                                            tX,
                                            tY,
                                            pX,
                                            pY);
                                    }
                                }
                                if (tileID == 1) {
                                    visible = false;
                                }
                            }

                            if (visible) {
                                Image srcImage = tileImage;

                                if ((altImage != null) && (tileID == 0)) {
                                    srcImage = altImage;
                                }

                                // The sheet index comes from paletteMap. Its column and row in a
                                // sheet tileInfo.w cells wide give the source rectangle.
                                tileID = tileInfo.paletteMap[color];

                                graphics.drawRegion(
                                    srcImage,
                                    (tileID % tileInfo.w) * tileW,
                                    (tileID / tileInfo.w) * tileH,
                                    tileW,
                                    tileH,
                                    0,
                                    dX,
                                    dY,
                                    0);
                            }
                        }
                    }

                }
            }
        }
        // Restores the clip to the whole game area for later drawing.
        graphics.setClip(0, 0, host.game.gameWidth, host.game.gameHeight);
    }

    /**
     * Needs setMode first, so an animated layer's renderer gets setLevel only after the tile set,
     * image and slot for this mode are in place.
     */
    public final void load(short mapId) {
        map.load(host.game, mapId);

        PykeGame game = host.game;
        tileSet = (TileData)game.hudPanel.acquire(map.mapId);
        tileImage = game.getTileImage(tileSet.width, mode);
        tileInfo = game.getSlot(mode);
        altImage = game.workImages[mode];

        int frameSize = tileInfo.anchorX * tileInfo.anchorY;

        if (animator != null) {
            animator.setLevel(this);
        }

        // tileHeight and tileDepth count cells across and down one map tile. mapWidthPx and
        // mapHeightPx therefore count cells, not pixels, and they size the collision grid.
        tileHeight = tileSet.height;// Cells across one map tile.
        tileDepth = tileSet.depth;// Cells down one map tile.
        tilesWide = tileInfo.offsetX;// Pixel width of a single tile in the
        // tile tileSet.
        tilesHigh = tileInfo.offsetY;// Pixel height of a single tile.
        tileWidthPx = tilesWide * tileHeight;
        tileHeightPx = tilesHigh * tileDepth;
        mapWidthPx = map.w * tileHeight;
        mapHeightPx = map.h * tileDepth;

        pixels = new byte[mapHeightPx][mapWidthPx];
        // Each cell's raw value is translated through game.cachedBytes into its collision byte and
        // placed at the cell's position in the whole map.
        for (int y = 0; y < map.h; y++) {
            for (int x = 0; x < map.w; x++) {
                int tid = x + y * map.w;
                int tPos = tileOffset(tid);
                for (int offy = 0; offy < tileDepth; offy++) {
                    for (int offx = 0; offx < tileHeight; offx++) {
                        byte color =
                            tileSet.data[tPos + offx + offy * tileHeight];
                        pixels[y * tileDepth + offy][x * tileHeight + offx] =
                            game.cachedBytes[color];
                    }
                }

            }
        }
    }

    /**
     * The collision grid is dropped here, so load must run again before getPixel is used.
     */
    public final void unload() {
        if (map != null) {
            map.clearTiles();
        }
        host.game.hudPanel.release(tileSet);
        pixels = null;
    }

    /**
     * Gives the start of a map tile's cell block in tileSet.data as the tile number times cells
     * per tile. For example, tile 3 with 4 by 2 cells starts at 24.
     */
    public final int tileOffset(int index) {
        int offset = map.t[index];
        offset *= tileSet.height * tileSet.depth;
        return offset;
    }

    /**
     * Looks up the collision type at a point. Out-of-range columns and rows return 1.
     */
    public final int getPixel(int x, int y) {
        // x and y are subpixel values
        x >>= 8;
        y >>= 8;

        // The pixel coordinate divided by the cell size gives the cell, and the bounds checks are
        // in cells.
        int tx = x / tilesWide;
        if (tx < 0 || tx >= mapWidthPx) {
            return 1;
        }
        int ty = y / tilesHigh;
        // With a draw region set, points above the map read the top row instead of counting as
        // solid. For example, y -20 with cell height 8 gives row -2, which is clamped to 0.
        if (y < 0 && drawRegion > 0) {
            ty = 0;
        }
        if (ty < 0 || ty >= mapHeightPx) {
            return 1;
        }
        return pixels[ty][tx];
    }

    public final int getWidth() {
        // Width in pixels is cells per map tile times cell width times map columns, or 0 before
        // load.
        if (map == null || tileSet == null || tileInfo == null) {
            return 0;
        }
        return (tileSet.height * tileInfo.offsetX * map.w);
    }

    public final int getHeight() {
        if (map == null || tileSet == null || tileInfo == null) {
            return 0;
        }
        return (tileSet.depth * tileInfo.offsetY * map.h);
    }

    /**
     * Rounds a subpixel x down to its cell's left edge. left returns one subpixel before that
     * edge, and otherwise the next cell's edge is returned. With cell width 8 and x at 20 pixels,
     * the results are 4095 or 6144.
     */
    public final int getTileBoundaryX(int x, boolean left) {
        x >>= 8;
        short tw = tileInfo.offsetX;
        x = (x / tw) * tw;
        x <<= 8;
        if (left) {
            return x - 1;
        }
        return x + (tw << 8);
    }

    /**
     * Returns one subpixel above the top edge of the cell containing y. For cell height 8 and y at
     * 20 pixels, that is 4095.
     */
    public final int getTileBoundaryY(int y) {
        y >>= 8;
        short th = tileInfo.offsetY;
        y = (y / th) * th;
        y <<= 8;

        return y - 1;
    }

    public final int getTileWidth() {
        return tileInfo.offsetX;
    }

    public final int getTileHeight() {
        return tileInfo.offsetY;
    }

    public final int getFrameWidth() {
        return tileInfo.anchorX;
    }

    public final int getFrameHeight() {
        return tileInfo.anchorY;
    }

    /**
     * Cell column of a subpixel x, truncating toward zero.
     */
    public final int getTileColumn(int x) {
        x >>= 8;
        return x / tileInfo.offsetX;
    }

    public final int getTileRow(int y) {
        y >>= 8;
        return y / tileInfo.offsetY;
    }

    /**
     * A nonzero value makes getPixel treat points above the map as the top row.
     */
    public final void setDrawRegion(int i) {
        drawRegion = i;
    }
}
