/*
 * Loads a string table and expands its entries. The header holds four unsigned ints: word size,
 * entry count, character-map size and data size. The character map, one offset per entry and the
 * encoded data follow. Codes below 0xf5 index the character map, codes 0xf5 and above are
 * controls, and 0xff ends an entry. Call load before anything else: nextChar and draw both move
 * the one shared reader.
 */
package com.ralvidor.pykegame;

import com.ralvidor.DataReader;
import java.io.InputStream;

public final class TextScript {
	public DataReader reader = new DataReader();
	public int wordSize;
	public int count;
	public byte [] data;
	public char [] chars;
	public int [] offsets;
	PykeGame game;
	
	public TextScript(PykeGame game) {
		this.game = game;
	}
	
	public final void load(InputStream is) {
		reader.open(is);
		wordSize = (int)reader.readUnsignedInt();
		count = (int)reader.readUnsignedInt();
		final int char_count = (int)reader.readUnsignedInt();
		final int data_size = (int)reader.readUnsignedInt();
		
		// read chars
		chars = new char[char_count];
		for (int i=0; i<char_count; i++) {
			chars[i] = reader.readChar();
		}
		
		// read offsets
		offsets = new int[count];
		for (int i=0; i<count; i++) {
			offsets[i] = (int)reader.readUnsignedInt();
		}

		// read data
		data = new byte[data_size];
		reader.readFully(data);
		// From here the reader reads from the data array, so every offset is a position inside it.
		reader.setData(data, 0, data.length);
	}

	public final int getOffset(final int index) {
		return offsets[index];
	}

	/**
	 * Any word size other than 1 or 2 yields 0, which maps to chars[0].
	 */
	private final int readValue(final int position) {
		reader.seek(position);
		switch (wordSize) {
		case 1: return reader.readUnsignedByte();
		case 2: return reader.readUnsignedShort();
		}
		return 0;
	}
	
	/**
	 * The cursor position must already be inside data; getOffset supplies an entry's start.
	 */
	public final boolean nextChar(final TextCursor tc) {
		tc.code = readValue(tc.position);
		tc.position += wordSize;
		tc.isControl = tc.code >= 0xf5;
		tc.ch = tc.isControl ? 0 : chars[tc.code];
		return tc.code != 0xff; // return false on last character
	}
	
	public final void draw(final TextBuffer text, final int index) {
		reader.seek(getOffset(index));
		int c;
		for (;;) {
			if (wordSize == 1) c = reader.readUnsignedByte();
			else c = reader.readUnsignedShort();
			if (c < 0xf5) {
				text.appendChar(chars[c]);
				continue;
			}
			switch (c) {
				// The position is saved and restored so reading resumes just past the control
				// code, whatever the inserted text does to the reader.
				case 0xf5: {int p=reader.position; drawGlyphC(text); reader.seek(p); break;}
				case 0xf6: {int p=reader.position; drawGlyphB(text); reader.seek(p); break;}
				case 0xf7: {int p=reader.position; drawGlyphA(text); reader.seek(p); break;}
				case 0xf8: {int p=reader.position; drawRemainingTime(text); reader.seek(p); break;}
				case 0xff: return;
				// Only codes 0xf9 to 0xfe reach here; they stay in the buffer as their own value,
				// followed by markEnd.
				default: {
					text.appendChar((char)c);
					text.markEnd();
					// an escape code is followed by the literal character
					if (c == 0xf9) {
						text.appendChar(reader.readChar());
					}
				}
			}
		}
		
	}
	
	/**
	 * For example, 125000 ms gives 2 min and 5 s: "2 ", listener 40, " ", listener 35, " ", "5 ",
	 * listener 42. Exactly 60000 ms gives "1 " and listener 39. Anything under 1000 ms adds
	 * nothing.
	 */
	private final void drawRemainingTime(final TextBuffer text) {
		int min,sec;
	    sec     = game.menuPanel.remainingMs / 1000;
	    min     = sec / 60;
	    sec     = sec % 60;

	    if (min > 0) {
	    	text.appendInt(min);
	    	text.appendString(" ");
	    	if (min == 1) {
	    		text.notifyListener(39);
	    	} else {
	    		text.notifyListener(40);
	    	}
	    }
	    if (min > 0 && sec > 0) {
	    	text.appendString(" ");
	    	text.notifyListener(35);
	    	text.appendString(" ");
	    }
	    if (sec > 0) {
	    	text.appendInt(sec);
	    	text.appendString(" ");
	    	if (sec == 1) {
	    		text.notifyListener(41);
	    	} else {
	    		text.notifyListener(42);
	    	}
	    }
	}
	
	private final static void drawGlyphA(TextBuffer text) {
		text.notifyListener(36);
	}
	
	private final static void drawGlyphB(TextBuffer text) {
		text.notifyListener(37);
	}
	
	private final static void drawGlyphC(TextBuffer text) {
		text.notifyListener(38);
	}
}
