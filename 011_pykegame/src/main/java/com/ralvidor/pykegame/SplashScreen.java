/*
 * Shows two images in turn, each centred on a screen filled with 0x00ffffff, for about two seconds
 * each. Everything goes through handleCommand: command 3 advances the timer and returns false once
 * both images have run their time, and command 1 paints with the Graphics passed as the parameter.
 */
package com.ralvidor.pykegame;

import com.ralvidor.maglet.Maglet;
import com.ralvidor.ui.CommandHandler;
import com.ralvidor.ui.Graphics;
import com.ralvidor.ui.ImageLoader;

public final class SplashScreen implements CommandHandler {
	private Maglet maglet;
	private long lastTime;
	private int elapsed;
	private boolean done;
	
	private ImageLoader image;
	public SplashScreen() {
		maglet = Maglet.getInstance();
		done = false;
	}
	
	private void drawSplash(final Graphics g) {
		g.setColor(0x00ffffff);
		g.fillRect(0, 0, maglet.getWidth(), maglet.getHeight());
	    if (image != null)
	    	image.draw(g, (maglet.getWidth()-image.getWidth())/2,  (maglet.getHeight()-image.getHeight())/2);
	}
	 
	/**
	 * The first call only loads the first image and starts the clock, with no repaint. When
	 * elapsed time reaches 2000 ms, the second image is loaded. The next time it reaches 2000 ms,
	 * false is returned with the image cleared.
	 */
	private boolean updateSplash() {
		if (image==null) { // initialization
			image = ImageLoader.load("/dreamworks.png");
			lastTime = System.currentTimeMillis();
			return true;
		} else { // do updates
			final long time = System.currentTimeMillis();
			final int deltaTime = (int)(time-lastTime);
			lastTime = time;
			elapsed += deltaTime;
		    if (elapsed >= 2000) {
		        elapsed = 0;
		        image = null;
		        if (done) return false;
		        done = true;
		        image = ImageLoader.load("/para.png");
		    }
		}
		maglet.repaint();
		return true;
	}
	  
	public final boolean handleCommand(final int command,final Object param) {
		switch (command) {
		case 3: return updateSplash();
		case 1: drawSplash((Graphics)param); return true;
		// Commands 4 and 7 only switch the frame delay between 17 and 0; unknown commands are
		// ignored and still return true.
		case 4: maglet.setFrameDelay(17); return true;
		case 7: maglet.setFrameDelay(0); return true;
		}
		return true;
	}
}
