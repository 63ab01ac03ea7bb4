/*
 * Wraps a MIDP Image together with its size. It is either a blank mutable image of a given size or
 * one loaded from a resource path, and it is drawn top-left anchored onto a Surface's Graphics.
 */
package com.ralvidor.graphics;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteImage {
	
    private int width;
    private int height;
    private Image image;

    private SpriteImage() {
    }
    
    public SpriteImage(int x, int y){
    	width = x;
    	height = y;
    	image = Image.createImage(x, y);
    }

    /**
     * Only IOException is turned into null; load then reports the failure by returning null
     * itself.
     */
    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException ioexception) {
            return null;
        }
    }

    public static SpriteImage load(String path) {	
    	SpriteImage spriteImage = new SpriteImage();
        spriteImage.image = loadImage(path);
        if (spriteImage.image == null) {
            return null;
        } else {
            spriteImage.width = spriteImage.image.getWidth();
            spriteImage.height = spriteImage.image.getHeight();
            return spriteImage;
        }
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final void drawImage2(Surface g, int x, int y) {
        Graphics graphics = g.graphics;
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y give the top-left corner.
        graphics.drawImage(image, x, y, 20);
    }

    public final void drawRegion2(Surface g, int x, int y, int w, int h, int srcX, int srcY) {
        Graphics graphics = g.graphics;
    	// Copies the w by h area at (srcX, srcY), untransformed, to (x, y).
    	graphics.drawRegion(image, srcX, srcY, w, h, 0, x, y, 20);
    }

    public final Surface getSurface() {
        // only mutable images can be drawn on, so copy immutable ones first
        if(!image.isMutable())
        {
        	// The mutable copy replaces image, so later draws and surfaces use the copy. width and
        	// height stay valid because the sizes match.
        	Image img = Image.createImage(image.getWidth(), image.getHeight());
            img.getGraphics().drawImage(image, 0, 0, 20);
            image = img;       
        }
        Surface g = new Surface(image.getGraphics());
        return g;
    }

}
