/*
 * Round-trips images through the PNG code. A RasterImage in palette, ARGB or gray form is encoded
 * by AsciiEncoder and decoded by ImageDecoder or PngDecoder, then its mode, depth, transparency
 * and pixels are compared. ImageUnpacker is checked on GIF input, with the PNG it gives read back
 * by ImageIO, and on bytes that are no image.
 */
package com.mirafen.image;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class PngRoundTripTest{

	@Test
	public void paletteImageWithTransparentIndexIsEncodedAndDecoded() throws Exception{
		byte[] red = {(byte)255, 0, 0}, green = {0, (byte)255, 0}, blue = {0, 0, (byte)255};
		byte[] indices = new byte[5 * 3];
		// The indices cycle 0, 1, 2, so every palette entry appears.
		for(int I = 0; I < indices.length; I++) indices[I] = (byte)(I % 3);
		RasterImage image = new RasterImage(5, 3, 2, red, green, blue, 1, indices);

		byte[] png = new AsciiEncoder().encode(image);
		// The format code that detectFormat reports for the encoded bytes is the one passed to
		// createDecoder.
		assertEquals(6, ImageDecoder.detectFormat(png, 0));
		RasterImage back = ImageDecoder.createDecoder((short)6).decode(png, 0);

		assertEquals(1, back.mode);
		assertEquals(2, back.bitDepth);
		assertTrue(back.hasTransparent);
		assertEquals(1, back.transparentColor);
		// The decoded image must keep the palette form, the 2-bit depth, transparent entry 1 and
		// every index.
		assertArrayEquals(indices, back.indices);
		// Entry 0 stays red and entry 2 stays blue, so the palette order is preserved.
		assertEquals((byte)255, back.red[0]);
		assertEquals((byte)255, back.blue[2]);
	}

	@Test
	public void directColorWithAlphaAndGrayKeepTheirPixels() throws Exception{
		int width = 40, height = 30;
		int[] argb = new int[width * height];
		int[] gray = new int[width * height];
		for(int I = 0; I < argb.length; I++){
			// The top byte carries an alpha that changes from pixel to pixel, and the low 24 bits
			// a colour taken from I × 7919.
			argb[I] = (I * 13 % 256) << 24 | (I * 7919) & 0xFFFFFF;
			gray[I] = (I % 256) * 0x010101;
		}
		// The arrays are cloned so that argb stays as the expected data whatever the image does
		// with the array it is given.
		RasterImage direct = new PngDecoder().decode(new AsciiEncoder().encode(new RasterImage(width, height, true, argb.clone())), 0);
		assertEquals(0, direct.mode);
		assertArrayEquals(argb, direct.pixels);

		RasterImage grayBack = new PngDecoder().decode(new AsciiEncoder().encode(new RasterImage(width, height, false, gray.clone())), 0);
		assertEquals(2, grayBack.mode);
		// Each gray pixel has the same level in all channels, and it decodes to one index byte:
		// pixel 300 has level 300 % 256 = 44.
		assertEquals(300 % 256, grayBack.indices[300] & 0xFF);
	}

	@Test
	public void gifIsUnpackedToPngAndBadDataGivesNull() throws Exception{
		// The source is red on its left half and blue on its right half, which the checks at (2,2)
		// and (15,5) sample.
		BufferedImage source = new BufferedImage(20, 10, BufferedImage.TYPE_BYTE_INDEXED);
		java.awt.Graphics g = source.getGraphics();
		g.setColor(java.awt.Color.red);
		g.fillRect(0, 0, 10, 10);
		g.setColor(java.awt.Color.blue);
		g.fillRect(10, 0, 10, 10);
		ByteArrayOutputStream gif = new ByteArrayOutputStream();
		ImageIO.write(source, "gif", gif);

		byte[] png = new ImageUnpacker().unpack(gif.toByteArray(), 0, (short)-1);
		BufferedImage result = ImageIO.read(new ByteArrayInputStream(png));
		assertEquals(0xFFFF0000, result.getRGB(2, 2));
		assertEquals(0xFF0000FF, result.getRGB(15, 5));
		// Three bytes that form no image give null, not an exception.
		assertNull(new ImageUnpacker().unpack(new byte[]{1, 2, 3}, 0, (short)7));
	}

	@Test
	public void gifWithTwoColorLocalTableIsUnpacked() throws Exception{
		// 1 x 1, no global table; the image has a local table flag with size field 0 (two
		// entries: red, blue) and codes clear, 1, end at 3 bits.
		byte[] gif = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0, 0, 0,
				0x2C, 0, 0, 0, 0, 1, 0, 1, 0, (byte)0x80, (byte)255, 0, 0, 0, 0, (byte)255,
				2, 2, 0x4C, 1, 0, 0x3B};

		byte[] png = new ImageUnpacker().unpack(gif, 0, (short)-1);
		assertNotNull(png);
		// Code 1 selects the second local entry, blue, so the one pixel is opaque blue.
		assertEquals(0xFF0000FF, ImageIO.read(new ByteArrayInputStream(png)).getRGB(0, 0));
	}
}
