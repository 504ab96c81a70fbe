/*
 * Scans JPEG marker segments for the frame size and the JFIF density, stopping once both are
 * known. readSegment moves data to the next marker and points segmentBuffer at the current payload
 * for parsing.
 */
package com.mirafen.image2;

import com.mirafen.buffer.ByteBuffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class JpegReader implements ImageInfo {
	/**
	 * Requires the SOI marker FF D8 followed by another marker byte.
	 */
	static public boolean matches(ByteBuffer data) {
		ByteOrder byteOrder = data.order();
		data.order(ByteOrder.BIG_ENDIAN);

		int position = data.position();
		boolean match =
				data.get(position + 0) == (byte)0xFF && // SOI
				data.get(position + 1) == (byte)0xD8 && // SOI
				data.get(position + 2) == (byte)0xFF; // marker

		data.order(byteOrder);
		return match;
	}

	ByteBuffer data;
	ByteBuffer segmentBuffer;
	byte marker;

	int width, height;
	int pixelWidthEmu;
	int pixelHeightEmu;

	public JpegReader(ByteBuffer data) {
		this.data = data.duplicate();
		this.data.order(ByteOrder.BIG_ENDIAN);
		this.data.mark();

		segmentBuffer = this.data.duplicate();

		boolean hasSize = false;
		boolean hasPixelSize = false;
		// Loops until both a frame header and APP0 are seen; otherwise it reads on until a read
		// fails.
		do {
			readSegment();

			switch (marker) {
			// Frame headers: after the precision byte come height then width, unsigned big-endian.
			case (byte)0xC0:
			case (byte)0xC1:
			case (byte)0xC2:
			case (byte)0xC3:
			case (byte)0xC5:
			case (byte)0xC6:
			case (byte)0xC7:
			case (byte)0xC9:
			case (byte)0xCA:
			case (byte)0xCB:
			case (byte)0xCD:
			case (byte)0xCE:
			case (byte)0xCF:
			case (byte)0xF0:
				segmentBuffer.get();
				height = segmentBuffer.getShort() & 0xFFFF;
				width = segmentBuffer.getShort() & 0xFFFF;
				hasSize = true;
				break;

			case (byte)0xE0: // APP 0
				// Skips the 5-byte identifier and 2 version bytes to reach the density unit.
				ByteBuffers.advance(segmentBuffer, 5);
				segmentBuffer.get();
				segmentBuffer.get();
				switch (segmentBuffer.get()) {
				default:
					segmentBuffer.getShort();
					segmentBuffer.getShort();
					pixelWidthEmu = pixelHeightEmu = 9525; // 914400 / 96 (96 dpi)
					break;
				case 1:
					// Unit 1 is dots per inch, e.g. 72 gives 914400 / 72 = 12700; unit 2 is dots
					// per centimetre against 360000 EMU per centimetre.
					pixelWidthEmu = 914400 / segmentBuffer.getShort();
					pixelHeightEmu = 914400 / segmentBuffer.getShort();
					break;
				case 2:
					pixelWidthEmu = 360000 / segmentBuffer.getShort();
					pixelHeightEmu = 360000 / segmentBuffer.getShort();
					break;
				}

				hasPixelSize = true;
				break;
			default:
			}
		} while (!(hasSize && hasPixelSize));
	}

	public void readSegment() {
		if (data.get() != (byte)0xFF)
			throw new IllegalArgumentException();

		// Repeated 0xFF fill bytes are skipped; standalone markers (01, SOI, EOI, RST0 to RST7)
		// carry no length.
		do {
			marker = data.get();
		} while (marker == (byte)0xFF);

		boolean isStandalone = marker == 1 || marker == (byte)0xD8 || marker == (byte)0xD9 || (marker >= (byte)0xD0 && marker <= (byte)0xD7);

		int size = isStandalone ? 0 : (data.getShort() & 0xFFFF);
		if (data.remaining() < size)
			throw new IllegalArgumentException();
		segmentBuffer.limit(data.position() + size);
		segmentBuffer.position(data.position());
		segmentBuffer.mark();
		// The length counts its own two bytes, already read, so data advances size - 2 to the next
		// marker.
		ByteBuffers.advance(data, isStandalone ? size : size - 2);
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
