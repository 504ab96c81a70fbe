/*
 * A 16-byte identifier that can be built from raw bytes or from GUID-style fields, printed in two
 * hyphenated hex layouts, or generated from a digest of a seed. The static initializer fills the
 * seed with user and host text once, and generate adds the time and a counter on each call.
 */
package com.mirafen.core;

import com.mirafen.encryption.MD5Digest;

import java.net.InetAddress;

public final class Guid extends Composite {
   /**
    * The first three fields are stored low byte first, as the field constructor writes them and
    * the formatters read them back.
    */
   public byte[] bytes = new byte[16];
   /**
    * Holds 44 seed bytes: user name at 0 to 15, host text at 16 to 31, time at 32 to 39, counter
    * at 40 to 43; the array is sized by MD5Digest.paddedLength for that count.
    */
   private static byte[] seed = new byte[MD5Digest.paddedLength(20 + 24)];
   private static int counter = 0;
   private static int hostHash = 0;
   private static MD5Digest cipher = new MD5Digest();

   public Guid() {
   }

   public Guid(byte[] bytes) {
      this(bytes, 0);
   }

   /**
    * Copies 16 bytes starting at p; an array with fewer than 16 bytes from p throws.
    */
   public Guid(byte[] bytes, int p) {
      System.arraycopy(bytes, p, this.bytes, 0, 16);
   }

   /**
    * data1 fills four bytes and data2 and data3 two each, low byte first; the eight remaining
    * arguments keep only their low byte.
    */
   public Guid(int data1, int data2, int data3, int v1, int v2, int m1, int m2, int m3, int m4, int m5, int m6) {
      this.bytes[0] = (byte)data1;
      this.bytes[1] = (byte)(data1 >>> 8);
      this.bytes[2] = (byte)(data1 >>> 16);
      this.bytes[3] = (byte)(data1 >>> 24);
      this.bytes[4] = (byte)data2;
      this.bytes[5] = (byte)(data2 >>> 8);
      this.bytes[6] = (byte)data3;
      this.bytes[7] = (byte)(data3 >>> 8);
      this.bytes[8] = (byte)v1;
      this.bytes[9] = (byte)v2;
      this.bytes[10] = (byte)m1;
      this.bytes[11] = (byte)m2;
      this.bytes[12] = (byte)m3;
      this.bytes[13] = (byte)m4;
      this.bytes[14] = (byte)m5;
      this.bytes[15] = (byte)m6;
   }

   @Override
   public Copyable newInstance(EvalContext copyInfo) {
      return new Guid();
   }

   @Override
   public void copy(CellSink source, EvalContext copyInfo) {
      this.copyFrom((Guid)source);
   }

   public void copyFrom(Guid guid) {
      System.arraycopy(guid.bytes, 0, this.bytes, 0, 16);
   }

   @Override
   public void clear() {
      ArrayFill.fill(this.bytes, (byte)0);
   }

   /**
    * Example: leading bytes 78 56 34 12 print as "12345678". Bytes 4 and 5, and bytes 6 and 7, are
    * each swapped back the same way, followed by bytes 8 and 9, a hyphen, and bytes 10 to 15 in
    * order, giving groups of 8-4-4-4-12 digits.
    */
   public String formatGuid() {
      TextBuffer sb = new TextBuffer();

      int i;
      for(i = 4; i-- > 0; sb.appendHexPadded(this.bytes[i] & 255, 2)) {
         ;
      }

      sb.appendChar('-');

      for(i = 4; i < 8; i += 2) {
         sb.appendHexPadded(this.bytes[i + 1] & 255, 2);
         sb.appendHexPadded(this.bytes[i] & 255, 2);
         sb.appendChar('-');
      }

      sb.appendHexPadded(this.bytes[8] & 255, 2);
      sb.appendHexPadded(this.bytes[9] & 255, 2);
      sb.appendChar('-');

      for(i = 10; i < 16; ++i) {
         sb.appendHexPadded(this.bytes[i] & 255, 2);
      }

      return sb.toString();
   }

   /**
    * Same as formatGuid, except that bytes 8 to 15 print as one group of 16 digits with no hyphen
    * after byte 9.
    */
   @Override
   public String toString() {
      TextBuffer sb = new TextBuffer();

      int i;
      for(i = 4; i-- > 0; sb.appendHexPadded(this.bytes[i] & 255, 2)) {
         ;
      }

      sb.appendChar('-');

      for(i = 4; i < 8; i += 2) {
         sb.appendHexPadded(this.bytes[i + 1] & 255, 2);
         sb.appendHexPadded(this.bytes[i] & 255, 2);
         sb.appendChar('-');
      }

      for(i = 8; i < 16; ++i) {
         sb.appendHexPadded(this.bytes[i] & 255, 2);
      }

      return sb.toString();
   }

   public boolean sameAs(Guid guid) {
      return java.util.Arrays.equals(this.bytes, guid.bytes);
   }

   /**
    * Guids compare by content; anything else falls back to the superclass.
    */
   @Override
   public boolean equals(Object obj) {
      return obj instanceof Guid?java.util.Arrays.equals(this.bytes, ((Guid)obj).bytes):super.equals(obj);
   }

   /**
    * Synchronized, so the shared seed, counter and digest object serve one caller at a time, and
    * the counter changes the seed between two calls in the same millisecond. When the host hash is
    * known, it overwrites digest bytes 12 to 15, low byte first.
    */
   public static synchronized Guid generate() {
      // the seed holds user and host text, then the current time and a running counter
      long now = System.currentTimeMillis();
      seed[32] = (byte)((int)now);
      seed[33] = (byte)((int)(now >> 8));
      seed[34] = (byte)((int)(now >> 16));
      seed[35] = (byte)((int)(now >> 24));
      seed[36] = (byte)((int)(now >> 32));
      seed[37] = (byte)((int)(now >> 40));
      seed[38] = (byte)((int)(now >> 48));
      seed[39] = (byte)((int)(now >> 56));
      seed[40] = (byte)counter;
      seed[40 + 1] = (byte)(counter >> 8);
      seed[40 + 2] = (byte)(counter >> 16);
      seed[40 + 3] = (byte)(counter >> 24);
      ++counter;
      // Digests the first 44 seed bytes; the new Guid copies the first 16 bytes of the result.
      byte[] digest = cipher.digest((byte[])null, seed, 44);
      if(hostHash != 0) {
         digest[12] = (byte)hostHash;
         digest[12 + 1] = (byte)(hostHash >> 8);
         digest[12 + 2] = (byte)(hostHash >> 16);
         digest[12 + 3] = (byte)(hostHash >> 24);
      }

      return new Guid(digest);
   }

   static {
      // Each character keeps only its low 8 bits and at most 16 are used; a missing property
      // throws inside the try and leaves these bytes zero.
      try {
         String user = System.getProperty("user.name");

         for(int i = 0; i < 16 && i < user.length(); ++i) {
            seed[i] = (byte)user.charAt(i);
         }
      } catch (Throwable ignored) {
         ;
      }

      // A failed host lookup leaves hostHash at 0, which makes generate keep the digest bytes
      // unchanged.
      try {
         InetAddress localHost = InetAddress.getLocalHost();
         hostHash = localHost.hashCode();
         String hostText = localHost.toString();

         for(int i = 0; i < 16 && i < hostText.length(); ++i) {
            seed[16 + i] = (byte)hostText.charAt(i);
         }
      } catch (Throwable ignored) {
         ;
      }

   }

   /**
    * Returns a copy, so changing it does not alter this Guid.
    */
   public byte[] toBytes() {
      return (byte[])((byte[])this.bytes.clone());
   }
}
