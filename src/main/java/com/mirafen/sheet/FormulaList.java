package com.mirafen.sheet;

public class FormulaList {
}
