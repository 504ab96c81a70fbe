package com.mirafen.opc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.zip.ZipEntry;

/**
 * Package backed by zip entries. Subclasses supply the entries, and this class lists them once and
 * indexes them by part name.
 */
public abstract class OpcPackage implements PartSource
{
	protected HashMap parts;

	/**
	 * Parts written through getOutputStream, by zip item name (the part name without its leading
	 * '/'), in the order they were first written. They replace entries of the same name on reads.
	 */
	protected LinkedHashMap written = new LinkedHashMap();

	/**
	 * Default content types registered by addContentType, by lower-case extension.
	 */
	protected LinkedHashMap contentTypes = new LinkedHashMap();

	/**
	 * Content types of single parts registered by createPart, by part name.
	 */
	protected LinkedHashMap overrides = new LinkedHashMap();

	protected OpcPackage()
	{
	}

	// <summary>
	// Gets a part from the package.
	// </summary>
	// <param name="partName">PartName of a part.</param>
	// <returns>Part for the partName param or null, if no such part exist or
	// the parts could not be listed.</returns>
	public ZipEntry getPart( PartName partName )
	{
		if( partName == null )
			throw new IllegalArgumentException( "partName" );

		// Parts are listed lazily here. A listing failure returns null instead of propagating,
		// while getParts itself throws.
		if( parts == null )
			try
			{
				getParts();
			}
			catch( RuntimeException ex )
			{
				return null;
			}

		return getEntry( partName );
	}

	// <summary>
	// Gets all parts; they are listed on the first call.
	// </summary>
	// <returns>HashMap with parts. PartName is key.</returns>
	public HashMap getParts() throws RuntimeException
	{
		// The map is built only on the first call. Later calls return that same map.
		if( parts == null )
		{
			ZipEntry[] entries = listEntries();

			// creates list of the parts
			parts = new HashMap();

			for( int i = 0; i < entries.length; i++ )
			{
				ZipEntry entry = entries[ i ];

				// Entries whose names convert to the same part name are rejected, so each part name
				// maps to exactly one entry. Entries without a part name are not checked.
				if( toPartName( entry ) != null && parts.containsKey( toPartName( entry ) ) )
					throw new RuntimeException( "A part with the name '" + entry.getName() + "' already exist : Packages shall not contain equivalent part names and package implementers shall neither create nor recognize packages with equivalent part names. [M1.12]" );

				try
				{
					parts.put( toPartName( entry ), entry );
				}
				catch( RuntimeException ex )
				{
					throw new RuntimeException( ex.getMessage() );
				}
			}
		}

		return parts;
	}

	/**
	 * Converts the name of a zip entry to a part name. Returns null for the
	 * content types entry or if the name cannot be converted.
	 */
	private PartName toPartName( ZipEntry entry )
	{
		try
		{
			// The content types entry and any name that fails to decode or convert all map to the
			// null key, which the duplicate check skips.
			if( entry.getName().equals( "[Content_Types].xml" ) )
				return null;
			return PackageUris.newPartName( UriDecoder.decode( entry.getName() ) );
		}
		catch( Exception e )
		{
			return null;
		}
	}

	protected abstract ZipEntry getEntry( PartName partName );

	// <summary>
	// List all entries.
	// </summary>
	// <returns>Array of java.util.zip.ZipEntry.</returns>
	protected abstract ZipEntry[] listEntries() throws RuntimeException;

	// <summary>
	// Gets part stream.
	// </summary>
	// <param name="part">Part</param>
	// <returns>Stream of part</returns>
	public abstract InputStream getInputStream( ZipEntry part );

	// <summary>
	// Closes package.
	// </summary>
	public abstract void close() throws IOException;

	/**
	 * Opens a part by name, with or without the leading '/': a part written to this package, else
	 * the package's own entry. Returns null when there is no such part.
	 */
	public InputStream getInputStream( String partName ) throws IOException
	{
		String itemName = toItemName( partName );
		ByteArrayOutputStream data = (ByteArrayOutputStream)written.get( itemName );
		if( data != null )
			return new ByteArrayInputStream( data.toByteArray() );

		ZipEntry entry;
		try
		{
			entry = getPart( PackageUris.newPartName( UriDecoder.decode( itemName ) ) );
		}
		catch( RuntimeException e )
		{
			return null;
		}
		return entry != null ? getInputStream( entry ) : null;
	}

	@Override
	public InputStream getPart( String partName ) throws IOException
	{
		return getInputStream( partName );
	}

	/**
	 * Starts writing a part; the name may have a leading '/'. The data is kept in memory and
	 * replaces what was written under the same name before.
	 */
	public OutputStream getOutputStream( String partName )
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		written.put( toItemName( partName ), data );
		return data;
	}

	/**
	 * Starts writing a part with its own content type.
	 */
	public OutputStream createPart( String partName, String contentType )
	{
		overrides.put( "/" + toItemName( partName ), contentType );
		return getOutputStream( partName );
	}

	/**
	 * Registers the content type of the parts with the given extension; given a part name (it
	 * holds a '/'), of that one part.
	 */
	public void addContentType( String extension, String contentType )
	{
		if( extension.indexOf( '/' ) >= 0 )
			overrides.put( "/" + toItemName( extension ), contentType );
		else
			contentTypes.put( extension.toLowerCase(), contentType );
	}

	protected static String toItemName( String partName )
	{
		return partName.startsWith( "/" ) ? partName.substring( 1 ) : partName;
	}

	public static OpcPackage open( InputStream stream )
			throws RuntimeException
	{
		// Both open methods list the parts eagerly, so a malformed package fails at open time
		// rather than on the first lookup.
		OpcPackage pkg = new StreamPackage( stream );

		// first parts are parsed
		if( pkg.parts == null )
			pkg.getParts();

		return pkg;
	}

	public static OpcPackage open( String path ) throws RuntimeException
	{
		// If Path is a valid package file open a package object on it.
		if( path == null || "".equals( path.trim() ) || ( new File( path ).exists() && new File( path ).isDirectory() ) )
			throw new IllegalArgumentException( "path" );

		OpcPackage pkg = new FilePackage( path );

		// first parts are parsed
		if( pkg.parts == null )
			pkg.getParts();

		return pkg;
	}

}
