package com.mirafen.chart;

import com.mirafen.border.BorderKinds;
import com.mirafen.border.TextStyle;
import com.mirafen.core.Flagged;

/**
 * The font changes recorded in a chart model (its ChartLineFormat): whether anything changed,
 * which properties changed, and applying the changed ones to a text style.
 */
public interface FormatRecord {

    /** The font colour property. */
    Flagged.Flag COLOR_FLAG = BorderKinds.borderLeft;

    /** Set only when every property is marked at once, as automatic mode does (setAllSet). */
    BorderKinds.BorderCounter AUTO_FLAG = new BorderKinds.BorderCounter();

    boolean anyDirty();

    boolean isDirty(Flagged.Flag flag);

    /** Writes the changed properties to style. */
    void writeTo(TextStyle style);

    default boolean hasChanges() {
        return anyDirty();
    }

    default boolean isSet(Flagged.Flag flag) {
        return isDirty(flag);
    }

    default void applyTo(TextStyle style) {
        writeTo(style);
    }
}
