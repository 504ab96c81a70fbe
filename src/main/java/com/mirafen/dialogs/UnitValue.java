package com.mirafen.dialogs;

import com.mirafen.View;

import java.text.NumberFormat;

/**
 * This class supplies utility functions to convert units and
 * manipulate formatted values.
 * <p>
 * It can be subclassed by dialogs that need to
 * display values in 'cm', 'inches' or 'character width'.
 */
abstract class UnitValue extends ViewDialog
{
	private double value;
	private int	unit;
	
	/**
	 * Whether the last conversion to twips was made from centimeters.
	 */
	static boolean useMetric = true;

	/**
	 * Construct a new instance of this class.
	 */
	UnitValue(View view, String title, boolean modal)
	{
		super(view, title, modal);
	}
	
	
	
	// ****************** FORMATTING METHODS ********************
	
	/**
	 * Format the internal value using the current unit.
	 */
	String formatValue()
	{
		double v = convertValue(unit);
		return NumberFormat.getInstance().format(v);
	}
	
	
	/**
	 * Return current unit.
	 */
	int getUnit()
	{
		return unit;
	}
	
	
	/**
	 * Convert the internal value to the desired unit.
	 * Units: 0 = characters, 1 = centimeters, 2 = inches.
	 */
	private double convertValue(int toUnit)
	{
		// The lock is released in finally, so every early return releases it too.
		acquireViewLock();
		
		try	
		{
			if (toUnit == unit)
				return value;
				
			// cm to characters
			if (toUnit == 0 && unit == 1)
			{
				// Converts centimeters to twips with 1440 per inch and rounds to the nearest twip,
				// so 2.54 cm gives 1440. The result is taken in 1/256 of a character.
				int charWidthTwips = UnitConverter.twipsToCharWidth((int)(value / 2.54 * 1440 + 0.5));
				return (double)charWidthTwips / 256.0;
			}
			// inches to characters
			else if (toUnit == 0 && unit == 2)
			{
				int charWidthTwips = UnitConverter.twipsToCharWidth((int)(value * 1440 + 0.5));
				return (double)charWidthTwips / 256.0;
			}
			// characters to cm
			else if (toUnit == 1 && unit == 0)
			{
				// Rounds the character count to the nearest 1/256 before converting, so 1.5
				// characters gives 384.
				int twips = UnitConverter.charWidthToTwips((int)(value * 256 + 0.5));
				return ((double)twips / 1440.0) * 2.54;
			}
			// characters to inches
			else if (toUnit == 2 && unit == 0)
			{
				int twips = UnitConverter.charWidthToTwips((int)(value * 256 + 0.5));
				return (double)twips / 1440.0;
			}
			// inches to cm
			else if (toUnit == 1 && unit == 2)
				return value * 2.54;
			// cm to inches
			else if (toUnit == 2 && unit == 1)
				return value / 2.54;
				
			// An unknown unit pair returns the stored value unchanged.
			return value;
		}
		finally
		{
			releaseViewLock();
		}
	}
	
	
	
	/**
	 * Get the value in the scale of the given unit: 1/256 of a
	 * character width for characters, twips otherwise.
	 */
	double getScaled(int scaleUnit)
	{
		double scaledValue = convertValue(scaleUnit);
		
		// For characters, 0.5 is added so that a later truncation rounds to the nearest 1/256.
		// Other units are converted again by toTwips.
		if (scaleUnit == 0)
			return scaledValue * 256 + 0.5;
		else
			return toTwips(scaleUnit);
	}
	
	
	/**
	 * Get the value converted in twips from the given unit.
	 */
	double toTwips(int scaleUnit)
	{
		double scaledValue = convertValue(scaleUnit);
		
		// Only units 1 and 2 update useMetric. Unit 0 returns 0 and leaves useMetric as it was.
		if (scaleUnit == 1)
		{
			UnitValue.useMetric = true;
			return scaledValue / 2.54 * 1440 + 0.5;
		}
		else if (scaleUnit == 2)
		{
			UnitValue.useMetric = false;
			return scaledValue * 1440 + 0.5;
		}
		else
		{
			return 0;
		}
	}
	
	
	/**
	 * Return the internal value formatted in the given unit.
	 * @param toUnit unit to convert the value to.
	 */
	String formatIn(int toUnit)
	{
		double v = convertValue(toUnit);
		return NumberFormat.getInstance().format(v);
	}
	
	
	/**
	 * Set the internal value and the associated unit.
	 */
	void setValue(double value, int unit)
	{
		this.value = value;
		this.unit = unit;
	}

	/**
	 * Parse the given string and store it with the given unit.
	 * @param interval string representation of the number.
	 * @throws Exception if it does not look like a number.
	 */
	void parseValue(String interval, int unit) throws Exception
	{
		// parse the indent
		try
		{
			// Any parse failure, including a null string, becomes one generic Exception, and the
			// value and unit are left unchanged.
			setValue(new Double(interval).doubleValue(), unit);
		}
		catch (Throwable t)
		{
			throw new Exception(
				"You have entered an invalid value.");
		}
	}
}
