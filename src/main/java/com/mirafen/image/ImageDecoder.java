/*
 * Base type for image decoders, plus static helpers. detectFormat guesses the format of bytes at
 * an offset from their leading signature and returns a short code, and createDecoder maps that
 * code to a decoder. Only codes -1, 7 and 6 yield a decoder; JFIF (5) and unknown (1) give null.
 */
package com.mirafen.image;

public abstract class ImageDecoder{
	static final byte[] jfifHeader = { (byte)0xFF, (byte)0xD8, (byte)0xFF, (byte)0xE0, 0x00, 0x10, //SOI, APP0 marker, segment length
	74,70,73,70,0x00,0x01 /*"JFIF\0", major version 1*/}; //JFIF header

	abstract public RasterImage decode(byte[] data, int off);

	//little-endian 16-bit value at off
	public static short readShort(byte[] data, int off){
		return (short)(data[off] & 0xFF | (data[off + 1] & 0xFF) << 8);
	}

	//returns 6 = PNG, -1 = GIF, 7 = BMP, 5 = JFIF, 1 = unknown
	public static short detectFormat(byte[] data, int off){
		if (data == null) return 1;
		boolean chunk = false;

		// PNG is tested first, by comparing every signature byte in turn.
		if (data.length >= off + PngDecoder.SIGNATURE.length){
			int I = 0;
			for(; I < PngDecoder.SIGNATURE.length && data[off + I] == PngDecoder.SIGNATURE[I]; I++);

			if (I == PngDecoder.SIGNATURE.length){
				return 6;
			}
		}

		// A GIF match only sets chunk, so the JFIF test below still runs before -1 is returned.
		if (data.length > off + 2 && data[0 + off] == (byte)'G' && data[1 + off] == (byte)'I' && data[2 + off] == (byte)'F'){
			chunk = true;
		}
		else if (data.length > off + 1 && data[off] == (byte)'B' && data[1 + off] == (byte)'M'){
			return 7;
		}
		else if(data.length > off + 15 && data[off + 1] == 0 && data[2 + off] == 0 && data[3 + off] == 0){
			byte bitCount = -1;

			if (data[off] == 12){
				if (data[11 + off] == 0){
					bitCount = data[10 + off];
				}
			}
			else if (data[off] == 40) {
				if (data[15 + off] == 0) {
					bitCount = data[14 + off];
				}
			}
			if (bitCount == 1 || bitCount == 4 || bitCount == 8 || bitCount == 16 || bitCount == 24 || bitCount == 32) {
				return 7;
			}
		}

		if (data.length >= off + jfifHeader.length){
			int I = 0;
			for(; I < jfifHeader.length && data[off + I] == jfifHeader[I]; I++); 
			if (I == jfifHeader.length) {
				return 5;
			}
		}

		if (chunk) {
			return -1;
		}
		return 1;
	}

	public static ImageDecoder createDecoder(short format){
		switch(format){
		case -1:
			return new GifDecoder();
		case 7:
			return new BmpDecoder();
		case 6:
			return new PngDecoder();
		}
		return null;
	}
}
