/*
 * Converts int and long values to little-endian byte arrays, least significant byte first, and
 * reads a little-endian int back from an array offset.
 */
package com.mirafen.encryption;

public class ByteUtils
{
	public static byte[] intToBytes(int i)
	{
		byte f[] = new byte[ 4 ];
		// Each (byte) cast keeps only the low eight bits, so 0x12345678 becomes 78 56 34 12.
		f[ 0 ] = (byte) i;
		f[ 1 ] = (byte) ( i >> 8 );
		f[ 2 ] = (byte) ( i >> 16 );
		f[ 3 ] = (byte) ( i >> 24 );
		return f;
	}

	public static byte[] longToBytes(long i)
	{
		byte f[] = new byte[ 8 ];
		f[ 0 ] = (byte) i;
		f[ 1 ] = (byte) ( i >> 8 );
		f[ 2 ] = (byte) ( i >> 16 );
		f[ 3 ] = (byte) ( i >> 24 );
		f[ 4 ] = (byte) ( i >> 32 );
		f[ 5 ] = (byte) ( i >> 40 );
		f[ 6 ] = (byte) ( i >> 48 );
		f[ 7 ] = (byte) ( i >> 56 );
		return f;
	}

	public static int bytesToInt(byte[] bytes, int off)
	{
		// Masking with 0xff stops sign extension of the low bytes; the top byte needs no mask
		// because shifting by 24 pushes its sign bits out, so bytes 01 00 00 80 give 0x80000001.
		return ( bytes[ off ] & 0xff ) | ( ( bytes[ off + 1 ] & 0xff ) << 8 ) | ( ( bytes[ off + 2 ] & 0xff ) << 16 ) | ( bytes[ off + 3 ] << 24 );
	}
}
