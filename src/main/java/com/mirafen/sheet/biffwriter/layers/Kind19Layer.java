/*
 * Configures autoformat kind 19 as a table; AutoformatLayer builds every rule from these settings.
 */
package com.mirafen.sheet.biffwriter.layers;

import com.mirafen.n.biffwriter.RuleSettings;

/**
 * Autoformat kind 19. Table 9: small type, grey header band.
 */
public class Kind19Layer extends AutoformatLayer {

	public Kind19Layer( RuleSettings blockSettings ) {
		// Two levels add a rule giving level-2 labels the cached left format; all rules use size 9
		// type.
		super( blockSettings, false, Placement.NONE, 2, FontSize.SIZE_9,
				ArgKind.ARG_0, RefKind.REF_63, Alignment.LEFT, RefKind.REF_1, ValueKind.VALUE_1, OperandKind.OPERAND_63 );
	}
}
