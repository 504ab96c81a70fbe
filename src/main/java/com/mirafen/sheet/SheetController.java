package com.mirafen.sheet;

import com.mirafen.CellException;
import com.mirafen.border.FontRuns;
import com.mirafen.border.TextStyle;
import com.mirafen.core.CellSink;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core2.CellModel;
import com.mirafen.display.Host;
import com.mirafen.display.Layer;

/**
 * Keeps the selection, the drag tracker and the viewport in step as cell models are attached,
 * updated or detached.
 */
public class SheetController extends Layer {

    TriStateControl selectionHandler = new TriStateControl(this);

    DragTracker dragHandler = new DragTracker(this, true);

	public CellSelection cellSelection = new CellSelection(this);

    DefaultViewport viewport = new DefaultViewport(this);

	Cell sheet;

    protected SheetController(Cell sheet, Host backing){
        super(backing);
        this.sheet = sheet;
    }

    SheetHost view;

    CommandController commands;

    /** The controller of a sheet view; its listeners are the view's. */
    public SheetController(SheetHost view){
        this(view.getCell(), null);
        this.view = view;
        this.commands = new CommandController(view);
    }

    public void addListener(Object listener){ view.addListener(listener); }

    public void removeListener(Object listener){ view.removeListener(listener); }

    public CommandController getCommandController(){ return commands; }

    @Override
    protected Copyable createCopy(EvalContext u) {
        // This layer cannot be copied, so both copy hooks always throw.
        throw new UnsupportedOperationException();
    }

    @Override
    protected void copyInto(CellSink s, EvalContext u) {
        throw new UnsupportedOperationException();
    }

	public Viewport getViewport(){ return viewport; }

	public ToolState getSelectionHandler(){ return selectionHandler; }

	/** detaches the model, removing the font runs of its note from the selection */
	@Override
	public void detach(CellModel m) throws CellException{
		// -1,-1 is never a valid range, so the font runs of the whole note are removed.
		deleteRange(m,-1,-1);
	}//end of detach()

	@Override
	public void update(CellModel m) throws CellException{
		// The note's fonts are synced and it stays attached to the model, and the format is
		// updated after. A model without a note only reaches the handlers.
		if(m.hasNote()){
			TextObject cal = m.note;
			cellSelection.syncFonts(null,cal.textStyle.getFontRuns());

			cal.attach(m);

			viewport.updateFormat(cal.textStyle.getFormat());
		}

		selectionHandler.syncState(m);

		dragHandler.update(m);
		// The base update runs last, after every handler has seen the model.
		super.update(m);
	}//end of update()

	@Override
	public void attach(CellModel m){
		if(m.hasNote()){
			TextObject cal = m.note;
			// The selection's formatting is merged only when the selection is active and carries
			// inline fonts.
			if(cellSelection.isActive()){
				if(cellSelection.hasInlineFonts()){

					FontRuns fontRuns = cal.textStyle.getFontRuns();

					// apply the selection's formatting to every inline font run
					int ct = fontRuns.getRunCount();
					for(int i=0; i<ct; i++){
						TextStyle inlineFormat = new TextStyle( getOwner() );
						inlineFormat.setFont(fontRuns.getFont(i));
						cellSelection.applyTo(inlineFormat);
						// Each run gets the sheet's shared font for the merged style.
						fontRuns.setFontAtIndex(i, sheet.fonts.lookup(inlineFormat));
					}
					// Merging can give several runs the same font, so duplicates are removed once
					// every run is set.
					fontRuns.removeDuplicateRuns();
				}
			}

			viewport.applyFormat(cal.textStyle.getFormat());

			// The note is attached only after the viewport has taken its format.
			cal.attach(m);
		}

		selectionHandler.applyState(m);

		dragHandler.attach(m);

		super.attach(m);
	}//end of attach()

	/** detaches the model; a valid start/end pair limits the removed font runs to that text range */
	public void deleteRange(CellModel m, int start, int end) throws CellException{
		if(m.hasNote()){
			TextObject cal = m.note;
			removeCellRange(cal.textStyle.getFontRuns(), start, end);

			cal.detach(m);
			viewport.removeFormat(cal.textStyle.getFormat());
		}

		selectionHandler.loadState(m);
		dragHandler.detach(m);
		super.detach(m);
	}//end of deleteRange()

	private void removeCellRange(FontRuns fontRuns, final int textStart, final int textEnd) {
		// A negative start, or an end before the start, means the whole text.
		if (textStart > -1 && textEnd >= textStart) {
			cellSelection.removeFonts(null, fontRuns, textStart, textEnd);
		} else {
			cellSelection.removeFonts(null, fontRuns);
		}
	}//end of removeCellRange()

}//end of SheetController
