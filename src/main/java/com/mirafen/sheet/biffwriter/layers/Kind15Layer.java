package com.mirafen.sheet.biffwriter.layers;

import com.mirafen.n.biffwriter.RuleSettings;

/**
 * Autoformat kind 15. Table 5: double rule under the header, coloured header text.
 */
public class Kind15Layer extends AutoformatLayer {

	public Kind15Layer( RuleSettings blockSettings ) {
		super( blockSettings, false, Placement.NONE, 1, FontSize.SIZE_10,
				ArgKind.ARG_5, RefKind.REF_1, Alignment.LEFT, RefKind.REF_1, ValueKind.VALUE_5, OperandKind.OPERAND_5 );
	}
}
