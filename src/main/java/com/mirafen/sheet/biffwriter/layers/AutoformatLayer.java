package com.mirafen.sheet.biffwriter.layers;

import com.mirafen.n.biffwriter.FormatBase;
import com.mirafen.n.biffwriter.FormatRecord;
import com.mirafen.n.biffwriter.RuleSettings;
import com.mirafen.n.biffwriter.Selection;

/**
 * The numbered autoformats: a header row, one rule per label level, the grand total row and the
 * data cells, added in that order. The header takes its own colour, fill and alignment and an edge
 * under it; the grand total, filled as given, takes the same edge on top. Level 2 labels use the
 * cached left format and level 3 labels the cached right format.
 * A report wraps its header, puts the edge on top of its level-1 labels too and leaves the data
 * cells in the default format; a table outlines its data cells left and right in the edge colour.
 */
abstract class AutoformatLayer extends FormatBase {

	AutoformatLayer( RuleSettings blockSettings, boolean report, Placement placement, int levels,
			FontSize fontSize, ArgKind headerColor, RefKind headerFill, Alignment headerAlignment,
			RefKind totalFill, ValueKind edgeStyle, OperandKind edgeColor ) {
		super( blockSettings, report, false, placement );

		FormatRecord header = report ? newWrapped( fontSize, headerColor, headerFill, headerAlignment )
				: newStyled( fontSize, headerColor, headerFill, headerAlignment );
		applyBottomBorder( header, edgeStyle, edgeColor );
		addRule( header, Selection.createAnchored( getContext(), false ) );

		FormatRecord level1 = newStyled( fontSize, Alignment.LEFT );
		if( report )
			applyTopBorder( level1, edgeStyle, edgeColor );
		addRule( level1, Selection.createWithLevel( getContext(), (short) 1, 15 ) );
		if( levels >= 2 )
			addRule( getLeftFormat(), Selection.createWithLevel( getContext(), (short) 2, 15 ) );
		if( levels >= 3 )
			addRule( getRightFormat(), Selection.createWithLevel( getContext(), (short) 3, 15 ) );

		FormatRecord grandTotal = newStyled( fontSize, ArgKind.ARG_0, totalFill, Alignment.NONE );
		applyTopBorder( grandTotal, edgeStyle, edgeColor );
		addRule( grandTotal, Selection.createWithState( getContext(), (short) 2 ) );

		FormatRecord dataArea;
		if( report )
			dataArea = getDefaultFormat();
		else {
			dataArea = newStyled( FontSize.DEFAULT );
			applyLeftBorder( dataArea, ValueKind.VALUE_1, edgeColor );
			applyRightBorder( dataArea, ValueKind.VALUE_1, edgeColor );
		}
		addRule( dataArea, Selection.createExtended( getContext(), false, false, false ) );
	}

	private void addRule( FormatRecord formatRecord, Selection selection ) {
		selection.setAttachment( formatRecord );
		addSelection( selection );
	}
}
