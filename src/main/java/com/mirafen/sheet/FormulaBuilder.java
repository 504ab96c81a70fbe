package com.mirafen.sheet;

public class FormulaBuilder {
}
