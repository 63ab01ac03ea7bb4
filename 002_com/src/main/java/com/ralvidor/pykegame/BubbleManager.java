package com.ralvidor.pykegame;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import sprite.Sprite;
import ui.scene.ImageLoader;

/**
 * Owns the single bubble slot, the three font slots and the shared arrow indicators; all pool
 * sizes are fixed at 1 and 3 and the loops below must match them.
 */
public final class BubbleManager
{
    public static Image[] images = new Image[1];
    
    public static Image[] overlayImages = new Image[1];
    
    public static WinData[] fontStyles = new WinData[1];
    
    public static SpriteSheet[] spriteSheets = new SpriteSheet[1];
    
    public PykeGame game;
    
    public TextBubble[] bubblePool = new TextBubble[1];
    
    public TextFont[] spritePool = new TextFont[3];
    
    public Sprite leftIndicator;
    
    public Sprite rightIndicator;
    
    public Sprite centerIndicator;
    
    public int[] activeIndices = new int[1];
    
    public int activeCount;
    
    public TextBubble activeBubble;
    
    /**
     * Creates the window frame styles and the font sprite sheets.
     */
    public static final void initStyles(PykeGame game)
    {
        // Style and sheet indices run from 0 to 0, so frameStyle and fontIndex passed to
        // showBubble must be 0 or the array access fails.
        for(int i = 0; i < 1; i++)
            fontStyles[i] = new WinData(game, (short)i);
        for(int i = 0; i < 1; i++)
            spriteSheets[i] = new SpriteSheet(game, (short)i);
    }
    
    /**
     * Loads the window images and the font images.
     */
    public static final void loadImages()
    {
        // The comparison is by reference, so only a path that is the very same string object as
        // the literal is skipped; that slot keeps a null image.
        for(int i = 0; i < 1; i++)
            if(Resources.blankPaths[i] != "")
                images[i] = ImageLoader.loadImage(Resources.blankPaths[i]);
        for(int i = 0; i < 1; i++)
            overlayImages[i] = ImageLoader.loadImage(Resources.fontPaths[i]);
    }
    
    /**
     * Constructs the text bubble engine: pre-allocates 1 bubble slot
     * and 3 sprite font slots, and initialises the arrow indicator
     * icons used to point at selectable menu items.
     *
     * @param game reference to the main PykeGame instance
     */
    public BubbleManager(PykeGame game)
    {
        this.game = game;
        // Slots are built once here and reused; showBubble and releaseAll only flip the active
        // flag.
        for(int i = 0; i < 1; i++)
            bubblePool[i] = new TextBubble(this);
        for(int i = 0; i < 3; i++)
            spritePool[i] = new TextFont(this);
        // Left and right indicators share sequence 6 and differ only by animation, while the
        // centre one uses sequence 7.
        leftIndicator = new Sprite(game.spriteData, 6);
        rightIndicator = new Sprite(game.spriteData, 6);
        centerIndicator = new Sprite(game.spriteData, 7);
        leftIndicator.setAnimation(1);
        rightIndicator.setAnimation(3);
        centerIndicator.setAnimation(0);
    }
    
    /**
     * Called when a scroll event arrives. The scroll is forwarded to the
     * focused bubble so its choice cursor can move up or down.
     *
     * @param key scroll code: 1 = scroll up, 2 = scroll down
     */
    public final void scroll(int key)
    {
        if(activeBubble != null)
            activeBubble.scrollChoice(key);
    }
    
    /**
     * Called when a key arrives. The key is forwarded to the focused
     * bubble so it can process it.
     *
     * @param key the key code
     */
    public final void handleKey(int key)
    {
        if(activeBubble != null)
            activeBubble.handleKey(key);
    }
    
    /**
     * Advances every active bubble and the small animated arrow
     * indicators by one time‑step. Each bubble tick drives its
     * typewriter scroll, and then the left, right, and centre
     * indicator arrows are nudged forward so they keep blinking.
     *
     * @param ticks time‑step amount forwarded to every bubble and indicator
     */
    public final void update(int ticks)
    {
        // The indicators are updated even with no bubble shown, so their animation keeps running
        // between bubbles.
        if(activeCount != 0)
        {
            for(int i = 0; i < activeCount; i++)
            {
                // activeIndices holds pool indices, so it relies on each bubble's index field
                // matching its slot in bubblePool.
                TextBubble active = bubblePool[activeIndices[i]];
                active.update(ticks);
            }
        }
        leftIndicator.update(ticks);
        rightIndicator.update(ticks);
        centerIndicator.update(ticks);
    }
    
    /**
     * Renders every currently active bubble box onto the screen back
     * buffer. Each bubble is drawn at its own computed position and size.
     *
     * @param bg the graphics context used to paint
     */
    public final void paintBubbles(Graphics bg)
    {
        if(activeCount != 0)
        {
            for(int i = 0; i < activeCount; i++)
            {
                TextBubble active = bubblePool[activeIndices[i]];
                active.paint(bg);
            }
        }
    }
    
    /**
     * Draws the centre and right animated indicators shown when a
     * bubble waits for the player to continue.
     *
     * @param bg the graphics context used to paint
     * @param x horizontal indicator position
     * @param y vertical indicator position
     */
    public final void paintIndicators(Graphics bg, int x, int y)
    {
        // Both indicators are drawn at the same point; the left one is painted separately by
        // TextBubble next to the selected choice.
        centerIndicator.paint(bg, x, y);
        rightIndicator.paint(bg, x, y);
    }
    
    /**
     * Clears all active text bubbles: returns every slot in the pool,
     * resets the active counters, and forgets the currently focused
     * bubble.
     */
    public final void reset()
    {
        releaseAll();
    }
    
    /**
     * Same effect as reset; both end up in releaseAll.
     */
    public final void clearActive()
    {
        releaseAll();
    }
    
    /**
     * Focus check: true while a focused bubble exists.
     *
     * @return true if a bubble is focused
     */
    public final boolean hasActiveBubble()
    {
        if(activeBubble != null)
            return true;
        return false;
    }
    
    /**
     * Activates a text bubble on the screen with the given layout, window
     * style, font and action icon settings, and adds it to the active list.
     *
     * @param x left edge of the bubble
     * @param width width of the bubble
     * @param lineCount number of visible text lines, or 0 to size the bubble later
     * @param placement vertical placement: 2 = bottom, 1 = top, other = centred
     * @param margin distance from the screen edge for top or bottom placement
     * @param frameStyle index of the window frame style
     * @param fontIndex index of the font
     * @param actionIcon animation sequence of the action icon, or -1 for none
     * @param actionAnimation animation of the action icon
     * @param iconRight if true, the action icon is drawn at the right side
     * @param focus if true, this bubble becomes the focused one
     * @param deferBuffer if true, the off-screen text buffer is not created yet
     * @return the bubble if one was allocated, null if none available
     */
    public final TextBubble showBubble(short x, short width, short lineCount, int placement, short margin, short frameStyle, short fontIndex, short actionIcon, short actionAnimation, boolean iconRight, boolean focus, boolean deferBuffer)
    {
        // At most one bubble can be shown; a second request returns null until the first is
        // removed or released.
        if(activeCount < 1)
        {
            for(int i = 0; i < 1; i++)
            {
                TextBubble bubble = bubblePool[i];
                if(!bubble.active)
                {
                    bubble.active = true;
                    // The font slot may be shared with another bubble using the same sheet, and
                    // the result is null when all three slots are busy with other sheets.
                    TextFont sprite2 = acquireSprite(fontIndex);
                    bubble.show(x, width, lineCount, placement, margin, fontStyles[frameStyle], sprite2, actionIcon, actionAnimation, iconRight, deferBuffer);
                    // The index is appended before focus changes, so a bubble shown without focus
                    // still gets updated and painted.
                    activeIndices[activeCount] = bubble.index;
                    activeCount++;
                    if(focus)
                        activeBubble = bubble;
                    // The panel and bar are switched only when the game field reports no bubble,
                    // so the clock panel is not restarted for every bubble.
                    if(!game.gameField.hasBubble())
                    {
                        game.gameField.clock.reset();
                        game.gameField.clock.emit(54);
                        game.setPanel(game.gameField.clock, 0);
                        game.setBarVisible(true);
                    }
                    return bubble;
                }
            }
        }
        return null;
    }
    
    /**
     * Marks a bubble as dismissed.
     *
     * @param bubble the bubble to mark
     */
    public static void dismiss(TextBubble bubble)
    {
        // Only the flag is set; the bubble stays in the active list until hide or removeBubble
        // runs.
        bubble.dismissed = true;
    }
    
    /**
     * Deactivates all active bubbles and clears the active bubble slot.
     * Resets the count of simultaneously shown bubbles.
     */
    private void releaseAll()
    {
        // Font slots are left active here; they are not returned to the pool by this method.
        for(int i = 0; i < 1; i++)
        {
            TextBubble bubble = bubblePool[i];
            if(bubble.active)
                bubble.active = false;
        }
        activeCount = 0;
        activeBubble = null;
    }
    
    /**
     * Removes a bubble from the active list and deallocates it.
     * When the game field has no bubble left, the panel is cleared.
     *
     * @param bubble the bubble to remove
     */
    public final void removeBubble(TextBubble bubble)
    {
        if(activeCount != 0)
        {
            for(int i = 0; i < activeCount; i++)
                if(bubblePool[activeIndices[i]] == bubble)
                {
                    // Each later entry is overwritten with the removed one's value rather than
                    // shifted down; with a pool of one this only affects the slot about to fall
                    // out of range.
                    for(int j = i; j < activeCount; j++)
                        activeIndices[j] = activeIndices[i];
                    activeCount--;
                    bubble.active = false;
                    if(activeBubble == bubble)
                        activeBubble = null;
                    // The panel is cleared after the bubble is deactivated, so hasBubble sees the
                    // updated state.
                    if(!game.gameField.hasBubble())
                    {
                        game.setPanel((TextBuffer)null, 0);
                        game.setBarVisible(true);
                    }
                    return;
                }
        }
    }
    
    /**
     * Allocates a sprite font slot from the pool. A slot already using
     * the same sprite sheet is reused.
     *
     * @param key the font index into the static arrays
     * @return the allocated TextFont sprite, or null if pool is exhausted
     */
    public final TextFont acquireSprite(short key)
    {
        // First pass reuses a slot already bound to the same sheet, so bubbles with the same font
        // share one TextFont.
        for(int i = 0; i < 3; i++)
        {
            TextFont f = spritePool[i];
            if(f.active && f.sheet == spriteSheets[key])
                return f;
        }
        for(int i = 0; i < 3; i++)
        {
            TextFont f = spritePool[i];
            if(!f.active)
            {
                f.active = true;
                f.image = overlayImages[key];
                f.sheet = spriteSheets[key];
                return f;
            }
        }
        return null;
    }
    
    /**
     * Returns true while the focused bubble has choices that are not yet
     * shown or not yet selected.
     *
     * @return true if the focused bubble waits for a choice
     */
    public final boolean isWaitingForChoice()
    {
        if(activeBubble != null)
            return activeBubble.isWaitingChoice();
        return false;
    }
}
