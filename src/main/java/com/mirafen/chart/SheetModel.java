package com.mirafen.chart;

public class SheetModel {
}
