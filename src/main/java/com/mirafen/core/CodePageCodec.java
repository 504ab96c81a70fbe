package com.mirafen.core;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/**
 * Codec of a Windows code page (1252 unless set), one char per byte or byte pair.
 */
public class CodePageCodec extends TextCodec {
   private short codePage = 1252;
   private Charset charset = Charset.forName("windows-1252");

   /**
    * @throws UnsupportedOperationException if the JVM has no charset for the code page
    */
   public void setCodePage(short aCodePage) {
      String name = (aCodePage & 0xffff) == 932 ? "Shift_JIS" : "windows-" + (aCodePage & 0xffff);
      if ((aCodePage & 0xffff) == 936) name = "GBK";
      if ((aCodePage & 0xffff) == 949) name = "x-windows-949";
      if ((aCodePage & 0xffff) == 950) name = "Big5";
      if ((aCodePage & 0xffff) == 874) name = "x-windows-874";
      if (!Charset.isSupported(name)) {
         throw new UnsupportedOperationException("code page " + (aCodePage & 0xffff));
      }
      this.charset = Charset.forName(name);
      this.codePage = aCodePage;
   }

   public short getCodePage() {
      return codePage;
   }

   /**
    * Encodes count chars of in from start into out; chars the code page lacks become
    * defaultByte. A null out only counts the bytes.
    */
   @Override
   public int encode(byte[] out, TextBuffer in, int start, int count, byte defaultByte) {
      CharsetEncoder encoder = charset.newEncoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
            .replaceWith(new byte[] { defaultByte });
      ByteBuffer bytes;
      try {
         bytes = encoder.encode(CharBuffer.wrap(in.buffer, start, count));
      } catch (java.nio.charset.CharacterCodingException e) {
         throw new IllegalStateException(e);
      }
      int n = bytes.remaining();
      if (out != null) {
         bytes.get(out, 0, Math.min(n, out.length));
      }
      return n;
   }

   /**
    * Decodes count bytes of in from start, appending to out; bytes that do not decode become
    * defaultChar. A lead byte left at the end of one call is joined with the next call's bytes.
    */
   @Override
   public TextBuffer decode(TextBuffer out, byte[] in, int start, int count, char defaultChar) {
      byte[] data = new byte[pendingCount + count];
      System.arraycopy(pendingBytes, 0, data, 0, pendingCount);
      System.arraycopy(in, start, data, pendingCount, count);
      CharsetDecoder decoder = charset.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
            .replaceWith(String.valueOf(defaultChar));
      ByteBuffer bytes = ByteBuffer.wrap(data);
      CharBuffer chars = CharBuffer.allocate(data.length + 1);
      decoder.decode(bytes, chars, false);
      pendingCount = Math.min(bytes.remaining(), pendingBytes.length);
      bytes.get(pendingBytes, 0, pendingCount);
      chars.flip();
      out.appendString(chars.toString());
      return out;
   }
}
