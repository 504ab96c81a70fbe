/*
 * Holds a provider name and three integers (key length, reserved, algorithm type), read and
 * written in the same order: the name string, then three int32 values.
 */
package com.mirafen.encryption;

import com.mirafen.h.OutputSink;
import com.mirafen.h.RandomAccessInput;

import java.io.IOException;

public class ProviderInfo
{

	private String	providerName;

	/**
	 * These initial values apply only to objects built with the no-argument constructor; reading
	 * replaces them.
	 */
	private int		keyLength		= 16;

	private int		reserved;

	private int		algorithmType	= 4;


	public ProviderInfo()
	{
	}


	public ProviderInfo(RandomAccessInput ri) throws IOException
	{

		byte[] buff = new byte[ 4 ];
		providerName = BinaryIo.readString(ri);

		keyLength = BinaryIo.readInt32(ri, buff);

		reserved = BinaryIo.readInt32(ri, buff);
		algorithmType = BinaryIo.readInt32(ri, buff);
	}


	public void writeTo(OutputSink os) throws IOException
	{

		BinaryIo.writeString(os, providerName);

		BinaryIo.writeInt32(os, keyLength);

		BinaryIo.writeInt32(os, reserved);
		BinaryIo.writeInt32(os, algorithmType);
	}


	public void setProviderName(String providerName)
	{
		this.providerName = providerName;
	}
}
