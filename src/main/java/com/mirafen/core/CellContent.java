/*
 * Defines cell content that can be read and set either as formula text or as display text, and
 * that throws CellException when a set fails. The interface also holds shared constants: two flags
 * whose bit index comes from a counting generator, twelve KindType values numbered 0 to 11 that
 * implementers return as the kind of a cell's result, and groups of TagType and MarkerType
 * instances that differ only by identity.
 */
package com.mirafen.core;

import com.mirafen.CellException;

public interface CellContent extends Flagged {
	String getFormula();

    String getText();

    void setFormula(String text) throws CellException;

    void setText(String text) throws CellException;

	final static class IdGenerator extends Flag
	{
		/**
		 * One counter, starting at zero, that every IdGenerator shares.
		 */
		static private int nextId;

		public int getBitIndex()
		{
			// Returns the counter and then advances it, so each call on any generator gives the
			// next integer: the first call returns 0 and the next returns 1. A second call on the
			// same flag therefore does not return its first value again.
			return (nextId++);
		}
	}

	final static class TagType extends TypeTag
	{
	}

	final static class KindType extends TypeTag
	{

		// Method declarations
		public KindType(short value)
		{
			super(value);
		}
	}

	final static class MarkerType extends TypeTag
	{
	}

	final static IdGenerator primaryFlag = new IdGenerator();
	final static IdGenerator secondaryFlag = new IdGenerator();
	/**
	 * Codes 0 to 11 match the result codes that FormulaCell.kindOf translates, but kindOf maps
	 * only 0 to 8 and throws for the others.
	 */
	final static KindType typeEmpty = new KindType((short)0);
	final static KindType typeNumber = new KindType((short)1);
	final static KindType typeText = new KindType((short)2);
	final static KindType typeBoolean = new KindType((short)3);
	final static KindType typeError = new KindType((short)4);
	final static KindType typeDate = new KindType((short)5);
	final static KindType typeCurrency = new KindType((short)6);
	final static KindType typePercent = new KindType((short)7);
	final static KindType typeFraction = new KindType((short)8);
	final static KindType typeScientific = new KindType((short)9);
	final static KindType typeTime = new KindType((short)10);
	final static KindType typeCustom = new KindType((short)11);
	final static TagType tagOne = new TagType();
	final static TagType tagTwo = new TagType();
	final static TagType tagThree = new TagType();
	final static TagType tagFour = new TagType();
	final static MarkerType markerOne = new MarkerType();
	final static MarkerType markerTwo = new MarkerType();
	final static MarkerType markerThree = new MarkerType();
	final static MarkerType markerFour = new MarkerType();
	final static MarkerType markerFive = new MarkerType();
	final static MarkerType markerSix = new MarkerType();
	final static MarkerType markerSeven = new MarkerType();
	final static MarkerType markerEight = new MarkerType();
	final static MarkerType markerNine = new MarkerType();
	

}
