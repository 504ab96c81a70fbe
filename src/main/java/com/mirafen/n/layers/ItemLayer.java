/*
 * Registers one locked selection per row of the block settings. Each targets that row's PivotField
 * and carries the record from its own newFormat(true) call. Zero rows add nothing.
 */
package com.mirafen.n.layers;

import com.mirafen.n.biffwriter.FormatBase;
import com.mirafen.n.biffwriter.FormatRecord;
import com.mirafen.n.biffwriter.PivotField;
import com.mirafen.n.biffwriter.RuleSettings;
import com.mirafen.n.biffwriter.Selection;

public class ItemLayer extends FormatBase {

	public ItemLayer( RuleSettings blockSettings ) {
		super( blockSettings, false, false, Placement.NONE );
		for( int iRow = 0; iRow < blockSettings.getRowCount(); iRow++ )
			addItem( blockSettings.getCell( iRow ));
	}

	private void addItem( PivotField pivotField ) {
		FormatRecord formatRecord = newFormat( true );
		Selection selection = Selection.createWithTarget( getContext(), pivotField );
		selection.setLocked( true );
		selection.setFormat( formatRecord );
		addSelection( selection );
	}
}
