/*
 * Loads a bitmap font description from a "fnt" data resource and maps characters to glyph records.
 * The constructor reads, in this order, the metrics, the counts, the fallback character, the
 * inclusive character ranges, the single characters, one GlyphInfo per glyph and an optional int
 * remap table. getGlyph finds a character's position by counting across all ranges first and then
 * the single characters. That position indexes glyphs directly, or goes through glyphIndex when
 * the table was present. If loadData returns null, every field keeps its default value.
 */
package com.ralvidor.pykegame;

import io.buffer.BinaryStream;

public final class Font {
   public int height;
   public int ascent;
   public int descent;
   public int width;
   public char fallbackChar;
   public char[] rangePairs;
   public char[] singleChars;
   public GlyphInfo[] glyphs;
   public int[] glyphIndex;

   public Font(PykeGame game, short resourceId) {
      BinaryStream stream = null;
      if ((stream = game.loadData(resourceId, "fnt")) != null) {
         this.height = stream.readUnsignedShort();
         this.width = stream.readUnsignedShort();
         this.ascent = stream.readByte();
         this.descent = stream.readByte();
         int rangeCount = stream.readUnsignedShort();
         int charCount = stream.readUnsignedShort();
         int glyphCount = stream.readUnsignedShort();
         int indexCount;
         // A nonzero index count enables the remap table; with zero, glyphIndex stays null and
         // getGlyph indexes glyphs directly.
         int hasIndexing = (indexCount = stream.readUnsignedShort()) > 0 ? 1 : 0;
         this.fallbackChar = stream.readChar();
         // Each range takes two slots, first and last character inclusive, so 3 ranges fill 6
         // slots.
         this.rangePairs = new char[rangeCount * 2];
         this.singleChars = new char[charCount];

         int i1;
         // The stream order is fixed: range pairs, then single characters, then glyph records,
         // then the index table.
         for(i1 = 0; i1 < this.rangePairs.length; ++i1) {
            this.rangePairs[i1] = stream.readChar();
         }

         for(i1 = 0; i1 < this.singleChars.length; ++i1) {
            this.singleChars[i1] = stream.readChar();
         }

         this.glyphs = new GlyphInfo[glyphCount];

         for(i1 = 0; i1 < this.glyphs.length; ++i1) {
            GlyphInfo[] glyphArray = this.glyphs;
            GlyphInfo info = new GlyphInfo();
            glyphArray[i1] = info;
            GlyphInfo glyph = info;
            // Each glyph record holds the source position as two unsigned shorts, the advance as
            // an unsigned byte, then the two signed bearings.
            glyph.srcX = (short)stream.readUnsignedShort();
            glyph.srcY = (short)stream.readUnsignedShort();
            glyph.advance = (short)stream.readUnsignedByte();
            glyph.bearingX = stream.readByte();
            glyph.bearingY = stream.readByte();
         }

         if (hasIndexing != 0) {
            this.glyphIndex = new int[indexCount];

            for(i1 = 0; i1 < this.glyphIndex.length; ++i1) {
               this.glyphIndex[i1] = stream.readInt();
            }
         }

         stream.close();
      }

   }

   /**
    * Finds the glyph for ch, falling back to fallbackChar's glyph when ch is not covered.
    */
   public final GlyphInfo getGlyph(char ch) {
      int index = 0;
      boolean found = false;

      int second;
      // Each range passed without a match adds its size to index. For example, with ranges
      // 'A'..'Z' and 'a'..'z', 'c' gives 26 + ('c' - 'a') = 28.
      for(int i = 0; !found && i < this.rangePairs.length / 2; ++i) {
         char first = this.rangePairs[i * 2];
         second = this.rangePairs[i * 2 + 1];
         if (ch >= first && ch <= second) {
            index += ch - first;
            found = true;
         } else {
            index += second - first + 1;
         }
      }

      // Single characters are numbered after every range, so each non-matching entry adds one.
      for(second = 0; !found && second < this.singleChars.length; ++second) {
         if (ch == this.singleChars[second]) {
            found = true;
         } else {
            ++index;
         }
      }

      if (found) {
         if (this.glyphIndex == null) {
            return this.glyphs[index];
         }

         return this.glyphs[this.glyphIndex[index]];
      }

      // characters missing from the font are drawn as the fallback glyph
      return this.getGlyph(this.fallbackChar);
   }
}
