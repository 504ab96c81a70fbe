/*
 * Computes a table-driven checksum over byte buffers. The 256-entry table is built on the first
 * update call, and the caller carries the running value between calls through k.
 */
package com.mirafen.encryption;

/** Table-driven CRC using the polynomial 0xaf. */
public class Crc16
{
	int[]	table		= new int[ 256 ];
	boolean	tableReady	= false;


	void buildTable()
	{

		for (int i = 0; i < 256; i++)
		{

			int k = i << 24;

			for (int j = 0; j < 8; j++)
			{
				if ( ( k & 0x80000000 ) != 0)
				{
					k = 0xaf ^ (k << 1);
				}
				else
				{
					k <<= 1;
				}
			}

			table[i] = k & 0xffff;
		}

		tableReady = true;
	}


	public int update(int k, byte buffer[], int len)
	{
		if (!tableReady)
			buildTable();

		for (int n = 0; n < len; n++)
		{
			long m = (long) buffer[n];

			int a = k >> 24;

			// The top byte of k is XORed with the next input byte to pick a table entry; the &
			// 0xff also drops the sign bits left by the arithmetic shift and the signed byte.
			int b = (int) (a ^ m) & 0xff;

			int c = table[b];
			k <<= 8;
			k ^= c;
		}

		return k;
	}
}
