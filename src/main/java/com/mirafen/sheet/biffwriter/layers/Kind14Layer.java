package com.mirafen.sheet.biffwriter.layers;

import com.mirafen.n.biffwriter.RuleSettings;

/**
 * Autoformat kind 14. Table 4: light blue bands on two levels.
 */
public class Kind14Layer extends AutoformatLayer {

	public Kind14Layer( RuleSettings blockSettings ) {
		super( blockSettings, false, Placement.NONE, 2, FontSize.SIZE_10,
				ArgKind.ARG_0, RefKind.REF_31, Alignment.LEFT, RefKind.REF_31, ValueKind.VALUE_1, OperandKind.OPERAND_31 );
	}
}
