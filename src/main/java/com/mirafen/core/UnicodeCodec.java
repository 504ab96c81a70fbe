/*
 * Converts characters to and from UTF-16 in either byte order, or UTF-8, as chosen by codePage.
 * 1200 writes the low byte first and 1201 the high byte first; the only other accepted value,
 * -535, takes the UTF-8 paths. Encoding into a null array returns the needed byte count, and a
 * too-small array makes it return -1. Decoding keeps an unfinished byte sequence in the inherited
 * pendingBytes, so input split across calls still decodes as long as the same codec handles every
 * piece.
 */
package com.mirafen.core;

public class UnicodeCodec extends TextCodec {
   private short codePage = 1200;

   /**
    * Any other value throws, so codePage always holds one of the three accepted values.
    */
   public void setCodePage(short aCodePage) {
      if (aCodePage != 1200 && aCodePage != 1201 && aCodePage != -535) {
         throw new UnsupportedOperationException();
      } else {
         this.codePage = aCodePage;
      }
   }

   /**
    * For UTF-16, two byte-order-mark bytes come before the characters. "Hi" on 1200 gives FF FE 48
    * 00 69 00: six bytes, which is count*2+2.
    */
   @Override
   public int encodeFrom(byte[] out, TextBuffer in, int start, int count, byte defaultByte) {
      int j;
      char ch;
      if (this.codePage == 1200 || this.codePage == 1201) {
         if (out == null) {
            return count * 2 + 2;
         }

         if (out.length < count * 2 + 2) {
            return -1;
         }

         // a byte order mark comes before the characters
         if (this.codePage == 1200) {
            out[0] = -1;
            out[1] = -2;

            for(j = 0; j < count; ++j) {
               ch = in.buffer[start + j];
               out[j * 2 + 2] = (byte)ch;
               out[j * 2 + 3] = (byte)(ch >> 8);
            }
         } else {
            out[0] = -2;
            out[1] = -1;

            for(j = 0; j < count; ++j) {
               ch = in.buffer[start + j];
               out[j * 2 + 2] = (byte)(ch >> 8);
               out[j * 2 + 3] = (byte)ch;
            }
         }

         return count * 2 + 2;
      } else {
         // UTF-8 output gets no byte order mark.
         return this.encode(out, in, start, count, defaultByte);
      }
   }

   /**
    * Returns the number of bytes written or needed. In UTF-8 a char below 128 takes one byte,
    * below 2048 two and the rest three, so 'é' (233) becomes 0xC3 (192|3) then 0xA9 (128|41). When
    * the array fills, -1 is returned and the bytes already written stay in it.
    */
   @Override
   public int encode(byte[] out, TextBuffer in, int start, int count, byte defaultByte) {
      int k;
      char ch;
      if (this.codePage != 1200 && this.codePage != 1201) {
         // UTF-8; with no output array only the needed length is counted
         boolean yesCount = out != null;
         k = 0;

         for(int i = 0; i < count; ++i) {
            ch = in.charAt(start + i);
            if (ch <= 127) {
               if (yesCount) {
                  if (k == out.length) {
                     return -1;
                  }

                  out[k] = (byte)ch;
               }

               ++k;
            } else if (ch <= 2047) {
               if (yesCount) {
                  if (k + 1 >= out.length) {
                     return -1;
                  }

                  out[k++] = (byte)(192 | ch >>> 6);
                  if (k == out.length) {
                     return -1;
                  }

                  out[k++] = (byte)(128 | ch & 63);
               } else {
                  k += 2;
               }
            } else if (yesCount) {
               // The three-byte form fails when two or fewer slots remain.
               if (k + 2 >= out.length) {
                  return -1;
               }

               out[k++] = (byte)(224 | ch >>> 12);
               out[k++] = (byte)(128 | (ch >>> 6 & 63));
               out[k++] = (byte)(128 | ch & 63);
            } else {
               k += 3;
            }
         }

         return k;
      } else if (out == null) {
         return count * 2;
      } else if (out.length < count * 2) {
         return -1;
      } else {
         int j;
         if (this.codePage == 1200) {
            for(j = 0; j < count; ++j) {
               ch = in.buffer[start + j];
               out[j * 2] = (byte)ch;
               out[j * 2 + 1] = (byte)(ch >> 8);
            }
         } else {
            for(j = 0; j < count; ++j) {
               ch = in.buffer[start + j];
               out[j * 2] = (byte)(ch >> 8);
               out[j * 2 + 1] = (byte)ch;
            }
         }

         return count * 2;
      }
   }

   /**
    * Clears or creates out, so it holds only what this call produces, including characters
    * completed from bytes kept by an earlier call.
    */
   @Override
   public TextBuffer decode(TextBuffer out, byte[] in, int start, int count, char defaultChar) {
      int end;
      if (out == null) {
         out = new TextBuffer();
      } else {
         out.clear();
      }

      if (this.codePage != 1200 && this.codePage != 1201) {
         // UTF-8; an incomplete sequence is kept in pendingBytes for the next call
         end = start + count;

         for(int pos = start; pos < end; ++pos) {
            int value = in[pos] & 255;
            // Bytes with the high bit set collect in pendingBytes. A 1110xxxx lead waits for three
            // bytes and a 110xxxxx lead for two; any other lead is dropped together with the byte
            // after it. A sequence whose continuation bytes lack the 10xxxxxx form is dropped
            // whole. Every branch resets the count by the third byte, so the three-slot array
            // never overflows. For example, 0xC3 0xA9 gives (3 << 6) | 41 = 233.
            if ((value & 128) != 0) {
               this.pendingBytes[this.pendingCount++] = (byte)value;
               if (this.pendingCount > 1) {
                  byte lead = this.pendingBytes[0];
                  if ((lead & 240) == 224) {
                     if (this.pendingCount >= 3) {
                        byte mid = this.pendingBytes[1];
                        byte trail = this.pendingBytes[2];
                        if ((mid & 192) == 128 && (trail & 192) == 128) {
                           out.appendChar((char)((lead & 15) << 12 | (mid & 63) << 6 | trail & 63));
                        }

                        this.pendingCount = 0;
                     }
                  } else if ((lead & 224) == 192) {
                     if (this.pendingCount >= 2) {
                        byte mid = this.pendingBytes[1];
                        if ((mid & 192) == 128) {
                           out.appendChar((char)((lead & 31) << 6 | mid & 63));
                        }

                        this.pendingCount = 0;
                     }
                  } else {
                     this.pendingCount = 0;
                  }
               }
            } else {
               // A plain ASCII byte discards any unfinished sequence before it is appended.
               this.pendingCount = 0;
               out.appendChar((char)value);
            }
         }

         return out;
      } else {
         boolean bigEndian = this.codePage == 1201;
         // An empty call returns at once and leaves any pending odd byte for the next call.
         if (count == 0) {
            return out;
         } else {
            char ch;
            int ix;
            // A byte kept from the previous call is the first half of this call's first character.
            if (this.pendingCount > 0) {
               if (bigEndian) {
                  ch = (char)(this.pendingBytes[0] << 8 | in[start] & 255);
               } else {
                  // Masking to 16 bits removes the sign extension that shifting a negative byte
                  // brings.
                  ch = (char)((this.pendingBytes[0] & 255 | in[start] << 8) & '\uffff');
               }

               ix = start + 1;
               this.pendingCount = 0;
            } else {
               // A single byte cannot form a character yet, so it waits in pendingBytes.
               if (count == 1) {
                  this.pendingBytes[0] = in[start];
                  this.pendingCount = 1;
                  return out;
               }

               if (bigEndian) {
                  ch = (char)(in[start] << 8 | in[start + 1] & 255);
               } else {
                  ch = (char)((in[start] & 255 | in[start + 1] << 8) & '\uffff');
               }

               ix = start + 2;
            }

            while(true) {
               // a swapped byte order mark switches the byte order, a normal one is dropped
               if (ch == '\ufffe') {
                  bigEndian = !bigEndian;
               } else if (ch != '\ufeff') {
                  out.appendChar(ch);
               }

               if (ix >= start + count) {
                  return out;
               }

               // An odd trailing byte is kept for the next call: bytes 41 00 42 on 1200 give 'A'
               // and keep 0x42.
               if (start + count - ix == 1) {
                  this.pendingBytes[0] = in[ix++];
                  this.pendingCount = 1;
                  return out;
               }

               if (bigEndian) {
                  ch = (char)(in[ix++] << 8 | in[ix++] & 255);
               } else {
                  ch = (char)((in[ix++] & 255 | in[ix++] << 8) & '\uffff');
               }
            }
         }
      }
   }
}
