/*
 * Fits a trendline to one series and describes it for the legend. getPositions takes the series'
 * non-NaN values with their numeric categories (or 1-based positions), then either averages a
 * sliding window for a moving average or calls fit. fit moves the data into log space where the
 * type needs it and solves a polynomial least squares through polyFit. valueAt maps the
 * coefficients back to sample the curve. Intercept and name setters repaint the series only when
 * asked to, and getName builds a label from the type unless a manual name is set.
 */
package com.mirafen.chart;

import com.mirafen.core.FormatBuffer;

/**
 * A trendline of a series (c:trendline): its type (-1 linear, 0 polynomial, 1 exponential,
 * 2 logarithmic, 3 power, 4 moving average), polynomial order or averaging period, forward and
 * backward extension, fixed intercept, name, whether the equation and R-squared are shown, and
 * its line format. getPositions fits the line to the series points.
 */
public class ColumnData {

    /**
     * Any value outside 0 to 4 is treated as linear by getName, fit and valueAt, and -1 is the
     * default.
     */
    public short type = -1;
    /** The line format of the trendline. */
    public final ChartDataPoint alignment;

    /**
     * The fitted series, which also supplies the environment, the series name and the repaint.
     */
    private final CellRows series;
    /**
     * Kept between 2 and 6 by setOrder; the period is kept at 2 or more by setPeriod.
     */
    private int order = 2;
    private int period = 2;
    private double forward;
    private double backward;
    private double intercept;
    private boolean interceptAuto = true;
    private String name;
    private boolean nameAuto = true;
    private boolean equationShown;
    private boolean rSquaredShown;

    ColumnData(CellRows series) {
        this.series = series;
        this.alignment = new ChartDataPoint(series.getEnvironment());
    }

    public short getType() {
        return type;
    }

    /** Curves need many points to be drawn; lines and moving averages do not. */
    public boolean isCurve() {
        return type >= 0 && type <= 3;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        if (order < 2 || order > 6) {
            throw new IllegalArgumentException("order " + order);
        }
        this.order = order;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        if (period < 2) {
            throw new IllegalArgumentException("period " + period);
        }
        this.period = period;
    }

    public double getForward() {
        return forward;
    }

    public void setForward(double forward) {
        this.forward = forward;
    }

    public double getBackward() {
        return backward;
    }

    public void setBackward(double backward) {
        this.backward = backward;
    }

    public boolean isInterceptAuto() {
        return interceptAuto;
    }

    public double getIntercept() {
        return intercept;
    }

    public void setIntercept(double value, boolean auto, boolean notify) {
        // The value only takes effect when auto is false and the type is linear, polynomial or
        // exponential (see fit).
        this.intercept = value;
        this.interceptAuto = auto;
        if (notify) {
            series.repaint(false);
        }
    }

    /** The name; an automatic name is built from the type and the series name. */
    public String getName() {
        // A stored name is used only when nameAuto is false. For example, type 4, period 3 and
        // series "Sales" give "3 per. Mov. Avg. (Sales)".
        if (!nameAuto && name != null) {
            return name;
        }
        String kind;
        switch (type) {
        case 0: kind = "Poly."; break;
        case 1: kind = "Expon."; break;
        case 2: kind = "Log."; break;
        case 3: kind = "Power"; break;
        case 4: kind = period + " per. Mov. Avg."; break;
        default: kind = "Linear";
        }
        return kind + " (" + series.getEnvironment().seriesName(series.getSeriesIndex()) + ")";
    }

    public void setName(String name, boolean auto, boolean notify) {
        this.name = name;
        this.nameAuto = auto;
        if (notify) {
            series.repaint(false);
        }
    }

    public boolean isEquationShown() {
        return equationShown;
    }

    public void setDisplayEquation(boolean shown) {
        this.equationShown = shown;
    }

    public boolean isRSquaredShown() {
        return rSquaredShown;
    }

    public void setDisplayRSquared(boolean shown) {
        this.rSquaredShown = shown;
    }

    public ChartDataPoint getLineFormat() {
        return alignment;
    }

    public ChartDataPoint getShapeFormat() {
        return alignment;
    }

    // ----- legend entry -----

    public int getFillPattern() {
        return alignment.alignment.getPattern();
    }

    public int getFillColor() {
        // A format without a colour gives index 0.
        return alignment.alignment.getColor() != null ? alignment.alignment.getColor().getIndex() : 0;
    }

    public GroupDrawingObject getGroup() {
        return series.getGroup();
    }

    public FormatBuffer appendText(FormatBuffer buffer) {
        buffer.appendString(getName());
        return buffer;
    }

    // ----- fitting -----

    /**
     * The trendline as points (x = position from 1 or numeric category, y = fitted value), from
     * the first point less backward to the last plus forward, in count steps (at least two).
     * Null when the series has too few points for the type.
     */
    public CellPositions getPositions(int count) {
        int n = series.getCount();
        double[] xs = new double[n];
        double[] ys = new double[n];
        // Skipped NaN values compact the arrays, so only the first m entries of xs and ys are
        // valid.
        int m = 0;
        for (int p = 0; p < n; p++) {
            double y = series.getValue(p, false);
            if (Double.isNaN(y)) {
                continue;
            }
            double x = series.getCategory(p);
            // A point without a numeric category gets its 1-based position; the third point gets x
            // = 3.
            xs[m] = Double.isNaN(x) ? p + 1 : x;
            ys[m] = y;
            m++;
        }
        // Fewer than two usable values give null, whatever the type.
        if (m < 2) {
            return null;
        }
        CellPositions positions = new CellPositions(3);
        if (type == 4) {
            // Each window ends at point i. For a period of 3 and ys 2, 4, 6, 8, this gives points
            // at xs[2] with 4 and at xs[3] with 6. Count, forward and backward are ignored here,
            // and a period longer than m gives an empty result, not null.
            for (int i = period - 1; i < m; i++) {
                double sum = 0;
                for (int k = i - period + 1; k <= i; k++) {
                    sum += ys[k];
                }
                positions.addPoint(xs[i], sum / period);
            }
            return positions;
        }
        double[] coeff = fit(xs, ys, m);
        if (coeff == null) {
            return null;
        }
        // The sampled range is extended by backward before the first x and by forward after the
        // last.
        double x0 = xs[0] - backward;
        double x1 = xs[m - 1] + forward;
        int steps = Math.max(2, count);
        for (int i = 0; i < steps; i++) {
            // The range is split evenly, so both ends are always sampled. For example, x0 = 1, x1
            // = 5 and count 5 give x = 1, 2, 3, 4, 5.
            double x = x0 + (x1 - x0) * i / (steps - 1);
            double y = valueAt(coeff, x);
            // Non-finite samples are dropped, so the result can hold fewer than steps points.
            if (!Double.isNaN(y) && !Double.isInfinite(y)) {
                positions.addPoint(x, y);
            }
        }
        return positions;
    }

    /**
     * Least-squares coefficients for the type; exponential, logarithmic and power fits are done
     * on logarithms and need positive data.
     */
    double[] fit(double[] xs, double[] ys, int m) {
        // An exponential fit regresses ln y on x, a logarithmic fit y on ln x, and a power fit ln
        // y on ln x. All of them are then fitted as straight lines.
        double[] u = new double[m];
        double[] v = new double[m];
        for (int i = 0; i < m; i++) {
            double x = xs[i];
            double y = ys[i];
            switch (type) {
            case 1:
                // A value the logarithm cannot take makes the whole fit null, and getPositions
                // then returns null.
                if (y <= 0) return null;
                u[i] = x;
                v[i] = Math.log(y);
                break;
            case 2:
                if (x <= 0) return null;
                u[i] = Math.log(x);
                v[i] = y;
                break;
            case 3:
                if (x <= 0 || y <= 0) return null;
                u[i] = Math.log(x);
                v[i] = Math.log(y);
                break;
            default:
                u[i] = x;
                v[i] = y;
            }
        }
        // The degree is capped so the system stays solvable. For example, order 4 with 3 points
        // gives degree 2.
        int degree = type == 0 ? Math.min(order, m - 1) : 1;
        boolean fixed = !interceptAuto && (type == -1 || type == 0 || type == 1);
        // For an exponential fit the fixed constant lives in log space, because y = b·e^(cx)
        // becomes ln y = ln b + cx.
        double b0 = type == 1 && fixed ? Math.log(intercept) : intercept;
        return polyFit(u, v, m, degree, fixed, b0);
    }

    private double valueAt(double[] c, double x) {
        switch (type) {
        case 1:
            // For the exponential and power types, c[0] holds the log of the scale factor.
            return Math.exp(c[0] + c[1] * x);
        case 2:
            return c[0] + c[1] * Math.log(x);
        case 3:
            return Math.exp(c[0]) * Math.pow(x, c[1]);
        default:
            double y = 0;
            // Horner's rule over the coefficients, which are stored from the constant term upward.
            for (int k = c.length - 1; k >= 0; k--) {
                y = y * x + c[k];
            }
            return y;
        }
    }

    /**
     * Polynomial least squares by the normal equations; with fixed the constant term is b0.
     */
    static double[] polyFit(double[] x, double[] y, int m, int degree, boolean fixed, double b0) {
        // With a fixed constant, the x^0 unknown is dropped. The remaining unknowns are the
        // coefficients of x^1 to x^degree, fitted to y minus b0.
        int first = fixed ? 1 : 0;
        int size = degree + 1 - first;
        // This is an augmented normal-equation matrix whose last column is the right-hand side.
        double[][] a = new double[size][size + 1];
        for (int i = 0; i < m; i++) {
            double target = fixed ? y[i] - b0 : y[i];
            for (int r = 0; r < size; r++) {
                // Each entry sums x^(r+first) · x^(c+first) over all points.
                double pr = Math.pow(x[i], r + first);
                for (int c = 0; c < size; c++) {
                    a[r][c] += pr * Math.pow(x[i], c + first);
                }
                a[r][size] += pr * target;
            }
        }
        // Gauss-Jordan elimination with partial pivoting. Rows above and below are both cleared,
        // so the matrix ends diagonal, not triangular.
        for (int col = 0; col < size; col++) {
            int pivot = col;
            for (int r = col + 1; r < size; r++) {
                if (Math.abs(a[r][col]) > Math.abs(a[pivot][col])) {
                    pivot = r;
                }
            }
            double[] t = a[col];
            a[col] = a[pivot];
            a[pivot] = t;
            // A near-zero pivot means the system is singular, for example when every x is equal,
            // and gives null.
            if (Math.abs(a[col][col]) < 1e-300) {
                return null;
            }
            for (int r = 0; r < size; r++) {
                if (r != col) {
                    double f = a[r][col] / a[col][col];
                    for (int c = col; c <= size; c++) {
                        a[r][c] -= f * a[col][c];
                    }
                }
            }
        }
        double[] coeff = new double[degree + 1];
        if (fixed) {
            coeff[0] = b0;
        }
        for (int r = 0; r < size; r++) {
            // The diagonal is not normalised during elimination, so each right-hand side is
            // divided by its own diagonal entry here.
            coeff[r + first] = a[r][size] / a[r][r];
        }
        return coeff;
    }
}
