package com.ralvidor.pykegame;

import com.ralvidor.graphics.Surface;
import com.ralvidor.graphics.SpriteImage;

/**
 * String rendering operations for bitmap-font text.
 * Orchestrates glyph measurement, wrapping, and
 * drawing onto a canvas by reading per-character
 * metrics from a {@link BitmapFont} definition.
 */
public class TextRenderer {
    /**
     * Instance of {@link PykeGame}
     */
    public PykeGame game;
    /**
     * Cursor whose index is advanced past
     * control characters.
     */
    GlyphEntry cursor = new GlyphEntry();
    /**
     * Character offset into the source string
     * where line counting begins.
     */
    public int lineStart;
    /**
     * Whether this renderer slot is in use.
     */
    public boolean active;
    /**
     * Bitmap font describing per-codepoint
     * metrics and tile positions.
     */
    public BitmapFont font;
    /**
     * Packed atlas image providing the glyph
     * source pixels.
     */
    public SpriteImage image;
    /**
     * Kind of the control character that
     * {@link #handleControl(char)} last processed:
     * {@code 1} ends the line, {@code 2} does not,
     * {@code 0} if it is not a recognized control character.
     */
    public int tagLength;
    /**
     * None of these three fields is read by the methods of this class.
     */
    int pendingCount = 0;
    long timer = 0;
    boolean flag = false;

    /**
     * Construct a renderer instance bound to the given
     * game instance.
     *
     * @param game parent {@link PykeGame} instance.
     */
    public TextRenderer(PykeGame game)
    {
        this.game = game;
    }

    /**
     * Classifies a control character into {@link #tagLength}
     * and returns how many following characters it occupies.
     *
     * @param chr character to inspect
     * @return number of extra characters to skip
     */
    public int handleControl(char chr)
    {
        // 0xfe and 0xfd end a line; 0xfc to 0xf9 do not, and only 0xf9 also takes the next two
        // characters as its argument.
        if (chr == '\u00fe') {
            tagLength = 1;
        } else if (chr == '\u00fd') {
            tagLength = 1;
        } else if (chr == '\u00fc') {
            tagLength = 2;
        } else if (chr == '\u00fb') {
            tagLength = 2;
        } else if (chr == '\u00fa') {
            tagLength = 2;
        } else if (chr == '\u00f9') {
            tagLength = 2;
            return 2;
        } else {
            tagLength = 0;
        }
        return 0;
    }

    /**
     * Advances the cursor index past the control
     * character at the cursor.
     */
    public void advanceCursor() {
        cursor.index += handleControl(cursor.character);
    }

    /**
     * Measures the pixel width of the next word
     * starting at the given offset.
     * <p>
     * Leading spaces are skipped; measurement stops
     * at a space, end-of-string, or line-ending
     * control character.
     * <p>
     * Control characters are not counted
     * toward the word width.
     *
     * @param text  source text buffer.
     * @param start character offset where measurement should begin.
     * @return the pixel width of the word.
     */
    public int measureWord(TextBuffer text, int start)
    {
        int width = 0;
        boolean flag = false;
        int length = text.length;
        for (int index = start; index < length; index++) {
            char chr = text.chars[index];
            boolean isCtrl = text.isFlagged(index);
            // Leading spaces are skipped until the first non-space; after that, a space ends the
            // word.
            if (chr != ' ' || flag) {
                flag = true;
                if (isCtrl) {
                    index += handleControl(chr);
                    if (tagLength == 1) {
                        return width;
                    }
                } else if (chr == ' ') {
                    return width;
                } else {
                    DataRecord entry = font.getGlyph(chr);
                    // Advance is width plus spacing minus both edge offsets: a glyph 8 wide with
                    // spacing 1 and offsets 1 and 2 adds 6.
                    width += entry.kind + font.spacingX - entry.direction - entry.frame;
                }
            }
        }
        return width;
    }

    /**
     * Measures the width of the whole words that fit
     * within the given width, starting at the given offset.
     * Stops at line-ending control characters.
     *
     * @param text line text.
     * @param start index to begin measuring at.
     * @param maxWidth maximum allowed row pixel width.
     * @return the width of the words that fit.
     */
    public int measureWrapped(TextBuffer text, int start, int maxWidth)
    {
        // startIndex holds the width of the word in progress, not an index; width holds the words
        // already accepted.
        int width = 0;
        int startIndex = 0;
        boolean alpha = false;
        boolean space = false;
        int length = text.length;

        for (int index = start; index < length; index++) {
            char chr = text.chars[index];
            boolean isCtrl = text.isFlagged(index);
            if (chr != ' ' || alpha) {
                alpha = true;

                // A space after a word closes that word; the word is added only if the total stays
                // under maxWidth, and reaching maxWidth exactly counts as not fitting.
                if (chr == ' ' && space) {
                    space = false;

                    if (width + startIndex >= maxWidth) {
                        return width;
                    }

                    width += startIndex;
                    startIndex = 0;
                }

                if (isCtrl) {
                    index += handleControl(chr);
                    if (tagLength == 1) {
                        break;
                    }
                } else {
                    if (chr != ' ') {
                        space = true;
                    }
                    DataRecord entry = font.getGlyph(chr);
                    startIndex += entry.kind + font.spacingX - entry.direction - entry.frame;
                }
            }
        }

        if (width + startIndex >= maxWidth) {
            return width;
        }
        return width + startIndex;
    }

    /**
     * Walks the source text from {@link #lineStart}
     * and returns the height in pixels of the
     * resulting wrapped block.
     * <p>
     * Accumulates word widths and line breaks,
     * then multiplies the line count by
     * the font's line height.
     *
     * @param text  source text buffer.
     * @param maxWidth maximum pixel width per line.
     * @return total block height in pixels.
     */
    public int countLines(TextBuffer text, int maxWidth)
    {
        int lineCount = 1;
        int startIndex = 0;
        int width = 0;
        boolean flag = false;
        boolean space = false;
        int length = text.length;
        for (int index = lineStart; index < length; index++) {
            char chr = text.chars[index];
            boolean isCtrl = text.isFlagged(index);
            if (chr != ' ' || flag) {
                flag = true;
                if (chr == ' ' && space) {
                    space = false;
                    // A word that does not fit starts a new line carrying its own width, and the
                    // space is consumed.
                    if (width + startIndex >= maxWidth) {
                        flag = false;
                        space = false;
                        lineCount++;
                        width = startIndex;
                        startIndex = 0;
                        continue;
                    } else {
                        width += startIndex;
                        startIndex = 0;
                    }
                }

                if (isCtrl) {
                    // 0xfe forces a new line here, while other line-ending controls stop the
                    // count.
                    if (chr == '\u00fe') {
                        if (width + startIndex >= maxWidth) {
                            lineCount++;
                        }
                        flag = false;
                        space = false;
                        lineCount++;
                        width = 0;
                        startIndex = 0;
                    } else {
                        // The control at this index is classified and its arguments skipped.
                        index += handleControl(chr);
                        if (tagLength == 1) {
                            break;
                        }
                    }
                } else {
                    if (chr != ' ') {
                        space = true;
                    }
                    DataRecord entry = font.getGlyph(chr);
                    startIndex += entry.kind + font.spacingX - entry.direction - entry.frame;
                }
            }
        }
        // A last word that overflows adds a line, then lines are converted to pixels.
        if (width + startIndex >= maxWidth) {
            lineCount++;
        }
        return lineCount * font.lineHeight;
    }

    /**
     * Measures the pixel width of a text buffer up to
     * the first line-ending control character.
     * <p>
     * Accumulates glyph widths plus spacing,
     * minus each glyph's left and right offsets.
     *
     * @param text source text buffer.
     * @return measured width, or 0 if the buffer is empty.
     */
    public int measureText(TextBuffer text)
    {
        int width = 0;
        int length = text.length;
        for (int index = 0; index < length; index++) {
            char chr = text.chars[index];
            // Only the two line-ending controls stop the measure; other controls are skipped
            // together with their arguments.
            if (text.isFlagged(index)) {
                index += handleControl(chr);
                if (tagLength == 1) {
                    return width;
                }
            } else {
                DataRecord entry = font.getGlyph(chr);
                // Like the word measures, both edge offsets are taken off here, matching
                // drawText's advance.
                width += entry.kind + font.spacingX - entry.direction - entry.frame;
            }
        }
        return width;
    }

    /**
     * Draws a single character at the given position.
     * When {@code flag} is {@code true}, the glyph's left
     * offset is subtracted from {@code posX} before
     * drawing. Returns the {@link DataRecord} so the caller can
     * apply its advance.
     *
     * @param graphics canvas to draw onto.
     * @param chr character to render.
     * @param posX draw position, x coordinate.
     * @param posY screen position, y coordinate.
     * @param flag whether to subtract the left offset.
     * @return the resolved {@link DataRecord} for the character.
     */
    public DataRecord drawChar(Surface graphics, char chr, int posX, int posY, boolean flag)
    {
        DataRecord entry = font.getGlyph(chr);
        image.drawRegion2(graphics, posX - (flag ? entry.direction : 0), posY, entry.kind, font.lineHeight, entry.posX, entry.posY);
        return entry;
    }

    /**
     * Draws a text buffer at the given position.
     * <p>
     * Iterates the characters, drawing each glyph
     * and advancing the x position by its width and
     * spacing, until a line-ending control character
     * is encountered.
     *
     * @param graphics canvas to draw onto.
     * @param text     source text buffer.
     * @param posX     initial x pixel column for the
     *                 first character.
     * @param posY     screen position, y coordinate.
     */
    public void drawText(Surface graphics, TextBuffer text, int posX, int posY)
    {
        int x = posX;
        int y = posY;
        int length = text.length;
        for (int index = 0; index < length; index++) {
            char chr = text.chars[index];
            if (text.isFlagged(index)) {
                index += handleControl(chr);
                if (tagLength == 1) {
                    return;
                }
            } else {
                DataRecord entry = font.getGlyph(chr);
                // The glyph is drawn shifted left by its left offset, and the next advance is
                // measured from that shifted position.
                int drawX = x - entry.direction;
                image.drawRegion2(graphics, drawX, y, entry.kind, font.lineHeight, entry.posX, entry.posY);
                x = drawX + (entry.kind + font.spacingX - entry.frame);
            }
        }
    }
}
