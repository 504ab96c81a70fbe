package com.mirafen.chart;

import com.mirafen.core.CellSink;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.Flagged;
import com.mirafen.core.FormatException;
import com.mirafen.border.CellBase;

/**
 * A format part of a chart model whose properties are marked by flags of its own key class.
 */
abstract class ChartFormatPart extends CellBase {

    private final Class<? extends Flagged.Flag> keyType;

    ChartFormatPart(ChartModel host, Class<? extends Flagged.Flag> keyType) {
        super(host);
        this.keyType = keyType;
    }

    @Override
    public Copyable newInstance(EvalContext context) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(CellSink source, EvalContext context) {
        throw new UnsupportedOperationException();
    }

    /** Only this part's own keys belong to it. */
    @Override
    public void setHorizontal(Flagged.Flag flag) throws FormatException {
        if (!keyType.isInstance(flag)) {
            throw new FormatException();
        }
    }

    /** Whether the properties are taken from the parent format. */
    public void setInherited(boolean inherited) {
        setAllEnabled(inherited);
    }

    /** Marks every property set (automatic values count as set) or none. */
    public void setAutomatic(boolean automatic) {
        setAllSet(automatic);
    }
}
