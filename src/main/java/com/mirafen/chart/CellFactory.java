package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Cell2;
import com.mirafen.core2.CellModel;
import com.mirafen.tool.ComponentHost;
import com.mirafen.view.Book;
import com.mirafen.view.CellRenderer;
import com.mirafen.view.CellView;
import com.mirafen.view.SheetContext;

/**
 * Makes the views and renderers of chart objects on a sheet, and paints a chart object into a
 * cell when it is not shown as a view.
 */
public interface CellFactory {

    /** Views made by a transient factory are not kept with the sheet. */
    boolean isTransient();

    /** Whether renderers may be cached between paints. */
    boolean isCacheable();

    CellView getView(Book book, SheetContext context);

    CellRenderer createRenderer(CellModel model, ComponentHost host);

    void paintCell(AbstractCanvas canvas, CellModel model, Cell2 cell);
}
