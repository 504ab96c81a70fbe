/*
 * Holds the eight-byte PNG signature checked by the reader.
 */
package com.mirafen.image2;

public interface PngFormat extends ImageFormats {
	byte[] SIGNATURE = new byte[] {
			(byte)0x89, (byte)0x50, (byte)0x4E, (byte)0x47, // PNG
			(byte)0x0D, (byte)0x0A, (byte)0x1A, (byte)0x0A
	};
}
