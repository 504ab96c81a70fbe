/*
 * Holds an image in one of three layouts chosen by mode: packed int pixels, palette indices with
 * color tables, or grayscale with a generated gray ramp. The direct flag marks alpha in every
 * mode. It is the top byte of packed pixels, an alpha table for palettes, and bits 16-23 beside
 * gray in bits 0-7 for grayscale pixels, whose form without alpha uses indices. optimize moves an
 * image to the smallest layout its content allows, using insertSorted and binarySearch over a
 * sorted color list. toDirectColor expands any layout back to packed pixels.
 */
package com.mirafen.image;

public class RasterImage{
	public int mode;//0 = direct color pixels, 1 = indices into a color table, 2 = grayscale with generated gray table
	public boolean direct;
	public int width, height, bitDepth;// bitDepth not including alpha
	public int[] pixels;
	public byte[] indices;
	public byte[] red, green, blue, alpha;
	public boolean hasTransparent;
	public int transparentColor;
	/**
	 * Last color found or inserted by insertSorted, so runs of equal pixels skip the search; it
	 * persists on the instance between calls.
	 */
	private int lastColor = -1;

	public RasterImage(int width, int height, boolean direct, int[] pixels){
		mode = 0;//direct color
		this.width = width;
		this.height = height;
		this.direct = direct;
		this.pixels = pixels;
	}

	public RasterImage(int width, int height, boolean direct){
		this(width, height, direct, new int[height * width]);
	}

	public RasterImage(int width, int height, int transparentColor, int[] pixels){
		this(width, height, false, pixels);
		hasTransparent = true;
		this.transparentColor = transparentColor;
	}

	public RasterImage(int width, int height, int bitDepth, boolean direct){
		mode = 2;//grayscale
		this.width = width;
		this.height = height;
		this.bitDepth = bitDepth;
		this.direct = direct;

		if (direct){
			pixels = new int[height * width];
		}
		else{
			indices = new byte[height * width];
		}

		// Gray ramp of 2^bitDepth entries spaced by integer 255 / (len - 1): depth 8 gives 0..255,
		// depth 4 steps by 17, depth 2 by 85.
		final int len = 1<<this.bitDepth;
		red = new byte[len];
		green = new byte[len];
		blue = new byte[len];

		for(int R = 0; R < len; R++){
			red[R] = green[R] = blue[R] = (byte)(255 / (len - 1) * R);
		}
	}

	public RasterImage(int width, int height, int bitDepth, int transparentColor){
		this(width, height, bitDepth, false);
		hasTransparent = true;
		this.transparentColor = transparentColor;
	}

	public RasterImage(int width, int height, int bitDepth, byte[] red, byte[] green, byte[] blue, byte[] alpha, byte[] indices){
		mode = 1;//color table
		this.width = width;
		this.height = height;
		this.bitDepth = bitDepth;
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
		// For palettes, direct marks the presence of an alpha table.
		this.direct = this.alpha != null;
		this.indices = indices;
	}

	public RasterImage(int width, int height, int bitDepth, byte[] red, byte[] green, byte[] blue, byte[] alpha){
		this(width, height, bitDepth, red, green, blue, alpha, new byte[width * height]);
	}

	public RasterImage(int width, int height, int bitDepth, byte[] red, byte[] green, byte[] blue, int transparentColor, byte[] pixels){
		this(width, height, bitDepth, red, green, blue, (byte[])null, pixels);
		hasTransparent = true;
		this.transparentColor = transparentColor;
	}

	public RasterImage(int width, int height, int bitDepth, byte[] red, byte[] green, byte[] blue, int transparentColor){
		this(width, height, bitDepth, red, green, blue, transparentColor, new byte[width * height]);
	}

	/**
	 * Replaces the tables with new arrays of size entries, copying at most the old length; extra
	 * entries are zero, and the alpha table is copied only when direct.
	 */
	public void resize(int size){
		byte[] newRed = new byte[size];
		byte[] newGreen = new byte[size];
		byte[] newBlue = new byte[size];
		byte[] newAlpha = direct ? new byte[size] : null;

		if (size > this.red.length) size = this.red.length;

		System.arraycopy(this.red, 0, newRed, 0, size);
		System.arraycopy(this.green, 0, newGreen, 0, size);
		System.arraycopy(this.blue, 0, newBlue, 0, size);
		if (direct) System.arraycopy(this.alpha, 0, newAlpha, 0, size);

		this.red = newRed;
		this.green = newGreen;
		this.blue = newBlue;
		this.alpha = newAlpha;
	}

	/**
	 * Searches the first len entries, which must be sorted ascending as signed ints; returns the
	 * index or -1.
	 */
	private int binarySearch(int[] array, int len, int searchVal){
		int low, mid, high, itemVal;

		low = 0;
		high = len - 1;
		while(low <= high){
			mid = (low + high) / 2;
			itemVal = array[mid];

			if (itemVal == searchVal){
				return mid;
			}
			if (searchVal < itemVal){
				high = mid - 1;
			}
			else{
				low = mid + 1;
			}
		}

		return -1;
	}

	/**
	 * Inserts val into the sorted prefix of length len unless it is already present, and returns
	 * the new length; the array needs room for len + 1. After the search, high is low - 1, so it
	 * is raised to the insertion point and later entries shift right. Example: [10, 30] with 20
	 * ends with low 1, giving [10, 20, 30] and 3.
	 */
	private int insertSorted(int[] array, int len, int val){
		final int temp = val;

		int low, mid, high, itemVal, I;

		if (len == 0){
			array[0] = val;
			lastColor = val;
			return 1;
		}

		if (lastColor == temp) return len;

		low = 0;
		high = len - 1;
		while(low <= high){
			mid = (low + high) / 2;
			itemVal = array[mid];

			if (itemVal == val){
				lastColor = temp;
				return len;
			}
			if (val < itemVal){
				high = mid - 1;
			}
			else{
				low = mid + 1;
			}
		}

		if (high < low) high = low;

		lastColor = temp;

		for(I = len; I > high; I--){
			array[I] = array[I - 1];
		}

		array[I] = val;
		return len + 1;
	}

	/**
	 * Returns this or a new image in a more compact layout; the new image may share this image's
	 * pixel or index arrays.
	 */
	public RasterImage optimize(){
		RasterImage result;
		result = this;

		switch(mode){
		case 0:{//direct color
			int[] histogram = new int[256 + 1];//up to 256 distinct colors plus one overflow slot
			int p;
			int numEntries = 0, argb = 0;
			boolean gray = true;
			boolean opaque = direct;

			p = pixels.length;
			// Collects distinct colors until there are more than 256, while testing whether every
			// pixel has equal R, G and B and, for direct images, a 0xFF alpha byte. Without alpha,
			// opaque stays false, so a 257th color returns this at once.
			while(p-- > 0){
				argb = pixels[p];

				if (numEntries <= 256){
					numEntries = insertSorted(histogram, numEntries, argb);

					if (numEntries > 256 && !opaque) return this;
				}
				gray &= (argb & 0xFF) == ((argb >>> 8)&0xFF) && (argb & 0xFF) == ((argb >>> 16)&0xFF);
				opaque &= (argb & ~0xFFFFFF) == 0xFF000000;
			}

			// More than 256 colors is kept only when the image is gray or proves fully opaque; in
			// the opaque color case the pixels are reused with direct cleared.
			if (numEntries > 256 && !opaque && !gray) return this;

			boolean alpha = direct && !opaque;

			if (gray){
				// A gray transparent color becomes the transparent index, since index equals gray
				// level in the 8-bit ramp.
				if (hasTransparent && (transparentColor & 0xFF) == (transparentColor >>> 8 & 0xFF) && (transparentColor & 0xFF) == (transparentColor >>> 16 & 0xFF)){
					result = new RasterImage(width, height, 8, transparentColor & 0xFF);
				}
				else{
					result = new RasterImage(width, height, 8, alpha);
				}

				if (alpha){//gray with alpha
					p = pixels.length;
					while(p-- > 0){
						argb = pixels[p];
						// Moves alpha from bits 24-31 to 16-23 and keeps blue as the gray level.
						result.pixels[p] = (argb & ~0xFFFFFF) >>> 8 | argb & 0xFF;
					}
				}
				else{//gray without alpha
					p = pixels.length;
					while(p-- > 0){
						result.indices[p] = (byte)pixels[p];
					}
				}
			}
			else{
				int len = numEntries;

				if (numEntries <= 256){
					// Picks the smallest palette depth that fits: 2 colors give 1 bit, 10 give 4,
					// 17 give 8.
					byte bitDepth = len > 2 ? (len > 16 ? (byte)8 : (byte)4) : (byte)1;

					int itemPos;
					byte[] red = new byte[len];
					byte[] green = new byte[len];
					byte[] blue = new byte[len];
					byte[] alphaTable = alpha ? new byte[len] : null;

					// Palette order is the sorted histogram, so each pixel's index is its
					// binarySearch position.
					for(int I = len; I--> 0;){
						red[I] = (byte)(histogram[I] >> 16);
						green[I] = (byte)(histogram[I] >> 8);
						blue[I] = (byte)histogram[I];
						if (alpha) alphaTable[I] = (byte)(histogram[I] >> 24);
					}

					// The transparent color becomes an index only if it occurs among the image's
					// colors; otherwise the alpha table, if any, is kept.
					itemPos = hasTransparent ? binarySearch(histogram, len, transparentColor) : -1;

					if (hasTransparent && itemPos >= 0){
						result = new RasterImage(width, height, bitDepth, red, green, blue, itemPos);
					}
					else{
						result = new RasterImage(width, height, bitDepth, red, green, blue, alphaTable);
					}

					p = pixels.length;
					while(p-- > 0){
						result.indices[p] = (byte)binarySearch(histogram, len, pixels[p]);
					}
				}
				else{
					result = new RasterImage(width, height, false);
					result.pixels = pixels;
				}
			}
			break;
		}
		case 1://color table
			if (direct){
				int x;
				int len = red.length;
				boolean[] hasColor = new boolean[len];
				int colorCount = 0;

				x = indices.length;
				// Marks the palette entries the indices use, stopping early once all len are seen.
				while(x-- > 0 && colorCount < len){
					final int color = indices[x] & 0xFF;
					if (!hasColor[color]){
						hasColor[color] = true;
						colorCount++;
					}
				}

				boolean opaque = direct;
				x = len;

				while(x-- > 0 && opaque){// every used color must be fully opaque
					opaque &= (alpha[x] & 0xFF) == 255 || !hasColor[x];
				}

				// Only width, height, depth, tables and indices carry over; the transparency
				// fields are not copied.
				if (opaque){
					result = new RasterImage(width, height, bitDepth, red, green, blue, (byte[])null);
					result.indices = indices;
				}
			}

			break;
		case 2://grayscale
			if (direct){
				boolean opaque = true;

				int x = pixels.length;
				while(x-- > 0 && opaque){
					// Grayscale alpha is in bits 16-23; if every value is 0xFF, the low byte
					// becomes an index into a new ramp.
					opaque &= (pixels[x] & 0xFF0000) == 0xFF0000;
				}

				if (opaque){
					result = new RasterImage(width, height, bitDepth, false);

					x = pixels.length;
					while(x-- > 0){
						result.indices[x] = (byte)pixels[x];
					}
				}
			}
		}

		return result;
	}

	/**
	 * mode 0 returns this; other modes build a new packed image with the same direct flag, whose
	 * top byte is alpha only when direct.
	 */
	public RasterImage toDirectColor(){
		if (mode == 0){
			return this;
		}

		RasterImage image = new RasterImage(width, height, direct);

		if (mode == 1){
			int p = indices.length;

			while(p-- > 0){
				int i = indices[p] & 0xFF;

				image.pixels[p] = ((red[i] & 0xFF) << 16 | (green[i] & 0xFF) << 8 | blue[i] & 0xFF);

				if (direct){
					image.pixels[p] = image.pixels[p] | ((alpha[i] & 0xFF) << 24);
				}
			}
		}
		else{//grayscale
			if (direct){
				int p = pixels.length;
				while(p-- > 0){
					final int argb = pixels[p];

					// Alpha goes back from bits 16-23 to 24-31, and the gray level is copied into
					// all three color bytes.
					image.pixels[p] = (argb & 0xFF0000) << 8;

					final int gray = argb & 0xFF;

					image.pixels[p] |= (gray | (gray << 8) | (gray << 16));
				}
			}
			else{
				int p = indices.length;
				while(p-- > 0){
					final int gray = indices[p] & 0xFF;
					image.pixels[p] = (gray | (gray << 8) | (gray << 16));
				}
			}
		}

		return image;
	}
}
