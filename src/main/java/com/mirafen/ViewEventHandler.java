/*
 * Handles model events for a view panel by source kind. A context-menu event that is a value
 * change opens a popup over its start and end indexes. A filter-button event opens a filter dialog
 * for the clicked element's filter action. Any exception during handling is caught and ignored, so
 * handle returns normally.
 */
package com.mirafen;

import com.mirafen.sheet.ShapeDrawing;
import com.mirafen.sheet.SheetAction;
import com.mirafen.sheet.TextShape;
import com.mirafen.n.pivot.FilterAction;
import com.mirafen.n.pivot.FilterItem;
import com.mirafen.n.pivot.TargetedRange;
import com.mirafen.ui.BasePanelComponent;
import com.mirafen.ui2.ModelEvent;

public class ViewEventHandler extends BasePanelComponent {
	
	public ViewEventHandler(Panel panel) {
		super(panel);			
	}

	@Override
	public void handle(ModelEvent event) {
		
		ModelEvent.EventSource sourceKind = event.getSourceKind();
	
		try {
			if (sourceKind == TextShape.CONTEXT_MENU) {
				if (event.isValueChange())
					(new ContextMenu(getView())).showPopupMenu(event.getStartIndex(), event.getEndIndex());
			} else if (sourceKind == TextShape.FILTER_BUTTON) {
				int filterResult = 0;
				if (filterResult != -1) {
					if (filterResult == 0) {
						// The event source must be a shape element whose data holds the action;
						// the dialog opens only for a FilterAction, but the event is consumed in
						// either case.
						SheetAction action = ((ShapeDrawing.ElementData) ((ShapeDrawing.Element) event.getSource()).getData()).getAction();
						if (action instanceof FilterAction) {
							FilterItem filterItem = ((FilterAction) action).getItem();
							FilterDialog fd = new FilterDialog((View) panel, filterItem.getFilter());
							fd.show();
						}
						event.consume();
					} else {
						TargetedRange tr = (TargetedRange) event;
						FilterMenu fm = new FilterMenu(getView(), tr.getTarget());
						fm.show(event.getStartIndex(), event.getEndIndex());
						tr.consume();
					}					
				}
			} 
		} catch (Exception e) {
		}
	}
		
	private View getView() {
		return (View) panel;
	}
}
