/*
 * Reads a PNG's signature and IHDR header for size, bit depth, colour type and interlacing. It
 * then scans chunks up to the first IDAT, taking pixel density from pHYs when that is in metres
 * and otherwise using 96 dpi. readChunk validates each chunk's CRC and points chunkBuffer at its
 * payload for the constructor to parse.
 */
package com.mirafen.image2;

import com.mirafen.buffer.ByteBuffers;
import com.mirafen.core.Composite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

public class PngReader extends Composite implements PngFormat, ImageReader {

	/**
	 * Compares the 8 signature bytes with absolute reads, leaving the position unchanged.
	 */
	static public boolean matches(ByteBuffer data) {
		ByteOrder byteOrder = data.order();
		int position = data.position();
		data.order(ByteOrder.BIG_ENDIAN);

		int i;
		for (i = 0; i < SIGNATURE.length; i++) {
			if (SIGNATURE[i] != data.get(position + i))
				break;
		}

		data.order(byteOrder);
		return i == SIGNATURE.length;
	}

	protected ByteBuffer data;
	protected CRC32 crc = new CRC32();

	public int chunkType;
	public ByteBuffer chunkBuffer;

	public int width, height;

	public int pixelWidthEmu;
	public int pixelHeightEmu;
	public int bitDepth;
	public int colorType;
	public int filterMethod;
	public int interlaceMethod;

	public PngReader(ByteBuffer data) {
		this.data = data.duplicate();
		this.data.order(ByteOrder.BIG_ENDIAN);
		this.data.mark();

		chunkBuffer = this.data.duplicate();

		for (int i = 0; i < SIGNATURE.length; i++)
			if (SIGNATURE[i] != this.data.get())
				throw new IllegalArgumentException();

		pixelWidthEmu = pixelHeightEmu = 9525; // 914400 / 96 (96 dpi)

		readChunk();
		if (chunkType != ('I' << 24 | 'H' << 16 | 'D' << 8 | 'R' << 0) || chunkBuffer.remaining() < 13)
			throw new IllegalArgumentException();

		width = chunkBuffer.getInt();
		height = chunkBuffer.getInt();
		bitDepth = chunkBuffer.get() & 0xFF;
		colorType = chunkBuffer.get() & 0xFF;
		if (chunkBuffer.get() != 0)
			throw new IllegalArgumentException();
		filterMethod = chunkBuffer.get() & 0xFF;
		interlaceMethod = chunkBuffer.get() & 0xFF;
		do {
			// A truncated chunk or CRC mismatch makes readChunk return false, which is rejected
			// here.
			if (!readChunk())
				throw new IllegalArgumentException();

			switch (chunkType) {

			case 'p'<<24|'H'<<16|'Y'<<8|'s'<<0:
				// unit specifier 1: densities are pixels per metre
				if (chunkBuffer.get(chunkBuffer.position() + 8) == 1) {
					// 36000000 EMU per metre over pixels per metre, e.g. 3780 gives 9523.
					pixelWidthEmu = 36000000 / chunkBuffer.getInt();
					pixelHeightEmu = 36000000 / chunkBuffer.getInt();
				}
				break;
			}
		} while (chunkType != ('I' << 24 | 'D' << 16 | 'A' << 8 | 'T' << 0));
	}

	/**
	 * After the length, needs 4 type bytes, length data bytes and a 4-byte CRC. The CRC covers
	 * type and data, is computed from the backing array and is compared unsigned. On success, data
	 * moves to the next chunk's length.
	 */
	public boolean readChunk() {
		int length = data.getInt();
		if (data.remaining() < 4 + length + 4) // checksum
			return false;

		crc.reset();
		crc.update(data.array(), data.arrayOffset() + data.position(), 4 + length);
		if (crc.getValue() != (data.getInt(data.position() + 4 + length) & 0xFFFFFFFFL))
			return false;

		chunkType = data.getInt();
		chunkBuffer.limit(data.position() + length);
		chunkBuffer.position(data.position());
		chunkBuffer.mark();
		ByteBuffers.advance(data, 4 + length);

		return true;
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
