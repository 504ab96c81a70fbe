package com.mirafen.sheet.biffwriter.layers;

import com.mirafen.n.biffwriter.RuleSettings;

/**
 * Autoformat kind 5. Report 5: centred, filled headings with a medium frame.
 */
public class Kind5Layer extends AutoformatLayer {

	public Kind5Layer( RuleSettings blockSettings ) {
		super( blockSettings, true, Placement.INSIDE, 2, FontSize.SIZE_10,
				ArgKind.ARG_4, RefKind.REF_26, Alignment.CENTER, RefKind.REF_1, ValueKind.VALUE_2, OperandKind.OPERAND_4 );
	}
}
