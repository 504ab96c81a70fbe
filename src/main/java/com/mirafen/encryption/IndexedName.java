/*
 * Pairs an integer index with a string and reads or writes them as an int32 followed by a string
 * in BinaryIo's encoding.
 */
package com.mirafen.encryption;

import com.mirafen.h.OutputSink;
import com.mirafen.h.RandomAccessInput;

import java.io.IOException;

public class IndexedName
{
	private int		index;
	private String	text;


	public IndexedName(RandomAccessInput ri) throws IOException
	{
		byte[] buff = new byte[ 4 ];
		index = BinaryIo.readInt32(ri, buff);
		text = BinaryIo.readString(ri);
	}


	public IndexedName(int index, String text)
	{
		this.index = index;
		this.text = text;
	}


	public void writeTo(OutputSink os) throws IOException
	{
		BinaryIo.writeInt32(os, index);
		BinaryIo.writeString(os, text);
	}

}
