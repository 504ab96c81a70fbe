/*
 * Validates a GIF stream and extracts the logical screen size, the global palette and the first
 * image frame's description. The constructor reads the header, then walks extension blocks until
 * the first image descriptor. Along the way it records transparency from a graphic control
 * extension. It resolves the frame's palette to opaque ARGB, with the transparent entry at zero
 * alpha. data is left just after the descriptor and any local palette, and a trailer before any
 * frame is rejected.
 */
package com.mirafen.image2;

import com.mirafen.buffer.ByteBuffers;
import com.mirafen.core.Composite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GifReader extends Composite implements GifFormat, ImageReader {

	/**
	 * Checks for 'GIF87a' or 'GIF89a' with absolute reads, so the position does not move.
	 */
	static public boolean matches(ByteBuffer data) {
		ByteOrder byteOrder = data.order();
		data.order(ByteOrder.LITTLE_ENDIAN);

		int position = data.position();

		// GIF signature
		boolean match = data.get(position + 0) == 'G' &&
				data.get(position + 1) == 'I' &&
				data.get(position + 2) == 'F' &&
				data.get(position + 3) == '8' &&
				((data.get(position + 4) == '7') || (data.get(position + 4) == '9')) &&
				data.get(position + 5) == 'a';

		data.order(byteOrder);
		return match;
	}

	public int width, height;

	protected ByteBuffer data;
	protected int[] globalPalette;

	public GifReader(ByteBuffer data) {
		this.data = data.duplicate();
		this.data.order(ByteOrder.LITTLE_ENDIAN);
		this.data.mark();

		frameBuffer = this.data.duplicate();

		readHeader();
		readBlocks();
		if (!hasFrame)
			throw new IllegalArgumentException();
	}

	protected void readHeader() {
		byte version;
		if (data.get() != 'G' ||
				data.get() != 'I' ||
				data.get() != 'F' ||
				data.get() != '8' ||
				((version = data.get()) != '7' && version != '9') ||
				data.get() != 'a')
			throw new IllegalArgumentException();

		width = data.getShort() & 0xFFFF;
		height = data.getShort() & 0xFFFF;
		int field = data.get() & 0xFF;
		data.get(); // background Color Index
		data.get(); // pixel aspect ratio

		// Table size is 2^(low three bits + 1), e.g. 0xF7 gives 256; it is allocated even without
		// the table flag, leaving zeros.
		palette = globalPalette = new int[1 << ((field & 0x7) + 1)];
		if ((field & 0x80) != 0) {
			for (int i = 0; i < globalPalette.length; i++)
				globalPalette[i] = ((data.get() & 0xFF) << 16) | ((data.get() & 0xFF) << 8) | (data.get() & 0xFF);
		}
	}

	public ByteBuffer frameBuffer;
	public boolean hasFrame;
	public boolean hasTransparency;
	public int transparentIndex;
	public int frameWidth;
	public int frameHeight;
	public boolean interlaced;
	public int[] palette;

	protected void readBlocks() {
		hasFrame = false;
		hasTransparency = false;
		do {
			if (!data.hasRemaining())
				throw new IllegalArgumentException();

			switch (data.get() & 0xFF) {
			case 0x2C: // image descriptor
				data.getShort(); // left
				data.getShort(); // top
				frameWidth = data.getShort() & 0xFFFF;
				frameHeight = data.getShort() & 0xFFFF;
				int descriptorField = data.get() & 0xFF;

				interlaced = (descriptorField & 0x40) != 0;
				// Without a local table, the frame shares, and below modifies, the global palette
				// array.
				if ((descriptorField & 0x80) == 0)
					palette = globalPalette;
				else {
					palette = new int[1 << ((descriptorField & 0x7) + 1)];
					for (int i = 0; i < palette.length; i++)
						palette[i] = ((data.get() & 0xFF) << 16) | ((data.get() & 0xFF) << 8) | (data.get() & 0xFF);
				}
				for (int i = 0; i < palette.length; i++)
					palette[i] |= 0xFF000000;

				// Transparency from an extension read before the palette was chosen is applied
				// here.
				if (hasTransparency && transparentIndex < palette.length)
					palette[transparentIndex] &= 0x00FFFFFF;

				hasFrame = true;
				return;

			case 0x3B: // trailer
				hasFrame = false;
				return;

			// Stray zero bytes between blocks are skipped.
			case 0: break;

			case 0x21: // extension introducer
				if (!data.hasRemaining())
					throw new IllegalArgumentException();

				switch (data.get() & 0xFF) {
				case 0xFE: // comment extension
					skipSubBlocks();
					break;

				case 0xF9: // graphic control extension
					if (data.get() != 4)
						throw new IllegalArgumentException();
					// Bit 0 of the packed field is the transparency flag; the index byte is read
					// either way.
					hasTransparency = (data.get() & 0xFF & 1) != 0;
					data.getShort(); // delay
					transparentIndex = data.get() & 0xFF;
					if (hasTransparency && transparentIndex < palette.length)
						palette[transparentIndex] &= 0x00FFFFFF;
					break;

				case 0x01: // plain text extension
					// The fixed 12-byte header is checked and skipped before its text sub-blocks.
					if (data.remaining() < 13 || data.get() != 12)
						throw new IllegalArgumentException();
					ByteBuffers.advance(data, 12);
					skipSubBlocks();
					break;

				case 0xFF: // application extension
					if (data.remaining() < 12 || data.get() != 11)
						throw new IllegalArgumentException();
					ByteBuffers.advance(data, 11);
					skipSubBlocks();
					break;

				default:
					skipSubBlocks();
				}
				break;

			default: throw new IllegalArgumentException();
			}
		} while (true);
	}

	/**
	 * Skips size-prefixed sub-blocks up to the zero terminator; each block must leave one byte for
	 * the next size.
	 */
	void skipSubBlocks() {
		if (!data.hasRemaining())
			throw new IllegalArgumentException();

		for (int size = data.get() & 0xFF; size > 0; size = data.get() & 0xFF) {
			if (data.remaining() < size + 1)
				throw new IllegalArgumentException();
			ByteBuffers.advance(data, size);
		}
	}

	/**
	 * Start row and row step of the four interlace passes, e.g. the third pass visits rows 2, 6,
	 * 10 and so on.
	 */
	static final int INTERLACE_START[] = {0, 4, 2, 1};
	static final int INTERLACE_STEP[] = {8, 8, 4, 2};

	@Override
	public int getHeight() {
		return frameHeight;
	}

	@Override
	public int getWidth() {
		return frameWidth;
	}

	@Override
	public int getHeightEmu() {
		// Assumes 96 dpi; long arithmetic keeps 65535 * 914400 from overflowing, and 96 pixels
		// gives 914400.
		return (int) ((long) frameHeight * 914400 / 96);
	}

	@Override
	public int getWidthEmu() {
		return (int) ((long) frameWidth * 914400 / 96);
	}
}
