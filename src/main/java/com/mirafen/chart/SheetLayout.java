package com.mirafen.chart;

public class SheetLayout {
}
