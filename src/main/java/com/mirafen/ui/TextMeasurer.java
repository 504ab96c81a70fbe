/*
 * Layout context that measures text with AWT FontMetrics. applyStyle records the current style and
 * takes metrics from the canvas's graphics context when it has one, or else from a FontCache entry
 * for the scaled size. Either way it updates ascent, descent and lineHeight, and the width methods
 * then use those metrics. The constructor sets the context's resolution from the screen DPI.
 */
package com.mirafen.ui;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.LayoutContext;
import com.mirafen.border.Resolution;
import com.mirafen.border.TextStyle;

import java.awt.FontMetrics;
import java.awt.Frame;

public class TextMeasurer extends LayoutContext
{
    /**
     * Together with lastKey, the style and scaled size behind the cached metrics.
     */
    transient TextStyle lastStyle;

    transient int lastKey;

    transient FontCache fontCache;

    transient boolean ready=true;

    /**
     * Null until the first applyStyle, so a style must be applied before any width query.
     */
    private transient FontMetrics metrics;

    /**
        Interface hook for working out current text style.
    */
    @Override
    public void applyStyle(TextStyle textStyle, AbstractCanvas canvas, int status, int model)
    {
        this.textStyle = textStyle;

        this.status = status; this.model = model;

        invalidate();

        GraphicsCanvas pcc2 = (GraphicsCanvas)canvas;

        int size = AbstractCanvas.computeScaledSize(textStyle.fontSize, model, status);

        if (pcc2 != null && pcc2.getGraphicsContext()!=null)
        {
            pcc2.selectFont(textStyle, status, model);

            metrics = pcc2.getFontMetrics();

            ascent = metrics.getMaxAscent();

            descent = metrics.getMaxDescent();

            // For example, ascent 12, descent 3 and leading 1 give a line height of 16.
            lineHeight = ascent + descent + metrics.getLeading();

            // Cleared so the next call without a graphics context reloads from the cache instead
            // of reusing canvas metrics.
            lastStyle = null;
        }
        else if (textStyle != lastStyle || lastKey != size)
        {
            // Reached only when the style object or the scaled size differs from the last cache
            // lookup.
            lastKey = size;

            lastStyle = textStyle;

            metrics = fontCache.getFontEntry(textStyle.getFontName(), size, textStyle.isBold(), textStyle.isItalic()).metrics;

            ascent = metrics.getMaxAscent();

            descent = metrics.getMaxDescent();

            lineHeight = ascent + descent + metrics.getLeading();
        }
    }

    public TextMeasurer(ComponentBase tc)
    {
        super(tc.getContext());

        fontCache = FontCache.forContext(tc.getContext());

        Object canvasWithoutPaint = null;

              Resolution resolution = Resolution.from(tc.getContext());

              {
                  // A temporary frame gets a native peer through addNotify so its toolkit can
                  // report the screen DPI, and is disposed afterwards.
                  canvasWithoutPaint = new Frame();

                  ((Frame)canvasWithoutPaint).addNotify();

                  int dpi = ((Frame)canvasWithoutPaint).getToolkit().getScreenResolution();

                  ((Frame)canvasWithoutPaint).dispose();

                  resolution.setDpi(dpi, dpi);
              }

        }

    @Override
    public int charsWidth(char[] chars, int offset, int length)
    {
        return metrics.charsWidth(chars, offset, length);
    }

    @Override
    public int charWidth(char chars)
    {
        return metrics.charWidth(chars);
    }

    @Override
    public boolean isReady()
    {
        return ready;
    }
}
