package com.mirafen.sheet.biffwriter.layers;

import com.mirafen.n.biffwriter.FormatBase;
import com.mirafen.n.biffwriter.FormatRecord;
import com.mirafen.n.biffwriter.RuleSettings;
import com.mirafen.n.biffwriter.Selection;

/**
 * Autoformat kind 5. Report 5: centred, filled headings with a medium frame.
 * Rules are added in the constructor's order.
 */
public class Kind5Layer extends FormatBase {

	public Kind5Layer( RuleSettings blockSettings ) {
		super( blockSettings, true, false, Placement.INSIDE );
		addHeader();
		addLevel1();
		addLevel2();
		addGrandTotal();
		addDataArea();
	}

	/**
	 * The header row: its own format with a bottom edge under it.
	 */
	private void addHeader() {
		FormatRecord formatRecord = newWrapped( FontSize.SIZE_10, ArgKind.ARG_4, RefKind.REF_26, Alignment.CENTER );
		applyBottomBorder( formatRecord, ValueKind.VALUE_2, OperandKind.OPERAND_4 );
		Selection selection = Selection.createAnchored( getContext(), false );
		selection.setAttachment( formatRecord );
		addSelection( selection );
	}

	private void addLevel1() {
		FormatRecord formatRecord = newStyled( FontSize.SIZE_10, Alignment.LEFT );
		applyTopBorder( formatRecord, ValueKind.VALUE_2, OperandKind.OPERAND_4 );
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

	/**
	 * The grand total row is framed on top.
	 */
	private void addGrandTotal() {
		FormatRecord formatRecord = newStyled( FontSize.SIZE_10, ArgKind.ARG_0, RefKind.REF_1, Alignment.NONE );
		applyTopBorder( formatRecord, ValueKind.VALUE_2, OperandKind.OPERAND_4 );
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
