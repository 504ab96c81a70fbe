/*
 * Configures autoformat kind 13 as a table; AutoformatLayer builds every rule from these settings.
 */
package com.mirafen.sheet.biffwriter.layers;

import com.mirafen.n.biffwriter.RuleSettings;

/**
 * Autoformat kind 13. Table 3: dark header with white text.
 */
public class Kind13Layer extends AutoformatLayer {

	public Kind13Layer( RuleSettings blockSettings ) {
		// With one level, only level-1 labels get a rule, and the data cells take left and right
		// edges.
		super( blockSettings, false, Placement.NONE, 1, FontSize.SIZE_10,
				ArgKind.ARG_4, RefKind.REF_56, Alignment.CENTER, RefKind.REF_1, ValueKind.VALUE_2, OperandKind.OPERAND_56 );
	}
}
