/*
 * Reads and writes one named entry: a size field, a value count, that many IndexedName values, and
 * a name string.
 */
package com.mirafen.encryption;

import com.mirafen.h.OutputSink;
import com.mirafen.h.RandomAccessInput;

import java.io.IOException;
import java.util.ArrayList;

public class Entry
{
	private ArrayList<IndexedName>	values	= new ArrayList<IndexedName>();

	private String				name;


	public Entry()
	{
	}


	public Entry(RandomAccessInput ri) throws IOException
	{

		byte[] buff = new byte[ 4 ];
		// The stored entry size is read and dropped; parsing relies on the count and the string
		// encoding instead.
		BinaryIo.readInt32(ri, buff);

		int valueCount = BinaryIo.readInt32(ri, buff);
		for (int i = 0; i < valueCount; i++)
		{
			IndexedName value = new IndexedName(ri);
			values.add(value);
		}

		name = BinaryIo.readString(ri);
	}


	public void writeTo(OutputSink os) throws IOException
	{

		long posHeaderSize = os.getPosition();
		// A zero placeholder keeps the size slot until the entry's length is known.
		BinaryIo.writeInt32(os, 0);

		int valueCount = values.size();
		BinaryIo.writeInt32(os, valueCount);

		for (int i = 0; i < valueCount; i++)
		{
			IndexedName v = values.get(i);
			v.writeTo(os);
		}

		BinaryIo.writeString(os, name);

		// go back and fill in the entry size
		long posEnd = os.getPosition();
		os.seek(posHeaderSize);
		// Unlike EncryptionHeader, this size counts its own four bytes: an entry with no values
		// writes 8 bytes plus the name, so its size is 8 plus the name's encoded length.
		BinaryIo.writeInt32(os, (int) ( posEnd - posHeaderSize ));
		os.seek(posEnd);
	}


	public ArrayList<IndexedName> getValues()
	{
		return values;
	}


	public String getName()
	{
		return name;
	}


	public void setName(String name)
	{
		this.name = name;
	}


}
