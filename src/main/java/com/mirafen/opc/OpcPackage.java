package com.mirafen.opc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;

/**
 * Package backed by zip entries. Subclasses supply the entries, and this class lists them once and
 * indexes them by part name.
 */
public abstract class OpcPackage
{
	protected HashMap parts;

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

				// Entries whose names convert to the same part name are rejected, so each key maps
				// to exactly one entry.
				if( parts.containsKey( toPartName( entry ) ) )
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
			// null key, so at most one such entry passes the duplicate check.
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
