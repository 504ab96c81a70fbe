/*
 * Holds one cell's alignment: horizontal, vertical, rotation with an optional free angle,
 * justification and word wrap. For each property it records, through the Alignment keys, whether
 * it was set and whether it changed. Direct setters store a value and mark its key. The
 * code-taking methods first turn numbers into the shared constants and reject unknown horizontal,
 * vertical and justification codes with FormatException. applyAlignment and importFromChecked
 * merge a second source into values already set, while importFrom overwrites them. exportTo writes
 * only dirty properties to a CellFormat2, and copy and compare work field by field on top of
 * CellBase.
 */
package com.mirafen.border;

import com.mirafen.CellException;
import com.mirafen.core.Copyable;
import com.mirafen.core.FormatException;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;

public class CellAlignment extends CellBase implements Alignment
{
	protected boolean wrapText;
	protected HorizontalAlignment horizontal;
	protected Rotation rotation;
	protected Justification justify;
	protected VerticalAlignment vertical;
	/**
	 * Only meaningful when rotation is rotationOther. setRotationAngle keeps it within -90 to 91.
	 */
	protected short rotationAngle;

	protected CellAlignment(CellAlignment cellalignment, EvalContext copyinfo)
	{
		super(cellalignment, copyinfo);
	}

	public CellAlignment(CellSource worksheet)
	{
		super(worksheet);
	}

	/**
	 * Restores the four tag fields to their defaults. wrapText and rotationAngle keep whatever
	 * they held.
	 */
	public void reset()
	{
		super.reset();
		horizontal = horizontalGeneral;
		vertical = verticalTop;
		rotation = rotationNone;
		justify = justifyNone;
	}

	public HorizontalAlignment getHorizontal()
	{
		return horizontal;
	}

	public Rotation getRotation()
	{
		return rotation;
	}

	public Justification getJustify()
	{
		return justify;
	}

	public short getRotationAngle()
	{
		return rotationAngle;
	}

	public VerticalAlignment getVertical()
	{
		return vertical;
	}

	public boolean isWrapText()
	{
		return wrapText;
	}

	/**
	 * Each setter stores the value and then calls applyFlag with true for its key. The merge
	 * methods and exportTo later test that flag.
	 */
	public void setHorizontal(HorizontalAlignment horizontalValue)
	{
		horizontal = horizontalValue;
		this.applyFlag(horizontalKey, true);
	}

	public void setRotation(Rotation rotationValue)
	{
		rotation = rotationValue;
		this.applyFlag(rotationKey, true);
	}

	public void setJustify(Justification justifyValue)
	{
		justify = justifyValue;
		this.applyFlag(justifyKey, true);
	}

	/**
	 * Accepts only -90 to 91. For example, 45 stores angle 45 and switches rotation to
	 * rotationOther, while 120 throws FormatException before anything changes.
	 */
	public void setRotationAngle(short angle) throws FormatException
	{
		if (!isValidAngle(angle))
			throw new FormatException();
		rotationAngle = angle;
		rotation = rotationOther;
		this.applyFlag(rotationKey, true);
	}

	public void setVertical(VerticalAlignment verticalValue)
	{
		vertical = verticalValue;
		this.applyFlag(verticalKey, true);
	}

	public void setWrapText(boolean wrapTextValue)
	{
		wrapText = wrapTextValue;
		this.applyFlag(wrapKey, true);
	}

	// values already set stay marked only while they agree with the new ones
	public void applyAlignment(HorizontalAlignment horizontalValue, VerticalAlignment verticalValue, short rotationCode, boolean wrapValue,
			Justification justifyValue)
	{
		try
		{
			// When a property was set earlier, its stored value is left alone. For example,
			// horizontal Left merged with Center applies false to the key and stays Left. Unset
			// properties simply take the new value through their setter.
			if (this.isSetMask(horizontalKey))
				this.applyFlag(horizontalKey, this.isDirtyMask(horizontalKey) && horizontal == horizontalValue);
			else
				setHorizontal(horizontalValue);
			if (this.isSetMask(verticalKey))
				this.applyFlag(verticalKey, this.isDirtyMask(verticalKey) && vertical == verticalValue);
			else
				setVertical(verticalValue);
			// Rotation also needs the angle: two rotationOther values match only if the stored
			// angle equals the incoming code. So an angle of 45 against a code of 30 counts as a
			// difference.
			Rotation rotationValue = rotationFromCode(rotationCode);
			if (this.isSetMask(rotationKey))
			{
				boolean same = rotation == rotationValue;
				if (same && rotationValue == rotationOther)
					same = rotationAngle == rotationCode;
				this.applyFlag(rotationKey, this.isDirtyMask(rotationKey) && same);
			}
			else
				setRotationWithAngle(rotationValue, rotationCode);
			if (this.isSetMask(wrapKey))
				this.applyFlag(wrapKey, this.isDirtyMask(wrapKey) && wrapText == wrapValue);
			else
				setWrapText(wrapValue);
			if (this.isSetMask(justifyKey))
				this.applyFlag(justifyKey, this.isDirtyMask(justifyKey) && justify == justifyValue);
			else
				setJustify(justifyValue);

		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * Converts each code first, so an unknown horizontal, vertical or justification code throws
	 * before any property is touched.
	 */
	public void applyCodes(short horizontalCode, short verticalCode, short rotationCode, boolean wrapValue, short justifyCode) throws FormatException,
			CellException
	{
		applyAlignment(horizontalFromCode(horizontalCode), verticalFromCode(verticalCode), rotationCode, wrapValue, justifyFromCode(justifyCode));
	}

	/**
	 * Unlike applyAlignment, this overwrites all five properties and marks each key, whatever was
	 * set before.
	 */
	public void setAlignment(HorizontalAlignment horizontalValue, VerticalAlignment verticalValue, short rotationCode, boolean wrapValue,
			Justification justifyValue) throws FormatException
	{
		setHorizontal(horizontalValue);
		setVertical(verticalValue);
		applyRotationCode(rotationCode);
		setWrapText(wrapValue);
		setJustify(justifyValue);
	}

	public void setAlignmentCodes(short horizontalCode, short verticalCode, short rotationCode, boolean wrapValue, short justifyCode) throws FormatException,
			CellException
	{
		setAlignment(horizontalFromCode(horizontalCode), verticalFromCode(verticalCode), rotationCode, wrapValue, justifyFromCode(justifyCode));
	}

	public void setHorizontalCode(short horizontalCode) throws FormatException, CellException
	{
		setHorizontal(horizontalFromCode(horizontalCode));
	}

	public void setRotationCode(short rotationCode) throws FormatException
	{
		applyRotationCode(rotationCode);
	}

	/**
	 * Free angles go through setRotationAngle so they are range-checked. Named orientations go to
	 * setRotation and leave rotationAngle unchanged.
	 */
	public void setRotationWithAngle(Rotation rotationValue, short rotationCode) throws FormatException
	{
		if (rotationValue == rotationOther)
			setRotationAngle(rotationCode);
		else
			setRotation(rotationValue);
	}

	public void applyRotationCode(short rotationCode) throws FormatException
	{
		setRotationWithAngle(rotationFromCode(rotationCode), rotationCode);
	}

	public void setJustifyCode(short code) throws FormatException
	{
		setJustify(justifyFromCode(code));
	}

	public void setHorizontal(Flag flag) throws FormatException
	{
		if (!(flag instanceof IdCounter))
			throw new FormatException();
	}

	public String toString()
	{
		return super.toString();
	}

	public HorizontalAlignment horizontalFromCode(short key) throws CellException
	{
		switch (key)
		{
		case 1:
			return horizontalGeneral;
		case 2:
			return horizontalLeft;
		case 3:
			return horizontalCenter;
		case 5:
			return horizontalRight;
		default:
			throw new FormatException();
		}
	}

	/**
	 * Never throws: anything other than 0, 90, -90 or 91 maps to rotationOther, and the range
	 * check happens later in setRotationAngle.
	 */
	public Rotation rotationFromCode(short key)
	{
		switch (key)
		{
		case 0:
			return rotationNone;
		case 90:
			return rotationUp;
		case -90:
			return rotationDown;
		case 91:
			return rotationStacked;
		default:
			return rotationOther;
		}
	}

	public Justification justifyFromCode(short key) throws FormatException
	{
		switch (key)
		{
		case 0:
			return justifyNone;
		case 1:
			return justifyDistributed;
		case 2:
			return justifyFill;
		default:
			throw new FormatException();
		}
	}

	public VerticalAlignment verticalFromCode(short key) throws FormatException
	{
		switch (key)
		{
		case 0:
			return verticalTop;
		case 1:
			return verticalCenter;
		case 2:
			return verticalBottom;
		case 3:
			return verticalJustify;
		default:
			throw new FormatException();
		}
	}

	protected boolean isValidAngle(short angle)
	{
		return angle >= -90 && angle <= 91;
	}

	public Copyable newInstance(EvalContext copyinfo)
	{
		return new CellAlignment(this, copyinfo);
	}

	/**
	 * Assigns the other object's fields one by one, then lets CellBase handle its part. A value
	 * that is not a CellAlignment fails the cast with ClassCastException.
	 */
	public void copy(CellSink value, EvalContext copyinfo)
	{
		CellAlignment cellalignment = (CellAlignment) value;
		horizontal = cellalignment.horizontal;
		vertical = cellalignment.vertical;
		rotation = cellalignment.rotation;
		wrapText = cellalignment.wrapText;
		justify = cellalignment.justify;
		rotationAngle = cellalignment.rotationAngle;

		super.copy(value, copyinfo);
	}

	/**
	 * Returns CellBase's result when it is non-zero. Otherwise it returns 1 as soon as any of the
	 * six alignment fields differs, and 0 only when all match, so it tells equal from different
	 * but never orders.
	 */
	public int compare(CellSink value, EvalContext copyinfo)
	{
		int i = super.compare(value, copyinfo);
		if (i != 0)
			return i;
		CellAlignment cellalignment = (CellAlignment) value;
		return horizontal != cellalignment.horizontal ? 1 : vertical != cellalignment.vertical ? 1
				: rotation != cellalignment.rotation ? 1 : wrapText != cellalignment.wrapText ? 1 : justify != cellalignment.justify ? 1
						: rotationAngle != cellalignment.rotationAngle ? 1 : 0;
	}

	/**
	 * Writes nothing unless isModified is true, and then only properties whose keys are dirty. For
	 * rotation the number sent is the free angle under rotationOther and the tag code otherwise.
	 * For example, rotationUp turns auto rotation off and sends 90, while a value outside -90 to
	 * 91 is skipped.
	 */
	public void exportTo(CellFormat2 exportable)
	{
		if (this.isModified())
		{
			if (this.isDirtyMask(rotationKey))
			{
				short key = getRotation() == rotationOther ? getRotationAngle() : getRotation().getCode();
				if (isValidAngle(key))
				{
					exportable.setAutoRotation(false);
					exportable.setRotation((int) key);
				}
			}
			if (this.isDirtyMask(horizontalKey))
				exportable.setPattern((int) getHorizontal().getCode());
			if (this.isDirtyMask(verticalKey))
				exportable.setVertical((int) getVertical().getCode());
			if (this.isDirtyMask(justifyKey))
				exportable.setAlignH((int) getJustify().getCode());
			if (this.isDirtyMask(wrapKey))
				exportable.setWordWrap(isWrapText());
		}
	}

	/**
	 * Overwrites every property from the source and marks all five keys. A rejected code throws
	 * FormatException, and properties handled before it stay changed.
	 */
	public void importFrom(CellFormat2 importable) throws FormatException, CellException
	{
		setHorizontal(horizontalFromCode((short) importable.getPattern()));
		setVertical(verticalFromCode((short) importable.getVertical()));
		short rotationCode = (short) importable.getRotation();
		setRotationWithAngle(rotationFromCode(rotationCode), rotationCode);
		setJustify(justifyFromCode((short) importable.getAlignH()));
		setWrapText(importable.isWordWrap());
	}

	/**
	 * Applies the same merge rule as applyAlignment to values read from the source, but conversion
	 * and range errors reach the caller. Properties handled before the failing one keep their
	 * updates.
	 */
	public void importFromChecked(CellFormat2 importable) throws FormatException, CellException
	{
		HorizontalAlignment horizontalValue = horizontalFromCode((short) importable.getPattern());
		if (this.isSetMask(horizontalKey))
			this.applyFlag(horizontalKey, this.isDirtyMask(horizontalKey) && horizontal == horizontalValue);
		else
			setHorizontal(horizontalValue);
		VerticalAlignment verticalValue = verticalFromCode((short) importable.getVertical());
		if (this.isSetMask(verticalKey))
			this.applyFlag(verticalKey, this.isDirtyMask(verticalKey) && vertical == verticalValue);
		else
			setVertical(verticalValue);
		short rotationCode = (short) importable.getRotation();
		Rotation rotationValue = rotationFromCode(rotationCode);
		if (this.isSetMask(rotationKey))
		{
			boolean same = rotation == rotationValue;
			if (same && rotationValue == rotationOther)
				same = rotationAngle == rotationCode;
			this.applyFlag(rotationKey, this.isDirtyMask(rotationKey) && same);
		}
		else
			setRotationWithAngle(rotationValue, rotationCode);
		Justification justifyValue = justifyFromCode((short) importable.getAlignH());
		if (this.isSetMask(justifyKey))
			this.applyFlag(justifyKey, this.isDirtyMask(justifyKey) && justify == justifyValue);
		else
			setJustify(justifyValue);
		boolean wrapValue = importable.isWordWrap();
		if (this.isSetMask(wrapKey))
			this.applyFlag(wrapKey, this.isDirtyMask(wrapKey) && wrapText == wrapValue);
		else
			setWrapText(wrapValue);
	}
}
