package com.mirafen.sheet.biffwriter.layers;

import com.mirafen.n.biffwriter.RuleSettings;

/**
 * Autoformat kind 2. Report 2: bold level-1 labels with a thick bottom edge, level 2 indented.
 */
public class Kind2Layer extends AutoformatLayer {

	public Kind2Layer( RuleSettings blockSettings ) {
		super( blockSettings, true, Placement.OUTSIDE, 2, FontSize.SIZE_12,
				ArgKind.ARG_0, RefKind.REF_1, Alignment.LEFT, RefKind.REF_1, ValueKind.VALUE_2, OperandKind.OPERAND_1 );
	}
}
