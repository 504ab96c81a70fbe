/*
 * Decodes PNG bytes from an offset into a RasterImage through ImageIO, returning null when the
 * data cannot be read. Indexed images of up to 8 bits keep their palette and per-pixel indices,
 * and the palette's alpha values decide how transparency is carried. Other images become packed
 * ARGB ints, with the alpha byte cleared when the model has none, and are reduced by optimize.
 */
package com.mirafen.image;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Reads a PNG file through javax.imageio. Palette images keep their palette (with an alpha table,
 * or a transparent index when only one entry is transparent); all others become direct color,
 * reduced by RasterImage.optimize as the BMP decoder does.
 */
public class PngDecoder extends ImageDecoder{
	/**
	 * The fixed eight bytes that start every PNG file; AsciiEncoder writes them too.
	 */
	public static final byte[] SIGNATURE = {(byte)0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A};

	public PngDecoder(){
	}

	@Override
	public RasterImage decode(byte[] data, int off){
		BufferedImage image;
		try{
			// Reads from off to the end of the array.
			image = ImageIO.read(new ByteArrayInputStream(data, off, data.length - off));
		}
		catch(IOException e){
			return null;
		}
		if (image == null){
			// ImageIO returns null when no reader recognizes the data, and decode passes that on.
			return null;
		}
		int width = image.getWidth(), height = image.getHeight();
		ColorModel model = image.getColorModel();

		if (model instanceof IndexColorModel && model.getPixelSize() <= 8){
			IndexColorModel palette = (IndexColorModel)model;
			int size = palette.getMapSize();
			byte[] red = new byte[size], green = new byte[size], blue = new byte[size], alpha = new byte[size];
			palette.getReds(red);
			palette.getGreens(green);
			palette.getBlues(blue);
			palette.getAlphas(alpha);

			byte[] indices = new byte[width * height];
			Raster raster = image.getRaster();
			for(int y = 0, p = 0; y < height; y++){
				for(int x = 0; x < width; x++){
					// Band 0 holds the palette index, at most 255 at these depths, so the byte
					// cast keeps it.
					indices[p++] = (byte)raster.getSample(x, y, 0);
				}
			}

			// transparent is the first fully clear entry. Every other entry that is not fully
			// opaque counts as partial, a second clear one included: alphas 255, 0, 0 give
			// transparent 1 and partial 1, so the full alpha table is kept.
			int transparent = -1, partial = 0;
			for(int I = 0; I < size; I++){
				if (alpha[I] == 0 && transparent < 0){
					transparent = I;
				}
				else if (alpha[I] != (byte)255){
					partial++;
				}
			}
			int depth = palette.getPixelSize();
			if (partial > 0){
				return new RasterImage(width, height, depth, red, green, blue, alpha, indices);
			}
			if (transparent >= 0){
				return new RasterImage(width, height, depth, red, green, blue, transparent, indices);
			}
			return new RasterImage(width, height, depth, red, green, blue, (byte[])null, indices);
		}

		boolean hasAlpha = model.hasAlpha();
		int[] pixels;
		if (model.getColorSpace().getType() == ColorSpace.TYPE_GRAY){
			// Read the gray samples as they are: getRGB would convert them from linear gray.
			Raster raster = image.getRaster();
			// Largest sample of the gray band: 15 for 4 bits, so a sample of 8 scales to 8 * 255 /
			// 15 = 136.
			int max = (1 << model.getComponentSize(0)) - 1;
			pixels = new int[width * height];
			for(int y = 0, p = 0; y < height; y++){
				for(int x = 0; x < width; x++){
					int gray = raster.getSample(x, y, 0) * 255 / max;
					int alpha = hasAlpha ? raster.getSample(x, y, 1) * 255 / ((1 << model.getComponentSize(1)) - 1) : 255;
					pixels[p++] = alpha << 24 | gray << 16 | gray << 8 | gray;
				}
			}
		}
		else{
			pixels = image.getRGB(0, 0, width, height, null, 0, width);
		}
		if (!hasAlpha){
			for(int p = 0; p < pixels.length; p++){
				// Clears the alpha byte that getRGB and the gray path set, so images without alpha
				// hold only RGB values.
				pixels[p] &= 0xFFFFFF;
			}
		}
		return new RasterImage(width, height, hasAlpha, pixels).optimize();
	}
}
