/*
 * Computes cumulative probabilities, densities and quantiles for the F and Student t
 * distributions, along with a normal quantile and the gamma, beta and factorial helpers they rely
 * on. Each quantile method starts from an approximate guess and refines it with Newton steps that
 * call the matching Cdf and Pdf. Both Cdfs reduce to regIncompleteBeta. That method dispatches on
 * whether its parameters are integers or half-integers to closed-form sums, and otherwise divides
 * a midpoint-rule integral by betaFunction. The methods are static and share no state; the public
 * fDist and tDist methods only delegate.
 */
package com.mirafen.distribution;

public class Distributions {
   
    /**
     * Inverse of fCdf. A regime-specific formula supplies a starting value, and at most 16 Newton
     * steps refine it until fCdf is within 1e-4 of probability. If that does not happen within 16
     * steps, the method returns 0.0.
     */
    public static double fQuantile(double probability, int nu1, int nu2) {

        if (probability == 0.0) return 0.0;
        if (probability == 1.0) return Double.POSITIVE_INFINITY;

        double percentile = 0;

  		// normal approximation used as a starting point
  		double z = Distributions.normalQuantileScaled(probability, nu2 / (nu2 - 2.0), (2 * nu2 * nu2 * (nu1 + nu2 - 2.0)) / (nu1 * (nu2 - 2.0) * (nu2 - 2.0) * (nu2 - 4.0)));
  		// A NaN or infinite z becomes 0, and a negative z is raised to 0. For example, nu2 = 2
  		// makes nu2 / (nu2 - 2.0) infinite, so z is reset to 0.
  		z = (Double.isNaN(z) || Double.isInfinite(z)) ? 0.0 : Math.max(0.0, z);

        // The branch depends on whether each degree of freedom is below 10. Each branch combines
        // z, log(probability), probability and the degrees of freedom with its own fixed
        // coefficients.
        if ((nu1 < 10) && (nu2 < 10)) {
			// When both degrees of freedom are small and probability is below 0.03, the start is a
			// fixed constant instead of the formula.
			if (probability < 0.03) {
				percentile = 0.1592355;
			} else {
				percentile = 0.1819022 * z + (6.0340494) * Math.log(probability) / Math.sqrt((double) (nu1 + nu2)) - 10.4102348 / Math.sqrt((double) (nu1 + nu2)) - 3.8062818 * Math.log(probability) / (double) nu2 -
						2.1284338 * Math.log(probability) / (double) nu1 - 0.0446516 * (double) nu2 - 0.1014539 * (double) nu1 - 7.980049829 * probability + 7.988783845 * probability * probability + 6.864968931;
			}
		} else if (nu1 < 10) {
			percentile = 0.8100214 * z + (3.1485113) * Math.log(probability) / Math.sqrt((double) (nu1 + nu2)) - 5.6399235 / Math.sqrt((double) (nu1 + nu2)) - 6.8494933 * Math.log(probability) / (double) nu2 -
					0.5725057 * Math.log(probability) / (double) nu1 - 0.0102242 * (double) nu2 - 0.0099565 * (double) nu1 - 2.8208596 * probability + 3.0360586 * probability * probability + 2.103689;
		} else if (nu2 < 10) {
			percentile = 0.1944974 * z + (5.5846823) * Math.log(probability) / Math.sqrt((double) (nu1 + nu2)) - 2.6254457 / Math.sqrt((double) (nu1 + nu2)) - 0.7057866 * Math.log(probability) / (double) nu2 -
					6.4964935 * Math.log(probability) / (double) nu1 + 0.0048548 * (double) nu2 - 0.0088253 * (double) nu1 - 6.523519381 * probability + 6.710305803 * probability * probability + 3.305158009;
		} else {
			percentile = 0.8717865 * z + (0.9139534) * Math.log(probability) / Math.sqrt((double) (nu1 + nu2)) - 0.0864391 / Math.sqrt((double) (nu1 + nu2)) - 1.5438103 * Math.log(probability) / (double) nu2 -
					0.1495274 * Math.log(probability) / (double) nu1 + 0.0004922 * (double) nu2 - 0.0003965 * (double) nu1 - 0.6362346 * probability + 1.1776505 * probability * probability + 0.1039345;
		}

		// refine the approximation with Newton iterations
		percentile = Math.max(1.0e-5, percentile);
		// The start was floored at 1e-5 just above, so fPdf is evaluated at a positive point; fPdf
		// returns 0 at x = 0, which would make the first increment divide by zero.
		double prevError = Double.MAX_VALUE;
		double prevIncrement = 0;
		double eps = 1.0e-4;

		for (int i = 0; i < 16; i++) {
		    double newProb = fCdf(percentile, nu1, nu2);
		    double error = Math.abs(probability - newProb);

		    // Convergence is tested on the probability error, not on the change in percentile.
		    if (error < eps) {
		    	return percentile;
			}

		    // If the error grew, half of the previous increment is undone and the error is
		    // recomputed there. That smaller error then becomes prevError.
		    if (error > prevError) {
				// bad prediction !
				// step back half of the last increment
				percentile -= 0.5 * prevIncrement;
				newProb = fCdf(percentile, nu1, nu2);
				error = Math.abs(probability - newProb);
		    }

	    	prevError = error;
		    double oldGoodValue = percentile;
		
		    // This is a Newton step: the probability shortfall divided by the density at the
		    // current point.
		    double increment = (probability - newProb) / fPdf(percentile, nu1, nu2);

			// constrain increments
			if (increment < - percentile) {
				// A step that would push the value below zero is replaced by halving the value
				// instead. For example, percentile 2 with increment -3 becomes 1.
				increment = -0.5 * percentile;
			}
		
		    // Upward steps are capped at 1 so that a tiny density far in the tail cannot throw the
		    // estimate far away.
		    if (increment > 1) {
				increment = 1;
			}
		
		    percentile = percentile + increment;
			prevIncrement = increment;
		
		    if (percentile < 0.0) {
				percentile = 0.5 * oldGoodValue;	
			}
		}

		return 0.0;
	}
	
	/**
	 * Maps f to x = nu1*f / (nu1*f + nu2) and evaluates I_x(nu1/2, nu2/2). For example, nu1 = nu2
	 * = 2 and f = 1 give x = 0.5 and a = b = 1, and binomialRange returns 0.5.
	 */
	public static double fCdf(double f, int nu1, int nu2) {
		// computes Fisher-Snedecor probability given f

		if (f == 0.0) {
			return 0.0;
		}

		// The min keeps rounding error in the numerical branches from producing a value above 1.
		double probability = regIncompleteBeta(nu1 * f / (nu1 * f + nu2), 0.5 * nu1, 0.5 * nu2);
		return Math.min(1.0, probability);
	}

	/**
	 * This is the F density written as powers divided by x times the beta function of half the
	 * degrees of freedom.
	 */
	public static double fPdf(double x, int nu1, int nu2) {
	
	    // Returning early at zero avoids dividing by x in the final divisor.
	    if (x == 0.0) {
			return 0.0;
		}
	
	    return Math.pow(nu1 * x, 0.5 * nu1) * Math.pow(nu2, 0.5 * nu2) / Math.pow(nu1 * x + nu2, 0.5 * (nu1 + nu2)) / (x * betaFunction(0.5 * nu1, 0.5 * nu2));
	}

	/**
	 * Up to x + y = 143 the method uses the gamma ratio. Beyond that, Math.pow(x, x - 0.5) inside
	 * gamma nears the double range limit (143^142.5 is about 10^307), so it switches to asymptotic
	 * forms chosen by whether y exceeds 20.
	 */
	private static double betaFunction(double x, double y) {
	    if ((x + y) <= 143) {
			return gamma(x) * gamma(y) / gamma(x + y);
		} else if (y > 20) {
			return 2.5066282746310002 * Math.pow(x, (x - 0.5)) * Math.pow(y, (y - 0.5)) / Math.pow(x + y, (x + y - 0.5));
		} else {
			return gamma(y) * Math.pow(x, - y);
		}
	}

	private static double regIncompleteBeta(double x, double a, double b) {
    
		// At or outside [0, 1] the result is pinned to 0 or 1, which also keeps the recursive
		// reflections below inside (0, 1).
		if (x <= 0.0) {
			return 0.0;
		}
	
		if (x >= 1.0) {
			return 1.0;
		}
	
	    // Integer a and b are handled as a binomial tail. Even degrees of freedom from fCdf land
	    // here; for example, nu1 = 4 and nu2 = 6 give a = 2 and b = 3.
	    if (((a % 1.0) == 0) && ((b % 1.0) == 0) && (a + b) > 0) {
			return binomialRange(x, (int) a, (int) b);
		} else if (((b % 1.0) == 0) && ((a + b) < 172)) {
			// If only b is an integer, a finite sum of b terms is used.
			return betaIntegerTail(x, a, (int) b);
		} else if (((a % 1.0) == 0) && ((a + b) < 172)) {
			// If only a is an integer, the symmetry I_x(a, b) = 1 - I_{1-x}(b, a) lets the same
			// sum be used with the roles swapped.
			return 1 - betaIntegerTail(1 - x, b, (int) a);
		} else if ((a == 0.5) && (b == 0.5)) {
			// This is the closed form for a = b = 0.5. tCdf with nu = 1 reaches it: t = 1 gives x
			// = 0.5, atan(1) gives 0.5, and tCdf returns 0.75.
			return (2.0 / Math.PI) * Math.atan(Math.sqrt(x / (1 - x)));
		} else if ((a == 0.5) && ((b % 0.5) == 0)) {
			// The parameters are reflected so that the half-integer case with b = 0.5 below can
			// handle them.
			return 1 - regIncompleteBeta(1 - x, b, 0.5);
		} else if (((a % 0.5) == 0) && (b == 0.5)) {
			// For a below 45, I_x(a, 0.5) is built from I_x(0.5, 0.5) minus a finite correction of
			// m = a - 0.5 terms. For example, a = 1.5 gives a single term.
			if (a < 45) {
				double sum = 0;
				int m = (int) DoubleCodec.round(a - 0.5, 0);
				double logconst = logGamma(0.5);

				for (int i = 0; i < m; i++) {
					sum += Math.exp(logGamma(i + 1) - logGamma(i + 1.5) - logconst) * Math.pow(x, i);
				}

				return regIncompleteBeta(x, 0.5, 0.5) - Math.sqrt(x * (1 - x)) * sum;
			} else {
				// For a of 45 or more, the result is a fixed ten-point weighted sum over the
				// interval from sqrt(1 - x) up to bound.
				double inverse_normalization = betaFunction(a, 0.5) * Math.sqrt((a - 1.0) / Math.PI) * Double.MIN_VALUE;

				double bound = Math.sqrt(1.0 - Math.pow(inverse_normalization, (1.0 / (a - 1))));
				double z[] = {0.013046735791414, 0.067468316655507, 0.16029521585049, 0.28330230293538,
						0.42556283050918, 0.57443716949081, 0.71669769706462, 0.83970478414951,
						0.93253168334449, 0.98695326420859};
				double wt[] = {0.066671344308688, 0.149451349150580, 0.219086362515980,
						0.269266719310000, 0.29552422471475, 0.29552422471475,
						0.269266719310000, 0.219086362515980, 0.149451349150580,
						0.066671344308688};

				double a1 = bound;
				double b1 = Math.sqrt(1 - x);

				double sum = 0;

				// The nodes z lie in (0, 1) and are mapped linearly onto [b1, a1] before the
				// integrand is evaluated.
				for (int i = 0; i < 10; i++) {
					sum += wt[i] * Math.pow((1.0 - Math.pow((a1 - b1) * z[i] + b1, 2.0)), a - 1.0);
				}
				// The sum is scaled by the interval width and by the gamma ratio computed in log
				// space, which avoids overflow at large a.
				sum *= ((a1 - b1) * Math.exp(logGamma(a + 0.5) - logGamma(a) - logGamma(0.5)));

				return sum;
			}
		} else if (((a % 0.5) == 0) && ((b % 0.5) == 0)) {
			// When both parameters are half-integers, the method starts from I_x(a, 0.5) and adds
			// m = b - 0.5 correction terms.
			double sum = 0;
			int m = (int) DoubleCodec.round(b - 0.5, 0);
			double logConst2 = logGamma(a);
			double constant = Math.pow(x, a);

			for (int i = 0; i < m; i++) {
				sum += Math.exp(logGamma(a + i + 0.5) - logConst2 - logGamma(i + 1.5)) * Math.pow((1 - x), i) * constant;
			}
	
			return Math.max(0.0, Math.min(1.0, regIncompleteBeta(x, a, 0.5) + Math.sqrt(1 - x) * sum));
		} else {
			// In the general case, x is reflected so that the numerical integral always runs over
			// x ≤ 0.5.
			if (x > 0.5) {
				return 1 - regIncompleteBeta(1 - x, b, a);
			}
			
			return Math.max(0.0, Math.min(1.0, incompleteBeta(x, a, b) / betaFunction(a, b)));
      }
	}

	/**
	 * Returns x^a / Γ(a) times the sum of Γ(a + i - 1) / Γ(i) * (1 - x)^(i - 1) for i = 1..m. For
	 * example, a = 1 and m = 1 gives approximately x.
	 */
	private static double betaIntegerTail(double x, double a, int m) {
	    double sum = 0;

	    for (int i = 1; i < m + 1; i++) {
			sum += Math.pow((1 - x), (i - 1.)) * Math.exp(logGamma(a + i - 1.) - logGamma(i));
		}

	    // Gamma ratios are evaluated as exponentials of logGamma differences, so large a does not
	    // overflow the way gamma would.
	    return sum * (Math.pow(x, a) * Math.exp(-logGamma(a)));
	}

	/**
	 * Sums C(n, i) x^i (1 - x)^(n - i) for i from a to n, with n = a + b - 1. For example, a = b =
	 * 1 gives x.
	 */
	private static double binomialRange(double x, int a, int b) {
	    double probability = 0;

	    // With n ≤ 20, each factorial fits in a long (20! is about 2.4e18), so exact factorials
	    // are used. Larger n uses binomialCoefficient computed in log space.
	    if (a + b - 1 < 21) {
			for (int i = a; i < a + b; i++) {
				probability += Math.pow(x, i) * Math.pow((1 - x), (a + b - 1 - i)) / (factorial(i) * factorial(a + b - 1 - i));
			}

			probability *= factorial(a + b - 1);
		} else {
			for (int i = a; i < a + b; i++) {
				probability += Math.pow(x, i) * Math.pow((1 - x), (a + b - 1 - i)) * binomialCoefficient(a + b - 1, i);
			}
		}

	    return Math.max(0.0, Math.min(1.0, probability));
	}

	public static double binomialCoefficient(int n, int k) {
	    // The coefficient is computed in log space so the factorials never overflow, then
	    // exponentiated and passed to DoubleCodec.round with 0. For example,
	    // logBinomialCoefficient(5, 2) is ln 120 - ln 2 - ln 6, which is ln 10.
	    return DoubleCodec.round(Math.exp(logBinomialCoefficient(n,k)), 0);
	}

	public static double logBinomialCoefficient(int n, int k) {
	    return logFactorial(n) - logFactorial(k) - logFactorial(n - k);
	}

	/**
	 * Returns 0 for n ≤ 1 because the loop does not run.
	 */
	private static double logFactorial(int n) {
	    double sum = 0;

	    for (int i = 2; i <= n; i++) {
			sum += Math.log(i);
		}

	    return sum;
	}

	/**
	 * Integrates t^(a-1) (1-t)^(b-1) from 0 to x, splitting at 0.9 and 0.99 so that each piece
	 * gets its own midpoint grid. For example, x = 0.995 is integrated in three pieces.
	 */
	private static double incompleteBeta(double x, double a, double b) {
	    if (x == 0.0) {
			return 0.0;
		} else if (x == 1.0) {
			return betaFunction(a, b);
		} else if (x <= 0.9) {
			return integrateBetaKernel(0, x, a, b);
		} else if (x <= 0.99) {
			return integrateBetaKernel(0, 0.9, a, b) + integrateBetaKernel(0.9, x, a, b);
		} else {
			return integrateBetaKernel(0, 0.9, a, b) + integrateBetaKernel(0.9, 0.99, a, b) + integrateBetaKernel(0.99, x, a, b);
		}
	}

	private static double integrateBetaKernel(double lower, double upper, double a, double b) {

		int n;
		// An empty interval gives 0 and a reversed interval gives NaN.
		if (upper == lower) {
			return 0.0;
		} else if (upper < lower) {
			return Double.NaN;
		} else if (a < 1.0) {
			// a below 1 makes the integrand unbounded at 0, so a much finer grid is used.
			n = 80000;
		} else {
			n = 1000;
		}

		double sum = 0.0, deltax = (upper - lower) / n;
		// Evaluating at midpoints means the endpoint z = lower is never sampled, which avoids the
		// singularity at 0.
		double z = lower + 0.5 * deltax;

		for (int i = 0; i < n; ++i) {
			sum += Math.pow(z, a - 1) * Math.pow(1 - z, b - 1) * deltax;
			z += deltax;
		}

		return sum;
	}

	/**
	 * Read by logGamma. Index 0 is the additive constant and indices 1 to 4 are the coefficients
	 * of the 1/x series in powers of 1/x².
	 */
	private static double stirlingCoefficients[] = {0.918938533204673,0.000595238095238, 0.000793650793651,
			0.002777777777778, 0.083333333333333};  // stirling coefficients

	/**
	 * Uses the recurrence log Γ(x) = log Γ(x + k) - log(x(x+1)...(x+k-1)) to raise the argument to
	 * at least 7 before applying the Stirling series.
	 */
	private static double logGamma(double x) {
	    double logOfLastTerm = 0.0;

		double x2 = x;

	    // shift the argument up to 7 and remember the log of the product of the skipped terms
	    if (x2 < 7.0) {
			double product = x2;
			x2 += 1.0;
			while (x2 < 7.0) {
				product *= x2;
				x2 += 1.0;
			}
			// For example, x = 3 gives product = 3 * 4 * 5 * 6 = 360, so x2 = 7 and the correction
			// is -ln 360.
			logOfLastTerm = -Math.log(product);
	    }

	    double denominator = 1.0 / (x2 * x2);
	    return logOfLastTerm + (x2 - 0.5) * Math.log(x2) - x2 + stirlingCoefficients[0] + (((-stirlingCoefficients[1] * denominator + stirlingCoefficients[2]) * denominator -
			    stirlingCoefficients[3]) * denominator + stirlingCoefficients[4]) / x2;
	}

	private static double gamma(double x) {
	    // Integers from 1 to 20 use exact factorials; for example, gamma(5) = factorial(4) = 24.
	    if (((x > 0) && (x < 21)) && ((x % 1) == 0)) {
			return factorial((int) DoubleCodec.round(x - 1, 0));
		} else if (((x > 0) && (x < 11)) && ((x % 0.5) == 0)) {
			// Half-integers below 11 use a factorial ratio with k as the integer part. For
			// example, x = 2.5 gives k = 2 and 24 / (16 * 2) = 0.75 times the constant; 2k ≤ 20
			// keeps the factorial within a long.
			int k = (int) x;
			return 1.77245385090552 * factorial(2 * k) / (Math.pow(4, k) * factorial(k));
		}

	    // asymptotic series approximation
	    double GammaApproximation = (1.0 + 1.0 / (12.0 * x) + 1.0 / (288.0 * x * x) - 139.0 / (51840.0 * Math.pow(x, 3)) - 571.0 / (2488320.0 * Math.pow(x, 4)) + 163879.0 / (209018880.0 * Math.pow(x, 5)) + 5246819.0 / (75246796800.0 * Math.pow(x, 6)));

	    return Math.pow(x, x - 0.5) * Math.exp(-x) * 2.5066282746310002 * GammaApproximation;
	}
   
	/**
	 * Returns 1 for x ≤ 0. Results fit in a long only up to x = 20, and every caller in this class
	 * keeps to that limit.
	 */
	public static long factorial(int x) {
	    long result = 1;
    
	    for (int i = x; i > 0; --i) {
			result *= i;
		}
    
	    return result;
	}
	
	
	
  // return the argument z such that the probability of the random variable X
	// being < z is given by probability where X is the Normal distribution
	// with mean mu and standard deviation sigma
	private static double normalQuantileScaled(double probability, double mu, double sigma) {
		// Scales the standard normal quantile by sigma and shifts it by mu.
		return (sigma * normalInverseCdf(probability) + mu);
	}

	// inverse cumulative standard normal probability (with mu = 0.0, sigma = 1.0)
	public static double normalInverseCdf(double probability) {
	    // Piecewise rational approximation: a central region between pLow and pHigh, and tails
	    // that use q = sqrt(-2 ln p). The upper tail mirrors the lower one by negation.
	    double q, r;
		double[] a = {-3.969683028665376e+01,  2.209460984245205e+02,
                                	-2.759285104469687e+02,  1.383577518672690e+02,
	                                -3.066479806614716e+01,  2.506628277459239e+00};

		double[] b = {-5.447609879822406e+01,  1.615858368580409e+02,
	                                -1.556989798598866e+02,  6.680131188771972e+01,
	                                -1.328068155288572e+01 };

		double[] c = {-7.784894002430293e-03, -3.223964580411365e-01,
	                                -2.400758277161838e+00, -2.549732539343734e+00,
	                                 4.374664141464968e+00,  2.938163982698783e+00};

		double[] d = {7.784695709041462e-03,  3.224671290700398e-01,
	                                2.445134137142996e+00, 3.754408661907416e+00};

		double pLow = 0.02425;
		double pHigh = 0.97575;

	    // check for special cases
	    if (probability == 0) {
			// Exact 0, 1 and 0.5 return their limits directly, which avoids log(0) in the tail
			// formulas.
			return Double.NEGATIVE_INFINITY;
		} else if (probability == 1) {
			return Double.POSITIVE_INFINITY;
		} else if (probability == 0.5) {
			return 0.0;
		}
	
	    if ((0 < probability) && (probability < pLow)) { // rational approximation for lower region
			q = Math.sqrt(-2 * Math.log(probability));
			return (((((c[0] * q + c[1]) * q + c[2]) * q + c[3]) * q + c[4]) * q + c[5]) / ((((d[0] * q + d[1]) * q + d[2]) * q + d[3]) * q + 1);
		} else if ((pLow <= probability) && (probability <= pHigh)) { // rational approximation for central region
			q = probability - 0.5;
			r = q * q;
			return (((((a[0] * r + a[1]) * r + a[2]) * r + a[3]) * r + a[4]) * r + a[5]) * q / (((((b[0] * r + b[1]) * r + b[2]) * r + b[3]) * r + b[4]) * r + 1);
		} else {
			q = Math.sqrt(-2 * Math.log(1 - probability));
			return -(((((c[0] * q + c[1]) * q + c[2]) * q + c[3]) * q + c[4]) * q + c[5]) / ((((d[0] * q + d[1]) * q + d[2]) * q + d[3]) * q + 1);
		}
	}
	
	/**
	 * For t > 0 the method uses 1 - 0.5 * I_x(nu/2, 1/2) with x = nu / (t² + nu). Negative t uses
	 * the symmetry P(T ≤ -t) = 1 - P(T ≤ t).
	 */
	public static double tCdf(double t, int nu) {
		// computes student-t probability given quantile t

		if (Double.isNaN(t)) {
			return Double.NaN;
		} else if (t == 0.0) {
			return 0.5;
		} else if (t > 0.0) {
			return 1.0 - 0.5 * regIncompleteBeta(nu / (t * t + nu), 0.5 * nu, 0.5);
		} else {
			return 1.0 - tCdf(-t, nu);
		}
	}
	
	
	/**
	 * This method and the five that follow are thin aliases that delegate to the corresponding f
	 * and t methods.
	 */
	public static double fDistCdf(double f, int nu1, int nu2) {
		return fCdf(f, nu1, nu2);
	}

	public static double fDistDensity(double x, int nu1, int nu2) {
		return fPdf(x, nu1, nu2);
	}

	public static double fDistInverse(double probability, int nu1, int nu2) {
		return fQuantile(probability, nu1, nu2);
	}

	public static double tDistCdf(double t, int nu) {
		return tCdf(t, nu);
	}

	public static double tDistDensity(double x, int nu) {
		return tPdf(x, nu);
	}

	public static double tDistInverse(double probability, int nu) {
		return tQuantile(probability, nu);
	}

	public static double tPdf(double x, int nu) {
	
	    // This is the Student t density built from two gamma calls.
	    return gamma(0.5 * nu + 0.5) * Math.pow(1 + x * x / nu, -0.5 * nu - 0.5) / (Math.sqrt(nu * Math.PI) * gamma(0.5 * nu));
	}

	// returns quantile satisfying probability = P(-INFINITY <= t <= t0)
	// accurate to about 4 decimals
	public static double tQuantile(double probability, int nu) {
		// check for special cases
		if (probability == 0) {
			// Exact 0, 1 and 0.5 give -∞, +∞ and 0 without iteration.
			return Double.NEGATIVE_INFINITY;
		} else if (probability == 1) {
			return Double.POSITIVE_INFINITY;
		} else if (probability == 0.5) {
			return 0.0;
		}

		double argument, value;

		// Closed forms exist for 1, 2 and 4 degrees of freedom; for example, nu = 1 and
		// probability = 0.75 give tan(π/4) = 1.
		switch (nu) {
			case 1:
				return Math.tan(Math.PI * (probability - 0.5));
			case 2:
				return 2.0 * (probability - 0.5) * Math.sqrt(2.0 / (4.0 * probability * (1.0 - probability)));
			case 4:
				value = 4.0 * probability * (1.0 - probability);
				value = Math.sqrt(value);
				argument = Math.acos(value);
				value = Math.cos(argument * (1.0 / 3.0)) / value;
				value = value - 1.0;
				value = sign(probability - 0.5) * 2 * Math.sqrt(value);
				return value;
       	// Every other nu falls through to the Newton refinement below.
       	default:
			}

			// The start comes from the normal quantile when nu > 6, and from the nu = 4 closed
			// form otherwise.
			if (nu > 6) {
				argument = normalQuantile(probability);
			} else {
				argument = tQuantile(probability, 4);
			}

			// Newton-Raphson iteration
			final int MAX_ITER = 10;
			final double TOLERANCE = 1e-4;

			// Up to 10 Newton steps are taken. If the probability error never drops below 1e-4,
			// the method returns 0.0.
			for (int iter = 0; iter < MAX_ITER; iter++) {
				value = tCdf(argument, nu);
				if (Math.abs(probability - value) < TOLERANCE) return argument;
				argument += (probability - value) / tPdf(argument, nu);
			}

		// Newton-Raphson not converged
		return 0.0;
	}

	public static int sign(double x) {
		if (x < 0) {
			return -1;
		} else if (x == 0) {
			return 0;
		} else if (x > 0) {
			return 1;
		} else {
			// NaN fails all three comparisons and ends up here.
			return 1; // sign of NaN. Set as positive
		}
	}
	
	/**
	 * Uses the same rational approximation, region bounds and coefficients as normalInverseCdf, so
	 * it returns the same values.
	 */
	public static double normalQuantile(double probability) {

		double[] a = {-3.969683028665376e+01,  2.209460984245205e+02,
                                	-2.759285104469687e+02,  1.383577518672690e+02,
	                                -3.066479806614716e+01,  2.506628277459239e+00};

		double[] b = {-5.447609879822406e+01,  1.615858368580409e+02,
	                                -1.556989798598866e+02,  6.680131188771972e+01,
	                                -1.328068155288572e+01 };

		double[] c = {-7.784894002430293e-03, -3.223964580411365e-01,
	                                -2.400758277161838e+00, -2.549732539343734e+00,
	                                 4.374664141464968e+00,  2.938163982698783e+00};

		double[] d = {7.784695709041462e-03,  3.224671290700398e-01,
	                                2.445134137142996e+00, 3.754408661907416e+00};

		double pLow = 0.02425;
		double pHigh = 0.97575;

	    // check for special cases
	    if (probability == 0) {
			return Double.NEGATIVE_INFINITY;
		} else if (probability == 1) {
			return Double.POSITIVE_INFINITY;
		} else if (probability == 0.5) {
			return 0.0;
		}
	
	    if ((0 < probability) && (probability < pLow)) { // rational approximation for lower region
			double q = Math.sqrt(-2 * Math.log(probability));
			return (((((c[0] * q + c[1]) * q + c[2]) * q + c[3]) * q + c[4]) * q + c[5]) / ((((d[0] * q + d[1]) * q + d[2]) * q + d[3]) * q + 1);
		} else if ((pLow <= probability) && (probability <= pHigh)) { // rational approximation for central region
			double q = probability - 0.5;
			double r = q * q;
			return (((((a[0] * r + a[1]) * r + a[2]) * r + a[3]) * r + a[4]) * r + a[5]) * q / (((((b[0] * r + b[1]) * r + b[2]) * r + b[3]) * r + b[4]) * r + 1);
		} else {
			double q = Math.sqrt(-2 * Math.log(1 - probability));
			return -(((((c[0] * q + c[1]) * q + c[2]) * q + c[3]) * q + c[4]) * q + c[5]) / ((((d[0] * q + d[1]) * q + d[2]) * q + d[3]) * q + 1);
		}
	}
	


}
