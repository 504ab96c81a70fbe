/*
 * Computes an MD5 digest of a message held in a caller-supplied buffer. The caller sizes the
 * buffer with paddedLength and puts the message at its start; digest writes the padding and bit
 * length into that buffer, then runs the four 16-step rounds per 64-byte block through md5FF to
 * md5II, which wrap the bit functions md5F to md5I. The words field is per-instance scratch space
 * used by every digest call, so one instance must not run two digests at once.
 */
package com.mirafen.encryption;

public class MD5Digest {
 

 /**
  * Gives the smallest multiple of 64 with room for the 0x80 marker and 8 length bytes: n runs 56,
  * 120, 184 and so on until it exceeds msgLength. Lengths 0 to 55 give 64, 56 to 119 give 128.
  */
 public static int paddedLength(int msgLength) {
     int n = 56;

     while (n <= msgLength)
         n += 64;

     return n + 8;
 }

 /**
  * One step adds the round function, message word and constant to a, rotates left by s and adds b;
  * int addition wraps modulo 2^32 as MD5 needs, and >>> keeps sign bits out of the rotation.
  */
 private static int md5FF(int a, int b, int c, int d, int x, int s, int addin) {
     a += md5F(b, c, d) + x + addin;
     a = (a << s) | (a >>> (32 - s));
     a += b;

     return a;
 }

 private static int md5GG(int a, int b, int c, int d, int x, int s, int addin) {
     a += md5G(b, c, d) + x + addin;
     a = (a << s) | (a >>> (32 - s));
     a += b;

     return a;
 }

 private static int md5HH(int a, int b, int c, int d, int x, int s, int addin) {
     a += md5H(b, c, d) + x + addin;
     a = (a << s) | (a >>> (32 - s));
     a += b;

     return a;
 }

 private static int md5II(int a, int b, int c, int d, int x, int s, int addin) {
     a += md5I(b, c, d) + x + addin;
     a = (a << s) | (a >>> (32 - s));
     a += b;

     return a;
 }

 /**
  * The 16 little-endian words of the current block, zeroed again after each digest.
  */
 private int[] words = new int[16];

 // NOTE the buffer is altered dynamically
 public final byte[] digest(byte[] digest, byte[] buffer, int msgLength) {
     // buffer.length must be a multiple of 64 and at least msgLength + 9, as paddedLength gives,
     // or the padding overlaps the message or the block loop runs past the end. A null digest gets
     // a new 16-byte array; otherwise its first 16 bytes are overwritten.
     if (digest == null)
         digest = new byte[16];

     int bufferLength = buffer.length;

     // The marker goes right after the message; zeros then fill up to the last 8 bytes.
     buffer[msgLength] = (byte) 0x80;

     for (int n = msgLength + 1; n < bufferLength - 8; n++)
         buffer[n] = 0;

     // Multiplying as long keeps large lengths from overflowing int; 3 bytes give 24 bits, stored
     // as 0x18 followed by seven zero bytes.
     long lBitLength = msgLength * 8L;

     for (int n = 0; n < 8; n++)
         buffer[bufferLength - 8 + n] = (byte) (lBitLength >> (8 * n));

     int AA, BB, CC, DD;
     int A, B, C, D;
     int shift = 7;
     int shift2 = 12;
     int shift3 = 17;
     int shift4 = 22;
     int shift5 = 5;
     int shift6 = 9;
     int shift7 = 14;
     int shift8 = 20;
     int shift9 = 4;
     int shift10 = 11;
     int shift11 = 16;
     int shift12 = 23;
     int shift13 = 6;
     int shift14 = 10;
     int shift15 = 15;
     int shift16 = 21;

     // The standard MD5 initial state.
     A = 0x67452301;
     B = 0xefcdab89;
     C = 0x98badcfe;
     D = 0x10325476;

     // n advances only in the inner byte loop, 64 per pass, so each outer pass consumes one block.
     for (int n = 0; n < bufferLength;) {
         // Save A as AA, B as BB, C as CC, and D as DD.
         AA = A;
         BB = B;
         CC = C;
         DD = D;

         int n2;
         for (n2 = 0; n2 < 16; n2++) {
             words[n2] = 0;
             // Bytes 01 02 03 04 form the word 0x04030201.
             for (int i = 0; i < 4; i++, n++)
                 words[n2] |= (buffer[n] & 0xff) << (i * 8);
         }

         A = md5FF(A, B, C, D, words[0], shift, 0xd76aa478); /* 1 */
         D = md5FF(D, A, B, C, words[1], shift2, 0xe8c7b756); /* 2 */
         C = md5FF(C, D, A, B, words[2], shift3, 0x242070db); /* 3 */
         B = md5FF(B, C, D, A, words[3], shift4, 0xc1bdceee); /* 4 */
         A = md5FF(A, B, C, D, words[4], shift, 0xf57c0faf); /* 5 */
         D = md5FF(D, A, B, C, words[5], shift2, 0x4787c62a); /* 6 */
         C = md5FF(C, D, A, B, words[6], shift3, 0xa8304613); /* 7 */
         B = md5FF(B, C, D, A, words[7], shift4, 0xfd469501); /* 8 */
         A = md5FF(A, B, C, D, words[8], shift, 0x698098d8); /* 9 */
         D = md5FF(D, A, B, C, words[9], shift2, 0x8b44f7af); /* 10 */
         C = md5FF(C, D, A, B, words[10], shift3, 0xffff5bb1); /* 11 */
         B = md5FF(B, C, D, A, words[11], shift4, 0x895cd7be); /* 12 */
         A = md5FF(A, B, C, D, words[12], shift, 0x6b901122); /* 13 */
         D = md5FF(D, A, B, C, words[13], shift2, 0xfd987193); /* 14 */
         C = md5FF(C, D, A, B, words[14], shift3, 0xa679438e); /* 15 */
         B = md5FF(B, C, D, A, words[15], shift4, 0x49b40821); /* 16 */

         A = md5GG(A, B, C, D, words[1], shift5, 0xf61e2562); /* 17 */
         D = md5GG(D, A, B, C, words[6], shift6, 0xc040b340); /* 18 */
         C = md5GG(C, D, A, B, words[11], shift7, 0x265e5a51); /* 19 */
         B = md5GG(B, C, D, A, words[0], shift8, 0xe9b6c7aa); /* 20 */
         A = md5GG(A, B, C, D, words[5], shift5, 0xd62f105d); /* 21 */
         D = md5GG(D, A, B, C, words[10], shift6, 0x02441453); /* 22 */
         C = md5GG(C, D, A, B, words[15], shift7, 0xd8a1e681); /* 23 */
         B = md5GG(B, C, D, A, words[4], shift8, 0xe7d3fbc8); /* 24 */
         A = md5GG(A, B, C, D, words[9], shift5, 0x21e1cde6); /* 25 */
         D = md5GG(D, A, B, C, words[14], shift6, 0xc33707d6); /* 26 */
         C = md5GG(C, D, A, B, words[3], shift7, 0xf4d50d87); /* 27 */
         B = md5GG(B, C, D, A, words[8], shift8, 0x455a14ed); /* 28 */
         A = md5GG(A, B, C, D, words[13], shift5, 0xa9e3e905); /* 29 */
         D = md5GG(D, A, B, C, words[2], shift6, 0xfcefa3f8); /* 30 */
         C = md5GG(C, D, A, B, words[7], shift7, 0x676f02d9); /* 31 */
         B = md5GG(B, C, D, A, words[12], shift8, 0x8d2a4c8a); /* 32 */

         A = md5HH(A, B, C, D, words[5], shift9, 0xfffa3942); /* 33 */
         D = md5HH(D, A, B, C, words[8], shift10, 0x8771f681); /* 34 */
         C = md5HH(C, D, A, B, words[11], shift11, 0x6d9d6122); /* 35 */
         B = md5HH(B, C, D, A, words[14], shift12, 0xfde5380c); /* 36 */
         A = md5HH(A, B, C, D, words[1], shift9, 0xa4beea44); /* 37 */
         D = md5HH(D, A, B, C, words[4], shift10, 0x4bdecfa9); /* 38 */
         C = md5HH(C, D, A, B, words[7], shift11, 0xf6bb4b60); /* 39 */
         B = md5HH(B, C, D, A, words[10], shift12, 0xbebfbc70); /* 40 */
         A = md5HH(A, B, C, D, words[13], shift9, 0x289b7ec6); /* 41 */
         D = md5HH(D, A, B, C, words[0], shift10, 0xeaa127fa); /* 42 */
         C = md5HH(C, D, A, B, words[3], shift11, 0xd4ef3085); /* 43 */
         B = md5HH(B, C, D, A, words[6], shift12, 0x04881d05); /* 44 */
         A = md5HH(A, B, C, D, words[9], shift9, 0xd9d4d039); /* 45 */
         D = md5HH(D, A, B, C, words[12], shift10, 0xe6db99e5); /* 46 */
         C = md5HH(C, D, A, B, words[15], shift11, 0x1fa27cf8); /* 47 */
         B = md5HH(B, C, D, A, words[2], shift12, 0xc4ac5665); /* 48 */

         A = md5II(A, B, C, D, words[0], shift13, 0xf4292244); /* 49 */
         D = md5II(D, A, B, C, words[7], shift14, 0x432aff97); /* 50 */
         C = md5II(C, D, A, B, words[14], shift15, 0xab9423a7); /* 51 */
         B = md5II(B, C, D, A, words[5], shift16, 0xfc93a039); /* 52 */
         A = md5II(A, B, C, D, words[12], shift13, 0x655b59c3); /* 53 */
         D = md5II(D, A, B, C, words[3], shift14, 0x8f0ccc92); /* 54 */
         C = md5II(C, D, A, B, words[10], shift15, 0xffeff47d); /* 55 */
         B = md5II(B, C, D, A, words[1], shift16, 0x85845dd1); /* 56 */
         A = md5II(A, B, C, D, words[8], shift13, 0x6fa87e4f); /* 57 */
         D = md5II(D, A, B, C, words[15], shift14, 0xfe2ce6e0); /* 58 */
         C = md5II(C, D, A, B, words[6], shift15, 0xa3014314); /* 59 */
         B = md5II(B, C, D, A, words[13], shift16, 0x4e0811a1); /* 60 */
         A = md5II(A, B, C, D, words[4], shift13, 0xf7537e82); /* 61 */
         D = md5II(D, A, B, C, words[11], shift14, 0xbd3af235); /* 62 */
         C = md5II(C, D, A, B, words[2], shift15, 0x2ad7d2bb); /* 63 */
         B = md5II(B, C, D, A, words[9], shift16, 0xeb86d391); /* 64 */
         // Adding the saved values chains this block's result into the next block.
         A += AA;
         B += BB;
         C += CC;
         D += DD;
     }

     // clear words
     for (int i = 0; i < 16; i++)
         words[i] = 0;

     // write the state words as little-endian digest bytes
     int index = 0;
     // Little-endian output: the initial A, 0x67452301, would give bytes 01 23 45 67.
     for (int i = 0; i < 4; i++)
         digest[index++] = (byte) (A >> (8 * i));
     for (int i = 0; i < 4; i++)
         digest[index++] = (byte) (B >> (8 * i));
     for (int i = 0; i < 4; i++)
         digest[index++] = (byte) (C >> (8 * i));
     for (int i = 0; i < 4; i++)
         digest[index++] = (byte) (D >> (8 * i));

     return digest;
 }

 /**
  * Takes y's bit where x has a 1 and z's bit where x has a 0.
  */
 private static int md5F(int x, int y, int z) {
     return (x & y) | (~x & z);
 }

 /**
  * Takes x's bit where z has a 1 and y's bit where z has a 0.
  */
 private static int md5G(int x, int y, int z) {
     return (x & z) | (y & ~z);
 }

 /**
  * Bitwise parity of the three inputs.
  */
 private static int md5H(int x, int y, int z) {
     return x ^ y ^ z;
 }

 private static int md5I(int x, int y, int z) {
     return y ^ (x | ~z);
 }

}
