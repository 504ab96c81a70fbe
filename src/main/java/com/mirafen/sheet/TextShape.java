package com.mirafen.sheet;

import com.mirafen.border.Rect;
import com.mirafen.ui2.ModelEvent;

public class TextShape extends ModelEvent {
    /**
     * Ten separate EventSource instances.
     */
    public static final EventSource KIND_A = new EventSource();
    public static final EventSource KIND_B = new EventSource();
    public static final EventSource KIND_C = new EventSource();
    public static final EventSource KIND_D = new EventSource();
    public static final EventSource KIND_E = new EventSource();
    public static final EventSource KIND_F = new EventSource();
    public static final EventSource KIND_G = new EventSource();
    public static final EventSource KIND_H = new EventSource();
    public static final EventSource KIND_I = new EventSource();
    public static final EventSource KIND_J = new EventSource();
    /** The drag modes of a cell drag: the whole selection, whole rows, whole columns, a list. */
    public static final EventSource MODE_ALL = KIND_A;
    public static final EventSource MODE_ROWS = KIND_B;
    public static final EventSource MODE_COLUMNS = KIND_C;
    public static final EventSource MODE_LIST = KIND_D;
    /** The sources of the events of the context menu tool and of a filter button. */
    public static final EventSource CONTEXT_MENU = new EventSource();
    public static final EventSource FILTER_BUTTON = new EventSource();
    /** The type and source of the events of a filter button's popup list. */
    public static final EventType LIST_STYLE = new EventType();
    public static final EventSource LIST_KIND = KIND_E;
    /** The kind and mode of the drag that resizes a pivot item's drop-down. */
    public static final EventSource RESIZE_KIND = KIND_F;
    public static final EventSource RESIZE_MODE = KIND_G;
    /** The source of the events of a pivot field button being dragged. */
    public static final EventSource POINTER = KIND_H;

    protected Workbook sheet;
    protected Spreadsheet cellStyle;

    /**
     * component must be a SheetCellObject, or the cast throws ClassCastException. cellStyle starts
     * from that object's selection ranges.
     */
    private TextShape(com.mirafen.tool.Tool component, EventType type) {
        super(component, type);
        SheetCellObject editorEvent = (SheetCellObject) component;
        sheet = editorEvent.getSheetData().getWorkbook();

        cellStyle = editorEvent.getSheetData().getSelection(component);
    }

	public TextShape(com.mirafen.tool.Tool component, EventType type, Spreadsheet style) {
		this(component, type);
		// The copy uses the active sheet, which relies on the private constructor having set sheet
		// first.
		cellStyle.copy(style, sheet.getActiveSheet());        
    }

    /**
     * This constructor leaves sheet and cellStyle null.
     */
    public TextShape(Object model,
            ModelEvent.EventType type,
            ModelEvent.EventSource src,
            int dimensions,
            int locationOnSource,
            Rect clip) {
        super(model, type, src, dimensions, locationOnSource, clip);
    }
}
