package com.mirafen.sheet.biffwriter.layers;

import com.mirafen.n.biffwriter.RuleSettings;

/**
 * Autoformat kind 6. Report 6: double rule under the headings, filled grand total.
 */
public class Kind6Layer extends AutoformatLayer {

	public Kind6Layer( RuleSettings blockSettings ) {
		super( blockSettings, true, Placement.OUTSIDE, 3, FontSize.SIZE_12,
				ArgKind.ARG_0, RefKind.REF_1, Alignment.LEFT, RefKind.REF_51, ValueKind.VALUE_5, OperandKind.OPERAND_1 );
	}
}
