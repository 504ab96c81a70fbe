/*
 * Hands out one CellView per factory, built on the first getView from that call's book and context
 * and then returned for every later call, whatever their arguments are. It creates no renderer and
 * paints nothing.
 */
package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Cell2;
import com.mirafen.view.Book;
import com.mirafen.core2.CellModel;
import com.mirafen.view.CellRenderer;
import com.mirafen.view.CellView;
import com.mirafen.view.SheetContext;
import com.mirafen.tool.ComponentHost;

/**
 * Maintains a single, lazily created instance of CellView.
 */
class ObjectFactory implements CellFactory
{
    private CellView view;

    @Override
    public boolean isTransient()
    {
        return false;
    }

    @Override
    public CellView getView(Book book, SheetContext ctx)
    {
        if (view == null)
        {
            view = new CellView(book, ctx);
            // The context's host must be a SheetEventHandler, otherwise this cast throws; the view
            // is registered as its listener and keeps what addListener returns as its host.
            SheetEventHandler handler = (SheetEventHandler) ctx.getHost();
            view.setHost(handler.addListener(view));
        }
        return view;
    }

    @Override
    public CellRenderer createRenderer(CellModel model, ComponentHost host)
    {
        return null;
    }

    @Override
    public boolean isCacheable()
    {
        return true;
    }

    @Override
    public void paintCell(AbstractCanvas canvas, CellModel model, Cell2 cell)
    {
        // nothing to paint.
    }
}
