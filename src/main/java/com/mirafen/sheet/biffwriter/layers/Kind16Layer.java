package com.mirafen.sheet.biffwriter.layers;

import com.mirafen.n.biffwriter.RuleSettings;

/**
 * Autoformat kind 16. Table 6: larger type, yellow header and totals.
 */
public class Kind16Layer extends AutoformatLayer {

	public Kind16Layer( RuleSettings blockSettings ) {
		super( blockSettings, false, Placement.NONE, 2, FontSize.SIZE_11,
				ArgKind.ARG_0, RefKind.REF_19, Alignment.LEFT, RefKind.REF_19, ValueKind.VALUE_2, OperandKind.OPERAND_1 );
	}
}
