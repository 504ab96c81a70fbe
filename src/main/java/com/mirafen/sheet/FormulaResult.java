package com.mirafen.sheet;

public class FormulaResult {
}
