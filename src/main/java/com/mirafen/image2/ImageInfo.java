/*
 * Pixel dimensions plus physical size in EMU for decoded images.
 */
package com.mirafen.image2;

public interface ImageInfo extends ImageFormats {
	int getHeight();

	int getWidth();

	int getHeightEmu();

	int getWidthEmu();
}
