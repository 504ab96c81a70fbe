package com.mirafen.opc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Delivers an XML stream in one fixed encoding. prepare reads the stream, finds the encoding it
 * is in (a byte order mark, the first bytes of the declaration, or its encoding attribute) and,
 * when that differs, re-encodes the text; a byte order mark is dropped either way. Before
 * prepare, the bytes pass through unchanged.
 */
public class EncodingInputStream extends InputStream
{
	private static final Pattern DECLARED = Pattern.compile( "^<\\?xml[^>]*?encoding\\s*=\\s*[\"']([A-Za-z0-9._:-]+)[\"']" );

	private InputStream source;

	private final Charset target;

	public EncodingInputStream( InputStream in, String encoding )
	{
		source = in;
		target = Charset.forName( encoding );
	}

	public void prepare() throws IOException
	{
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] buffer = new byte[ 8192 ];
		for( int count; ( count = source.read( buffer, 0, buffer.length ) ) > 0; )
			all.write( buffer, 0, count );
		byte[] bytes = all.toByteArray();

		int skip = 0;
		Charset charset;
		if( startsWith( bytes, 0xEF, 0xBB, 0xBF ) )
		{
			charset = StandardCharsets.UTF_8;
			skip = 3;
		}
		else if( startsWith( bytes, 0xFF, 0xFE ) )
		{
			charset = StandardCharsets.UTF_16LE;
			skip = 2;
		}
		else if( startsWith( bytes, 0xFE, 0xFF ) )
		{
			charset = StandardCharsets.UTF_16BE;
			skip = 2;
		}
		else if( startsWith( bytes, '<', 0, '?', 0 ) )
			charset = StandardCharsets.UTF_16LE;
		else if( startsWith( bytes, 0, '<', 0, '?' ) )
			charset = StandardCharsets.UTF_16BE;
		else
			charset = declared( bytes );

		if( skip > 0 || !charset.equals( target ) )
			bytes = new String( bytes, skip, bytes.length - skip, charset ).getBytes( target );
		source.close();
		source = new ByteArrayInputStream( bytes );
	}

	// The encoding named by the declaration, read as ASCII; the target when there is none or it is
	// not known.
	private Charset declared( byte[] bytes )
	{
		String head = new String( bytes, 0, Math.min( bytes.length, 200 ), StandardCharsets.ISO_8859_1 );
		Matcher m = DECLARED.matcher( head );
		if( m.find() )
		{
			try
			{
				return Charset.forName( m.group( 1 ) );
			}
			catch( IllegalArgumentException e )
			{
				// unknown encoding name: keep the target
			}
		}
		return target;
	}

	private static boolean startsWith( byte[] bytes, int... prefix )
	{
		if( bytes.length < prefix.length )
			return false;
		for( int i = 0; i < prefix.length; i++ )
		{
			if( ( bytes[ i ] & 0xFF ) != prefix[ i ] )
				return false;
		}
		return true;
	}

	@Override
	public int read() throws IOException
	{
		return source.read();
	}

	@Override
	public int read( byte[] b, int off, int len ) throws IOException
	{
		return source.read( b, off, len );
	}

	@Override
	public int available() throws IOException
	{
		return source.available();
	}

	@Override
	public void close() throws IOException
	{
		source.close();
	}
}
