/*
 * Reads and writes a binary header made of a size field, eight int32 values and a zero-terminated
 * provider name. Because of the size field, readFrom can land just past the header even when it
 * holds bytes that are not parsed. writeTo fills in that field by writing a placeholder first and
 * coming back to patch it.
 */
package com.mirafen.encryption;

import com.mirafen.h.OutputSink;
import com.mirafen.h.RandomAccessInput;

import java.io.IOException;

public class EncryptionHeader
{
	private int		algorithmId;
	private int		algorithmHashId;
	private int		flags;
	private int		keySize;
	private int		providerType;
	private int		reserved1;
	private int		reserved2;
	private int		sizeExtra;
	private String	cspName;


	public void readFrom(RandomAccessInput ri) throws IOException
	{

		byte[] buff = new byte[ 4 ];

		long posHeaderSize = ri.getPosition();
		int headerSize = BinaryIo.readInt32(ri, buff);

		flags = BinaryIo.readInt32(ri, buff);
		sizeExtra = BinaryIo.readInt32(ri, buff);
		algorithmId = BinaryIo.readInt32(ri, buff);
		algorithmHashId = BinaryIo.readInt32(ri, buff);
		keySize = BinaryIo.readInt32(ri, buff);
		providerType = BinaryIo.readInt32(ri, buff);

		reserved1 = BinaryIo.readInt32(ri, buff);
		reserved2 = BinaryIo.readInt32(ri, buff);

		cspName = BinaryIo.readZeroTerminatedString(ri);
		// The +4 covers the size field itself: if the size is read at position 100 and is 40,
		// reading resumes at 144.
		ri.seek(posHeaderSize + headerSize + 4);
	}


	public void writeTo(OutputSink os) throws IOException
	{

		long posHeaderSize = os.getPosition();
		// The zero keeps the size slot free until the header's length is known.
		BinaryIo.writeInt32(os, 0);

		BinaryIo.writeInt32(os, flags);
		BinaryIo.writeInt32(os, sizeExtra);
		BinaryIo.writeInt32(os, algorithmId);
		BinaryIo.writeInt32(os, algorithmHashId);
		BinaryIo.writeInt32(os, keySize);
		BinaryIo.writeInt32(os, providerType);

		BinaryIo.writeInt32(os, reserved1);
		BinaryIo.writeInt32(os, reserved2);

		BinaryIo.writeZeroTerminatedString(os, cspName);
		// Eight int32 values take 32 bytes, so a name string that encodes to n bytes gives
		// headerSize 32 + n.
		long posEnd = os.getPosition();

		// the size field does not count itself
		int headerSize = (int) ( posEnd - posHeaderSize ) - 4;
		os.seek(posHeaderSize);

		BinaryIo.writeInt32(os, headerSize);

		// Returning to posEnd leaves the sink after the header, where EncryptionInfo writes the
		// verifier next.
		os.seek(posEnd);
	}


	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}


	public void setAlgorithmHashId(int algorithmHashId)
	{
		this.algorithmHashId = algorithmHashId;
	}


	public void setFlags(int flags)
	{
		this.flags = flags;
	}


	public void setKeySize(int keySize)
	{
		this.keySize = keySize;
	}


	public void setProviderType(int providerType)
	{
		this.providerType = providerType;
	}


	public void setReserved1(int reserved1)
	{
		this.reserved1 = reserved1;
	}


	public void setReserved2(int reserved2)
	{
		this.reserved2 = reserved2;
	}


	public void setCspName(String cspName)
	{

		if (cspName != null && cspName.length() == 0)
		{
		}

		this.cspName = cspName;
	}
}
