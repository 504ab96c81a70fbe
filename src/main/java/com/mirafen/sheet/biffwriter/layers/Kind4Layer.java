/*
 * Configures autoformat kind 4 as a report; AutoformatLayer builds every rule from these settings.
 */
package com.mirafen.sheet.biffwriter.layers;

import com.mirafen.n.biffwriter.RuleSettings;

/**
 * Autoformat kind 4. Report 4: shaded headings and shaded totals.
 */
public class Kind4Layer extends AutoformatLayer {

	public Kind4Layer( RuleSettings blockSettings ) {
		// Placement INSIDE goes straight to FormatBase; two levels add a rule giving level-2
		// labels the cached left format.
		super( blockSettings, true, Placement.INSIDE, 2, FontSize.SIZE_11,
				ArgKind.ARG_0, RefKind.REF_31, Alignment.LEFT, RefKind.REF_31, ValueKind.VALUE_1, OperandKind.OPERAND_1 );
	}
}
