/*
 * Configures autoformat kind 3 as a report; AutoformatLayer builds every rule from these settings.
 */
package com.mirafen.sheet.biffwriter.layers;

import com.mirafen.n.biffwriter.RuleSettings;

/**
 * Autoformat kind 3. Report 3: coloured headings over thin rules.
 */
public class Kind3Layer extends AutoformatLayer {

	public Kind3Layer( RuleSettings blockSettings ) {
		// Report true: the header wraps, level-1 labels get a top edge, and data cells keep the
		// default format.
		super( blockSettings, true, Placement.OUTSIDE, 2, FontSize.SIZE_11,
				ArgKind.ARG_5, RefKind.REF_1, Alignment.LEFT, RefKind.REF_1, ValueKind.VALUE_1, OperandKind.OPERAND_5 );
	}
}
