/*
 * Reads a font resource, loaded by id through game.loadData with the "fnt" type. It fills in the
 * page size, spacing, a default character, a table of inclusive character ranges, a list of single
 * characters, glyph records and an optional glyph index. findGlyph walks the ranges and then the
 * singles to turn a character into a position, and maps that position to a glyph, through
 * glyphIndex when one was read. When loadData returns null every field keeps its default, so the
 * arrays stay null.
 */
package com.ralvidor.pykegame;

import io.buffer.BinaryStream;

public class BitmapFont {
  public int pageWidth;
  public int pageHeight;
  public char[] rangeTable;
  public char[] singleChars;
  public CharGlyph[] glyphs;
  public int[] glyphIndex;
  public char defaultChar;
  public int lineSpacing;
  public int charSpacing;

  public BitmapFont(PykeGame game , short id) {
	  BinaryStream stream = game.loadData( id , "fnt");
    if ( stream != null) {
      this.pageWidth = stream.readUnsignedShort();
      this.pageHeight = stream.readUnsignedShort();
      this.charSpacing = stream.readByte();
      this.lineSpacing = stream.readByte();
      int rangeCount = stream.readUnsignedShort();
      int singleCount = stream.readUnsignedShort();
      int glyphCount = stream.readUnsignedShort();
      int indexCount = stream.readUnsignedShort();
      // With a zero index count glyphIndex stays null, and findGlyph uses the character's position
      // directly as the glyph number.
      boolean hasIndex =  indexCount > 0;
      this.defaultChar = stream.readChar();
      this.rangeTable = new char[ rangeCount * 2];
      this.singleChars = new char[ singleCount];

      int i;
      for ( i = 0 ; i <  this.rangeTable.length ; ++i) {
         this.rangeTable[ i] = stream.readChar();
      }

      for ( i = 0 ; i <  this.singleChars.length ; ++i) {
         this.singleChars[ i] = stream.readChar();
      }

      this.glyphs = new CharGlyph[ glyphCount];

      for ( i = 0 ; i <  this.glyphs.length ; ++i) {
         CharGlyph glyph;
         glyph = this.glyphs[ i] = new CharGlyph();
         // Coordinates are read unsigned but stored in shorts, so values above 32767 become
         // negative.
         glyph.x = ( short)stream.readUnsignedShort();
         glyph.y = ( short)stream.readUnsignedShort();
         glyph.w = stream.readShort();
         glyph.offsetX = stream.readByte();
         glyph.offsetY = stream.readByte();
      }

      if ( hasIndex) {
         this.glyphIndex = new int[ indexCount];

         for ( i = 0 ; i <  this.glyphIndex.length ; ++i) {
          this.glyphIndex[ i] = stream.readInt();
         }
      }

      stream.close();
    }

  }

  /**
   * Example: with ranges A–C and a–b and singles {'!'}, 'b' passes A–C (3) and lands at 3 + 1 = 4,
   * while '!' lands at 3 + 2 + 0 = 5. A character found in neither list is looked up again as
   * defaultChar.
   */
  public final CharGlyph findGlyph(char c) {
    int index = 0;
    boolean found = false;

    // glyphs are stored for all ranges first, then for the single characters
    int i;
    for ( i = 0 ; !found && i <  this.rangeTable.length / 2 ; ++i) {
      char first =  this.rangeTable[ i * 2];
      char last =  this.rangeTable[ i * 2 + 1];
      if ( c >= first && c <= last) {
        index += c - first;
        found = true;
      } else {
        index += last - first + 1;
      }
    }

    for ( i = 0 ; !found && i <  this.singleChars.length ; ++i) {
      if ( c ==  this.singleChars[ i]) {
        found = true;
      } else {
        ++index;
      }
    }

    if ( found) {
      return this.glyphIndex == null?  this.glyphs[ index]:  this.glyphs[ this.glyphIndex[ index]];
    } else {
      return this.findGlyph( this.defaultChar);
    }
  }
}
