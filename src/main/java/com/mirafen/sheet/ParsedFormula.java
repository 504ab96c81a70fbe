package com.mirafen.sheet;

public interface ParsedFormula {
}
