package com.mirafen.chart;

public class DataLabelCollection {
}
