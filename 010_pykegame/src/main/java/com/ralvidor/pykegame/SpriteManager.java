/*
 * Manages a one-slot Actor pool with a list of active indices, a static pool of three Effect slots
 * and three sprite layers from resource animations 26 and 27. loadImages and initModels fill the
 * static image, sheet and clip arrays, and they must run before spawnActor or findEffect read
 * those arrays by index. spawnActor claims a free actor, binds it to an effect and assets, records
 * it in activeIndex and may give it input focus; tick and renderActors walk only activeIndex.
 * removeActor and releaseAll free slots and clear focus, and spawning or removing also switches
 * game menus while the overlay is hidden.
 */
package com.ralvidor.pykegame;

public final class SpriteManager
{
	public PykeGame game;

	public Actor[] actors;
	public int[] activeIndex;
	public int activeCount;
	public Actor focus;
	public com.ralvidor.slic.Sprite bgLayer;
	public com.ralvidor.slic.Sprite midLayer;
	public com.ralvidor.slic.Sprite topLayer;
	
	/**
	 * These static arrays are shared by every SpriteManager; each constructor call replaces all
	 * three effects.
	 */
	public static com.ralvidor.ui.Image[] windows =      
	new com.ralvidor.ui.Image[1];
	
	public static com.ralvidor.ui.Image[] fonts =
	new com.ralvidor.ui.Image[1];
	
	public static SpriteSheet[] sheets =
	new SpriteSheet[1];
	
	public static ClipData[] clips =
	new ClipData[1];
	
	public static Effect[] effects =
	new Effect[3];
	public SpriteManager(PykeGame game)
	{
		actors = new Actor[1];
		activeIndex = new int[1];
		
		this.game = game;
		for(int i = 0; i < 1; i++) 
		{
			actors[i] = new Actor(this); 
		}
		
		for(int i = 0; i < 3; i++)
		{
			effects[i] = new Effect(this);
		}

		bgLayer = new com.ralvidor.slic.Sprite(game.resources, 26);
		midLayer = new com.ralvidor.slic.Sprite(game.resources, 26);
		topLayer = new com.ralvidor.slic.Sprite(game.resources, 27);
		
		bgLayer.setFrame(1);
		midLayer.setFrame(3);
		topLayer.setFrame(0);
	}
	
	public static void loadImages()
	{
		for(int i = 0; i < 1; i++)
		{
			String str =
				Assets.windowPaths[i];
			if(str == "")
				continue;
			fonts[i] = com.ralvidor.ui.Image.load(str);
		}
		
		for(int i = 0; i < 1; i++)
		{
			String str =
				Assets.fontPaths[i];
			windows[i] = com.ralvidor.ui.Image.load(str);
		}
	}
	
	/**
	 * Sheets and clips are built with index 0 only, so any index passed to findEffect or
	 * spawnActor must be 0.
	 */
	public static void initModels(PykeGame game)
	{
		for(int i = 0; i < 1; i++)
			sheets[i] = new SpriteSheet(game, (short)i);
		
		for(int i = 0; i < 1; i++)
			clips[i] = new ClipData(game, (short)i);
	}

	public final void onFocusPress(int key)
	{
		if(focus != null)
			focus.press(key);
	}

	public final void onFocusRelease(int key)
	{
		if(focus != null)
			focus.release(key);
	}
	
	/**
	 * Actors tick in activeIndex order, and then all three layers advance, including bgLayer.
	 */
	public final void tick(int tLastFrame)
	{
		Actor actor;
		
		if(activeCount != 0)
		{
	 		for(int i = 0; i < activeCount; i++)
	 		{
	 			actor = actors[activeIndex[i]];
	 			actor.tick(tLastFrame);
			}
		}
		
	 	bgLayer.update(tLastFrame);
	 	midLayer.update(tLastFrame);
	 	topLayer.update(tLastFrame);
	}
	
	public final void renderActors(com.ralvidor.ui.Graphics g)
	{
		Actor actor;
		
 		if(activeCount != 0)
		{
	 		for(int i = 0; i < activeCount; i++)
	 		{
	 			actor = actors[activeIndex[i]];
	 			actor.render(g);
	 		}
		}
	}
	
	/**
	 * midLayer is drawn second, so it lands over topLayer; bgLayer is not drawn here.
	 */
	public final void renderLayers(com.ralvidor.ui.Graphics g, int displayX, int displayY)
	{
		topLayer.draw(g, displayX, displayY);
		midLayer.draw(g, displayX, displayY);
	}
	
	public final void stopAll()
	{
		releaseAll();
	}
	
	public final void clearAll()
	{
		releaseAll();
	}
	
	public final boolean hasFocus()
	{
		return (focus != null);
	}
	
	public final boolean isFocusDone()
	{
		// Returns false when no actor has focus.
		return ((focus != null) ? focus.isDone() : false); 
	}
	
	/**
	 * Calls only destroy; the actor stays in activeIndex until removeActor or releaseAll takes it
	 * out.
	 */
	public static void destroyActor(Actor actor)
	{
		actor.destroy();
	}
	
	/**
	 * Stops at the first match. It also drops focus if the removed actor held it, and when the
	 * overlay is hidden it clears the menu and marks the game dirty.
	 */
	public final void removeActor(Actor actor)
	{
		int i, j;
		
		if(activeCount != 0)
		{
			for(i = 0; i < activeCount; i++)
			{
				if(actors[activeIndex[i]] == actor)
				{
					for(j = i; j < activeCount; j++) 
					{
						activeIndex[j] = activeIndex[i];
					}
					activeCount--;
					actor.active = false;
					if(focus == actor)
						focus = null;
					
					if(!game.overlay.isVisible())
					{
						game.setMenu((Menu)null, 0);
						game.setDirty(true);
					}
					
					return;
				}
			}
		}
	}
	
	/**
	 * An active effect already bound to clips[idx] is reused, so spawns with the same index share
	 * one Effect. Otherwise a free slot is claimed; the result is null when all three slots are
	 * busy with other clips.
	 */
	public final Effect findEffect(short idx)
	{
		int i;
		Effect effect;
			
		//search for an effect that is currently in use:
		for(i = 0; i < 3; i++)
		{
			effect = effects[i];
			if(effect.active && effect.clip == clips[idx])
			{
				return effect;
			}
		}
		
		//search for an inactive effect slot:
		for(i = 0; i < 3; i++)
		{
			effect = effects[i];
			if(!effect.active)
			{
				effect.active = true;
				effect.image = windows[idx];
				effect.clip = clips[idx];
				return effect;
			}
		}
			
		return null;
	}
	
	/**
	 * Only clears the active flags and focus; destroy is not called on any actor.
	 */
	private void releaseAll()
	{
		for(int i = 0; i < 1; i++) 
		{
			Actor actor = actors[i];
			if(actor.active)
 				actor.active = false;
		}
		
		activeCount = 0;
		focus = null;
	}
	
	/**
	 * Returns null once activeCount reaches the one-slot capacity.
	 */
	public final Actor spawnActor(short type, short fx, short anim, int life,
		short w, short h, short sheetIdx, short fontIdx, short index,
		boolean passthrough, boolean isInputActor, boolean isAttachment)
	{
		int i;
		Actor actor = null;
			
		//search for inactive sprite:
		if(activeCount < 1)
		{
			for(i = 0; i < 1; i++)
			{
				actor = actors[i];
				if (!actor.active)
					break;
			}
			
			if(i < 1)
			{
				//found inactive sprite:
 				actor.active = true;
				// The effect may be null when all effect slots are busy with other clips, and it
				// is passed to init as is.
				Effect effect = findEffect(sheetIdx);
				
				actor.image = fonts[h];
				
				actor.init(type, fx, anim, life, w,
					sheets[h], effect, fontIdx, index, passthrough,
					isAttachment);
				
	 			//add actor to list of active sprites:
	 			activeIndex[activeCount] = actor.index;
				activeCount++;
  			
	 			if(isInputActor)
 					focus = actor;
	 			
	 			// While the overlay is hidden, its menu is cleared, given color 196 and installed
	 			// as the current menu.
	 			if(!game.overlay.isVisible())
 				{
					game.overlay.menu.clear();
					game.overlay.menu.setColor(196);
					game.setMenu(game.overlay.menu, 0);
					game.setDirty(true);
 				}
	 			
	 			return actor;
 			}
		}
		
		return null;
	}

}
