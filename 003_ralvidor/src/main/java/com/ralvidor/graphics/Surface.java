/*
 * Thin wrapper over a MIDP Graphics that also records the clip's far edges when it is built.
 */
package com.ralvidor.graphics;

import javax.microedition.lcdui.Graphics;

public final class Surface
{

    public Graphics graphics;
    /**
     * These are fixed at construction; setClip does not update them.
     */
    private int clipWidth;
    private int clipHeight;

    public Surface(Graphics g)
    {
        graphics = g;
        if(g != null)
        {
            // Stores clip width plus clip x, the clip's right edge, so a clip not starting at 0
            // still reports the size up to that edge.
            clipWidth = g.getClipWidth() + g.getClipX();
            clipHeight = g.getClipHeight() + g.getClipY();
        }
    }

    public final void setColor(int RGB)
    {
        graphics.setColor(RGB);
    }

    public final void drawRect(int x, int y, int w, int h)
    {
        // MIDP drawRect outlines w+1 by h+1 pixels, so subtracting one makes the outline exactly w
        // by h.
        graphics.drawRect(x, y, w - 1, h - 1);
    }

    public final void fillRect(int x, int y, int w, int h)
    {
        graphics.fillRect(x, y, w, h);
    }

    public final void drawText(String text, int x, int y, int maxWidth)
    {
        // Draws at a fixed x of 4 with a top-left anchor; the x and maxWidth arguments are not
        // read.
        graphics.drawString(text, 4, y, 20);
    }

    public final void setClip(int x, int y, int w, int h)
    {
        graphics.setClip(x, y, w, h);
    }

    public final void translate(int translateX, int translateY)
    {
        graphics.translate(translateX, translateY);
    }

    public final int getClipWidth()
    {
        return clipWidth;
    }

    public final int getClipHeight()
    {
        return clipHeight;
    }
}
