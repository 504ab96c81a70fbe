/*
 * Reads a package from a zip stream in one pass inside the constructor, storing each non-directory
 * entry and its bytes in two insertion-ordered maps keyed by item name. listEntries and
 * getInputStream answer from those maps, getEntry looks in the inherited parts map, and close just
 * empties the maps.
 */
package com.mirafen.opc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Package read from a stream. The stream is read to its end when the package is made, and the
 * entries are kept in memory, since a zip stream can only be walked once.
 */
public class StreamPackage extends OpcPackage
{
	/**
	 * Item name to ZipEntry in stream order; a repeated name keeps its first position but takes
	 * the later entry.
	 */
	private LinkedHashMap entries = new LinkedHashMap();

	/**
	 * Item name to the entry's full bytes.
	 */
	private LinkedHashMap data = new LinkedHashMap();

	public StreamPackage( InputStream stream ) throws RuntimeException
	{
		if( stream == null )
			throw new IllegalArgumentException( "stream" );
		try
		{
			ZipInputStream zip = new ZipInputStream( stream );
			byte[] buffer = new byte[ 8192 ];
			for( ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry() )
			{
				if( entry.isDirectory() )
					continue;
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// ZipInputStream.read stops at the end of the current entry, so this loop gathers
				// exactly one entry's data.
				for( int count; ( count = zip.read( buffer, 0, buffer.length ) ) > 0; )
					bytes.write( buffer, 0, count );
				entries.put( entry.getName(), entry );
				data.put( entry.getName(), bytes.toByteArray() );
			}
		}
		catch( IOException e )
		{
			throw new RuntimeException( e.getMessage() );
		}
		// A stream that is not a zip yields no entries rather than an error, so it is caught here,
		// as are an empty zip and one holding only directories.
		if( entries.isEmpty() )
			throw new RuntimeException( "The stream is not a zip package." );
	}

	@Override
	protected ZipEntry getEntry( PartName partName )
	{
		return (ZipEntry)parts.get( partName );
	}

	@Override
	protected ZipEntry[] listEntries() throws RuntimeException
	{
		return (ZipEntry[])entries.values().toArray( new ZipEntry[ entries.size() ] );
	}

	@Override
	public InputStream getInputStream( ZipEntry part )
	{
		byte[] bytes = (byte[])data.get( part.getName() );
		// A new stream over the stored array on each call, so a part can be read any number of
		// times.
		return bytes != null ? new ByteArrayInputStream( bytes ) : null;
	}

	@Override
	public void close() throws IOException
	{
		// Only the stored data is dropped; the stream given to the constructor is not closed here.
		entries.clear();
		data.clear();
	}
}
