/*
 * Swing scroll bar that reports user scrolling to a ViewComponent host. Each value change goes to
 * host.onKey with a numeric code for the adjustment type, and the end of a thumb drag goes to
 * host.onKeyPress. Both calls sit between host.syncModel and host.flushModel, with flushModel in a
 * finally block so it runs even when the host throws. Both constructors install
 * AdjustingRangeModel so that the release of a drag can be detected.
 */
package com.mirafen.ui;

import com.mirafen.border.Box;
import com.mirafen.tool.ViewComponent;
import com.mirafen.ui2.RangeModel;
import com.mirafen.ui2.ScrollBarComponent;

import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JScrollBar;

public class ScrollBarView extends JScrollBar implements ScrollBarComponent,AdjustmentListener
{
    /**
     * Receiver of all notifications; the no-argument constructor leaves it unset.
     */
    transient ViewComponent host;

    /**
     * Last value reported; it starts at -1 so the first real change is reported.
     */
    transient int lastValue=-1;

    private class AdjustingRangeModel extends DefaultBoundedRangeModel
    {
        private boolean adjusting=false;

        @Override
        public void setValueIsAdjusting(boolean b)
        {
            super.setValueIsAdjusting(b);
            // Latches true once any adjusting phase begins, so the later false call marks a
            // finished drag.
            adjusting = adjusting || b;

            if (adjusting && !b)
            {
                host.syncModel();

                try
                {
                    host.onKeyPress(ScrollBarView.this);
                    // Reset only after onKeyPress returns; if it throws, the flag stays set and
                    // the next false call reports again.
                    adjusting = b;
                }
                finally
                {
                    host.flushModel();
                }
            }
        }

        AdjustingRangeModel(BoundedRangeModel model)
        {
           // Copies value, extent, minimum and maximum from the model being replaced, so the bar
           // keeps its range.
           super(model.getValue(),model.getExtent(),model.getMinimum(),model.getMaximum());
        }
    }

    @Override
    public void adjustmentValueChanged(AdjustmentEvent e)
    {
        // Drops events that leave the value unchanged, such as repeated TRACK events at the same
        // position.
        if (lastValue==getValue())
        {
            return;
        }
        lastValue=getValue();

        int code;

         // Codes: unit increment 0, unit decrement 1, block increment 2, block decrement 3, track
         // 4, ADJUSTMENT_VALUE_CHANGED 5, and 4 for any other type.
         switch (e.getAdjustmentType())
        {
        case AdjustmentEvent.BLOCK_DECREMENT:
            code = 3;
            break;
        case AdjustmentEvent.BLOCK_INCREMENT:
            code = 2;
            break;
        case AdjustmentEvent.TRACK:
            code = 4;
            break;
        case AdjustmentEvent.UNIT_DECREMENT:
            code = 1;
            break;
        case AdjustmentEvent.UNIT_INCREMENT:
            code = 0;
            break;
        case AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED:
            code = 5;
            break;
        default:
            code = 4;
            break;
        }

        host.syncModel();

        try
        {
           host.onKey(this, code);
        }
        finally
        {
           host.flushModel();
        }
    }

    @Override
    public void destroy()
    {
    }

    @Override
    public boolean isFocus()
    {
        return false;
    }

    /**
     * Installs the tracking model but sets no host and registers no adjustment listener.
     */
    public ScrollBarView()
    {
        setModel(new AdjustingRangeModel(getModel()));
    }

    @Override
    public void getBounds(Box rect)
    {
        Rectangle bounds = getBounds();

        rect.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    public ScrollBarView(ViewComponent host,boolean vertical)
    {
        super(vertical?JScrollBar.VERTICAL:JScrollBar.HORIZONTAL);

        setModel(new AdjustingRangeModel(getModel()));

        this.host=host;

        addAdjustmentListener(this);
    }

    @Override
    public void setBoundsWithClip(int x, int y, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight)
    {
        // The clip rectangle is ignored; only the bounds are applied.
        setBounds(x,y,width,height);
    }

    @Override
    public int getMaximum()
    {
        return super.getMaximum();
    }

    @Override
    public int getMinimum()
    {
        return super.getMinimum();
    }

    @Override
    public int getVisibleAmount()
    {
        return super.getVisibleAmount();
    }

    @Override
    public void setValues(int v, int e, int min, int max)
    {
        super.setValues(v, e, min, max);
    }

    @Override
    public void setModel(RangeModel model)
    {
        // Installs the object returned by the model's getListener as this bar's Swing model.
        setModel((BoundedRangeWrapper)model.getListener());
    }
}
