package com.mirafen.chart;

public class CellRef {
}
