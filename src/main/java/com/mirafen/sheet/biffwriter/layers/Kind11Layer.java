package com.mirafen.sheet.biffwriter.layers;

import com.mirafen.n.biffwriter.RuleSettings;

/**
 * Autoformat kind 11. Table 1: thin outline and rules between the header and the data.
 */
public class Kind11Layer extends AutoformatLayer {

	public Kind11Layer( RuleSettings blockSettings ) {
		super( blockSettings, false, Placement.NONE, 1, FontSize.SIZE_10,
				ArgKind.ARG_0, RefKind.REF_1, Alignment.LEFT, RefKind.REF_1, ValueKind.VALUE_1, OperandKind.OPERAND_1 );
	}
}
