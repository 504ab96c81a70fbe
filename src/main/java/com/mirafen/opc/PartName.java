package com.mirafen.opc;

import java.net.URI;
import java.util.Locale;

/**
 * Name of a part in a package: an absolute path URI such as /xl/workbook.xml. Part names are
 * equivalent when they are equal ignoring ASCII case, so equals and hashCode compare them that
 * way and a name can key a map of parts.
 */
public final class PartName
{
	private final URI uri;

	private final String name;

	/**
	 * @param checkConformance when true the name must follow the part name syntax: it starts
	 *            with '/', has no empty segment, no segment that ends with '.', no trailing '/',
	 *            no scheme, query or fragment. Only the package root "/" is built without it.
	 */
	public PartName( URI uri, boolean checkConformance )
	{
		if( uri == null )
			throw new IllegalArgumentException( "partName" );

		String path = uri.getRawPath();
		if( checkConformance )
		{
			if( uri.isAbsolute() || uri.getRawQuery() != null || uri.getRawFragment() != null || path == null )
				throw new IllegalArgumentException( "A part name shall be a relative reference without query or fragment: " + uri );
			if( !path.startsWith( "/" ) || path.length() < 2 || path.endsWith( "/" ) )
				throw new IllegalArgumentException( "A part name shall start with a forward slash and shall not end with one: " + uri );

			String[] segments = path.substring( 1 ).split( "/", -1 );
			for( int i = 0; i < segments.length; i++ )
			{
				if( segments[ i ].length() == 0 || segments[ i ].endsWith( "." ) )
					throw new IllegalArgumentException( "A part name shall not have empty segments or segments ending with a dot: " + uri );
			}
		}
		this.uri = uri;
		this.name = path;
	}

	public URI getURI()
	{
		return uri;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public boolean equals( Object other )
	{
		return other instanceof PartName && name.equalsIgnoreCase( ( (PartName)other ).name );
	}

	@Override
	public int hashCode()
	{
		return name.toLowerCase( Locale.ROOT ).hashCode();
	}

	@Override
	public String toString()
	{
		return name;
	}
}
