/*
 * Base for encoders that turn a RasterImage into bytes; the overloads decode first and return null
 * when no decoder exists or decoding fails.
 */
package com.mirafen.image;

public abstract class ImageConverter{

	public abstract byte[] encode(RasterImage image);

	public byte[] encode(byte[] data, int off, short format){
		return encode(data, off, ImageDecoder.createDecoder(format));
	}

	public byte[] encode(byte[] data, int off, ImageDecoder decoder){
		RasterImage image = decoder != null ? decoder.decode(data, off) : null;
		return image != null ? encode(image) : null;
	}
}
