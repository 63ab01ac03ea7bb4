package com.ralvidor.pykegame;

import io.buffer.BinaryStream;

import java.io.InputStream;

/**
 * Reads compact in-game text scripts packed into one byte buffer.
 * Units at or above 245 inside those scripts are control codes.
 */
public class TextScript {
	PykeGame game;
	public int unitSize;
	public char[] chars;
	public byte[] data;
	public int entryCount;
	public int[] offsets;

	public BinaryStream reader = new BinaryStream();

	public TextScript(PykeGame game) {
		this.game = game;
	}

	/**
	 * Reads the text script header and lookup tables from an opened stream.
	 */
	public final void load(InputStream source) {
		reader.setInputStream(source);
		// The header fields are read in a fixed order: unit size, entry count, char count, data
		// size. Each is narrowed from a long to an int.
		unitSize = (int)reader.readUnsignedInt();
		entryCount = (int)reader.readUnsignedInt();
		int charCount = (int)reader.readUnsignedInt();
		int dataSize = (int)reader.readUnsignedInt();
		chars = new char[charCount];
		for (int i = 0; i < charCount; i++) {
			chars[i] = reader.readChar();
		}
		offsets = new int[entryCount];
		for (int i = 0; i < entryCount; i++) {
			offsets[i] = (int)reader.readUnsignedInt();
		}
		data = new byte[dataSize];
		// The data block is read once, then the reader works on it for the seeks below.
		reader.readBytes(data);
		reader.setBuffer(data, 0, data.length);
	}

	public final int getOffset(int index) {
		return offsets[index];
	}

	public final int readUnit(int offset) {
		reader.setPosition(offset);
		switch(unitSize) {
			case 1:
				return reader.readUnsignedByte();
			case 2:
				return reader.readUnsignedShort();
		}
		// Any unit size other than 1 or 2 makes every unit read as 0.
		return 0;
	}

	public final boolean nextChar(CharInfo out) {
		int unit = readUnit(out.offset);
		out.code = unit;
		// The offset moves forward by unitSize, which is 1 or 2, before the code is classified, so
		// control codes are skipped as well.
		out.offset += unitSize;
		if (unit >= 245) {
			out.special = true;
			out.character = '\0';
		} else {
			out.special = false;
			// Any unit below 245 is used directly as an index into chars, so the table must hold
			// at least every index the script uses.
			out.character = chars[unit];
		}
		// A return of false means the terminator 255 was reached, and out still holds that
		// terminator's code.
		return unit != 255;
	}

	/**
	 * Decodes one script entry into a text buffer.
	 * Codes 245 to 248 insert other text, code 255 ends the entry, and the
	 * remaining control codes are copied into the buffer and marked there.
	 */
	public final void drawString(TextBuffer buffer, int entryIndex) {
		reader.setPosition(getOffset(entryIndex));
		int unit;
		do {
			if (unitSize == 1) {
				unit = reader.readUnsignedByte();
			} else {
				unit = reader.readUnsignedShort();
			}
			if (unit < 245) {
				buffer.appendChar(chars[unit]);
			} else if (unit != 255) {
				int pos;
				switch(unit) {
					case 245:
						// The insert helpers decode other entries with the same reader, so its
						// position is saved here and restored afterwards to continue this entry.
						pos = reader.position;
						appendWord245(buffer);
						reader.setPosition(pos);
						break;
					case 246:
						pos = reader.position;
						appendWord246(buffer);
						reader.setPosition(pos);
						break;
					case 247:
						pos = reader.position;
						appendWord247(buffer);
						reader.setPosition(pos);
						break;
					case 248:
						pos = reader.position;
						appendTime(buffer);
						reader.setPosition(pos);
						break;
					default:
						// The raw control code is stored in the buffer as a character and flagged,
						// so the renderer can tell it apart from text.
						buffer.appendChar((char)unit);
						buffer.markLast();
						// code 249 is followed by one literal character
						if (unit == 249) {
							buffer.appendChar(reader.readChar());
						}
						break;
				}
			}
		} while(unit != 255);
	}

	// Appends the timer value as minutes and seconds.

	public final void appendTime(TextBuffer buffer) {
		// The timer is taken as milliseconds; for example, 125000 ms becomes 2 minutes and 5
		// seconds.
		int totalTime = game.levelView.getTimer() / 1000;
		int minutes = totalTime / 60;
		int seconds = totalTime % 60;
		if (minutes > 0) {
			buffer.appendNumber(minutes);
			buffer.appendString(" ");
			// Entries 42 to 45 give the singular and plural unit words for minutes and seconds.
			if (minutes == 1) {
				buffer.renderString(42);
			} else {
				buffer.renderString(43);
			}
		}
		// The joining entry 38 is written only when both minutes and seconds are present; a time
		// of zero adds nothing at all.
		if (minutes > 0 && seconds > 0) {
			buffer.appendString(" ");
			buffer.renderString(38);
			buffer.appendString(" ");
		}
		if (seconds > 0) {
			buffer.appendNumber(seconds);
			buffer.appendString(" ");
			if (seconds == 1) {
				buffer.renderString(44);
			} else {
				buffer.renderString(45);
			}
		}
	}

	public final void appendWord247(TextBuffer buffer) {
		buffer.renderString(39);
	}

	public final void appendWord246(TextBuffer buffer) {
		buffer.renderString(40);
	}

	public final void appendWord245(TextBuffer buffer) {
		buffer.renderString(41);
	}
}
