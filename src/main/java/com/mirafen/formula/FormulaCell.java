package com.mirafen.formula;

public class FormulaCell extends Cell2 {
}
