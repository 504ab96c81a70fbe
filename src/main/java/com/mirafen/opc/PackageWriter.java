/*
 * Builds a package in memory and writes it as a zip on close. Parts live in the inherited written
 * map from item name to byte buffer, and getEntry, listEntries and getInputStream read that map,
 * so parts can be read back before close. close writes [Content_Types].xml from the inherited
 * default and override maps, then every part in the map's order.
 */
package com.mirafen.opc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Package being written. Parts are collected in memory through createPart or getOutputStream and
 * can be read back by name; close writes them as a zip, [Content_Types].xml first, to the target.
 */
public class PackageWriter extends OpcPackage
{
	private OutputStream target;

	private boolean ownsTarget;

	public PackageWriter( OutputStream target )
	{
		if( target == null )
			throw new IllegalArgumentException( "target" );
		this.target = target;
		// Registered up front, so each package written lists default content types for .rels and
		// .xml items.
		addContentType( "rels", "application/vnd.openxmlformats-package.relationships+xml" );
		addContentType( "xml", "application/xml" );
	}

	public PackageWriter( String path ) throws IOException
	{
		this( new FileOutputStream( path ) );
		// Set after the delegating constructor, so close knows this FileOutputStream was made here
		// and must close it.
		ownsTarget = true;
	}

	@Override
	protected ZipEntry getEntry( PartName partName )
	{
		String itemName = toItemName( partName.getURI().getPath() );
		// A fresh ZipEntry is made on each call; only its name matters, and getInputStream looks
		// that name up again in written.
		return written.containsKey( itemName ) ? new ZipEntry( itemName ) : null;
	}

	@Override
	protected ZipEntry[] listEntries() throws RuntimeException
	{
		ZipEntry[] entries = new ZipEntry[ written.size() ];
		Iterator names = written.keySet().iterator();
		// The iterator yields exactly size() names, so one next per slot never runs out.
		for( int i = 0; i < entries.length; i++ )
			entries[ i ] = new ZipEntry( (String)names.next() );
		return entries;
	}

	@Override
	public InputStream getInputStream( ZipEntry part )
	{
		ByteArrayOutputStream data = (ByteArrayOutputStream)written.get( part.getName() );
		// toByteArray copies the buffer, so the reader sees the part as written so far and later
		// writes do not change it.
		return data != null ? new ByteArrayInputStream( data.toByteArray() ) : null;
	}

	/**
	 * Writes the package to the target. A target given by path is closed, a stream only flushed.
	 */
	@Override
	public void close() throws IOException
	{
		try
		{
			ZipOutputStream zip = new ZipOutputStream( target );
			// The content types item goes first, before any part.
			zip.putNextEntry( new ZipEntry( "[Content_Types].xml" ) );
			zip.write( contentTypesXml().getBytes( "UTF-8" ) );
			zip.closeEntry();
			for( Iterator it = written.entrySet().iterator(); it.hasNext(); )
			{
				Map.Entry part = (Map.Entry)it.next();
				zip.putNextEntry( new ZipEntry( (String)part.getKey() ) );
				( (ByteArrayOutputStream)part.getValue() ).writeTo( zip );
				zip.closeEntry();
			}
			// finish completes the zip without closing target; a caller's stream is then only
			// flushed, while a target made from a path is closed in finally, even when writing
			// fails.
			zip.finish();
			if( !ownsTarget )
				target.flush();
		}
		finally
		{
			if( ownsTarget )
				target.close();
		}
	}

	private String contentTypesXml()
	{
		StringBuilder xml = new StringBuilder( "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" );
		xml.append( "<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">" );
		for( Iterator it = contentTypes.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry type = (Map.Entry)it.next();
			xml.append( "<Default Extension=\"" ).append( escape( (String)type.getKey() ) )
				.append( "\" ContentType=\"" ).append( escape( (String)type.getValue() ) ).append( "\"/>" );
		}
		for( Iterator it = overrides.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry type = (Map.Entry)it.next();
			xml.append( "<Override PartName=\"" ).append( escape( (String)type.getKey() ) )
				.append( "\" ContentType=\"" ).append( escape( (String)type.getValue() ) ).append( "\"/>" );
		}
		return xml.append( "</Types>" ).toString();
	}

	private static String escape( String value )
	{
		// Covers the characters that break a double-quoted attribute value; '>' and apostrophes
		// pass unchanged.
		return value.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( "\"", "&quot;" );
	}
}
