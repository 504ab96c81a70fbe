package com.mirafen.sheet;

import com.mirafen.CellException;

/** Something entered as a formula that can give its formula text back. */
public interface Evaluable {
    String toFormula() throws CellException;
}
