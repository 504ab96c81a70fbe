/*
 * Defines a cell's alignment settings as a contract plus shared constants: five keys that mark
 * which property was set, and fixed instances for each horizontal, vertical, rotation and
 * justification choice. CellAlignment compares these instances by identity, so a new instance
 * built with the same code does not match a constant.
 */
package com.mirafen.border;

import com.mirafen.core.Flagged;
import com.mirafen.core.TypeTag;

public interface Alignment extends Flagged
{
	public static final class IdCounter extends Flagged.Flag
	{
		// shared across all keys, so each call hands out the next index
		private static int nextId = 0;

		public int getBitIndex()
		{
			return nextId++;
		}

	}
	/**
	 * Each key is a separate instance. CellAlignment passes them to the flag methods to track
	 * which of the five properties was set or changed.
	 */
	public static final IdCounter horizontalKey = new IdCounter();
	public static final IdCounter rotationKey = new IdCounter();
	public static final IdCounter justifyKey = new IdCounter();
	public static final IdCounter wrapKey = new IdCounter();
	public static final IdCounter verticalKey = new IdCounter();

	public static final HorizontalAlignment horizontalGeneral = new HorizontalAlignment((short) 1);
	public static final HorizontalAlignment horizontalLeft = new HorizontalAlignment((short) 2);
	public static final HorizontalAlignment horizontalCenter = new HorizontalAlignment((short) 3);
	/**
	 * Horizontal codes are 1, 2, 3 and 5. Code 4 has no constant, and
	 * CellAlignment.horizontalFromCode rejects it.
	 */
	public static final HorizontalAlignment horizontalRight = new HorizontalAlignment((short) 5);

	public static final VerticalAlignment verticalTop = new VerticalAlignment((short) 0);
	public static final VerticalAlignment verticalCenter = new VerticalAlignment((short) 1);
	public static final VerticalAlignment verticalBottom = new VerticalAlignment((short) 2);
	public static final VerticalAlignment verticalJustify = new VerticalAlignment((short) 3);

	public static final Rotation rotationNone = new Rotation((short) 0);
	/**
	 * Codes 0, 90, -90 and 91 name fixed orientations. rotationOther's own code 93 lies outside
	 * the accepted angle range, so for it the separate angle field is what gets stored and
	 * exported.
	 */
	public static final Rotation rotationStacked = new Rotation((short) 91);
	public static final Rotation rotationUp = new Rotation((short) 90);
	public static final Rotation rotationDown = new Rotation((short) -90);
	public static final Rotation rotationOther = new Rotation((short) 93);

	public static final Justification justifyNone = new Justification((short) 0);
	public static final Justification justifyDistributed = new Justification((short) 1);
	public static final Justification justifyFill = new Justification((short) 2);

	public HorizontalAlignment getHorizontal();
	public void setHorizontal(HorizontalAlignment horizontalalignment);
	public VerticalAlignment getVertical();
	public void setVertical(VerticalAlignment verticalalignment);

	public static final class HorizontalAlignment extends TypeTag
	{
		public HorizontalAlignment(short s)
		{
			super(s);
		}
	}

	public static final class VerticalAlignment extends TypeTag
	{
		public VerticalAlignment(short s)
		{
			super(s);
		}
	}

	public static final class Rotation extends TypeTag
	{
		public Rotation(short s)
		{
			super(s);
		}
	}

	public static final class Justification extends TypeTag
	{
		public Justification(short s)
		{
			super(s);
		}
	}
}
