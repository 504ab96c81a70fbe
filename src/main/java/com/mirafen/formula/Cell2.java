package com.mirafen.formula;

public class Cell2 extends com.mirafen.sheet.CellData {
}
