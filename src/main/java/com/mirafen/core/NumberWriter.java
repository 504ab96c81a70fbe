/*
 * Writes a double into a FormatBuffer through a NumberFormatter. writeNumber records the sign and
 * magnitude, then writeFormatted fits the digits into an 11-character budget.
 */
package com.mirafen.core;

class NumberWriter
{
	private final NumberFormatter spec;
	private final FormatBuffer target;

	NumberWriter(FormatBuffer target, NumberFormatter spec)
	{
		super();
		this.target = target;
		this.spec = spec;
	}

	void writeNumber(double value, short style, double rawValue)
	{
		target.value = value;
		if (target.value < 0)
		{
			target.value = -target.value;
			// Style 3 with a zero rawValue suppresses the minus sign.
			if ((style != 3 || rawValue != 0.0)) target.appendChar('-');
		}
		target.isNegative = value < 0;
		target.remainingDigits = 11;
		target.digitsBefore = target.length();
	}

	void writeFormatted(CharIndex token, boolean cleanup)
	{
		try
		{
			spec.computeDigits(target.value, 11, 11, 14, true, 0);
			if (spec.expDigits.length() != 0)
			{
				TextBuffer expBuffer = new TextBuffer();
				spec.writeExponent(expBuffer);
				// Example: an exponent text of 3 characters leaves 11 - (2 + 3) = 6 digits.
				int precision = 11 - (2 + expBuffer.length());
				spec.computeDigits(target.value, 11, precision, precision, true, 0);
				spec.writeTo(target, token);
			}
			else
			{
				int intCount = 1;
				if (spec.intDigits.length() != 0)
				{
					intCount = spec.intDigits.length();
				}

				// With fraction digits and fewer than 10 integer digits, the digit count becomes
				// 10, or 9 when there are no integer digits.
				boolean flag = spec.fracDigits.length() != 0 && intCount < 10;
				if (flag){

				int digits=1;

				if (spec.intDigits.length() == 0){
					digits++;}

				digits = 11 - digits;
				spec.computeDigits(target.value, digits, 11, 14, true, 0);
				}else if (spec.fracDigits.length() != 0){

				spec.computeDigits(target.value, 10, 11, 14, true, 0);
				}

				spec.writeTo(target, token);
			}

			target.pointPosition = target.length();
		}
		finally
		{
			// Runs in finally, so position 0 is replaced even when formatting throws.
			if (cleanup) target.putChar(0, '\u0e50');
		}
	}

}
