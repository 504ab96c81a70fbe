package com.mirafen.sheet.biffwriter.layers;

import com.mirafen.n.biffwriter.RuleSettings;

/**
 * Autoformat kind 12. Table 2: filled header row and grand total.
 */
public class Kind12Layer extends AutoformatLayer {

	public Kind12Layer( RuleSettings blockSettings ) {
		super( blockSettings, false, Placement.NONE, 1, FontSize.SIZE_10,
				ArgKind.ARG_0, RefKind.REF_26, Alignment.LEFT, RefKind.REF_26, ValueKind.VALUE_1, OperandKind.OPERAND_1 );
	}
}
