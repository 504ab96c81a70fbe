package com.mirafen.image;

/**
 * Converts a stored GIF or BMP/DIB picture to PNG, as image records keep such pictures.
 */
public class ImageUnpacker{

	public ImageUnpacker(){
	}

	/**
	 * @param format the source format code of ImageDecoder.detectFormat (-1 GIF, 7 BMP)
	 * @return the PNG data, or null when the data cannot be decoded
	 */
	public byte[] unpack(byte[] data, int off, short format){
		try{
			return new AsciiEncoder().encode(data, off, format);
		}
		catch(RuntimeException e){
			return null;
		}
	}
}
