/*
 * Implements the RC4 stream cipher. setKey runs the key schedule, then encrypt, decrypt and skip
 * advance one shared keystream held in iIndex, jIndex and state. setKey must run before any other
 * call. copy and clone duplicate both key and state, so two instances can continue the stream
 * independently.
 */
package com.mirafen.encryption;

import com.mirafen.core.Composite;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;

/** RC4 encryption. */

public class RC4Cipher extends Composite
	implements StreamCipher, Cloneable
{
	private int iIndex, jIndex;

	private byte[]	state	= new byte[ 256 ];
	private byte[]	key;
	private int 	keyLength;


	public void copy(CellSink source, EvalContext ec)
	{
		// The source must be an RC4Cipher whose key has already been set.
		RC4Cipher other = (RC4Cipher) source;
		this.iIndex = other.iIndex;
 		this.jIndex = other.jIndex;
		System.arraycopy(other.state, 0, state, 0, state.length);

		key = new byte[other.key.length];
		System.arraycopy(other.key, 0, key, 0, key.length);

		keyLength = other.keyLength;
	}


	public void setKey(byte[] key, int keyLength)
	{

		// The key array is kept by reference, while copy makes its own copy; a keyLength of zero
		// makes the modulo below throw ArithmeticException.
		this.key = key;
		this.keyLength = keyLength;

		for (iIndex = 0; iIndex < 256; iIndex++)
		{

			state[iIndex] = (byte) iIndex;

		}

		jIndex = 0;

		for (iIndex = 0; iIndex < 256; iIndex++)
		{
			// state holds signed bytes, but masking the sum with 0xff still gives the correct
			// index modulo 256.
			jIndex = (jIndex + state[iIndex] + key[iIndex % keyLength]) & 0xff;

			byte temp = state[iIndex];

			state[iIndex] = state[jIndex];
			state[jIndex] = temp;
		}

		// Both indices restart at zero, so the first keystream byte uses iIndex 1.
		jIndex = 0;
		iIndex = 0;

	}

	public void skip(int count)
	{

		// Advances the keystream exactly as encrypt does but leaves data alone, so skip(n)
		// followed by encrypt continues as if n bytes had been encrypted.
		for (int i = 0; i < count; i++)
		{

			iIndex = (iIndex + 1) & 0xff;

			jIndex = (jIndex + state[iIndex]) & 0xff;

			byte temp = state[iIndex];

			state[iIndex] = state[jIndex];
			state[jIndex] = temp;
		}

	}

	public void encrypt(byte[] data, int offset, int end)
	{

		// end is an exclusive index, not a length: encrypt(data, 4, 10) processes six bytes in
		// place.
		for (int i = offset; i < end; i++)
		{
			iIndex = (iIndex + 1) & 0xff;

			jIndex = (jIndex + state[iIndex]) & 0xff;

			byte temp = state[iIndex];

			state[iIndex] = state[jIndex];
			state[jIndex] = temp;

			data[i] ^= (state[(state[iIndex] + state[jIndex]) & 0xff]);
		}

	}

	public void decrypt(byte[] data, int offset, int end)
	{
		// XOR with the keystream undoes itself, so decrypting reuses encrypt, given the same key
		// and stream position.
		encrypt(data, offset, end);
	}

	public void flush(int pos)
	{
	}

	public Copyable newInstance(EvalContext ec)
	{
		return new RC4Cipher();
	}

	/** A cipher with its own copy of the key and of the current stream state. */
	public Object clone()
	{
		RC4Cipher copy = new RC4Cipher();
		copy.copy(this, null);
		return copy;
	}
}
