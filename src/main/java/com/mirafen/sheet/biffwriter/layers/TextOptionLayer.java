package com.mirafen.sheet.biffwriter.layers;

import com.mirafen.n.biffwriter.FormatBase;
import com.mirafen.n.biffwriter.FormatRecord;
import com.mirafen.n.biffwriter.RuleSettings;
import com.mirafen.n.biffwriter.Selection;

/**
 * The text option of a rule: item labels of both levels wrap, and the header row wraps and is
 * centred. Built anew for each request, like the format option.
 */
public class TextOptionLayer extends FormatBase {

	public TextOptionLayer( RuleSettings blockSettings ) {
		super( blockSettings, true, false, Placement.NONE );
		addHeader();
		addLabels( (short) 1 );
		addLabels( (short) 2 );
	}

	private void addHeader() {
		Selection selection = Selection.createAnchored( getContext(), false );
		selection.setAttachment( getTopLeftFormat() );
		addSelection( selection );
	}

	/**
	 * Both label levels share the cached wrapped format.
	 */
	private void addLabels( short level ) {
		FormatRecord formatRecord = getTopFormat();
		Selection selection = Selection.createWithLevel( getContext(), level, 15 );
		selection.setAttachment( formatRecord );
		addSelection( selection );
	}
}
