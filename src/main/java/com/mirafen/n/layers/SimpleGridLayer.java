/*
 * Registers two selections, at levels 1 and 2 with 15, that share one record marked plain, so a
 * change to that record affects both; s1 is added before s2.
 */
package com.mirafen.n.layers;

import com.mirafen.n.biffwriter.FormatBase;
import com.mirafen.n.biffwriter.FormatRecord;
import com.mirafen.n.biffwriter.RuleSettings;
import com.mirafen.n.biffwriter.Selection;

public class SimpleGridLayer extends FormatBase {

	public SimpleGridLayer( RuleSettings blockSettings ) {
		super( blockSettings, false, false, Placement.NONE );
    
    FormatRecord style = new FormatRecord( getContext() );
    style.setPlain( true);
    Selection s1 = Selection.createWithLevel( getContext(), (short) 1, 15 );
    s1.setFormat( style );
		Selection s2 = Selection.createWithLevel( getContext(), (short) 2, 15 );
		s2.setFormat( style );
    addSelection( s1 );
    addSelection( s2 );
	}
}
