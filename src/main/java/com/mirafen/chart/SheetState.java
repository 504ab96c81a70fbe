package com.mirafen.chart;

public class SheetState {
}
