/*
 * Shows two images one after another, each centred on a white screen for about two seconds of
 * wall-clock time, driven by the events that handleEvent receives.
 */
package com.ralvidor.pykegame;

import com.ralvidor.maglet.Maglet;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import ui.scene.ImageLoader;
import ui.scene.Scene;

public final class SplashScreen implements Scene
{
    private Image image;
    private Maglet screen;
    private int elapsedMs;
    private long lastTime;
    private boolean secondShown;
    
    public SplashScreen()
    {
        this.screen = Maglet.getInstance();
        this.secondShown = false;
    }
    
    private void drawSplash(final Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, this.screen.getCanvasWidth(), this.screen.getCanvasHeight());
        if (this.image != null) {
            // Anchor 20 is TOP|LEFT, so the computed point is the image's top-left corner.
            graphics.drawImage(this.image, (this.screen.getCanvasWidth() - this.image.getWidth()) / 2, (this.screen.getCanvasHeight() - this.image.getHeight()) / 2, 20);
        }
    }
    
    // Shows each splash image for two seconds; returns false once both have been shown.
    private boolean updateSplash() {
        // The first call only loads the image and starts the clock, so time before it does not
        // count.
        if (this.image == null) {
            this.image = ImageLoader.loadImage("/dreamworks.png");
            this.lastTime = System.currentTimeMillis();
            return true;
        }
        final long currentTime = System.currentTimeMillis();
        this.elapsedMs += (int)(currentTime - this.lastTime);
        this.lastTime = currentTime;
        // elapsedMs restarts at 0 rather than keeping the surplus, and the next image loads in the
        // same call.
        if (this.elapsedMs >= 2000) {
            this.elapsedMs = 0;
            this.image = null;
            if (this.secondShown) {
                return false;
            }
            this.secondShown = true;
            this.image = ImageLoader.loadImage("/para.png");
        }
        this.screen.requestRepaint();
        return true;
    }
    
    /**
     * Event 3 runs the timer step and returns its result, 1 paints with the Graphics it is given,
     * 4 starts ticking every 17 ms, and 7 calls startTick with 0; any other event is accepted and
     * ignored.
     */
    public final boolean handleEvent(final int n, final Object o) {
        switch (n) {
            case 3: {
                return this.updateSplash();
            }
            case 1: {
                this.drawSplash((Graphics)o);
                return true;
            }
            case 4: {
                this.screen.startTick(17L);
                return true;
            }
            case 7: {
                this.screen.startTick(0L);
                return true;
            }
            default: {
                return true;
            }
        }
    }
}
