/*
 * Turns a double into decimal text kept in three TextBuffers (integer, fraction and exponent
 * digits), which computeDigits clears and refills on each call. writeNumber then prints the sign,
 * digits, separator and exponent. The format methods pair those two calls with set digit counts
 * and thresholds. computeSignificand is a separate path for fraction formats: it fills the integer
 * part, numerator (significand) and denominator (scale). Results live in fields, so each call
 * overwrites the previous one.
 */
package com.mirafen.core;

import com.mirafen.distribution.DoubleCodec;

public class NumberFormatter
{
    /**
     * Prints nothing without exponent digits; otherwise it prints E, the sign and at least two
     * digits, so exponent 5 prints E+05.
     */
    void writeExponent(final TextBuffer textBuffer) {
        if (this.expDigits.length() != 0) {
            textBuffer.appendChar('E');
            textBuffer.appendChar((char)(this.exponentNegative ? 45 : 43));
            if (this.expDigits.length() == 1) {
                textBuffer.appendChar('0');
            }
            textBuffer.appendBuffer(this.expDigits);
        }
    }
    public void writeTo(final TextBuffer textBuffer, final CharIndex charIndex) {
        this.writeNumber(textBuffer, charIndex.ch);
    }
    public void writeNumber(final TextBuffer textBuffer, final char separator) {
        if (this.negative) {
            textBuffer.appendChar('-');
        }
        // An empty integer part, as left when every digit belongs to the fraction, prints as 0.
        if (this.intDigits.length() == 0) {
            textBuffer.appendChar('0');
        }
        else {
            textBuffer.appendBuffer(this.intDigits);
        }
        if (this.fracDigits.length() != 0) {
            textBuffer.appendChar(separator);
            textBuffer.appendBuffer(this.fracDigits);
        }
        this.writeExponent(textBuffer);
    }
    public void formatGeneral(final double value, final int digits, final TextBuffer textBuffer, final CharIndex charIndex) {
        this.computeDigits(value, digits, 21, 14, true, 0);
        this.writeTo(textBuffer, charIndex);
    }
    public void formatFixed(final double value, final TextBuffer textBuffer, final CharIndex charIndex) {
        this.formatPlain(value, textBuffer, charIndex.ch);
    }
    public void formatPlain(final double value, final TextBuffer textBuffer, final char separator) {
        this.computeDigits(value, 15, 21, 14, true, 0);
        this.writeNumber(textBuffer, separator);
    }
    public void formatScientific(final double value, final TextBuffer textBuffer, final char separator, final int precision) {
        this.computeDigits(value, 17, 21, precision, true, 0);
        this.writeNumber(textBuffer, separator);
    }

    /**
     * Splits the value into integer, fraction and exponent digit buffers.
     * A negative exponent threshold keeps a fixed number of fraction digits.
     */
    public void computeDigits(double value, int digits, final int exponentThreshold, final int precision, final boolean trimZeros, final int intWidth) {
        int exponent = 0;
        this.exponentNegative = false;
        this.intDigits.clear();
        this.fracDigits.clear();
        this.expDigits.clear();
        final boolean fixedDigits = exponentThreshold < 0;
        // Comparing with -0.0 leaves negative zero unsigned, since -0.0 < -0.0 is false.
        if (this.negative = (value < -0.0)) {
            value = -value;
        }
        if (!(value <= 0.0)) {
            // Infinity is clamped to Double.MAX_VALUE so that the scaling below works on a finite
            // number.
            if (value >= Double.POSITIVE_INFINITY) {
                value = Double.MAX_VALUE;
            }
            double scaled;
            scaling: {
                if (fixedDigits) {
                    // In fixed-digit mode, digits counts fraction digits. The value times
                    // 10^digits becomes the integer to print, with exponent -digits. From 1e15 up,
                    // the method switches to 15 significant digits instead.
                    final double shifted = DoubleCodec.scaleByPowerOfTen(value, digits);
                    if (shifted < 1.0E15) {
                        scaled = shifted;
                        exponent = -digits;
                        break scaling;
                    }
                    digits = 15;
                }
                int shift = digits - DoubleCodec.decimalExponent(value);
                exponent -= shift;
                // Splits the scaling so that no single power of ten passes 10^308, near the
                // largest power of ten a double can hold.
                if (shift > 308) {
                    value = DoubleCodec.scaleByPowerOfTen(value, shift - 308);
                    shift = 308;
                }
                scaled = DoubleCodec.scaleByPowerOfTen(value, shift);
            }
            // Rounds to precision + 1 significant digits before the final rounding to an integer,
            // so noise in the low bits does not decide it. At precision 14, 2.4999999999999996
            // becomes 2.5 first and then 3.
            final int roundShift = precision - (int)DoubleCodec.log10(scaled);
            final double shiftedValue = DoubleCodec.scaleByPowerOfTen(scaled, roundShift);
            final double roundedValue = (long)(shiftedValue + 0.5);
            final double result = DoubleCodec.scaleByPowerOfTen(roundedValue, -roundShift);
            this.intDigits.appendLong((long)(result + 0.5));
        }
        // For zero nothing was appended, so fixed mode keeps the integer part empty and other
        // modes write 0. A lone 0 in fixed mode is also cleared and the sign dropped, so -0.001
        // with 2 fraction digits and trimZeros prints 0, not -0.
        switch (this.intDigits.length()) {
            case 0: {
                this.negative = false;
                if (fixedDigits) {
                    break;
                }
                else {
                    this.intDigits.appendChar('0');
                    break;
                }
            }
            case 1: {
                if (!fixedDigits) {
                    break;
                }
                else if (this.intDigits.charAt(0) == '0') {
                    this.intDigits.clear();
                    this.negative = false;
                    break;
                }
                else {
                    break;
                }
            }
        }
        boolean useExponent = exponentThreshold == 0;
        if (!useExponent && exponentThreshold > 0) {
            // magnitude is the decimal exponent of the leading digit; with threshold 21, exponent
            // form starts at magnitude 21 or -20. A threshold of 0 always uses exponent form, and
            // a negative one never does.
            final int magnitude = this.intDigits.length() + exponent - 1;
            if (magnitude >= exponentThreshold || magnitude <= -(exponentThreshold - 1)) {
                useExponent = true;
            }
        }
        if (!useExponent) {
            if (exponent > 0) {
                this.intDigits.insertRepeated('0', exponent);
            }
            else if (exponent < 0) {
                // The last -exponent digits move to the fraction, zero-padded in front when there
                // are fewer. For example, 2.5 with 2 fraction digits gives intDigits 250 and
                // exponent -2, then 2 and 50; trimming leaves 2.5.
                final int fractionLength = -exponent;
                int moved = fractionLength;
                if (moved > this.intDigits.length()) {
                    moved = this.intDigits.length();
                }
                this.fracDigits.moveFrom(this.intDigits, this.intDigits.length() - moved, 0, moved);
                if (moved < fractionLength) {
                    this.fracDigits.insertRepeated('0', 0, fractionLength - moved);
                }
            }
        }
        else {
            // Trailing zeros move into the exponent, and digits beyond intWidth (at least 1) go to
            // the fraction. For example, 12300 with exponent -2 becomes 123 with exponent 0, then
            // 1 and 23 with exponent 2, printed as 1.23E+02.
            while (this.intDigits.length() > 1 && this.intDigits.charAt(this.intDigits.length() - 1) == '0') {
                this.intDigits.truncateTo(this.intDigits.length() - 1);
                ++exponent;
            }
            int width = intWidth;
            if (width < 1) {
                width = 1;
            }
            if (this.intDigits.length() > width) {
                exponent += this.intDigits.length() - width;
                this.fracDigits.moveFrom(this.intDigits, width, 0, this.intDigits.length() - width);
            }
            if (this.exponentNegative = (exponent < 0)) {
                exponent = -exponent;
            }
            this.expDigits.appendInt(exponent);
            this.fracDigits.truncateTo(digits);
        }
        if (trimZeros) {
            while (this.fracDigits.length() > 0 && this.fracDigits.charAt(this.fracDigits.length() - 1) == '0') {
                this.fracDigits.truncateTo(this.fracDigits.length() - 1);
            }
        }
    }
    TextBuffer intDigits = new TextBuffer();
    TextBuffer fracDigits = new TextBuffer();
    TextBuffer expDigits = new TextBuffer();

    /**
     * Splits off the integer part and finds the numerator and denominator
     * closest to the remaining fraction.
     */
    void computeSignificand(double value, final int splitInteger, final int maxDigits, final int denominator) {
        final boolean fixedDenominator = denominator != 0;
        this.integerPart = 0.0;
        this.scale = fixedDenominator ? denominator : 1.0;
        if (this.negative = (value < 0.0)) {
            value = -value;
        }
        final double limit = fixedDenominator ? denominator : DoubleCodec.powerOfTen(maxDigits);
        // (1 - (limit - 2) / (limit - 1)) equals 1 / (limit - 1), so whole is value rounded down
        // after adding half of that. With limit 100, 2.996 + 0.00505 gives whole 3; value is
        // lifted to 3 and the fraction is 0.
        final double whole = DoubleCodec.floor(value + (1.0 - (limit - 2.0) / (limit - 1.0)) / 2.0);
        if (value < whole) {
            value = whole;
        }
        final double fraction = value - whole;
        // With splitInteger 0 the whole value is kept, giving an improper fraction such as 7/4 for
        // 1.75.
        if (splitInteger != 0) {
            value = fraction;
            this.integerPart = whole;
        }
        if (fixedDenominator) {
            // With a fixed denominator, the numerator is value times the denominator, rounded, so
            // 0.3 over 8 gives 2.
            this.significand = DoubleCodec.floor(value * this.scale + 0.5);
        }
        else {
            if (fraction != 0.0) {
                double bestError = Double.MAX_VALUE;
                // Tries denominators from max(1, floor(1 / fraction) - 1) up to below limit. It
                // keeps the first one with the smallest error and stops once the error is under
                // 1e-14: 0.75 with limit 10 tries 1, 2 and 3, then stops at 4 with numerator 3.
                for (double start = DoubleCodec.floor(1.0 / fraction) - 1.0, candidate = (start < 1.0) ? 1.0 : start; candidate < limit; ++candidate) {
                    final double numerator = DoubleCodec.floor(fraction * candidate + 0.5);
                    final double abs = Math.abs(numerator / candidate - fraction);
                    if (!(abs >= bestError)) {
                        bestError = abs;
                        this.scale = candidate;
                        if (abs < 1.0E-14) {
                            break;
                        }
                    }
                }
            }
            this.significand = DoubleCodec.floor(value * this.scale + 0.5);
        }
        if (this.significand == 0.0) {
            this.scale = 1.0;
        }
    }
    /**
     * Output of computeSignificand: the split-off integer part when requested, the numerator, and
     * the denominator.
     */
    double integerPart;
    double significand;
    double scale;
    boolean negative;
    boolean exponentNegative;
}
