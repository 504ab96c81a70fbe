package com.mirafen.opc;

import java.nio.charset.StandardCharsets;

/**
 * Turns the name of a zip item into the text of a part name: the name gets its leading '/', and
 * characters that a URI path cannot hold (spaces, non-ASCII characters as UTF-8, ...) are written
 * as %XX escapes. Escapes already present are kept, so the result parses as a URI.
 */
public final class UriDecoder
{
	private static final String PATH_CHARS = "-._~!$&'()*+,;=:@/";

	private UriDecoder()
	{
	}

	public static String decode( String itemName )
	{
		StringBuilder name = new StringBuilder( itemName.length() + 8 );
		if( !itemName.startsWith( "/" ) )
			name.append( '/' );

		byte[] bytes = itemName.getBytes( StandardCharsets.UTF_8 );
		for( int i = 0; i < bytes.length; i++ )
		{
			int b = bytes[ i ] & 0xFF;
			boolean escape = b == '%' && i + 2 < bytes.length && isHex( bytes[ i + 1 ] ) && isHex( bytes[ i + 2 ] );
			if( b < 0x80 && ( Character.isLetterOrDigit( b ) || PATH_CHARS.indexOf( b ) >= 0 || escape ) )
				name.append( (char)b );
			else
				name.append( '%' ).append( Character.toUpperCase( Character.forDigit( b >> 4, 16 ) ) )
					.append( Character.toUpperCase( Character.forDigit( b & 0xF, 16 ) ) );
		}
		return name.toString();
	}

	private static boolean isHex( byte b )
	{
		return Character.digit( (char)b, 16 ) >= 0;
	}
}
