/*
 * Reads and writes a list of strings behind a two-field header that holds the header size and the
 * string count.
 */
package com.mirafen.encryption;

import com.mirafen.h.OutputSink;
import com.mirafen.h.RandomAccessInput;

import java.io.IOException;
import java.util.ArrayList;

public class StringList
{
	private static int		defaultHeaderSize	= 8;

	private int				headerSize			= defaultHeaderSize;

	private ArrayList<String>	strings			= new ArrayList<String>();


	public StringList()
	{
	}


	public StringList(RandomAccessInput ri) throws IOException
	{

		byte[] buff = new byte[ 4 ];
		headerSize = BinaryIo.readInt32(ri, buff);

		int stringCount = BinaryIo.readInt32(ri, buff);

		// Header bytes beyond the 8 already read are skipped, so headerSize 16 skips 8 bytes
		// before the first string.
		if (headerSize != defaultHeaderSize)
		{
			ri.seek(ri.getPosition() + headerSize - defaultHeaderSize);
		}

		for (int i = 0; i < stringCount; i++)
		{
			String string = BinaryIo.readString(ri);
			strings.add(string);
		}

	}


	public void writeTo(OutputSink os) throws IOException
	{

		// A header size of 8 is written whatever headerSize was read, so extra header bytes from
		// the input are not reproduced.
		BinaryIo.writeInt32(os, defaultHeaderSize);

		int stringCount = strings.size();
		BinaryIo.writeInt32(os, stringCount);

		for (int i = 0; i < stringCount; i++)
		{
			String v = strings.get(i);
			BinaryIo.writeString(os, v);
		}

	}


	public ArrayList<String> getStrings()
	{
		return strings;
	}

}
