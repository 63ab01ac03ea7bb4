/*
 * A framed dialog window that types text out over time, optionally followed by up to four
 * selectable lines. setup places and sizes the window, loadText or reloadText fill buffer from the
 * string table and call reset, and relayout can resize the window to fit the whole text. On each
 * frame, advance lays out pending characters into glyphs. draw then paints the frame, copies those
 * glyphs into the off-screen surface and zeroes glyphCount, which lets advance continue. pageFull,
 * waitingForKey and the option state decide when the box pauses, clears itself or leaves its host.
 */
package com.ralvidor.pykegame;

import com.ralvidor.sprite.Sprite;
import com.ralvidor.graphics.SpriteImage;
import com.ralvidor.graphics.Surface;

public final class TextBox {
    /**
     * maxChars caps the characters placed in one typing step. lineHeight is the step length in ms
     * used by advance (25), not a row height. maxLines caps the pending glyphs and must not exceed
     * glyphs.length.
     */
    private short maxChars;
    private short lineHeight;
    private short maxLines;
    /**
     * totalHeight is the outer height including the top and bottom borders. textHeight is the
     * inner text area and also the height of surface.
     */
    public short totalHeight;
    public short screenY;
    public short textHeight;
    public short width;
    public WindowConfig style;
    public TextRenderer font;
    /**
     * accumulator collects elapsed ms between typing steps. pauseTicks counts down a pause set by
     * a 0xF9 control.
     */
    private int accumulator;
    public int pauseTicks;
    /**
     * alignMode chooses the vertical placement in computeScreenY, and fixedX is its margin.
     */
    private int alignMode;
    private short fixedX;
    /**
     * anchorX is the window's left edge and baseline is its outer width, both in screen pixels.
     */
    public short anchorX;
    public short baseline;
    public SpriteImage surface;
    public Surface graphics;
    public SpriteImage skin;
    public TextBuffer[] lines;
    /**
     * fullHeight is the height of the body text as measured by relayout. Option lines are drawn
     * starting at that height.
     */
    public int fullHeight;
    public boolean waitingForKey;
    public boolean multiPage;
    public boolean dirty;
    public boolean pageFull;
    public boolean needsRelayout;
    public boolean wrapping;
    public boolean skipPauses;
    public boolean autoScroll;
    public int focusLine;
    /**
     * pageCount counts the option lines stored in lines, not pages. savedFocus is the highlighted
     * line, and focusLine receives it once confirmed, staying -1 until then.
     */
    public short pageCount;
    public short savedFocus;
    /**
     * cursor is the next buffer index to lay out and is -1 before any text is loaded. textEnd is
     * where typing stops.
     */
    public int cursor;
    public int textEnd;
    /**
     * penX and penY give the position in surface for the next glyph. lineStart is the x indent
     * used for option lines.
     */
    private short lineStart;
    private short penX;
    private short penY;
    private short wrapWidth;
    private short lineGlyphs;
    private boolean flagged;
    private boolean newlinePending;
    private boolean wordStart;
    public boolean alignPending;
    public int alignment;
    TextBuffer buffer;
    /**
     * Glyphs laid out by advance but not yet drawn. glyphCount says how many are pending.
     */
    public CharOffset[] glyphs;
    public int glyphCount;
    private boolean inWord;
    /**
     * Shared by every TextBox: space kept free at the lower right of the text, set from the host
     * layers in setup.
     */
    private static int scrollX;
    private static int scrollY;
    Sprite effect;
    private short effectId;
    private short effectParam;
    int effectDuration;
    public SpriteManager host;

    /**
     * All buffers are sized once here: 3072 characters of text, four 128-character option lines
     * and 64 glyph slots, all using the game's font data to expand entries.
     */
    public TextBox(SpriteManager host) {
        this.lines = new TextBuffer[4];
        this.glyphs = new CharOffset[64];
        FontData strings = host.game.fontData;
        this.host = host;
        this.maxChars = (short) 2048;
        this.lineHeight = (short) 25;
        this.maxLines = (short) 64;
        this.buffer = new TextBuffer(3072, strings);
        for (int i = 0; i < this.lines.length; i++) {
            this.lines[i] = new TextBuffer(128, strings);
        }
        for (int i2 = 0; i2 < this.glyphs.length; i2++) {
            this.glyphs[i2] = new CharOffset();
        }
        this.effectId = (short) -1;
        this.effectParam = (short) -1;
        scrollX = 0;
        scrollY = 0;
    }

    /**
     * Configures one display of the box. It must run before text is loaded, because reset copies
     * width into wrapWidth. The inner width is the outer width minus the left and right borders,
     * for example 200 - 8 - 8 = 184. When lineCount is 0 the height is left for relayout to set.
     * quick skips building the surface and clears the shared corner reserve.
     */
    public final void setup(short anchor, short baseline, short lineCount, int alignMode, short fixedX, WindowConfig style, TextRenderer font, short effectId, short effectParam, boolean quick) {
        this.needsRelayout = false;
        this.cursor = -1;
        this.textEnd = -1;
        this.anchorX = anchor;
        this.baseline = baseline;
        this.alignMode = alignMode;
        this.fixedX = fixedX;
        this.style = style;
        this.font = font;
        this.effectId = effectId;
        this.effectParam = effectParam;
        // Any previous effect sprite is released before a new one may replace it.
        if (this.effect != null) {
            this.effect.release();
            this.effect = null;
        }
        if (this.effectId != -1) {
            this.effect = new Sprite(this.host.game.mainPack, this.effectId);
            this.effect.setSequence(this.effectParam);
            // effectDuration holds the sprite's maximum width, and draw uses it as the effect's x
            // offset.
            this.effectDuration = this.effect.getMaxWidth();
        }
        this.width = (short) ((baseline - style.windowValue15) - style.windowValue23);
        if (lineCount > 0) {
            this.textHeight = (short) (font.font.lineHeight * lineCount);
            this.totalHeight = (short) ((this.textHeight + style.windowValue8) + style.windowValue32);
            computeScreenY();
            if (!quick) {
                rebuildSurface();
            }
        }
        this.pageCount = (short) 0;
        this.savedFocus = (short) 0;
        this.focusLine = -1;
        if (quick) {
            scrollX = 0;
            scrollY = 0;
        } else {
            // Reserves the larger of the two host layers' sizes. advance shortens by scrollX any
            // row that reaches within scrollY of the bottom.
            scrollX = Math.max(this.host.frontLayer.getMaxWidth(), this.host.midLayer.getMaxWidth());
            scrollY = Math.max(this.host.frontLayer.getMaxHeight(), this.host.midLayer.getMaxHeight());
        }
    }

    /**
     * Runs once per frame with the elapsed ms. New glyphs are laid out only after draw has copied
     * the previous batch (glyphCount is 0). When canAdvancePage reports that the end has been
     * confirmed, the box leaves its host.
     */
    public final void advance(int delta) {
        if (this.effect != null) {
            this.effect.update(delta);
        }
        if (this.cursor != -1) {
            if (canAdvancePage()) {
                present();
            }
            // A full page waits for a confirm. Once handleKey sets waitingForKey, the surface is
            // repainted blank, the pen returns to the top left and typing resumes on the next
            // call.
            if (this.pageFull) {
                if (this.waitingForKey) {
                    this.pageFull = false;
                    this.waitingForKey = false;
                    this.skipPauses = false;
                    drawSurface();
                    this.lineStart = (short) 0;
                    this.penX = (short) 0;
                    this.penY = (short) 0;
                    return;
                }
                return;
            } else if (this.cursor < this.textEnd && this.glyphCount == 0) {
                this.accumulator += delta;
                // While paused, time does not build up: the delta is taken back out and counted
                // off pauseTicks instead. For example, pauseTicks 40 with 17 ms frames lasts three
                // frames, and the third ends the pause and zeroes accumulator.
                if (this.pauseTicks != 0) {
                    this.accumulator -= delta;
                    if (this.pauseTicks < delta) {
                        this.pauseTicks = 0;
                        this.accumulator = 0;
                        return;
                    }
                    this.pauseTicks -= delta;
                } else if (this.accumulator >= this.lineHeight) {
                    this.glyphCount = 0;
                    while (this.accumulator >= this.lineHeight) {
                        int charsOut = 0;
                        char c = 0;
                        boolean scrolling = false;
                        this.accumulator -= this.lineHeight;
                        while (charsOut < this.maxChars && this.glyphCount < this.maxLines) {
                            // Rows that reach into the bottom scrollY pixels lose scrollX of
                            // width. For example, with textHeight 60, scrollY 12 and a font line
                            // of 12, a row at penY 40 gives 52 > 48, so the reserve applies.
                            int limit = this.wrapWidth;
                            if (this.penY + this.font.font.lineHeight > this.textHeight - scrollY) {
                                limit -= scrollX;
                            }
                            if (this.cursor >= this.textEnd) {
                                break;
                            }
                            if (this.cursor != -1) {
                                c = this.buffer.chars[this.cursor];
                                scrolling = this.buffer.isFlagged(this.cursor);
                            }
                            // A pending break moves the pen down one row plus spacingY. If the
                            // next row would pass the bottom of the text area, the page is full.
                            // For example, with rows 12 high, spacingY 2 and textHeight 48, rows
                            // sit at 0, 14 and 28, and the next break gives 42 > 36.
                            if (this.newlinePending) {
                                this.newlinePending = false;
                                this.alignPending = true;
                                this.lineGlyphs = (short) 0;
                                this.penY = (short) (this.penY + (this.font.font.lineHeight + this.font.font.spacingY));
                                this.wordStart = false;
                                this.inWord = false;
                                if (this.penY > this.textHeight - this.font.font.lineHeight) {
                                    this.pageFull = true;
                                    return;
                                }
                            } else {
                                if (this.wordStart) {
                                    this.wordStart = false;
                                    // Measure the word at the cursor to see whether it still fits on this line
                                    TextRenderer f = this.font;
                                    TextBuffer input = this.buffer;
                                    int wordWidth = 0;
                                    boolean started = false;
                                    int end = input.length;
                                    // Leading spaces are skipped. The word ends at the next space,
                                    // or at a control whose handleControl call leaves tagLength 1;
                                    // i also advances by handleControl's return value.
                                    for (int i = this.cursor; i < end; i++) {
                                        char wc = input.chars[i];
                                        boolean inTag = input.isFlagged(i);
                                        if (wc != ' ' || started) {
                                            started = true;
                                            if (inTag) {
                                                i += f.handleControl(wc);
                                                if (f.tagLength == 1) {
                                                    break;
                                                } else if (f.tagLength == 2) {
                                                }
                                            } else {
                                                if (wc == ' ') {
                                                    break;
                                                }
                                                DataRecord wi = f.font.getGlyph(wc);
                                                wordWidth += wi.kind + f.font.spacingX - wi.direction - wi.frame;
                                            }
                                        }
                                    }
                                    // A word that would reach the limit wraps, unless the pen is
                                    // already at the line start. An overlong word is therefore
                                    // still placed and breaks glyph by glyph. For example, with
                                    // limit 100, penX 80 and a word 30 wide, 110 >= 100, so the
                                    // line breaks.
                                    if ((this.penX + wordWidth) >= limit && this.penX != 0) {
                                        this.newlinePending = true;
                                        // The same character is read again on the next pass, and
                                        // that pass takes the newline branch.
                                        continue;
                                    }
                                }
                                // Alignment is applied once per line, at its first character,
                                // using the width measureWrapped reports for the text from cursor.
                                // For example, limit 100 and a 60-wide line give penX 20 when
                                // centred or 39 when right-aligned.
                                if (this.alignPending) {
                                    this.alignPending = false;
                                    if (this.alignment == 1) {
                                        this.penX = (short) ((limit - this.font.measureWrapped(this.buffer, this.cursor, limit)) / 2);
                                    } else if (this.alignment == 2) {
                                        this.penX = (short) ((limit - this.font.measureWrapped(this.buffer, this.cursor, limit)) - 1);
                                    } else {
                                        this.penX = (short) 0;
                                    }
                                }
                                // Spaces before the first glyph on a line are consumed without
                                // placing anything.
                                if (c == ' ' && !this.inWord) {
                                    this.cursor++;
                                } else {
                                    this.inWord = true;
                                    if (c == ' ') {
                                        this.wordStart = true;
                                    }
                                    if (scrolling && c == '\u00fe') {
                                        this.newlinePending = true;
                                        this.cursor++;
                                    } else if (scrolling && c == '\u00fd') {
                                        if (this.penY > 0) {
                                            this.pageFull = true;
                                            this.penY = (short) 0;
                                        }
                                        this.cursor++;
                                        if (this.cursor >= this.textEnd) {
                                            this.flagged = true;
                                            c = 255;
                                        } else {
                                            this.flagged = this.buffer.isFlagged(this.cursor);
                                            c = this.buffer.chars[this.cursor];
                                        }
                                        if (this.flagged && c == '\u00fe') {
                                            this.cursor++;
                                        }
                                        return;
                                    } else if (scrolling && c == '\u00fc') {
                                        this.alignment = 0;
                                        if (this.lineGlyphs == 0) {
                                            this.alignPending = true;
                                        }
                                        this.cursor++;
                                    } else if (scrolling && c == '\u00fb') {
                                        this.alignment = 1;
                                        if (this.lineGlyphs == 0) {
                                            this.alignPending = true;
                                        }
                                        this.cursor++;
                                    } else if (scrolling && c == '\u00fa') {
                                        this.alignment = 2;
                                        if (this.lineGlyphs == 0) {
                                            this.alignPending = true;
                                        }
                                        this.cursor++;
                                    } else if (scrolling && c == '\u00f9') {
                                        // The pause length follows the control character
                                        this.pauseTicks = (short) this.buffer.chars[this.cursor + 1];
                                        this.cursor += 2;
                                        // After a confirm key the pause is dropped, but returning
                                        // still ends this call.
                                        if (this.skipPauses) {
                                            this.pauseTicks = 0;
                                        }
                                        return;
                                    } else {
                                        CharOffset g;
                                        DataRecord ci = this.font.font.getGlyph(c);
                                        // A glyph fits when its right edge (pen minus direction,
                                        // plus kind and spacingX, minus frame) stays below limit;
                                        // a space always fits. A glyph that does not fit leaves
                                        // cursor in place and breaks the line.
                                        if (c == ' ' || (((this.penX - ci.direction) + ci.kind) + this.font.font.spacingX) - ci.frame < limit) {
                                            this.penX = (short) (this.penX - ci.direction);
                                            g = this.glyphs[this.glyphCount];
                                            g.character = c;
                                            g.offsetX = this.penX;
                                            g.offsetY = this.penY;
                                            this.glyphCount++;
                                            this.lineGlyphs = (short) (this.lineGlyphs + 1);
                                            this.penX = (short) ((this.penX + ci.kind) + this.font.font.spacingX);
                                            this.penX = (short) (this.penX - ci.frame);
                                            // While skipPauses is set, charsOut never grows, so
                                            // only the glyph slots, the end of the text or a
                                            // control can end the step.
                                            if (this.skipPauses) {
                                                charsOut = 0;
                                            } else {
                                                charsOut++;
                                            }
                                            this.cursor++;
                                        } else {
                                            this.newlinePending = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends the entry to whatever buffer already holds, then restarts typing from index 0.
     * reloadText clears the buffer first.
     */
    public final void loadText(int resourceIndex) {
        this.buffer.expandEntry(resourceIndex);
        reset();
    }

    public final void reloadText(int resourceIndex) {
        this.buffer.clear();
        this.buffer.expandEntry(resourceIndex);
        reset();
    }

    /**
     * Restarts typing of the whole buffer on a blank surface, with left alignment pending for the
     * first line.
     */
    public final void reset() {
        this.cursor = 0;
        this.textEnd = this.buffer.length;
        drawSurface();
        this.lineStart = (short) 0;
        this.penX = (short) 0;
        this.penY = (short) 0;
        this.wrapWidth = (short) this.width;
        this.newlinePending = false;
        this.wordStart = true;
        this.pageFull = false;
        this.accumulator = 0;
        this.pauseTicks = 0;
        for (int i = 0; i < this.glyphs.length; i++) {
            CharOffset g = this.glyphs[i];
            g.character = (char) 0;
            g.offsetX = 0;
            g.offsetY = 0;
        }
        this.glyphCount = 0;
        this.alignment = 0;
        this.alignPending = true;
        this.lineGlyphs = (short) 0;
        this.inWord = false;
        this.waitingForKey = false;
        this.dirty = false;
        this.skipPauses = false;
    }

    /**
     * Stores one option line, and any '\n' in s becomes a flagged line break through append.
     * Callers may add at most four lines, the size of lines.
     */
    public final void addLine(String s) {
        TextBuffer buf = this.lines[this.pageCount];
        buf.clear();
        buf.append(s);
        this.pageCount = (short) (this.pageCount + 1);
    }

    /**
     * Counts the rows the whole buffer needs at the inner width, using the same word rule as
     * advance. It then sizes the window to those rows plus one row per option line and rebuilds
     * the surface. For example, 3 text rows, a font line of 12 and 2 options give fullHeight 36
     * and textHeight 60.
     */
    public final void relayout() {
        this.multiPage = false;
        this.wrapping = false;
        TextRenderer f = this.font;
        TextBuffer input = this.buffer;
        short maxWidth = this.width;
        int lines = 1;
        int lineWidth = 0;
        int wordWidth = 0;
        boolean inWord = false;
        boolean skipSpace = false;
        int end = input.length;
        for (int i = 0; i < end; i++) {
            char c = input.chars[i];
            boolean inTag = input.isFlagged(i);
            if (c != ' ' || inWord) {
                inWord = true;
                // A space after a word closes the word. The word joins the current row if the row
                // stays under maxWidth; otherwise it starts a new row and becomes that row's
                // width.
                if (c == ' ' && skipSpace) {
                    skipSpace = false;
                    if ((lineWidth + wordWidth) >= maxWidth) {
                        lines++;
                        inWord = false;
                        skipSpace = false;
                        lineWidth = wordWidth;
                        wordWidth = 0;
                        continue;
                    } else {
                        lineWidth += wordWidth;
                        wordWidth = 0;
                    }
                }
                if (inTag) {
                    // A flagged 0xFE ends the row. If the current row had already overflowed, one
                    // extra row is counted first.
                    if (c == '\u00fe') {
                        if ((lineWidth + wordWidth) >= maxWidth) {
                            lines++;
                        }
                        lines++;
                        inWord = false;
                        skipSpace = false;
                        lineWidth = 0;
                        wordWidth = 0;
                    } else {
                        i += f.handleControl(c);
                        if (f.tagLength == 1) {
                            break;
                        } else if (f.tagLength == 2) {
                        }
                    }
                } else {
                    if (c != ' ') {
                        skipSpace = true;
                    }
                    DataRecord ci = f.font.getGlyph(c);
                    wordWidth += (ci.kind + f.font.spacingX) - ci.direction;
                    wordWidth -= ci.frame;
                }
            }
        }
        // The last row can also overflow into one more row.
        if ((lineWidth + wordWidth) >= maxWidth) {
            lines++;
        }
        this.textHeight = (short) (lines * this.font.font.lineHeight);
        this.fullHeight = this.textHeight;
        this.textHeight = (short) (this.textHeight + (this.font.font.lineHeight * this.pageCount));
        this.totalHeight = (short) ((this.textHeight + this.style.windowValue8) + this.style.windowValue32);
        computeScreenY();
        rebuildSurface();
    }

    /**
     * Mode 2 places the window fixedX above the bottom, mode 1 places it fixedX below the top, and
     * any other mode centres it. For example, with viewHeight 320 and totalHeight 100, the centred
     * window sits at 110, and mode 2 with fixedX 10 sits at 210.
     */
    private void computeScreenY() {
        if (this.alignMode == 2) {
            this.screenY = (short) ((this.host.game.viewHeight - this.fixedX) - this.totalHeight);
        } else if (this.alignMode == 1) {
            this.screenY = this.fixedX;
        } else {
            this.screenY = (short) ((this.host.game.viewHeight - this.totalHeight) >> 1);
        }
    }

    /**
     * Keeps the existing surface if it is at least width by textHeight and has graphics; otherwise
     * a surface of exactly that size is allocated. In both cases the text area is then repainted
     * blank.
     */
    private void rebuildSurface() {
        if (this.surface != null && (this.surface.getWidth() < this.width || this.surface.getHeight() < this.textHeight || this.graphics == null)) {
            if (this.graphics != null) {
                this.graphics = null;
            }
            this.surface = null;
        }
        if (this.surface == null) {
            this.surface = new SpriteImage(this.width, this.textHeight);
            if (this.surface != null) {
                this.graphics = this.surface.getSurface();
            }
        }
        drawSurface();
    }

    /**
     * Blanks the text surface by tiling the skin's background region (windowValue17 to 20) over
     * it. Before a surface exists it does nothing.
     */
    private void drawSurface() {
        if (this.graphics != null) {
            WindowConfig l = this.style;
            drawTiled(this.graphics, this.skin, l.windowValue17, l.windowValue18, l.windowValue19, l.windowValue20, 0, 0, this.width, this.textHeight);
        }
    }

    /**
     * advance calls this when canAdvancePage is true.
     */
    public final void present() {
        this.host.removeSprite(this);
    }

    /**
     * With option lines, this is true once they are shown and confirmed, and the highlighted line
     * is copied into focusLine as the choice. Without options, it is true once all text is laid
     * out and confirmed.
     */
    public final boolean canAdvancePage() {
        if (this.pageCount != 0) {
            if (this.multiPage && this.waitingForKey) {
                this.focusLine = this.savedFocus;
                return true;
            }
            return false;
        }
        if (this.cursor >= this.textEnd && this.waitingForKey) {
            return true;
        }
        return false;
    }

    /**
     * True while option lines exist and are either not drawn yet or not yet confirmed.
     */
    public final boolean isWaitingForChoice() {
        if (this.pageCount != 0) {
            if (!this.multiPage) {
                return true;
            }
            if (this.focusLine == -1) {
                return true;
            }
        }
        return false;
    }

    public final void dispose() {
        this.graphics = null;
        this.surface = null;
        if (this.effect != null) {
            this.effect.release();
            this.effect = null;
        }
    }

    /**
     * Paints the frame from eight skin regions: the four corners, the top and bottom edges between
     * them, and the left and right edges beside the text area. The middle comes from surface.
     * Pending glyphs are then drawn into surface and glyphCount is zeroed, which lets advance lay
     * out more.
     */
    public final void draw(Surface g) {
        short x = this.anchorX;
        short y = this.screenY;
        short wid = this.baseline;
        short hi = this.totalHeight;
        WindowConfig l = this.style;
        if (this.effect != null) {
            this.effect.paint(g, x + this.effectDuration, y - 1);
        }
        drawTiled(g, this.skin, l.windowValue1, l.windowValue2, l.windowValue3, l.windowValue4, x, y, l.windowValue3, l.windowValue4);
        drawTiled(g, this.skin, l.windowValue9, l.windowValue10, l.windowValue11, l.windowValue12, x + wid - l.windowValue11, y, l.windowValue11, l.windowValue12);
        drawTiled(g, this.skin, l.windowValue25, l.windowValue26, l.windowValue27, l.windowValue28, x, y + hi - l.windowValue28, l.windowValue27, l.windowValue28);
        drawTiled(g, this.skin, l.windowValue33, l.windowValue34, l.windowValue35, l.windowValue36, x + wid - l.windowValue35, y + hi - l.windowValue36, l.windowValue35, l.windowValue36);
        drawTiled(g, this.skin, l.windowValue5, l.windowValue6, l.windowValue7, l.windowValue8, x + l.windowValue3, y, wid - l.windowValue3 - l.windowValue11, l.windowValue8);
        drawTiled(g, this.skin, l.windowValue29, l.windowValue30, l.windowValue31, l.windowValue32, x + l.windowValue27, y + hi - l.windowValue32, wid - l.windowValue27 - l.windowValue35, l.windowValue32);
        drawTiled(g, this.skin, l.windowValue13, l.windowValue14, l.windowValue15, l.windowValue16, x, y + l.windowValue4, l.windowValue15, this.textHeight);
        drawTiled(g, this.skin, l.windowValue21, l.windowValue22, l.windowValue23, l.windowValue24, x + wid - l.windowValue23, y + l.windowValue4, l.windowValue23, this.textHeight);
        if (this.cursor != -1 && this.graphics != null) {
            for (int i = 0; i < this.glyphCount; i++) {
                CharOffset c = this.glyphs[i];
                this.font.drawChar(this.graphics, c.character, c.offsetX, c.offsetY, false);
            }
            this.glyphCount = 0;
            if (this.cursor >= this.textEnd) {
                this.wrapping = true;
            }
        }
        // Option lines are drawn into surface only once, after the body text is complete. They
        // start at fullHeight and are indented 16 pixels, and multiPage marks that they are shown.
        if (this.wrapping && !this.multiPage) {
            this.multiPage = true;
            int z = this.fullHeight;
            for (int i = 0; i < this.pageCount; i++) {
                this.font.drawText(this.graphics, this.lines[i], this.lineStart + 16, z);
                z += this.font.font.lineHeight;
            }
        }
        if (this.surface != null) {
            this.surface.drawRegion2(g, x + l.windowValue15, y + l.windowValue8, this.width, this.textHeight, 0, 0);
        }
        // The selection marker from backLayer sits 4 pixels left of the option text, a third of a
        // line down the savedFocus row. For example, a font line of 12 with savedFocus 1 puts it
        // at fullHeight + 16.
        if (this.pageCount != 0 && this.multiPage && this.focusLine == -1) {
            int line = this.font.font.lineHeight;
            this.host.backLayer.paint(g, x + l.windowValue15 + this.lineStart + 16 - 4, y + l.windowValue8 + this.fullHeight + this.savedFocus * line + line / 3);
        }
        // The continue marker is painted at the window's lower right edge.
        if (isArrowVisible()) {
            this.host.paintLayers(g, x + l.windowValue15 + l.windowValue23 + this.width, y + l.windowValue8 + this.textHeight);
        }
    }

    // Key 5 asks to close; key 0 confirms the page, the text or the highlighted line
    public final void handleKey(int action) {
        if (action == 5) {
            this.dirty = true;
        }
        if (this.pageCount != 0) {
            if (this.multiPage && this.focusLine == -1 && action == 0) {
                this.waitingForKey = true;
            }
            return;
        }
        // A confirm while typing also drops all pauses, so the rest of the text comes out in full
        // batches. It counts as the page confirm only when the page is full or the text is done.
        if (action == 0) {
            this.skipPauses = true;
            this.pauseTicks = 0;
            if (this.pageFull || (this.cursor != -1 && this.cursor >= this.textEnd)) {
                this.waitingForKey = true;
            }
        }
    }

    // Key 1 moves the highlighted line up, key 2 down
    public final void moveSelection(int dir) {
        // The highlight stays between 0 and pageCount - 1, and it moves only while options are
        // shown and not yet confirmed.
        if (this.pageCount != 0 && this.multiPage && this.focusLine == -1) {
            if (dir == 1 && this.savedFocus > 0) {
                this.savedFocus--;
            } else if (dir == 2 && this.savedFocus < this.pageCount - 1) {
                this.savedFocus++;
            }
        }
    }

    /**
     * The marker shows while text waits for a confirm. It stays hidden while choosing among
     * options, while a relayout is pending and before any text is loaded.
     */
    public final boolean isArrowVisible() {
        if (isWaitingForChoice() || this.needsRelayout || this.cursor == -1) {
            return false;
        }
        return this.pageFull || this.cursor >= this.textEnd;
    }

    /**
     * Repeats one skin region across an area in steps of columns wide and rows high, clipping the
     * last tile in each direction. tileW and tileH are passed to drawRegion2 as its last two
     * arguments. For example, areaW 50 with columns 16 places tiles at 0, 16, 32 and 48, with
     * widths 16, 16, 16 and 2.
     */
    public static void drawTiled(Surface target, SpriteImage atlas, int tileW, int tileH, int columns, int rows, int originX, int originY, int areaW, int areaH) {
        for (int row = originY; row < originY + areaH; row += rows) {
            int clipH2 = Math.min(rows, (originY + areaH) - row);
            int col = originX;
            while (col < originX + areaW) {
                int clipW = Math.min(columns, (originX + areaW) - col);
                if (clipW > 0 && clipH2 > 0) {
                    atlas.drawRegion2(target, col, row, clipW, clipH2, tileW, tileH);
                }
                col += columns;
            }
        }
    }
}
