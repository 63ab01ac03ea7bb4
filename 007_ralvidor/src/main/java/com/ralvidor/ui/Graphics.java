/*
 * Thin wrapper over a MIDP lcdui Graphics that forwards colour, clip, fill, text and translate
 * calls to it, and remembers the clip-derived size present when it was created. Image drawing in
 * UiImage bypasses these methods and reaches the wrapped object directly through getGraphics.
 */
package com.ralvidor.ui;

public class Graphics {
    public javax.microedition.lcdui.Graphics graphics;
    private int initialWidth;
    private int initialHeight;

    /**
     * Width and height are taken once, here, as clip size minus clip origin; a clip at 0,0 of 176
     * by 208 gives 176 and 208. A null argument leaves both at zero, and the forwarding methods
     * then need the field set to a non-null object.
     */
    public Graphics(javax.microedition.lcdui.Graphics gfx) {
        graphics = gfx;
        if (gfx != null) {
            initialWidth = gfx.getClipWidth() - gfx.getClipX();
            initialHeight = gfx.getClipHeight() - gfx.getClipY();
        }
    }

    public javax.microedition.lcdui.Graphics getGraphics() {
        return graphics;
    }

    public void setColor(int color) {
        graphics.setColor(color);
    }

    public void intersectClip(int x, int y, int width, int height) {
        graphics.clipRect(x, y, width, height);
    }

    /**
     * Subtracts one because lcdui drawRect outlines width plus one pixels, so the outline covers
     * exactly width by height pixels.
     */
    public void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    public void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public void drawText(String text, int x, int y, int anchor) {
        graphics.drawString(text, x, y, anchor);
    }

    public int getClipHeight() {
        return graphics.getClipHeight();
    }

    public int getClipWidth() {
        return graphics.getClipWidth();
    }

    public int getClipX() {
        return graphics.getClipX();
    }

    public int getClipY() {
        return graphics.getClipY();
    }

    public void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public void translate(int x, int y) {
        graphics.translate(x, y);
    }

    public int getInitialWidth() {
        return initialWidth;
    }

    public int getInitialHeight() {
        return initialHeight;
    }
}
