package com.mirafen.chart;

public class SheetHeader {
}
