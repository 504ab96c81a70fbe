package com.mirafen.chart;

public class SourceModel {
}
