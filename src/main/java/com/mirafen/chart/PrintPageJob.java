/*
 * Prints a chart sheet as a single page, passing the environment's print options to the base
 * controller and drawing through its own GridSheet. printPage finds the printable area in twips,
 * sizes the drawing by the scale mode and centers it if asked. It then translates the canvas, lays
 * out and draws the sheet at the pixel size, and finally calls the base printPage. refreshSections
 * and disposeSections forward to the environment's prepareSections and releaseSections.
 */
package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.border.Point2;
import com.mirafen.border.Rect;
import com.mirafen.tool.ComponentHost;
import com.mirafen.tool.PrintController;
import java.awt.print.PrinterJob;

public class PrintPageJob extends PrintController {

    private CellEnvironment env;
    private GridSheet sheet;

    public PrintPageJob(CellEnvironment env, ComponentHost host, PrintContext info, PrinterJob job) {
        super(host, info, env.getPrintOptions(), false, job);

        this.env = env;
        sheet = new GridSheet(env, info);
    }

    @Override
    public void refreshSections() {
        env.prepareSections();
    }

    @Override
    public int getPageCount(AbstractCanvas canvas) {
        return 1;
    }

    @Override
    public Rect createView() {
        return new Rect(sheet);
    }

    @Override
    public Rect createPrintView() {
        return createView();
    }

    private int twipsToPixelsX(AbstractCanvas canvas, int twips) {
        // There are 1440 twips in an inch, so at a resolution of 96 per inch, 1440 twips become 96
        // pixels; the added 0.5 rounds to the nearest pixel.
        return (int)((double)twips*canvas.getResolutionX()/1440.0 + 0.5);
    }

    private int twipsToPixelsY(AbstractCanvas canvas, int twips) {
        return (int)((double)twips*canvas.getResolutionY()/1440.0 + 0.5);
    }

    @Override
    public void printPage(AbstractCanvas canvas, int pageNo) {
        // get print settings
        int y = pointsToTwips(getTopMargin());
        int x = pointsToTwips(getLeftMargin());
        int width = pointsToTwips(getPageWidth() - getLeftMargin() - getRightMargin());
        int height = pointsToTwips(getPageHeight() - getTopMargin() - getBottomMargin());
        // If the margins leave no room, nothing is printed.
        if (width<=0 || height<=0)
            return;

        boolean translateX;
        boolean translateY;
        int newWidth;
        int newHeight;

        PrintOptions options = env.getPrintOptions();
        switch (options.scaleMode) {
            // Mode 2 fits the chart's bounds into the area with Box.computeFitPercent and centers
            // the result on both axes.
            case 2:
                {
	                Point2 result = new Point2(width, height);
	                Box rect = env.getBounds();
	                Box.computeFitPercent(result, rect.width, rect.height);
	                newWidth = result.column;
	                newHeight = result.row;
	    			translateX = translateY = true;
                }
    			break;
            // Mode 3, the default set by PrintOptions.applyDefaults, stretches to the whole area
            // with no centering.
            case 3:
    			newWidth = width;
    			newHeight = height;
    			translateX = translateY = false;
    			break;
			// Other modes draw at the chart's own size, cut down to the area, and center only as
			// the options say.
			default:
                Box screenRect = env.getBounds();
                newWidth = Math.min(width, screenRect.width);
                newHeight = Math.min(height, screenRect.height);
                translateY = options.centerVertically;
                // Horizontal centering here follows centerHorizontally.
                translateX = options.centerHorizontally;
                break;
        }


        // Centering adds half the leftover space: an area width of 10000 and a drawing width of
        // 6000 move x by 2000 twips.
        if (translateX)
            x += (width - newWidth)/2;

        if (translateY)
            y += (height - newHeight)/2;

        // adjust and grid and draw all items
        canvas.translate(
            twipsToPixelsX(canvas, x),
            twipsToPixelsY(canvas, y));
        sheet.resetLayout();
        sheet.setSize(
            twipsToPixelsX(canvas, newWidth),
            twipsToPixelsY(canvas, newHeight));
        sheet.draw(canvas);

        super.printPage(canvas, pageNo);
    }

    @Override
    public void disposeSections() {
        env.releaseSections();
    }

}
