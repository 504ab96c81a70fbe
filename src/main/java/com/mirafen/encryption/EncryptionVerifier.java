/*
 * Holds the salt, encrypted verifier and encrypted verifier hash of the binary layout. Both read
 * and write use the same order: salt size and salt, the verifier bytes, the hash size, then the
 * hash.
 */
package com.mirafen.encryption;

import com.mirafen.h.OutputSink;
import com.mirafen.h.RandomAccessInput;

import java.io.IOException;

public class EncryptionVerifier
{
	/**
	 * readFrom fills this array in place, so it reads as many verifier bytes as the array
	 * currently holds: 16 unless setEncryptedVerifier replaced it.
	 */
	private byte[]			encryptedVerifier		= new byte[ 16 ];

	private byte[]			encryptedVerifierHash;

	private byte[]			salt;

	private int				verifierHashSize;


	public void readFrom(RandomAccessInput ri) throws IOException
	{

		byte[] buff = new byte[ 4 ];
		int saltSize = BinaryIo.readInt32(ri, buff);
		// The size is checked against the bytes remaining before the array is allocated, so a bad
		// size fails with IOException instead of an oversized allocation.
		if (saltSize < 0 || saltSize > ri.length() - ri.getPosition())
		{
			throw new IOException("Invalid salt size: " + saltSize);
		}

		salt = new byte[ saltSize ];
		BinaryIo.readFully(ri, salt);

		BinaryIo.readFully(ri, encryptedVerifier);

		// verifierHashSize is only stored; the hash length comes from the remaining stream length,
		// not from this value.
		verifierHashSize = BinaryIo.readInt32(ri, buff);

		// the hash takes the rest of the stream
		int bytesNum = (int) ( ri.length() - ri.getPosition() );
		encryptedVerifierHash = new byte[ bytesNum ];
		BinaryIo.readFully(ri, encryptedVerifierHash);
	}


	public void writeTo(OutputSink os) throws IOException
	{
		// salt and encryptedVerifierHash must be set before writing; the salt size written is
		// taken from the array's length.
		int saltSize = salt.length;
		BinaryIo.writeInt32(os, saltSize);
		os.write(salt, 0, saltSize);

		os.write(encryptedVerifier, 0, encryptedVerifier.length);

		BinaryIo.writeInt32(os, verifierHashSize);

		int bytesNum = encryptedVerifierHash.length;
		os.write(encryptedVerifierHash, 0, bytesNum);
	}


	public byte[] getEncryptedVerifier()
	{
		return encryptedVerifier;
	}


	public void setEncryptedVerifier(byte[] encryptedVerifier)
	{
		this.encryptedVerifier = encryptedVerifier;
	}


	public byte[] getEncryptedVerifierHash()
	{
		return encryptedVerifierHash;
	}


	public void setEncryptedVerifierHash(byte[] encryptedVerifierHash)
	{
		this.encryptedVerifierHash = encryptedVerifierHash;
	}


	public byte[] getSalt()
	{
		return salt;
	}


	public void setSalt(byte[] salt)
	{
		this.salt = salt;
	}


	public void setVerifierHashSize(int verifierHashSize)
	{
		this.verifierHashSize = verifierHashSize;
	}
}
