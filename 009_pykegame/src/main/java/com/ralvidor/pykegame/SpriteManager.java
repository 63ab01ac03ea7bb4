/*
 * Loads dialog layouts, fonts and images into static arrays, and runs a pool of one DialogBox that
 * shares three TextRenderer slots. spawnSprite claims the free dialog and binds a text slot
 * through acquireSlot, a window image and a layout, then records it. update and paintSprites visit
 * only recorded dialogs, and key events go only to the dialog marked active. releaseSprite and
 * clearSprites hide dialogs again. loadScreens and loadImages fill the static arrays that
 * spawnSprite and acquireSlot index by font id.
 */
package com.ralvidor.pykegame;

import io.buffer.BinaryStream;
import ui.scene.ImageLoader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteManager {
	
	/*   Loads screen defs and images, and manages the dialog sprites
	 * 
	 */
	public static boolean loaded=false;

	public static Image[] images = new Image[1];				/* one per window */

	public static Image[] backgrounds = new Image[1];
	public static WindowLayout[] uiScreens = new WindowLayout[1];
	public static BitmapFont[] gameScreens = new BitmapFont[1];
	
	/**
	 * Builds one WindowLayout and one BitmapFont from resource index 0; spawnSprite and
	 * acquireSlot index these by targetFont and slotId.
	 */
	public static final void loadScreens(PykeGame p) {
		for (int i=0;i<1;i++) {
			uiScreens[i]=new WindowLayout(p, (short) i);
		}
		
		for (int i=0;i<1;i++) {
			gameScreens[i]=new BitmapFont(p, (short) i);
		}
	}
	
	public static final void loadImages() {
		String path;
		
		for (int i=0;i<1;i++) {
			path=GameData.windowPaths[i];
			if (path!="") {
				images[i]=ImageLoader.loadImage(path);
			}
		}
		
		for (int i=0;i<1;i++) {
			path=GameData.fontPaths[i];
			// Each font image pairs with the gameScreens entry at the same index, and acquireSlot
			// attaches both to a slot together.
			backgrounds[i]=ImageLoader.loadImage(path);
		}
		
		loaded=true;
	}
	
	public PykeGame game;
	
	public DialogBox[] sprites = new DialogBox[1];
	public DialogBox active;
	
	/**
	 * The array is static, so each SpriteManager constructor replaces the shared renderers.
	 */
	public static TextRenderer[] slots = new TextRenderer[3];		/* 3 sprite fonts available for drawing	*/
	
	public int[] activeIndex = new int[1];
	public int activeCount;
	
	public Indicator hudLayer;
	public Indicator sceneLayer;
	public Indicator effectLayer;
	
	private static char[] charBuffer = new char[256];
	
	public SpriteManager(PykeGame parent) {
		game=parent;
		
		for (int i=0;i<1;i++) {
			sprites[i]=new DialogBox(this);
		}
		
		for (int i=0;i<3;i++) {
			slots[i]=new TextRenderer(this);
		}
		
		hudLayer=new Indicator(game.mainFile, 24);
		sceneLayer=new Indicator(game.mainFile, 24);
		effectLayer=new Indicator(game.mainFile, 25);
		hudLayer.setAnimation(1);
		sceneLayer.setAnimation(3);
		effectLayer.setAnimation(0);
	}

	/*   Input
	 * 
	 */
	
	public final void keyPressed(int key) {
		if (active!=null) {
			active.moveSelection(key);
		}
	}
	
	public final void keyReleased(int key) {
		if (active!=null) {
			active.handleKey(key);
		}
	}
	
	/*   Update and drawing
	 * 
	 */

	public final void update(int inc) {
		int i;
		
		// Only recorded dialogs are updated; hidden ones in the pool are skipped.
		for (i=0;i<activeCount;i++) {
			sprites[activeIndex[i]].update(inc);
		}
		
		hudLayer.update(inc);
		sceneLayer.update(inc);
		effectLayer.update(inc);
	}
	
	public final void paintSprites(Graphics b) {
		int i;
		
		if (activeCount==0) return;
		
		for (i=0;i<activeCount;i++) {
			sprites[activeIndex[i]].paint(b);
		}
	}

	public final void paintLayers(Graphics b, int x, int y) {
		// The effect layer is painted first, so the scene layer is painted over it.
		effectLayer.paint(b, x, y);
		sceneLayer.paint(b, x, y);
	}
	
	
	/*   Clean up
	 * 
	 */
	
	public final void reset() {
		clearSprites();
	}
	
	public final void onChange(BinaryStream s) {
		clearSprites();
	}
	
	/*   Activate new sprite
	 * 
	 */
	public final boolean hasActive() {
		if (active!=null) {
			return true;
		}
		return false;
	}
	
	public final DialogBox spawnSprite(short startXOff, short startYOff, short endXOff, int speed, short ease, short targetFont, short slotId, short delay, short textDelay, boolean autoRelease, boolean isActive, boolean trim) {
		int i;
		DialogBox s;
		TextRenderer slot;
		
		// The pool holds one dialog, so a second spawn returns null until the first is released or
		// cleared.
		if (activeCount<1) {
			for (i=0;i<1;i++) {
				s=sprites[i];
				if (s.visible==false) {
					s.visible=true;
					// acquireSlot returns null when all three slots are bound to other fonts, and
					// setup receives that value as is.
					slot=acquireSlot(slotId);
					s.background=images[targetFont];
					s.setup(startXOff, startYOff, endXOff, speed, ease, uiScreens[targetFont], slot, delay, textDelay, autoRelease, trim);
					activeIndex[activeCount]=s.scrollPos;
					activeCount++;
					
					if (isActive==true) {
						active=s;
					}
					
					// When the main menu isn't showing, string 196 becomes the panel text and the
					// bar is shown.
					if (!game.mainMenu.isShowing()) {
						game.mainMenu.bgBuffer.clear();
						game.mainMenu.bgBuffer.renderString(196);
						game.setPanel(game.mainMenu.bgBuffer, 0);
						
						game.setBarVisible(true);
					}
					
					return s;
				}
			}
		}
		return null;
	}
	
	public final void stopSprite(DialogBox item) {
		item.requestRedraw();
	}
	
	public final void clearSprites() {
		int i;
		DialogBox s;
		
		for (i=0;i<1;i++) {
			s=sprites[i];
			if (s.visible==true) {
				s.visible=false;
			}
		}
		activeCount=0;
		active=null;
	}	
	
	/*   Release sprite
	 * 
	 */
	
	public final void releaseSprite(DialogBox item) {
		int i,j;

		if (activeCount==0) return;	/*	nothing to do	*/
		
		for (i=0;i<activeCount;i++) {
			if (sprites[activeIndex[i]]==item) {
				/*	scroll the others	*/
				for (j=i;j<activeCount;j++) {
					activeIndex[j]=activeIndex[i];
				}
				
				// Hides the dialog and, if the main menu isn't showing, resets the panel to null;
				// items not in the active list are ignored.
				activeCount--;
				
				item.visible=false;
				if (active==item) {
					active=null;
				}
				
				// show page again
				if (!game.mainMenu.isShowing()) {
					game.setPanel(null, 0);
					game.setBarVisible(true);
				}
				
				break;
			}
		}
	}
	
	/*   Function to get the correct slot, or one if fails
	 * 
	 */
	
	public final TextRenderer acquireSlot(short id) {
		TextRenderer slot;
		
		/* search used	*/
		for (int i=0;i<3;i++) {
			slot=slots[i];
			if (slot.enabled && slot.fontMetrics==gameScreens[id]) {
				return slot;
			}
		}
		
		/* search available	*/
		for (int i=0;i<3;i++) {
			slot=slots[i];
			if (slot.enabled==false) {
				slot.enabled=true;
				slot.glyphImage=backgrounds[id];
				slot.fontMetrics=gameScreens[id];
				return slot;
			}
		}
		
		return null;
	}
	
	public final boolean isActiveRunning() {
		if (active!=null) {
			// True only while the active dialog still has text to reveal.
			return active.hasPendingText();
		}
		return false;
	}
}
