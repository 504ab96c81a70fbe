/*
 * Parses a BMP header to get size, bit depth, compression and palette. The 14-byte file header is
 * optional. The stored pixels-per-metre density is converted to EMU per pixel. matches peeks
 * without moving the buffer. The constructor works on a little-endian duplicate, so the caller's
 * position and byte order are untouched.
 */
package com.mirafen.image2;

import com.mirafen.buffer.ByteBuffers;
import com.mirafen.core.CellFailure;
import com.mirafen.core.Composite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BmpReader extends Composite implements BmpFormat, ImageReader {

	static public boolean matches(ByteBuffer data) {
		ByteOrder byteOrder = data.order();
		try {
			data.order(ByteOrder.LITTLE_ENDIAN);
			int position = data.position();

			// Without a 'BM' file header, the info header size is the first int; with one, it sits
			// 14 bytes in. Only 12-byte core and 40-byte info headers pass, and a buffer too short
			// throws and gives false.
			int match = data.getInt(position);
			if (data.get(position + 0) == 'B' && data.get(position + 1) == 'M')
				match = data.getInt(position + 14);

			return match == 12 || match == 40;
		} catch (Exception e) {
		} finally {
			data.order(byteOrder);
		}

		return false;
	}

	public ByteBuffer data;
	public int width = 0;
	public int height = 0;
	public int pixelWidthEmu = 9525; // 914400 / 96 (96 dpi)
	public int pixelHeightEmu = 9525; // 914400 / 96 (96 dpi)
	public int bitsPerPixel = 24;
	public int planes = 1;
	public int compression = 0;
	public int sizeImage = 0;
	public int colorsUsed = 0;
	public int importantColors = 0;
	public int[] palette;

	public BmpReader(ByteBuffer data) throws CellFailure {
		this.data = data.duplicate();
		this.data.order(ByteOrder.LITTLE_ENDIAN);
		this.data.mark();

		// Reading 'BM' used 2 bytes, so skipping 12 more passes the 14-byte file header; otherwise
		// reset goes back to the start.
		if (this.data.get() == 'B' && this.data.get() == 'M')
			ByteBuffers.advance(this.data, 12);
		else
			this.data.reset();

		// read header
		int headerSize = this.data.getInt();
		if (headerSize != 40 && headerSize != 12)
			throw new IllegalArgumentException();

		if (headerSize == 40) {
			width = this.data.getInt();
			height = this.data.getInt();
			planes = this.data.getShort();
			bitsPerPixel = this.data.getShort();
			compression = this.data.getInt();
			sizeImage = this.data.getInt();
			int pixelsPerMeter = this.data.getInt();
			// 36000000 EMU per metre divided by pixels per metre, e.g. 3780 gives 9523; zero keeps
			// the 96 dpi default.
			pixelWidthEmu = pixelsPerMeter != 0 ? 36000000 / pixelsPerMeter : 9525;
			pixelsPerMeter = this.data.getInt();
			pixelHeightEmu = pixelsPerMeter != 0 ? 36000000 / pixelsPerMeter : 9525;
			colorsUsed = this.data.getInt();
			importantColors = this.data.getInt();
		} else {
			// Bitmap core header
			width = this.data.getShort();
			height = this.data.getShort();
			planes = this.data.getShort();
			bitsPerPixel = this.data.getShort();
		}

		if (width <= 0 || height <= 0 || planes != 1
				|| bitsPerPixel != 0 && bitsPerPixel != 1 && bitsPerPixel != 4 && bitsPerPixel != 8 && bitsPerPixel != 16 && bitsPerPixel != 24 && bitsPerPixel != 32
				|| compression < 0 || compression > 3 || sizeImage < 0 || pixelWidthEmu < 0
				|| pixelHeightEmu < 0 || colorsUsed < 0 || importantColors < 0)
			throw new IllegalArgumentException();

		// Compression 3 passes the range check above but is rejected here, leaving 0 to 2.
		if (compression < 0 || compression > 2)
			throw new IllegalArgumentException();

		if (bitsPerPixel <= 8) {
			// read palette
			if (colorsUsed == 0)
				colorsUsed = 1 << bitsPerPixel;
			if (colorsUsed > 0) {
				palette = new int[colorsUsed];
				for (int i = 0; i < colorsUsed; i++) {
					// Core headers store 3-byte entries and info headers 4-byte ones, whose top
					// byte is replaced by opaque alpha. colorsUsed 0 means the full 2^bits table,
					// e.g. 256 for 8 bits.
					if (headerSize == 12)
						palette[i] = (this.data.get() & 0xFF) | (this.data.get() & 0xFF) << 8 | (this.data.get() & 0xFF) << 16 | 0xFF000000;
					else
						palette[i] = this.data.getInt() | 0xFF000000;
				}
			}
		}
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeightEmu() {
		return height * pixelHeightEmu;
	}

	@Override
	public int getWidthEmu() {
		return width * pixelWidthEmu;
	}
}
