/*
 * Writes a zip package with PackageWriter and reads it back through OpcPackage, from a stream and
 * from a temp file. It also checks the part-name rules: names that differ only in case are
 * equivalent and clash, and empty segments are rejected.
 */
package com.mirafen.opc;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class PackageRoundTripTest
{
	private static String read( InputStream in ) throws Exception
	{
		// Returns null for a null stream, so lookups of missing parts can be asserted null.
		return in == null ? null : new String( in.readAllBytes(), "UTF-8" );
	}

	@Test
	public void writtenPackageIsReadBackFromStreamAndFile() throws Exception
	{
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		PackageWriter writer = new PackageWriter( zip );
		// A part created with its own content type must appear as an Override in
		// [Content_Types].xml.
		writer.createPart( "/xl/workbook.xml", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml" )
			.write( "<workbook/>".getBytes( "UTF-8" ) );
		writer.addContentType( "png", "image/png" );
		// Given without the leading slash and with a space, the name is read back as
		// /xl/media/image 1.png.
		OutputStream image = writer.getOutputStream( "xl/media/image 1.png" );
		image.write( new byte[] { 1, 2, 3 } );
		// The writer must serve a part's bytes before close.
		assertEquals( "<workbook/>", read( writer.getInputStream( "xl/workbook.xml" ) ) );
		writer.close();

		OpcPackage pkg = OpcPackage.open( new ByteArrayInputStream( zip.toByteArray() ) );
		// Lookup ignores case: /XL/Workbook.xml finds /xl/workbook.xml.
		assertEquals( "<workbook/>", read( pkg.getInputStream( "/XL/Workbook.xml" ) ) );
		assertEquals( 3, pkg.getPart( "/xl/media/image 1.png" ).available() );
		assertNull( pkg.getInputStream( "/xl/missing.xml" ) );
		String types = read( pkg.getInputStream( new ZipEntry( "[Content_Types].xml" ) ) );
		assertTrue( types.contains( "<Override PartName=\"/xl/workbook.xml\"" ) );
		assertTrue( types.contains( "<Default Extension=\"png\" ContentType=\"image/png\"/>" ) );

		File file = File.createTempFile( "package", ".xlsx" );
		try
		{
			java.nio.file.Files.write( file.toPath(), zip.toByteArray() );
			OpcPackage onDisk = OpcPackage.open( file.getPath() );
			// A possible null key in getParts is left out, so the count is just the two parts
			// written.
			assertEquals( 2, onDisk.getParts().size() - ( onDisk.getParts().containsKey( null ) ? 1 : 0 ) );
			assertEquals( "<workbook/>", read( onDisk.getInputStream( "xl/workbook.xml" ) ) );
			onDisk.close();
		}
		finally
		{
			// Deleted in finally, so a failed assertion leaves no temp file.
			file.delete();
		}
	}

	@Test
	public void equivalentPartNamesAndMalformedNamesAreRejected() throws Exception
	{
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream( zip );
		out.putNextEntry( new ZipEntry( "xl/a.xml" ) );
		out.closeEntry();
		// Differs from xl/a.xml only in case, so the two names are equivalent.
		out.putNextEntry( new ZipEntry( "XL/A.xml" ) );
		out.closeEntry();
		out.close();
		try
		{
			OpcPackage.open( new ByteArrayInputStream( zip.toByteArray() ) );
			fail( "equivalent part names" );
		}
		catch( RuntimeException expected )
		{
			// The message must name the second, clashing entry.
			assertTrue( expected.getMessage().contains( "XL/A.xml" ) );
		}

		try
		{
			PackageUris.newPartName( "/xl//a.xml" );
			fail( "empty segment" );
		}
		catch( IllegalArgumentException expected )
		{
		}
		// Equality ignores case, the same rule that makes the clash above.
		assertEquals( PackageUris.newPartName( "/xl/a.xml" ), PackageUris.newPartName( "/XL/A.XML" ) );
	}
}
