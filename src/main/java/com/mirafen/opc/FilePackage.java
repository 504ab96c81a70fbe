/*
 * Reads a package from a zip file opened once in the constructor; entries are listed from that
 * file, and each part's bytes are read from it on request, until close.
 */
package com.mirafen.opc;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Package read from a zip file on disk; parts are read from the file when they are opened.
 */
public class FilePackage extends OpcPackage
{
	private ZipFile zip;

	/**
	 * An IOException from opening the file, such as a missing file or one that is not a zip, is
	 * rethrown unchecked with only its message kept.
	 */
	public FilePackage( String path ) throws RuntimeException
	{
		try
		{
			zip = new ZipFile( path );
		}
		catch( IOException e )
		{
			throw new RuntimeException( e.getMessage() );
		}
	}

	@Override
	protected ZipEntry getEntry( PartName partName )
	{
		return (ZipEntry)parts.get( partName );
	}

	@Override
	protected ZipEntry[] listEntries() throws RuntimeException
	{
		// Directory entries are left out, so only items that hold data become parts.
		ArrayList list = new ArrayList();
		for( Enumeration e = zip.entries(); e.hasMoreElements(); )
		{
			ZipEntry entry = (ZipEntry)e.nextElement();
			if( !entry.isDirectory() )
				list.add( entry );
		}
		return (ZipEntry[])list.toArray( new ZipEntry[ list.size() ] );
	}

	@Override
	public InputStream getInputStream( ZipEntry part )
	{
		try
		{
			return zip.getInputStream( part );
		}
		catch( IOException e )
		{
			throw new RuntimeException( e.getMessage() );
		}
	}

	@Override
	public void close() throws IOException
	{
		zip.close();
	}
}
