/*
 * Paints a box with a linear gradient whose direction is set by an angle in degrees. The
 * constructor fills a 256-entry packed ARGB table by calling buildTable once per channel for each
 * of up to two ramps, and each ramp is shaped along a Bezier curve. createContext maps the
 * user-space box to device space and builds or reuses an AngularGradientContext. That context
 * draws a line through one corner of the box and colors each pixel by the table entry chosen from
 * the pixel's distance to that line.
 */
package com.mirafen.ui;

import com.mirafen.core.Composite;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Arrays;

/**
 * Defines an angular gradient paint.
 */
public class AngularGradientPaint extends Composite implements Paint {

	protected Color startColor, endColor;

	/**
	 * The constructor rounds it and normalizes it to the range 0 inclusive to 360 exclusive.
	 */
	protected double angle;

	/**
	 * Signed percent of the table where the ramp from the start color ends and the ramp back to
	 * the start color begins.
	 */
	protected int cycleOffset;

	protected boolean scaleAspect;

	/**
	 * One packed ARGB value per distance bucket: index 0 lies on the gradient line and 255 at the
	 * far corner. buildTable ORs each channel in, so every entry starts at zero.
	 */
	int[] colorTable = new int[256];

	protected AngularGradientContext cachedContext;
	
	/**
	 * Scratch curve and segment buffer, reused by every buildTable call.
	 */
	CubicCurve2D.Double curve = new CubicCurve2D.Double();
	double[] coords = new double[6];


	protected class AngularGradientContext implements PaintContext {
	 
		Point2D start, end;
 
		Line2D gradientLine, perpendicularLine;

		double lineLength;
	
		/**
		 * Reused while it is at least as large as the request, so its scanline stride can exceed
		 * w; rows are therefore addressed through sample model offsets.
		 */
		WritableRaster raster;

		/**
		 * Clearing start also makes createContext build a fresh context on its next call.
		 */
		@Override
		public void dispose() {
			end = null;
			start = null;
			perpendicularLine = null;
			gradientLine = null;
			raster = null;
		}
 
		@Override
		public ColorModel getColorModel() {
			return ColorModel.getRGBdefault();
		}
 
		@Override
		public Raster getRaster(int x, int y, int w, int h) {

			if (raster == null || raster.getWidth() < w || raster.getHeight() < h)
				raster = getColorModel().createCompatibleWritableRaster(w, h);
				
			int[] data = ((DataBufferInt)raster.getDataBuffer()).getData();
			SinglePixelPackedSampleModel sampleModel = (SinglePixelPackedSampleModel)raster.getSampleModel();
				
			// At a multiple of 180 degrees the line runs horizontally, so the distance depends
			// only on y and each row is a single color.
			if (angle % 180d == 0)				
				fillVertical(sampleModel, data, x, y, w, h);
			else if (angle % 180d == 90)
				fillHorizontal(sampleModel, data, x, y, w, h);
			else {
				// For any other angle, each row is walked as runs of pixels that fall into the
				// same bucket, and each run is written with one fill.
				for (int row = 0; row < h; row ++) {
					int offset = sampleModel.getOffset(0, row);
										
					for (int col = 0; col < w; ) {
						// The distance is scaled so that lineLength maps to 256; for example, with
						// lineLength 200 a pixel 50 away gives 50 / 200 * 256 = 64.
						int bucket = (int)(gradientLine.ptLineDist(x + col, y + row) / lineLength * colorTable.length);
						int col2 = col + 1;
						
						for (; col2 < w && (int)(gradientLine.ptLineDist(x + col2, y + row) / lineLength * colorTable.length) == bucket; col2++)
							;

						// The far corner lies exactly lineLength away and yields 256, so any index
						// at or past the end of the table clamps to the last entry.
						int color = colorTable[bucket >= colorTable.length ? colorTable.length - 1 : bucket];
						
						if (col2 - col == 1)
							data[offset + col] = color;
						else
							Arrays.fill(data, offset + col, offset + col2, color);
						
						col = col2;						
					}
				}
			}
    
			return raster;
		}

		public void fillVertical(SinglePixelPackedSampleModel sampleModel, int[] data, int x, int y, int w, int h) {
			
			for (int row = 0; row < h; row ++) {
				int bucket = (int)(gradientLine.ptLineDist(x, y + row) / lineLength * colorTable.length);
				int offset = sampleModel.getOffset(0, row);
				Arrays.fill(data, offset, offset + w, colorTable[bucket >= colorTable.length ? colorTable.length - 1 : bucket]);
			}
		}

		/**
		 * The distance is constant down each column here, so the first row is computed pixel by
		 * pixel and then copied into every other row.
		 */
		public void fillHorizontal(SinglePixelPackedSampleModel sampleModel, int[] data, int x, int y, int w, int h) {
		
			int offset = sampleModel.getOffset(0, 0);

			for (int col = 0; col < w; col ++) {
				int bucket = (int)(gradientLine.ptLineDist(x + col, y) / lineLength * colorTable.length);
				data[offset + col] = colorTable[bucket >= colorTable.length ? colorTable.length - 1 : bucket];
			}

			for (int row = 1; row < h; row++)
				System.arraycopy(data, offset, data, sampleModel.getOffset(0, row), w);
		}
		
		/**
		* Create an angular gradient context.
		*/
		public AngularGradientContext(Point2D p1, Point2D p2) {
	
			start = p1;
			end = p2;
	
			double x1 = p1.getX();
			double y1 = p1.getY();
			double x2 = p2.getX();
			double y2 = p2.getY();	    
	    
			// The corners are chosen by quadrant so that the line starts at one corner and x2, y2
			// is the opposite corner. Below 90 it starts at p1, below 180 at p1's x and p2's y,
			// below 270 at p2, and otherwise at p2's x and p1's y.
			if (angle >= 90.0) {
									
				if (angle < 180.0) {
					
					x1 = p1.getX();
					y1 = p2.getY();
					x2 = p2.getX();
					y2 = p1.getY();
								
				} else if (angle < 270) {

					x1 = p2.getX();
					y1 = p2.getY();
					x2 = p1.getX();
					y2 = p1.getY();
										
				} else {
					
					x1 = p2.getX();
					y1 = p1.getY();
					x2 = p1.getX();
					y2 = p2.getY();		    					
				}
			}

			// y is negated because device y grows downward. The length of 500 has no effect,
			// because ptLineDist measures distance to the infinite line.
			double dx = Math.cos(angle * Math.PI / 180) * 500;
			double dy = Math.sin(angle * Math.PI / 180) * -500;

			// Scales the direction by the box's height-to-width ratio. For example, 45 degrees on
			// a 200 by 100 box gives dy = -353.6 * 100 / 200 = -176.8, which runs along the box
			// diagonal.
			if (scaleAspect)
				dy = dy * Math.abs(y2 - y1) / Math.abs(x2 - x1);

			gradientLine = new Line2D.Double(x1, y1, x1 + dx, y1 + dy);
			perpendicularLine = new Line2D.Double(x2, y2, x2 + dx, y2 + dy);
			lineLength = gradientLine.ptLineDist(x2, y2);
		}
	}

	/**
	* Create an instance of this class. 
	*/
	public static AngularGradientPaint create(int startColorInt, int endColorInt, double angle, int cycleOffset, boolean scaleAspect) {
		
		return new AngularGradientPaint(startColorInt, endColorInt, angle, cycleOffset, scaleAspect);
	}

	/**
	 * Build one channel of the color table.
	 */
	void buildTable(int shift, int fromLevel, int toLevel, int fromOffset, int toOffset, boolean isTransparency) {
			
		// With a negative toOffset the two levels swap, and the curve's x runs from 255 * level1
		// down to 255 * level2, which direction then shifts up by 255.
		double startLevel = toOffset >= 0 ? fromLevel : toLevel;
		double endLevel = toOffset >= 0 ? toLevel : fromLevel;
		double level1 = fromOffset / 100.0;
		double level2 = toOffset / 100.0;
		double difference = level2 - level1;

		double x1 = 255.0 * level1;
		double y1 = startLevel;
		double x2 = 255.0 * level2;
		double y2 = endLevel;
		// Control points sit 30 percent (76.5 of 255) of the span in from each end. Alpha eases
		// symmetrically, while a color channel's curve bends toward the higher of its two levels.
		double cx1 = isTransparency ? x1 + 76.5 * difference : x1 + (endLevel > startLevel ? 0 : 76.5) * difference;
		double cy1 = isTransparency ? startLevel : startLevel + (endLevel > startLevel ? 0.3 * (endLevel - startLevel) : 0);
		double cx2 = isTransparency ? x2 - 76.5 * difference : x2 - (startLevel > endLevel ? 0 : 76.5) * difference;
		double cy2 = isTransparency ? endLevel : endLevel + (startLevel > endLevel ? 0.3 * (startLevel - endLevel) : 0);

		curve.setCurve(x1, y1, cx1, cy1, cx2, cy2, x2, y2);
	
		// For negative offsets, oldColor stays negative, so ++oldColor lowers Math.abs(oldColor)
		// and the walk moves down the table. For example, color2 255 gives oldColor -256, and the
		// first increment writes index 255.
		int direction = toOffset >= 0 ? 0 : 255;
		int color1 = (int)(toOffset >= 0 ? 255.0 * level1 : 255.0 + 255.0 * level2);
		int color2 = (int)(toOffset >= 0 ? 255.0 * level2 : 255.0 + 255.0 * level1);
		int oldColor = toOffset >= 0 ? color1 - 1 : - (color2 + 1);
		
		// With flatness 0 the cubic becomes move and line points. Each point fills every index
		// after the last one written, up to its own x, with its y as the level.
		for (PathIterator pi = curve.getPathIterator(null, 0);;) {
			
			int offset, newColor;
			
			switch (pi.currentSegment(coords)) {
				
				case PathIterator.SEG_LINETO:
				case PathIterator.SEG_MOVETO:
					offset = (int)coords[0] + direction;
					newColor = (int)coords[1];
					break;
				case PathIterator.SEG_QUADTO:
					offset = (int)coords[2] + direction;
					newColor = (int)coords[3];
					break;
				case PathIterator.SEG_CUBICTO:
					offset = (int)coords[4] + direction;
					newColor = (int)coords[5];
					break;
				default:
					offset = color2;
					newColor = (int)endLevel;
					break;
			}
			
			if (offset != Math.abs(oldColor))
				do
					colorTable[Math.abs(++oldColor)] |= newColor << shift;
				while (Math.abs(oldColor) != offset);
				
			pi.next();
						
			if (pi.isDone())
				break;
		}

		int offset = toOffset >= 0 ? color2 : color1;
		
		// Sets the final index exactly to endLevel. This covers a walk that stops one short: x
		// -178.5 truncates to index 77, while color1 is int(76.5) = 76.
		colorTable[offset] = (colorTable[offset] & ~(255 << shift)) | ((int)endLevel << shift);
	}


	protected AngularGradientPaint(int startColorInt, int endColorInt, double angle, int cycleOffset, boolean scaleAspect) {

		startColor = new Color(startColorInt, true);
		endColor = new Color(endColorInt, true);

		this.cycleOffset = cycleOffset;
		this.angle = Math.round(angle);
		
		if (this.angle < 0) {
			// A negative angle also remaps the offset into the range -100 to 99. For example, 30
			// becomes 230 % 200 - 100 = -70 and 0 becomes -100, so the table is then laid out from
			// index 255 downward.
			this.cycleOffset = (this.cycleOffset + 200) % 200 - 100;
			while (this.angle < 0)
				this.angle += 360d;
		} else
			while (this.angle >= 360)
				this.angle -= 360d;

		this.scaleAspect = scaleAspect;

		int red1 = startColor.getRed();
		int green1 = startColor.getGreen();
		int blue1 = startColor.getBlue();
		int transparency1 = startColor.getAlpha();
		int red2 = endColor.getRed();
		int green2 = endColor.getGreen();
		int blue2 = endColor.getBlue();
		int transparency2 = endColor.getAlpha();

		if (this.cycleOffset != 0) {
			buildTable(24, transparency1, transparency2, 0, this.cycleOffset, true);
			buildTable(16, red1, red2, 0, this.cycleOffset, false);
			buildTable(8, green1, green2, 0, this.cycleOffset, false);
			buildTable(0, blue1, blue2, 0, this.cycleOffset, false);
		}

	    // Ramp from the end color back to the start color, from cycleOffset to the end of the
	    // table. For example, an offset of 50 gives start to end over indices 0 to 127 and end
	    // back to start over indices 127 to 255.
	    if (Math.abs(this.cycleOffset) != 100) {
			int endOffset = this.cycleOffset >= 0 ? 100 : -100;
			buildTable(24, transparency2, transparency1, this.cycleOffset, endOffset, true);
			buildTable(16, red2, red1, this.cycleOffset, endOffset, false);
			buildTable(8, green2, green1, this.cycleOffset, endOffset, false);
			buildTable(0, blue2, blue1, this.cycleOffset, endOffset, false);
	    }
    }

	@Override
	public PaintContext createContext(ColorModel colorModel, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
    
		Point2D.Double normalizedP1 = new Point2D.Double(userBounds.getMinX(), userBounds.getMinY());
		Point2D.Double normalizedP2 = new Point2D.Double(userBounds.getMaxX(), userBounds.getMaxY());
		xform.transform(normalizedP1, normalizedP1);
		xform.transform(normalizedP2, normalizedP2);
		
		// The null start check catches a context that has been disposed.
		if (cachedContext == null || cachedContext.start == null || !cachedContext.start.equals(normalizedP1) || !cachedContext.end.equals(normalizedP2))
			cachedContext = new AngularGradientContext(normalizedP1, normalizedP2);

		return cachedContext;		
	}

	@Override
	public int getTransparency() {
		int transparency1 = startColor.getAlpha(); 
		int transparency2 = endColor.getAlpha();
		// OPAQUE only when both alphas are 255; for example, 255 & 128 = 128, which is
		// translucent.
		int overallTransparency = transparency1 & transparency2;
 
		return (overallTransparency & 0xFF) != 0xFF ? TRANSLUCENT : OPAQUE;
	}

}
