/*
 * Keeps a global list of decoders: each instance adds itself when constructed. findDecoder asks
 * them, newest first, whether they recognise a buffer. Subclasses override canDecode plus
 * createReader or createInfo. createInfo falls back to createReader, which throws unless
 * overridden.
 */
package com.mirafen.image2;

import com.mirafen.core.TypeTag;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class DecoderRegistry extends TypeTag implements ImageFormats {
	static ArrayList decoders = new ArrayList();
	static DecoderRegistry defaultDecoder = pngDecoder;

	public DecoderRegistry() {
		decoders.add(this);
	}

	public static DecoderRegistry findDecoder(ByteBuffer data) {
		for (int i = decoders.size(); i-- > 0;) {
			DecoderRegistry decoder = (DecoderRegistry)decoders.get(i);
			if (decoder.canDecode(data))
				return decoder;
		}
		return null;
	}

	public boolean canDecode(ByteBuffer data) {
		return false;
	}

	public ImageInfo createInfo(ByteBuffer data) {
		return createReader(data);
	}

	public ImageReader createReader(ByteBuffer data) {
		throw new UnsupportedOperationException();
	}
}
