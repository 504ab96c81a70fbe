/*
 * Configures autoformat kind 17 as a table; AutoformatLayer builds every rule from these settings.
 */
package com.mirafen.sheet.biffwriter.layers;

import com.mirafen.n.biffwriter.RuleSettings;

/**
 * Autoformat kind 17. Table 7: centred white-on-dark header, dark totals.
 */
public class Kind17Layer extends AutoformatLayer {

	public Kind17Layer( RuleSettings blockSettings ) {
		// Report false: the header is styled rather than wrapped, and the data cells are outlined
		// left and right.
		super( blockSettings, false, Placement.NONE, 1, FontSize.SIZE_10,
				ArgKind.ARG_4, RefKind.REF_58, Alignment.CENTER, RefKind.REF_58, ValueKind.VALUE_1, OperandKind.OPERAND_58 );
	}
}
