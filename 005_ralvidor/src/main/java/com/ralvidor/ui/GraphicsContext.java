package com.ralvidor.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Wrapper around a native Graphics that scenes draw themselves with.
 */
public final class GraphicsContext {

    public Graphics graphics;
    private int clipWidth;
    private int clipHeight;

    public GraphicsContext(Graphics __graphics) {
        graphics = __graphics;

        if (graphics != null) {
            // Clip size is taken once here; later setClip calls do not update getClipWidth or
            // getClipHeight.
            clipWidth = graphics.getClipWidth() + graphics.getClipX();
            clipHeight = graphics.getClipHeight() + graphics.getClipY();
        }
    }

    /**
     * Set the drawing color.
     * @param color The drawing color in RGB.
     */
    public final void setColor(int color) {
        graphics.setColor(color);
    }

    /**
     * Draw a rectangle.
     * @param x The x position of the top left corner of the rectangle.
     * @param y The y position of the top left corner of the rectangle.
     * @param w The width of the rectangle in pixels.
     * @param h The height of the rectangle in pixels.
     */
    public final void drawFrame(int x, int y, int w, int h) {
        // drawRect covers w + 1 pixels, so subtracting one makes the outline exactly w by h.
        graphics.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Draw a filled rectangle.
     * @param x The x position of the top left corner of the rectangle.
     * @param y The y position of the top left corner of the rectangle.
     * @param w The width of the rectangle in pixels.
     * @param h The height of the rectangle in pixels.
     */
    public final void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    /**
     * Set the area that subsequent drawing is clipped to.
     * @param x The x position of the top left corner of the rectangle.
     * @param y The y position of the top left corner of the rectangle.
     * @param w The width of the rectangle in pixels.
     * @param h The height of the rectangle in pixels.
     */
    public final void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    /**
     * Translate the drawing buffer origin of subsequent operations.
     * @param dx The change in the x origin.
     * @param dy The change in the y origin.
     */
    public final void translate(int dx, int dy) {
        graphics.translate(dx, dy);
    }

    /**
     * Get the clip width taken at construction, plus the clip x position.
     * @return The clip width plus the clip x position.
     */
    public final int getClipWidth() {
        return clipWidth;
    }

    /**
     * Get the clip height taken at construction, plus the clip y position.
     * @return The clip height plus the clip y position.
     */
    public final int getClipHeight() {
        return clipHeight;
    }
}
