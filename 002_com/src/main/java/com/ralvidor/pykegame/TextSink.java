/*
 * Loads a packed string table and expands its strings into a TextBuffer. load reads a header
 * (index width, string count, alphabet size, data size), then the alphabet characters, the
 * per-string offsets and the encoded data. It then points the shared reader at that data, so
 * offsets address it; load must run before any other call. Strings are runs of 1- or 2-byte codes
 * that index the alphabet. drawText appends a whole string and expands the control codes it
 * handles, while readChar decodes one code at a time into a caller-owned CharDecodeState.
 */
package com.ralvidor.pykegame;

import io.buffer.BinaryStream;
import java.io.InputStream;

public final class TextSink {
   /**
    * One reader is reused: first over the input stream, then over data.
    */
   public BinaryStream reader = new BinaryStream();
   public int count;
   /**
    * Bytes per code, 1 or 2.
    */
   public int indexWidth;
   public char[] chars;
   public byte[] data;
   /**
    * Start position of each string within data.
    */
   public int[] offsets;
   PykeGame game;

   public TextSink(PykeGame game) {
      this.game = game;
   }

   public final void load(InputStream stream) {
      this.reader.setInputStream(stream);
      this.indexWidth = (int)this.reader.readUnsignedInt();
      this.count = (int)this.reader.readUnsignedInt();
      int chars = (int)this.reader.readUnsignedInt();
      int dataSize = (int)this.reader.readUnsignedInt();
      this.chars = new char[chars];

      for(int i = 0; i < chars; ++i) {
         this.chars[i] = this.reader.readChar();
      }

      this.offsets = new int[this.count];

      for(int i = 0; i < this.count; ++i) {
         this.offsets[i] = (int)this.reader.readUnsignedInt();
      }

      this.data = new byte[dataSize];
      this.reader.readBytes(this.data);
      // From here on every setPosition call is an offset into data rather than into the input
      // stream.
      this.reader.setBuffer(this.data, 0, this.data.length);
   }

   public final int getOffset(int index) {
      return this.offsets[index];
   }

   /**
    * Seeks to an absolute position; widths other than 1 and 2 yield 0.
    */
   private int readIndex(int position) {
      this.reader.setPosition(position);
      switch (this.indexWidth) {
         case 1:
            return this.reader.readUnsignedByte();
         case 2:
            return this.reader.readUnsignedShort();
         default:
            return 0;
      }
   }

   /**
    * The caller keeps calling with the same state until it returns false at the end code; a
    * control code yields ch 0.
    */
   public final boolean readChar(CharDecodeState state) {
      state.code = this.readIndex(state.position);
      state.position += this.indexWidth;
      // codes from 245 up are control codes, 255 ends the string
      state.control = state.code >= 'õ';
      state.ch = state.control ? 0 : this.chars[state.code];
      return state.code != 255;
   }

   public final void drawText(TextBuffer buffer, int offset) {
      // The string index is mapped through offsets to its start in data.
      this.reader.setPosition(this.getOffset(offset));

      int code;
      do {
         if (this.indexWidth == 1) {
            code = this.reader.readUnsignedByte();
         } else {
            code = this.reader.readUnsignedShort();
         }

         if (code < 'õ') {
            buffer.appendChar(this.chars[code]);
         } else {
            int pos;
            int start;
            switch (code) {
               case 'õ':
                  // The reader position is saved and restored around each expansion, so decoding
                  // resumes at the next code.
                  start = this.reader.position;
                  this.drawSymbolC(buffer);
                  this.reader.setPosition(start);
                  break;
               case 'ö':
                  start = this.reader.position;
                  this.drawSymbolB(buffer);
                  this.reader.setPosition(start);
                  break;
               case '÷':
                  pos = this.reader.position;
                  this.drawSymbolA(buffer);
                  this.reader.setPosition(pos);
                  break;
               case 'ø':
                  pos = this.reader.position;
                  this.drawTime(buffer);
                  this.reader.setPosition(pos);
                  break;
               // The end code appends nothing and ends the loop.
               case 'ÿ':
                  break;
               // Any other control code is copied into the buffer as a raw character and marked;
               // code 249 also copies the following character as its argument.
               default:
                  buffer.appendChar((char)code);
                  buffer.markLast();
                  switch (code) {
                     case 249:
                        buffer.appendChar(this.reader.readChar());
                  }
            }
         }
      } while (code != 255);

   }

   /**
    * Splits levelView.timeLeft into minutes and seconds and omits zero parts. For example, 125000
    * gives "2 ", entry 40, " ", entry 35, " ", "5 ", entry 42; under 1000 appends nothing.
    */
   private void drawTime(TextBuffer buffer) {
      int seconds;
      int minutes = (seconds = this.game.levelView.timeLeft / 1000) / 60;
      seconds %= 60;
      if (minutes > 0) {
         buffer.appendInt(minutes);
         buffer.appendString(" ");
         if (minutes == 1) {
            buffer.emit(39);
         } else {
            buffer.emit(40);
         }
      }

      if (minutes > 0 && seconds > 0) {
         buffer.appendString(" ");
         buffer.emit(35);
         buffer.appendString(" ");
      }

      if (seconds > 0) {
         buffer.appendInt(seconds);
         buffer.appendString(" ");
         if (seconds == 1) {
            buffer.emit(41);
         } else {
            buffer.emit(42);
         }
      }

   }

   /**
    * Each symbol helper emits one fixed entry.
    */
   private static void drawSymbolA(TextBuffer buffer) {
      buffer.emit(36);
   }

   private static void drawSymbolB(TextBuffer buffer) {
      buffer.emit(37);
   }

   private static void drawSymbolC(TextBuffer buffer) {
      buffer.emit(38);
   }
}
