package com.ralvidor.pykegame;

import com.ralvidor.ui.Graphics;
import com.ralvidor.ui.ImageLoader;

/**
 * Measures and draws text with one bitmap font; set font and sprite before use.
 */
public final class TextLayout {
	public SpriteManager owner;
	public Font font;
	public ImageLoader sprite;
	public boolean wrapped;
	TextCursor cursor;
	/**
	 * Set by skipControl: 0 for no control, 1 for a line break, 2 for an inline control.
	 */
	public int controlState;

	public TextLayout(SpriteManager owner) {
		cursor = new TextCursor();
		this.owner = owner;
	}
	
	// return a character skip offset suitable for word size of 1
	private final int skipControl(final char c) {
		switch (c) {
			case 0xfb:
			case 0xfc:
			case 0xf6:
			case 0xf8: // TIME_REMAIN
			case 0xf5:
			case 0xfa:
			case 0xf7: controlState=2; return 0;
			case 0xf9: controlState=2; return 2; // CHAR_ESCAPE
			case 0xfd: controlState=1; return 0;
			case 0xfe: controlState=1; return 0;
			default: controlState=0; return 0;
		}
	}
	
	/**
	 * Classifies cursor.ch only; position moves only for an escape.
	 */
	private final void advanceCursor() {
		cursor.position += skipControl(cursor.ch);
	}
	
	/*! Determines how many pixels wide the first word from index is.
	 *  Measuring stops at a space following the word or at a line break control.
	 */
	public final int measureLine(final TextBuffer text, int index) {
		int size = 0;
		int skipSpaces = 0;
		for (int count=text.length; index<count; index++) {
			final char c = text.charAt2(index);
			boolean isSpecial = text.isBitSet(index);
			// Leading spaces are skipped until the first visible character or control.
			if (c == ' ' && 0 == skipSpaces) continue;
			skipSpaces = 1;
			if (isSpecial) {
				index += skipControl(c);
				if (controlState==1) return size;
			} else {
				if (c==' ') return size;
				final FrameRecord fr = font.getGlyph(c);
				// The advance subtracts both bearings so glyphs overlap by their empty margins.
				size += fr.width + font.spacing - fr.leftBearing - fr.rightBearing;
			}
		}
		return size;
	}
	
	/*! Determines how many pixels of whole words from index fit within the given width.
	 */
	public final int wrapOffset(final TextBuffer text, int index, final int width) {
		int size = 0;
		int imported = 0;
		int skipSpaces = 0;
		int inWord = 0;
		for (int count=text.length; index<count; index++) {
			final char c = text.charAt2(index);
			boolean isSpecial = text.isBitSet(index);
			if (c == ' ' && 0 == skipSpaces) continue;
			skipSpaces = 1;
			// A word is committed only when the space after it is reached, so a word that would
			// overflow is left out whole.
			if (c==' ' && inWord != 0) {
				inWord = 0;
				if (size + imported >= width) return size;
				size += imported;
				imported = 0;
			}
			if (isSpecial) {
				index += skipControl(c);
				if (controlState==1) break;
			} else {
				if (c != ' ') inWord = 1;
				final FrameRecord fr = font.getGlyph(c);
				imported += fr.width + font.spacing - fr.leftBearing - fr.rightBearing;
			}
		}
		// The final word is kept only if it fits, so the result is always below width unless
		// nothing fits.
		if ((size + imported) >= width) return size;
		return size + imported;
	}
	
	/*! Determines the pixel height required to render the supplied text wrapped to the given width.
	 */
	public final int countLines(final TextBuffer text, int index, final int width) {
		int skipSpaces = 0;
		int lines = 1;
		int lastSize = 0;
		int size = 0;
		int inWord = 0;
		for (int count=text.length; index<count; index++) {
			final char c = text.charAt2(index);
			boolean isSpecial = text.isBitSet(index);
			if (c==' ' && 0==skipSpaces) continue;
			skipSpaces = 1;
			if (c==' ' && inWord != 0) {
				inWord = 0;
				// An overflowing word starts the next line, its width carried over as that line's
				// first content.
				if (lastSize + size >= width) {
					++lines;
					skipSpaces = 0;
					inWord = 0;
					lastSize = size;
					size = 0;
					continue;
				}
				lastSize += size;
				size = 0;
			}
			if (isSpecial) {
				// 0xfe forces a new line and is checked before the shared control handling.
				if (c==0xfe) {
					++lines;
					skipSpaces = 0;
					inWord = 0;
					lastSize = 0;
					continue;
				}
				index += skipControl(c);
				if (controlState==1) break;
			} else {
				if (c!=' ') inWord = 1;
				final FrameRecord fr = font.getGlyph(c);
				size += fr.width + font.spacing - fr.leftBearing - fr.rightBearing;
			}
		}
		// The last partial line adds one more line if it overflows.
		if (lastSize + size >= width) ++lines;
		// For example 3 lines with height 10 and gap 2 gives 36 pixels.
		return lines * (font.height + font.lineGap);
	}

	/*! Returns the width of the string table entry at index.
	 *  Measuring stops at the first control code.
	 */
	public final int measureRun(int index) {
		int size = 0;
		final TextScript sheet = owner.game.stringTable;
        cursor.position = sheet.getOffset(index);
        while (sheet.nextChar(cursor) && !cursor.isControl) {
            final FrameRecord fr = font.getGlyph(cursor.ch);
            // Unlike drawRun, the left bearing is not subtracted, so this can be wider than the
            // drawn run.
            size += fr.width + font.spacing - fr.rightBearing;
        }
        return size;
	}
	
	/*! Returns the width of the supplied text up to the first line break control.
	 */
	public final int measureWidth(final TextBuffer text) {
	    int size = 0;
	    boolean isSpecial = false;
	    final int count = text.length;
	    for (int i=0; i<count; i++) {
		    final char c = (char)text.charAt2(i);
		    isSpecial = text.isBitSet(i);
		    if (isSpecial) {
		    	if (c==0xfe || c == 0xfd) {
		    		return size;
		    	}
		    } else {
		    	final FrameRecord fr = font.getGlyph(c);
		    	// Left bearing is ignored here as in measureRun.
		    	size += fr.width + font.spacing - fr.rightBearing;
		    }
	    }
	    return size;
	}

	/*! Used to draw a single character to the screen contextual to the relevant font information
	 */
	public final FrameRecord drawChar(final Graphics g, final char ch, final int x, final int y, final boolean right) {
		final FrameRecord fr = font.getGlyph(ch);
		// The left bearing is applied only when right is true.
		int left = x - (right ? fr.leftBearing : 0);
        sprite.drawRegion(g, left, y, fr.width, font.height, fr.srcX, fr.srcY);
        return fr;
	}
	
	public final void drawRun(final Graphics g, int index, int x, final int y) {
		final TextScript sheet = owner.game.stringTable;
        cursor.position = sheet.getOffset(index);
        
        while (sheet.nextChar(cursor)) {
            if (cursor.isControl) break;
            final FrameRecord fr = font.getGlyph(cursor.ch);
            // The bearing shift comes before drawing so the visible pixels line up with the
            // previous glyph.
            x -= fr.leftBearing; // apply the glyph's left offset
            sprite.drawRegion(g, x, y, fr.width, font.height, fr.srcX, fr.srcY);
            x += fr.width + font.spacing - fr.rightBearing;
        }
	}

	/*! Draws the supplied text to the screen at the given coordinates.
	 *  This function presumes text to be precisely fitted (no wrapping).
	 */
	public final void drawText(final Graphics g, final TextBuffer text,
	                                       int x, final int y)
	{
	    final int count = text.length;
	    boolean isSpecial = false;
	    for (int i=0; i<count; i++) {
		    final char c = text.charAt2(i);
		    isSpecial = text.isBitSet(i);
		    if (isSpecial) {
		    	i += skipControl(c);
		        if (controlState==1) break; // stop at a line break
		    } else {
		    	final FrameRecord fr = font.getGlyph(c);
			    x -= fr.leftBearing;
			    sprite.drawRegion(g, x, y, fr.width, font.height, fr.srcX, fr.srcY);
			    x += fr.width + font.spacing - fr.rightBearing;
		    }
	    }
	}
}
