package com.mirafen.sheet;

import com.mirafen.core.CellValue;

/** Receives the value of a formula evaluated outside any cell (a name, a validation rule, ...). */
public interface ResultSink {
    void accept(CellValue value);
}
