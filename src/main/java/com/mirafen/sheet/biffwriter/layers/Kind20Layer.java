package com.mirafen.sheet.biffwriter.layers;

import com.mirafen.n.biffwriter.RuleSettings;

/**
 * Autoformat kind 20. Table 10: plain list with coloured header text.
 */
public class Kind20Layer extends AutoformatLayer {

	public Kind20Layer( RuleSettings blockSettings ) {
		super( blockSettings, false, Placement.NONE, 1, FontSize.SIZE_10,
				ArgKind.ARG_18, RefKind.REF_1, Alignment.LEFT, RefKind.REF_1, ValueKind.VALUE_1, OperandKind.OPERAND_18 );
	}
}
