package com.ralvidor.pykegame;

import io.buffer.BinaryStream;

/**
 * Bitmap font definition parser.
 * <p>
 * Loads glyph metrics, character ranges, and optional
 * codepoint-to-index mapping from binary resources.
 * <p>
 * The string renderer uses this class to
 * measure and draw text on screen.
 */
public class BitmapFont {
    /**
     * Height of a line of glyphs in pixels.
     * <p>
     * Set during parsing.
     */
    public int lineHeight;
    /**
     * Second header value of the font.
     * Set during parsing.
     */
    public int ascent;
    /**
     * Extra horizontal spacing added after each
     * glyph. Set during parsing.
     */
    public int spacingX;
    /**
     * Fourth header value of the font.
     * Set during parsing.
     */
    public int spacingY;
    /**
     * Flat array of inclusive character ranges:
     * {@code [start0, end0, start1, end1, ...]}.
     * <p>
     * Set during parsing.
     */
    public char[] charRanges;
    /**
     * Individual character codes listed after
     * the {@link #charRanges} ranges. Set during parsing.
     */
    public char[] extraChars;
    /**
     * Array of {@link DataRecord} glyph structures.
     * <p>
     * Set during parsing.
     */
    public DataRecord glyphs[];
    /**
     * Optional character-to-glyph index lookup.
     * <p>
     * {@code null} when the resource omits the
     * mapping section.
     * <p>
     * Set during parsing.
     */
    public int[] glyphIndex;
    /**
     * Fallback character substituted for
     * unrecognized codepoints.
     * <p>
     * Set during parsing.
     */
    public char defaultChar;

    /**
     * Constructs a font definition from a
     * resource identifier.
     *
     * @param game instance of {@link PykeGame}
     * @param id resource identifier.
     */
    public BitmapFont(PykeGame game, short id) {
        // When the resource cannot be loaded, every field keeps its default and the arrays stay
        // null, so getGlyph would fail.
        BinaryStream reader = game.loadResource(id, "fnt");
        if (reader != null) {
            lineHeight = reader.readShort();
            ascent = reader.readShort();
            // The header mixes widths: two shorts, two bytes, four shorts and a char, read in this
            // order.
            spacingX = reader.readByte();
            spacingY = reader.readByte();
            int rangeCount = reader.readShort();
            int extraCount = reader.readShort();
            int recordCount = reader.readShort();
            int indexCount = reader.readShort();
            boolean hasIndex = indexCount > 0;
            defaultChar = reader.readChar();
            // Each range is stored as an inclusive start and end pair, hence two chars per range.
            charRanges = new char[rangeCount * 2];
            extraChars = new char[extraCount];
            for (int i = 0; i < charRanges.length; i++)
                charRanges[i] = reader.readChar();
            for (int i = 0; i < extraChars.length; i++)
                extraChars[i] = reader.readChar();
            glyphs = new DataRecord[recordCount];
            // Each glyph takes 7 bytes: two shorts for the atlas position and three bytes for the
            // width and two edge offsets.
            for (int i = 0; i < glyphs.length; i++) {
                glyphs[i] = new DataRecord();
                glyphs[i].posX = (short) reader.readShort();
                glyphs[i].posY = (short) reader.readShort();
                glyphs[i].kind = reader.readUnsignedByte();
                glyphs[i].direction = reader.readByte();
                glyphs[i].frame = reader.readByte();
            }
            // Without an index table, the character's position in the ranges and extras is used
            // directly as the glyph number.
            if (hasIndex) {
                glyphIndex = new int[indexCount];
                for (int i = 0; i < glyphIndex.length; i++)
                    glyphIndex[i] = reader.readInt();
            }
            reader.close();
        }
    }

    /**
     * Releases the cached glyph table, freeing memory
     * for the garbage collector.
     */
    public void release() {
        glyphs = null;
    }

    /**
     * Looks up the glyph entry for the given codepoint.
     * Resolves the optional index mapping through
     * {@link #glyphIndex} before returning
     * the {@link DataRecord} structure; unknown
     * characters fall back to {@link #defaultChar}.
     *
     * @param chr codepoint to look up.
     * @return the matching {@link DataRecord}.
     */
    public DataRecord getGlyph(char chr) {
        boolean found = false;
        int index = 0;
        // The position is counted across ranges in order: with ranges 'A'-'Z' then 'a'-'z', 'c'
        // gives 26 + 2 = 28.
        for (int index2 = 0; !found && index2 < charRanges.length / 2; index2++) {
            char char2 = charRanges[index2 * 2];
            char char3 = charRanges[index2 * 2 + 1];
            if (chr >= char2 && chr <= char3) {
                index += chr - char2;
                found = true;
            } else {
                index += char3 - char2 + 1;
            }
        }
        // Extras come after every range, so the first extra character gets the index equal to the
        // total range size.
        for (int index3 = 0; !found && index3 < extraChars.length; index3++) {
            if (chr == extraChars[index3]) {
                found = true;
            } else {
                index++;
            }
        }
        if (found) {
            if (glyphIndex == null) {
                return glyphs[index];
            }
            return glyphs[glyphIndex[index]];
        }
        // An unknown character is retried as defaultChar; if that is also unknown, this recursion
        // never ends.
        return getGlyph(defaultChar);
    }
}
