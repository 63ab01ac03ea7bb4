/*
 * Holds an lcdui Image with its cached width and height, created either blank and mutable or from
 * a resource, and draws it or a region of it with top-left anchors through the wrapper Graphics.
 * toPainter returns a Graphics for drawing into the image, first swapping in a mutable copy when
 * needed.
 */
package com.ralvidor.ui;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Wrapper for a J2ME image that's compatible with the platform specific interface.
 */
public final class UiImage {
    private Image image;
    /**
     * Cached at creation; the copy made by toPainter keeps the same size, so they stay valid.
     */
    private int width, height;

    private UiImage() {
    }

    /**
     * Allocate a new image.
     */
    public UiImage(int width, int height) {
        this.width = width;
        this.height = height;
        this.image = Image.createImage(width, height);
    }

    /**
     * Returns null when the resource cannot be read, and load then returns null to its caller
     * instead of throwing.
     */
    private static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        }
        catch (IOException e) {
            return null;
        }
    }

    /**
     * Load image from a resource.
     */
    public static UiImage load(String name) {
        UiImage img = new UiImage();
        img.image = loadImage(name);
        if (img.image == null) {
            return null;
        }
        img.width = img.image.getWidth();
        img.height = img.image.getHeight();
        return img;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void drawRegion2(Graphics gfx, int x_dest, int y_dest, int wid, int hei, int x_src, int y_src) {
        drawRegionTransformed(gfx, x_dest, y_dest, wid, hei, x_src, y_src, Sprite.TRANS_NONE);
    }

    public void drawRegionTransformed(Graphics gfx, int x_dest, int y_dest, int wid, int hei, int x_src, int y_src, int transform) {
        // Arguments are reordered into lcdui's source-first order; the destination point is the
        // region's top-left corner.
        gfx.getGraphics().drawRegion(image, x_src, y_src, wid, hei, transform, x_dest, y_dest,
                javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
    }

    public void drawImage2(Graphics gfx, int x, int y) {
        final int anchor = javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT;
        int w = width;
        int h = height;
        gfx.getGraphics().drawImage(image, x, y, anchor);
    }

    public Graphics toPainter() {
        // MIDP only gives a Graphics for mutable images, and resource-loaded images are immutable,
        // so the pixels are copied into a new mutable image that replaces the old one for all
        // later drawing.
        if (!image.isMutable()) { // Ensure image is mutable
            Image copy = Image.createImage(image.getWidth(), image.getHeight());
            copy.getGraphics().drawImage(image, 0, 0,
                    javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
            image = copy;
        }
        return new Graphics(image.getGraphics());
    }
}
