/*
 * Registers border rules for a block only when isTall is set; otherwise the constructor adds no
 * selections. Three kinds of record feed the rules. A body record (weight 2) and a header record
 * (weight 1, horizontal set) are each built lazily once and then shared. A title record is built
 * fresh for the one selection that uses it. isTight drops only the line rule.
 */
package com.mirafen.n.layers;

import com.mirafen.n.biffwriter.FormatBase;
import com.mirafen.n.biffwriter.FormatRecord;
import com.mirafen.n.biffwriter.PivotItemFilter;
import com.mirafen.n.biffwriter.RuleSettings;
import com.mirafen.n.biffwriter.Selection;

public class BorderedLayer extends FormatBase {

	/**
	 * Both stay null until first requested, and stay null for good when isTall is false.
	 */
	private FormatRecord bodyStyle;
	private FormatRecord headerStyle;

	public BorderedLayer( RuleSettings blockSettings, boolean isTall, boolean isTight ) {
		super( blockSettings, false, false, Placement.INSIDE );
		if( isTall ) {
			addFrameRule();
			addTopRule();
			addMiddleRule();
			addInnerRule();
			addBottomRule();
			addSideRule();
			if( !isTight )
				addLineRule();
			addTotalRule();
		}
	}

	private FormatRecord getBodyStyle() {
		if( bodyStyle == null ) {
			bodyStyle = new FormatRecord( getContext() );
			bodyStyle.setOuterBorder( true );
			bodyStyle.setInnerBorder( true );
			bodyStyle.setBorderWeight( 2 );
		}
		return bodyStyle;
	}

	/**
	 * Not cached, unlike the body and header getters. Each call returns a new record set up like
	 * the body record, but with the header border set and horizontal cleared.
	 */
	private FormatRecord createTitleStyle() {
		FormatRecord body = new FormatRecord( getContext() );
		body.setOuterBorder( true );
		body.setInnerBorder( true );
		body.setBorderWeight( 2 );
		body.setHeaderBorder( true );
		body.setHorizontal( false );
		return body;
	}

	private FormatRecord getHeaderStyle() {
		if( headerStyle == null ) {
		  headerStyle = new FormatRecord( getContext() );
			headerStyle.setOuterBorder( true );
			headerStyle.setInnerBorder( true );
			headerStyle.setBorderWeight( 1 );
			headerStyle.setHeaderBorder( true );
			headerStyle.setHorizontal( true );
		}
		return headerStyle;
	}

	/**
	 * addFrameRule and addInnerRule are the same except for the first filter argument, 1 here and
	 * 2 there. Both bound all four sides at 0.
	 */
	private void addFrameRule() {
		PivotItemFilter pivotItemFilter = new PivotItemFilter( (short) 1, 15, 15, 0xffff );
		Selection selection = Selection.createExtended( getContext(), true, true, false );
		selection.setLocked( true );
		selection.setFormat( getHeaderStyle() );
		selection.setFilter( pivotItemFilter );
		selection.setBoundLeft( 0 );
		selection.setBoundTop( 0 );
		selection.setBoundRight( 0 );
		selection.setBoundBottom( 0 );
		addSelection( selection );
	}

	private void addTopRule() {
		Selection selection = Selection.createExtended( getContext(), false, false, false );
		selection.setLocked( true );
		selection.setFormat( getBodyStyle() );
		selection.setAnchored( true );
		addSelection( selection );
	}

	/**
	 * Anchored like addTopRule, but created with createExtended(true, true, false), given the
	 * header style and bounded at 0 top and bottom.
	 */
	private void addMiddleRule() {
		Selection selection = Selection.createExtended( getContext(), true, true, false );
		selection.setLocked( true );
		selection.setFormat( getHeaderStyle() );
		selection.setBoundTop( 0 );
		selection.setBoundBottom( 0 );
		selection.setAnchored( true );
		addSelection( selection );
	}
	private void addInnerRule() {
		PivotItemFilter pivotItemFilter = new PivotItemFilter( (short) 2, 15, 15, 0xffff );
		Selection selection = Selection.createExtended( getContext(), true, true, false );
		selection.setLocked( true );
		selection.setFormat( getHeaderStyle() );
		selection.setFilter( pivotItemFilter );
		selection.setBoundLeft( 0 );
		selection.setBoundTop( 0 );
		selection.setBoundRight( 0 );
		selection.setBoundBottom( 0 );
		addSelection( selection );
	}

	/**
	 * addBottomRule mirrors addTopRule with the body style but is reversed instead of anchored.
	 * addSideRule is its reversed header-style partner and bounds left and right at 0.
	 */
	private void addBottomRule() {
		Selection selection = Selection.createExtended( getContext(), false, false, false );
		selection.setLocked( true );
		selection.setFormat( getBodyStyle() );
		selection.setReversed( true );
		addSelection( selection );
	}

	private void addSideRule() {
		Selection selection = Selection.createExtended( getContext(), true, true, false );
		selection.setLocked( true );
		selection.setFormat( getHeaderStyle() );
		selection.setReversed( true );
		selection.setBoundLeft( 0 );
		selection.setBoundRight( 0 );
		addSelection( selection );
	}

	/**
	 * Shares its filter with addTotalRule. It is skipped when isTight is set, which leaves
	 * addTotalRule as the only rule on that filter.
	 */
	private void addLineRule() {
		Selection selection = Selection.createExtended( getContext(), false, false, false );
		selection.setLocked( true );
		selection.setFormat( getBodyStyle() );
		selection.setFilter( new PivotItemFilter( (short) 2, 0, 15, 1 ));
		addSelection( selection );
	}

	private void addTotalRule() {
		Selection selection = Selection.createWithState( getContext(), (short) 2 );
		selection.setLocked( true );
		selection.setFormat( createTitleStyle() );
		selection.setFilter( new PivotItemFilter( (short) 2, 0, 15, 1 ));
		addSelection( selection );
	}
}
