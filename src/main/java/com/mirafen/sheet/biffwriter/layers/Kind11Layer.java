package com.mirafen.sheet.biffwriter.layers;

import com.mirafen.n.biffwriter.FormatBase;
import com.mirafen.n.biffwriter.FormatRecord;
import com.mirafen.n.biffwriter.RuleSettings;
import com.mirafen.n.biffwriter.Selection;

/**
 * Autoformat kind 11. Table 1: thin outline and rules between the header and the data.
 * Rules are added in the constructor's order.
 */
public class Kind11Layer extends FormatBase {

	public Kind11Layer( RuleSettings blockSettings ) {
		super( blockSettings, false, false, Placement.NONE );
		addHeader();
		addLevel1();
		addGrandTotal();
		addDataArea();
	}

	/**
	 * The header row: its own format with a bottom edge under it.
	 */
	private void addHeader() {
		FormatRecord formatRecord = newStyled( FontSize.SIZE_10, ArgKind.ARG_0, RefKind.REF_1, Alignment.LEFT );
		applyBottomBorder( formatRecord, ValueKind.VALUE_1, OperandKind.OPERAND_1 );
		Selection selection = Selection.createAnchored( getContext(), false );
		selection.setAttachment( formatRecord );
		addSelection( selection );
	}

	private void addLevel1() {
		FormatRecord formatRecord = newStyled( FontSize.SIZE_10, Alignment.LEFT );
		Selection selection = Selection.createWithLevel( getContext(), (short) 1, 15 );
		selection.setAttachment( formatRecord );
		addSelection( selection );
	}

	/**
	 * The grand total row is framed on top.
	 */
	private void addGrandTotal() {
		FormatRecord formatRecord = newStyled( FontSize.SIZE_10, ArgKind.ARG_0, RefKind.REF_1, Alignment.NONE );
		applyTopBorder( formatRecord, ValueKind.VALUE_1, OperandKind.OPERAND_1 );
		Selection selection = Selection.createWithState( getContext(), (short) 2 );
		selection.setAttachment( formatRecord );
		addSelection( selection );
	}

	/**
	 * Data cells keep the default format; tables outline the whole body.
	 */
	private void addDataArea() {
		FormatRecord formatRecord = newStyled( FontSize.DEFAULT );
		applyLeftBorder( formatRecord, ValueKind.VALUE_1, OperandKind.OPERAND_1 );
		applyRightBorder( formatRecord, ValueKind.VALUE_1, OperandKind.OPERAND_1 );
		Selection selection = Selection.createExtended( getContext(), false, false, false );
		selection.setAttachment( formatRecord );
		addSelection( selection );
	}
}
