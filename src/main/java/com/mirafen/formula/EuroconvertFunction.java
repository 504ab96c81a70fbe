/*
 * Converts an amount between the currencies listed in the tables: the source amount is divided by
 * its rate to reach the unit at index 0, optionally rounded there, then multiplied by the target
 * rate and rounded to the target's digit count unless the fourth argument is non-zero. An unknown
 * code or a zero rate gives error 3; equal codes return the amount unchanged.
 */
package com.mirafen.formula;

import com.mirafen.core.TextBuffer;
import com.mirafen.distribution.DoubleCodec;

public class EuroconvertFunction extends BaseFunction
{
    byte variant;
    private static final TextBuffer[] CURRENCY_CODES;
    private static final double[] CONVERSION_RATES;
    private static final int[] ROUNDING_DIGITS;

    static
    {
        // Codes end with a null sentinel, so a scan for an unknown code stops at index 16; rates
        // and rounding digits share the first 16 indices.
        CURRENCY_CODES = new TextBuffer[] { new TextBuffer("EUR"), new TextBuffer("BEF"), new TextBuffer("LUF"), new TextBuffer("DEM"),
                new TextBuffer("ESP"), new TextBuffer("FRF"), new TextBuffer("IEP"), new TextBuffer("ITL"), new TextBuffer("NLG"), new TextBuffer("ATS"),
                new TextBuffer("PTE"), new TextBuffer("FIM"), new TextBuffer("DKK"), new TextBuffer("GRD"), new TextBuffer("SEK"),
                new TextBuffer("GBP"), null };
        CONVERSION_RATES = new double[] { 1.0, 40.3399, 40.3399, 1.95583, 166.386, 6.55957, 0.787564, 1936.27, 2.20371, 13.7603, 200.482, 5.94573, 0.0, 0.0, 0.0, 0.0 };
        ROUNDING_DIGITS = new int[] { 2, 0, 0, 2, 0, 2, 2, 0, 2, 2, 1, 2, 0, 0, 0, 0 };
    }

    EuroconvertFunction()
    {
        final EuroconvertFunction function = new EuroconvertFunction((byte) 0, "Euroconvert", 1073742166, 3, 5);
        function.register();
        function.markAddIn();
        function.flags = 12320;
    }

    public EuroconvertFunction(byte b, final String s, final int flags, final int n, final int n2)
    {
        super(s, true, 255, n, n2, (short) (-1));
        this.variant = b;
    }

    @Override
    public void evaluate(final EvalContext ctx, final int n)
    {
        final Cell nextArg = ctx.nextArg();
        final Cell next = nextArg.next();
        final Cell next2 = next.next();
        // The fourth argument is read only when n is at least 4, and the fifth only when n is 5.
        final Cell next3 = (n < 4) ? null : next2.next();
        final Cell next4 = (n == 5) ? next3.next() : null;
        if (!nextArg.isValidIn(ctx) || !next.isNumericIn(ctx) || !next2.isNumericIn(ctx) || (n >= 4 && !next3.isPositiveIn(ctx))
                || (n == 5 && !next4.isIntegerIn(ctx))) {
            nextArg.setError((short) 3);
            return;
        }

        final double rawNumber = nextArg.rawNumber();
        final TextBuffer text = next.text;
        final TextBuffer text2 = next2.text;
        final boolean nonZero = (next3 != null) ? next3.isNonZero() : false;
        // Intermediate precision defaults to 15 and is clamped to 3..15, so 2 becomes 3 and 20
        // becomes 15; only values below 15 trigger rounding.
        int round = (next4 != null) ? ((int) Math.rint(next4.rawNumber())) : 15;
        if (round < 3) {
            round = 3;
        } else if (round > 15) {
            round = 15;
        }

        int n2;
        for (n2 = 0; EuroconvertFunction.CURRENCY_CODES[n2] != null && !EuroconvertFunction.CURRENCY_CODES[n2].equalsText(text); ++n2) {}
        int n3;
        for (n3 = 0; EuroconvertFunction.CURRENCY_CODES[n3] != null && !EuroconvertFunction.CURRENCY_CODES[n3].equalsText(text2); ++n3) {}
        // The null test comes first, so a code missing from the table never indexes past the end
        // of CONVERSION_RATES.
        if (EuroconvertFunction.CURRENCY_CODES[n2] == null || EuroconvertFunction.CURRENCY_CODES[n3] == null || EuroconvertFunction.CONVERSION_RATES[n2] == 0.0
                || EuroconvertFunction.CONVERSION_RATES[n3] == 0.0) {
            nextArg.setError((short) 3);
            return;
        }

        if (n2 == n3) {
            nextArg.setNumber(rawNumber);
            return;
        }

        double n4 = rawNumber;
        if (n2 != 0) {
            n4 = rawNumber / EuroconvertFunction.CONVERSION_RATES[n2];
        }

        if (round < 15) {
            n4 = DoubleCodec.round(n4, round);
        }

        // For example, 100 from DEM to FRF: 100 / 1.95583 ≈ 51.129, times 6.55957 ≈ 335.385 before
        // the target rounding.
        double nn = n4 * EuroconvertFunction.CONVERSION_RATES[n3];
        if (!nonZero) {
            nn = DoubleCodec.round(nn, EuroconvertFunction.ROUNDING_DIGITS[n3]);
        }

        nextArg.setNumber(nn);
    }
}
