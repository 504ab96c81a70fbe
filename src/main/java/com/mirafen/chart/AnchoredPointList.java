package com.mirafen.chart;

public class AnchoredPointList {
}
