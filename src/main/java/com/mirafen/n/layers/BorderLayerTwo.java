/*
 * Builds formatting rules for a block placed inside it, in the same way as BorderLayerOne. Each
 * helper creates one Selection, sets its flags, format and usually a PivotItemFilter, then
 * registers it, so the constructor's call order fixes the registration order. A shared medium,
 * unaligned record serves the plain border, header bottom, shading and stripe selections. The rest
 * get records from the base class, and several of those receive extra borders before they are
 * attached.
 */
package com.mirafen.n.layers;

import com.mirafen.n.biffwriter.FormatBase;
import com.mirafen.n.biffwriter.FormatRecord;
import com.mirafen.n.biffwriter.PivotItemFilter;
import com.mirafen.n.biffwriter.RuleSettings;
import com.mirafen.n.biffwriter.Selection;

public class BorderLayerTwo extends FormatBase {

	/**
	 * Assigned before any helper runs. The top, left, right and bottom borders, header bottom,
	 * shading and diagonal stripe all set it, so changing it changes all seven.
	 */
	private final FormatRecord sharedStyle;

	public BorderLayerTwo( RuleSettings blockSettings ) {
		super( blockSettings, true, true, Placement.INSIDE );
		sharedStyle = createFormatOf( FontSize.MEDIUM, ArgKind.STANDARD, RefKind.STANDARD, Alignment.NONE );
    addBaseBorder();
		addTopBorder();
		addLeftBorder();
		addRightBorder();
		addBottomBorder();
		addInnerVertical();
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
		addInnerLine();
		addSeparator();
		addFinalRule();
		addLeftShade();
		addRightShade();
    addSubtotalRow();
		addNote();
		addStripeRule();
	}

  /**
   * The only rule here whose record is built with new FormatRecord instead of a base-class helper.
   * It carries just a single secondary bottom border. Its filter has the 0x5fff last argument also
   * used by addTotalRow and addCenterLine, but a second argument of 0x1 instead of 0xf.
   */
  private void addBaseBorder() {
    FormatRecord formatRecord = new FormatRecord( getContext() );
		applyBottomBorder( formatRecord, ValueKind.SINGLE, OperandKind.SECONDARY );
    Selection selection = Selection.createExtended( getContext(), false, false, false );
    selection.setLocked( true );
    selection.setFormat( formatRecord );
    selection.setFilter( new PivotItemFilter( (short) 1, 0x1, 0xf, 0x5fff ));
    addSelection( selection );
  }

	/**
	 * The four border selections come from factory methods other than createExtended, set no lock
	 * flag and take only the shared style.
	 */
	private void addTopBorder() {
		Selection selection = Selection.createAnchored( getContext(), false );
		selection.setFormat( sharedStyle );
		addSelection( selection );
	}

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

	/**
	 * A right-aligned record for the state-2 selection, medium-size here where BorderLayerOne uses
	 * regular size.
	 */
	private void addOuterFrame() {
    FormatRecord formatRecord = createFormatOf( FontSize.MEDIUM, ArgKind.STANDARD, RefKind.STANDARD, Alignment.RIGHT );
    Selection selection = Selection.createWithState( getContext(), (short) 2 );
		selection.setLocked( true );
		selection.setFormat( formatRecord );
		addSelection( selection );
	}

	private void addInnerVertical() {
		FormatRecord formatRecord = createFormatOf( FontSize.MEDIUM, ArgKind.STANDARD, RefKind.STANDARD, Alignment.LEFT );
		Selection selection = Selection.createExtended( getContext(), false, false, false );
		selection.setLocked( true );
		selection.setAnchored( true );
		selection.setFormat( formatRecord );
		addSelection( selection );
	}

	/**
	 * Unlike BorderLayerOne, the header bottom here takes the shared style directly instead of a
	 * new record with a left border.
	 */
	private void addHeaderBottom() {
    Selection selection = Selection.createExtended( getContext(), false, true, false );
    selection.setMarked( true );
    selection.setLocked( false );
    selection.setAnchored( true );
    selection.setFormat( sharedStyle );
    addSelection( selection );
	}

	/**
	 * Reverses the shared-style selection. addDiagonalStripe leaves it unreversed and narrows it
	 * with a filter.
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
   * addFooterLine and addLeftShade use the same large record recipe and the same filter, second
   * argument 1. The first is locked and the second is unlocked and marked; both are dirty.
   */
  private void addFooterLine() {
    FormatRecord formatRecord = createFormatOf( FontSize.LARGE );
    Selection selection = Selection.createExtended( getContext(), false, false, false );
		selection.setLocked( true );
    selection.setFormat( formatRecord );
		selection.setDirty( true );
    selection.setFilter( new PivotItemFilter( (short) 1, 1, 0xf, 1 ));
    addSelection( selection );
  }

  /**
   * addHighlight, addCornerMark and addRightShade share the 0x2 filter. The first two are created
   * with createExtended(true, true, false). addHighlight bounds only the top, at 1, while
   * addCornerMark bounds top and bottom at 0. The light secondary left border goes onto whatever
   * record getBorderedFormat returns.
   */
  private void addHighlight() {
    FormatRecord formatRecord = getBorderedFormat();
    applyLeftBorder( formatRecord, ValueKind.LIGHT, OperandKind.SECONDARY );
    Selection selection = Selection.createExtended( getContext(), true, true, false );
		selection.setLocked( true );
    selection.setFormat( formatRecord );
		selection.setDirty( true );
    selection.setBoundTop( 1 );
    selection.setFilter( new PivotItemFilter( (short) 1, 0x2, 0xf, 1 ));
    addSelection( selection );
  }

  private void addCornerMark() {
    FormatRecord formatRecord = createFormatOf( FontSize.REGULAR, ArgKind.STANDARD, RefKind.HIGHLIGHT, Alignment.LEFT );
    Selection selection = Selection.createExtended( getContext(), true, true, false );
		selection.setLocked( true );
    selection.setFormat( formatRecord );
		selection.setDirty( true );
    selection.setBoundTop( 0 );
		selection.setBoundBottom( 0 );
    selection.setFilter( new PivotItemFilter( (short) 1, 0x2, 0xf, 1 ));
    addSelection( selection );
  }

  /**
   * Takes its record from getPlainFormat and reuses addLightGrid's filter, but is unlocked and
   * marked where addLightGrid is locked.
   */
  private void addNote() {
    Selection selection = Selection.createExtended( getContext(), false, false, false );
		selection.setLocked( false );
		selection.setMarked( true );
    selection.setFormat( getPlainFormat() );
		selection.setFilter( new PivotItemFilter( (short) 2, 0x8, 0xf, 1 ));
    addSelection( selection );
  }

  /**
   * addSeparator and addFinalRule share the 0x8 filter and the accent recipe from createFormatFor.
   * addFinalRule also drops the alignment, adds a light primary right border and is unlocked and
   * marked.
   */
  private void addSeparator() {
    FormatRecord formatRecord = createFormatFor( FontSize.REGULAR, ArgKind.ACCENT, RefKind.ACCENT, Alignment.LEFT );
    Selection selection = Selection.createExtended( getContext(), false, false, false );
		selection.setLocked( true );
    selection.setFormat( formatRecord );
    selection.setFilter( new PivotItemFilter( (short) 1, 0x8, 0xf, 1 ));
    addSelection( selection );
  }

  private void addFinalRule() {
    FormatRecord formatRecord = createFormatFor( FontSize.REGULAR, ArgKind.ACCENT, RefKind.ACCENT, Alignment.NONE );
		applyRightBorder( formatRecord, ValueKind.LIGHT, OperandKind.PRIMARY );
    Selection selection = Selection.createExtended( getContext(), false, false, false );
		selection.setLocked( false );
		selection.setMarked( true );
		selection.setFormat( formatRecord );
    selection.setFilter( new PivotItemFilter( (short) 1, 0x8, 0xf, 1 ));
    addSelection( selection );
  }

	private void addLeftShade() {
		FormatRecord formatRecord = createFormatOf( FontSize.LARGE );
		Selection selection = Selection.createExtended( getContext(), false, false, false );
		selection.setLocked( false );
		selection.setMarked( true );
		selection.setFormat( formatRecord );
		selection.setDirty( true );
		selection.setFilter( new PivotItemFilter( (short) 1, 0x1, 0xf, 1 ));
		addSelection( selection );
	}

	private void addRightShade() {
		FormatRecord formatRecord = createFormatOf( FontSize.REGULAR, ArgKind.STANDARD, RefKind.HIGHLIGHT, Alignment.NONE );
		Selection selection = Selection.createExtended( getContext(), false, false, false );
		selection.setLocked( false );
		selection.setMarked( true );
		selection.setFormat( formatRecord );
		selection.setDirty( true );
    selection.setFilter( new PivotItemFilter( (short) 1, 0x2, 0xf, 1 ));
		addSelection( selection );
	}

  /**
   * addSubtotalRow and addInnerLine both start from getLeftAlignedFormat, add a heavy primary left
   * border and share the 0x4 filter. addInnerLine, which the constructor registers earlier, also
   * adds a light secondary top border and stays locked.
   */
  private void addSubtotalRow() {
    FormatRecord formatRecord = getLeftAlignedFormat();
    applyLeftBorder( formatRecord, ValueKind.HEAVY, OperandKind.PRIMARY );
    Selection selection = Selection.createExtended( getContext(), false, false, false );
    selection.setLocked( false );
    selection.setMarked( true );
    selection.setFormat( formatRecord );
    selection.setDirty( true );
    selection.setFilter( new PivotItemFilter( (short) 1, 0x4, 0xf, 1 ));
    addSelection( selection );
  }

  private void addInnerLine() {
    FormatRecord formatRecord = getLeftAlignedFormat();
    applyTopBorder( formatRecord, ValueKind.LIGHT, OperandKind.SECONDARY );
    applyLeftBorder( formatRecord, ValueKind.HEAVY, OperandKind.PRIMARY );
    Selection selection = Selection.createExtended( getContext(), false, false, false );
		selection.setLocked( true );
		selection.setFormat( formatRecord );
		selection.setDirty( true );
    selection.setFilter( new PivotItemFilter( (short) 1, 0x4, 0xf, 1 ));
    addSelection( selection );
  }

  /**
   * Passes null as the font size to createFormatFor. Its filter differs from addDiagonalStripe's
   * only in the last argument: 0x1ffe against 0x1fff.
   */
  private void addStripeRule() {
    FormatRecord formatRecord = createFormatFor( null, Alignment.CENTER );
    Selection selection = Selection.createExtended( getContext(), false, false, false );
		selection.setLocked( false );
    selection.setMarked( true );
		selection.setFormat( formatRecord );
    selection.setFilter( new PivotItemFilter( (short) 2, 0xf, 0xf, 0x1ffe ));
    addSelection( selection );
  }

  /**
   * addTotalRow and addCenterLine register identical filters and both take getRightFormat;
   * addCenterLine differs only in being dirty.
   */
  private void addTotalRow() {
    Selection selection = Selection.createExtended( getContext(), false, false, false );
    selection.setLocked( true );
    selection.setFormat( getRightFormat() );
    selection.setFilter( new PivotItemFilter( (short) 1, 0xf, 0xf, 0x5fff ));
    addSelection( selection );
  }

	private void addCenterLine() {
		Selection selection = Selection.createExtended( getContext(), false, false, false );
		selection.setDirty( true );
		selection.setLocked( true );
		selection.setFormat( getRightFormat() );
		selection.setFilter( new PivotItemFilter( (short) 1, 0xf, 0xf, 0x5fff ));
		addSelection( selection );
	}
}
