/*
 * Decodes a Windows bitmap in a byte array into a RasterImage, or returns null when the header is
 * rejected or reading fails. decode sets the shared reader and parses the header and color table.
 * It then passes control to one read helper, chosen by compression and bit count, with the reader
 * at the first pixel byte. Stored rows run bottom-up, so each helper writes file row i to raster
 * row height - 1 - i.
 */
package com.mirafen.image;

import com.mirafen.core.ByteBuf;

public class BmpDecoder extends ImageDecoder{
	/**
	 * Valid only while decode runs; every read helper reads through it.
	 */
	private ByteBuf reader;

	@Override
	public RasterImage decode(byte[] data, int off){
		RasterImage image = null;
		reader = new ByteBuf(data, 0);
		reader.setPosition(off);

		// A "BM" signature means a 14-byte file header to skip; otherwise the data is read as a
		// bare info header starting at off.
		if (reader.readInt(1) == (int)'B' && reader.readInt(1) == 'M'){
			reader.setPosition(off + 14);
		}
		else{
			reader.setPosition(off);
		}

		int headerSize = reader.readInt(4);

		// The 12-byte layout has two-byte sizes and no compression or palette fields, so those
		// stay 0.
		if (headerSize != 40 && headerSize != 12){
			return null;
		}

		int width, height, planes, bitCount, compression = 0, imageSize = 0, xPixelsPerMeter = 0, yPixelsPerMeter = 0,
			colorsUsed = 0, importantColors = 0, colorCount = 0;

		if (headerSize == 40){
			width = reader.readInt(4);
			height = reader.readInt(4);
			planes = reader.readInt(2);
			bitCount = reader.readInt(2);
			compression = reader.readInt(4);
			imageSize = reader.readInt(4);
			xPixelsPerMeter = reader.readInt(4);
			yPixelsPerMeter = reader.readInt(4);
			colorsUsed = reader.readInt(4);
			importantColors = reader.readInt(4);
		}
		else{
			width = reader.readInt(2);
			height = reader.readInt(2);
			planes = reader.readInt(2);
			bitCount = reader.readInt(2);
		}

		// A negative height, as in top-down bitmaps, is rejected along with zero sizes.
		if (width <= 0 || height <= 0 || planes != 1 || (bitCount != 0 && 
			bitCount != 1 && bitCount != 4 && bitCount != 8 && bitCount != 16 && bitCount != 24 && bitCount != 32) 
			|| (compression < 0 || compression > 3) || imageSize < 0 || xPixelsPerMeter < 0 || 
			yPixelsPerMeter < 0 || colorsUsed < 0 || importantColors < 0){
			return null;
		}

		//only uncompressed (0), RLE8 (1) and RLE4 (2) are decoded
		if (compression < 0 || compression > 2){
			return null;
		}

		//the raster is held in a single array of width * height entries
		if ((long)width * height > Integer.MAX_VALUE){
			return null;
		}

		try{
			// With no palette size given, indexed depths get 2^bitCount entries; other depths read
			// no table.
			if (colorsUsed == 0){
				switch(bitCount){
				case 1:
					colorCount = 2;
					break;
				case 4:
					colorCount = 16;
					break;
				case 8:
					colorCount = 256;
					break;
				default:
					break;
				}
			}
			else{
				colorCount = colorsUsed;
			}

			byte[] red = null;
			byte[] green = null;
			byte[] blue = null;

			if (colorCount > 0){
				red = new byte[colorCount];
				green = new byte[colorCount];
				blue = new byte[colorCount];

				int i;
				// Entries are blue, green, red, plus an unused byte in the 40-byte layout; pixel
				// data is then read from where the table ends.
				for(i = 0; i < colorCount; i++){
					blue[i] = (byte)reader.readInt(1);
					green[i] = (byte)reader.readInt(1);
					red[i] = (byte)reader.readInt(1);
					if (headerSize != 12){
						reader.readInt(1);
					}
				}
			}

			// Only uncompressed data is size-checked; an overrun of the raster in the RLE readers
			// throws into the catch below. Bit counts other than 1, 4, 8 and 24 leave image null.
			if (compression == 0 && rowBytes(width, bitCount) * height <= (long)data.length - reader.position()){
				switch(bitCount){
				case 1:
					image = read1Bit(width, height, red, green, blue);
					break;
				case 4:
					image = read4Bit(width, height, red, green, blue);
					break;
				case 8:
					image = read8Bit(width, height, red, green, blue);
					break;
				case 24:
					image = read24Bit(width, height).optimize();
					break;
				default:
					break;
				}
			}
			else if (compression == 2){
				image = readRle4(width, height, red, green, blue);
			}
			else if (compression == 1){
				image = readRle8(width, height, red, green, blue);
			}
		}
		catch(Exception e){
		}

		// An exception skips every assignment to image, so null is returned.
		reader = null;

		return image;
	}

	/**
	 * Stored row length rounded up to four bytes, computed in long so the caller's product with
	 * height cannot overflow; width 10 at 1 bit gives (10 + 31) / 32 * 4 = 4.
	 */
	private static long rowBytes(int width, int bitCount){
		return ((long)width * bitCount + 31) / 32 * 4;
	}

	private RasterImage read1Bit(int width, int height, byte[] red, byte[] green, byte[] blue){
		int i, j;

		int off = reader.position();
		RasterImage image = new RasterImage(width, height, 1, red, green, blue, null);
		byte[] rasterData = image.indices;

		// Width 10 gives 32 bits, so row i starts at off + 4 * i.
		final int bitsPerRow = (width + 31) / 32 * 32;
		int index;

		int shift, pixel = 0;

		for(i = 0; i < height; i++){
			index = (height - i - 1) * width;
			reader.setPosition(off + i * bitsPerRow / 8);//position to correct word
			shift = 7;

			for(j = 0; j < width; j++){
				// Bits are taken most significant first, and a new byte is read whenever shift
				// wraps back to 7.
				if (shift == 7){
					pixel = reader.readInt(1);
				}

				rasterData[index++] = (byte)((pixel >> shift) & 1);
				if (shift-- == 0){
					shift = 7;
				}
			}
		}

		return image;
	}

	private RasterImage read4Bit(int width, int height, byte[] red, byte[] green, byte[] blue){
		int i, j;

		int off = reader.position();
		RasterImage image = new RasterImage(width, height, 4, red, green, blue, null);
		byte[] rasterData = image.indices;

		//Because padding is to the nearest DWORD
		final int bitsPerRow = (width * 4 + 31) / 32 * 32;
		int index;

		byte shift = 4, pixel = 0;

		for(i = 0; i < height; i++){
			index = (height - i - 1) * width;
			reader.setPosition(off + i * bitsPerRow / 8);//position to correct word
			// The high nibble is the left pixel; shift alternates between 4 and 0, and a new byte
			// is read at each 4.
			shift = 4;

			for(j = 0; j < width; j++){
				if (shift == 4){
					pixel = (byte)reader.readInt(1);
				}

				rasterData[index++] = (byte)((pixel >> shift) & 0xF);
				shift = (byte)(shift != 0 ? 0 : 4);
			}
		}

		return image;
	}

	private RasterImage read8Bit(int width, int height, byte[] red, byte[] green, byte[] blue){
		RasterImage image = new RasterImage(width, height, 8, red, green, blue, null);
		byte[] rasterData = image.indices;

		// index starts past the end and drops by width per row, so the first stored row fills the
		// last raster row; width 5 skips 3 padding bytes.
		int index = width * height;

		final int bytesPerRow = (width + 3) / 4 * 4;

		for(int i = 0; i < height; i++){
			index -= width;
			reader.readBytes(rasterData, index, width);
			reader.skip(bytesPerRow - width);//skip the row padding
		}
		return image;
	}

	private RasterImage read24Bit(int width, int height){
		int off = reader.position();
		RasterImage image = new RasterImage(width, height, false);
		int[] rasterData = image.pixels;

		final int bitsPerRow = (width * 24 + 31) / 32 * 32;
		int index;

		for(int i = 0; i < height; i++){
			index = (height - i - 1) * width;
			reader.setPosition(off + i * bitsPerRow / 8);//position to correct word
			for(int j = 0; j < width; j++){
				// Blue, green and red bytes pack to 0xRRGGBB; direct is false, so the zero top
				// byte is not read as alpha.
				rasterData[index++] = reader.readInt(1) | reader.readInt(1)<<8 | reader.readInt(1)<<16;
			}
		}

		return image;
	}

	/**
	 * A nonzero count repeats the next byte; a zero count starts an escape. i counts rows from the
	 * bottom, and rasterData.length - (i + 1) * width is that row's start: width 4, height 3
	 * starts at 8, then 4 after one end-of-line. The loop leaves only at end-of-bitmap or by an
	 * exception.
	 */
	private RasterImage readRle8(int width, int height, byte[] red, byte[] green, byte[] blue){
		RasterImage image = new RasterImage(width, height, 8, red, green, blue, null);
		byte[] rasterData = image.indices;
		int i = 0, xpos, absCount, val;
		byte runValue;
		int index = rasterData.length - width;

		while(true){
			absCount = reader.readInt(1);
			val = reader.readInt(1);

			if (absCount != 0){
				runValue = (byte)val;

				while(absCount-- > 0){
					rasterData[index++] = runValue;
				}
			}
			else{
				if (val == 0){//EOL
					i++;
					index = rasterData.length - (i + 1) * width;
				}
				else if (val == 1){//EOB
					return image;
				}
				else if (val == 2){//Delta column,row
					int column = reader.readInt(1);
					int row = reader.readInt(1);
					// Keeps the current column, then moves up row rows and right column pixels.
					xpos = index - (rasterData.length - (i + 1) * width);
					i += row;
					index = rasterData.length - (i + 1) * width + xpos + column;
				}
				else{//Absolute
					// Literal bytes are padded to an even count, so an odd run skips one byte.
					int extra = (val & 1);

					while(val-- > 0){
						rasterData[index++] = (byte)reader.readInt(1);
					}
					reader.skip(extra);
				}
			}
		}
	}

	/**
	 * Uses the same escapes as readRle8, but each byte holds two pixels, high nibble first, and
	 * runs alternate the two nibbles: count 5 of 0x12 gives 1, 2, 1, 2, 1.
	 */
	private RasterImage readRle4(int width, int height, byte[] red, byte[] green, byte[] blue){
		RasterImage image = new RasterImage(width, height, 4, red, green, blue, null);
		byte[] rasterData = image.indices;

		int i = 0, xpos, absCount, val, pixelPair;
		int index = rasterData.length - width;
		boolean high = true;
		byte firstNibble = 0, secondNibble = 0;

		while(true){
			absCount = reader.readInt(1);
			val = reader.readInt(1);

			if (absCount != 0){
				firstNibble = (byte)((val & 0xF0) >> 4);
				secondNibble = (byte)(val & 0xF);
				high = true;

				while(absCount-- > 0){
					rasterData[index++] = high ? firstNibble : secondNibble;
					high = high == false;
				}
			}
			else{
				if (val == 0){//EOL
					i++;
					index = rasterData.length - (i + 1) * width;
				}
				else if (val == 1){//EOB
					return image;
				}
				else if (val == 2){//Delta column,row
					int column = reader.readInt(1);
					int row = reader.readInt(1);
					xpos = index - (rasterData.length - (i + 1) * width);
					i += row;
					index = rasterData.length - (i + 1) * width + xpos + column;
				}
				else{//Absolute
					// val pixels take ceil(val / 2) bytes, padded to an even count: val 5 reads 3
					// and skips 1, val 3 reads 2 and skips none.
					int extra = (val / 2 + val % 2) % 2;
					high = true;

					while(val-- > 0){
						if (high){
							pixelPair = reader.readInt(1);
							rasterData[index++] = (byte)((pixelPair & 0xF0) >> 4);
							// The low nibble waits for the next pixel, so each byte is read only
							// once.
							secondNibble = (byte)(pixelPair & 0xF);
						}
						else{
							rasterData[index++] = secondNibble;
						}
						high = high == false;
					}
					reader.skip(extra);
				}
			}
		}
	}
}
