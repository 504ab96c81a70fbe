package com.mirafen.model;

import com.mirafen.core.CharTable;
import com.mirafen.core.TextBuffer;

/**
 * How formula text renders an integer constant: as plain decimal digits with a leading minus
 * sign, the same in every language, so that rendered formulas parse back in any locale.
 */
public class FormatRule
{
    /**
     * Appends value to out. The language's char table is accepted for rules that localise
     * digits; this rule keeps ASCII digits.
     */
    public void apply(int value, CharTable table, TextBuffer out)
    {
        out.appendInt(value);
    }
}
