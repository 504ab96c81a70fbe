/*
 * Reads and writes a list of Entry records behind a header whose first field is the header size
 * and whose second is the entry count.
 */
package com.mirafen.encryption;

import com.mirafen.h.OutputSink;
import com.mirafen.h.RandomAccessInput;

import java.io.IOException;
import java.util.ArrayList;

public class EntryList
{
	private static int			defaultHeaderSize	= 8;

	private int					headerSize			= defaultHeaderSize;

	private ArrayList<Entry>	entries				= new ArrayList<Entry>();


	public EntryList()
	{
	}


	public EntryList(RandomAccessInput ri) throws IOException
	{

		byte[] buff = new byte[ 4 ];
		headerSize = BinaryIo.readInt32(ri, buff);

		int entryCount = BinaryIo.readInt32(ri, buff);
		if (entries.size() < entryCount)
		{
			
		}

		// Header bytes beyond the 8 already read are skipped: with headerSize 12, the input moves
		// 4 bytes forward before the first entry.
		if (headerSize != defaultHeaderSize)
		{
			ri.seek(ri.getPosition() + headerSize - defaultHeaderSize);
		}

		for (int i = 0; i < entryCount; i++)
		{
			Entry entry = new Entry(ri);
			entries.add(entry);
		}

	}


	public void writeTo(OutputSink os) throws IOException
	{

		// The stored headerSize is written back, but only the two header fields follow it, with no
		// extra header bytes.
		BinaryIo.writeInt32(os, headerSize);

		int entryCount = entries.size();
		BinaryIo.writeInt32(os, entryCount);

		for (int i = 0; i < entryCount; i++)
		{
			Entry v = entries.get(i);
			v.writeTo(os);
		}

	}


	public ArrayList<Entry> getEntries()
	{
		return entries;
	}

}
