package com.ralvidor.pykegame;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//
// The tile map renderer draws a tilemap such that it fills the available screen
// space. It knows nothing about actors or any other higher-level object on the
// screen.
//
public final class TileMapRenderer
{
    private Image buffer;
    private Graphics graphics;
    private TileMapLayer level;
    
    private int mapWidthPx;
    private int mapHeightPx;
    private int screenWidth;
    private int screenHeight;
    
    //In pixels
    private int tileWidth;
    private int tileHeight;
    
    //Number of tiles needed to cover the screen
    private int visibleCols;
    private int visibleRows;
    
    //Scroll offset into the circular tile buffer (in tiles)
    private int offsetX;
    private int offsetY;
    
    //Map tile currently drawn at the top-left of the view
    private int originCol;
    private int originRow;    
    
    private int clipLeft;
    private int clipRight;
    
    public TileMapRenderer()
    {
        resetView();
    }
    
    //Immediately resets the state of the map buffer
    public final void setLevel(TileMapLayer new_level) {
        level = new_level;
        PykeGame game = level.host.game;
        
        screenWidth = game.gameWidth;
        screenHeight = game.gameHeight;        
        tileWidth = new_level.tileInfo.anchorX;
        tileHeight = new_level.tileInfo.anchorY;        
        
        //How many tiles are needed to cover the visible region (width, height).
        visibleCols = (screenWidth / tileWidth) + 1;
        visibleRows = (screenHeight / tileHeight) + 1;
        
        // The buffer holds one more tile than visibleCols so a column can be redrawn off screen
        // before it scrolls in; the 12-column example gives a 208 px wide ring.
        mapWidthPx = (visibleCols + 1) * tileWidth;
        mapHeightPx = (visibleRows + 1) * tileHeight;
        
        //Calculate minimum size of the image buffer and update it if needed
        int required_width = 24 * (screenWidth / 24 + 1 + 1);
        int required_height = 24 * (screenHeight / 24 + 1 + 1);
        
        // The image is only reallocated when the size changes; resetView still clears a reused
        // buffer to black.
        if (buffer == null || buffer.getWidth() != required_width || buffer.getHeight() != required_height) {
            buffer = Image.createImage(required_width, required_height);
            graphics = buffer.getGraphics();
        }
        
        resetView();
    }
    
    public final void scrollTo(int world_view_x,
                               int world_view_y,
                               int neigh_left, int neigh_right)
    {
        //The tile containing the top-left corner of the view
        int new_origin_col = world_view_x / tileWidth;
        int new_origin_row = world_view_y / tileHeight;
        
        if (world_view_x < 0) {
            new_origin_col--;
        }
        if (world_view_y < 0) {
            new_origin_row--;
        }
        
        // The change in origin is how many tiles scrolled in; the ring offset moves by the same
        // amount so buffer content stays aligned with map tiles.
        int intersectCol = new_origin_col - originCol;
        int intersectRow = new_origin_row - originRow;        
        
        offsetX += intersectCol;
        originCol = new_origin_col;
        
        offsetY += intersectRow;
        originRow = new_origin_row;
        
        offsetX = wrapIndex(offsetX, 0, mapWidthPx / tileWidth);
        offsetY = wrapIndex(offsetY, 0, mapHeightPx / tileHeight);
        
        clipLeft = neigh_left;
        clipRight = neigh_right;
        
        //Update the buffer 
        int colDrawCntLeft = Math.min(visibleCols + 1, Math.abs(intersectCol));
        
        //Scrolled right: redraw the newly exposed columns on the right
        if (intersectCol > 0) {
            // Walks leftward from the new right edge, redrawing one column per tile scrolled in.
            for (int i = originCol + visibleCols; colDrawCntLeft > 0; i--) {
                for (int m = 0; m <= visibleRows; m++) {
                    drawTile(m + originRow, i, true);
                }
                colDrawCntLeft--;
            }
        }
        
        //Scrolled left: redraw the newly exposed columns on the left
        if (intersectCol < 0) {
            for (int idx = originCol; colDrawCntLeft > 0; idx++) {
                for (int m = 0; m <= visibleRows; m++) {
                    drawTile(m + originRow, idx, true);
                }
                colDrawCntLeft--;
            }
        }
        
        int rowDrawCntLeft = Math.min(visibleRows + 1, Math.abs(intersectRow));
        
        //Scrolled down: redraw the newly exposed rows at the bottom
        if (intersectRow > 0) {
            for (int idx = originRow + visibleRows; rowDrawCntLeft > 0; idx--) {
                for (int m = 0; m <= visibleCols; m++) {
                    drawTile(idx, m + originCol, true);
                }
                rowDrawCntLeft--;
            }
        }
        
        //Scrolled up: redraw the newly exposed rows at the top
        if (intersectRow < 0) {
            for (int idx = originRow; rowDrawCntLeft > 0; idx++) {
                for (int m = 0; m <= visibleCols; m++) {
                    drawTile(idx, m + originCol, true);
                }
                rowDrawCntLeft--;
            }
        }
    }
    
    //Copies a wdt x hgt region of the circular tile buffer, starting at
    //scroll_x, scroll_y (taken modulo the buffer size), to scr_x, scr_y on the
    //specified graphics. Where the region runs past the buffer's edge, the
    //remainder is taken from the opposite edge.
    public final void paintRegion(Graphics g2,
                                  int scr_x, int scr_y,
                                  int wdt, int hgt,
                                  int scroll_x, int scroll_y)
    {
        int movieWidth = mapWidthPx;
        int movieHeight = mapHeightPx;
        
        // A zero size means setLevel has not run yet; returning avoids a modulo by zero.
        if (movieWidth == 0 || movieHeight == 0) {
            return;
        }        
        
        //Bring the scroll position into the buffer's range
        int non_wrap_scroll_x = FixedMath.positiveMod(scroll_x, movieWidth);
        int non_wrap_scroll_y = FixedMath.positiveMod(scroll_y, movieHeight);
        
        // The copy is split at the ring's right and bottom edges; e.g. a 208 px ring scrolled to
        // 200 with width 176 draws 8 px from x 200 and the remaining 168 px from x 0.
        int non_wrap_wdt = Math.min(wdt, movieWidth - non_wrap_scroll_x);
        int non_wrap_hgt = Math.min(hgt, movieHeight - non_wrap_scroll_y);
        
        int wrapped_wdt = wdt-non_wrap_wdt;
        int wrapped_hgt = hgt-non_wrap_hgt;
        
        g2.drawRegion(buffer, non_wrap_scroll_x, non_wrap_scroll_y,
                              non_wrap_wdt, non_wrap_hgt,
                              0, scr_x, scr_y, 0);
        
        //If it wraps, at least one more rectangle is needed, if not three
        if (wrapped_wdt > 0) {
            g2.drawRegion(buffer, 0, non_wrap_scroll_y, wrapped_wdt,
                                  non_wrap_hgt, 0, scr_x + non_wrap_wdt, scr_y, 0);
        }
        if (wrapped_hgt > 0) {
            g2.drawRegion(buffer, non_wrap_scroll_x, 0, non_wrap_wdt,
                                  wrapped_hgt, 0, scr_x, scr_y + non_wrap_hgt, 0);
        }
        if (wrapped_wdt > 0 && wrapped_hgt > 0) {
            g2.drawRegion(buffer, 0, 0,
                                  wrapped_wdt, wrapped_hgt, 0, scr_x + non_wrap_wdt, scr_y + non_wrap_hgt, 0);
        }
    }
    
    //Attempts to draw the tile at the transformed coordinate on graphics. If
    //the tile lies outside the map and cannot be wrapped, or the map has no
    //tile there, a black rectangle is drawn over the section instead.
    private void drawTile(int scan_y, int scan_x, boolean draw)
    {
        int superScan_x = scan_x;
        int superScan_y = scan_y;
        
        boolean fillWithBlack = false;
        
        // For negative scan_x, division and remainder truncate toward zero, so a negative
        // remainder marks the tile as outside the map.
        int block_x = superScan_x / level.tileSet.height;
        int block_y;
        
        int intraBlock_x = superScan_x % level.tileSet.height;
        int intraBlock_y;
        
        //Wrap horizontally only if the layout allows it
        if (block_x >= level.map.w) {
            if (level.map.wrap) {
                block_x = block_x % level.map.w;
            } else {
                fillWithBlack = true;
            }
        } else {
            if (block_x < 0) {
                fillWithBlack = true;
            }
        }
        
        if (intraBlock_x < 0) {
            fillWithBlack = true;
        }
        
        if (!fillWithBlack) {
            if (superScan_y < 0) {
                // Above the map, rows repeat through the top clipLeft block rows; e.g. clipLeft 1
                // with 8-row blocks maps row -3 to row 5.
                if (clipLeft > 0) {
                    //Repeat the first clipLeft block rows above the map
                    int negative_ind = FixedMath.positiveMod(superScan_y, clipLeft * level.tileSet.depth);
                    superScan_y = negative_ind;
                } else {
                    fillWithBlack = true;
                }
            } else if (superScan_y >= level.map.h * level.tileSet.depth) {
                // Below the map, rows repeat through the last clipRight block rows, offset from
                // that band's top.
                if (clipRight > 0) {
                    //Repeat the last clipRight block rows below the map
                    int superScan_y_off = (superScan_y - (level.map.h * level.tileSet.depth));
                    int from_right_off = FixedMath.positiveMod(superScan_y_off, clipRight * level.tileSet.depth);
                    superScan_y = level.map.h * level.tileSet.depth - clipRight * level.tileSet.depth + from_right_off;
                } else {                    
                    fillWithBlack = true;
                }
            }
        }
        
        block_y = superScan_y / level.tileSet.depth;
        intraBlock_y = superScan_y % level.tileSet.depth;
        
        if (intraBlock_y < 0) {
            fillWithBlack = true;
        }
        
        // The screen position in the ring is the scroll offset plus this tile's distance from the
        // origin, wrapped to the ring size.
        int offset_x = offsetX + (scan_x - originCol);
        int offset_y = offsetY+(scan_y-originRow);
        
        int physScan_x = wrapIndex(offset_x, 0, mapWidthPx / tileWidth);
        int physScan_y = wrapIndex(offset_y, 0, mapHeightPx / tileHeight);
        
        if (fillWithBlack) {
            if (draw) {
                graphics.setColor(0);
                graphics.fillRect(physScan_x * tileWidth, physScan_y * tileHeight, tileWidth, tileHeight);
            }
        } else {
            int blockNum = block_x+block_y * level.map.w;
            
            int blockBase = level.tileOffset(blockNum);
            int block = level.tileSet.data[blockBase + intraBlock_x + intraBlock_y * level.tileSet.height] & 0xFF;
            
            //Check if the current block is blank in the current index                 
            if (block != 255) {
                if (draw) {
                    //Copy the tile from the tileset image
                    int paintIndex = level.tileInfo.paletteMap[block];
                    
                    int srcX = paintIndex % level.tileInfo.w;
                    srcX *= tileWidth;
                    
                    int srcY = paintIndex / level.tileInfo.w;
                    srcY *= tileHeight;
                    
                    graphics.drawRegion(level.tileImage, srcX, srcY, tileWidth, tileHeight,
                                            0, physScan_x * tileWidth, physScan_y * tileHeight, 0);
                }
            } else {
                //Entry at this location in zone data is empty. Draw black on top.
                if (draw) {
                    graphics.setColor(0);
                    graphics.fillRect(physScan_x * tileWidth, physScan_y * tileHeight, tileWidth, tileHeight);
                }
            }
        }
    }
    
    ///Resets the scroll state and clears the buffer to black
    private void resetView()
    {
        // Offsets only need to stay consistent between scrolls; the whole ring is redrawn on the
        // next scroll anyway.
        offsetX = 2;
        offsetY = 2;
        
        //Start far enough away that the first scroll redraws the whole buffer
        originCol = -2 * visibleCols;
        originRow = -2 * visibleRows;
        
        if (graphics != null && buffer != null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
        }
    }
    
    //For values that only need a couple shifts to rotate around a finite
    //boundary. Wraps inp into the range [stt, end).
    private static int wrapIndex(int inp,
                                 int stt,
                                 int end)
    {
        // Each loop adds or removes one range width, so cost grows with how far inp lies outside;
        // it suits values only a few widths out, and an empty range (end equal to stt) never ends
        // when inp is out of range.
        int lim = end-stt;
        
        while (inp < stt) {
            inp += lim;
        }
        
        while (inp >= end) {
            inp -= lim;
        }
        
        return inp;
    }    
}
