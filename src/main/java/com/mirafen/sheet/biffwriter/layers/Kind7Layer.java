package com.mirafen.sheet.biffwriter.layers;

import com.mirafen.n.biffwriter.RuleSettings;

/**
 * Autoformat kind 7. Report 7: dark red headings, thin rules on three levels.
 */
public class Kind7Layer extends AutoformatLayer {

	public Kind7Layer( RuleSettings blockSettings ) {
		super( blockSettings, true, Placement.OUTSIDE, 3, FontSize.SIZE_10,
				ArgKind.ARG_16, RefKind.REF_1, Alignment.LEFT, RefKind.REF_1, ValueKind.VALUE_1, OperandKind.OPERAND_16 );
	}
}
