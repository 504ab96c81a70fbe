/*
 * Parsing tests for XML parts. XmlUtils must decode UTF-16 and Latin-1 bytes correctly, and
 * processStream must make unclosed br tags in VML parseable. An XmlValueReader must also report a
 * malformed element rather than return a partial copy of it.
 */
package com.mirafen.opc;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.mirafen.encryption.EncryptionInfo;
import com.mirafen.xml.Namespaces;
import com.mirafen.xml.XmlException;
import com.mirafen.xml.XmlReaderFactory;
import com.mirafen.xml.XmlValueReader;

public class XmlPartParseTest
{
	@Test
	public void partsInUtf16OrLatin1AreParsedThroughTheUtf8Reader() throws Exception
	{
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-16\"?><comments><authors><author>Grüße €</author></authors></comments>";
		// The text holds umlauts, ß and the euro sign, which is outside Latin-1.
		Document utf16 = XmlUtils.parseDocument( new ByteArrayInputStream( ( "\uFEFF" + xml ).getBytes( "UTF-16LE" ) ) );
		Element authors = XmlUtils.getChildElement( utf16.getDocumentElement(), "authors" );
		assertEquals( "Grüße €", XmlUtils.getTextValue( XmlUtils.getChildElement( authors, "author" ) ) );

		// In these bytes é is the single byte 0xE9, which is not valid UTF-8 before a t, so the
		// declared encoding must be honoured.
		byte[] latin1 = "<?xml version='1.0' encoding='ISO-8859-1'?><a>\u00e9t\u00e9</a>".getBytes( "ISO-8859-1" );
		assertEquals( "\u00e9t\u00e9", XmlUtils.getTextValue( XmlUtils.parseDocument( new ByteArrayInputStream( latin1 ) ).getDocumentElement() ) );
	}

	@Test
	public void unclosedLineBreaksInOneElementAreRepaired() throws Exception
	{
		String vml = "<xml xmlns:v=\"urn:schemas-microsoft-com:vml\"><v:shape><div>one<br>two<br>three</div></v:shape></xml>";
		// processStream repairs the br tags before parsing; without it the div would hold unclosed
		// elements.
		Document doc = XmlUtils.parseDocument( XmlUtils.processStream( new ByteArrayInputStream( vml.getBytes( "UTF-8" ) ) ) );
		// The repaired br elements carry no text, so the three words join.
		assertEquals( "onetwothree", doc.getDocumentElement().getTextContent() );
	}

	@Test
	public void aStreamErrorWhileCopyingAnElementIsReported() throws Exception
	{
		String ns = "http://schemas.microsoft.com/office/2006/encryption";
		// <a> is closed by </b>, a mismatch nested inside keyData.
		String xml = "<encryption xmlns=\"" + ns + "\"><keyData><a>one</b></keyData></encryption>";
		Namespaces names = new Namespaces( ns );
		names.add( "p", "http://schemas.microsoft.com/office/2006/keyEncryptor/password" );
		XmlValueReader reader = new XmlReaderFactory().createReader( names, EncryptionInfo.Element2.class,
				EncryptionInfo.Attribute.class, new ByteArrayInputStream( xml.getBytes( "UTF-8" ) ), null );
		// The reader gets past the start; the error lies in the element that describe copies.
		assertTrue( reader.getElements().iterator().hasNext() );
		try
		{
			reader.describe( null, new HashMap() );
			fail( "the copy of a broken element was returned as complete" );
		}
		catch ( XmlException expected )
		{
		}
	}
}
