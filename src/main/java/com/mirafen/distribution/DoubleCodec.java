package com.mirafen.distribution;

import com.mirafen.core.CellGrid;
import com.mirafen.core.CellValue;

/**
 * Numeric helpers: the spreadsheet rounding rules (half away from zero, on the decimal value
 * that is printed), IEEE doubles in record bytes, bounds, angles, point/segment geometry and
 * the least-squares solve of LINEST.
 */
public final class DoubleCodec {

	private DoubleCodec() {
	}

	// ---- bounds ----

	public static int max(int a, int b) {
		return a >= b ? a : b;
	}

	public static long max(long a, long b) {
		return a >= b ? a : b;
	}

	public static double max(double a, double b) {
		return Math.max(a, b);
	}

	public static int min(int a, int b) {
		return a <= b ? a : b;
	}

	public static long min(long a, long b) {
		return a <= b ? a : b;
	}

	public static double min(double a, double b) {
		return Math.min(a, b);
	}

	/** value, raised to at least low. */
	public static int atLeast(int value, int low) {
		return value < low ? low : value;
	}

	public static long atLeast(long value, long low) {
		return value < low ? low : value;
	}

	/** value, lowered to at most high. */
	public static int atMost(int value, int high) {
		return value > high ? high : value;
	}

	public static long atMost(long value, long high) {
		return value > high ? high : value;
	}

	/** value kept within low..high. */
	public static int clamp(int low, int value, int high) {
		return value < low ? low : (value > high ? high : value);
	}

	public static double clamp(double low, double value, double high) {
		return value < low ? low : (value > high ? high : value);
	}

	/** value, raised to 0 if negative. */
	public static int normalize(int value) {
		return value < 0 ? 0 : value;
	}

	/** value kept within 0..high. */
	public static int clamp(int value, int high) {
		return clamp(0, value, high);
	}

	/**
	 * The first index of the ascending values whose value is above key (values.length if none).
	 */
	public static int upperBound(int[] values, int key) {
		int low = 0;
		int high = values.length;
		while (low < high) {
			int mid = (low + high) >>> 1;
			if (values[mid] <= key)
				low = mid + 1;
			else
				high = mid;
		}
		return low;
	}

	// ---- comparison ----

	/**
	 * Compares two numbers as the sheet does: numbers that print alike in 15 significant digits
	 * are equal.
	 */
	public static int compare(double a, double b) {
		if (a == b)
			return 0;
		double scale = Math.max(Math.abs(a), Math.abs(b));
		if (Math.abs(a - b) <= scale * 1e-15)
			return 0;
		return a < b ? -1 : 1;
	}

	public static int compareDoubles(double a, double b) {
		return compare(a, b);
	}

	public static boolean isFinite(double value) {
		return !Double.isNaN(value) && !Double.isInfinite(value);
	}

	// ---- integer parts ----

	public static double floor(double value) {
		return Math.floor(value);
	}

	public static double floorOf(double value) {
		return Math.floor(value);
	}

	public static double floorValue(double value) {
		return Math.floor(value);
	}

	public static int floorToInt(double value) {
		return (int) Math.floor(value);
	}

	public static double ceiling(double value) {
		return Math.ceil(value);
	}

	public static double ceilOf(double value) {
		return Math.ceil(value);
	}

	/** The integer part, toward zero. */
	public static double truncate(double value) {
		return value < 0 ? Math.ceil(value) : Math.floor(value);
	}

	public static long toLong(double value) {
		return (long) value;
	}

	/** The nearest integer at or beyond value, away from zero: 1.2 gives 2, -1.2 gives -2. */
	public static double awayFromZero(double value) {
		return value < 0 ? -Math.ceil(-value) : Math.ceil(value);
	}

	public static double absOf(double value) {
		return Math.abs(value);
	}

	// ---- powers of ten and rounding ----

	public static double powerOfTen(int exponent) {
		return exponent >= 0 ? Math.pow(10.0, exponent) : 1.0 / Math.pow(10.0, -exponent);
	}

	/** value * 10^exponent, dividing for negative exponents so that 0.1 steps stay exact. */
	public static double scaleByPowerOfTen(double value, int exponent) {
		return exponent >= 0 ? value * Math.pow(10.0, exponent) : value / Math.pow(10.0, -exponent);
	}

	/** The number mantissa * 10^exponent, as parsed from text. */
	public static double compose(double mantissa, int exponent) {
		return scaleByPowerOfTen(mantissa, exponent);
	}

	/** The decimal exponent of the leading digit: 123 gives 2, 0.05 gives -2, 0 gives 0. */
	public static int decimalExponent(double value) {
		if (value == 0 || !isFinite(value))
			return 0;
		return (int) Math.floor(Math.log10(Math.abs(value)));
	}

	public static double log10(double value) {
		return Math.log10(value);
	}

	public static double ln(double value) {
		return Math.log(value);
	}

	public static double lnOf(double value) {
		return Math.log(value);
	}

	/**
	 * value at digits decimals (negative digits round left of the point), on the value rounded
	 * to 15 significant digits so that 2.675 is taken as printed.
	 *
	 * @param mode 0 half away from zero, 1 away from zero, 2 toward zero
	 */
	private static double roundAt(double value, int digits, int mode) {
		if (!isFinite(value) || value == 0)
			return value;
		java.math.BigDecimal d = new java.math.BigDecimal(value).round(new java.math.MathContext(15));
		java.math.RoundingMode rm = mode == 0 ? java.math.RoundingMode.HALF_UP
				: (mode == 1 ? java.math.RoundingMode.UP : java.math.RoundingMode.DOWN);
		return d.setScale(digits, rm).doubleValue();
	}

	/** ROUND: half away from zero at digits decimals. */
	public static double round(double value, int digits) {
		return roundAt(value, digits, 0);
	}

	public static double roundTo(double value, int digits) {
		return roundAt(value, digits, 0);
	}

	public static double roundDigits(double value, int digits) {
		return roundAt(value, digits, 0);
	}

	public static double roundToDecimals(double value, int digits) {
		return roundAt(value, digits, 0);
	}

	/** The nearest integer, halves away from zero. */
	public static int round(double value) {
		return (int) roundAt(value, 0, 0);
	}

	/** ROUNDUP (up true, away from zero) or ROUNDDOWN (toward zero) at digits decimals. */
	public static double roundMode(double value, int digits, boolean up) {
		return roundAt(value, digits, up ? 1 : 2);
	}

	/**
	 * TRUNC at digits decimals.
	 *
	 * @param exact when false the value is first taken at 15 significant digits, as printed
	 */
	public static double truncateTo(double value, int digits, boolean exact) {
		if (!exact)
			return roundAt(value, digits, 2);
		double scale = powerOfTen(digits);
		return truncate(value * scale) / scale;
	}

	// ---- angles ----

	public static double sin(double radians) {
		return Math.sin(radians);
	}

	public static double cos(double radians) {
		return Math.cos(radians);
	}

	public static double cosOf(double radians) {
		return Math.cos(radians);
	}

	public static double cosh(double value) {
		return Math.cosh(value);
	}

	public static double sinDegrees(double degrees) {
		return Math.sin(Math.toRadians(degrees));
	}

	public static double cosDegrees(double degrees) {
		return Math.cos(Math.toRadians(degrees));
	}

	// ---- record bytes ----

	/** Writes value as 8 bytes, low byte first, at offset. */
	public static void write(double value, byte[] data, int offset) {
		long bits = Double.doubleToLongBits(value);
		for (int i = 0; i < 8; i++) {
			data[offset + i] = (byte) (bits >>> (8 * i));
		}
	}

	/** Reads 8 bytes, low byte first, at offset as a double. */
	public static double read(byte[] data, int offset) {
		long bits = 0;
		for (int i = 7; i >= 0; i--) {
			bits = bits << 8 | (data[offset + i] & 0xff);
		}
		return Double.longBitsToDouble(bits);
	}

	// ---- geometry ----

	/** How far a point may be from a line and still hit it, in pixels. */
	private static final double HIT_DISTANCE = 3.0;

	private static double segmentDistance(double x1, double y1, double x2, double y2, double px, double py) {
		double dx = x2 - x1;
		double dy = y2 - y1;
		double len2 = dx * dx + dy * dy;
		double t = len2 == 0 ? 0 : ((px - x1) * dx + (py - y1) * dy) / len2;
		t = t < 0 ? 0 : (t > 1 ? 1 : t);
		double cx = x1 + t * dx - px;
		double cy = y1 + t * dy - py;
		return Math.sqrt(cx * cx + cy * cy);
	}

	/** Whether (px, py) lies on the segment, to within one pixel. */
	public static boolean onSegment(int x1, int y1, int x2, int y2, int px, int py) {
		return segmentDistance(x1, y1, x2, y2, px, py) <= 1.0;
	}

	/** Whether (px, py) lies within the bounds spanned by the two corners. */
	public static boolean containsPoint(int x1, int y1, int x2, int y2, int px, int py) {
		return px >= Math.min(x1, x2) && px <= Math.max(x1, x2) && py >= Math.min(y1, y2) && py <= Math.max(y1, y2);
	}

	/** Whether (px, py) is within the hit distance of the segment from (x1, y1) to (x2, y2). */
	public static boolean isNearLine(double x1, double y1, double x2, double y2, double px, double py) {
		return segmentDistance(x1, y1, x2, y2, px, py) <= HIT_DISTANCE;
	}

	/** As isNearLine, the point first: (px, py) near the segment (x1, y1)-(x2, y2). */
	public static boolean isNearSegment(double px, double py, double x1, double y1, double x2, double y2) {
		return isNearLine(x1, y1, x2, y2, px, py);
	}

	/**
	 * Whether (px, py) is inside the closed polygon of the first count points.
	 *
	 * @param nonZero true for the non-zero winding rule, false for even-odd
	 */
	public static boolean pointInPolygon(int[] xs, int[] ys, int count, int px, int py, boolean nonZero) {
		int winding = 0;
		boolean inside = false;
		for (int i = 0, j = count - 1; i < count; j = i++) {
			boolean up = ys[j] <= py && ys[i] > py;
			boolean down = ys[i] <= py && ys[j] > py;
			if (up || down) {
				double x = xs[j] + (double) (py - ys[j]) * (xs[i] - xs[j]) / (ys[i] - ys[j]);
				if (px < x) {
					inside = !inside;
					winding += up ? 1 : -1;
				}
			}
		}
		return nonZero ? winding != 0 : inside;
	}

	// ---- least squares (LINEST) ----

	/**
	 * Orthogonalizes the design matrix held in the first rows of grid (Gram-Schmidt, in place):
	 * with n = the grid's height and k = its width, rows 0..n-1 become Q, row n holds the
	 * pivots (the diagonal of R) and rows n+1..n+k the inverse of the unit upper triangle of R,
	 * one row per coefficient. Columns that depend on earlier ones get a pivot of 0. The grid
	 * must have those rows allocated.
	 *
	 * @return 0, or 1 when every pivot is 0
	 */
	public static int checkSingular(CellGrid grid) {
		int n = grid.getHeight();
		int k = grid.getWidth();
		double[][] r = new double[k][k];
		double[] pivots = new double[k];
		boolean any = false;
		double largest = 0;
		for (int col = 0; col < k; col++) {
			double norm = 0;
			for (int row = 0; row < n; row++) {
				double v = grid.getCell(row, col).number;
				norm += v * v;
			}
			largest = Math.max(largest, Math.sqrt(norm));
		}
		for (int col = 0; col < k; col++) {
			for (int j = 0; j < col; j++) {
				if (pivots[j] == 0)
					continue;
				double dot = 0;
				for (int row = 0; row < n; row++)
					dot += grid.getCell(row, j).number * grid.getCell(row, col).number;
				r[j][col] = dot;
				for (int row = 0; row < n; row++) {
					CellValue c = grid.getCell(row, col);
					c.number -= dot * grid.getCell(row, j).number;
				}
			}
			double norm = 0;
			for (int row = 0; row < n; row++) {
				double v = grid.getCell(row, col).number;
				norm += v * v;
			}
			norm = Math.sqrt(norm);
			if (norm <= largest * 1e-12) {
				norm = 0;
			}
			pivots[col] = norm;
			for (int row = 0; row < n; row++) {
				CellValue c = grid.getCell(row, col);
				c.number = norm != 0 ? c.number / norm : 0;
			}
			any |= norm != 0;
		}
		// U = D^-1 R has a unit diagonal; V = U^-1 by back substitution, column by column
		double[][] inv = new double[k][k];
		for (int c = 0; c < k; c++) {
			inv[c][c] = 1;
			for (int i = c - 1; i >= 0; i--) {
				double s = 0;
				for (int m = i + 1; m <= c; m++) {
					double u = pivots[i] != 0 ? r[i][m] / pivots[i] : 0;
					s += u * inv[m][c];
				}
				inv[i][c] = -s;
			}
		}
		for (int col = 0; col < k; col++) {
			grid.getCell(n, col).setNumber(pivots[col]);
			for (int i = 0; i < k; i++) {
				grid.getCell(n + 1 + i, col).setNumber(inv[i][col]);
			}
		}
		return any ? 0 : 1;
	}

	/**
	 * Solves the least-squares coefficients from the decomposition checkSingular left in xGrid
	 * and the y values in row 2 of grid; they are written to row 0 of grid. Coefficients of
	 * columns with a pivot of 0 are 0.
	 */
	public static void invertInto(CellGrid xGrid, CellGrid grid) {
		int n = xGrid.getHeight();
		int k = xGrid.getWidth();
		double[] qty = new double[k];
		for (int col = 0; col < k; col++) {
			double pivot = xGrid.getCell(n, col).number;
			if (pivot == 0)
				continue;
			double dot = 0;
			for (int row = 0; row < n; row++)
				dot += xGrid.getCell(row, col).number * grid.getCell(2, row).number;
			qty[col] = dot / pivot;
		}
		double[] b = new double[k];
		for (int i = 0; i < k; i++) {
			double s = 0;
			for (int col = i; col < k; col++) {
				double pivot = xGrid.getCell(n, col).number;
				if (pivot != 0)
					s += xGrid.getCell(n + 1 + i, col).number * qty[col];
			}
			b[i] = xGrid.getCell(n, i).number != 0 ? s : 0;
		}
		for (int i = 0; i < k; i++) {
			grid.getCell(0, i).setNumber(b[i]);
		}
	}
}
