/*
 * Encodes a RasterImage into PNG bytes in memory. encode reduces the image, then picks a PNG color
 * type and bit depth from its mode and direct flag. It writes the signature, IHDR, any PLTE and
 * tRNS chunks, one deflated IDAT and IEND, in that order. Each chunk goes through writeChunk,
 * which appends length, type, data and CRC to the out stream that encode creates anew at its
 * start.
 */
package com.mirafen.image;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes a RasterImage as a PNG file: palette images as color type 3 (with tRNS for an alpha table
 * or a transparent index), grayscale as type 0 or 4, direct color as type 2 or 6. The image is
 * first reduced by RasterImage.optimize, as the GIF encoder does.
 */
public class AsciiEncoder extends ImageConverter{
	/**
	 * PNG IHDR color type codes.
	 */
	private static final int GRAY = 0, RGB = 2, PALETTE = 3, GRAY_ALPHA = 4, RGBA = 6;

	private ByteArrayOutputStream out;

	public AsciiEncoder(){
	}

	@Override
	public byte[] encode(RasterImage image){
		RasterImage source = image.optimize();
		out = new ByteArrayOutputStream(8192);
		out.write(PngDecoder.SIGNATURE, 0, PngDecoder.SIGNATURE.length);

		int colorType, depth;
		// Mode 1 becomes palette and mode 2 grayscale; any other mode is direct color. Direct
		// images carry alpha and are written at 8 bits.
		switch(source.mode){
		case 1:
			colorType = PALETTE;
			depth = validDepth(source.bitDepth);
			break;
		case 2:
			colorType = source.direct ? GRAY_ALPHA : GRAY;
			depth = source.direct ? 8 : validDepth(source.bitDepth);
			break;
		default:
			colorType = source.direct ? RGBA : RGB;
			depth = 8;
		}

		byte[] header = new byte[13];//compression, filter and interlace methods stay 0
		// Width and height go in big-endian at offsets 0 and 4; depth and color type follow at 8
		// and 9.
		putInt(header, 0, source.width);
		putInt(header, 4, source.height);
		header[8] = (byte)depth;
		header[9] = (byte)colorType;
		writeChunk("IHDR", header);

		if (colorType == PALETTE){
			writePalette(source, depth);
		}
		else if (source.hasTransparent && colorType == GRAY){
			// Gray tRNS holds one 16-bit sample: the high byte stays 0 and the low byte holds the
			// transparent gray value.
			writeChunk("tRNS", new byte[]{0, (byte)source.transparentColor});
		}
		else if (source.hasTransparent && colorType == RGB){
			int rgb = source.transparentColor;
			// RGB tRNS holds three 16-bit samples, each with a zero high byte followed by the red,
			// green or blue byte of transparentColor.
			writeChunk("tRNS", new byte[]{0, (byte)(rgb >> 16), 0, (byte)(rgb >> 8), 0, (byte)rgb});
		}

		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
		deflater.setInput(scanlines(source, colorType, depth));
		deflater.finish();
		ByteArrayOutputStream packed = new ByteArrayOutputStream(8192);
		byte[] buffer = new byte[8192];
		// deflate returns how many bytes it filled, from 0 to 8192, and the loop runs until all
		// the finished input has been flushed.
		while(!deflater.finished()){
			packed.write(buffer, 0, deflater.deflate(buffer));
		}
		// end frees the deflater's native memory now rather than at garbage collection.
		deflater.end();
		writeChunk("IDAT", packed.toByteArray());
		writeChunk("IEND", new byte[0]);
		return out.toByteArray();
	}

	private void writePalette(RasterImage source, int depth){
		// A PNG palette holds at most 2^depth entries, so a 20-color table at depth 4 writes only
		// 16.
		int count = Math.min(source.red.length, 1 << depth);
		byte[] palette = new byte[count * 3];
		for(int I = 0; I < count; I++){
			palette[I * 3] = source.red[I];
			palette[I * 3 + 1] = source.green[I];
			palette[I * 3 + 2] = source.blue[I];
		}
		writeChunk("PLTE", palette);

		byte[] alpha = null;
		if (source.alpha != null){
			// The alpha table may be shorter than the palette; PNG treats the entries it lacks as
			// opaque.
			alpha = new byte[Math.min(count, source.alpha.length)];
			System.arraycopy(source.alpha, 0, alpha, 0, alpha.length);
		}
		else if (source.hasTransparent && source.transparentColor >= 0 && source.transparentColor < count){
			// Entries before the transparent index are opaque; entries after it default to opaque.
			alpha = new byte[source.transparentColor + 1];
			for(int I = 0; I < source.transparentColor; I++){
				alpha[I] = (byte)255;
			}
		}
		if (alpha != null){
			writeChunk("tRNS", alpha);
		}
	}

	// One filter byte (0, none) per row, then the pixels; depths below 8 pack the leftmost pixel
	// into the high bits.
	private static byte[] scanlines(RasterImage source, int colorType, int depth){
		int width = source.width;
		// Indexed and plain gray pixels get 0 here; they are bit-packed from indices instead.
		int bytesPerPixel = colorType == RGBA ? 4 : colorType == RGB ? 3 : colorType == GRAY_ALPHA ? 2 : 0;
		// Packed rows round up to whole bytes: width 5 at depth 2 needs (10 + 7) / 8 = 2 bytes.
		int rowBytes = bytesPerPixel > 0 ? width * bytesPerPixel : (width * depth + 7) / 8;
		byte[] data = new byte[(rowBytes + 1) * source.height];
		int pos = 0;
		for(int y = 0; y < source.height; y++){
			data[pos++] = 0;
			int p = y * width;
			for(int x = 0; x < width; x++, p++){
				switch(colorType){
				case RGBA:
					// Alpha is the fourth byte in RGBA order; the case then falls into the shared
					// RGB bytes.
					data[pos + 3] = (byte)(source.pixels[p] >>> 24);
					// fall through
				case RGB:
					data[pos] = (byte)(source.pixels[p] >> 16);
					data[pos + 1] = (byte)(source.pixels[p] >> 8);
					data[pos + 2] = (byte)source.pixels[p];
					break;
				case GRAY_ALPHA:
					data[pos] = (byte)source.pixels[p];
					data[pos + 1] = (byte)(source.pixels[p] >> 16);
					break;
				default:
					int value = source.indices[p] & ((1 << depth) - 1);
					int bit = x * depth;
					// The array starts zeroed, so OR-ing places each sample. At depth 2, x = 3
					// lands in byte 0 with shift 0, and x = 0 takes the top bits with shift 6.
					data[pos + bit / 8] |= (byte)(value << (8 - depth - bit % 8));
				}
				pos += bytesPerPixel;
			}
			// Packed rows leave pos alone per pixel and advance it once by the whole row length.
			if (bytesPerPixel == 0){
				pos += rowBytes;
			}
		}
		return data;
	}

	private static int validDepth(int bitDepth){
		// Rounds up to a PNG depth: 3 becomes 4, and 5 to 7 become 8.
		return bitDepth <= 1 ? 1 : bitDepth <= 2 ? 2 : bitDepth <= 4 ? 4 : 8;
	}

	private void writeChunk(String type, byte[] data){
		byte[] head = new byte[8];
		putInt(head, 0, data.length);
		for(int I = 0; I < 4; I++){
			head[4 + I] = (byte)type.charAt(I);
		}
		CRC32 crc = new CRC32();
		// The CRC covers the four type bytes and the data, not the length field.
		crc.update(head, 4, 4);
		crc.update(data, 0, data.length);
		byte[] tail = new byte[4];
		putInt(tail, 0, (int)crc.getValue());
		out.write(head, 0, 8);
		out.write(data, 0, data.length);
		out.write(tail, 0, 4);
	}

	/**
	 * Big-endian, the byte order PNG uses for all its integers.
	 */
	private static void putInt(byte[] buffer, int at, int value){
		buffer[at] = (byte)(value >>> 24);
		buffer[at + 1] = (byte)(value >>> 16);
		buffer[at + 2] = (byte)(value >>> 8);
		buffer[at + 3] = (byte)value;
	}
}
