package com.mirafen.sheet;

public interface FormulaSource {
}
