/*
 * Base for converting between TextBuffer characters and bytes. Subclasses implement encode and
 * decode, and the wrappers here only fix the replacement value: 63 ('?') for bytes and U+FFFD for
 * characters. pendingBytes and pendingCount hold an unfinished byte sequence between decode calls;
 * decodeDefault clears it, while decodeWithReplacement keeps it. forCodePage returns a
 * UnicodeCodec set to 1200 for 1200 or 1201, and a CodePageCodec set to 1252 otherwise.
 */
package com.mirafen.core;

public abstract class TextCodec {
   protected int pendingCount = 0;
   protected byte[] pendingBytes = new byte[3];
   private static CollationFactory.FlagSet defaultFlags = new CollationFactory.FlagSet(false, true, true, false);

   public int encodeFrom(byte[] out, TextBuffer in, int start, int count, byte defaultByte) {
      return this.encode(out, in, start, count, defaultByte);
   }

   public abstract int encode(byte[] out, TextBuffer in, int start, int count, byte defaultByte);

   public abstract TextBuffer decode(TextBuffer out, byte[] in, int start, int count, char defaultChar);

   /**
    * Goes through encodeFrom, which a subclass may override to add a prefix, such as
    * UnicodeCodec's byte order mark. encodeWithReplacement calls encode directly and so never adds
    * it.
    */
   public int encodeDefault(byte[] out, TextBuffer in, int start, int count) {
      return this.encodeFrom(out, in, start, count, (byte)63);
   }

   public int encodeWithReplacement(byte[] out, TextBuffer in, int start, int count) {
      return this.encode(out, in, start, count, (byte)63);
   }

   public TextBuffer decodeDefault(TextBuffer out, byte[] in, int start, int count) {
      this.pendingCount = 0;
      return this.decode(out, in, start, count, '\ufffd');
   }

   public TextBuffer decodeWithReplacement(TextBuffer out, byte[] in, int start, int count) {
      return this.decode(out, in, start, count, '\ufffd');
   }

   public static TextCodec forCodePage(int codePage) {
      Object theCodec;
      if (codePage == 1200 || codePage == 1201) {
         theCodec = new UnicodeCodec();
         ((UnicodeCodec)theCodec).setCodePage((short)1200);
         return (TextCodec)theCodec;
      } else {
         theCodec = new CodePageCodec();
         ((CodePageCodec)theCodec).setCodePage((short)1252);
         return (TextCodec)theCodec;
      }
   }

   public static TextCodec defaultCodec() {
      CodePageCodec theCodec = new CodePageCodec();
      theCodec.setCodePage((short)1252);
      return theCodec;
   }
}
