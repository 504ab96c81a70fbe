/*
 * Configures autoformat kind 18 as a table; AutoformatLayer builds every rule from these settings.
 */
package com.mirafen.sheet.biffwriter.layers;

import com.mirafen.n.biffwriter.RuleSettings;

/**
 * Autoformat kind 18. Table 8: medium grid, shaded grand total.
 */
public class Kind18Layer extends AutoformatLayer {

	public Kind18Layer( RuleSettings blockSettings ) {
		// Two levels add a rule giving level-2 labels the cached left format; the header aligns
		// right.
		super( blockSettings, false, Placement.NONE, 2, FontSize.SIZE_10,
				ArgKind.ARG_0, RefKind.REF_1, Alignment.RIGHT, RefKind.REF_62, ValueKind.VALUE_2, OperandKind.OPERAND_1 );
	}
}
