/*
 * Computes probability distributions, their inverses and the special functions beneath them
 * (log-gamma, gamma, regularized incomplete gamma and beta) as static double methods, and
 * evaluates formula functions on top of them. Each instance holds an opcode; evaluate and
 * evaluateFixed switch on it, read arguments from consecutive Cells starting at cellIndex, check
 * their domain, and overwrite the first cell with the result or an error code. Most distributions
 * reduce to betaIncomplete, gammaPCdf/gammaQCdf and normalCdf, or to the inverses betaQuantile,
 * gammaQuantile and normalInvStd, which in turn rest on logGamma and gammaFunction. The static
 * factorials table serves exact factorials up to 100, and larger arguments switch to log-gamma.
 * The test functions reuse accumulator objects cached on the EvalContext and created lazily on
 * first use.
 */
package com.mirafen.formula;

/**
 * Opcode values 0 to 2 appear in both switches with different computations: for example, 0 is a
 * scaled beta CDF in evaluate but a binomial probability in evaluateFixed.
 */
public class StatisticalFunction extends BaseFunction {
    /**
     * Selects the case in evaluate and evaluateFixed; it is set once by the two-argument
     * constructor.
     */
    byte opcode;
    /**
     * Holds n! for n = 0..100, filled by the static initializer. binomialCoefficient, permutation,
     * hypergeometricPmf and poissonDist index it when their argument is below 101 and use logGamma
     * otherwise. The largest entry, 100!, is about 9.33e157, so every entry is a finite double.
     */
    static public double factorials[] = null;

    /**
     * Maps x from [min, max] onto [0, 1] and returns the regularized incomplete beta there; the
     * rescale is skipped when the interval is already [0, 1]. Example: x = 3 with min = 2 and max
     * = 4 becomes 0.5, so the result is betaIncomplete(a, b, 0.5). evaluate checks min < max
     * before calling.
     */
    public static double scaledBetaCdf(double x, double a, double b, double min, double max) {
        if (min != 0 || max != 1) {
            x = (x - min) / (max - min);
        }
        return betaIncomplete(a, b, x);
    }

    /**
     * Inverse of scaledBetaCdf: betaQuantile solves on [0, 1], then the point is stretched back
     * onto [min, max]. Example: a quantile of 0.25 with min = 10 and max = 30 becomes 0.25 · 20 +
     * 10 = 15.
     */
    public static double scaledBetaInv(double x, double a, double b, double min, double max) {
        x = betaQuantile(a, b, x);
        if (min != 0 || max != 1) {
            x = x * (max - min) + min;
        }
        return x;
    }

    /**
     * With cumulative set, returns P(X ≤ x) through binomialTerm; otherwise returns the point
     * probability C(n, x)·prob^x·(1 − prob)^(n − x). Example: x = 2, n = 4, prob = 0.5 gives 6 ·
     * 0.25 · 0.25 = 0.375. evaluateFixed ensures 0 ≤ x ≤ n.
     */
    public static double binomialDist(int x, int n, double prob, boolean cumulative) {
        if (cumulative) {
            return binomialTerm(x, n, prob);
        } else {
            return binomialCoefficient(n, x) * Math.pow(prob, x) * Math.pow(1 - prob, n - x);
        }
    }

    /**
     * Returns the right-tail probability. Chi-square with dof degrees is a gamma law with shape
     * dof/2 evaluated at x/2, and gammaQCdf gives its upper tail. Example: dof = 4, x = 6
     * evaluates gammaQCdf(2, 3) = 4·e^−3 ≈ 0.199.
     */
    public static double chiSquareCdf(double x, long dof) {
        return gammaQCdf(dof / 2.0, x / 2.0);
    }

    /**
     * Inverts chiSquareCdf. x is a right-tail probability: gammaQuantile finds the shape-dof/2
     * gamma point with that upper tail, and doubling converts it back to the chi-square scale.
     */
    public static double chiSquareInv(double x, long dof) {
        x = 2 * gammaQuantile(0.5 * dof, x);
        return x;
    }

    /**
     * Below 101 it uses exact factorial ratios from the table; above, it exponentiates log-gamma
     * differences so n! itself is never formed. Example: n = 5, k = 2 gives 120 / (2 · 6) = 10.
     * Callers keep 0 ≤ k ≤ n, so every table index n − k stays non-negative.
     */
    public static double binomialCoefficient(int n, int k) {
        return n < 101
                ? factorials[n] / (factorials[k] * factorials[n - k])
                : Math.exp(logGamma(n + 1.0) - (logGamma(k + 1.0) + logGamma(n + 1.0 - k)));
    }

    /**
     * Returns the half-width of a two-sided interval: the standard normal point with upper tail
     * p/2, scaled by sd/√n. Example: p = 0.05, sd = 2, n = 16 gives about 1.96 · 2 / 4 ≈ 0.98.
     */
    public static double scaledNormalQuantile(double p, double sd, double n) {
        return normalInvStd(1 - p / 2) * sd / Math.sqrt(n);
    }

    // Smallest number of successes whose cumulative binomial probability reaches p.
    public static double binomialQuantile(int n, double prob, double p) {
        // Keeps a bracket [xLo, xHi] with CDF values pLo and pHi, and picks each next trial by
        // linear interpolation of the CDF toward p, truncated to an integer. Trace for n = 10,
        // prob = 0.5, p = 0.5: the start is x = 5 with CDF 0.623 ≥ p, so xHi becomes 5 and
        // interpolation gives 4. CDF(4) = 0.377 < p and 4 = xHi − 1, so 5 is returned.
        double xLo = 0.0;
        double pLo = 0.0;
        double xHi = n;
        double pHi = 1.0;
        // The initial guess is p·n, truncated toward zero by the cast.
        double x = (int) (p * n);

        for (int iter = 0; iter < 100; iter++) {
            double val = binomialTerm((int) x, n, prob);
            // The factor just under 1 treats a CDF that falls short of p only by rounding as
            // reaching it, so x is not pushed one step too high.
            if (val < 0.999999999999995 * p) {
                // Once the bracket has closed to neighbouring integers, xHi is the smallest value
                // known to reach p.
                if (x >= xHi - 1.0) {
                    return xHi;
                }
                double next = (int) (x + (p - val) / (pHi - val) * (xHi - x));
                xLo = x;
                // If truncation left next no larger than x, the search steps up by one so it
                // always moves.
                x = x >= next ? x + 1.0 : next;
                pLo = val;
            } else {
                // A CDF inside the tolerance band but not above p already qualifies as the answer.
                if (!(val > p)) {
                    return x;
                }
                // x sits just above xLo, whose CDF is short of p, so x is the smallest qualifying
                // integer.
                if (x <= xLo + 1.0) {
                    return x;
                }
                double next = (int) (x + (p - val) / (pLo - val) * (xLo - x));
                xHi = x;
                // Keeps the next trial strictly above xLo so the bracket keeps shrinking.
                x = next <= xLo ? xLo + 1.0 : next;
                pHi = val;
            }
        }
        // NaN is returned when 100 interpolation steps did not settle the bracket.
        return Double.NaN;
    }

    /**
     * Returns the cumulative binomial P(X ≤ x) through its identity with the regularized
     * incomplete beta at 1 − prob, with shapes n − x and x + 1. x = n is certain, and x = 0
     * reduces to (1 − prob)^n; for example, n = 4, prob = 0.5 gives 0.0625.
     */
    public static double binomialTerm(int x, int n, double prob) {
        if (x == n) {
            return 1.0;
        }
        double n1 = n - x;
        if (x == 0) {
            return Math.pow((1 - prob), n1);
        } else {
            return betaIncomplete(n1, x + 1, 1 - prob);
        }
    }

    /**
     * Returns the negative binomial point probability C(x + r − 1, x)·p^r·(1 − p)^x, computed in
     * log space so large x and r do not overflow the gamma terms. x = 0 reduces to p^r; for
     * example, r = 2 and p = 0.5 give 0.25. Fractional r and x work, because only logGamma is
     * used.
     */
    public static double negBinomialPmf(double x, double r, double p) {
        return Math.exp(logGamma(x + r) - (logGamma(r) + logGamma(x + 1)) + (Math.log(p) * r + Math.log(1 - p) * x));
    }

    /**
     * n holds e^(−λx), from which the density is λ·n and the CDF is 1 − n. Example: λ = 2, x = 0.5
     * gives n = e^−1, a density of about 0.736 and a CDF of about 0.632.
     */
    public static double expDist(double x, double lambda, boolean cumulative) {
        double n = Math.exp(-lambda * x);
        if (cumulative == false) {
            return lambda * n;
        } else {
            return 1 - n;
        }
    }

    /**
     * Returns the right-tail F probability as the incomplete beta at d2/(d2 + d1·x), with shapes
     * d2/2 and d1/2. a holds the denominator degrees and b the numerator degrees. x = 0 gives c =
     * 1 and hence 1, the whole upper tail.
     */
    public static double fDistCdf(double x, long dfNum, long dfDen) {
        double a = dfDen;
        double b = dfNum;
        double c = a / (a + b * x);
        return betaIncomplete(a / 2, b / 2, c);
    }

    /**
     * Inverse of fDistCdf for a right-tail probability x. The branch test decides whether to solve
     * for c = d2/(d2 + d1·F) directly, or for v = 1 − c with swapped shapes and probability 1 − x.
     * Apart from x below 0.001, which always takes the direct branch, the solved beta variable
     * stays at or below 0.5. Each branch then converts back: F = d2(1 − c)/(d1·c) or F =
     * d2·v/(d1(1 − v)).
     */
    public static double fDistInv(double x, long dfNum, long dfDen) {
        double a = dfDen;
        double b = dfNum;

        if (betaIncomplete(a / 2, b / 2, 0.5) > x || x < 0.001) {
            x = betaQuantile(a / 2.0, b / 2.0, x);
            x = (a - a * x) / (b * x);
        } else {
            x = betaQuantile(b / 2.0, a / 2.0, 1 - x);
            x = a * x / (b * (1 - x));
        }
        return x;
    }

    /**
     * Computes ½·ln((1 + x)/(1 − x)), which is defined for −1 < x < 1; evaluateFixed rejects the
     * endpoints. Example: x = 0.5 gives ½·ln 3 ≈ 0.549.
     */
    public static double fisherZ(double x) {
        return 0.5 * Math.log((1 + x) / (1 - x));
    }

    /**
     * Inverse of fisherZ, computed as (e^(2x) − 1)/(e^(2x) + 1). Example: 0.549 maps back to about
     * 0.5.
     */
    public static double fisherZInv(double x) {
        double z = Math.exp(2 * x);
        return (z - 1) / (z + 1);
    }

    /**
     * Gamma law with shape alpha and scale beta. The CDF is the lower regularized gamma at x/beta,
     * and the density is evaluated in log space. x = 0 is handled apart because log 0 times (alpha
     * − 1) would be infinite or NaN: the density there is +∞ for alpha < 1, 1/beta for alpha = 1,
     * and 0 above.
     */
    public static double gammaDist(double x, double alpha, double beta, boolean cumulative) {
        if (cumulative) {
            return gammaPCdf(alpha, x / beta);
        } else {
            if (x == 0.0) {
                return alpha < 1.0 ? Double.POSITIVE_INFINITY : alpha == 1.0 ? 1.0 / beta : 0.0;
            }
            return Math.exp(Math.log(x) * (alpha - 1.0) - x / beta - (Math.log(beta) * alpha + logGamma(alpha)));
        }
    }

    /**
     * gammaQuantile works on the upper tail, so p becomes 1 − p, and the unit-scale quantile is
     * multiplied by the scale b. p = 0 therefore asks for upper tail 1, which gives 0, and p = 1
     * asks for upper tail 0, which gives +∞.
     */
    public static double gammaInv(double p, double a, double b) {
        return gammaQuantile(a, 1 - p) * b;
    }

    /**
     * Returns the lower regularized gamma P(a, z) from its power series; non-positive arguments
     * give 0. The region where z exceeds both 1 and a is delegated to 1 − gammaQCdf. gammaQCdf
     * delegates back only when z < 1 or z < a, which is the complementary region, so at most one
     * hand-off happens.
     */
    public static double gammaPCdf(double a, double z) {
        if (z <= 0 || a <= 0) {
            return 0.0;
        }

        if (z > 1 && z > a) {
            return 1 - gammaQCdf(a, z);
        }

        // This is the log of the prefactor z^a·e^(−z)/Γ(a). Below the bound the function returns 0
        // without running the series.
        double result = a * Math.log(z) - z - logGamma(a);

        if (result < -709.782712893384) {
            return 0.0;
        }
        result = Math.exp(result);

        // Sums the series of z^k/((a+1)…(a+k)) starting from 1: r runs through a+1, a+2, … and c
        // is the current term. The loop stops when a term is below about 1.1e−16 of the running
        // sum. Dividing by a at the end turns the prefactor into z^a·e^(−z)/Γ(a + 1).
        double r = a, c = 1, ans = 1;

        do {
            r += 1;
            c *= z / r;
            ans += c;
        } while (c / ans > 1.1102230246251565e-16);

        return ans * result / a;
    }

    /**
     * Returns the upper regularized gamma Q(a, z) by continued fraction. Non-positive arguments
     * give 1, and the region z < 1 or z < a is handed to 1 − gammaPCdf. Example: a = 1 gives Q =
     * e^(−z), so z = 2 returns about 0.135.
     */
    public static double gammaQCdf(double a, double z) {
        if (z <= 0 || a <= 0) {
            return 1;
        }

        if (z < 1 || z < a) {
            return 1 - gammaPCdf(a, z);
        }

        double result = a * Math.log(z) - z - logGamma(a);

        if (result < -709.782712893384) {
            return 0.0;
        }

        result = Math.exp(result);

        // continued fraction expansion
        double k = 1 - a;
        double l = z + k + 1;
        double y = 0;
        // The pkm/qkm pairs are the last two numerators and denominators of the convergents. Each
        // pass forms the next pair by the three-term recurrence, and f = pk/qk is the current
        // estimate.
        double pkm2 = 1;
        double qkm2 = z;
        double pkm1 = z + 1;
        double qkm1 = l * z;
        double f = pkm1 / qkm1;
        double diff;

        do {
            y += 1;
            k += 1;
            l += 2;
            double kl = k * y;
            double pk = pkm1 * l - pkm2 * kl;
            double qk = qkm1 * l - qkm2 * kl;

            // A zero denominator leaves f unchanged and forces another pass by setting diff to 1.
            if (qk != 0.0) {
                double fnew = pk / qk;
                diff = Math.abs((f - fnew) / fnew);
                f = fnew;
            } else {
                diff = 1.0;
            }
            pkm2 = pkm1;
            pkm1 = pk;
            qkm2 = qkm1;
            qkm1 = qk;

            // Once the numerator grows past about 4.5e15, all four recurrence values are scaled
            // down by one common factor. f depends only on their quotients, so it is unaffected
            // while the values stay inside double range.
            if (Math.abs(pk) > 4.503599627370496E15) {
                pkm2 *= 2.220446049250313e-16;
                pkm1 *= 2.220446049250313e-16;
                qkm2 *= 2.220446049250313e-16;
                qkm1 *= 2.220446049250313e-16;
            }
        } while (diff > 1.1102230246251565e-16);

        // The converged fraction times the prefactor z^a·e^(−z)/Γ(a) gives Q.
        return f * result;
    }

    /**
     * Solves gammaQCdf(a, f) = x for f, so x is an upper-tail probability; x below 1e−20 gives +∞
     * and x ≥ 1 gives 0. xLo and xHi bracket the root with Q(xLo) = pLo ≥ x > Q(xHi) = pHi, which
     * relies on Q falling as f grows. xHi starts at a sentinel near the largest double, meaning no
     * upper bound is known yet. The search runs up to 10 Newton steps, then expands upward if
     * needed, then does a bracketed search.
     */
    public static double gammaQuantile(double a, double x) {
        double xHi = 1.7976931348623153E308;
        double pHi = 0.0;
        double xLo = 0.0;
        double pLo = 1.0;
        double eps = 5.551115123125783e-16;
        double f1 = 1.0 / (9.0 * a);

        if (x < 1.0e-20) {
            return Double.POSITIVE_INFINITY;
        }
        if (x >= 1.0) {
            return 0.0;
        }

        // The starting guess is a·(1 − f1 − normalInvStd(x)·√f1)³, a cube-based normal
        // approximation, where f1 = 1/(9a).
        double f = 1 - f1 - normalInvStd(x) * Math.sqrt(f1);
        f = a * f * f * f;

        double lgA = logGamma(a);
        int iter = 0;
        double del;
        // Newton steps from the initial approximation
        for (; iter < 10 && !(f > xHi) && !(f < xLo); f -= del, iter++) {
            double gf = gammaQCdf(a, f);
            // A Q value outside the current bracket values means the Newton path left the bracket,
            // so Newton is abandoned in favour of the bracketed stages.
            if (gf < pHi || gf > pLo) {
                break;
            }

            // The bracket is tightened with each trial point before stepping, so the later stages
            // start from the best bounds found.
            if (gf < x) {
                xHi = f;
                pHi = gf;
            } else {
                xLo = f;
                pLo = gf;
            }

            // This is the log of the gamma density at f. dQ/df is minus the density, so the Newton
            // step divides the residual by −density. A density too small to exponentiate ends
            // Newton early.
            double pdf = (a - 1.0) * Math.log(f) - f - lgA;
            if (pdf < -709.782712893384) {
                break;
            }

            del = (gf - x) / -Math.exp(pdf);

            // Returns once the step is below about 5.6e−16 relative to f; otherwise the loop
            // header applies f −= del.
            if (Math.abs(del / f) < eps) {
                return f;
            }
        }

        // With no upper bound yet, f grows geometrically by 1 + dxLo with dxLo = 0.0625, 0.125,
        // 0.25, … From f = 1 the trials are about 1.0625, 1.195, 1.494, … until Q drops below x. A
        // non-positive f is restarted at 1.
        double dxLo = 0.0625;

        if (xHi == 1.7976931348623153E308) {
            if (f <= 0.0) {
                f = 1.0;
            }

            while (xHi == 1.7976931348623153E308) {
                f = (1.0 + dxLo) * f;
                double gf = gammaQCdf(a, f);
                if (gf < x) {
                    xHi = f;
                    pHi = gf;
                    break;
                }
                dxLo += dxLo;
            }
        }

        // f is placed at fraction dx of the way from xLo to xHi. more counts consecutive moves of
        // the same end, positive for xLo and negative for xHi. A change of side resets dx to 0.5,
        // and the first same-side move sets dx from the bracket's Q values. Longer runs push dx
        // toward the end that has not moved (0.5·dx + 0.5 or 0.5·dx) so that end gets replaced
        // too.
        double dx = 0.5;
        int more = 0;

        for (iter = 0; iter < 400; iter++) {
            f = xLo + dx * (xHi - xLo);

            double gf = gammaQCdf(a, f);

            // The search stops when the bracket's relative width or Q's relative distance from x
            // is below about 5.6e−16, or when f reaches zero. There are at most 400 trials, and
            // the last f is returned either way.
            if (Math.abs((xHi - xLo) / (xLo + xHi)) < eps || Math.abs((gf - x) / x) < eps || f <= 0.0) {
                break;
            }

            if (gf >= x) {
                xLo = f;
                pLo = gf;

                if (more < 0) {
                    more = 0;
                    dx = 0.5;
                } else if (more > 1) {
                    dx = 0.5 * dx + 0.5;
                } else {
                    dx = (x - pHi) / (pLo - pHi);
                }
                more++;
            } else {
                xHi = f;
                pHi = gf;

                if (more > 0) {
                    more = 0;
                    dx = 0.5;
                } else if (more < -1) {
                    dx = 0.5 * dx;
                } else {
                    dx = (x - pHi) / (pLo - pHi);
                }
                more--;
            }
        }

        return f;
    }

    /**
     * CDF 1 − e^(−(x/β)^α); density α·x^(α−1)·e^(−(x/β)^α)/β^α. Example: x = β gives a CDF of 1 −
     * e^(−1) ≈ 0.632 for any α.
     */
    public static double weibullDist(double x, double alpha, double beta, boolean cumulative) {
        if (cumulative) {
            return 1 - Math.exp(-Math.pow(x / beta, alpha));
        } else {
            return alpha * Math.pow(x, alpha - 1) * Math.exp(-Math.pow(x / beta, alpha)) / Math.pow(beta, alpha);
        }
    }

    /**
     * Computes ln Γ(x). Below 13, the recurrence Γ(x+1) = x·Γ(x) moves the argument into [2, 3): z
     * multiplies in factors when shifting down and divides them out when shifting up, and a
     * rational function covers the remaining fraction. From 13 on, Stirling's series is used.
     * Example: x = 4.5 shifts twice, so z = 3.5 · 2.5 = 8.75, leaving ln 8.75 + ln Γ(2.5).
     */
    public static double logGamma(double x) {
        if (x < 13.0) {
            double z = 1.0;
            double a = 0.0;
            double f = x;
            while (f >= 3) {
                a--;
                f = x + a;
                z *= f;
            }
            while (f < 2) {
                z /= f;
                a++;
                f = x + a;
            }
            // Integers end here: for example, x = 3 leaves f = 2 and z = 2, returning ln 2 = ln
            // Γ(3) with no polynomial, since Γ(2) = 1.
            if (f == 2.0) {
                return Math.log(z);
            }

            // f becomes x + a − 2, the shifted argument's offset above 2, which lies in [0, 1).
            f = x + (a - 2);

            return Math.log(z) + f * (((((-1378.2515256912086 * f + -38801.631513463784) * f + -331612.9927388712)
                    * f + -1.162370974927623E06) * f + -1.7217370082083966E06) * f + -853555.6642457654) / ((((((f
                    + -351.81570143652345) * f + -17064.210665188115) * f + -220528.59055385445) * f
                    + -1.1393344436798252E06) * f + -2.5325230717758294E06) * f + -2.0188914143353277E06);
        }

        // Above this bound the result is returned as +∞.
        if (x > 2.556348e305) {
            return Double.POSITIVE_INFINITY;
        }

        // These are the leading Stirling terms (x − ½)·ln x − x + ln √(2π). Above 1e8 the 1/x
        // correction is below double resolution relative to q, so it is skipped.
        double q = (x - 0.5) * Math.log(x) - x + 0.9189385332046728;

        if (x > 1.0e8) {
            return q;
        }

        double p = 1.0 / (x * x);

        // p = 1/x². From 1000 on, the short correction with coefficients 1/12, −1/360 and 1/1260
        // is used; below that, a five-term fitted polynomial is used.
        if (x >= 1000.0) {
            q += ((0.0007936507936507937 * p - 0.002777777777777778) * p + 0.08333333333333333) / x;
        } else {
            q += ((((0.8116141674705085e-3 * p - 0.0005950619042843014) * p + 0.0007936503404577169)
                    * p - 0.002777777777300997) * p + 0.08333333333333319) / x;
        }

        return q;
    }

    /**
     * Returns C(np, x)·C(nt − np, nr − x)/C(nt, nr): x marked items in a draw of nr from nt items,
     * np of which are marked. Up to nt = 100 it uses the factorial table, where every index is at
     * most nt; beyond that, the same ratio in log-gamma form. Example: x = 1, nr = 2, np = 3, nt =
     * 5 gives 3 · 2 / 10 = 0.6.
     */
    public static double hypergeometricPmf(long x, long nr, long np, long nt) {
        if (nt < 101) {
            return (factorials[(int)np] / (factorials[(int)x] * factorials[(int)np - (int)x]))
                    * (factorials[(int)nt - (int)np] / (factorials[(int)nr - (int)x]
                    * factorials[(int)nt - (int)np - ((int)nr - (int)x)]))
                    / (factorials[(int)nt] / (factorials[(int)nr] * factorials[(int)nt - (int)nr]));
        } else {
            return Math.exp(logGamma(np + 1.0) - (logGamma(x + 1.0) + logGamma(np + 1.0 - x))
                    + (logGamma(nt - np + 1.0) - (logGamma(nr - x + 1.0) + logGamma(nt - np + 1.0 - (nr - x))))
                    - (logGamma(nt + 1.0) - (logGamma(nr + 1.0) + logGamma(nt + 1.0 - nr))));
        }
    }

    /**
     * Exponentiates the normal quantile, with mean and stdDev describing ln X.
     */
    public static double lognormalInv(double p, double mean, double stdDev) {
        return Math.exp(mean + stdDev * normalInvStd(p));
    }

    /**
     * Standardizes ln x and passes it to normalCdf; evaluateFixed ensures x is positive.
     */
    public static double lognormalDist(double x, double mean, double stdDev) {
        return normalCdf((Math.log(x) - mean) / stdDev);
    }

    /**
     * The density branch computes e^(−z²/2)/(σ√(2π)); the CDF branch standardizes and calls
     * normalCdf. Example: at x = mean with σ = 1, the density is about 0.399.
     */
    public static double normalDist(double x, double mean, double stdDev, boolean cumulative) {
        if (!cumulative) {
            double z = (x - mean) / stdDev;
            return Math.exp(-0.5 * z * z) / (stdDev * 2.5066282746310007);
        } else {
            return normalCdf((x - mean) / stdDev);
        }
    }

    /**
     * Shifts and scales the standard quantile. Example: p = 0.975, mean 10, sd 2 gives about 10 +
     * 2 · 1.96 = 13.92.
     */
    public static double normalQuantile(double x, double mean, double stdDev) {
        return mean + stdDev * normalInvStd(x);
    }

    /**
     * Computes the standard normal CDF. value/√2 is the error-function argument. For |x| < 1, a
     * rational fit of erf gives ½ + ½·erf. Otherwise the tail is ½·e^(−x²)·num/den with one of two
     * fits split at |x| = 8. That tail is the lower tail for negative x and is subtracted from 1
     * for positive x.
     */
    public static double normalCdf(double value) {
        double x = value * 0.7071067811865476;

        double y = Math.abs(x);

        if (y < 1.0) {
            double z = x * x;
            return 0.5 + 0.5 * (x * ((((9.604973739870516 * z + 90.02601972038427) * z + 2232.005345946843) * z
                    + 7003.325141128051) * z + 55592.30130103949) / (((((z + 33.56171416475031) * z
                    + 521.3579497801527) * z + 4594.323829709801) * z + 22629.000061389095) * z + 49267.39426086359));
        }

        // s = −x² is the tail exponent. If s is below the exponential range, or x is above 8.5,
        // the code skips to the saturated answer of 0 or 1 at the end.
        double s = y * -y;

        if (s >= -709.782712893384 && x <= 8.5) {
            double e = Math.exp(s);
            double num;
            double den;

            if (y < 8.0) {
                num = (((((((2.461969814735305e-10 * y + 0.5641895648310689) * y + 7.463210564422699) * y
                        + 48.63719709856814) * y + 196.5208329560771) * y + 526.4451949954773) * y
                        + 934.5285271719576) * y + 1027.5518868951572) * y + 557.5353353693994;
                den = (((((((y + 13.228195115474499) * y + 86.70721408859897) * y + 354.9377788878199) * y
                        + 975.7085017432055) * y + 1823.9091668790973) * y + 2246.3376081871097) * y
                        + 1656.6630919416134) * y + 557.5353408177277;
            } else {
                num = ((((0.5641895835477551 * y + 1.275366707599781) * y + 5.019050422511805) * y + 6.160210979930536)
                        * y + 7.4097426995044895) * y + 2.9788666537210022;
                den = (((((y + 2.2605286322011726) * y + 9.396035249380015) * y + 12.048953980809666) * y
                        + 17.08144507475659) * y + 9.608968090632859) * y + 3.369076451000815;
            }

            double tail = 0.5 * e * num / den;

            if (x > 0.0) {
                tail = 1.0 - tail;
            }

            // A tail outside [0, 1] is not returned; it falls through to the saturated 0 or 1.
            if (tail >= 0.0 && tail <= 1.0) {
                return tail;
            }
        }
        return x <= 0.0 ? 0.0 : 1.0;
    }

    /**
     * Computes the standard normal quantile. p ≤ 0 and p ≥ 1 return a huge negative or positive
     * sentinel rather than an infinity. The two split points sum to 1, so upper-tail p is
     * reflected to 1 − p and only the lower tail and the centre need fits.
     */
    public static double normalInvStd(double p) {
        // negate stays true for the lower tail, whose formula yields a positive magnitude;
        // reflecting from the upper tail clears it.
        boolean negate = true;

        if (p <= 0) {
            return -1.7976931348623153E308;
        }
        if (p >= 1.0) {
            return 1.7976931348623153E308;
        }

        if (p > 0.8646647167633873) {
            p = 1.0 - p;
            negate = false;
        }

        // In the central region p − ½ carries the sign itself, so negate is not consulted.
        // Example: p = 0.5 gives x = 0 and returns 0.
        if (p > 0.1353352832366127) {
            double x = p - 0.5;
            double y = x * x;
            return 2.5066282746310007 * (x + x * (y * ((((-59.96335010141079 * y + 98.00107541859997) * y
                    + -56.67628574690703) * y + 13.931260938727968) * y + -1.2391658386738125)) / ((((((((y
                    + 1.9544885833814176) * y + 4.676279128988815) * y + 86.36024213908905) * y + -225.46268785411937)
                    * y + 200.26021238006066) * y + -82.03722561683334) * y + 15.90562251262117) * y
                    + -1.1833162112133));
        }

        // In the tails, x = √(−2 ln p), and x − ln(x)/x is a first estimate that the rational term
        // refines. Example: p = 0.01 gives x ≈ 3.035 and x0 ≈ 2.669.
        double x = Math.sqrt(-2.0 * Math.log(p));
        double x0 = x - Math.log(x) / x;
        double z = 1.0 / x;
        double num;
        double den;

        // x < 8 selects the fit for moderate tails; deeper tails use the second coefficient set.
        if (x < 8.0) {
            num = (((((((4.0554489230596245 * z + 31.525109459989388) * z + 57.16281922464213) * z + 44.08050738932008)
                    * z + 14.684956192885803) * z + 2.1866330685079025) * z + -0.1402560791713545) * z
                    + -0.03504246268278482) * z + -0.0008574567851546854;
            den = (((((((z + 15.779988325646675) * z + 45.39076351288792) * z + 41.3172038254672) * z
                    + 15.04253856929075) * z + 2.504649462083094) * z + -0.14218292285478779) * z
                    + -0.03808064076915783) * z + -0.0009332594808954574;
        } else {
            num = (((((((3.2377489177694603 * z + 6.915228890689842) * z + 3.9388102529247444) * z
                    + 1.3330346081580755) * z + 0.20148538954917908) * z + 0.012371663481782003) * z
                    + 0.00030158155350823543) * z + 2.6580697468673755e-06) * z + 6.239745391849833e-09;
            den = (((((((z + 6.02427039364742) * z + 3.6798356385616087) * z + 1.3770209948908132) * z
                    + 0.21623699359449663) * z + 0.013420400608854318) * z + 0.00032801446468212774) * z
                    + 2.8924786474538068e-06) * z + 6.790194080099813e-09;
        }

        double r = x0 - z * num / den;
        if (negate) {
            r = -r;
        }
        return r;
    }

    /**
     * zScore itself does not check sd; evaluateFixed rejects sd ≤ 0 before calling it.
     */
    public static double zScore(double x, double mean, double stdDev) {
        return (x - mean) / stdDev;
    }

    /**
     * Returns the upper tail P(T > x) for x ≥ 0, computed as the CDF at −x, times tails (1 or 2)
     * for a two-sided value. dof above 10,000,000 is clamped to that value before tDistCdf's
     * series.
     */
    public static double tDist(double x, long dof, long tails) {
        if (dof > 10000000) {
            dof = 10000000;
        }

        return tDistCdf(dof, -x) * tails;
    }

    /**
     * Two-tailed inverse: the probability is halved, tDistInv returns the negative lower-tail
     * point, and the sign is flipped. Example: x = 0.05 with dof 4 asks for 0.025, gets about
     * −2.78, and returns 2.78. dof is clamped to 100,000,000.
     */
    public static double tInv(double x, long dof) {
        if (dof > 100000000) {
            dof = 100000000;
        }
        x = -tDistInv(dof, x / 2.0);
        return x;
    }

    /**
     * Cumulative P(X ≤ x) equals the upper regularized gamma Q(x + 1, mean). The point probability
     * is mean^x·e^(−mean)/x!, using the table up to x = 100 and log form beyond. Example: mean =
     * 2, x = 1 gives 2·e^(−2) ≈ 0.271.
     */
    public static double poissonDist(long x, double mean, boolean cumulative) {
        if (cumulative) {
            return gammaQCdf(x + 1, mean);
        } else {
            if (x < 101) {
                return Math.pow(mean, x) * Math.exp(-mean) / factorials[(int)x];
            } else {
                return Math.exp(Math.log(mean) * x + -mean - logGamma(x + 1));
            }
        }
    }

    /**
     * Computes Γ(x) for large x by Stirling's formula √(2π)·x^(x−½)·e^(−x), times a short series
     * in 1/x.
     */
    private static double stirlingApprox(double x) {
        double w = 1.0 / x;
        double series = 1.0 + w * ((((0.0007873113957930937 * w + -0.00022954996161337813) * w + -0.0026813261780578124)
                * w + 0.0034722222160545866) * w + 0.08333333333334822);
        double e = Math.exp(x);
        double y;
        if (x > 143.01608) {
            // split the power to avoid overflow
            double v = Math.pow(x, 0.5 * x - 0.25);
            // v·v equals x^(x − ½); dividing one factor by e^x before multiplying keeps the
            // intermediate finite.
            y = v * (v / e);
        } else {
            y = Math.pow(x, x - 0.5) / e;
        }
        return 2.5066282746310007 * y * series;
    }

    /**
     * Computes Γ(x). NaN and +∞ pass through, −∞ gives NaN, and |x| above 33 goes to
     * stirlingApprox. Otherwise the recurrence moves x into [2, 3), a collects the factors, and a
     * rational function finishes. Example: 4.5 yields a = 3.5 · 2.5 = 8.75 at x = 2.5, then 8.75 ·
     * Γ(2.5) ≈ 11.63.
     */
    public static double gammaFunction(double x) {
        int i = 1;
        double a;

        if (Double.isNaN(x)) {
            return x;
        } else if (x >= Double.POSITIVE_INFINITY) {
            return x;
        } else if (x <= Double.NEGATIVE_INFINITY) {
            return Double.NaN;
        }

        if (Math.abs(x) > 33.0) {
            return i * stirlingApprox(x);
        }

        a = 1.0;

        while (x >= 3.0) {
            x--;
            a *= x;
        }

        while (x < 2.0) {
            // Near zero, Γ(x) ≈ 1/(x(1 + γx)) with Euler's constant γ, applied to the factors
            // gathered so far; exactly zero gives NaN.
            if (x < 1.0e-9) {
                if (x == 0) {
                    return Double.NaN;
                }
                return a / ((1 + 0.5772156649015329 * x) * x);
            }
            a /= x;
            x++;
        }

        // Integers end here with a already holding the result: for example, 4 gives a = 3 · 2 = 6
        // = Γ(4).
        if (x == 2) {
            return a;
        }
        x -= 2;

        return a * ((((((0.00016011952247675185 * x + 0.0011913514700658638) * x + 0.010421379756176158) * x
                + 0.04763678004571372) * x + 0.20744822764843598) * x + 0.4942148268014971) * x + 1.0)
                / (((((((-2.3158187332412014e-05 * x + 0.0005396055804933034) * x + -0.004456419138517973) * x
                + 0.011813978522206043) * x + 0.035823639860549865) * x + -0.23459179571824335) * x
                + 0.0714304917030273) * x + 1.0);
    }

    /**
     * Returns n!/(n − k)!, from the table for n ≤ 100 and from log-gamma otherwise. Example: n =
     * 5, k = 2 gives 120/6 = 20.
     */
    public static double permutation(int n, int k) {
        return n < 101
                ? factorials[n] / factorials[n - k]
                : Math.exp(logGamma(n + 1.0) - logGamma(n + 1.0 - k));
    }

    /**
     * Computes the regularized incomplete beta I_x(alpha, beta). Negative shapes or x outside [0,
     * 1] give NaN, and x = 0 or 1 give 0 or 1. A small beta·x uses betaSeries directly. Otherwise,
     * above the mean alpha/(alpha + beta) the complement I_(1−x)(beta, alpha) is computed, and
     * flag marks that the result is 1 minus it. The work is then a series on the complement, or a
     * continued fraction times the prefactor x^a(1−x)^b/(a·B(a, b)).
     */
    public static double betaIncomplete(double alpha, double beta, double x) {
        double value;
        boolean flag;

        if (alpha < 0 || beta < 0 || x < 0.0 || x > 1.0) {
            return Double.NaN;
        }

        if (x == 0.0) {
            return 0.0;
        }
        if (x == 1.0) {
            return 1.0;
        }

        flag = false;
        if (beta * x <= 1.0 && x <= 0.95) {
            value = betaSeries(alpha, beta, x);
        } else {
            double a, b, x1, xc;
            if (x > (alpha / (alpha + beta))) {
                flag = true;
                a = beta;
                b = alpha;
                xc = x;
                x1 = 1.0 - x;
            } else {
                a = alpha;
                b = beta;
                xc = 1.0 - x;
                x1 = x;
            }

            // Only the swapped case retries the series. Unswapped, x1 and b are the original x and
            // beta, which already failed that test.
            if (flag && b * x1 <= 1.0 && x1 <= 0.95) {
                value = betaSeries(a, b, x1);
            } else {
                double fraction;
                // The sign of x1(a + b − 2) − (a − 1) picks the form: negative uses the fraction
                // in x, and otherwise the fraction in x/(1 − x), whose result is divided by xc = 1
                // − x1.
                if (x1 * (a + b - 2.0) - (a - 1.0) < 0.0) {
                    fraction = betaContinuedFraction1(a, b, x1);
                } else {
                    fraction = betaContinuedFraction2(a, b, x1) / xc;
                }

                double t1 = a * Math.log(x1);
                double t2 = b * Math.log(xc);

                // Direct evaluation is used when a + b is below 171.62 and both log powers are
                // within ±709.78. Otherwise the product is assembled as a sum of logs and
                // exponentiated, with a log below about −708.4 returned as 0.
                if (a + b < 171.6243769563027
                        && Math.abs(t1) < 709.782712893384
                        && Math.abs(t2) < 709.782712893384) {
                    value = Math.pow(xc, b) * Math.pow(x1, a) / a * fraction
                            * (gammaFunction(a + b) / (gammaFunction(a) * gammaFunction(b)));
                } else {
                    value = t1 + (t2
                            + logGamma(a + b)
                            - logGamma(a)
                            - logGamma(b)
                            + Math.log(fraction / a));
                    if (value < -708.3964185322641) {
                        value = 0.0;
                    } else {
                        value = Math.exp(value);
                    }
                }
            }
        }

        // In the complemented case, a tiny complement becomes the largest double below 1 rather
        // than 1.0 itself.
        if (flag) {
            if (value <= 1.1102230246251565e-16) {
                value = 0.9999999999999999;
            } else {
                value = 1.0 - value;
            }
        }

        return value;
    }

    /**
     * Evaluates the incomplete-beta continued fraction two terms per pass: a negative coefficient
     * from k1..k4 and a positive one from k5..k8, each fed into the three-term recurrence on
     * numerators pk and denominators qk. It returns once successive convergents differ by less
     * than about 3.3e−16 relatively, or after 300 passes with the last estimate.
     */
    private static double betaContinuedFraction1(double a, double b, double x) {
        double pkm1 = 1.0;
        double pkm2 = 0.0;
        double qkm1 = 1.0;
        double qkm2 = 1.0;
        double k1 = a;
        double k2 = a + b;
        double k3 = a;
        double k4 = a + 1.0;
        double k5 = 1.0;
        double k6 = b - 1.0;
        double k7 = a + 1.0;
        double k8 = a + 2.0;
        double r = 1.0;
        double ans = 1.0;
        double thresh = 3.3306690738754696e-16;
        int n = 0;

        do {
            double xk = -(x * k1 * k2) / (k3 * k4);
            double pk = pkm1 + pkm2 * xk;
            double qk = qkm1 + qkm2 * xk;
            pkm2 = pkm1;
            pkm1 = pk;
            qkm2 = qkm1;
            qkm1 = qk;

            xk = x * k5 * k6 / (k7 * k8);
            pk = pkm1 + pkm2 * xk;
            qk = qkm1 + qkm2 * xk;
            pkm2 = pkm1;
            pkm1 = pk;
            qkm2 = qkm1;
            qkm1 = qk;

            // A zero denominator keeps the previous r, and a zero r forces another pass instead of
            // dividing by zero.
            if (qk != 0.0) {
                r = pk / qk;
            }
            double t;
            if (r != 0.0) {
                t = Math.abs((ans - r) / r);
                ans = r;
            } else {
                t = 1.0;
            }
            if (t < thresh) {
                return ans;
            }

            k1 += 1.0;
            k2 += 1.0;
            k3 += 2.0;
            k4 += 2.0;
            k5 += 1.0;
            k6 -= 1.0;
            k7 += 2.0;
            k8 += 2.0;

            // Both rescalings multiply all four values by the same factor, so pk/qk is unchanged
            // while the values stay in double range: large ones are multiplied by about 2.2e−16
            // and tiny ones by about 4.5e15.
            if (Math.abs(qk) + Math.abs(pk) > 4.503599627370496E15) {
                pkm2 *= 2.220446049250313e-16;
                pkm1 *= 2.220446049250313e-16;
                qkm2 *= 2.220446049250313e-16;
                qkm1 *= 2.220446049250313e-16;
            }

            if (Math.abs(qk) < 2.220446049250313e-16 || Math.abs(pk) < 2.220446049250313e-16) {
                pkm2 *= 4.503599627370496E15;
                pkm1 *= 4.503599627370496E15;
                qkm2 *= 4.503599627370496E15;
                qkm1 *= 4.503599627370496E15;
            }
        } while (++n < 300);

        return ans;
    }

    /**
     * Same recurrence, rescaling and stopping rules as betaContinuedFraction1, but in z = x/(1 −
     * x): k2 counts down from b − 1 and k6 up from a + b. betaIncomplete divides this result by 1
     * − x.
     */
    private static double betaContinuedFraction2(double a, double b, double x) {
        double pkm1 = 1.0;
        double pkm2 = 0.0;
        double qkm1 = 1.0;
        double qkm2 = 1.0;
        double k1 = a;
        double k2 = b - 1.0;
        double k3 = a;
        double k4 = a + 1.0;
        double k5 = 1.0;
        double k6 = a + b;
        double k7 = a + 1.0;
        double k8 = a + 2.0;
        double r = 1.0;
        double ans = 1.0;
        double z = x / (1.0 - x);
        double thresh = 3.3306690738754696e-16;
        int n = 0;

        do {
            double xk = -(z * k1 * k2) / (k3 * k4);
            double pk = pkm1 + pkm2 * xk;
            double qk = qkm1 + qkm2 * xk;
            pkm2 = pkm1;
            pkm1 = pk;
            qkm2 = qkm1;
            qkm1 = qk;

            xk = z * k5 * k6 / (k7 * k8);
            pk = pkm1 + pkm2 * xk;
            qk = qkm1 + qkm2 * xk;
            pkm2 = pkm1;
            pkm1 = pk;
            qkm2 = qkm1;
            qkm1 = qk;

            if (qk != 0.0) {
                r = pk / qk;
            }
            double t;
            if (r != 0.0) {
                t = Math.abs((ans - r) / r);
                ans = r;
            } else {
                t = 1.0;
            }
            if (t < thresh) {
                return ans;
            }

            k1 += 1.0;
            k2 -= 1.0;
            k3 += 2.0;
            k4 += 2.0;
            k5 += 1.0;
            k6 += 1.0;
            k7 += 2.0;
            k8 += 2.0;

            if (Math.abs(qk) + Math.abs(pk) > 4.503599627370496E15) {
                pkm2 *= 2.220446049250313e-16;
                pkm1 *= 2.220446049250313e-16;
                qkm2 *= 2.220446049250313e-16;
                qkm1 *= 2.220446049250313e-16;
            }

            if (Math.abs(qk) < 2.220446049250313e-16 || Math.abs(pk) < 2.220446049250313e-16) {
                pkm2 *= 4.503599627370496E15;
                pkm1 *= 4.503599627370496E15;
                qkm2 *= 4.503599627370496E15;
                qkm1 *= 4.503599627370496E15;
            }
        } while (++n < 300);

        return ans;
    }

    /**
     * Power series for I_x(alpha, beta), used when beta·x ≤ 1 and x ≤ 0.95. t tracks (1 − beta)(2
     * − beta)…(k − beta)·x^k/k!. Terms t/(alpha + k) are added until one drops below about
     * 1.1e−16/alpha. The sum 1/alpha + Σ is then multiplied by x^alpha/B(alpha, beta), either
     * directly or in log form as in betaIncomplete.
     */
    private static double betaSeries(double alpha, double beta, double x) {
        double value;

        double xai = 1.0 / alpha;
        double u = (1.0 - beta) * x;
        double v = u / (alpha + 1.0);
        double t1 = v;
        double t = u;
        double k = 2.0;
        double z = 0.0;
        double tol = 1.1102230246251565e-16 * xai;

        while (Math.abs(v) > tol) {
            t *= (k - beta) * x / k;
            v = t / (alpha + k);
            z += v;
            k += 1.0;
        }

        double sum = z + (t1 + xai);
        double logX = alpha * Math.log(x);

        if (alpha + beta < 171.6243769563027
                && Math.abs(logX) < 709.782712893384) {
            value = sum * (gammaFunction(alpha + beta) / (gammaFunction(alpha) * gammaFunction(beta))) * Math.pow(x, alpha);
        } else {
            value = logGamma(alpha + beta)
                    - logGamma(alpha)
                    - logGamma(beta) + logX + Math.log(sum);

            if (value < -708.3964185322641) {
                value = 0.0;
            } else {
                value = Math.exp(value);
            }
        }

        return value;
    }

    /**
     * Solves betaIncomplete(a, b, x) = p for x; p ≤ 0 gives 0 and p ≥ 1 gives 1. The start comes
     * from a normal approximation when both shapes exceed 1, and from the mean a/(a + b)
     * otherwise. The search then runs adaptive halving until the bracket or residual is within
     * eps, one round of up to 8 Newton steps, and halving again with a tightened eps. flag means
     * the complementary problem is being solved, and x is flipped at the end.
     */
    public static double betaQuantile(double a, double b, double p) {
        if (p <= 0.0) {
            return 0.0;
        }
        if (p >= 1.0) {
            return 1.0;
        }

        // x0/y0 and x1/y1 are the bracket ends and their beta values, starting at the whole
        // interval [0, 1] with values 0 and 1.
        double x0 = 0.0;
        double y0 = 0.0;
        double x1 = 1.0;
        double y1 = 1.0;
        // newtonDone allows a single Newton round; useNewton tells the search loop whether to skip
        // halving.
        boolean newtonDone = false;
        boolean useNewton = false;
        boolean flag;
        double x;

        found: {
            double eps;
            double aa;
            double bb;
            double target;
            double y;

            // When both shapes exceed 1, p above ½ is mapped to the complementary problem with
            // swapped shapes and target 1 − p, so the target is at most ½.
            if (!(a <= 1.0) && !(b <= 1.0)) {
                eps = 0.0001;
                double val = -normalInvStd(p);

                if (p > 0.5) {
                    flag = true;
                    aa = b;
                    bb = a;
                    target = 1.0 - p;
                    val = -val;
                } else {
                    flag = false;
                    aa = a;
                    bb = b;
                    target = p;
                }

                // lambda, h and w form the normal-based approximation; w is the log-scale shift in
                // the guess x = aa/(aa + bb·e^w).
                double lambda = (val * val - 3.0) / 6.0;
                double h = 2.0 / (1.0 / (2.0 * aa - 1.0) + 1.0 / (2.0 * bb - 1.0));
                double w = 2.0 * (val * Math.sqrt(h + lambda) / h - (1.0 / (2.0 * bb - 1.0) - 1.0 / (2.0 * aa - 1.0))
                        * (lambda + 0.8333333333333334 - 2.0 / (3.0 * h)));

                if (w < -708.3964185322641 && 1.0 <= 0.0) {
                    x = 0.0;
                    break found;
                }

                x = aa / (aa + bb * Math.exp(w));
                y = betaIncomplete(aa, bb, x);

                // A guess whose beta value is within 20% of the target goes straight to Newton;
                // otherwise halving starts from it.
                if (Math.abs((y - target) / target) < 0.2) {
                    useNewton = true;
                }
            } else {
                // With a shape at or below 1, eps starts at 1e−6 instead of 1e−4, and no mirroring
                // is done up front.
                eps = 1.0e-6;
                flag = false;
                aa = a;
                bb = b;
                target = p;
                x = aa / (aa + bb);
                y = betaIncomplete(aa, bb, x);
            }

            search: while (true) {
                if (!useNewton) {
                    // interval halving
                    int direction = 0;
                    // temp is the fraction of the bracket at which the next trial is placed.
                    // direction counts consecutive moves of the same end, positive for x0 and
                    // negative for x1.
                    double temp = 0.5;
                    for (int iter = 0; iter < 100; iter++) {
                        // The first pass reuses the guess and its y, so only the bracket update
                        // below runs.
                        if (iter != 0) {
                            x = x0 + temp * (x1 - x0);
                            // A trial at exactly 1 is nudged to the largest double below 1. A
                            // trial at 0 is retried at the bracket midpoint, and if that is still
                            // 0 the answer is 0.
                            if (x == 1.0) {
                                x = 0.9999999999999999;
                            }
                            if (x == 0.0) {
                                temp = 0.5;
                                x = x0 + temp * (x1 - x0);
                                if (x == 0.0 && x <= 0.0) {
                                    x = 0.0;
                                    break search;
                                }
                            }
                            y = betaIncomplete(aa, bb, x);
                            // A relative bracket width or a relative residual below eps hands over
                            // to the Newton stage.
                            if (Math.abs((x1 - x0) / (x1 + x0)) < eps) {
                                useNewton = true;
                                continue search;
                            }
                            if (Math.abs((y - target) / target) < eps) {
                                useNewton = true;
                                continue search;
                            }
                        }

                        // y below target moves the lower end. Right after a change of side, temp
                        // resets to ½; early moves set temp from the y values, and longer runs
                        // push it toward the other end (½·temp + ½, then 1 − (1 − temp)²).
                        if (y < target) {
                            x0 = x;
                            y0 = y;
                            if (direction < 0) {
                                direction = 0;
                                temp = 0.5;
                            } else if (direction > 3) {
                                temp = 1.0 - (1.0 - temp) * (1.0 - temp);
                            } else if (direction > 1) {
                                temp = 0.5 * temp + 0.5;
                            } else {
                                temp = (target - y) / (y1 - y0);
                            }
                            direction++;
                            // Once the lower end passes 0.75 the problem is mirrored: the shapes
                            // swap, the target becomes its complement, x becomes 1 − x, flag
                            // flips, and the bracket restarts at [0, 1].
                            if (x0 > 0.75) {
                                if (flag) {
                                    flag = false;
                                    aa = a;
                                    bb = b;
                                    target = p;
                                } else {
                                    flag = true;
                                    aa = b;
                                    bb = a;
                                    target = 1.0 - p;
                                }
                                x = 1.0 - x;
                                y = betaIncomplete(aa, bb, x);
                                x0 = 0.0;
                                y0 = 0.0;
                                x1 = 1.0;
                                y1 = 1.0;
                                continue search;
                            }
                        } else {
                            x1 = x;
                            // In the mirrored problem, an upper end below about 1.1e−16 stops with
                            // x = 0, which the final flip turns into the largest double below 1.
                            if (flag && x1 < 1.1102230246251565e-16) {
                                x = 0.0;
                                break search;
                            }
                            y1 = y;
                            // y at or above target moves the upper end, with mirrored rules for
                            // temp (½·temp, then temp²).
                            if (direction > 0) {
                                direction = 0;
                                temp = 0.5;
                            } else if (direction < -3) {
                                temp *= temp;
                            } else if (direction < -1) {
                                temp = 0.5 * temp;
                            } else {
                                temp = (y - target) / (y1 - y0);
                            }
                            direction--;
                        }
                        // A lower end that has reached 1 ends the search just below 1.
                        if (x0 >= 1.0) {
                            x = 0.9999999999999999;
                            break search;
                        }
                    }
                    // After 100 halving passes without hand-over, a positive x restarts the search
                    // loop; otherwise the answer is 0.
                    if (x > 0.0) {
                        continue;
                    }
                    x = 0.0;
                    break;
                }

                // Reaching this point a second time, after the tightened halving round, ends the
                // search.
                if (newtonDone) {
                    break;
                }
                newtonDone = true;

                // Newton iterations
                double lgm = logGamma(aa + bb) - logGamma(aa) - logGamma(bb);
                // lgm is ln(1/B(aa, bb)), so logDensity below is the log of the beta density at x,
                // the derivative each Newton step divides by.
                for (int iter = 0; iter < 8; iter++) {
                    if (iter != 0) {
                        y = betaIncomplete(aa, bb, x);
                    }
                    // A y outside the bracket values snaps x back to that end; otherwise the point
                    // narrows the bracket.
                    if (y < y0) {
                        x = x0;
                        y = y0;
                    } else if (y > y1) {
                        x = x1;
                        y = y1;
                    } else if (y < target) {
                        x0 = x;
                        y0 = y;
                    } else {
                        x1 = x;
                        y1 = y;
                    }

                    if (x == 1.0 || x == 0.0) {
                        break;
                    }

                    // A density too small to exponentiate ends the whole search with the current
                    // x. A density too large ends only Newton, and the tightened halving finishes
                    // the job.
                    double logDensity = (aa - 1.0) * Math.log(x) + (bb - 1.0) * Math.log(1.0 - x) + lgm;
                    if (logDensity < -708.3964185322641) {
                        break search;
                    }
                    if (logDensity > 709.782712893384) {
                        break;
                    }

                    double step = (y - target) / Math.exp(logDensity);
                    double xc = x - step;

                    // A Newton step that would leave the bracket is replaced by a point part of
                    // the way toward the end it crossed, scaled by x's relative position in the
                    // bracket. A pull-back that reaches 0 or 1 ends Newton.
                    if (xc <= x0) {
                        y = (x - x0) / (x1 - x0);
                        xc = x0 + 0.5 * y * (x - x0);
                        if (xc <= 0.0) {
                            break;
                        }
                    }
                    if (xc >= x1) {
                        y = (x1 - x) / (x1 - x0);
                        xc = x1 - 0.5 * y * (x1 - x);
                        if (xc >= 1.0) {
                            break;
                        }
                    }

                    x = xc;

                    // Converged when the step is below about 1.4e−14 relative to x.
                    if (Math.abs(step / x) < 1.4210854715202004e-14) {
                        break search;
                    }
                }
                // Newton did not converge, so halving runs again with eps of about 2.8e−14, after
                // which the loop ends at the newtonDone check.
                eps = 2.842170943040401e-14;
                useNewton = false;
            }
        }

        // Undoes the mirroring; an x at or below about 1.1e−16 flips to the largest double below 1
        // rather than 1.0.
        if (flag) {
            if (x <= 1.1102230246251565e-16) {
                x = 0.9999999999999999;
            } else {
                x = 1.0 - x;
            }
        }
        return x;
    }

    /**
     * Computes the Student t CDF. t = 0 gives ½, and t < −2 uses the beta form ½·I_(dof/(dof +
     * t²))(dof/2, ½). Otherwise |t| is used: odd dof adds the arctangent of |t|/√dof to a finite
     * series, even dof uses the series alone, and ½·result is added to or subtracted from ½.
     * Example: dof = 3, t = 1 gives (π/6 + 0.433)·2/π ≈ 0.609, so the CDF is 0.5 + 0.305 ≈ 0.805.
     */
    public static double tDistCdf(long dof, double t) {
        if (t == 0) {
            return 0.5;
        }

        if (t < -2.0) {
            double x = dof;
            return 0.5 * betaIncomplete(0.5 * x, 0.5, x / (x + t * t));
        }

        double p;
        if (t < 0.0) {
            p = -t;
        } else {
            p = t;
        }

        double x = dof;
        double z = 1.0 + p * p / x;
        double result;

        if ((dof & 1L) != 0L) {
            double xsqk = p / Math.sqrt(x);
            double angle = Math.atan(xsqk);
            if (dof > 1L) {
                double f = 1.0;
                double tz = 1.0;
                long k = 3L;
                double j = 1.0;
                // Each term tz multiplies in a ratio (k − 1)/(z·k). The loop stops at k = dof − 2,
                // or when a term falls below about 1.1e−16 of the sum f.
                while (k <= dof - 2L && !(tz / f <= 1.1102230246251565e-16)) {
                    if (j > 1.0) {
                        tz *= Math.pow((k - 1L) / (z * k), j);
                    } else {
                        tz *= (k - 1L) / (z * k);
                    }
                    f += j * tz;
                    k = (long) (k + j * 2.0);
                    // Once k passes 10000·j, j grows tenfold. Each later pass advances k by 2j,
                    // raises the ratio to the power j, and adds j·tz as a block standing for j
                    // terms.
                    if (k > 10000.0 * j) {
                        j *= 10.0;
                    }
                }
                angle += f * xsqk / z;
            }
            result = angle * 0.6366197723675814;
        } else {
            double f = 1.0;
            double tz = 1.0;
            long k = 2L;
            double j = 1.0;
            while (k <= dof - 2L && !(tz / f <= 1.1102230246251565e-16)) {
                if (j > 1.0) {
                    tz *= Math.pow((k - 1L) / (z * k), j);
                } else {
                    tz *= (k - 1L) / (z * k);
                }
                f += j * tz;
                k = (long) (k + j * 2.0);
                if (k > 10000.0 * j) {
                    j *= 10.0;
                }
            }
            // For even dof, the half-probability is f·|t|/√(z·dof), where z = 1 + t²/dof.
            result = f * p / Math.sqrt(z * x);
        }

        if (t < 0.0) {
            result = -result;
        }
        return 0.5 + 0.5 * result;
    }

    /**
     * Inverts tDistCdf. For 0.25 < prob < 0.75 it solves the beta form of the central probability
     * |1 − 2·prob| and converts with t² = df·w/(1 − w); prob = ½ gives 0. In the tails, prob is
     * reflected below ½, the beta quantile of 2·prob with shapes (df/2, ½) gives a = df/(df + t²),
     * and t = √(df/a − df) is negated for the lower tail.
     */
    public static double tDistInv(long df, double prob) {
        double x = df;

        if (prob > 0.25 && prob < 0.75) {
            if (prob == 0.5) {
                return (0.0);
            }
            double dw = betaQuantile(0.5, 0.5 * x, Math.abs(1.0 - 2.0 * prob));
            double t = Math.sqrt(x * dw / (1 - dw));

            if (prob < 0.5) {
                t = -t;
            }
            return t;
        }

        boolean neg = true;
        if (prob >= 0.5) {
            neg = false;
            prob = 1.0 - prob;
        }

        double a = betaQuantile(0.5 * x, 0.5, 2.0 * prob);

        // An a so small that df/a would exceed the double range returns the matching infinity.
        if (1.7976931348623153E308 * a < x) {
            return !neg ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
        }

        double y = Math.sqrt(x / a - x);

        if (neg) {
            y = -y;
        }
        return y;
    }

    // Registers the statistical functions by their function index.
    StatisticalFunction() {
        // The first 31 instances cover opcodes 0 to 30 of evaluateFixed, each with its own index.
        // The last three repeat opcodes 0 to 2, which the evaluate switch also handles. Every
        // instance gets the same flags value.
        new StatisticalFunction((short) 273, (byte) 0).flags = 4128;
        new StatisticalFunction((short) 278, (byte) 1).flags = 4128;
        new StatisticalFunction((short) 274, (byte) 2).flags = 4128;
        new StatisticalFunction((short) 275, (byte) 3).flags = 4128;
        new StatisticalFunction((short) 280, (byte) 4).flags = 4128;
        new StatisticalFunction((short) 281, (byte) 5).flags = 4128;
        new StatisticalFunction((short) 282, (byte) 6).flags = 4128;
        new StatisticalFunction((short) 286, (byte) 7).flags = 4128;
        new StatisticalFunction((short) 287, (byte) 8).flags = 4128;
        new StatisticalFunction((short) 289, (byte) 9).flags = 4128;
        new StatisticalFunction((short) 290, (byte) 10).flags = 4128;
        new StatisticalFunction((short) 291, (byte) 11).flags = 4128;
        new StatisticalFunction((short) 293, (byte) 12).flags = 4128;
        new StatisticalFunction((short) 294, (byte) 13).flags = 4128;
        new StatisticalFunction((short) 295, (byte) 14).flags = 4128;
        new StatisticalFunction((short) 296, (byte) 15).flags = 4128;
        new StatisticalFunction((short) 297, (byte) 16).flags = 4128;
        new StatisticalFunction((short) 300, (byte) 17).flags = 4128;
        new StatisticalFunction((short) 301, (byte) 18).flags = 4128;
        new StatisticalFunction((short) 332, (byte) 19).flags = 4128;
        new StatisticalFunction((short) 302, (byte) 20).flags = 4128;
        new StatisticalFunction((short) 283, (byte) 21).flags = 4128;
        new StatisticalFunction((short) 284, (byte) 22).flags = 4128;
        new StatisticalFunction((short) 306, (byte) 23).flags = 4128;
        new StatisticalFunction((short) 310, (byte) 24).flags = 4128;
        new StatisticalFunction((short) 316, (byte) 25).flags = 4128;
        new StatisticalFunction((short) 271, (byte) 26).flags = 4128;
        new StatisticalFunction((short) 276, (byte) 27).flags = 4128;
        new StatisticalFunction((short) 299, (byte) 28).flags = 4128;
        new StatisticalFunction((short) 277, (byte) 29).flags = 4128;
        new StatisticalFunction((short) 292, (byte) 30).flags = 4128;
        new StatisticalFunction((short) 270, (byte) 0).flags = 4128;
        new StatisticalFunction((short) 272, (byte) 1).flags = 4128;
        new StatisticalFunction((short) 324, (byte) 2).flags = 4128;
        // CHITEST, FTEST and TTEST take their two arrays, ZTEST its first, as ranges or arrays
        for (short code : new short[] {306, 310, 316}) {
            registry.byCode[code].markRefArg(1);
            registry.byCode[code].markRefArg(2);
        }
        registry.byCode[324].markRefArg(1);
    }

    StatisticalFunction(short index, byte opcode) {
        super(index);
        this.opcode = opcode;
    }

    static {
        // Runs once at class load: each entry is the previous one times i, for example 5! = 24 · 5
        // = 120.
        factorials = new double[101];
        factorials[0] = 1;

        for (int i = 1; i < 101; i++) {
            factorials[i] = factorials[i - 1] * i;
        }
    }

    /**
     * Entry point for variable argument counts: the arguments sit in consecutive cells from
     * cellIndex, argCount gives how many, and the result or an error replaces the first cell.
     * Opcodes 0 and 1 read alpha and beta from the second and third cells, with min and max
     * optional. Opcode 2 passes its first argument through the context's accumulate. Other opcodes
     * do nothing.
     */
    @Override
    public void evaluate(EvalContext evalContext, Cell[] cells, int cellIndex, int argCount) {
        switch (opcode) {
            case 0: {
                Cell result = cells[cellIndex];
                if (evalContext.evaluateNumbers(argCount, cellIndex)) {
                    // min defaults to 0 with fewer than 4 arguments, and max defaults to 1 unless
                    // exactly 5 are given, so with 4 arguments only min comes from the cells.
                    // Example: (3, 2, 5, 2, 4) rescales x = 3 to 0.5.
                    double min = argCount < 4 ? 0.0 : cells[cellIndex + 3].number;
                    double max = argCount != 5 ? 1.0 : cells[cellIndex + 4].number;
                    double x = result.number;
                    double alpha = cells[cellIndex + 1].number;
                    double beta = cells[cellIndex + 2].number;
                    // Non-positive shapes, an empty or reversed interval, or x outside [min, max]
                    // give error 6.
                    if (!(alpha <= 0.0) && !(beta <= 0.0) && !(min >= max) && !(x < min) && !(x > max)) {
                        result.number = scaledBetaCdf(x, alpha, beta, min, max);
                        break;
                    }
                    result.setError((short) 6);
                }
                break;
            }
            case 1: {
                Cell result = cells[cellIndex];
                if (!evalContext.evaluateNumbers(argCount, cellIndex)) {
                    break;
                }
                double min = argCount < 4 ? 0.0 : cells[cellIndex + 3].number;
                double max = argCount != 5 ? 1.0 : cells[cellIndex + 4].number;
                double p = result.number;
                double alpha = cells[cellIndex + 1].number;
                double beta = cells[cellIndex + 2].number;
                // p must lie in (0, 1]: p = 1 is accepted and p = 0 is not.
                if (!(alpha <= 0.0) && !(beta <= 0.0) && !(min >= max) && !(p <= 0.0) && !(p > 1.0)) {
                    result.number = scaledBetaInv(p, alpha, beta, min, max);
                    break;
                }
                result.setError((short) 6);
                break;
            }
            case 2: {
                // The accumulator is created once per context and reused, so the fields set below
                // overwrite the previous call's values. sigma is written only when a third
                // argument is present.
                if (evalContext.zTestAccumulator == null) {
                    evalContext.zTestAccumulator = new TTestAccumulator();
                }
                TTestAccumulator accumulator = (TTestAccumulator) evalContext.zTestAccumulator;
                accumulator.normal = this;
                Cell result = cells[cellIndex];
                Cell valueCell = cells[cellIndex + 1];
                Cell sigmaCell = cells[cellIndex + 2];
                accumulator.knownSigma = argCount == 3;
                if (valueCell.toNumber(evalContext) && (!accumulator.knownSigma || sigmaCell.toNumber(evalContext))) {
                    accumulator.mean = valueCell.number;
                    if (accumulator.knownSigma) {
                        accumulator.sigma = sigmaCell.number;
                        // A zero sigma gives error 6 before any data is accumulated.
                        if (sigmaCell.number == 0.0) {
                            result.setError((short) 6);
                            break;
                        }
                    }
                    // Only the first argument cell goes through accumulate; the mean and sigma
                    // have already been copied into the accumulator.
                    evalContext.accumulate(accumulator, 1, cellIndex);
                    break;
                }
                evalContext.dropArgs(argCount, cellIndex);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Entry point for fixed argument counts, covering opcodes 0 to 30. Each case reads its
     * arguments from cellIndex onward, converts them, checks their domain and overwrites the first
     * cell with the result or error 6. When a conversion returns false the case writes nothing;
     * the cases with a boolean flag call dropArgs instead.
     */
    @Override
    public void evaluateFixed(EvalContext evalContext, Cell[] cells, int cellIndex) {
        switch (opcode) {
            case 0: {
                Cell xCell = cells[cellIndex];
                Cell trialsCell = cells[cellIndex + 1];
                Cell probCell = cells[cellIndex + 2];
                Cell cumulativeCell = cells[cellIndex + 3];
                if (evalContext.evaluateNumbers(3, cellIndex) && cumulativeCell.toBoolean(evalContext)) {
                    // x must lie within 0..trials, trials must fit an int before the casts, and
                    // prob must lie in [0, 1]. The casts truncate, so 2.9 successes counts as 2.
                    if (!(xCell.number < 0.0) && !(xCell.number > trialsCell.number) && !(trialsCell.number > 2.147483647E9)
                            && !(probCell.number < 0.0) && !(probCell.number > 1.0)) {
                        xCell.number = binomialDist((int) xCell.number, (int) trialsCell.number, probCell.number,
                                cumulativeCell.number != 0.0);
                        break;
                    }
                    xCell.setError((short) 6);
                    break;
                }
                evalContext.dropArgs(4, cellIndex);
                break;
            }
            case 1: {
                Cell trialsCell = cells[cellIndex];
                Cell probCell = cells[cellIndex + 1];
                Cell alphaCell = cells[cellIndex + 2];
                if (!evalContext.evaluateNumbers(3, cellIndex)) {
                    break;
                }
                // prob must lie strictly inside (0, 1) and alpha in [0, 1]; trials is truncated to
                // an int.
                if (!(trialsCell.number < 0.0) && !(trialsCell.number > 2.147483647E9) && !(probCell.number <= 0.0)
                        && !(probCell.number >= 1.0) && !(alphaCell.number < 0.0) && !(alphaCell.number > 1.0)) {
                    trialsCell.number = binomialQuantile((int) trialsCell.number, probCell.number, alphaCell.number);
                    break;
                }
                trialsCell.setError((short) 6);
                break;
            }
            case 2: {
                Cell xCell = cells[cellIndex];
                Cell dofCell = cells[cellIndex + 1];
                if (!evalContext.evaluateNumberPair(cellIndex)) {
                    break;
                }
                // Requires x ≥ 0 and 1 ≤ dof < 1e10. dof is truncated, so 3.7 degrees count as 3.
                if (!(xCell.number < 0.0) && !(dofCell.number < 1.0) && !(dofCell.number >= 1E10)) {
                    xCell.number = chiSquareCdf(xCell.number, (long) dofCell.number);
                    break;
                }
                xCell.setError((short) 6);
                break;
            }
            case 3: {
                Cell probCell = cells[cellIndex];
                Cell dofCell = cells[cellIndex + 1];
                if (!evalContext.evaluateNumberPair(cellIndex)) {
                    break;
                }
                // The probability must lie in [0, 1] and is treated as a right tail; dof follows
                // the same rule as in opcode 2.
                if (!(probCell.number < 0.0) && !(probCell.number > 1.0) && !(dofCell.number < 1.0)
                        && !(dofCell.number >= 1E10)) {
                    probCell.number = chiSquareInv(probCell.number, (long) dofCell.number);
                    break;
                }
                probCell.setError((short) 6);
                break;
            }
            case 4: {
                Cell xCell = cells[cellIndex];
                Cell lambdaCell = cells[cellIndex + 1];
                Cell cumulativeCell = cells[cellIndex + 2];
                if (evalContext.evaluateNumberPair(cellIndex) && cumulativeCell.toBoolean(evalContext)) {
                    // Requires x ≥ 0 and λ > 0. A non-zero flag cell selects the CDF; zero selects
                    // the density.
                    if (!(xCell.number < 0.0) && !(lambdaCell.number <= 0.0)) {
                        xCell.number = expDist(xCell.number, lambdaCell.number, cumulativeCell.number != 0.0);
                        break;
                    }
                    xCell.setError((short) 6);
                    break;
                }
                evalContext.dropArgs(3, cellIndex);
                break;
            }
            case 5: {
                Cell xCell = cells[cellIndex];
                Cell dofNumCell = cells[cellIndex + 1];
                Cell dofDenCell = cells[cellIndex + 2];
                if (!evalContext.evaluateNumbers(3, cellIndex)) {
                    break;
                }
                // Both degree counts must lie in [1, 1e10] and are truncated to long; x ≥ 0. The
                // result is the right tail.
                if (!(xCell.number < 0.0) && !(dofNumCell.number < 1.0) && !(dofNumCell.number > 1E10)
                        && !(dofDenCell.number < 1.0) && !(dofDenCell.number > 1E10)) {
                    xCell.number = fDistCdf(xCell.number, (long) dofNumCell.number, (long) dofDenCell.number);
                    break;
                }
                xCell.setError((short) 6);
                break;
            }
            case 6: {
                Cell probCell = cells[cellIndex];
                Cell dofNumCell = cells[cellIndex + 1];
                Cell dofDenCell = cells[cellIndex + 2];
                if (!evalContext.evaluateNumbers(3, cellIndex)) {
                    break;
                }
                if (!(probCell.number < 0.0) && !(probCell.number > 1.0) && !(dofNumCell.number < 1.0)
                        && !(dofNumCell.number > 1E10) && !(dofDenCell.number < 1.0) && !(dofDenCell.number > 1E10)) {
                    probCell.number = fDistInv(probCell.number, (long) dofNumCell.number, (long) dofDenCell.number);
                    break;
                }
                probCell.setError((short) 6);
                break;
            }
            case 7: {
                Cell xCell = cells[cellIndex];
                Cell alphaCell = cells[cellIndex + 1];
                Cell betaCell = cells[cellIndex + 2];
                Cell cumulativeCell = cells[cellIndex + 3];
                if (evalContext.evaluateNumbers(3, cellIndex) && cumulativeCell.toBoolean(evalContext)) {
                    // Requires x ≥ 0 with positive shape and scale; the flag selects the CDF or
                    // the density.
                    if (!(xCell.number < 0.0) && !(alphaCell.number <= 0.0) && !(betaCell.number <= 0.0)) {
                        xCell.number = gammaDist(xCell.number, alphaCell.number, betaCell.number,
                                cumulativeCell.number != 0.0);
                        // The density at 0 with alpha below 1 is unbounded: error 6.
                        if (!Double.isInfinite(xCell.number)) {
                            break;
                        }
                    }
                    xCell.setError((short) 6);
                    break;
                }
                evalContext.dropArgs(4, cellIndex);
                break;
            }
            case 8: {
                Cell probCell = cells[cellIndex];
                Cell alphaCell = cells[cellIndex + 1];
                Cell betaCell = cells[cellIndex + 2];
                if (!evalContext.evaluateNumbers(3, cellIndex)) {
                    break;
                }
                // p must lie in [0, 1] with positive shape and scale. p = 0 yields 0, and p = 1
                // yields +∞ through gammaQuantile.
                if (!(probCell.number < 0.0) && !(probCell.number > 1.0) && !(alphaCell.number <= 0.0)
                        && !(betaCell.number <= 0.0)) {
                    probCell.number = gammaInv(probCell.number, alphaCell.number, betaCell.number);
                    break;
                }
                probCell.setError((short) 6);
                break;
            }
            case 9: {
                Cell xCell = cells[cellIndex];
                if (!evalContext.evaluateNumbers(4, cellIndex)) {
                    break;
                }
                // All four arguments are truncated to long. The checks keep every
                // binomial-coefficient term non-negative: x fits within both the sample and the
                // successes, and sample − x does not exceed population − successes. Example:
                // sample 2, successes 3, population 5 allows x from 0 to 2.
                long x = (long) xCell.number;
                long sampleSize = (long) cells[cellIndex + 1].number;
                long successes = (long) cells[cellIndex + 2].number;
                long population = (long) cells[cellIndex + 3].number;
                if (x >= 0L && x <= sampleSize && x <= successes && x >= sampleSize - population + successes
                        && sampleSize <= population && successes <= population) {
                    xCell.number = hypergeometricPmf(x, sampleSize, successes, population);
                    break;
                }
                xCell.setError((short) 6);
                break;
            }
            case 10: {
                Cell xCell = cells[cellIndex];
                Cell meanCell = cells[cellIndex + 1];
                Cell stdDevCell = cells[cellIndex + 2];
                if (!evalContext.evaluateNumbers(3, cellIndex)) {
                    break;
                }
                // x must be positive so ln x exists, and sd must be positive; mean may be any
                // value.
                if (!(xCell.number <= 0.0) && !(stdDevCell.number <= 0.0)) {
                    xCell.number = lognormalDist(xCell.number, meanCell.number, stdDevCell.number);
                    break;
                }
                xCell.setError((short) 6);
                break;
            }
            case 11: {
                Cell probCell = cells[cellIndex];
                Cell meanCell = cells[cellIndex + 1];
                Cell stdDevCell = cells[cellIndex + 2];
                if (!evalContext.evaluateNumbers(3, cellIndex)) {
                    break;
                }
                if (!(probCell.number < 0.0) && !(probCell.number > 1.0) && !(stdDevCell.number <= 0.0)) {
                    probCell.number = lognormalInv(probCell.number, meanCell.number, stdDevCell.number);
                    break;
                }
                probCell.setError((short) 6);
                break;
            }
            case 12: {
                Cell xCell = cells[cellIndex];
                Cell meanCell = cells[cellIndex + 1];
                Cell stdDevCell = cells[cellIndex + 2];
                Cell cumulativeCell = cells[cellIndex + 3];
                if (evalContext.evaluateNumbers(3, cellIndex) && cumulativeCell.toBoolean(evalContext)) {
                    // Only sd is checked; x and mean may be any value.
                    if (stdDevCell.number <= 0.0) {
                        xCell.setError((short) 6);
                        break;
                    }
                    xCell.number = normalDist(xCell.number, meanCell.number, stdDevCell.number,
                            cumulativeCell.number != 0.0);
                    break;
                }
                evalContext.dropArgs(4, cellIndex);
                break;
            }
            case 13: {
                Cell xCell = cells[cellIndex];
                if (xCell.toNumber(evalContext)) {
                    xCell.number = normalCdf(xCell.number);
                }
                break;
            }
            case 14: {
                Cell probCell = cells[cellIndex];
                Cell meanCell = cells[cellIndex + 1];
                Cell stdDevCell = cells[cellIndex + 2];
                if (!evalContext.evaluateNumbers(3, cellIndex)) {
                    break;
                }
                if (!(probCell.number < 0.0) && !(probCell.number > 1.0) && !(stdDevCell.number <= 0.0)) {
                    probCell.number = normalQuantile(probCell.number, meanCell.number, stdDevCell.number);
                    break;
                }
                probCell.setError((short) 6);
                break;
            }
            case 15: {
                Cell probCell = cells[cellIndex];
                if (!probCell.toNumber(evalContext)) {
                    break;
                }
                // The endpoints 0 and 1 are accepted and map to normalInvStd's large negative or
                // positive sentinel.
                if (!(probCell.number < 0.0) && !(probCell.number > 1.0)) {
                    probCell.number = normalInvStd(probCell.number);
                    break;
                }
                probCell.setError((short) 6);
                break;
            }
            case 16: {
                Cell xCell = cells[cellIndex];
                Cell meanCell = cells[cellIndex + 1];
                Cell stdDevCell = cells[cellIndex + 2];
                if (!evalContext.evaluateNumbers(3, cellIndex)) {
                    break;
                }
                // The sd check lives here because zScore divides without checking.
                if (stdDevCell.number <= 0.0) {
                    xCell.setError((short) 6);
                    break;
                }
                xCell.number = zScore(xCell.number, meanCell.number, stdDevCell.number);
                break;
            }
            case 17: {
                Cell xCell = cells[cellIndex];
                Cell meanCell = cells[cellIndex + 1];
                Cell cumulativeCell = cells[cellIndex + 2];
                if (evalContext.evaluateNumberPair(cellIndex) && cumulativeCell.toBoolean(evalContext)) {
                    // Requires x ≥ 0, small enough for the long cast, and mean ≥ 0. x is
                    // truncated, so 3.5 counts as 3.
                    if (!(xCell.number < 0.0) && !(meanCell.number < 0.0) && !(xCell.number > 9.223372036854776E18)) {
                        xCell.number = poissonDist((long) xCell.number, meanCell.number, cumulativeCell.number != 0.0);
                        break;
                    }
                    xCell.setError((short) 6);
                    break;
                }
                evalContext.dropArgs(3, cellIndex);
                break;
            }
            case 18: {
                Cell xCell = cells[cellIndex];
                if (!evalContext.evaluateNumbers(3, cellIndex)) {
                    break;
                }
                // dof and tails are truncated before the checks. x must be non-negative because
                // tDist returns the upper tail at x. Example: x = 2, dof = 10, tails = 2 doubles
                // the upper tail at 2.
                long dof = (long) cells[cellIndex + 1].number;
                int tails = (int) cells[cellIndex + 2].number;
                if (!(xCell.number < 0.0) && dof >= 1L && tails >= 1 && tails <= 2) {
                    xCell.number = tDist(xCell.number, dof, tails);
                    break;
                }
                xCell.setError((short) 6);
                break;
            }
            case 19: {
                Cell probCell = cells[cellIndex];
                if (!evalContext.evaluateNumberPair(cellIndex)) {
                    break;
                }
                long dof = (long) cells[cellIndex + 1].number;
                // The probability is two-tailed and must lie in [0, 1]; dof is truncated and must
                // be at least 1.
                if (!(probCell.number < 0.0) && !(probCell.number > 1.0) && dof >= 1L) {
                    probCell.number = tInv(probCell.number, dof);
                    break;
                }
                probCell.setError((short) 6);
                break;
            }
            case 20: {
                Cell xCell = cells[cellIndex];
                Cell alphaCell = cells[cellIndex + 1];
                Cell betaCell = cells[cellIndex + 2];
                Cell cumulativeCell = cells[cellIndex + 3];
                if (evalContext.evaluateNumbers(3, cellIndex) && cumulativeCell.toBoolean(evalContext)) {
                    if (!(xCell.number < 0.0) && !(alphaCell.number <= 0.0) && !(betaCell.number <= 0.0)) {
                        xCell.number = weibullDist(xCell.number, alphaCell.number, betaCell.number,
                                cumulativeCell.number != 0.0);
                        break;
                    }
                    xCell.setError((short) 6);
                    break;
                }
                evalContext.dropArgs(4, cellIndex);
                break;
            }
            case 21: {
                Cell xCell = cells[cellIndex];
                if (!xCell.toNumber(evalContext)) {
                    break;
                }
                // The interval is open, because at ±1 fisherZ's logarithm would receive infinity
                // or zero.
                if (!(xCell.number <= -1.0) && !(xCell.number >= 1.0)) {
                    xCell.number = fisherZ(xCell.number);
                    break;
                }
                xCell.setError((short) 6);
                break;
            }
            case 22: {
                Cell yCell = cells[cellIndex];
                if (yCell.toNumber(evalContext)) {
                    yCell.number = fisherZInv(yCell.number);
                }
                break;
            }
            case 23: {
                // After computeChiSquare, the case reads the accumulator's errorCode, count, rows,
                // columns and statistic. An error already in the result cell, a recorded error
                // code, or a non-positive count stops before the probability is computed.
                if (evalContext.chiTestAccumulator == null) {
                    evalContext.chiTestAccumulator = new ChiTestAccumulator();
                }
                ChiTestAccumulator chiTest = (ChiTestAccumulator) evalContext.chiTestAccumulator;
                chiTest.computeChiSquare(evalContext, cells, cellIndex);
                Cell result = cells[cellIndex];
                if (result.isError()) {
                    break;
                }
                if (chiTest.errorCode != 0) {
                    result.setError(chiTest.errorCode);
                    break;
                }
                if (chiTest.count <= 0) {
                    result.setError((short) 2);
                    break;
                }
                long dof;
                // For a table, dof is (rows − 1)(columns − 1); otherwise it is one less than the
                // single row's or column's length. Examples: 3 × 4 gives 6, 1 × 5 gives 4, and 1 ×
                // 1 gives 0, which becomes error 7.
                if (chiTest.rows > 1 && chiTest.columns > 1) {
                    dof = (chiTest.rows - 1) * (chiTest.columns - 1);
                } else if (chiTest.rows == 1) {
                    dof = chiTest.columns - 1;
                } else {
                    dof = chiTest.rows - 1;
                }
                if (dof < 1L) {
                    result.setError((short) 7);
                    break;
                }
                result.setNumber(chiSquareCdf(chiTest.statistic, dof));
                break;
            }
            case 24: {
                // Both arguments go through the cached variance accumulator one at a time. After
                // each call the case reads that cell's number as the sample's variance and
                // accumulator.count as its size.
                if (evalContext.varianceAccumulator == null) {
                    evalContext.varianceAccumulator = new VarianceAccumulator(true, true);
                }
                VarianceAccumulator accumulator = (VarianceAccumulator) evalContext.varianceAccumulator;
                Cell first = cells[cellIndex];
                Cell second = cells[cellIndex + 1];
                evalContext.accumulate(accumulator, 1, cellIndex);
                if (first.isError()) {
                    break;
                }
                int count1 = accumulator.count;
                evalContext.accumulate(accumulator, 1, cellIndex + 1);
                if (second.isError()) {
                    evalContext.dropArgs(2, cellIndex);
                    break;
                }
                int count2 = accumulator.count;
                if (!first.isError() && !second.isError()) {
                    double variance1 = first.number;
                    double variance2 = second.number;
                    // The larger variance goes over the smaller, with matching degrees of count −
                    // 1. The right tail is doubled, and values above 1 are folded to 2 − value.
                    // Example: sizes 10 and 8 with the first variance larger give 9 and 7 degrees.
                    // A zero variance gives error 2.
                    if (variance1 != 0.0 && variance2 != 0.0) {
                        double ratio;
                        long dofNum;
                        long dofDen;
                        if (variance1 > variance2) {
                            ratio = variance1 / variance2;
                            dofNum = count1 - 1;
                            dofDen = count2 - 1;
                        } else {
                            ratio = variance2 / variance1;
                            dofNum = count2 - 1;
                            dofDen = count1 - 1;
                        }
                        first.setNumber(2.0 * fDistCdf(ratio, dofNum, dofDen));
                        if (first.number > 1.0) {
                            first.number = 2.0 - first.number;
                        }
                        break;
                    }
                    first.setError((short) 2);
                }
                break;
            }
            case 25: {
                if (evalContext.pairedAccumulator == null) {
                    evalContext.pairedAccumulator = new PairedAccumulator();
                }
                PairedAccumulator paired = (PairedAccumulator) evalContext.pairedAccumulator;
                if (evalContext.varianceAccumulator == null) {
                    evalContext.varianceAccumulator = new VarianceAccumulator(true, true);
                }
                VarianceAccumulator sums = (VarianceAccumulator) evalContext.varianceAccumulator;
                Cell result = cells[cellIndex];
                Cell second = cells[cellIndex + 1];
                Cell tailsCell = cells[cellIndex + 2];
                Cell typeCell = cells[cellIndex + 3];
                // tails must be 1 or 2 and type 1, 2 or 3 after integer conversion, otherwise
                // error 6. Type 1 is paired, type 2 pools the sample variances, and type 3 keeps
                // them separate.
                if (tailsCell.toInteger(evalContext) && typeCell.toInteger(evalContext)) {
                    long tails = (long) tailsCell.number;
                    int type = (int) typeCell.number;
                    if (tails != 1L && tails != 2L || type < 1 || type > 3) {
                        result.setError((short) 6);
                        break;
                    }
                    if (type == 1) {
                        // paired test
                        paired.computePairSums(evalContext, cells, cellIndex);
                        if (!result.isError()) {
                            // The variance of the differences is var(x) + var(y) − 2·cov(x, y),
                            // and dividing by n gives the squared standard error. t = |mean x −
                            // mean y|/se, with n − 1 degrees.
                            double covariance = (paired.sumXY - paired.sumX * paired.sumY / paired.pairCount)
                                    / (paired.pairCount - 1);
                            double sqrt = Math.sqrt(((paired.pairCount * paired.sumXSquared - paired.sumX * paired.sumX)
                                    / ((double) paired.pairCount * (paired.pairCount - 1))
                                    + (paired.pairCount * paired.sumYSquared - paired.sumY * paired.sumY)
                                    / ((double) paired.pairCount * (paired.pairCount - 1)) - 2.0 * covariance)
                                    / paired.pairCount);
                            result.setNumber(tDist(Math.abs((paired.sumX / paired.pairCount
                                    - paired.sumY / paired.pairCount) / sqrt), paired.pairCount - 1, tails));
                        }
                        break;
                    }
                    // The shared accumulator is read right after each accumulate call, so each
                    // argument's sum, sum of squares and count are captured between the two calls.
                    evalContext.accumulate(sums, 1, cellIndex);
                    double sum1 = sums.sum;
                    double squares1 = sums.sumSquares;
                    int count1 = sums.count;
                    evalContext.accumulate(sums, 1, cellIndex + 1);
                    double sum2 = sums.sum;
                    double squares2 = sums.sumSquares;
                    int count2 = sums.count;
                    if (!result.isError() && !second.isError()) {
                        // Pooled variance: the two sums of squared deviations over count1 + count2
                        // − 2, times 1/count1 + 1/count2, give the squared standard error, with
                        // count1 + count2 − 2 degrees.
                        if (type == 2) {
                            // two samples with equal variance
                            result.setNumber(tDist(Math.abs((sum1 / count1 - sum2 / count2)
                                    / Math.sqrt((squares1 - sum1 * sum1 / count1 + (squares2 - sum2 * sum2 / count2))
                                    / (count1 + count2 - 2.0) * (1.0 / count1 + 1.0 / count2))), count1 + count2 - 2, tails));
                            break;
                        }
                        // two samples with unequal variance
                        double variance1 = (count1 * squares1 - sum1 * sum1) / ((double) count1 * (count1 - 1));
                        double variance2 = (count2 * squares2 - sum2 * sum2) / ((double) count2 * (count2 - 1));
                        // se2 is the squared standard error of the difference, and the degrees
                        // follow the Welch–Satterthwaite formula, generally a fraction. Example:
                        // variances 4 and 9 with sizes 5 and 10 give se2 = 1.7 and dof = 2.89 /
                        // (0.16 + 0.09) ≈ 11.56.
                        double se2 = variance1 / count1 + variance2 / count2;
                        double t = Math.abs((sum1 / count1 - sum2 / count2) / Math.sqrt(se2));
                        double dof = se2 * se2 / (variance1 / count1 * (variance1 / count1) / (count1 - 1)
                                + variance2 / count2 * (variance2 / count2) / (count2 - 1));
                        // tDist takes a long dof, so the fractional value goes straight into the
                        // beta tail form that tDistCdf uses for t < −2, times tails.
                        result.setNumber(0.5 * betaIncomplete(0.5 * dof, 0.5, dof / (dof + t * t)) * tails);
                        break;
                    }
                    evalContext.dropArgs(4, cellIndex);
                    break;
                }
                evalContext.dropArgs(4, cellIndex);
                break;
            }
            case 26: {
                Cell xCell = cells[cellIndex];
                if (!xCell.toNumber(evalContext)) {
                    break;
                }
                // logGamma is only asked for positive arguments; zero and negatives give error 6.
                if (xCell.number <= 0.0) {
                    xCell.setError((short) 6);
                    break;
                }
                xCell.number = logGamma(xCell.number);
                break;
            }
            case 27: {
                Cell nCell = cells[cellIndex];
                Cell kCell = cells[cellIndex + 1];
                if (!evalContext.evaluateNumberPair(cellIndex)) {
                    break;
                }
                // Requires n ≥ k ≥ 0 with n fitting an int; both are truncated, so (5.9, 2.2)
                // gives C(5, 2) = 10.
                if (!(nCell.number < kCell.number) && !(kCell.number < 0.0) && !(nCell.number > 2.147483647E9)) {
                    nCell.number = binomialCoefficient((int) nCell.number, (int) kCell.number);
                    break;
                }
                nCell.setError((short) 6);
                break;
            }
            case 28: {
                Cell nCell = cells[cellIndex];
                Cell kCell = cells[cellIndex + 1];
                if (!evalContext.evaluateNumberPair(cellIndex)) {
                    break;
                }
                // Uses the same checks as opcode 27; the result is n!/(n − k)!, for example (5, 2)
                // gives 20.
                if (!(nCell.number < kCell.number) && !(kCell.number < 0.0) && !(nCell.number > 2.147483647E9)) {
                    nCell.number = permutation((int) nCell.number, (int) kCell.number);
                    break;
                }
                nCell.setError((short) 6);
                break;
            }
            case 29: {
                Cell alphaCell = cells[cellIndex];
                Cell stdDevCell = cells[cellIndex + 1];
                Cell sizeCell = cells[cellIndex + 2];
                if (!evalContext.evaluateNumbers(3, cellIndex)) {
                    break;
                }
                // alpha must lie in (0, 1), sd must be positive, and size must be at least 1; size
                // is floored. Example: 0.05, 2 and 16.7 give about 1.96 · 2/4 ≈ 0.98.
                if (!(alphaCell.number <= 0.0) && !(alphaCell.number >= 1.0) && !(stdDevCell.number <= 0.0)
                        && !(sizeCell.number < 1.0)) {
                    alphaCell.number = scaledNormalQuantile(alphaCell.number, stdDevCell.number, Math.floor(sizeCell.number));
                    break;
                }
                alphaCell.setError((short) 6);
                break;
            }
            case 30: {
                if (!evalContext.evaluateNumbers(3, cellIndex)) {
                    break;
                }
                // Reads its three cells through next() from the first: failures, successes,
                // probability. Requires failures ≥ 0, successes > 0 and a probability strictly
                // inside (0, 1). Nothing is truncated, so fractional counts go straight into the
                // log-gamma form.
                Cell failuresCell = cells[cellIndex];
                double failures = failuresCell.number;
                Cell successesCell = failuresCell.next();
                double successes = successesCell.number;
                double prob = successesCell.next().number;
                if (!(failures < 0.0) && !(successes <= 0.0) && !(prob <= 0.0) && !(prob >= 1.0)) {
                    failuresCell.number = negBinomialPmf(failures, successes, prob);
                    break;
                }
                failuresCell.setError((short) 6);
                break;
            }
            default:
                break;
        }
    }
}
