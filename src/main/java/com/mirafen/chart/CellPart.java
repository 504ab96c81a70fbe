package com.mirafen.chart;

public class CellPart {
}
