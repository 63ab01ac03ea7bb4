/*
 * Measures and draws text with a bitmap font. The text comes either from a TextBuffer, whose
 * flagged positions hold control codes, or from runs in the game's string table read through the
 * shared cursor. Each method classifies codes with handleControlCode, which records the result in
 * controlState and gives the number of argument characters to skip. Code 1 ends the text, and code
 * 2 is an inline code with no width. All measurements advance each glyph by w + charSpacing -
 * offsetX - offsetY, and the drawing methods move the pen by the same amount. fontMetrics and
 * glyphImage must be set before any call.
 */
package com.ralvidor.pykegame;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextRenderer {
    public SpriteManager host;
    /**
     * measureRunWidth and drawRun both reset this shared cursor's offset, so interleaving them
     * would clobber one another's position.
     */
    CharInfo cursor = new CharInfo();
    public int controlState;
    public boolean enabled;
    public BitmapFont fontMetrics;
    public Image glyphImage;

    public TextRenderer(SpriteManager host) {
        this.host = host;
    }

    // Sets controlState (1 stops the run, 2 marks an inline code, 0 otherwise)
    // and returns how many following characters the code consumes.
    public final int handleControlCode(char code) {
        int skip = 0;
        switch(code) {
            case '\u00fd':
            case '\u00fe':
                this.controlState = 1;
                break;
            case '\u00f5':
            case '\u00f6':
            case '\u00f7':
            case '\u00f8':
            case '\u00fa':
            case '\u00fb':
            case '\u00fc':
                this.controlState = 2;
                break;
            case '\u00f9':
                this.controlState = 2;
                skip = 2;
                break;
            default:
                this.controlState = 0;
        }

        return skip;
    }

    public final void advanceCursor() {
        this.cursor.offset += this.handleControlCode(this.cursor.character);
    }

    /**
     * Leading spaces are skipped. The sum then runs until the next plain space or a stopping code.
     * Flagged characters never add width. For example, a glyph with w 6, charSpacing 1, offsetX 0
     * and offsetY 1 adds 6.
     */
    public final int measureWord(TextBuffer text, int start) {
        int width = 0;
        boolean started = false;
        int length = text.getPosition();

        for(int i = start; i < length; ++i) {
            char ch = text.getChar(i);
            boolean isControl = text.isSet(i);
            if(ch != ' ' || started) {
                started = true;
                if(isControl) {
                    i += this.handleControlCode(ch);
                    if(this.controlState == 1) {
                        break;
                    }

                    if(this.controlState == 2) {
                        continue;
                    }
                } else {
                    if(ch == ' ') {
                        break;
                    }

                    CharGlyph glyph = this.fontMetrics.findGlyph(ch);
                    width += glyph.w + this.fontMetrics.charSpacing - glyph.offsetX - glyph.offsetY;
                }
            }
        }

        return width;
    }

    /**
     * Returns a pixel width, not an index. This is the width of the whole words that fit before
     * maxWidth. A word is only committed at the space after it, and that space's own width counts
     * toward the next word. For example, with maxWidth 50 and words of width 20, 20 and 20, it
     * returns 40, because adding the third word reaches 60.
     */
    public final int findBreakIndex(TextBuffer text, int start, int maxWidth) {
        int lineWidth = 0;
        int wordWidth = 0;
        boolean started = false;
        boolean inWord = false;
        int length = text.getPosition();

        for(int i = start; i < length; ++i) {
            char ch = text.getChar(i);
            boolean isControl = text.isSet(i);
            if(ch != ' ' || started) {
                started = true;
                if(ch == ' ' && inWord) {
                    inWord = false;
                    if(lineWidth + wordWidth >= maxWidth) {
                        break;
                    }

                    lineWidth += wordWidth;
                    wordWidth = 0;
                }

                if(isControl) {
                    i += this.handleControlCode(ch);
                    if(this.controlState == 1) {
                        break;
                    }

                    if(this.controlState == 2) {
                        continue;
                    }
                } else {
                    if(ch != ' ') {
                        inWord = true;
                    }

                    CharGlyph glyph = this.fontMetrics.findGlyph(ch);
                    wordWidth += glyph.w + this.fontMetrics.charSpacing - glyph.offsetX - glyph.offsetY;
                }
            }
        }

        if(lineWidth + wordWidth >= maxWidth) {
            return lineWidth;
        } else {
            return lineWidth + wordWidth;
        }
    }

    /**
     * Returns a pixel height: the number of lines times (pageHeight + lineSpacing). For example,
     * two 30-wide words with maxWidth 50 wrap to 2 lines, which with pageHeight 10 and lineSpacing
     * 2 gives 24.
     */
    public final int countLines(TextBuffer text, int start, int maxWidth) {
        int lines = 1;
        int wordWidth = 0;
        int lineWidth = 0;
        boolean started = false;
        boolean inWord = false;
        int length = text.getPosition();

        for(int i = start; i < length; ++i) {
            char ch = text.getChar(i);
            boolean isControl = text.isSet(i);
            if(ch != ' ' || started) {
                started = true;
                if(ch == ' ' && inWord) {
                    inWord = false;
                    if(lineWidth + wordWidth >= maxWidth) {
                        // The word wraps onto a new line
                        ++lines;
                        // Clearing started drops the spaces at the start of the new line, and
                        // continue leaves out the space that caused the wrap.
                        started = false;
                        inWord = false;
                        lineWidth = wordWidth;
                        wordWidth = 0;
                        continue;
                    }

                    lineWidth += wordWidth;
                    wordWidth = 0;
                }

                if(isControl) {
                    if(ch == 254) {
                        if(lineWidth + wordWidth >= maxWidth) {
                            ++lines;
                        }
                        ++lines;
                        started = false;
                        inWord = false;
                        lineWidth = 0;
                        wordWidth = 0;
                    } else {
                        // Adding skip to i moves past the code and its arguments.
                        i += this.handleControlCode(ch);
                        if(this.controlState == 1) {
                            break;
                        }

                        if(this.controlState == 2) {
                            continue;
                        }
                    }
                } else {
                    if(ch != ' ') {
                        inWord = true;
                    }

                    CharGlyph glyph = this.fontMetrics.findGlyph(ch);
                    wordWidth += glyph.w + this.fontMetrics.charSpacing - glyph.offsetX - glyph.offsetY;
                }
            }
        }

        // The last word is wrapped by the same rule as the earlier ones.
        if(lineWidth + wordWidth >= maxWidth) {
            ++lines;
        }

        return lines * (this.fontMetrics.pageHeight + this.fontMetrics.lineSpacing);
    }

    /**
     * Reads the string-table run at index until nextChar fails or reaches a special character.
     */
    public final int measureRunWidth(int index) {
        int width = 0;
        TextScript script = this.host.game.stringTable;
        this.cursor.offset = script.getOffset(index);

        while(script.nextChar(this.cursor) && !this.cursor.special) {
            CharGlyph glyph = this.fontMetrics.findGlyph(this.cursor.character);
            // Like measureWord, offsetX and offsetY are subtracted, matching drawRun's advance.
            width += glyph.w + this.fontMetrics.charSpacing - glyph.offsetX - glyph.offsetY;
        }

        return width;
    }

    /**
     * Measures the whole buffer as one line with no wrapping, stopping only at a code that ends
     * the text.
     */
    public final int measureText(TextBuffer text) {
        int width = 0;
        int length = text.getPosition();

        for(int i = 0; i < length; ++i) {
            char ch = text.getChar(i);
            if(text.isSet(i)) {
                // The code at this index is classified and its arguments skipped, as in drawText.
                i += this.handleControlCode(ch);
                if(this.controlState == 1) {
                    break;
                }
            } else {
                CharGlyph glyph = this.fontMetrics.findGlyph(ch);
                width += glyph.w + this.fontMetrics.charSpacing - glyph.offsetX - glyph.offsetY;
            }
        }

        return width;
    }

    /**
     * Every glyph is cut at the full pageHeight. The glyph is returned so the caller can work out
     * its own advance.
     */
    public final CharGlyph drawChar(Graphics graphics, char ch, int x, int y, boolean applyOffset) {
        CharGlyph glyph = this.fontMetrics.findGlyph(ch);
        graphics.drawRegion(this.glyphImage, glyph.x, glyph.y, glyph.w, this.fontMetrics.pageHeight, 0, x - (applyOffset?glyph.offsetX:0), y, 0);
        return glyph;
    }

    /**
     * For example, with penX 10, offsetX 1, w 6, charSpacing 1 and offsetY 0, the glyph is drawn
     * at x 9 and the pen moves to 16.
     */
    public final void drawRun(Graphics graphics, int index, int x, int y) {
        int penX = x;
        int penY = y;
        TextScript script = this.host.game.stringTable;
        this.cursor.offset = script.getOffset(index);

        while(script.nextChar(this.cursor) && !this.cursor.special) {
            CharGlyph glyph = this.fontMetrics.findGlyph(this.cursor.character);
            int drawX = penX - glyph.offsetX;
            graphics.drawRegion(this.glyphImage, glyph.x, glyph.y, glyph.w, this.fontMetrics.pageHeight, 0, drawX, penY, 0);
            penX = drawX + (glyph.w + this.fontMetrics.charSpacing - glyph.offsetY);
        }

    }

    /**
     * Draws on one line at y, since penY never changes. Flagged positions are never drawn.
     */
    public final void drawText(Graphics graphics, TextBuffer text, int x, int y) {
        int penX = x;
        int penY = y;
        int length = text.getPosition();

        for(int i = 0; i < length; ++i) {
            char ch = text.getChar(i);
            if(text.isSet(i)) {
                i += this.handleControlCode(ch);
                if(this.controlState == 1) {
                    break;
                }

                if(this.controlState == 2) {
                    continue;
                }
            } else {
                CharGlyph glyph = this.fontMetrics.findGlyph(ch);
                int drawX = penX - glyph.offsetX;
                graphics.drawRegion(this.glyphImage, glyph.x, glyph.y, glyph.w, this.fontMetrics.pageHeight, 0, drawX, penY, 0);
                penX = drawX + (glyph.w + this.fontMetrics.charSpacing - glyph.offsetY);
            }
        }

    }
}
