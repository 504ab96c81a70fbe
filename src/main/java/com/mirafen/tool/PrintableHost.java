/*
 * View component whose host, drawing palette and relayout come from a ViewContext kept for its
 * lifetime; copies resolve that context through an EvalContext.
 */
package com.mirafen.tool;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Palette;
import com.mirafen.border.Rect;
import com.mirafen.core.CopyUtil;
import com.mirafen.core.EvalContext;
import com.mirafen.paint.PaintContext;

import java.awt.print.PrinterJob;

public abstract class PrintableHost extends ViewComponent {

    protected final ViewContext settings;

    public PrintableHost(EditorView ctx, ViewContext geometrycontext) {
        super(ctx, geometrycontext.getHost());
        settings = geometrycontext;

    }

    protected PrintableHost(PrintableHost componentextensionhost, EvalContext r) {
        super(componentextensionhost, r);
        settings = (ViewContext) CopyUtil.resolve(componentextensionhost.settings, r);

    }

    public PrintHost createPrintTool(PageLayout pageformat, boolean flag, PrinterJob printerjob, RangeProvider grid) {
        // Returns null unless a subclass overrides it, so callers must allow for no print tool.
        return null;

    }

    protected ComponentHost bindHost(ComponentHost componenttracker) {
        // Passes the tracker through unchanged.
        return componenttracker;

    }

    public void prepare() {

    }

    public void notifyReady() {
        // The prepare hook runs before the base class's ready handling.
        prepare();
        super.notifyReady();

    }

    public void destroy() {

    }

    public Palette getDrawer() {
        return settings.getDrawer();

    }

    public void setParent(EventDispatcher2 diagrameventdispatcher) {
        super.setParent(diagrameventdispatcher);

    }

    public void repaint() {
        // Repaint here asks the settings to relayout instead of calling the base repaint.
        settings.relayout();

    }

    public void paint(AbstractCanvas abstractcanvas, PaintContext context, Rect rect) {

    }
}
