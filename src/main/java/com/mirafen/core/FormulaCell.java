/*
 * Holds a cell's parsed formula expression and the flag state that tracks whether an expression is
 * set. Text comes in through setFormula or setText, which parse it with root settings and install
 * the result through setExpression. getFormula and getText format the stored expression back using
 * the same two kinds of settings. setExpression keeps both flags in step with whether an
 * expression exists, while updateExpression only adjusts the primary flag when that flag is
 * already set. Copying and comparing extend the FlagSet behaviour to cover the expression.
 */
package com.mirafen.core;

import com.mirafen.CellException;

public class FormulaCell extends FlagSet implements CellContent {

	protected FormulaCell(FormulaCell original, EvalContext copyinfo)
	{
		super(original, copyinfo);
	}

	public FormulaCell(Context form)
	{
		super(form);
	}

	public String getFormula()
	{
		// The formula form uses the root's settings for the fixed selector that setFormula also
		// passes; getText uses the root's default settings instead.
		return formatExpression(owner.getRoot().getSettingsFor(536870912));
	}

	public String getText()
	{
		return formatExpression(owner.getRoot().getSettings());
	}

	public KindType getKind() throws CellException
	{
		// An empty cell reports typeEmpty without checking any result type.
		return (expression != null) ? kindOf(expression.resultType()) : typeEmpty;
	}

	public void setFormula(String string) throws CellFormulaException
	{
		// Null is rejected here, before any parsing starts.
		if (string == null)
			throw new CellFormulaException();
		parseAndSet(string, owner.getRoot().getSettingsFor(536870912));
	}

	public void setText(String string) throws CellFormulaException
	{
		parseAndSet(string, owner.getRoot().getSettings());
	}

	public void updateExpression(Criteria newExpr)
	{
		// When the primary flag is already set, the stored expression is left as it is and only
		// that flag is recomputed. The flag is applied as true only if it was dirty and the new
		// expression is the very same object; otherwise it is applied as false.
		if (isSetMask(primaryFlag)) {
			final boolean modifiedFormula = isDirtyMask(primaryFlag) 
			? expression == newExpr
			: false;

			applyFlag(primaryFlag, modifiedFormula);
		}
		else {
			setExpression(newExpr);
		}
	}

	public void setExpression(Criteria newExpr)
	{
		// Both flags are applied as true for a non-null expression and as false for null.
		expression = newExpr;
		applyFlag(primaryFlag, newExpr != null);
		applyFlag(secondaryFlag, newExpr != null);
	}

	public String formatExpression(NumberFormatSpec settings)
	{
		final TextBuffer result = new TextBuffer();
		if (expression != null) {
			// A null expression formats to an empty string.
			expression.format(owner.getRoot(), settings, result);
		}
		return(result.toString());
	}

	public Criteria getExpression()
	{
		return(expression);
	}

	public void setExpressionRaw(Criteria newExpression)
	{
		// Assigns the expression without touching either flag, unlike setExpression.
		expression = newExpression;
	}

	public void parseAndSet(String text, NumberFormatSpec settings) throws CellFormulaException
	{
		final Criteria newExpression = new Criteria(0,false);
		final CellContext server = owner.getRoot();
		final TokenScanner handle = server.takeStringToken(text);
		final int[] dependency = new int[1];

		try {
			// A parse that returns false raises CellFormulaException. The previous expression
			// stays in place, because setExpression is reached only when the parse succeeds.
			if (!newExpression.parse(server, handle, dependency, settings)) {
				throw new CellFormulaException();
			}
		}
		finally {
			// The token is handed back to the root whether parsing succeeds, fails or throws.
			server.releaseToken(handle);
		}
		setExpression(newExpression);
	}

	// Instance variables
	private Criteria expression;

	// Method declarations
	public void setOwner(CellValue cellData)
	{
		cellValue = cellData;
	}

	// Instance variables
	private CellValue cellValue;

	public String toString()
	{
		// Any exception from the inherited toString gives null instead of being passed on.
		try {
			return(super.toString());
		}
		catch (Exception e) {
			return null;
		}
	}

	@Override
	public void setHorizontal(Flag flag) throws FormatException
	{
		// Only IdGenerator flags are accepted, and they are ignored; any other flag throws
		// FormatException.
		if (flag instanceof IdGenerator)
			return;

		throw new FormatException();
	}

	protected KindType kindOf(short result) throws FormatException
	{
		// Maps result codes 0 to 8 onto the matching KindType constants; any other code, including
		// 9 to 11, throws FormatException.
		switch (result) {
			case 0:return(typeEmpty);
			case 1:return(typeNumber);
			case 2:return(typeText);
			case 3:return(typeBoolean);
			case 4:return(typeError);
			case 5:return(typeDate);
			case 6:return(typeCurrency);
			case 7:return(typePercent);
			case 8:return(typeFraction);
			default:throw new FormatException();
		}
	}

	public Copyable newInstance(EvalContext copyinfo)
	{
		return new FormulaCell(this,copyinfo);
	}

	public void copy(CellSink in, EvalContext map)
	{
		// The source's expression reference itself is shared; it is not parsed again or
		// duplicated.
		expression = ((FormulaCell)in).expression;

		/*Copy parents*/
		super.copy(in, map);
	}

	public int compare(CellSink target, EvalContext copyinfo)
	{
		int difference = super.compare(target, copyinfo);
		if (difference != 0)
			return difference;

		final FormulaCell cast = (FormulaCell)target;
		// Returns 1 when the dirty states differ or the expressions differ, and 0 otherwise. Two
		// expressions match if they are the same object, or if this one is non-null and compares
		// equal; a null here against a non-null there counts as different.
		return (this.anyDirty() != cast.anyDirty() || (expression != cast.expression && !(this.expression != null && this.expression.compare(cast.expression, copyinfo) == 0)))
		? 1
			: 0;
	}
}
