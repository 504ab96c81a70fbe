/*
 * Configures autoformat kind 9 as a report; AutoformatLayer builds every rule from these settings.
 */
package com.mirafen.sheet.biffwriter.layers;

import com.mirafen.n.biffwriter.RuleSettings;

/**
 * Autoformat kind 9. Report 9: right-aligned filled headings.
 */
public class Kind9Layer extends AutoformatLayer {

	public Kind9Layer( RuleSettings blockSettings ) {
		// As a report, the header wraps while aligning right; the second level gives level-2
		// labels the cached left format.
		super( blockSettings, true, Placement.INSIDE, 2, FontSize.SIZE_10,
				ArgKind.ARG_5, RefKind.REF_54, Alignment.RIGHT, RefKind.REF_1, ValueKind.VALUE_1, OperandKind.OPERAND_54 );
	}
}
