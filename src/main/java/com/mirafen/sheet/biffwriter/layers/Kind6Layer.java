package com.mirafen.sheet.biffwriter.layers;

import com.mirafen.n.biffwriter.FormatBase;
import com.mirafen.n.biffwriter.FormatRecord;
import com.mirafen.n.biffwriter.RuleSettings;
import com.mirafen.n.biffwriter.Selection;

/**
 * Autoformat kind 6. Report 6: double rule under the headings, filled grand total.
 * Rules are added in the constructor's order.
 */
public class Kind6Layer extends FormatBase {

	public Kind6Layer( RuleSettings blockSettings ) {
		super( blockSettings, true, false, Placement.OUTSIDE );
		addHeader();
		addLevel1();
		addLevel2();
		addLevel3();
		addGrandTotal();
		addDataArea();
	}

	/**
	 * The header row: its own format with a bottom edge under it.
	 */
	private void addHeader() {
		FormatRecord formatRecord = newWrapped( FontSize.SIZE_12, ArgKind.ARG_0, RefKind.REF_1, Alignment.LEFT );
		applyBottomBorder( formatRecord, ValueKind.VALUE_5, OperandKind.OPERAND_1 );
		Selection selection = Selection.createAnchored( getContext(), false );
		selection.setAttachment( formatRecord );
		addSelection( selection );
	}

	private void addLevel1() {
		FormatRecord formatRecord = newStyled( FontSize.SIZE_12, Alignment.LEFT );
		applyTopBorder( formatRecord, ValueKind.VALUE_5, OperandKind.OPERAND_1 );
		Selection selection = Selection.createWithLevel( getContext(), (short) 1, 15 );
		selection.setAttachment( formatRecord );
		addSelection( selection );
	}

	private void addLevel2() {
		FormatRecord formatRecord = getLeftFormat();
		Selection selection = Selection.createWithLevel( getContext(), (short) 2, 15 );
		selection.setAttachment( formatRecord );
		addSelection( selection );
	}

	private void addLevel3() {
		FormatRecord formatRecord = getRightFormat();
		Selection selection = Selection.createWithLevel( getContext(), (short) 3, 15 );
		selection.setAttachment( formatRecord );
		addSelection( selection );
	}

	/**
	 * The grand total row is framed on top and filled.
	 */
	private void addGrandTotal() {
		FormatRecord formatRecord = newStyled( FontSize.SIZE_12, ArgKind.ARG_0, RefKind.REF_51, Alignment.NONE );
		applyTopBorder( formatRecord, ValueKind.VALUE_5, OperandKind.OPERAND_1 );
		Selection selection = Selection.createWithState( getContext(), (short) 2 );
		selection.setAttachment( formatRecord );
		addSelection( selection );
	}

	/**
	 * Data cells keep the default format; reports wrap their labels.
	 */
	private void addDataArea() {
		FormatRecord formatRecord = getDefaultFormat();
		Selection selection = Selection.createExtended( getContext(), false, false, false );
		selection.setAttachment( formatRecord );
		addSelection( selection );
	}
}
