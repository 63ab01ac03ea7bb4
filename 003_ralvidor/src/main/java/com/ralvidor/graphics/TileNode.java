/*
 * Writes into a TileTree's images as if they were one surface. A node built from a TileTree holds
 * the four child views and passes each call on, splitting the rectangle at halfWidth and
 * halfHeight and shifting each part into its quadrant's own coordinates. A node built from a
 * SpriteImage draws straight onto that image's surface. The leaf flag is true for the kind that
 * passes calls on.
 */
package com.ralvidor.graphics;

public final class TileNode
{

    private boolean leaf;
    private Surface surface;
    private int halfWidth;
    private int halfHeight;
    private TileNode children[][];

    /**
     * Needs the tree's children and half sizes set before it runs; TileTree builds its children
     * first.
     */
    public TileNode(TileTree tree)
    {
        leaf = true;
        children = new TileNode[2][2];
        children[0][0] = tree.children[0][0].getView();
        children[0][1] = tree.children[0][1].getView();
        children[1][0] = tree.children[1][0].getView();
        children[1][1] = tree.children[1][1].getView();
        halfWidth = tree.halfWidth;
        halfHeight = tree.halfHeight;
    }

    public TileNode(SpriteImage image)
    {
        leaf = false;
        // Images from TileTree are created blank and therefore mutable, so getSurface makes no
        // copy.
        surface = image.getSurface();
    }

    public final void setColor(int RGB)
    {
        if(leaf)
        {
            children[0][0].setColor(RGB);
            children[0][1].setColor(RGB);
            children[1][0].setColor(RGB);
            children[1][1].setColor(RGB);
        } else
        {
            surface.setColor(RGB);
        }
    }

    public final void fillRect(int x, int y, int w, int h)
    {
        if(leaf)
        {
            // The part left of the split is clamped to 0..w: halfWidth 100, x 80 and w 50 give 20,
            // leaving 30 for the right.
            int leftWidth = halfWidth - x;
            if(leftWidth > w)
                leftWidth = w;
            if(leftWidth < 0)
                leftWidth = 0;
            int topHeight = halfHeight - y;
            if(topHeight > h)
                topHeight = h;
            if(topHeight < 0)
                topHeight = 0;
            int rightWidth = w - leftWidth;
            int bottomHeight = h - topHeight;
            // Right and bottom parts move into the child's coordinates. In that example rightX =
            // (80 - 100) + 20 = 0; a rectangle wholly right of the split at x 120 keeps leftWidth
            // 0 and gets rightX 20.
            int rightX = (x - halfWidth) + leftWidth;
            int bottomY = (y - halfHeight) + topHeight;
            // Empty parts are skipped, so children only ever receive non-empty rectangles.
            if(leftWidth > 0 && topHeight > 0)
                children[0][0].fillRect(x, y, leftWidth, topHeight);
            if(rightWidth > 0 && topHeight > 0)
                children[0][1].fillRect(rightX, y, rightWidth, topHeight);
            if(leftWidth > 0 && bottomHeight > 0)
                children[1][0].fillRect(x, bottomY, leftWidth, bottomHeight);
            if(rightWidth > 0 && bottomHeight > 0)
                children[1][1].fillRect(rightX, bottomY, rightWidth, bottomHeight);
        } else
        {
            surface.fillRect(x, y, w, h);
        }
    }

    public final void drawRegion(SpriteImage img, int screenX, int screenY, int w, int h, 
            int tileX, int tileY)
    {
        if(leaf)
        {
            // The destination is split the same way as in fillRect.
            int leftWidth = halfWidth - screenX;
            if(leftWidth > w)
                leftWidth = w;
            if(leftWidth < 0)
                leftWidth = 0;
            int topHeight = halfHeight - screenY;
            if(topHeight > h)
                topHeight = h;
            if(topHeight < 0)
                topHeight = 0;
            int rightWidth = w - leftWidth;
            int bottomHeight = h - topHeight;
            int rightX = (screenX - halfWidth) + leftWidth;
            int bottomY = (screenY - halfHeight) + topHeight;
            if(leftWidth > 0 && topHeight > 0)
                children[0][0].drawRegion(img, screenX, screenY, leftWidth, topHeight, tileX, tileY);
            // Source offsets move on by the part already drawn, so the right child reads from
            // tileX + leftWidth.
            if(rightWidth > 0 && topHeight > 0)
                children[0][1].drawRegion(img, rightX, screenY, rightWidth, topHeight, tileX + leftWidth, tileY);
            if(leftWidth > 0 && bottomHeight > 0)
                children[1][0].drawRegion(img, screenX, bottomY, leftWidth, bottomHeight, tileX, tileY + topHeight);
            if(rightWidth > 0 && bottomHeight > 0)
                children[1][1].drawRegion(img, rightX, bottomY, rightWidth, bottomHeight, tileX + leftWidth, tileY + topHeight);
        } else
        {
            img.drawRegion2(surface, screenX, screenY, w, h, tileX, tileY);
        }
    }
}
