/*
 * Tracks a pivot-table selection on a spreadsheet as a growable list of Selection items plus an
 * optional active SheetRecord. hitTest inspects the records of a sheet's single cell and picks the
 * one with a range that holds the whole selection. rebuild then fills the items by letting that
 * record, or every record of the cell, select items for each sheet range. apply hands the items to
 * a lazily made CellNode between startUpdate and endUpdate and commits afterwards. createCopy and
 * copyBase rebuild this state for another evaluation context, cloning items and copying the active
 * record.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.CellException;
import com.mirafen.sheet.Cell;
import com.mirafen.sheet.FormulaEvaluator;
import com.mirafen.sheet.FormulaRenderer;
import com.mirafen.sheet.RangeBase;
import com.mirafen.sheet.SheetSelection;
import com.mirafen.sheet.Spreadsheet;

import java.util.Arrays;

public class PivotTable extends SheetSelection {

	/**
	 * Reference object whose copy is created on the pivot table resolved from the context; it adds
	 * no state of its own.
	 */
	public class Snapshot extends com.mirafen.core.ReferenceObject {
	
		@Override
		protected com.mirafen.core.Copyable createCopy( com.mirafen.core.EvalContext context ) {
			return ((PivotTable)resolve( context )).new Snapshot();
			}	
		
		@Override
		protected void copyBase( com.mirafen.core.CellSink value, com.mirafen.core.EvalContext context ) {
			super.copyBase( value, context );
			}
			
    	protected Snapshot () {
    		}
			
		}
    
	
    /**
     * Evaluator bound to the sheet; a copy is made on the pivot table and sheet resolved from the
     * context.
     */
    protected class PivotView extends Spreadsheet.SheetEvaluator {
    	
    	@Override
    	protected com.mirafen.core.Copyable createCopy( com.mirafen.core.EvalContext context ) {
    		return ((PivotTable)resolve( context )).new PivotView( (Spreadsheet)sheet.resolve( context ) );
    	}
    	    	    	    	
    	@Override
    	protected void copyBase( com.mirafen.core.CellSink value, com.mirafen.core.EvalContext context ) {		
    		super.copyBase( value, context );
    	}
    	
		@Override
		public String toFormula() {
			return null;
			}

		@Override
		public int evaluate( com.mirafen.core.TextBuffer buffer ) {
			return 0;
			}
		
		@Override
		public int evaluateWithParams(com.mirafen.core.TextBuffer buffer, com.mirafen.border.FontRuns runs) throws EvaluationException, CellException {
			return 0;
			}
		
    	protected PivotView( Spreadsheet sheet ) {
    		super( sheet );
    		}
    	
    	}	
	
    private final transient DrawableItem.DrawableList lock = new DrawableItem.DrawableList();
	private Snapshot snapshot;

	/**
	 * Starts with four slots and doubles in grow; only the first count entries hold items.
	 */
	private Selection[] items = new Selection[4];
	private int count = 0;

    /**
     * Record chosen by hitTest or setActiveView; when set, rebuild asks only this record for
     * items.
     */
    private SheetRecord activeView = null;
    private CellNode helper;    
    private PivotView view;
    

    public PivotTable(Spreadsheet sheet) {
        super(sheet);
    }

    
    @Override
    public com.mirafen.core.Copyable createCopy( com.mirafen.core.EvalContext context ) {
    	return new PivotTable( (Spreadsheet)getSpreadsheet().resolve( context ) );
    }

	
	@Override
	public void copyBase( com.mirafen.core.CellSink value, com.mirafen.core.EvalContext context ) {
		PivotTable other = (PivotTable)value;
		if( other.snapshot != null )
			other.snapshot.assignFrom( getSnapshot(), context );
		count = other.count;
		// The new array takes the source's length so capacity matches; only the first count slots
		// are cloned and the rest stay null.
		items = new Selection[ other.items.length ];
		for( int i=0; i<count; i++ )
			items[i] = (Selection)other.items[i].clone( context );			
    	super.copyBase( value, context );
    	// Runs after super.copyBase and goes through CopyUtil with the same context.
    	this.activeView = (SheetRecord)com.mirafen.core.CopyUtil.copy( (com.mirafen.core.Copyable)other.activeView, context );
	}

    
    /**
     * Returns 2 when both selection corners lie in a pivot range,
     * 1 when a selected range only overlaps one, otherwise 0.
     */
    @Override
    public short hitTest() {
        // Cleared first, so any result other than 2 leaves no active record.
        this.activeView = null;
        int i       = 0;
        Spreadsheet sheet = getSpreadsheet();
        // Only a sheet with exactly one cell is tested; any other cell count returns 0.
        if (sheet.getCellCount() == 1) {
            int firstRow = sheet.minCol(); // left bounds are rows (CellRange)
            int firstCol = sheet.minRow();
            int lastRow = sheet.maxCol();
            int lastCol = sheet.maxRow();
            Cell cell = sheet.getCell(0);
            // Records are scanned until one gives a result, but every range of that record is
            // still checked, so a later range can turn 1 into 2.
            for (int i1=0; i1 < cell.getRecordCount() && i == 0; i1++) {
                SheetRecord record = cell.getRecord(i1);
                if (record != null) {
                    FormulaRenderer ranges = record.getRanges();
                    for (int i2=0; i2<ranges.getCount(); i2++) {
                      RangeBase range =  ranges.getRange(i2);
                      if (range.containsPoint(firstRow, firstCol) && range.containsPoint(lastRow, lastCol)) {
                            this.activeView = record;
                            i               = 2;
                        }
                        else if (range.overlapsRange(firstRow, firstCol, lastRow, lastCol)) {
                            // Partial overlap counts only if one of the sheet's selected ranges
                            // also overlaps this pivot range; the first such range sets 1 and ends
                            // the scan.
                            for (int i3=0; i3 < sheet.getCount() && i == 0; i3++) {
                                RangeBase r = sheet.getRange(i3);
                                if (range.overlapsRange(r.getLeft(), r.getTop(), r.getRight(), r.getBottom())) {
                                    i = 1;
                                }
                            }
                        }
                    }
                }
            }
        }
        return ( short ) i;
    }

    
    @Override
    public void rebuild() {
        clearItems();
        Spreadsheet  sheet = getSpreadsheet();
        // With an active record, only it supplies items, once per selected range; otherwise every
        // non-null record of the single cell does.
        if (this.activeView != null) {
            for (int i=0; i<sheet.getCount(); i++) {
                this.activeView.selectItems(this, sheet.getRange(i));
            }
        }
        else if (sheet.getCellCount() == 1) {
            Cell cell = sheet.getCell(0);
            for (int i=0; i < cell.getRecordCount(); i++) {
                SheetRecord record = cell.getRecord(i);
                for (int i1=0; record != null && i1 < sheet.getCount(); i1++) {
                    record.selectItems(this, sheet.getRange(i1));
                }
            }
        }
    }

    
    CellNode getHelper() {
    	// Made on first use and reused by every later apply.
    	if( helper == null )
    		helper = new CellNode();
    	return helper;
    }
    

    @Override
    public void apply() {
        CellNode node = getHelper();
        Spreadsheet sheet = getSpreadsheet();
        // Items are added between startUpdate and endUpdate; commit runs only after the update is
        // closed.
        sheet.startUpdate();
        for (int i=0; i<getItemCount(); i++)
            node.addSelection(getItem(i), sheet);
        sheet.endUpdate();
        node.commit();
    }


    @Override
    public void cancel() {
    }


    boolean isFirstItemActive() {
        return isSimple()
               && getItem(0).isSimple();
    }

    void setFirstItemFlags(boolean flag, boolean flag1) {
        validate();
        if (isSimple()) {
            Selection selection = getItem(0);
            // Kinds 5 and 6 keep their flags; any other kind stores the inverted flags and
            // refreshes, e.g. flag true and flag1 false give marked false and locked true.
            switch (selection.getKind()) {
                case 6:
                case 5:
                    break;
                default:
                    selection.setMarked(!flag);
                    selection.setLocked(!flag1);
                    refresh();
                    break;
            }
        }
    }

    public Selection getItem(int i) {
        return items[i];
    }
    
    public int getItemCount() {
        return count;
    }
    

    public void setItem(int i, Selection selection) {
	    // Appending expects i equal to count: count rises by one and the array doubles when full,
	    // e.g. four slots with count 4 grow to eight and the item lands at index 4.
	    if( i >= count )
	    	if( ++count > items.length )
	    		grow();
        items[i] = selection;
	}
    

    public void addItem(Selection selection) {
        setItem(count, selection);
    }
    
	
	@Override
	public void clear() {
		super.clear();
		clearItems();
		activeView = null;
	}

	
  	public void clearItems() {
		// Slots are nulled so the array keeps its length and drops references to old items.
		Arrays.fill( items, null );
  		count = 0;
  	}
  
  	
    public void setSingleItem( Selection selection ) {
        clearItems();
        addItem(selection);
    }

    
    protected void grow() {
    	// Doubling keeps appends cheap: 4 slots become 8, then 16.
    	Selection[] grown = new Selection[ items.length*2 ];
    	System.arraycopy( items, 0, grown, 0, items.length );
    	items = grown;
    }
    
    
    public final SheetRecord getActiveView() {
        // validate runs before the record is read.
        validate();
        return activeView;
    }
    

    public final void setActiveView(SheetRecord record) {
        this.activeView = record;
    }


	@Override
	public FormulaEvaluator getEvaluator() {
		// Created once and bound to the sheet present at the first call.
		if( view == null )
			view = new PivotView( getSpreadsheet() );
		return view;
	}
	
	
    public Snapshot getSnapshot() {
    	if( snapshot == null )
    		snapshot = new Snapshot();
    	return snapshot;
    }

} // eof PivotTable
