package com.mirafen.sheet;

import com.mirafen.core2.PaintContext;
import com.mirafen.core2.PicShape;
import com.mirafen.core2.PrintGraphics;
import com.mirafen.core2.SelectionPainter;
import com.mirafen.core2.ShapeHandle;
import com.mirafen.drawing.ImageData;
import com.mirafen.model.CellArray;
import com.mirafen.model.DecodedImage;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Paints a picture object: its image, decoded for display once, stretched over the object's
 * bounds under the paint transform, then its frame as other shapes have it.
 */
public class PicturePainter extends SelectionPainter {

	private static final Map<ImageData, DecodedImage> decoded = new WeakHashMap<ImageData, DecodedImage>();

	public PicturePainter(PaintContext context) {
		super(context);
	}

	@Override
	protected void paintBase(PrintGraphics g, ShapeHandle handle) {
		ImageData image = ((PicShape) handle.getShape()).getImage();
		if (image == null || image.getData() == null || !(g instanceof PrinterCanvas))
			return;
		DecodedImage shown;
		synchronized (decoded) {
			shown = decoded.get(image);
			if (shown == null) {
				shown = new CellArray().create(ByteBuffer.wrap(image.getData()), image.getFormat());
				decoded.put(image, shown);
			}
		}
		BufferedImage picture = shown.getImage();
		if (picture == null)
			return;
		if (picture.getColorModel() instanceof java.awt.image.IndexColorModel) {
			// a PDF job takes a one-bit palette image for black and white: it is drawn in its colours
			BufferedImage colours = new BufferedImage(picture.getWidth(), picture.getHeight(), BufferedImage.TYPE_INT_ARGB);
			colours.createGraphics().drawImage(picture, 0, 0, null);
			picture = colours;
		}
		com.mirafen.border.Rect r = handle.getRect();
		double[] corners = { r.left, r.top, r.right, r.bottom };
		g.getTransform().transformPoints(corners, 0, corners, 0, 2);
		int x = (int) Math.round(Math.min(corners[0], corners[2])), y = (int) Math.round(Math.min(corners[1], corners[3]));
		((PrinterCanvas) g).graphics().drawImage(picture, x, y, (int) Math.round(Math.abs(corners[2] - corners[0])),
				(int) Math.round(Math.abs(corners[3] - corners[1])), null);
	}
}
