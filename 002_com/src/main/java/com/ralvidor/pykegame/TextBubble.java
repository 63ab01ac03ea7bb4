package com.ralvidor.pykegame;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import sprite.Sprite;

/**
 * Typewriter text box: an opening animation through states 1 to 4, then glyphs queued in update
 * and drawn to an off-screen buffer in paint.
 */
public final class TextBubble
{
    public BubbleManager manager;
    
    public int index;
    
    public boolean active;
    
    public boolean dismissed;
    
    public short charsPerTick;
    
    public short tickInterval;
    
    public short maxGlyphs;
    
    public short x;
    
    public short y;
    
    public short width;
    
    public short height;
    
    public int alignment;
    
    public short margin;
    
    public short textWidth;
    
    public short contentHeight;
    
    public Image buffer;
    
    public Graphics bufferGraphics;
    
    public WinData frame;
    
    public TextFont font;
    
    public TextBuffer[] lines = new TextBuffer[4];
    
    public int firstLineY;
    
    public int selectedIndex;
    
    public short choiceCount;
    
    public short selectedChoice;
    
    public boolean textFinished;
    
    public boolean choicesShown;
    
    TextBuffer text;
    
    public int charPos;
    
    public int charCount;
    
    public short textLeft;
    
    public short cursorX;
    
    public short lineX;
    
    public short maxX;
    
    public boolean wrapPending;
    
    public boolean wordStart;
    
    public boolean overflow;
    
    public boolean lineHasText;
    
    public int tickAccum;
    
    public int pauseTicks;
    
    public Glyph[] glyphs = new Glyph[64];
    
    public int glyphCount;
    
    public int alignMode;
    
    public boolean needAlign;
    
    public short lineGlyphs;
    
    public boolean skippingSpaces;
    
    public boolean advanceRequested;
    
    public boolean skipRequested;
    
    public boolean confirmRequested;
    
    Sprite iconLayer;
    
    short actionIcon;
    
    short actionIconAlt;
    
    boolean iconRight;
    
    public byte state;
    
    public byte stateTicks;
    
    public int stateTickAccum;
    
    public boolean hidden;
    
    /**
     * Creates the text buffers, the glyph slots and the action icon sprite.
     *
     * @param manager BubbleManager instance
     */
    public TextBubble(BubbleManager manager)
    {
        TextSink sink = manager.game.textSink;
        this.manager = manager;
        charsPerTick = 1;
        tickInterval = 25;
        maxGlyphs = 64;
        // Main text holds up to 1024 characters; each of the four choice lines holds 128, so at
        // most four choices can be added.
        text = new TextBuffer(1024, sink);
        for(int i = 0; i < 4; i++)
            lines[i] = new TextBuffer(128, sink);
        for(int i = 0; i < glyphs.length; i++)
            glyphs[i] = new Glyph();
        iconLayer = new Sprite(manager.game.spriteData, 0);
        actionIcon = -1;
        actionIconAlt = -1;
        iconRight = false;
        state = 0;
        stateTicks = 0;
        stateTickAccum = 0;
    }
    
    /**
     * Prepares the bubble for display.
     *
     * @param x left edge of the bubble
     * @param width width of the bubble
     * @param lineCount number of visible text lines, or 0 to size the bubble later
     * @param placement vertical placement: 2 = bottom, 1 = top, other = centred
     * @param margin distance from the screen edge for top or bottom placement
     * @param style WinData frame (window style) for this bubble
     * @param font font used to draw the text
     * @param icon animation sequence of the action icon, or -1 for none
     * @param iconAnimation animation of the action icon
     * @param iconRight if true, the action icon is drawn at the right side
     * @param deferBuffer if true, the off-screen text buffer is not created yet
     */
    public final void show(short x, short width, short lineCount, int placement, short margin, WinData style, TextFont font, short icon, short iconAnimation, boolean iconRight, boolean deferBuffer)
    {
        hidden = false;
        dismissed = false;
        // charPos of -1 means no text has been set; update and paint skip the typewriter until
        // setText or setTextNumber.
        charPos = -1;
        charCount = -1;
        this.x = x;
        this.width = width;
        alignment = placement;
        this.margin = margin;
        this.frame = style;
        this.font = font;
        actionIcon = icon;
        actionIconAlt = iconAnimation;
        this.iconRight = iconRight;
        if(actionIcon != -1)
        {
            iconLayer.setSequence(actionIcon);
            iconLayer.setAnimation(actionIconAlt);
        }
        // Text area is the width less the left and right frame insets; y1 is used as the left
        // inset and x2 as the right.
        textWidth = (short)(width - style.y1 - style.x2);
        maxX = textWidth;
        // With a line count of 0 the height, position and buffer are left for layout to compute
        // after the text is known.
        if(lineCount > 0)
        {
            contentHeight = (short)(font.sheet.lineHeight * lineCount);
            height = (short)(contentHeight + style.x1 + style.y2);
            computeX();
            if(!deferBuffer)
                ensureBuffer();
        }
        choiceCount = 0;
        selectedChoice = 0;
        selectedIndex = -1;
        // State 1 only lasts one update; states 2 and 3 then each last four steps of about ten
        // ticks before the bubble reaches state 4.
        state = 1;
        stateTicks = 0;
        stateTickAccum = 0;
    }
    
    /**
     * Moves the highlighted choice up or down by one item within the menu.
     *
     * @param value direction of scroll: 1 = up, 2 = down
     */
    public final void scrollChoice(int value)
    {
        // Scrolling only works while choices are visible and none has been picked yet; the cursor
        // is clamped to 0 through choiceCount - 1.
        if(choiceCount != 0 && choicesShown && selectedIndex == -1)
        {
            if(value == 1)
            {
                if(selectedChoice > 0)
                    selectedChoice--;
            }
            else if(value == 2 && selectedChoice < choiceCount - 1)
                selectedChoice++;
        }
    }
    
    /**
     * Keys 0 and 12 confirm; key 5 requests a skip.
     *
     * @param key the key code used to handle the event
     */
    public final void handleKey(int key)
    {
        if(key == 5)
            skipRequested = true;
        if(choiceCount != 0)
        {
            // With choices, a confirm only counts once the choices are on screen and none is
            // picked.
            if(choicesShown && selectedIndex == -1 && (key == 0 || key == 12))
                advanceRequested = true;
        }
        else if(key == 0 || key == 12)
        {
            confirmRequested = true;
            // Confirming also cancels any running pause so the text continues at once.
            pauseTicks = 0;
            // If the page is full or all text is out, the confirm also asks to advance to the next
            // page or close.
            if(overflow || (charPos != -1 && charPos >= charCount))
                advanceRequested = true;
        }
    }
    
    /**
     * Advances the opening animation and the typewriter output of the
     * bubble by the elapsed time.
     *
     * @param ticks elapsed time in game ticks since last update
     */
    public final void update(int ticks)
    {
        // stateTickAccum resets when it reaches 10, so one stateTicks step takes a little more
        // than ten ticks.
        if(state != 1)
        {
            if(state > 0 && state != 4)
            {
                if(stateTickAccum >= 10)
                {
                    stateTicks++;
                    stateTickAccum = 0;
                }
                else
                    stateTickAccum += ticks;
                if(stateTicks == 4)
                {
                    stateTicks = 0;
                    // without an action icon the icon step is skipped
                    if(state == 2 && actionIcon == -1)
                        state += 2;
                    else
                        state++;
                }
            }
        }
        else
            state++;
        if(iconLayer != null)
            iconLayer.update(ticks);
        // The typewriter below runs regardless of the opening state, but glyphs are only flushed
        // to the buffer in state 4.
        if(charPos == -1)
            return;
        if(overflow)
        {
            if(advanceRequested)
            {
                // Advancing from a full page clears the buffer and restarts at the top-left with
                // an empty line.
                overflow = false;
                lineHasText = false;
                advanceRequested = false;
                confirmRequested = false;
                clearBuffer();
                textLeft = 0;
                cursorX = 0;
                lineX = 0;
            }
            return;
        }
        if(charPos >= charCount)
            return;
        // New glyphs are not produced until paint has drawn and cleared the previous batch.
        if(glyphCount != 0)
            return;
        tickAccum += ticks;
        if(pauseTicks != 0)
        {
            // Time spent pausing is not banked, so text does not burst out when the pause ends.
            tickAccum -= ticks;
            if(pauseTicks < ticks)
            {
                pauseTicks = 0;
                tickAccum = 0;
                return;
            }
            pauseTicks -= ticks;
            return;
        }
        if(tickAccum >= tickInterval)
        {
            glyphCount = 0;
            // Several intervals can be consumed in one update, each emitting up to charsPerTick
            // characters.
            while(tickAccum >= tickInterval)
            {
                int charsProcessed = 0;
                char ch = '\0';
                boolean control = false;
                tickAccum -= tickInterval;
                while(charsProcessed < charsPerTick && glyphCount < maxGlyphs && charPos < charCount)
                {
                    if(charPos != -1)
                    {
                        ch = text.charAt2(charPos);
                        control = text.isBitSet(charPos);
                    }
                    // A pending wrap is dropped while the page has no text yet, so a page never
                    // starts with a blank line.
                    if(wrapPending)
                    {
                        wrapPending = false;
                        if(lineHasText)
                        {
                            needAlign = true;
                            lineGlyphs = 0;
                            lineX += (short)(font.sheet.lineHeight + font.sheet.leading);
                            wordStart = false;
                            skippingSpaces = false;
                            // The page overflows when the next line would not fit fully inside
                            // contentHeight.
                            if(lineX > contentHeight - font.sheet.lineHeight)
                            {
                                overflow = true;
                                return;
                            }
                        }
                        continue;
                    }
                    if(wordStart)
                    {
                        wordStart = false;
                        int advance = font.measureWord(text, charPos);
                        // A word that does not fit moves to the next line unless the cursor is
                        // already at the line start, where it is placed and broken by glyph
                        // instead.
                        if(cursorX + advance >= maxX && cursorX != textLeft)
                        {
                            wrapPending = true;
                            continue;
                        }
                    }
                    if(needAlign)
                    {
                        needAlign = false;
                        // 1 centres the line, 2 aligns it right
                        if(alignMode == 1)
                        {
                            int availWidth = maxX - textLeft;
                            int lineWidth = font.measureAligned(text, charPos, availWidth);
                            cursorX = (short)(textLeft + (availWidth - lineWidth) / 2);
                        }
                        else if(alignMode == 2)
                        {
                            int availWidth = maxX - textLeft;
                            int lineWidth = font.measureAligned(text, charPos, availWidth);
                            cursorX = (short)(maxX - lineWidth - 1);
                        }
                        else
                            cursorX = textLeft;
                    }
                    // Leading spaces on a new line are skipped without output.
                    if(ch == ' ' && !skippingSpaces)
                    {
                        charPos++;
                        continue;
                    }
                    skippingSpaces = true;
                    if(ch == ' ')
                        wordStart = true;
                    // The control bit, not the character alone, marks these codes, so the same
                    // characters in plain text are drawn normally.
                    if(control)
                    {
                        // line break
                        if(ch == '\u00fe')
                        {
                            charPos++;
                            if(lineHasText)
                                wrapPending = true;
                            continue;
                        }
                        // page end
                        if(ch == '\u00fd')
                        {
                            charPos++;
                            if(lineHasText)
                            {
                                overflow = true;
                                lineGlyphs = 0;
                            }
                            return;
                        }
                        if(ch == '\u00fc')
                        {
                            alignMode = 0;
                            if(lineGlyphs == 0)
                                needAlign = true;
                            charPos++;
                            continue;
                        }
                        if(ch == '\u00fb')
                        {
                            alignMode = 1;
                            if(lineGlyphs == 0)
                                needAlign = true;
                            charPos++;
                            continue;
                        }
                        if(ch == '\u00fa')
                        {
                            alignMode = 2;
                            if(lineGlyphs == 0)
                                needAlign = true;
                            charPos++;
                            continue;
                        }
                        // pause
                        if(ch == '\u00f9')
                        {
                            // The pause length is read from the character after the marker
                            // before stepping past both characters.
                            pauseTicks = (short)text.charAt2(charPos + 1);
                            charPos += 2;
                            if(confirmRequested)
                                pauseTicks = 0;
                            // Ends this update's batch; the pause then holds further output
                            // until it runs out.
                            return;
                        }
                    }
                    GlyphMetrics gm = font.sheet.glyph(ch);
                    // A glyph that would reach maxX forces a wrap; spaces never do.
                    if(ch != ' ' && cursorX - gm.leftBearing + gm.advance + font.sheet.spacing - gm.rightBearing >= maxX)
                    {
                        wrapPending = true;
                        continue;
                    }
                    lineHasText = true;
                    cursorX -= (short)gm.leftBearing;
                    Glyph g = glyphs[glyphCount];
                    g.ch = ch;
                    g.x = cursorX;
                    g.y = lineX;
                    glyphCount++;
                    lineGlyphs++;
                    cursorX += (short)(gm.advance + font.sheet.spacing - gm.rightBearing);
                    // After a confirm the per-interval limit never counts up, so text fills until
                    // the page, text end or glyph capacity stops it.
                    if(confirmRequested)
                        charsProcessed = 0;
                    else
                        charsProcessed++;
                    charPos++;
                }
            }
        }
    }
    
    /**
     * Paints a text bubble on the given graphics context, whether the bubble is
     * in the TypeWrite process or is visible.
     *
     * @param bg the graphics context to paint on
     */
    public final void paint(Graphics bg)
    {
        int x = this.x;
        short y = this.y;
        short width = this.width;
        short height = this.height;
        WinData style = frame;
        // The frame is filled with solid colours from state 3; the borders are half the frame
        // insets thick.
        if(state >= 3)
        {
            bg.setColor(12, 17, 62);
            bg.fillRect(x, y, width, height);
            bg.setColor(4, 144, 255);
            bg.fillRect(x, y, width, style.x1 / 2);
            bg.fillRect(x, y, style.y1 / 2, height);
            bg.fillRect(x + this.width - style.x2 / 2, y, style.x2 / 2, height);
            bg.fillRect(x, y + this.height - style.y2 / 2, width, style.y2 / 2);
        }
        if(state == 4)
        {
            if(charPos != -1 && bufferGraphics != null)
            {
                for(int i = 0; i < glyphCount; i++)
                {
                    Glyph g = glyphs[i];
                    font.drawGlyph(bufferGraphics, g.ch, g.x, g.y, false);
                }
                // Clearing the batch lets update produce the next glyphs.
                glyphCount = 0;
                if(charPos >= charCount && glyphCount == 0)
                    textFinished = true;
            }
            // Choice lines are drawn into the buffer once, below the main text, after all text has
            // been output.
            if(textFinished && !choicesShown)
            {
                choicesShown = true;
                int choiceY = firstLineY;
                for(int i = 0; i < choiceCount; i++)
                {
                    font.drawLine(bufferGraphics, lines[i], textLeft + 16, choiceY);
                    choiceY += font.sheet.lineHeight + font.sheet.leading;
                }
            }
        }
        if(state >= 3)
        {
            if(buffer != null)
            {
                Image buf = buffer;
                int adjustedX = this.x + frame.y1;
                int adjustedY = this.y + frame.x1;
                // Only the text area is copied, since the buffer may be larger after reuse by
                // ensureBuffer.
                bg.drawRegion(buf, 0, 0, textWidth, contentHeight, 0, adjustedX, adjustedY, 0);
            }
            if(choiceCount != 0 && choicesShown && selectedIndex == -1)
            {
                int cellH = font.sheet.lineHeight + font.sheet.leading;
                int arrowX = this.x + frame.y1 + textLeft + 16 - 4;
                // The arrow sits left of the choice text, a third of a row down inside the
                // selected row.
                int arrowY = this.y + frame.x1 + firstLineY + selectedChoice * cellH + cellH / 3;
                manager.leftIndicator.paint(bg, arrowX, arrowY);
            }
        }
        if(state == 4)
        {
            if(actionIcon != -1)
            {
                if(iconRight)
                    iconLayer.paint(bg, x + width - (frame.speed + iconLayer.getPointX()), this.y + frame.delay);
                else
                    iconLayer.paint(bg, x + frame.speed, this.y + frame.delay);
            }
        }
        else if(state == 3 && actionIcon != -1)
        {
            if(iconRight)
            {
                iconLayer.getPointX();
                iconLayer.getPointY();
                iconLayer.getPointX();
                iconLayer.getPointY();
            }
            else
            {
                iconLayer.getPointY();
                iconLayer.getPointX();
                iconLayer.getPointY();
            }
        }
        // The continue indicator appears only once the bubble is open and a page is full or all
        // text is out.
        if(state == 4 && isCursorVisible() && !hidden)
            manager.paintIndicators(bg, this.x + frame.y1 + frame.x2 + textWidth - 4, this.y + frame.x1 + contentHeight);
    }
    
    /**
     * Replaces the bubble text and resets the typewriter state so the
     * text begins revealing from the start.
     *
     * @param s the new bubble text
     */
    public final void setText(String s)
    {
        text.reset();
        text.appendString(s);
        reset();
    }
    
    /**
     * Clears the text buffer, emits a number as text, and resets the
     * typewriter state.
     *
     * @param n the number to emit as text
     */
    public final void setTextNumber(int n)
    {
        text.reset();
        text.emit(n);
        reset();
    }
    
    /**
     * Resets the bubble's scrolling state to start a fresh animation pass
     * (text being drawn character by character).
     */
    public final void reset()
    {
        charPos = 0;
        // The character count is taken from the buffer position after the new text was written.
        charCount = text.position;
        clearBuffer();
        textLeft = 0;
        cursorX = 0;
        lineX = 0;
        wrapPending = false;
        wordStart = true;
        overflow = false;
        lineHasText = false;
        tickAccum = 0;
        pauseTicks = 0;
        for(int i = 0; i < glyphs.length; i++)
        {
            glyphs[i].ch = '\0';
            glyphs[i].x = 0;
            glyphs[i].y = 0;
        }
        glyphCount = 0;
        alignMode = 0;
        needAlign = true;
        lineGlyphs = 0;
        skippingSpaces = false;
        advanceRequested = false;
        skipRequested = false;
        confirmRequested = false;
    }
    
    /**
     * Adds a choice text to the selection list.
     *
     * @param text the choice text to add
     */
    public final void addChoice(String text)
    {
        // No bound check: a fifth choice exceeds the four line buffers.
        TextBuffer tb = lines[choiceCount];
        tb.reset();
        tb.appendString(text);
        choiceCount++;
    }
    
    /**
     * Finalizes the text layout. Computes content height including choices,
     * and ensures the buffer is large enough.
     */
    public final void layout()
    {
        choicesShown = false;
        textFinished = false;
        // Main text height comes first; firstLineY marks where choice lines start below it.
        contentHeight = (short)font.layoutHeight(text, 0, textWidth);
        firstLineY = contentHeight;
        contentHeight += (font.sheet.lineHeight + font.sheet.leading) * choiceCount;
        height = (short)(contentHeight + frame.x1 + frame.y2);
        computeX();
        ensureBuffer();
    }
    
    // Places the bubble vertically: 2 = bottom, 1 = top, other = centred.
    private void computeX()
    {
        if(alignment == 2)
        {
            y = (short)(manager.game.gameHeight - margin - height);
            return;
        }
        if(alignment == 1)
        {
            y = margin;
            return;
        }
        // Centred placement halves the free space, e.g. (240 - 80) >> 1 = 80.
        y = (short)(manager.game.gameHeight - height >> 1);
    }
    
    private void ensureBuffer()
    {
        // An existing buffer is kept when it is at least as large as needed, otherwise replaced.
        if(buffer != null)
            if(buffer.getWidth() < textWidth || buffer.getHeight() < contentHeight || bufferGraphics == null)
            {
                if(bufferGraphics != null)
                    bufferGraphics = null;
                buffer = null;
            }
        if(buffer == null)
        {
            buffer = Image.createImage(textWidth, contentHeight);
            if(buffer != null)
                bufferGraphics = buffer.getGraphics();
        }
        clearBuffer();
    }
    
    private void clearBuffer()
    {
        if(bufferGraphics != null)
        {
            // Uses the same fill colour as the bubble body so the cleared area blends in.
            bufferGraphics.setColor(12, 17, 62);
            bufferGraphics.fillRect(0, 0, textWidth, contentHeight);
        }
    }
    
    /**
     * Returns true if this bubble has completed its opening animation.
     *
     * @return true if the bubble is fully shown
     */
    public final boolean isShown()
    {
        if(state == 4)
            return true;
        return false;
    }
    
    /**
     * Always returns true.
     *
     * @return true
     */
    public static boolean isInteractive()
    {
        return true;
    }
    
    /**
     * Removes this bubble from the manager and resets its opening state.
     */
    public final void hide()
    {
        iconLayer.setSequence(0);
        manager.removeBubble(this);
        state = 0;
        stateTicks = 0;
    }
    
    /**
     * Returns true when a choice has been confirmed (advance requested).
     * If choices exist and have been shown, confirms the selected choice.
     *
     * @return true if the user confirmed a selection
     */
    public final boolean isChoiceReady()
    {
        if(choiceCount != 0)
        {
            if(choicesShown && advanceRequested)
            {
                // The choice is fixed only when queried, so scrolling stays possible until then.
                selectedIndex = selectedChoice;
                return true;
            }
            return false;
        }
        if(charPos >= charCount && advanceRequested)
            return true;
        return false;
    }
    
    /**
     * Returns true while the bubble has choices that are not yet shown or
     * not yet selected.
     *
     * @return true if the bubble waits for a choice
     */
    public final boolean isWaitingChoice()
    {
        if(choiceCount == 0)
            return false;
        if(!choicesShown)
            return true;
        if(selectedIndex == -1)
            return true;
        return false;
    }
    
    /**
     * Returns true if the cursor/continue indicator should be visible.
     * Hidden if a choice is being shown, the bubble is dismissed,
     * or the text hasn't overflowed and hasn't finished displaying.
     *
     * @return true if the continue arrow should be drawn
     */
    private boolean isCursorVisible()
    {
        if(isWaitingChoice())
            return false;
        if(dismissed)
            return false;
        if(charPos == -1)
            return false;
        // Hidden while text is still coming on the current page.
        if(!overflow && charPos < charCount)
            return false;
        return true;
    }
}
