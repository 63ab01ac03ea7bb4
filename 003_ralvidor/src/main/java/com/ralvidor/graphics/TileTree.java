/*
 * Holds an image too large for one SpriteImage as a quadtree of images no bigger than maxw by
 * maxh. Reading goes through draw, which copies a region from the tree to a Surface. Writing goes
 * through the TileNode returned by getView, which mirrors the same split.
 */
package com.ralvidor.graphics;

public final class TileTree
{

    private TileNode view;
    private SpriteImage leaf;
    private int width;
    private int height;
    private int paddedWidth;
    private int paddedHeight;
    public TileTree children[][];
    public int halfWidth;
    public int halfHeight;
    /**
     * split is fixed at construction. children, halfWidth and halfHeight are set only when it is
     * true, and leaf only when it is false.
     */
    private boolean split;
     
 
    public TileTree(int w, int h, int maxw, int maxh)
    {
        width = w;
        height = h;
        // too large for a single image: split into four quadrants
        split = w > maxw || h > maxh;
        if(split)
        {
            // Odd sizes are padded by one so both halves are equal: 301 becomes 302, with halves
            // of 151.
            paddedWidth = w % 2 != 0 ? w + 1 : w;
            paddedHeight = h % 2 != 0 ? h + 1 : h;
            halfWidth = paddedWidth / 2;
            halfHeight = paddedHeight / 2;
            children = new TileTree[2][2];
            // Children recurse until a half fits: w 600 with maxw 128 halves to 300, then 150,
            // then 75. maxw and maxh must be positive for this to end.
            children[0][0] = new TileTree(halfWidth, halfHeight, maxw, maxh);
            children[0][1] = new TileTree(halfWidth, halfHeight, maxw, maxh);
            children[1][0] = new TileTree(halfWidth, halfHeight, maxw, maxh);
            children[1][1] = new TileTree(halfWidth, halfHeight, maxw, maxh);
            // Built last because the TileNode constructor reads the children's views and half
            // sizes.
            view = new TileNode(this);
        } else
        {
            leaf = new SpriteImage(w, h);
            view = new TileNode(leaf);
        }
    }

    public final int getWidth()
    {
        return width;
    }

    public final int getHeight()
    {
        return height;
    }

    public final void draw(Surface g, int screenX, int screenY, int w, int h, int tileX, 
            int tileY)
    {
        if(split)
        {
            // Requests are cut to the tree's own size; a tree that is not split passes them on
            // unchanged.
            if(tileX + w > width)
                w = width - tileX;
            if(tileY + h > height)
                h = height - tileY;
            // The split is on the source side: halfWidth 150, tileX 140 and w 20 give leftWidth
            // 10, and the right child reads from its own x 0 and draws at screen x + 10.
            int leftWidth = halfWidth - tileX;
            if(leftWidth > w)
                leftWidth = w;
            if(leftWidth < 0)
                leftWidth = 0;
            int topHeight = halfHeight - tileY;
            if(topHeight > h)
                topHeight = h;
            if(topHeight < 0)
                topHeight = 0;
            int rightWidth = w - leftWidth;
            int bottomHeight = h - topHeight;
            int rightX = screenX + leftWidth;
            int bottomY = screenY + topHeight;
            if(leftWidth > 0 && topHeight > 0)
                children[0][0].draw(g, screenX, screenY, leftWidth, topHeight, tileX, tileY);
            if(rightWidth > 0 && topHeight > 0)
                children[0][1].draw(g, rightX, screenY, rightWidth, topHeight, (tileX - halfWidth) + leftWidth, tileY);
            if(leftWidth > 0 && bottomHeight > 0)
                children[1][0].draw(g, screenX, bottomY, leftWidth, bottomHeight, tileX, (tileY - halfHeight) + topHeight);
            if(rightWidth > 0 && bottomHeight > 0)
                children[1][1].draw(g, rightX, bottomY, rightWidth, bottomHeight, (tileX - halfWidth) + leftWidth, (tileY - halfHeight) + topHeight);
        } else
        {
            leaf.drawRegion2(g, screenX, screenY, w, h, tileX, tileY);
        }
    }

    public final TileNode getView()
    {
        return view;
    }
}
