package com.ralvidor.pykegame;

import com.ralvidor.sprite.Sprite;
import com.ralvidor.graphics.Surface;
import com.ralvidor.graphics.SpriteImage;

/**
 * Owns a fixed pool of two dialog boxes plus the static window, font and text renderer tables they
 * share, and three background animators.
 */
public class SpriteManager
{
    // -------------------------------------------------------------
    //  Shared engine and cached resources
    // -------------------------------------------------------------
    public PykeGame game;
    /**
     * Static caches shared by every instance; loadImages fills them and release empties them.
     */
    public  static SpriteImage menuImages[]   = new SpriteImage[2];
    public  static boolean    initialized = false;
    public  static SpriteImage menuIcons[]    = new SpriteImage[5];

    // -------------------------------------------------------------
    //  Menu sprite pool — at most 2 active at once, tracked by
    //  their indices in activation order
    // -------------------------------------------------------------
    public TextBox sprites[] = new TextBox[2];
    public TextBox focusedSprite;
    /**
     * The message box the game opened last; kept after the box leaves the pool.
     */
    public TextBox popup;
    public int activeCount;
    /**
     * Holds pool indices of the active boxes in the order they were shown; only the first
     * activeCount entries are valid.
     */
    public  int activeIndices[] = new int[2];

    // -------------------------------------------------------------
    //  Atlas configuration tables
    // -------------------------------------------------------------
    public static WindowConfig windowConfigs[] = new WindowConfig[2];
    public static BitmapFont fontConfigs[] = new BitmapFont[5];

    // -------------------------------------------------------------
    //  Decorative animation layers
    // -------------------------------------------------------------
    public Sprite backLayer;
    public Sprite midLayer;
    public Sprite frontLayer;

    /**
     * Five renderers shared between dialogs; acquireLayout lets two dialogs using the same font
     * share one renderer.
     */
    public static TextRenderer textLayouts[] = new TextRenderer[5];
    private static char[] glyphBuffer = new char[256];

    // -------------------------------------------------------------
    //  Parses and instantiates all atlas configuration windows and
    //  font definitions used by menu sprites and dialog.
    // -------------------------------------------------------------
    public static void createConfigs(PykeGame game)
    {
        // Resource ids match array positions: windows 0 and 1, fonts 0 to 4.
        for(int i = 0; i < 2; i++)
        {
            windowConfigs[i] = new WindowConfig(game, (short)i);
        }

        for(int i = 0; i < 5; i++)
        {
            fontConfigs[i] = new BitmapFont(game, (short)i);
        }

        for(int i = 0; i < 5; i++)
        {
            textLayouts[i] = new TextRenderer(game);
        }

    }

    // -------------------------------------------------------------
    //  Drops the cached images, if loaded, and releases the window
    //  and font configurations.
    // -------------------------------------------------------------
    public static void release()
    {
        // Images are dropped only when loadImages has run; window and font configs that
        // createConfigs has not created yet are skipped.
        if(initialized)
        {
            for(int i = 0; i < 2; i++)
            {
                menuImages[i] = null;
            }

            for(int i = 0; i < 5; i++)
            {
                menuIcons[i] = null;
            }

        }

        for(int i = 0; i < 2; i++)
        {
            if(windowConfigs[i] != null)
            {
                windowConfigs[i].release();
            }
            windowConfigs[i] = null;
        }

        for(int i = 0; i < 5; i++)
        {
            if(fontConfigs[i] != null)
            {
                fontConfigs[i].release();
            }
            fontConfigs[i] = null;
        }

    }

    // -------------------------------------------------------------
    //  Loads the menu images and icons by their resource names.
    // -------------------------------------------------------------
    public static void loadImages()
    {
        for(int i = 0; i < 2; i++)
        {
            String name = ResourceNames.menuImageNames[i];
            menuImages[i] = SpriteImage.load(name);
        }

        for(int i = 0; i < 5; i++)
        {
            String name = ResourceNames.menuIconNames[i];
            menuIcons[i] = SpriteImage.load(name);
        }

        initialized = true;
    }

    // -------------------------------------------------------------
    //  Creates the sprite pool and the decorative animation layers.
    // -------------------------------------------------------------
    public SpriteManager(PykeGame game)
    {
        int i;
        this.game = game;
        // The pool is filled before the layers, so sprites exist for any later reset call.
        for(i = 0; i < 2; i++)
        {
            sprites[i] = new TextBox(this);
        }

        // The back and middle layers share sheet entry 53 and differ only in sequence.
        backLayer = new Sprite(game.mainPack, 53);
        midLayer = new Sprite(game.mainPack, 53);
        frontLayer = new Sprite(game.mainPack, 54);

        backLayer.setSequence(1);
        midLayer.setSequence(3);
        frontLayer.setSequence(0);
    }

    // -------------------------------------------------------------
    //  Cleans up all internal structures, resources, and caches.
    // -------------------------------------------------------------
    public void dispose()
    {
        frontLayer.release();
        frontLayer = null;
        midLayer.release();
        midLayer = null;
        backLayer.release();
        backLayer = null;

        for(int i = 0; i < 2; i++)
        {
            sprites[i].dispose();
            sprites[i] = null;
        }

    }

    // -------------------------------------------------------------
    //  Forwards a key to the focused sprite's selection handling
    // -------------------------------------------------------------
    public void forwardPress(int key)
    {
        if(focusedSprite != null)
        {
            focusedSprite.moveSelection(key);
        }

    }

    // -------------------------------------------------------------
    //  Forwards a key to the focused sprite's key handling
    // -------------------------------------------------------------
    public void forwardRelease(int key)
    {
        if(focusedSprite != null)
        {
            focusedSprite.handleKey(key);
        }

    }

    // -------------------------------------------------------------
    //  Updates the active sprites and the decorative layers.
    // -------------------------------------------------------------
    public void update(int delta)
    {
        // activeCount never exceeds 2, the size of activeIndices.
        if(activeCount != 0)
        {
            for(int i = 0; i < activeCount; i++)
            {
                sprites[activeIndices[i]].advance(delta);
            }
        }

        backLayer.update(delta);
        midLayer.update(delta);
        frontLayer.update(delta);
    }

    // -------------------------------------------------------------
    //  Paints all currently active menu sprites
    // -------------------------------------------------------------
    public void paintSprites(Surface graphics)
    {
        if(activeCount != 0)
        {
            for(int i = 0; i < activeCount; i++)
            {
                sprites[activeIndices[i]].draw(graphics);
            }
        }

    }

    // -------------------------------------------------------------
    //  Paints the front and middle decorative layers
    // -------------------------------------------------------------
    public void paintLayers(Surface graphics, int x, int y)
    {
        // The back layer is updated in update but never painted here.
        frontLayer.paint(graphics, x, y);
        midLayer.paint(graphics, x, y);
    }

    // -------------------------------------------------------------
    //  Resets sprite state to standby
    // -------------------------------------------------------------
    public void reset()
    {
        resetSprites();
    }

    // -------------------------------------------------------------
    //  Handles an event by resetting the sprites
    // -------------------------------------------------------------
    public void onEvent(ByteReader reader)
    {
        resetSprites();
    }

    // -------------------------------------------------------------
    //  Restarts by resetting the sprites
    // -------------------------------------------------------------
    public void restart()
    {
        resetSprites();
    }

    // -------------------------------------------------------------
    //  Returns whether a focused sprite is currently active
    // -------------------------------------------------------------
    public boolean hasFocus()
    {
        return focusedSprite != null;
    }

    // -------------------------------------------------------------
    //  Activates a free sprite from the pool; returns null when
    //  none is free.
    // -------------------------------------------------------------
    public TextBox spawnSprite(short index, short id, short xPos,
            int photoId, short yPos, short spriteType, short maskType,
            short frameStart, short frameEnd, boolean flag1, boolean flag2)
    {
        // autoScroll doubles as the in-use marker for a pool slot.
        if(activeCount < 2)
        {
            for(int i = 0; i < 2; i++)
            {
                TextBox sprite = sprites[i];
                if(!sprite.autoScroll)
                {
                    sprite.autoScroll = true;
                    // The renderer may be null when all five are in use, and is passed on
                    // unchecked.
                    TextRenderer layout = acquireLayout(maskType);
                    sprite.skin = menuImages[spriteType];
                    sprite.setup(index, id, xPos, photoId, yPos, windowConfigs[spriteType],
                            layout, frameStart, frameEnd, flag2);
                    activeIndices[activeCount] = i;
                    activeCount++;

                    // A later spawn with flag1 takes focus from the earlier one.
                    if(flag1)
                    {
                        focusedSprite = sprite;
                    }

                    return sprite;
                }
            }
        }

        return null;
    }

    // -------------------------------------------------------------
    //  Flags the given sprite as suppressed.
    // -------------------------------------------------------------
    public void markForRemoval(TextBox sprite)
    {
        sprite.needsRelayout = true;
    }

    // -------------------------------------------------------------
    //  Resets all sprites to their default hidden state
    // -------------------------------------------------------------
    public void resetSprites()
    {
        // Renderers acquired by these boxes keep their active flag; this method does not free
        // them.
        for(int i = 0; i < 2; i++)
        {
            TextBox sprite = sprites[i];
            if(sprite.autoScroll)
            {
                sprite.autoScroll = false;
            }
        }

        activeCount = 0;
        focusedSprite = null;
    }

    // -------------------------------------------------------------
    //  Deactivates a sprite and clears its focus reference if tracked
    // -------------------------------------------------------------
    public void removeSprite(TextBox sprite)
    {
        if(activeCount != 0)
        {
            for(int i = 0; i < activeCount; i++)
            {
                // Compares identity against the active list, so a box that is not active is
                // ignored.
                if(sprites[activeIndices[i]] != sprite)
                {
                    continue;
                }
                // shift the remaining active indices down by one
                for(int j = i; j < activeCount - 1; j++)
                {
                    activeIndices[j] = activeIndices[j + 1];
                }

                activeCount--;
                sprite.autoScroll = false;
                if(focusedSprite == sprite)
                {
                    focusedSprite = null;
                }

                return;
            }
        }

    }

    // -------------------------------------------------------------
    //  Returns the active TextRenderer using the given font, else
    //  claims the first free one; null when none is free
    // -------------------------------------------------------------
    public static TextRenderer acquireLayout(short fontIndex)
    {
        for(int i = 0; i < 5; i++)
        {
            TextRenderer layout = textLayouts[i];
            // An active renderer already bound to this font is reused before claiming a free one.
            if(layout.active && layout.font == fontConfigs[fontIndex])
            {
                return layout;
            }
        }

        for(int i = 0; i < 5; i++)
        {
            TextRenderer layout = textLayouts[i];
            if(!layout.active)
            {
                layout.active = true;
                // The icon image and font share an index, so icon i must be the atlas for font i.
                layout.image = menuIcons[fontIndex];
                layout.font = fontConfigs[fontIndex];
                return layout;
            }
        }

        return null;
    }

    // -------------------------------------------------------------
    //  Queries the focused sprite; false when none is focused
    // -------------------------------------------------------------
    public boolean isFocusedWaitingForChoice()
    {
        if(focusedSprite != null)
        {
            return focusedSprite.isWaitingForChoice();
        }

        return false;
    }

}
