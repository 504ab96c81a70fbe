package com.mirafen.sheet.biffwriter.layers;

import com.mirafen.n.biffwriter.RuleSettings;

/**
 * Autoformat kind 8. Report 8: grey bands for headings and totals.
 */
public class Kind8Layer extends AutoformatLayer {

	public Kind8Layer( RuleSettings blockSettings ) {
		super( blockSettings, true, Placement.INSIDE, 2, FontSize.SIZE_11,
				ArgKind.ARG_0, RefKind.REF_55, Alignment.LEFT, RefKind.REF_55, ValueKind.VALUE_2, OperandKind.OPERAND_55 );
	}
}
