/*
 * Fixed-capacity character buffer built up from characters, strings, decimal numbers and text
 * requested from the listener by id, with one marker bit per position. Callers clear it, append,
 * then read length and charAt. markLast marks the last character written, and isBitSet tests a
 * position. Appending past the capacity throws ArrayIndexOutOfBoundsException.
 */
package com.ralvidor.pykegame;

public final class TextBuffer {
   public char[] chars;
   public byte[] bits;
   public int length;
   public TextListener listener;

   public TextBuffer(int capacity) {
      this(capacity, null);
   }

   public TextBuffer(int capacity, TextListener listener) {
      this.chars = new char[capacity];
      // One bit per character, rounded up: capacity 16 gives 3 bytes.
      this.bits = new byte[(capacity >> 3) + 1];
      this.listener = listener;
   }

   public final void clear() {
      // The characters stay in place; only length and the marker bits are reset.
      this.length = 0;

      for(int i = 0; i < this.bits.length; ++i) {
         this.bits[i] = 0;
      }
   }

   private void setBit(int index) {
      byte mask;
      // Clearing the bit and then setting it has the same effect as setting it.
      byte inverted = (byte)~(mask = (byte)(1 << (index & 7)));
      this.bits[index >> 3] = (byte)(this.bits[index >> 3] & inverted | mask);
   }

   public final char charAt(int index) {
      return this.chars[index];
   }

   public final boolean isBitSet(int index) {
      return (this.bits[index >> 3] & (byte)(1 << (index & 7))) != 0;
   }

   public final void notifyListener(int id) {
      // Hands this buffer and the id to the listener's appendString.
      this.listener.appendString(this, id);
   }

   public final void append(String text) {
      int count;
      count = text.length();

      for(int i = 0; i < count; this.chars[this.length++] = text.charAt(i++)) {
      }

   }

   public final void append(char c) {
      this.chars[this.length++] = c;
   }

   public final void appendInt(int value) {
      this.appendNumber(value, 10);
   }

   private void appendNumber(int value, int radix) {
      this.length = this.length + writeDigits(value, this.chars, this.length, radix);
   }

   public final void markLast() {
      // Needs length of at least 1.
      this.setBit(this.length - 1);
   }

   private static int writeDigits(int value, char[] dest, int offset, int radix) {
      // Zero produces no digits in the loop below, so it is written directly.
      if(value == 0) {
         dest[offset] = '0';
         return 1;
      } else {
         boolean negative = false;

         int pos;
         int digit;
         if(value < 0) {
            negative = true;
            // The minus sign takes the first slot and is counted in the returned length.
            dest[offset++] = '-';
            value = -value;
         }

         // digits are written backwards from the end of the array, then moved into place
         for(pos = dest.length - 1; value != 0 && pos != 0; --pos) {
            digit = value % radix;
            value /= radix;
            dest[pos] = "0123456789ABCDEF".charAt(digit);
         }

         int start = offset;
         int out = offset;

         while(pos + 1 < dest.length) {
            dest[out++] = dest[pos + 1];
            ++pos;
         }

         return out - start + (negative?1:0);
      }
   }
}
