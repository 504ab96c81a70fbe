/*
 * Defines four registry subclasses, for PNG, JPEG, GIF and BMP, that link DecoderRegistry to each
 * reader's matches check and constructor. It also creates one instance of each as interface
 * constants, which registers them. Every class implementing this interface, the readers included,
 * sees these constants.
 */
package com.mirafen.image2;

import com.mirafen.core.CellFailure;

import java.nio.ByteBuffer;

public interface ImageFormats {
	class PngDecoderRegistry extends DecoderRegistry {
		@Override
		public boolean canDecode(ByteBuffer data) {
			return PngReader.matches(data);
		}

		@Override
		public ImageReader createReader(ByteBuffer data) {
			return new PngReader(data);
		}
	}

	/**
	 * Overrides only createInfo, so createReader still throws for JPEG data.
	 */
	class JpegDecoderRegistry extends DecoderRegistry {
		@Override
		public boolean canDecode(ByteBuffer data) {
			return JpegReader.matches(data);
		}

		@Override
		public ImageInfo createInfo(ByteBuffer data) {
			return new JpegReader(data);
		}
	}

	class GifDecoderRegistry extends DecoderRegistry {
		@Override
		public boolean canDecode(ByteBuffer data) {
			return GifReader.matches(data);
		}

		@Override
		public ImageReader createReader(ByteBuffer data) {
			return new GifReader(data);
		}
	}

	class BmpDecoderRegistry extends DecoderRegistry {
		@Override
		public boolean canDecode(ByteBuffer data) {
			return BmpReader.matches(data);
		}

		@Override
		public ImageReader createReader(ByteBuffer data) {
			// A CellFailure yields null; IllegalArgumentException from a bad header still
			// propagates.
			try {
				return new BmpReader(data);
			} catch (CellFailure e) {
				return null;
			}
		}
	}

	// creation order is registration order; findDecoder tries the last registered first
	DecoderRegistry bmpDecoder = new BmpDecoderRegistry();
	DecoderRegistry gifDecoder = new GifDecoderRegistry();
	DecoderRegistry jpegDecoder = new JpegDecoderRegistry();
	DecoderRegistry pngDecoder = new PngDecoderRegistry();
}
