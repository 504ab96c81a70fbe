package com.mirafen.drawing;

import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;

/**
 * The fill of a chart element whose shape properties hold a picture: loaded from the drawing
 * group and the element's shape properties like any shape fill.
 */
public class PictureFill extends FillFormat {
    @Override
    public Copyable newInstance(EvalContext copyinfo) {
        return new PictureFill();
    }
}
