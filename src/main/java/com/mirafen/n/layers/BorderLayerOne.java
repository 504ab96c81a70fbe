/*
 * Builds a fixed set of formatting rules for a block placed outside it. The constructor calls one
 * helper per rule. Each helper makes a Selection, sets its flags and format (often with a
 * PivotItemFilter) and registers it with addSelection. Because each helper registers exactly one
 * selection, the constructor's call order is the registration order, and it differs from the order
 * the helpers are declared. One regular-size, unaligned record is shared by several selections,
 * while the others get their record from base-class helpers.
 */
package com.mirafen.n.layers;

import com.mirafen.n.biffwriter.FormatBase;
import com.mirafen.n.biffwriter.FormatRecord;
import com.mirafen.n.biffwriter.PivotItemFilter;
import com.mirafen.n.biffwriter.RuleSettings;
import com.mirafen.n.biffwriter.Selection;

public class BorderLayerOne extends FormatBase {

	/**
	 * Created once in the constructor and set on the top, left, right and bottom border, shading
	 * and diagonal stripe selections, so a change to it reaches all six.
	 */
	private final FormatRecord sharedStyle;
	
	public BorderLayerOne( RuleSettings blockSettings ) {
		super( blockSettings, true, true, Placement.OUTSIDE );
		// Must be assigned before the helpers run. Six of them read this field, and before
		// assignment it is still null, so they would attach a null format.
		sharedStyle = createFormatOf( FontSize.REGULAR, ArgKind.STANDARD, RefKind.STANDARD, Alignment.NONE );
		addTopBorder();
		addLeftBorder();
		addRightBorder();
		addBottomBorder();
		addInnerVertical();
		addInnerHorizontal();
		addHeaderBottom();
		addShading();
		addOuterFrame();
		addDiagonalStripe();
		addLightGrid();
		addTotalRow();
		addCenterLine();
		addFooterLine();
		addHighlight();
		addCornerMark();
		addNote();
		addSeparator();
		addFinalRule();
	}
		
	private void addTopBorder() {
		Selection selection = Selection.createAnchored( getContext(), false );
		selection.setFormat( sharedStyle );
		addSelection( selection );
	}

	/**
	 * The left and right borders differ only in the level passed to createWithLevel: 1 here and 2
	 * in addRightBorder, both with 15.
	 */
	private void addLeftBorder() {
		Selection selection = Selection.createWithLevel( getContext(), (short) 1, 15 );
		selection.setFormat( sharedStyle );
		addSelection( selection );
	}

	private void addRightBorder() {
		Selection selection = Selection.createWithLevel( getContext(), (short) 2, 15 );
		selection.setFormat( sharedStyle );
		addSelection( selection );
	}

	private void addBottomBorder() {
		Selection selection = Selection.createFlagged( getContext(), false );
		selection.setFormat( sharedStyle );
		addSelection( selection );
	}

	private void addOuterFrame() {
    FormatRecord formatRecord = createFormatOf( FontSize.REGULAR, ArgKind.STANDARD, RefKind.STANDARD, Alignment.RIGHT );
    Selection selection = Selection.createWithState( getContext(), (short) 2 );
		selection.setLocked( true );
		selection.setFormat( formatRecord );
		addSelection( selection );
	}

	private void addInnerVertical() {
		FormatRecord formatRecord = createFormatOf( FontSize.MEDIUM, Alignment.LEFT );
		applyLeftBorder( formatRecord, ValueKind.SINGLE, OperandKind.PRIMARY );
		Selection selection = Selection.createExtended( getContext(), false, true, false );
		selection.setLocked( true );
		selection.setAnchored( true );
		selection.setFormat( formatRecord );
		addSelection( selection );
	}

	/**
	 * The only selection in this class created with the first createExtended flag true. It is also
	 * the only one given bounds, with top and bottom both 0.
	 */
	private void addInnerHorizontal() {
		FormatRecord formatRecord = createFormatOf( FontSize.MEDIUM, ArgKind.STANDARD, RefKind.STANDARD, Alignment.LEFT );
		Selection selection = Selection.createExtended( getContext(), true, true, false );
		selection.setLocked( true );
		selection.setAnchored( true );
		selection.setBoundTop( 0 );
		selection.setBoundBottom( 0 );
		selection.setFormat( formatRecord );
		addSelection( selection );
	}

	/**
	 * Like addInnerVertical, it builds a medium record with a single primary left border, but
	 * without the left alignment. Its selection is marked and unlocked rather than locked.
	 */
	private void addHeaderBottom() {
		FormatRecord formatRecord = createFormatOf( FontSize.MEDIUM );
		applyLeftBorder( formatRecord, ValueKind.SINGLE, OperandKind.PRIMARY );
		Selection selection = Selection.createExtended( getContext(), false, true, false );
		selection.setMarked( true );
		selection.setLocked( false );
		selection.setAnchored( true );
		selection.setFormat( formatRecord );
		addSelection( selection );
	}

  /**
   * Reuses the shared style with the selection reversed. addDiagonalStripe reuses the same style
   * but narrows it with a filter instead.
   */
  private void addShading() {
    Selection selection = Selection.createExtended( getContext(), false, false, false );
    selection.setLocked( true );
		selection.setReversed( true );
    selection.setFormat( sharedStyle );
    addSelection( selection );
  }

  private void addDiagonalStripe() {
    Selection selection = Selection.createExtended( getContext(), false, false, false );
    selection.setLocked( true );
    selection.setFormat( sharedStyle );
    selection.setFilter( new PivotItemFilter( (short) 2, 0xf, 0xf, 0x1fff ));
    addSelection( selection );
  }

	private void addLightGrid() {
    FormatRecord formatRecord = createFormatOf( FontSize.REGULAR, ArgKind.STANDARD, RefKind.STANDARD, Alignment.RIGHT );
    Selection selection = Selection.createExtended( getContext(), false, false, false );
    selection.setLocked( true );
    selection.setFormat( formatRecord );
    selection.setFilter( new PivotItemFilter( (short) 2, 0x8, 0xf, 1 ));
    addSelection( selection );
	}

	/**
	 * addTotalRow and addCornerMark both take their record from getRightFormat. They differ in the
	 * filter: second argument 0xf and last 0x5fff here, against 0x8 and 1 there.
	 */
	private void addTotalRow() {
    FormatRecord formatRecord = getRightFormat();
		Selection selection = Selection.createExtended( getContext(), false, false, false );
		selection.setLocked( true );
		selection.setFormat( formatRecord );
		selection.setFilter( new PivotItemFilter( (short) 1, 0xf, 0xf, 0x5fff ));
		addSelection( selection );
	}

	/**
	 * addCenterLine, addFooterLine and addHighlight pair with addNote, addSeparator and
	 * addFinalRule on identical filters, with second arguments 0x1, 0x2 and 0x4. The first three
	 * are locked, the second three are unlocked and marked, and all six are dirty.
	 */
	private void addCenterLine() {
		FormatRecord formatRecord = createFormatOf( FontSize.MEDIUM, Alignment.LEFT );
		applyLeftBorder( formatRecord, ValueKind.SINGLE, OperandKind.PRIMARY );
		Selection selection = Selection.createExtended( getContext(), false, false, false );
		selection.setLocked( true );
		selection.setFormat( formatRecord );
		selection.setDirty( true );
		selection.setFilter( new PivotItemFilter( (short) 1, 0x1, 0xf, 1 ));
		addSelection( selection );
	}

	private void addFooterLine() {
		FormatRecord formatRecord = createFormatFor( FontSize.MEDIUM, Alignment.LEFT );
		Selection selection = Selection.createExtended( getContext(), false, false, false );
		selection.setLocked( true );
		selection.setFormat( formatRecord );
		selection.setDirty( true );
		selection.setFilter( new PivotItemFilter( (short) 1, 0x2, 0xf, 1 ));
		addSelection( selection );
	}

	/**
	 * Gets the alternate argument and reference kinds through createFormatWith, while addFinalRule
	 * gets the same kinds through createFormatOf with no alignment.
	 */
	private void addHighlight() {
    FormatRecord formatRecord = createFormatWith( FontSize.REGULAR, ArgKind.ALTERNATE, RefKind.ALTERNATE, Alignment.LEFT );
		Selection selection = Selection.createExtended( getContext(), false, false, false );
		selection.setLocked( true );
		selection.setFormat( formatRecord );
		selection.setDirty( true );
		selection.setFilter( new PivotItemFilter( (short) 1, 0x4, 0xf, 1 ));
		addSelection( selection );
	}

	private void addCornerMark() {
		FormatRecord formatRecord = getRightFormat();
		Selection selection = Selection.createExtended( getContext(), false, false, false );
		selection.setLocked( true );
		selection.setFormat( formatRecord );
		selection.setFilter( new PivotItemFilter( (short) 1, 0x8, 0xf, 1 ));
		addSelection( selection );
	}

	/**
	 * Builds its record the same way as addHeaderBottom: a medium record with a single primary
	 * left border.
	 */
	private void addNote() {
		FormatRecord formatRecord = createFormatOf( FontSize.MEDIUM );
		applyLeftBorder( formatRecord, ValueKind.SINGLE, OperandKind.PRIMARY );
		Selection selection = Selection.createExtended( getContext(), false, false, false );
		selection.setLocked( false );
		selection.setMarked( true );
		selection.setFormat( formatRecord );
		selection.setDirty( true );
		selection.setFilter( new PivotItemFilter( (short) 1, 1, 0xf, 1 ));
		addSelection( selection );
	}

	private void addSeparator() {
		FormatRecord formatRecord = createFormatFor( FontSize.MEDIUM );
		Selection selection = Selection.createExtended( getContext(), false, false, false );
		selection.setLocked( false );
		selection.setMarked( true );
		selection.setFormat( formatRecord );
		selection.setDirty( true );
		selection.setFilter( new PivotItemFilter( (short) 1, 0x2, 0xf, 1 ));
		addSelection( selection );
	}
	
	private void addFinalRule() {
		FormatRecord formatRecord = createFormatOf( FontSize.REGULAR, ArgKind.ALTERNATE, RefKind.ALTERNATE, Alignment.NONE );
		Selection selection = Selection.createExtended( getContext(), false, false, false );
		selection.setLocked( false );
		selection.setMarked( true );
		selection.setFormat( formatRecord );
		selection.setDirty( true );
		selection.setFilter( new PivotItemFilter( (short) 1, 0x4, 0xf, 1 ));
		addSelection( selection );
	}
}
